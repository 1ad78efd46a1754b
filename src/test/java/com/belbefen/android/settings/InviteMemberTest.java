/*
 * Tests the invite-member screen for the admin of a new company whose colleague is already a
 * member. The invite button starts disabled, and each invite outcome maps to its own toast: bad
 * number format, unknown number, success, already invited and already in the company. After the
 * successful invite the guest's own API login must see the invite carrying the admin's org id.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteMemberTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mColleague = AppHost.newPhone();
	private final String mGuest = AppHost.newPhone();
	/**
	 * The invite screen; set before invite is called.
	 */
	private Activity mScreen;

	/**
	 * Toasts are cleared first so an earlier invite's toast cannot match this one; the number is
	 * typed, sent, and the expected toast awaited.
	 */
	private void invite(String number, int toast) throws Exception {
		ShadowToast.reset();
		((EditText) mScreen.findViewById(R.id.phone_edittext)).setText(number);
		mScreen.findViewById(R.id.invite_button).performClick();
		AppHost.runUntil("the answer for " + number, () -> mScreen.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/**
	 * Logs in as the guest through the API with their password and returns the raw
	 * CheckMemberInvite reply for that token.
	 */
	private String invitesOfGuest() throws Exception {
		String token = new JSONObject(AppHost.api("NewLogin", "username", mGuest, "password", "Pass1234")).getString("access_token");
		return AppHost.api("CheckMemberInvite", "access_token", token);
	}

	@Test
	public void adminInvitesAMobileAndEachAnswerIsShown() throws Exception {
		AppHost.signUp(mGuest, "Pass1234");
		mScreen = AppHost.settingsRow(AppHost.newCompanyAtHome(mPhone, "Pass1234", mColleague + "/Grace"),
				R.id.settings_invite_member_view);
		assertTrue(mScreen instanceof InviteMemberActivity);
		assertFalse(mScreen.findViewById(R.id.invite_button).isEnabled());

		// The prefix 154 fails the mobile-number rule that SettingsRulesTest checks, so the format
		// toast appears.
		invite("15412345678", R.string.setting_not_rignt_phonenumber);
		invite("13800000066", R.string.invite_member_failed_no_exist);
		// Before any successful invite, the guest's reply holds no org_id.
		assertFalse(invitesOfGuest().contains("org_id"));
		invite(mGuest, R.string.invite_member_success);
		// The first invite result's org_id must equal the admin's org number from the server
		// record.
		assertEquals(String.valueOf(AppHost.serverUser(mPhone).getInt("org")),
				new JSONObject(invitesOfGuest()).getJSONObject("response").getJSONArray("results").getJSONObject(0).getString("org_id"));
		invite(mGuest, R.string.invite_member_failed_has_invited);
		// The colleague added when the company was created is refused as already in the org.
		invite(mColleague, R.string.invite_member_failed_already_in_org);
	}
}
