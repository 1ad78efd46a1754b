/*
 * Tests do-not-disturb from the settings screen. With dev_bind set on the server before login, the
 * device DND row is visible. Turning on the app toggle must set dnd_status to 1 on the server and
 * in local storage, and an incoming call is then turned away. Adding the device toggle must then
 * give 3 in both places.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDndTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * Reads dnd_status from the admin view of this user; polled by runUntil until it reaches the
	 * expected value.
	 */
	private int serverDnd() throws Exception {
		return new JSONObject(AppHost.admin("user?user=" + mPhone)).getJSONObject("user").getInt("dnd_status");
	}

	@Test
	public void dndIsSavedOnServerAndLocallyAndTurnsCallsAway() throws Exception {
		AppHost.signUp(mPhone, "Pass1234");
		AppHost.admin("user?user=" + mPhone + "&dev_bind=1");
		Activity settings = AppHost.settingsRow(AppHost.logIn(mPhone, "Pass1234"), R.id.settings_settings_view);
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		assertTrue(settings instanceof SettingsActivity);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_dnd_rw40_layout).getVisibility());

		settings.findViewById(R.id.settings_dnd_app_toggle_button).performClick();
		// The server value is awaited first, then the locally stored value, matching the order in
		// which the app saves them.
		AppHost.runUntil("DND on the server", () -> serverDnd() == 1, 10000);
		AppHost.runUntil("DND stored", () -> EasiioProviderHelper.getDNDStatus(settings) == 1, 5000);
		assertEquals(settings.getString(R.string.toast_update_success), ShadowToast.getTextOfLatestToast());
		// remoteIncomingCall returns a handle that endCode later uses to read how that call ended.
		int call = pjsua_appJNI.remoteIncomingCall("13800000001", 0);
		// The call must end with code 486, the code this test expects for a turned-away call.
		AppHost.runUntil("the call turned away", () -> "486".equals(pjsua_appJNI.endCode(call)), 10000);

		settings.findViewById(R.id.settings_dnd_rw40_toggle_button).performClick();
		// The app toggle is still on, so switching on the device toggle changes the status from 1
		// to 3, which the labels call app and device DND.
		AppHost.runUntil("app and device DND on the server", () -> serverDnd() == 3, 10000);
		AppHost.runUntil("app and device DND stored", () -> EasiioProviderHelper.getDNDStatus(settings) == 3, 5000);
	}
}
