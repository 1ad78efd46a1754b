/*
 * Declares the app's JPush message permission name as a string constant.
 */
package com.belbefen.android;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.belbefen.android.permission.JPUSH_MESSAGE";
	}
}
