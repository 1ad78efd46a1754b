/*
 * Declares FriendsUtils, an empty class with no fields or methods.
 */
package com.belbefen.android.contacts.friends;

public class FriendsUtils {
}
