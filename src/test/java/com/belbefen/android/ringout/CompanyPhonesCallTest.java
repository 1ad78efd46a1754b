/*
 * Checks the calls the server places for the user: a direct call through RingOutAgent, and
 * invitations by phone number into a conference. serverCalls reads the server's recorded calls
 * through AppHost.admin, invite drives the conference's invite dialog, and success or failure is
 * judged by the latest toast. A fresh number is made for each callee, so a count of calls to it
 * starts at zero.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyPhonesCallTest extends HostedTest {

	/** The calls the server stand-in was asked to place to this number (with any prefix the app dials). */
	private static int serverCalls(String to) throws Exception {
		// Each request re-reads the whole server state, so the count covers every call recorded so
		// far.
		JSONArray calls = new JSONObject(AppHost.admin("state")).getJSONArray("calls");
		int n = 0;
		for (int i = 0; i < calls.length(); i++) {
			n += calls.getJSONObject(i).getString("to").endsWith(to) ? 1 : 0;
		}
		return n;
	}

	private static void invite(Activity chat, String number) throws Exception {
		// The invite entry lives in the popup opened from the group info button, reached through
		// the application's latest popup window.
		chat.findViewById(R.id.button_group_info).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_popup_invite_by_phone_number).performClick();
		Dialog pad = ShadowDialog.getLatestDialog();
		((EditText) pad.findViewById(R.id.digits)).setText(number);
		// The negative button is the one that submits the typed number in this dialog; the test
		// judges its effect by the toast that follows.
		pad.findViewById(R.id.alert_dialog_negative).performClick();
	}

	@Test
	public void theServerPlacesTheCallAndItsAnswerIsShown() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		String callee = AppHost.newPhone();
		new RingOutAgent(home).callWithHardphone(callee);
		AppHost.runUntil("the server's answer", () -> home.getString(R.string.call_with_hardphone_success)
				.equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(1, serverCalls(callee));

		// A conference is created from a call screen: dial 6500, press its conference button, then
		// name the group.
		AppHost.callFromDialPad(home, "6500").findViewById(R.id.voip_call_button_conference).performClick();
		AppHost.run(200);
		((EditText) AppHost.top().findViewById(R.id.group_name_edit)).setText("Standup");
		AppHost.top().findViewById(R.id.button_create_new_conferenct_start).performClick();
		AppHost.runUntil("the conference", () -> AppHost.top() instanceof ConferenceChatActivity, 10000);
		Activity chat = AppHost.top();

		invite(chat, "");
		assertEquals(chat.getString(R.string.toast_invite_phone_number_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		// The dialog is dismissed before the next invite opens another one.
		ShadowDialog.getLatestDialog().dismiss();
		String offline = AppHost.newPhone();
		AppHost.signUp(offline, "Pass1234");
		// A user who has only signed up is answered with the offline toast.
		invite(chat, AppHost.easiioId(offline));
		AppHost.runUntil("the offline answer", () -> chat.getString(R.string.call_with_hardphone_failed_offline)
				.equals(ShadowToast.getTextOfLatestToast()), 5000);
		String guest = AppHost.newPhone();
		invite(chat, guest);
		// For a plain number the server places the call first; the success toast follows.
		AppHost.runUntil("the placed call", () -> serverCalls(guest) == 1, 5000);
		AppHost.runUntil("the answer", () -> chat.getString(R.string.call_with_hardphone_success)
				.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
