/*
 * Follows a colleague's missed call from the dial-pad history into its detail screen and uses each
 * action there. It calls back through a simulated VoIP call, opens the message thread, and clears
 * the colleague's history from the popup menu. After the clear the app returns home, and the
 * dial-pad list is waited on until it is empty.
 */
package com.belbefen.android.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessagesContentActivity;
import com.belbefen.android.voip.VoipCallStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailTest extends HostedTest {

	@Test
	public void colleagueHeaderCallsCallBackMessageAndClear() throws Exception {
		String bea = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(AppHost.newPhone(), "Pass1234", bea + "/Bea");
		// Bea's server user id, not her phone number, is the caller of the missed call, and the
		// detail screen then names her as a cloud contact.
		String beaId = AppHost.serverUser(bea).getString("id");
		// missedCall returns a number; the remote hangup below targets this value plus one to end
		// the call back.
		int missed = AppHost.missedCall(beaId);
		ListView calls = (ListView) home.findViewById(R.id.ringout_history_listview);
		AppHost.runUntil("the missed call", () -> calls.getAdapter().getCount() == 1, 5000);
		calls.performItemClick(calls.getChildAt(0), 0, 0);
		AppHost.run(300);
		Activity detail = AppHost.top();
		assertTrue(detail instanceof HistoryDetailActivity);
		assertEquals("Bea", ((TextView) detail.findViewById(R.id.name_view)).getText().toString().trim());
		// The contact line shows the cloud-contacts title instead of a number.
		assertEquals(detail.getString(R.string.title_cloud_contacts), ((TextView) detail.findViewById(R.id.contact_view)).getText().toString());
		ListView list = (ListView) detail.findViewById(R.id.history_listview);
		assertEquals(1, list.getAdapter().getCount());

		detail.findViewById(R.id.button_history_detail_call_contact).performClick();
		AppHost.runUntil("the call screen", () -> AppHost.top() instanceof VoipCallStatusActivity, 10000);
		// The call is left running for a while before the far end hangs up.
		AppHost.run(1500);
		pjsua_appJNI.remoteHangup(missed + 1);
		AppHost.runUntil("the detail again", () -> AppHost.top() == detail, 10000);
		assertEquals("the missed call and the call back", 2, list.getAdapter().getCount());

		detail.findViewById(R.id.button_history_detail_send_message).performClick();
		AppHost.run(300);
		assertTrue(AppHost.top() instanceof MessagesContentActivity);
		assertEquals("Bea", ((TextView) AppHost.top().findViewById(R.id.title_view)).getText().toString().trim());
		AppHost.top().findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		detail.findViewById(R.id.button_little_edit).performClick();
		// For a colleague the popup shows View and hides Create.
		assertEquals(View.VISIBLE, AppHost.popupItem(R.id.button_popup_view).getVisibility());
		assertEquals(View.GONE, AppHost.popupItem(R.id.button_popup_create).getVisibility());
		AppHost.popupItem(R.id.button_popup_clear_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(300);
		// Clear all, once confirmed, closes the detail and brings the home activity to the top;
		// HistoryUtils then finds nothing for Bea's id.
		assertTrue(AppHost.top() instanceof com.belbefen.android.EasiioHomeFragmentPBXActivity);
		assertEquals(null, HistoryUtils.getHistoryByContact(home, beaId));
		AppHost.runUntil("an empty dial pad history", () -> calls.getAdapter().getCount() == 0, 5000);
	}
}
