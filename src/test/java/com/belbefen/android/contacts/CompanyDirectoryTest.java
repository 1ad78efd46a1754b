/*
 * Checks the company directory. A group's members show presence, and Bob's row changes after the
 * admin endpoint updates his record and the status sync alarm fires. A search for "sal" finds the
 * group, its info page lists the members, and the info page's menu starts a group chat with those
 * members filled in. Each step waits on the top activity that the previous click opened.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.SyncUserPhoneStatusBroadcast;
import com.belbefen.android.groupchat.CreateNewGroupChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanyDirectoryTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();
	private final String mCyd = AppHost.newPhone();

	@Test
	public void groupMembersFollowPresenceAndTheGroupFoundBySearchStartsAGroupChat() throws Exception {
		// newCompany returns the org id needed to create the group; Ann then logs in.
		int org = AppHost.newCompany(mAnn, "Pass1234", mBob + "/Bob", mCyd + "/Cyd");
		AppHost.admin("group?org=" + org + "&name=Sales&members=" + mBob + "," + mCyd);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mAnn, "Pass1234");
		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		AppHost.runUntil("the company rows", () -> "Acme".equals(
				((TextView) home.findViewById(R.id.company_contacts_item_name_view)).getText().toString()), 15000);
		home.findViewById(R.id.company_contacts_item_layout).performClick();
		AppHost.run(300);
		Activity directory = AppHost.top();
		assertTrue(String.valueOf(directory), directory instanceof ContactGroupListActivity);
		ViewGroup groups = (ViewGroup) directory.findViewById(R.id.groups_layout);
		assertEquals("Sales", ((TextView) groups.getChildAt(0).findViewById(R.id.display_name_view)).getText().toString());
		groups.getChildAt(0).performClick();
		ListView rows = ((PullToRefreshListView) directory.findViewById(R.id.contacts_result_listview)).getRefreshableView();
		// Four rows are expected, with Bob at child 2.
		AppHost.runUntil("the group's members", () -> rows.getChildCount() == 4, 10000);
		TextView bob = (TextView) rows.getChildAt(2).findViewById(R.id.content_view);
		assertEquals("Bob", ((TextView) rows.getChildAt(2).findViewById(R.id.display_name_view)).getText().toString().trim());
		assertEquals(directory.getString(R.string.offline), bob.getText().toString());
		// The admin call changes Bob's record; firing the alarm that AppHost finds for
		// SyncUserPhoneStatusBroadcast updates Bob's row to hardphone_online.
		AppHost.admin("user?user=" + mBob + "&svp3300_bind=1");
		AppHost.alarms().fireAlarm(AppHost.alarm(SyncUserPhoneStatusBroadcast.class));
		AppHost.runUntil("Bob's desk phone online", () -> directory.getString(R.string.hardphone_online)
				.equals(((TextView) rows.getChildAt(2).findViewById(R.id.content_view)).getText().toString()), 10000);

		directory.findViewById(R.id.button_search).performClick();
		AppHost.run(100);
		Activity search = AppHost.top();
		((EditText) search.findViewById(R.id.search_edittext)).setText("sal");
		ListView results = (ListView) search.findViewById(R.id.search_listview);
		// A partial lowercase query is expected to match the "Sales" group alone.
		AppHost.runUntil("the group found", () -> results.getAdapter().getCount() == 1, 10000);
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.run(300);
		Activity group = AppHost.top();
		assertTrue(String.valueOf(group), group instanceof ContactGroupInfoActivity);
		// The texts are joined by newlines, and the names carry a trailing space.
		AppHost.runUntil("the group's members", () -> AppHost.texts(group.getWindow().getDecorView())
				.contains("Sales\nBob \n" + group.getString(R.string.hardphone_online) + "\nCyd "), 10000);
		group.findViewById(R.id.button_menu).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.button_popup_group_chat).performClick();
		AppHost.run(300);
		Activity chat = AppHost.top();
		assertTrue(String.valueOf(chat), chat instanceof CreateNewGroupChatActivity);
		// Bob and Cyd are expected in the group chat screen's text, in that order.
		assertTrue(AppHost.texts(chat.getWindow().getDecorView()).contains("Bob \nCyd \n"));
	}
}
