/*
 * Drives the message thread list from a launch intent. Messages arrive through the SIP message
 * callback from two senders, Bea and Cid. The test then checks thread order and unread badges, and
 * opening a thread and coming back. It also checks the long-press menu, deleting one selected
 * thread and clearing all threads, with each step checked against both the list and the message
 * table.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest extends HostedTest {

	/**
	 * Joins a row's content text with its unread badge, which counts only when visible. For
	 * example, "At noon|2" means two unread messages, and "Morning|" means the thread is read.
	 */
	static String row(ListView list, int i) {
		View row = list.getChildAt(i);
		TextView unread = (TextView) row.findViewById(R.id.unread_message_view);
		return ((TextView) row.findViewById(R.id.content_view)).getText() + "|"
				+ (unread.getVisibility() == View.VISIBLE ? unread.getText() : "");
	}

	@Test
	public void startedByItsIntentListsOpensAnswersDeletesAndClears() throws Exception {
		String bea = AppHost.newPhone(), cid = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(AppHost.newPhone(), "Pass1234", bea + "/Bea", cid + "/Cid");
		String beaId = AppHost.serverUser(bea).getString("id"), cidId = AppHost.serverUser(cid).getString("id");
		long me = EasiioProviderHelper.getCurrentUserId(home);
		// Bea's message is given 600 ms before Cid's two arrive, so Cid's thread is newer and is
		// listed first.
		pjsua_appJNI.remoteMessage(beaId, "text/html", AppHost.messageJson(beaId, 0, "Morning"));
		AppHost.run(600);
		pjsua_appJNI.remoteMessage(cidId, "text/html", AppHost.messageJson(cidId, 0, "Lunch?"));
		pjsua_appJNI.remoteMessage(cidId, "text/html", AppHost.messageJson(cidId, 0, "At noon"));
		// The list is opened only after both of Cid's messages are in the database, so it loads
		// complete counts.
		AppHost.runUntil("the messages stored", () -> MessagesDAO.getMessageContentCountInDB(home, me, cidId) == 2, 5000);

		Activity messages = AppHost.launch(new Intent(home, MessagesActivity.class));
		ListView list = (ListView) messages.findViewById(R.id.messages_listview);
		AppHost.runUntil("two threads", () -> list.getChildCount() == 2, 5000);
		assertEquals("At noon|2", row(list, 0));
		assertEquals("Morning|1", row(list, 1));

		list.performItemClick(list.getChildAt(1), 1, 0);
		AppHost.run(300);
		assertTrue(AppHost.top() instanceof MessagesContentActivity);
		AppHost.top().findViewById(R.id.button_back).performClick();
		// Returning from the chat clears Bea's unread badge, which the test waits for because the
		// list refreshes later.
		AppHost.runUntil("Bea's thread read", () -> "Morning|".equals(row(list, 1)), 5000);

		list.getChildAt(0).performLongClick();
		// The long-press dialog offers a view-contact button, and its send-message button opens a
		// chat titled with Cid's name.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_view_contact).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send_message).performClick();
		AppHost.run(300);
		assertEquals("Cid", ((TextView) AppHost.top().findViewById(R.id.title_view)).getText().toString().trim());
		AppHost.top().findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		// The edit button's popup switches the list into delete mode, where clicking a row selects
		// it and the delete button's label shows how many rows are selected.
		messages.findViewById(R.id.button_little_edit).performClick();
		AppHost.popupItem(R.id.button_popup_delete).performClick();
		list.performItemClick(list.getChildAt(1), 1, 0);
		Button delete = (Button) messages.findViewById(R.id.button_delete_message);
		assertEquals(messages.getString(R.string.delete_text, "1"), delete.getText().toString());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("Bea's thread deleted", () -> list.getChildCount() == 1, 5000);
		// Deleting the thread also removes all of Bea's stored messages, not only the list row.
		assertEquals(0, MessagesDAO.getMessageContentCountInDB(home, me, beaId));

		messages.findViewById(R.id.button_little_edit).performClick();
		AppHost.popupItem(R.id.button_popup_clear_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		// Clear all needs its own confirmation and empties Cid's stored messages too.
		AppHost.runUntil("no threads", () -> list.getAdapter().getCount() == 0, 5000);
		assertEquals(0, MessagesDAO.getMessageContentCountInDB(home, me, cidId));
	}
}
