/*
 * Returns the API level of the Android platform the app is running on.
 */
package com.lanvazo.android.utils;

import android.os.Build;

public class Compatibility {

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
}
