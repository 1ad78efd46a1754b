/*
 * Exercises the call-history list started directly by its intent. Two missed calls are injected
 * and the list is read newest first, and a row opens the detail screen. A long-press dialog
 * deletes one entry, and the edit popup clears everything and then reports that nothing is left to
 * delete.
 */
package com.belbefen.android.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends HostedTest {

	@Test
	public void startedByItsIntentListsOpensDeletesOneAndClearsAll() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		// Two missed calls from bare numbers; the later one, ending 12, is expected at child 0.
		AppHost.missedCall("13900000011");
		AppHost.missedCall("13900000012");
		Activity history = AppHost.launch(new Intent(home, HistoryActivity.class));
		ListView list = (ListView) history.findViewById(R.id.history_listview);
		// Three children are awaited for two calls, so the list holds one more child than it has
		// call rows, with the call rows first.
		AppHost.runUntil("two calls", () -> list.getChildCount() == 3, 5000);
		assertEquals("13900000012", ((TextView) list.getChildAt(0).findViewById(R.id.contact_view)).getText().toString());

		// Child 1 is the older call, and its detail screen must show 13900000011.
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppHost.run(300);
		assertTrue(AppHost.top() instanceof HistoryDetailActivity);
		assertEquals("13900000011", ((TextView) AppHost.top().findViewById(R.id.name_view)).getText().toString());
		AppHost.top().findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		// For this bare number the long-press dialog shows create-contact and hides send-message;
		// delete and its confirmation remove the entry, leaving the older call at child 0.
		list.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button_create_new_contact).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_send_message).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_delete_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("one call left", () -> list.getChildCount() == 2, 5000);
		assertEquals("13900000011", ((TextView) list.getChildAt(0).findViewById(R.id.contact_view)).getText().toString());

		history.findViewById(R.id.button_little_edit).performClick();
		AppHost.popupItem(R.id.button_popup_clear_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		// With no calls the adapter still counts one, the same extra row seen in the child counts
		// above.
		AppHost.runUntil("no calls", () -> list.getAdapter().getCount() == 1, 5000);
		// The database count for the current user confirms the clear, not only the list.
		assertEquals(0, HistoryDAO.getHistoryCountInDB(home, EasiioProviderHelper.getCurrentUserId(home)));
		history.findViewById(R.id.button_little_edit).performClick();
		AppHost.popupItem(R.id.button_popup_delete).performClick();
		// Delete on an empty history shows only the no-history toast.
		assertEquals(history.getString(R.string.toast_no_history), ShadowToast.getTextOfLatestToast());
	}
}
