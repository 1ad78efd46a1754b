/*
 * Tests the app's log file: one must exist and hold data after login. Dialing *78800788801# and
 * pressing call must send that file to a share chooser while the home screen stays on top. The
 * restart-log broadcast must then start a file at a new path while the old one remains. log()
 * resolves the current file from the log folder plus the file name kept in the app's shared
 * preferences.
 */
package com.lanvazo.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	private static File log(Context context) {
		return new File(FileUtils.getEasiioLogFilePath() + context.getSharedPreferences(
				"easiio_shared_preferences_constants", Context.MODE_PRIVATE).getString("easiio_logcat_file_name", ""));
	}

	@Test
	public void logCodeOnTheDialPadSharesTheAppLogAndRestartStartsANewOne() throws Exception {
		Activity home = AppHost.newUserAtHome(mPhone, "Logs1234");
		File first = log(home);
		assertTrue(first.getPath(), first.isFile() && first.length() > 0);

		int[] keys = { R.id.star, R.id.seven, R.id.eight, R.id.eight, R.id.zero, R.id.zero, R.id.seven, R.id.eight,
				R.id.eight, R.id.zero, R.id.one, R.id.pound };
		for (int key : keys) {
			home.findViewById(key).performClick();
		}
		home.findViewById(R.id.button_call).performClick();
		AppHost.runUntil("the share chooser", () -> !AppHost.OUTSIDE.isEmpty(), 10000);
		// The first intent sent outside the app is the chooser; its EXTRA_INTENT is the
		// ACTION_SEND carrying the first log file's URI.
		Intent share = AppHost.OUTSIDE.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(AppHost.top() == home);

		// More than a second passes before the restart broadcast; afterwards the new path must
		// differ and both files must exist.
		AppHost.run(1100);
		home.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_RESTART_LOG"));
		AppHost.run(100);
		assertNotEquals(first, log(home));
		assertTrue(log(home).isFile() && first.isFile());
	}
}
