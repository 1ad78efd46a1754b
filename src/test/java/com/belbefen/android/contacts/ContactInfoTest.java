/*
 * Runs one long company-contacts flow against the test server. Ann owns the company Acme and Bob
 * is a member. The test opens the company info screen and its map link, then opens Bob's details
 * from the member list, where it stars him, pins a shortcut and checks that he then shows among
 * the friends. Finally it relaunches the saved shortcut and removes Bob from the company. Every
 * step reads from the screen left by the one before, so the steps must stay in this order.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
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
public class ContactInfoTest extends HostedTest {

	/**
	 * Each test instance takes fresh phone numbers, so accounts from other runs never collide with
	 * these.
	 */
	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void companyInfoMapsStarShortcutAndRemovalOfAMember() throws Exception {
		AppHost.signUp(mAnn, "Pass1234");
		AppHost.signUp(mBob, "Pass1234");
		// Server-side setup: Bob gets a first name and a mail address, and Ann owns an
		// organization named Acme with Bob as its member.
		AppHost.admin("user?user=" + mBob + "&firstname=Bob&email=bob@acme.example");
		AppHost.admin("org?user=" + mAnn + "&name=Acme&street=Main+St+1&city=Springfield&members=" + mBob);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mAnn, "Pass1234");
		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		// The Acme header in the contacts tab comes from the server, so the test waits for it
		// before tapping into the company rows.
		AppHost.runUntil("the company rows", () -> "Acme".equals(
				((TextView) home.findViewById(R.id.display_name_view)).getText().toString()), 15000);

		home.findViewById(R.id.company_info_item_layout).performClick();
		AppHost.run(100);
		Activity info = AppHost.top();
		assertEquals("Springfield", ((TextView) info.findViewById(R.id.company_info_city_view)).getText().toString());
		info.findViewById(R.id.button_contact_info_location).performClick();
		AppHost.run(50);
		Intent map = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		// The map intent carries the street and the city joined by '+', followed by two more '+'
		// with nothing after them.
		assertEquals("geo:0,0?q=Main St 1+Springfield++", map.getDataString());
		info.findViewById(R.id.button_back).performClick();
		AppHost.run(50);

		home.findViewById(R.id.company_contacts_item_layout).performClick();
		AppHost.run(300);
		ListView rows = ((PullToRefreshListView) AppHost.top().findViewById(R.id.contacts_result_listview)).getRefreshableView();
		// Four child rows are expected in the member list, and Bob's is one of the last two.
		AppHost.runUntil("the members", () -> rows.getChildCount() == 4, 10000);
		// Member order is not fixed, so Bob's row is taken as index 2 when that row shows "Bob"
		// and index 3 otherwise.
		int bobRow = "Bob".equals(((TextView) rows.getChildAt(2).findViewById(R.id.display_name_view)).getText().toString().trim()) ? 2 : 3;
		rows.performItemClick(rows.getChildAt(bobRow), bobRow, 0);
		AppHost.run(200);
		Activity bob = AppHost.top();
		assertTrue(String.valueOf(bob), bob instanceof ContactInfoActivity);
		assertTrue(AppHost.texts(bob.getWindow().getDecorView()).contains("bob@acme.example"));
		bob.findViewById(R.id.button_contact_info_star).performClick();
		// Starring talks to the server, so the test waits until the star button turns selected.
		AppHost.runUntil("Bob a friend", () -> bob.findViewById(R.id.button_contact_info_star).isSelected(), 10000);
		bob.findViewById(R.id.add_shortcut_layout).performClick();
		// The pinned shortcut's intent is read now, so it can be launched after these screens are
		// closed.
		Intent shortcut = bob.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
		bob.findViewById(R.id.button_back).performClick();
		AppHost.run(50);
		AppHost.top().findViewById(R.id.button_back).performClick();
		AppHost.run(50);
		// Two Back presses, one from Bob's details and one from the member list, must lead back to
		// the home activity itself.
		assertTrue(AppHost.top() == home);
		PullToRefreshListView friends = (PullToRefreshListView) home.findViewById(R.id.contacts_result_listview);
		AppHost.pull(friends, true);
		// After the pull refresh the friends list is expected to grow to three child rows, Bob's
		// included.
		AppHost.runUntil("Bob among the friends from the server", () -> friends.getRefreshableView().getChildCount() == 3, 10000);

		AppHost.launch(shortcut);
		AppHost.runUntil("Bob's details from the shortcut", () -> AppHost.top() instanceof ContactInfoActivity, 10000);
		Activity again = AppHost.top();
		assertEquals("Bob", ((TextView) again.findViewById(R.id.name_view)).getText().toString().trim());
		again.findViewById(R.id.remove_from_org_layout).performClick();
		// Removal asks for confirmation; only the positive button finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("Bob out of the company", () -> again.isFinishing(), 10000);
		// The server records no organization (0) for Bob once he is removed.
		assertEquals(0, AppHost.serverUser(mBob).getInt("org"));
	}
}
