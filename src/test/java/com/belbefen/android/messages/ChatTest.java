/*
 * Covers plain text chat with a colleague and holds three helpers that ChatAttachmentTest also
 * calls. openChat reaches a chat through a missed call's detail screen, bubble maps a message
 * index to its visible list child, and inbox reads what the server holds for a user. The test
 * sends a text and sees it reach the server, leaves a draft and finds it again after reopening,
 * then copies and deletes a message and clears the whole thread. It ends by sending to a bare user
 * id, which the app stores with state 4, and resending it.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends HostedTest {

	/** A colleague's missed call on the dial pad, its detail screen and its Message button: the chat with that colleague. */
	static MessagesContentActivity openChat(Activity home, String userId) throws Exception {
		// Injecting a missed call puts userId on the dial-pad list; row 0 is clicked once the list
		// has any entry.
		AppHost.missedCall(userId);
		ListView calls = (ListView) home.findViewById(R.id.ringout_history_listview);
		AppHost.runUntil("the missed call", () -> calls.getAdapter().getCount() > 0, 5000);
		calls.performItemClick(calls.getChildAt(0), 0, 0);
		AppHost.run(300);
		// The detail screen's Message button opens the chat; the top activity is cast, so a
		// ClassCastException here means the chat did not open.
		AppHost.top().findViewById(R.id.button_history_detail_send_message).performClick();
		AppHost.run(500);
		return (MessagesContentActivity) AppHost.top();
	}

	/** The message rows of the chat list as shown (header left out). */
	static View bubble(MessagesContentActivity chat, int i) {
		ListView list = (ListView) chat.findViewById(R.id.messages_content_listview);
		// Index i counts message rows from the first message: header rows are skipped and the
		// first visible position subtracted, since getChildAt reaches only rows on screen. With
		// one header and first visible 0, i = 0 gives child 1.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** The messages the server holds for a user, decoded: msg_type and text of each. */
	static String inbox(String phone) throws Exception {
		JSONArray messages = new JSONObject(AppHost.admin("inbox?user=" + phone)).getJSONArray("messages");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messages.length(); i++) {
			// Each entry's content is itself a JSON string whose message object holds msg_type and
			// the Base64 msg_content.
			JSONObject m = new JSONObject(messages.getJSONObject(i).getString("content")).getJSONObject("message");
			// Content is decoded with NO_WRAP as UTF-8, giving "type:text;" per message, e.g.
			// "0:Hello Bea;" for one text or "1:;" for empty content.
			sb.append(m.getString("msg_type")).append(':')
					.append(new String(Base64.decode(m.getString("msg_content"), Base64.NO_WRAP), "UTF-8")).append(';');
		}
		return sb.toString();
	}

	@Test
	public void textIsSentDraftKeptCopiedDeletedAndThreadCleared() throws Exception {
		String bea = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(AppHost.newPhone(), "Pass1234", bea + "/Bea");
		String beaId = AppHost.serverUser(bea).getString("id");
		MessagesContentActivity chat = openChat(home, beaId);
		ListView list = (ListView) chat.findViewById(R.id.messages_content_listview);

		((EditText) chat.findViewById(R.id.input_message_edit)).setText("Hello Bea");
		chat.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the server has it", () -> inbox(bea).equals("0:Hello Bea;"), 10000);
		// After the server has it, the list must show two rows and the sent bubble's time must
		// hold a digit.
		AppHost.runUntil("the sent message", () -> list.getAdapter().getCount() == 2
				&& ((TextView) bubble(chat, 0).findViewById(R.id.to_time_view)).getText().toString().matches(".*\\d.*"), 5000);
		assertEquals("Hello Bea", ((TextView) bubble(chat, 0).findViewById(R.id.to_content_view)).getText().toString());
		// Sending clears the input box.
		assertEquals("", ((EditText) chat.findViewById(R.id.input_message_edit)).getText().toString());

		((EditText) chat.findViewById(R.id.input_message_edit)).setText("See you at");
		// The draft is typed but not sent; leaving and pressing Message again opens a new chat
		// activity that must show the same text.
		chat.findViewById(R.id.button_back).performClick();
		AppHost.run(300);
		AppHost.top().findViewById(R.id.button_history_detail_send_message).performClick();
		AppHost.run(500);
		MessagesContentActivity reopened = (MessagesContentActivity) AppHost.top();
		assertEquals("See you at", ((EditText) reopened.findViewById(R.id.input_message_edit)).getText().toString());

		// On a sent message the long-press menu hides resend, and copy puts the text on the
		// clipboard.
		bubble(reopened, 0).findViewById(R.id.to_content_detail_layout).performLongClick();
		View menu = ShadowDialog.getLatestDialog().findViewById(R.id.button_message_copy);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_message_resend).getVisibility());
		menu.performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello Bea", clipboard.getText().toString());

		// Delete from the same menu takes the list to one row with no confirmation dialog.
		bubble(reopened, 0).findViewById(R.id.to_content_detail_layout).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_message_delete).performClick();
		ListView relist = (ListView) reopened.findViewById(R.id.messages_content_listview);
		AppHost.runUntil("the message deleted", () -> relist.getAdapter().getCount() == 1, 5000);

		((EditText) reopened.findViewById(R.id.input_message_edit)).setText("Second");
		reopened.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the second message", () -> relist.getAdapter().getCount() == 2, 5000);
		// Delete from the little menu, once confirmed, finishes the chat and removes both the
		// thread summary and every stored message with Bea.
		reopened.findViewById(R.id.button_little_menu).performClick();
		AppHost.popupItem(R.id.button_popup_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(300);
		assertTrue(reopened.isFinishing());
		assertEquals(null, MessagesUtils.getMessageByOppositeUserId(home, EasiioProviderHelper.getCurrentUserId(home), beaId));
		assertEquals(0, MessagesDAO.getMessageContentCountInDB(home, EasiioProviderHelper.getCurrentUserId(home), beaId));

		AppHost.top().findViewById(R.id.button_back).performClick();
		// 7889999999 is a bare user id; the test waits for its message to be stored with state 4,
		// the refused outcome.
		MessagesContentActivity lost = openChat(home, "7889999999");
		((EditText) lost.findViewById(R.id.input_message_edit)).setText("Anyone?");
		lost.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the refused message", () -> MessagesUtils.getMessageByOppositeUserId(home,
				EasiioProviderHelper.getCurrentUserId(home), "7889999999").message_state == 4, 10000);
		AppHost.run(300);
		bubble(lost, 0).findViewById(R.id.to_content_detail_layout).performLongClick();
		View resend = ShadowDialog.getLatestDialog().findViewById(R.id.button_message_resend);
		assertEquals(View.VISIBLE, resend.getVisibility());
		// Resending ends in state 4 again, and the database still holds one message, so the resend
		// reuses the stored message instead of adding another.
		resend.performClick();
		AppHost.runUntil("the resent message refused again", () -> MessagesUtils.getMessageByOppositeUserId(home,
				EasiioProviderHelper.getCurrentUserId(home), "7889999999").message_state == 4, 10000);
		assertEquals(1, MessagesDAO.getMessageContentCountInDB(home, EasiioProviderHelper.getCurrentUserId(home), "7889999999"));
	}
}
