/*
 * Drives the speed-dial settings screen end to end in the hosted app. It signs up a company whose
 * contact list holds a second phone, opens the speed-dial grid from settings, then sets, edits,
 * clears and picks keys through the grid's dialogs. Each change is checked against the server's
 * GetSpeedDial list through onServer, and against the grid or the local DAO. It then long-presses
 * dial pad digits to check that keys 5 and 2 call their last numbers. Last, it checks that a write
 * made under another user id leaves the current user's key 2 alone. The helpers all read mScreen,
 * so they only work once it holds the speed-dial activity.
 */
package com.belbefen.android.settings.speeddial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.voip.VoipCallStatusActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest extends HostedTest {

	/**
	 * Fresh numbers for the signed-in account and for the contact that key 5 will point to.
	 */
	private final String mPhone = AppHost.newPhone();
	private final String mGrace = AppHost.newPhone();
	/**
	 * Null until the test opens the speed-dial screen; key, enter and onServer all read it.
	 */
	private Activity mScreen;

	/**
	 * Fetches the current user's speed-dial list with the stored access token and scans it in
	 * order, so the first entry whose number equals key wins. It returns that entry's call_number,
	 * or null when no entry has the key, which is how a cleared key shows on the server.
	 */
	private String onServer(String key) throws Exception {
		JSONArray list = new JSONObject(AppHost.api("GetSpeedDial", "access_token",
				EasiioProviderHelper.getCurrenAccessToken(mScreen))).getJSONArray("results");
		for (int i = 0; i < list.length(); i++) {
			if (key.equals(list.getJSONObject(i).getString("number"))) {
				return list.getJSONObject(i).getString("call_number");
			}
		}
		return null;
	}

	/**
	 * Clicks the grid cell for key, whose child and position index is key minus one (key 2 is
	 * child 1). It then clicks button in the dialog that opens and runs the host for 50 ms. It
	 * returns the newest dialog, which for the add and edit buttons is the number dialog that
	 * enter fills.
	 */
	private Dialog key(int key, int button) throws Exception {
		GridView grid = (GridView) mScreen.findViewById(R.id.speed_dial_num_gridview);
		grid.performItemClick(grid.getChildAt(key - 1), key - 1, key - 1);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		AppHost.run(50);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the number into the dialog and confirms, then runs the host 50 ms so the save can
	 * begin; callers still poll the server, because the save is not done when this returns.
	 */
	private void enter(Dialog dialog, String number) throws Exception {
		((EditText) dialog.findViewById(R.id.digits_number)).setText(number);
		dialog.findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(50);
	}

	@Test
	public void keysAreSetChangedClearedPickedAndDialedWithTheirLastNumber() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mGrace + "/Grace");
		// grace is the value the server must hold as key 5's call number once the contact is
		// picked.
		String grace = AppHost.easiioId(mGrace);
		AppHost.settingsRow(home, R.id.settings_settings_view).findViewById(R.id.settings_speed_dial_view).performClick();
		AppHost.run(50);
		mScreen = AppHost.top();
		assertTrue(mScreen instanceof SpeedDialActivity);

		enter(key(2, R.id.manual_adding), "13800000033");
		AppHost.runUntil("key 2 on the server", () -> "13800000033".equals(onServer("2")), 10000);
		// Grid child 1 is key 2's cell; with no matching contact, its name label shows the number
		// itself.
		AppHost.runUntil("key 2 shown", () -> "13800000033".equals(((TextView) ((GridView) mScreen
				.findViewById(R.id.speed_dial_num_gridview)).getChildAt(1).findViewById(R.id.speed_dial_name)).getText().toString()), 5000);
		// Editing reuses the same entry dialog; the later call on key 2 proves this number
		// replaced the first.
		enter(key(2, R.id.speeddial_edit), "13800000044");
		AppHost.runUntil("key 2 changed on the server", () -> "13800000044".equals(onServer("2")), 10000);
		enter(key(3, R.id.manual_adding), "13800000055");
		AppHost.runUntil("key 3 on the server", () -> "13800000055".equals(onServer("3")), 10000);
		// Removal opens no entry dialog, so the returned dialog is ignored. Locally the key counts
		// as cleared whether the DAO returns null or an empty string.
		key(3, R.id.speeddial_remove);
		AppHost.runUntil("key 3 cleared on the server", () -> onServer("3") == null, 10000);
		AppHost.runUntil("key 3 cleared", () -> SpeedDialDAO.getSpeedDialNumberByShortNumber(mScreen, "3") == null
				|| SpeedDialDAO.getSpeedDialNumberByShortNumber(mScreen, "3").isEmpty(), 5000);

		// Adding from contacts opens the contact selector. Clicking the contact's row stores the
		// contact on key 5 with no further confirmation.
		key(5, R.id.add_from_contacts);
		Activity picker = AppHost.top();
		assertTrue(picker instanceof ConferenceContactSelectorActivity);
		AppHost.clickRow((ListView) picker.findViewById(R.id.contacts_result_listview), "Grace");
		AppHost.runUntil("key 5 on the server", () -> grace.equals(onServer("5")), 10000);

		// Two back presses leave speed dial and settings; the call tab then shows the dial pad,
		// whose digit buttons the long presses use.
		mScreen.findViewById(R.id.button_back).performClick();
		AppHost.top().findViewById(R.id.button_back).performClick();
		home.findViewById(R.id.home_bottom_button_call).performClick();
		AppHost.run(50);
		// Long-pressing digit 5 dials key 5. The call screen must reach the confirmed state and
		// show the contact's name, not a number.
		home.findViewById(R.id.five).performLongClick();
		AppHost.runUntil("the speed-dial call to Grace", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		assertEquals("Grace", ((TextView) AppHost.top().findViewById(R.id.voip_call_name_textview)).getText().toString().trim());
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		// Home must be on top again before the next long press, or the press would land on the
		// call screen.
		AppHost.runUntil("the dial pad again", () -> AppHost.top() == home, 5000);
		home.findViewById(R.id.two).performLongClick();
		AppHost.runUntil("the changed key's call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		assertTrue(pjsua_appJNI.calledNumber(AppHost.callId()).startsWith("13800000044"));
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		// 1.5 s lets the ended call wind down before the user id is switched.
		AppHost.run(1500);

		// Writes key 2 under user id plus one, then restores the id. The current user's key 2 must
		// still read the edited number, so speed-dial rows are kept apart per user.
		long user = EasiioProviderHelper.getCurrentUserId(home);
		EasiioProviderHelper.setCurrentUserId(home, user + 1);
		SpeedDialDAO.updateSpeedDial(home, "2", "13900000099");
		EasiioProviderHelper.setCurrentUserId(home, user);
		assertEquals("13800000044", SpeedDialDAO.getSpeedDialNumberByShortNumber(home, "2"));
	}
}
