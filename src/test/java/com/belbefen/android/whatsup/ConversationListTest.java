/*
 * Tests the conversation list. Two colleagues send messages through the simulated SIP engine, one
 * a type-1 message with empty text that the list shows as the voice label, and each thread must
 * show its last text and unread count. A message left on the server is fetched by pull-to-refresh,
 * opening Bea's thread clears her badge, and the long-press menu deletes Cid's thread from the
 * list and the database. row() turns a visible row into a "text|count" string that each of these
 * checks compares.
 */
package com.belbefen.android.whatsup;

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
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends HostedTest {

	/** Name, last text and unread badge of a conversation row. */
	static String row(ListView list, String name) throws Exception {
		// PushMessageTest.row gives the visible child holding a text view that reads exactly the
		// name, or -1, which is returned here as null.
		int i = PushMessageTest.row(list, name);
		if (i < 0) {
			return null;
		}
		View row = list.getChildAt(i);
		TextView unread = (TextView) row.findViewById(R.id.unread_whatsup_view);
		// Example: last text "Call me" with a visible badge of 2 gives "Call me|2"; with the badge
		// hidden it gives "Call me|".
		return ((TextView) row.findViewById(R.id.content_view)).getText() + "|"
				+ (unread.getVisibility() == View.VISIBLE ? unread.getText() : "");
	}

	@Test
	public void threadsWithUnreadCountsRefreshOpenAndDelete() throws Exception {
		String bea = AppHost.newPhone(), cid = AppHost.newPhone(), me = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(me, "Pass1234", bea + "/Bea", cid + "/Cid");
		String beaId = AppHost.serverUser(bea).getString("id"), cidId = AppHost.serverUser(cid).getString("id");
		pjsua_appJNI.remoteMessage(beaId, "text/html", AppHost.messageJson(beaId, 0, "Are you in?"));
		pjsua_appJNI.remoteMessage(beaId, "text/html", AppHost.messageJson(beaId, 0, "Call me"));
		pjsua_appJNI.remoteMessage(cidId, "text/html", AppHost.messageJson(cidId, 1, ""));
		long myId = EasiioProviderHelper.getCurrentUserId(home);
		// Waits for Cid's message, the last one pushed, to be stored before the list is opened.
		AppHost.runUntil("the messages stored", () -> MessagesDAO.getMessageContentCountInDB(home, myId, cidId) == 1, 5000);
		home.findViewById(R.id.home_bottom_button_whatsup).performClick();
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.whatsup_listview);
		ListView list = pull.getRefreshableView();
		AppHost.runUntil("two threads", () -> "Call me|2".equals(row(list, "Bea"))
				&& home.getString(R.string.whatsup_voice).concat("|1").equals(row(list, "Cid")), 5000);

		// Left on the server through the admin call rather than pushed over SIP, so the
		// pull-to-refresh below is what brings it into the list.
		AppHost.admin("message?user=" + me + "&from=" + cidId + "&message="
				+ URLEncoder.encode(AppHost.messageJson(cidId, 0, "Sent while you were away"), "UTF-8"));
		AppHost.pull(pull, true);
		// Cid's count goes from 1 to 2 and the new text replaces the voice label.
		AppHost.runUntil("the offline message", () -> "Sent while you were away|2".equals(row(list, "Cid")), 5000);
		// After the refresh Cid's thread must be the second child, at index 1.
		assertEquals("Cid", ((TextView) list.getChildAt(1).findViewById(R.id.contact_view)).getText().toString().trim());

		// The visible child index is passed as the position, which equals the adapter position
		// only while the list is not scrolled.
		list.performItemClick(list.getChildAt(PushMessageTest.row(list, "Bea")), PushMessageTest.row(list, "Bea"), 0);
		AppHost.run(300);
		assertTrue(AppHost.top() instanceof MessagesContentActivity);
		AppHost.top().findViewById(R.id.button_back).performClick();
		// Returning from the thread must clear Bea's badge while keeping her last text.
		AppHost.runUntil("Bea's messages read", () -> "Call me|".equals(row(list, "Bea")), 5000);

		list.getChildAt(PushMessageTest.row(list, "Cid")).performLongClick();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_call_contact).getVisibility());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_video_contact).getVisibility());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_view_history).getVisibility());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_view_contact).getVisibility());
		// Cid was added with the company, so the menu offers call, video, history and view contact
		// but hides create new contact.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_create_new_contact).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_delete_message).performClick();
		// Confirming the delete must remove the thread from the list and every stored message
		// between this user and Cid.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("Cid's thread gone", () -> row(list, "Cid") == null, 5000);
		assertEquals(0, MessagesDAO.getMessageContentCountInDB(home, myId, cidId));
	}
}
