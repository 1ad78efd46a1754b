/*
 * Checks that the app-users entry finds the phone contacts whose numbers belong to registered
 * accounts. Bob signs up and is saved as a phone contact with a country prefix. Carl's number
 * belongs to no account. The found list must show Bob under his phone-contact name, and tapping
 * him must open his details with messaging enabled.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasiioFriendsTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void phoneContactsWhoUseTheAppAreFoundAndOpened() throws Exception {
		AppHost.signUp(mBob, "Pass1234");
		// Bob's contact number carries a "+86 " prefix, but the list must still match it to his
		// plain signed-up number.
		AppHost.phoneContact("Bob Phone", "+86 " + mBob);
		AppHost.phoneContact("Carl Nouser", "13700001111");
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mAnn, "Pass1234");
		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		AppHost.run(100);
		home.findViewById(R.id.easiio_friends_item_layout).performClick();
		AppHost.run(100);
		Activity friends = AppHost.top();
		assertTrue(String.valueOf(friends), friends instanceof EasiioFriendsActivity);
		ListView rows = ((PullToRefreshListView) friends.findViewById(R.id.search_friends_listview)).getRefreshableView();
		// Two child views are expected, with Bob's at index 1; Carl must not add a row.
		AppHost.runUntil("the friend found", () -> rows.getChildCount() == 2, 10000);
		assertEquals("Bob Phone", ((TextView) rows.getChildAt(1).findViewById(R.id.display_name_view)).getText().toString());
		// The second line shows the bare account number without the prefix stored in the phone
		// contact.
		assertEquals(mBob, ((TextView) rows.getChildAt(1).findViewById(R.id.content_view)).getText().toString());
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		AppHost.run(200);
		Activity info = AppHost.top();
		assertTrue(String.valueOf(info), info instanceof ContactInfoActivity);
		assertEquals("Bob Phone", ((TextView) info.findViewById(R.id.name_view)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.button_contact_info_send_message).getVisibility());
	}
}
