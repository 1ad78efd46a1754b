/*
 * Tests sharing a line with another user. A user with sharing enabled on the server tries an
 * unknown number, shares with a second signed-up user and sees that user listed. A SIP message of
 * the expected type goes to them, and a repeat share is refused. The same message body, fed back
 * as incoming, produces a toast naming the sharer, and removing the row clears the share on the
 * server. The helpers share and onServer read mScreen, so mScreen must be set before either is
 * called.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvazo.android.sip.client.SIProxy;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IMSShareTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mOther = AppHost.newPhone();
	/**
	 * The share screen opened from settings; assigned in the test before any helper runs.
	 */
	private Activity mScreen;

	/**
	 * Returns the raw GetShareIMSMembers reply for the current access token; the test only checks
	 * whether it contains the other user's id.
	 */
	private String onServer() throws Exception {
		return AppHost.api("GetShareIMSMembers", "access_token", EasiioProviderHelper.getCurrenAccessToken(mScreen));
	}

	/**
	 * Opens the add dialog, types the number and presses the dialog's negative button, which here
	 * sends the share. It then waits for the toast given by the resource id toast.
	 */
	private void share(String number, int toast) throws Exception {
		mScreen.findViewById(R.id.button_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.digits)).setText(number);
		dialog.findViewById(R.id.alert_dialog_negative).performClick();
		AppHost.runUntil("the answer to sharing with " + number,
				() -> mScreen.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Clearing toasts makes sure a later call cannot be satisfied by a toast left over from
		// this one.
		ShadowToast.reset();
	}

	@Test
	public void lineIsSharedTheOtherUserToldAndSharingRemoved() throws Exception {
		// The other user must exist on the server before the main user shares with them; their id
		// is read for the checks on the server reply and on the SIP target.
		AppHost.signUp(mOther, "Pass1234");
		String other = AppHost.easiioId(mOther);
		AppHost.signUp(mPhone, "Pass1234");
		// Enables sharing for the main user and sets the first name Ann, which the
		// incoming-message toast later shows.
		AppHost.admin("user?user=" + mPhone + "&ims_share_status=1&firstname=Ann");
		Activity home = AppHost.logIn(mPhone, "Pass1234");
		// Sharing sends a SIP message, so the test waits for SIP registration and for the binding
		// to the SIP service before opening the screen.
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		AppHost.runUntil("the app's binding to the SIP service", () -> SIProxy.getInstance().getService() != null, 5000);
		mScreen = AppHost.settingsRow(home, R.id.settings_ims_share_view);
		assertTrue(mScreen instanceof IMSShareActivity);

		// A number with no account is refused with the target-not-exist toast.
		share("13800000055", R.string.ims_share_failed_target_not_exist);
		share(mOther, R.string.ims_share_success);
		assertTrue(onServer().contains(other));
		ListView list = ((PullToRefreshListView) mScreen.findViewById(R.id.ims_share_members_listview)).getRefreshableView();
		// The list may carry header views, so the first data row is at index
		// getHeaderViewsCount(); its name must be the other user's phone.
		AppHost.runUntil("the share listed", () -> list.getChildCount() > list.getHeaderViewsCount() && mOther.equals(((TextView) list
				.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.name_view)).getText().toString()), 5000);
		AppHost.runUntil("the SIP message to the other user", () -> !pjsua_appJNI.sentMessages().isEmpty(), 5000);
		List<String[]> sent = pjsua_appJNI.sentMessages();
		// The last sent message is taken as the one for this share: element 0 is the target URI,
		// element 1 the JSON body.
		String[] message = sent.get(sent.size() - 1);
		assertTrue(message[0], message[0].startsWith("sip:" + other + "@"));
		assertEquals("23", new JSONObject(message[1]).getJSONObject("message").getString("msg_type"));
		// Sharing again with the same user is refused as already shared.
		share(mOther, R.string.ims_share_failed_has_shared);

		// Delivers the same body as if it came from the current user's id, so the app's receiving
		// side shows the toast built from the first name Ann.
		pjsua_appJNI.remoteMessage(String.valueOf(EasiioProviderHelper.getCurrentUserId(home)), "text/html", message[1]);
		AppHost.runUntil("the toast of the user shared with", () -> home.getString(R.string.ims_share_toast, "Ann")
				.equals(ShadowToast.getTextOfLatestToast()), 5000);

		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.remove_view).performClick();
		// The list counts as empty when only header and footer views remain.
		AppHost.runUntil("the share removed", () -> !onServer().contains(other)
				&& list.getChildCount() == list.getHeaderViewsCount() + list.getFooterViewsCount(), 10000);
	}
}
