/*
 * Tests update checks. Home, after time has passed, offers a newer version that the server
 * publishes. The About screen's manual check reports that the latest version is installed once the
 * server version is back at 0. The server version is shared between tests, so it is reset right
 * after the offer and again after the test.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckAtHomeTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * Resets the server's app version to 0 after each test, even when the test fails before its
	 * own reset.
	 */
	@After
	public void resetAppVersion() throws Exception {
		AppHost.admin("app-version?version=0");
	}

	@Test
	public void homeOffersANewerVersionAndAboutSaysWhenThereIsNone() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "About1234");
		// Publishes version 2 with a one-byte file under the given name.
		AppHost.admin("app-version?version=2&name=home-test.apk", new byte[] { 1 });
		// Advances the main looper's clock by twenty seconds, so delayed work that home has posted
		// can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		AppHost.runUntil("the update offer", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		// Set back to 0 right away, so the later check from About finds nothing newer.
		AppHost.admin("app-version?version=0");
		assertEquals(home.getString(R.string.new_version_msg), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.alert_dialog_message)).getText().toString());
		// The negative button closes the offer without updating.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_negative).performClick();

		Activity about = AppHost.settingsRow(home, R.id.settings_about_view);
		assertTrue(about instanceof AboutYercardActivity);
		about.findViewById(R.id.about_update_view).performClick();
		AppHost.runUntil("the answer", () -> about.getString(R.string.latest_version)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The manual check only shows the latest-version toast and leaves no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
