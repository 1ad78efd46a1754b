/*
 * Tests logging out from settings after confirming the dialog. The app must reach the login screen
 * and finish home. The user name stays filled with the phone while the password field and the
 * stored password are empty. The SIP account must be removed, and the server's state must show the
 * user's presence going from 1 to 0.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.LoginScreenActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsLogoutTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void logOutFromSettingsEndsTheSession() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Leave1234");
		// Before logout, the server's state text for this phone shows org 0 and presence 1; the
		// same text with presence 0 is awaited at the end.
		assertTrue(AppHost.admin("state").contains("\"phone\":\"" + mPhone + "\",\"org\":0,\"presence\":1"));
		Activity settings = AppHost.settingsRow(home, R.id.settings_settings_view);
		assertTrue(settings instanceof SettingsActivity);
		settings.findViewById(R.id.button_log_out).performClick();
		// Logout runs only after the positive button of the confirmation dialog is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the login screen", () -> AppHost.top() instanceof LoginScreenActivity, 10000);
		Activity login = AppHost.top();
		assertTrue(home.isFinishing());
		// The login screen keeps the phone as user name but shows an empty password field.
		assertEquals(mPhone, ((TextView) login.findViewById(R.id.edittext_user_name)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.edittext_password)).getText().toString());
		assertEquals("", UserInfoDAO.getUserInfo(login).user_password);
		AppHost.runUntil("the SIP account removed", () -> pjsua_appJNI.registeredAccount() == null, 10000);
		// The label speaks of the push token; the check made is that the presence in the server
		// state has turned to 0.
		AppHost.runUntil("the push token deleted", () -> AppHost.admin("state").contains(
				"\"phone\":\"" + mPhone + "\",\"org\":0,\"presence\":0"), 10000);
	}
}
