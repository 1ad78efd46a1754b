/*
 * Follows incoming messages from the SIP callback through storage, the unread notification and an
 * open chat. With one sender, the notification opens that chat, and reading there removes the
 * notification. Messages that arrive while the chat is open are added to it. With two senders, the
 * notification counts both and opens the home screen on its second page.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceivedMessageTest extends HostedTest {

	/**
	 * Reads the notification posted under id 20, the one the unread-message checks use. It returns
	 * null when none is showing.
	 */
	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(20);
	}

	static void receive(String from, String text) throws Exception {
		// The callback must report the message as accepted, or the test fails at once.
		assertTrue(pjsua_appJNI.remoteMessage(from, "text/html", AppHost.messageJson(from, 0, text)));
	}

	@Test
	public void messagesAreStoredNotifiedAndShownInTheOpenChat() throws Exception {
		String bea = AppHost.newPhone(), cid = AppHost.newPhone();
		EasiioHomeFragmentPBXActivity home = AppHost.newCompanyAtHome(AppHost.newPhone(), "Pass1234", bea + "/Bea", cid + "/Cid");
		String beaId = AppHost.serverUser(bea).getString("id"), cidId = AppHost.serverUser(cid).getString("id");

		receive(beaId, "Are you free?");
		AppHost.runUntil("the notification", () -> notification() != null, 5000);
		// The notification text carries the unread count, here 1.
		assertEquals(home.getString(R.string.notification_unread_messages, 1), shadowOf(notification()).getContentText());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		// With a single unread sender, tapping the notification opens that sender's chat directly.
		assertEquals(MessagesContentActivity.class.getName(), tap.getComponent().getClassName());

		AppHost.launch(tap);
		MessagesContentActivity chat = (MessagesContentActivity) AppHost.top();
		assertEquals("Are you free?", ((TextView) ChatTest.bubble(chat, 0).findViewById(R.id.from_content_view)).getText().toString());
		// The notification is gone as soon as the chat showing the message is open.
		assertNull("read in the chat", notification());

		receive(beaId, "Call me");
		ListView list = (ListView) chat.findViewById(R.id.messages_content_listview);
		// Waits for the adapter count to reach 3 before checking that the second bubble shows the
		// new message.
		AppHost.runUntil("the new message in the open chat", () -> list.getAdapter().getCount() == 3, 5000);
		assertEquals("Call me", ((TextView) ChatTest.bubble(chat, 1).findViewById(R.id.from_content_view)).getText().toString());
		chat.findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		receive(beaId, "Hello?");
		receive(cidId, "Lunch?");
		AppHost.runUntil("two unread messages", () -> notification() != null
				&& shadowOf(notification()).getContentText().equals(home.getString(R.string.notification_unread_messages, 2)), 5000);
		tap = shadowOf(notification().contentIntent).getSavedIntent();
		// Once unread messages come from two senders, the notification opens the home activity
		// instead of a chat, and the home view pager moves to page 1.
		assertEquals(EasiioHomeFragmentPBXActivity.class.getName(), tap.getComponent().getClassName());
		AppHost.launch(tap);
		assertEquals(1, ((ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
		long me = EasiioProviderHelper.getCurrentUserId(home);
		// Bea has three stored messages, one read in the chat, one received while the chat was
		// open and one later. Cid has one.
		assertEquals(3, MessagesDAO.getMessageContentCountInDB(home, me, beaId));
		assertEquals(1, MessagesDAO.getMessageContentCountInDB(home, me, cidId));
	}
}
