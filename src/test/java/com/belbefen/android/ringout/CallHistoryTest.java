/*
 * Checks the call history screen, which merges calls made in the app with the phone's call log.
 * Call log rows are imported, listed newest first under the contact name when there is one, opened
 * in a detail screen, and deleted from both the app's history and the system log at once. The row
 * helper builds views through the adapter, and count queries the current user's table with a raw
 * selection.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.history.HistoryDetailActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest extends HostedTest {

	/**
	 * Builds the row view through the adapter instead of taking an attached child, so it also
	 * works for rows outside the visible area. It returns the contact and content texts joined by
	 * "|".
	 */
	static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.tv_contact)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_content)).getText();
	}

	static int count(Activity a, String table, String where) {
		// Queries through the URI for the current user, so only that user's rows are counted, and
		// the cursor is closed after counting.
		Cursor c = a.getContentResolver().query(UriHelper.getUri(table, EasiioProviderHelper.getCurrentUserId(a)), null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void appAndPhoneCallsListNewestFirstOpenAndDeleteTogether() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		long now = System.currentTimeMillis();
		AppHost.phoneContact("Bob Phone", "13800000001");
		// The incoming call is 2 hours old and the missed call is 1 hour old, which fixes their
		// order below the newer app call.
		AppHost.callLog("13800000001", CallLog.Calls.INCOMING_TYPE, 30, now - 7200000);
		AppHost.callLog("13800000002", CallLog.Calls.MISSED_TYPE, 0, now - 3600000);
		// Running the task directly leaves two rows of history types 10 to 13, one for each call
		// log entry.
		new ImportCallLogTask(home).run();
		assertEquals("rows an older version imported", 2, count(home, "history_tab", "History_Type IN (10, 11, 12, 13)"));
		AppHost.run(500);
		// After 500 ms of running, those typed rows are gone, and no message summary rows of type
		// '1000' exist.
		assertEquals("old imported rows cleared", 0, count(home, "history_tab", "History_Type IN (10, 11, 12, 13)"));
		assertEquals(0, count(home, "message_summary_tab", "Message_Type = '1000'"));

		AppHost.missedCall("13900000003");
		ListView list = (ListView) home.findViewById(R.id.ringout_history_listview);
		AppHost.runUntil("three calls", () -> list.getAdapter().getCount() == 3, 5000);
		assertEquals("13900000003|Missed voice call", row(list, 0));
		assertEquals("13800000002|Missed phone call", row(list, 1));
		// Order runs newest first: the missed app call, then the missed phone call, and then the
		// incoming call, which is shown by its contact name because the number matches a phone
		// contact.
		assertEquals("Bob Phone|Phone call", row(list, 2));

		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		AppHost.run(300);
		Activity detail = AppHost.top();
		assertTrue(detail instanceof HistoryDetailActivity);
		assertEquals("Bob Phone", ((TextView) detail.findViewById(R.id.name_view)).getText().toString());
		// The detail screen shows the contact's name and its single call.
		assertEquals(1, ((ListView) detail.findViewById(R.id.history_listview)).getAdapter().getCount());
		detail.findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		// A long press shows the edit bar. After the long press and the tap on the same row,
		// delete reports that nothing is selected and shows a toast.
		list.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_history_edit).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		home.findViewById(R.id.btn_delete).performClick();
		assertEquals(home.getString(R.string.selected_no_ringout_history), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.btn_select_all).performClick();
		home.findViewById(R.id.btn_delete).performClick();
		// Select all followed by a confirmed delete empties the list, the current user's history
		// table and the system call log.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("an empty history", () -> list.getAdapter().getCount() == 0, 5000);
		assertEquals(0, count(home, "history_tab", null));
		Cursor calls = home.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(0, calls.getCount());
		calls.close();
	}
}
