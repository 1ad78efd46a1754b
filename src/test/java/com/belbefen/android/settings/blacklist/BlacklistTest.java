/*
 * Tests the blacklist screen for a company admin. A number stored on the server before the screen
 * opens is listed. Typed numbers are added without their spaces, while the user's own id, with or
 * without a space, and a duplicate are refused by toast. A colleague picked from contacts is
 * added, and that colleague's call is turned away. Rows are removed one by one and then all
 * together. Checks compare raw server text and the rows on screen, and every helper reads mScreen,
 * which the test reassigns as it moves between screens.
 */
package com.belbefen.android.settings.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest extends HostedTest {

	/**
	 * The admin's phone, used to create the company.
	 */
	private final String mPhone = AppHost.newPhone();
	/**
	 * The colleague's phone; added to the company as Grace and later picked from contacts.
	 */
	private final String mGrace = AppHost.newPhone();
	/**
	 * The activity the helpers act on: first the home screen, for the access token, then the
	 * blacklist screen.
	 */
	private Activity mScreen;

	/**
	 * Returns the raw GetBlacklist reply for the current token; checks look for numbers or the
	 * phone_number key in it.
	 */
	private String onServer() throws Exception {
		return AppHost.api("GetBlacklist", "access_token", EasiioProviderHelper.getCurrenAccessToken(mScreen));
	}

	/**
	 * Scans the list's laid-out children for a name view containing text and returns that row, or
	 * null if none is found; children without a name view, such as headers, are skipped.
	 */
	private View row(String text) {
		ListView list = ((PullToRefreshListView) mScreen.findViewById(R.id.blacklist_members_listview)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name_view);
			if (name != null && name.getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Opens the add menu, picks typing a number, enters it in the digits field and confirms with
	 * the positive button, then runs briefly so a refusal toast can appear.
	 */
	private void type(String number) throws Exception {
		mScreen.findViewById(R.id.button_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_add_number).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.digits)).setText(number);
		dialog.findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(50);
	}

	@Test
	public void numbersAreAddedTypedOrPickedRemovedAndTurnedAway() throws Exception {
		// Home is on top after the company is made; its access token lets the API add a number
		// before the blacklist screen opens.
		AppHost.newCompanyAtHome(mPhone, "Pass1234", mGrace + "/Grace");
		String grace = AppHost.easiioId(mGrace);
		mScreen = AppHost.top();
		AppHost.api("AddBlacklist", "access_token", EasiioProviderHelper.getCurrenAccessToken(mScreen),
				"phone_numbers", "13800000011");
		AppHost.settingsRow(mScreen, R.id.settings_settings_view).findViewById(R.id.settings_blacklist_view).performClick();
		AppHost.run(50);
		mScreen = AppHost.top();
		assertTrue(mScreen instanceof BlacklistActivity);
		AppHost.runUntil("the list from the server", () -> row("13800000011") != null, 10000);

		type("138 0000 0022");
		// The number typed with spaces is listed as plain digits.
		AppHost.runUntil("the typed number listed", () -> row("13800000022") != null, 10000);
		assertTrue(onServer().contains("13800000022"));
		// The user's own id is refused with the cannot-add toast.
		type(String.valueOf(EasiioProviderHelper.getCurrentUserId(mScreen)));
		assertEquals(mScreen.getString(R.string.blacklist_cannot_add), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// The id with a space after its first three digits, e.g. 1234567 typed as "123 4567", is
		// refused the same way, so spaces are removed before the check.
		type(String.valueOf(EasiioProviderHelper.getCurrentUserId(mScreen)).replaceFirst("(\\d{3})", "$1 "));
		assertEquals(mScreen.getString(R.string.blacklist_cannot_add), ShadowToast.getTextOfLatestToast());
		type("13800000022");
		// A number already on the list gives the duplicate toast.
		assertEquals(mScreen.getString(R.string.toast_duplicate_number_msg), ShadowToast.getTextOfLatestToast());

		mScreen.findViewById(R.id.button_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_add_from_contacts).performClick();
		AppHost.run(50);
		Activity picker = AppHost.top();
		assertTrue(picker instanceof ConferenceContactSelectorActivity);
		// Grace is picked in the contact selector and added when Done is pressed; the server reply
		// must then hold her id.
		AppHost.clickRow((ListView) picker.findViewById(R.id.contacts_result_listview), "Grace");
		picker.findViewById(R.id.button_done).performClick();
		AppHost.runUntil("Grace on the server's list", () -> onServer().contains(grace), 10000);
		int call = pjsua_appJNI.remoteIncomingCall(grace, 0);
		// Her incoming call must end with 486, the same code the DND test expects for a
		// turned-away call.
		AppHost.runUntil("Grace's call turned away", () -> "486".equals(pjsua_appJNI.endCode(call)), 10000);
		// A reply with code 3 and no results returns 3 and leaves the stored list unchanged.
		assertEquals(3, BlacklistUtils.parseBlacklistAndSave(mScreen, "{\"code\":3}"));
		assertTrue(BlacklistDAO.hasInBlacklist(mScreen, "13800000022"));

		AppHost.runUntil("three numbers listed", () -> row("13800000011") != null && row("13800000022") != null, 10000);
		row("13800000011").findViewById(R.id.remove_view).performClick();
		// In this confirm dialog the negative button is the one the test expects to remove the
		// number.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_negative).performClick();
		AppHost.runUntil("one number removed", () -> !onServer().contains("13800000011") && row("13800000011") == null, 10000);

		ListView list = ((PullToRefreshListView) mScreen.findViewById(R.id.blacklist_members_listview)).getRefreshableView();
		View first = list.getChildAt(list.getHeaderViewsCount());
		// A long click on the first data row, after the headers, starts multi-select; select all,
		// delete and the positive button then remove the rest.
		list.getOnItemLongClickListener().onItemLongClick(list, first, list.getHeaderViewsCount(), 0);
		mScreen.findViewById(R.id.select_all_button).performClick();
		mScreen.findViewById(R.id.delete_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		// The server reply has no phone_number key left once every number is gone.
		AppHost.runUntil("the rest removed", () -> !onServer().contains("phone_number"), 10000);
	}
}
