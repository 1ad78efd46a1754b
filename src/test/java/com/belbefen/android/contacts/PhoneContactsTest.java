/*
 * Drives the phone-contacts list against a provider seeded with thirteen contacts. It jumps to the
 * last letter through the alphabet bar, then long-presses Zed to choose his second mail address
 * and to edit him. It deletes the first contact, checking both the list and the provider. Finally
 * it opens Zed's details from a row position shifted by the deletion.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();

	@Test
	public void phoneContactsListJumpMailEditAndDelete() throws Exception {
		// Twelve contacts "Amy 1" to "Amy 12", with numbers 13800001001 to 13800001012.
		for (int i = 1; i <= 12; i++) {
			AppHost.phoneContact("Amy " + i, "1380000" + (1000 + i));
		}
		// Zed has two mail addresses, and the work one is second.
		long zed = AppHost.phoneContact("Zed Alpha", "13900002222", "zed@home.example", "zed@work.example");
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mAnn, "Pass1234");
		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		AppHost.run(100);
		home.findViewById(R.id.native_contacts_item_layout).performClick();
		AppHost.run(300);
		Activity list = AppHost.top();
		assertTrue(String.valueOf(list), list instanceof ContactListActivity);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.contacts_result_listview)).getRefreshableView();
		// Fourteen list entries are expected for the thirteen contacts added.
		AppHost.runUntil("the phone's contacts", () -> rows.getCount() == 14, 10000);
		View bar = list.findViewById(R.id.contact_alpha_view);
		long t = SystemClock.uptimeMillis();
		// The touch lands 2 pixels above the bottom of the alphabet bar, and the list is expected
		// to scroll past its first rows to end on Zed, under the "Z" heading.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, bar.getHeight() - 2, 0));
		AppHost.run(100);
		assertTrue(rows.getFirstVisiblePosition() > 1);
		View zedRow = rows.getChildAt(rows.getChildCount() - 1);
		assertEquals("Zed Alpha", ((TextView) zedRow.findViewById(R.id.display_name_view)).getText().toString());
		assertEquals("Z", ((TextView) zedRow.findViewById(R.id.first_alpha_text)).getText().toString());

		// Zed's row is at adapter position 13.
		rows.getOnItemLongClickListener().onItemLongClick(rows, zedRow, 13, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send_email).performClick();
		ListView mails = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_content)).getChildAt(0);
		// Index 1 of the mail chooser picks the second address, so the outgoing intent carries the
		// work address.
		mails.performItemClick(mails.getChildAt(1), 1, 1);
		AppHost.run(50);
		Intent mail = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals("zed@work.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		rows.getOnItemLongClickListener().onItemLongClick(rows, zedRow, 13, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_edit_contact).performClick();
		AppHost.run(50);
		// The launched intent wraps the actual edit intent in EXTRA_INTENT; the inner one targets
		// Zed's contact URI.
		Intent edit = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + zed, edit.getDataString());

		rows.setSelection(0);
		AppHost.run(50);
		// After scrolling to the top, child 1 is the first contact, "Amy 1", which the provider
		// query below must no longer find.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_delete_contact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the contact gone", () -> rows.getCount() == 13, 10000);
		Cursor left = list.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "display_name = 'Amy 1'", null, null);
		assertEquals(0, left.getCount());
		left.close();

		// The old Zed view is reused, and its position drops from 13 to 12 because one row was
		// deleted.
		rows.performItemClick(zedRow, 12, 0);
		AppHost.run(200);
		Activity info = AppHost.top();
		assertTrue(String.valueOf(info), info instanceof ContactInfoActivity);
		// The detail screen's texts, joined by newlines, must include Zed's name, the phone label,
		// the type and his number.
		assertTrue(AppHost.texts(info.getWindow().getDecorView()).contains("Zed Alpha\nPhone\nMobile\n13900002222\n"));
	}
}
