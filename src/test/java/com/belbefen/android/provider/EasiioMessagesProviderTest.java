/*
 * Checks that history, received messages and group chats are stored per user, and that each query
 * returns only the rows of the user it names. Rows are saved while switching the current user
 * between 8101 and 8102, then read back for each. The provider must also answer an unknown path
 * with an IllegalArgumentException.
 */
package com.belbefen.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belbefen.android.conference.ConferenceChatBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessagesDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasiioMessagesProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads every remaining row and joins the column's values with single spaces. The cursor is
	 * closed afterwards, so it cannot be reused.
	 */
	private static String column(Cursor c, String name) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex(name))).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	private void received(long userId, String from, String text) throws Exception {
		MessageJSONBean bean = new MessageJSONBean();
		bean.msg_content = text;
		MessagesDAO.saveReceivedMessage(context, userId, from, bean);
		// Waits a few milliseconds after each save so that messages saved one after another do not
		// share a time.
		Thread.sleep(3);
	}

	private void chat(long userId, String text) {
		ConferenceChatBean bean = new ConferenceChatBean();
		bean.group_uuid = "g-71";
		bean.easiio_id = "5002";
		bean.chat_content = text;
		// Each chat row has the same group uuid and sender, so rows can only be told apart by user
		// and text.
		bean.chat_state = 3;
		bean.update_time = System.nanoTime();
		ConferenceDAO.saveConferenceChat(context, bean, userId);
	}

	@Test
	public void historyMessagesAndChatsAnswerForTheCurrentUserOnly() throws Exception {
		EasiioProviderHelper.setCurrentUserId(context, 8101);
		HistoryDAO.saveHistory(context, 1, "02011110001", 1000, 1000, 0);
		HistoryDAO.saveHistory(context, 1, "02011110002", 2000, 2000, 0);
		received(8101, "5001", "ann one");
		received(8101, "5001", "ann two");
		received(8101, "5001", "ann three");
		chat(8101, "ann chat");
		EasiioProviderHelper.setCurrentUserId(context, 8102);
		HistoryDAO.saveHistory(context, 1, "02022220001", 3000, 3000, 0);
		received(8102, "5001", "bob one");
		chat(8102, "bob chat");

		// Every user 8102 query sees only its own history row, message and chat, even though user
		// 8101 stored more of each.
		assertEquals("02022220001", column(HistoryDAO.getHistoryCursor(context, 8102, 30), "Partner_Contact"));
		assertEquals("bob one", column(MessagesDAO.getMessagesContentCursor(context, 8102, "5001", 20), "Message_Content"));
		assertEquals("bob chat", column(ConferenceDAO.getConferenceChatContentCursor(context, 8102, "g-71", 20), "Chat_Content"));

		EasiioProviderHelper.setCurrentUserId(context, 8101);
		// History comes back newest first: the row with time 2000 comes before the row with time
		// 1000.
		assertEquals("02011110002 02011110001", column(HistoryDAO.getHistoryCursor(context, 8101, 30), "Partner_Contact"));
		// With a limit of 2, the two newest of the three messages come back, oldest of them first.
		assertEquals("ann two ann three", column(MessagesDAO.getMessagesContentCursor(context, 8101, "5001", 2), "Message_Content"));
		assertEquals("ann chat", column(ConferenceDAO.getConferenceChatContentCursor(context, 8101, "g-71", 20), "Chat_Content"));

		Uri history = Uri.parse("content://" + EasiioMessagesProvider.AUTHORITY + "/" + EasiioMessagesProvider.QUERY_HISTORY);
		// A selection that names a message column on the history path yields no cursor at all.
		assertNull(context.getContentResolver().query(history, null, "Message_Content = ?", new String[] { "ann one" }, null));
	}

	@Test
	public void anUnknownQueryIsRefused() {
		try {
			context.getContentResolver().query(Uri.parse("content://" + EasiioMessagesProvider.AUTHORITY + "/query_nothing"),
					null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
