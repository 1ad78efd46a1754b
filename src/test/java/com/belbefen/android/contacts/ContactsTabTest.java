/*
 * Checks the contacts tab of a company account against the test server. A pull refresh must bring
 * in a friend added server-side, together with his hard-phone presence, and a long press on his
 * row must offer a mail intent to his address. It then opens the company directory and expects
 * Back to close it when the company has no groups.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.api.CompanyAPI;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void pullSyncsCompanyFriendsAndPresenceAndLongPressMails() throws Exception {
		// The third argument lists company members as number/name; here only Bob is listed.
		EasiioHomeFragmentPBXActivity home = AppHost.newCompanyAtHome(mAnn, "Pass1234", mBob + "/Bob");
		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		AppHost.runUntil("the company header", () -> "Acme".equals(
				((TextView) home.findViewById(R.id.display_name_view)).getText().toString()), 10000);
		// A company account shows the company directory entry and hides the friends entry.
		assertEquals(View.VISIBLE, home.findViewById(R.id.company_contacts_item_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.easiio_friends_item_layout).getVisibility());

		// Bob is made a friend through the app's own API, and his server record gets a bind flag
		// and a mail address; neither shows until the pull refresh below.
		CompanyAPI.addNewFriendUser(home, AppHost.easiioId(mBob), "Bob", null);
		AppHost.admin("user?user=" + mBob + "&svp3300_bind=1&email=bob@acme.example");
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.contacts_result_listview);
		ListView rows = list.getRefreshableView();
		AppHost.pull(list, true);
		// Both the adapter count and the laid-out child count must reach three, so that
		// getChildAt(2) below finds Bob's row.
		AppHost.runUntil("Bob among the friends", () -> rows.getCount() == 3 && rows.getChildCount() == 3, 10000);
		View bob = rows.getChildAt(2);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.display_name_view)).getText().toString().trim());
		// With the bind flag set, the row's second line is expected to show the localized online
		// text for a hard phone.
		assertEquals(home.getString(R.string.hardphone_online),
				((TextView) bob.findViewById(R.id.content_view)).getText().toString());

		// The long-press listener is called directly with Bob's row and position 2, and it opens a
		// menu dialog.
		rows.getOnItemLongClickListener().onItemLongClick(rows, bob, 2, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.button_send_email).performClick();
		AppHost.run(50);
		Intent mail = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("bob@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		home.findViewById(R.id.company_contacts_item_layout).performClick();
		AppHost.run(300);
		Activity directory = AppHost.top();
		assertTrue(String.valueOf(directory), directory instanceof ContactGroupListActivity);
		// A full Back key press, down then up, is sent to the directory screen itself.
		directory.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		directory.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue("a company without groups leaves its directory on Back", directory.isFinishing());
	}
}
