/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.belbefen.android;

public class ActivityUtils {

}
