/*
 * Checks the update path at login: when the server offers a newer version, the login form shows an
 * offer, and accepting it downloads the package into the download folder. The file is then handed
 * to the package installer through a view intent, and a finished notification is posted that opens
 * the same file. The offered version is set through AppHost admin calls, and the after-step sets
 * it back to zero so other tests see no offer.
 */
package com.belbefen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends HostedTest {

	@After
	public void resetAppVersion() throws Exception {
		// Runs even when the test fails, so later login forms are not interrupted by an update
		// offer.
		AppHost.admin("app-version?version=0");
	}

	@Test
	public void newerVersionAtLoginIsDownloadedAndHandedToTheInstaller() throws Exception {
		// 300 * 1024 = 307200 random bytes are served as update-test.apk and compared byte for
		// byte with the saved file below.
		byte[] apk = new byte[300 * 1024];
		new Random().nextBytes(apk);
		AppHost.admin("app-version?version=2&name=update-test.apk", apk);
		Activity login = AppHost.openLoginForm();
		AppHost.runUntil("the update offer", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		// The offer is already on screen, so the version is reset now rather than left for the
		// after-step.
		AppHost.admin("app-version?version=0");
		assertEquals(login.getString(R.string.new_version_msg), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.alert_dialog_message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();

		File file = new File(FileUtils.DOWNLOAD_PATH, "update-test.apk");
		// Intents leaving the app are collected in AppHost.OUTSIDE rather than started, so the
		// installer intent is read from there.
		AppHost.runUntil("the installer", () -> !AppHost.OUTSIDE.isEmpty(), 20000);
		Intent install = AppHost.OUTSIDE.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Notification id 0 is read as the download's notification; its tap intent must point at
		// the same file as the installer intent.
		Notification done = shadowOf((NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals(login.getString(R.string.start_download), done.tickerText.toString());
		assertEquals(login.getString(R.string.download_new_app_msg_success),
				done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
		// The download flag must be cleared once the file is handed over.
		assertTrue(!DownloadNewAppService.isDownloading());
	}
}
