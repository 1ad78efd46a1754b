/*
 * Saves a logged-in account, then relaunches with Wi-Fi off. The automatic login shows a
 * no-network dialog. A manual tap on the login button still reaches the home screen with agent
 * status 2 and a network banner. Turning Wi-Fi back on must hide the banner within 15 s.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineQuickLoginTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void savedAccountLogsInWithoutNetworkAndReconnectsLater() throws Exception {
		// Finishing the first home activity and running 100 ms leaves only the saved account
		// behind for the next launch.
		AppHost.newUserAtHome(mPhone, "Quick1234").finish();
		AppHost.run(100);
		AppHost.wifi(false);
		Activity login = AppHost.launch();
		AppHost.runUntil("the automatic login failing", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertEquals(login.getString(R.string.login_error_no_available_network), ((TextView) ShadowDialog
				.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// After the dialog is dismissed, the form still holds the saved credentials, so this tap
		// is the offline path into the home screen.
		login.findViewById(R.id.button_login).performClick();
		AppHost.run(100);
		assertTrue(AppHost.top() instanceof EasiioHomeFragmentPBXActivity);
		Activity home = AppHost.top();
		assertEquals(2, EasiioProviderHelper.getCurrentUserAgentStatus(home));
		TextView banner = (TextView) home.findViewById(R.id.network_notify_message_textview);
		assertEquals(home.getString(R.string.your_network_unavailable), banner.getText().toString());

		AppHost.wifi(true);
		AppHost.runUntil("the session back", () -> home.findViewById(R.id.network_notify_layout)
				.getVisibility() == View.GONE, 15000);
	}
}
