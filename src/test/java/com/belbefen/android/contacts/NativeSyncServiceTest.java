/*
 * Checks that a conversation and a call saved under a bare number take the name of a phone contact
 * added afterwards. After the conversation tab is opened the summary table and the visible list
 * must show that name, and after the history screen is launched the call table must show it. Two
 * helpers read the first stored value of a column for the current user and search a view tree for
 * a visible exact text.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.history.HistoryActivity;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeSyncServiceTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mCaller = AppHost.newPhone();

	/**
	 * Queries the given table for the current user and returns the column's value in the first
	 * row, or null when the table is empty; the cursor is closed before returning.
	 */
	private static String stored(Context context, String table, String column) {
		Cursor c = context.getContentResolver().query(
				UriHelper.getUri(table, EasiioProviderHelper.getCurrentUserId(context)), new String[] { column }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string exactly. A match that
	 * is not shown gives false for that view, and the search then goes on through its later
	 * siblings.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void callsAndConversationsTakeTheNameFromThePhoneContacts() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Sync1234");
		long me = EasiioProviderHelper.getCurrentUserId(home);
		MessageJSONBean bean = new MessageJSONBean();
		bean.msg_content = "see you at noon";
		// The message and the call are stored before "Ann Lee" exists as a contact, so any name
		// they show later must come from a later lookup.
		MessagesDAO.saveReceivedMessage(home, me, mCaller, bean);
		HistoryDAO.saveHistory(home, 1, mCaller, System.currentTimeMillis(), System.currentTimeMillis(), 0);
		AppHost.phoneContact("Ann Lee", mCaller);

		home.findViewById(R.id.home_bottom_button_whatsup).performClick();
		// Opening the conversation tab is what leads to the name being written into the summary
		// row; the test waits on the stored value first, then on the screen.
		AppHost.runUntil("the conversation named", () -> "Ann Lee".equals(stored(home, "message_summary_tab", "Opposite_Name")),
				10000);
		AppHost.runUntil("the name in the conversation list", () -> shows(home.findViewById(R.id.whatsup_listview), "Ann Lee"),
				5000);

		AppHost.launch(new Intent(home, HistoryActivity.class));
		AppHost.runUntil("the call named", () -> "Ann Lee".equals(stored(home, "history_tab", "Partner_Name")), 10000);
		assertTrue(AppHost.top() instanceof HistoryActivity);
	}
}
