/*
 * Offers the same staff user an organisation invitation twice. Admin calls create the admin's
 * first name and an org, and an API token lets invite post InviteMember. The first invitation
 * appears after login and is rejected, which leaves the server's org at 0. The second is raised by
 * a SIP notice of msg_type 21 and accepted. That restarts the home screen with the new org id,
 * both on the server and in the local provider.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.belbefen.android.provider.EasiioProviderHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrgInvitationTest extends HostedTest {

	private final String mAdmin = AppHost.newPhone();
	private final String mPhone = AppHost.newPhone();

	/**
	 * Passes only if the server's reply text contains the quoted string ok.
	 */
	private void invite(String token) throws Exception {
		assertTrue(AppHost.api("InviteMember", "access_token", token, "mobile_number", mPhone).contains("\"ok\""));
	}

	/**
	 * Waits up to 15 s for a showing dialog that has a message view, asserts its text and returns
	 * it; a dialog without that view does not end the wait.
	 */
	private static Dialog invitation(String text) throws Exception {
		AppHost.runUntil("the invitation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
				.isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message) != null, 15000);
		assertEquals(text, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText()
				.toString());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void invitationIsOfferedAtSyncAndOnSipNoticeThenRejectedOrAccepted() throws Exception {
		AppHost.signUp(mAdmin, "Boss12345");
		AppHost.admin("user?user=" + mAdmin + "&firstname=Ann");
		int org = new JSONObject(AppHost.admin("org?user=" + mAdmin + "&name=Acme")).getInt("org_id");
		String token = new JSONObject(AppHost.api("NewLogin", "username", mAdmin, "password", "Boss12345",
				"grant_type", "password")).getString("access_token");
		AppHost.signUp(mPhone, "Staff1234");
		invite(token);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mPhone, "Staff1234");
		// The expected text is formatted from the first name Ann and the org name Acme set through
		// the admin calls above.
		String text = home.getString(R.string.dialog_msg_invitation, "Ann", "Acme");
		invitation(text).findViewById(R.id.alert_dialog_negative).performClick();
		AppHost.runUntil("the rejection", () -> home.getString(R.string.invitation_reject_success)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A rejected invitation must leave the user outside any org on the server, shown as org 0.
		assertEquals(0, AppHost.serverUser(mPhone).getInt("org"));

		invite(token);
		pjsua_appJNI.remoteMessage(AppHost.easiioId(mAdmin), "text/plain", "{\"message\":{\"local_msg_id\":\""
				+ System.currentTimeMillis() + "\",\"msg_type\":\"21\"}}");
		invitation(text).findViewById(R.id.alert_dialog_positive).performClick();
		// Accepting finishes the old home activity and brings up a new one, so both conditions are
		// awaited together for up to 20 s.
		AppHost.runUntil("the login again", () -> home.isFinishing() && AppHost.top() instanceof EasiioHomeFragmentPBXActivity, 20000);
		assertEquals(home.getString(R.string.invitation_accept_success), ShadowToast.getTextOfLatestToast());
		assertEquals(org, AppHost.serverUser(mPhone).getInt("org"));
		assertEquals(org, EasiioProviderHelper.getOrgId(home));
	}
}
