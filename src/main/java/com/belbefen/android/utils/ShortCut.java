/*
 * Creates and looks up home-screen shortcuts to a contact, and holds process-wide static fields
 * for the login flag and a pending shortcut target. From Android O it works through
 * ShortcutManager pinned shortcuts; on older releases it queries the launchers' favorites
 * providers and sends the INSTALL_SHORTCUT broadcast. Each shortcut's intent opens
 * LoginScreenActivity with the user id, contact id and contact type as extras.
 */
package com.belbefen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.lanvazo.android.logging.MarketLog;

/**
 * Desktop shortcuts to a contact, and the shortcut and login state the login and home screens
 * pass on. A shortcut opens the launcher screen (LoginScreenActivity) with the contact's extras.
 */
public class ShortCut {
	private static final String TAG = "[EASIIO] ShortCut";

	private static final String LAUNCH_ACTIVITY = "com.belbefen.android.LoginScreenActivity";
	private static final String[] LEGACY_LAUNCHER_AUTHORITIES = {
		"com.android.launcher.settings", "com.android.launcher2.settings", "com.android.launcher3.settings"
	};

	/**
	 * Static fields shared by the whole process; initShortcut resets the three shortcut fields to
	 * their empty values (null, -1, -1) but leaves isLogin as it is.
	 */
	public static boolean isLogin = false;
	public static String shortcut_id = null;
	public static int shortcut_type = -1;
	public static long shortcut_user_id = -1;

	public static void initShortcut() {
		shortcut_id = null;
		shortcut_type = -1;
		shortcut_user_id = -1;
	}

	public static boolean isShortCutExist(Context context, String name) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager != null) {
				for (ShortcutInfo info : manager.getPinnedShortcuts()) {
					// Matches on the short label only, so two contacts with the same display name
					// count as one existing shortcut.
					if (info.getShortLabel() != null && info.getShortLabel().toString().equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
		// Each known launcher provider is tried in turn; a missing provider or a refused query
		// throws, is logged, and the next one is tried, so a launcher with none of these
		// authorities gives false.
		for (String authority : LEGACY_LAUNCHER_AUTHORITIES) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.parse("content://" + authority + "/favorites?notify=true"),
						new String[] { "title" }, "title=?", new String[] { name }, null);
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				MarketLog.w(TAG, "isShortCutExist: " + authority + " " + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	public static void createDeskShortCut(Context context, String name, Bitmap icon, long userId,
			String contactId, int contactType) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClassName(context.getPackageName(), LAUNCH_ACTIVITY);
		launch.putExtra(EasiioConstants.EXTRA_SHORTCUT_USER_ID, userId);
		launch.putExtra(EasiioConstants.EXTRA_SHORTCUT_ID, contactId);
		launch.putExtra(EasiioConstants.EXTRA_SHORTCUT_TYPE, contactType);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager != null) {
				// The id joins user id, contact type and contact id, e.g. "contact_42_1_7", so
				// each contact of a user has one stable shortcut id.
				ShortcutInfo info = new ShortcutInfo.Builder(context,
						"contact_" + userId + "_" + contactType + "_" + contactId)
						.setShortLabel(name)
						.setIcon(icon != null ? Icon.createWithBitmap(icon)
								: Icon.createWithResource(context, R.drawable.app_icon))
						.setIntent(launch)
						.build();
				// This only asks the launcher to pin; the user may have to confirm, and with no
				// callback intent the outcome is not reported back.
				manager.requestPinShortcut(info, null);
			}
			return;
		}
		Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// Asks the legacy launcher not to add a second shortcut with the same name.
		add.putExtra("duplicate", false);
		if (icon != null) {
			add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon));
		}
		context.sendBroadcast(add);
	}
}
