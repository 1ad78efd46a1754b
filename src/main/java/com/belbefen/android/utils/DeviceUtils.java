package com.belbefen.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.belbefen.android.EasiioApp;
import com.lanvazo.android.logging.MarketLog;

/**
 * App version and device facts. Before the application has started there is no context, and the
 * version answers are 0 and "".
 */
public class DeviceUtils {
	private static final String TAG = "[EASIIO] DeviceUtils";

	private static PackageInfo getPackageInfo() {
		Context context = EasiioApp.getContextEasiio();
		if (context == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			MarketLog.e(TAG, "getPackageInfo failed: " + e.toString());
			return null;
		}
	}

	public static int getAppVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * The device's ANDROID_ID, the same on every call on one device; "" without a context.
	 */
	public static String getDeviceId() {
		Context context = EasiioApp.getContextEasiio();
		if (context == null) {
			return "";
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public static int getDisplayOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * A Samsung Galaxy S III (GT-I9300 and its carrier models).
	 */
	public static boolean isSamsungS3Device() {
		String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
		return "SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)
				&& (model.contains("I930") || model.contains("I535") || model.contains("I747")
						|| model.contains("T999") || model.contains("L710") || model.contains("R530"));
	}
}
