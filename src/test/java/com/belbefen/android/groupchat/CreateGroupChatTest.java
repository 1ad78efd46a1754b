/*
 * Group-chat creation and editing checked against the test server. The first test builds a group
 * from the home menu with Bob picked in the contact selector. It checks the title, the server's
 * record and the local conference row. The second test opens an existing server-made group whose
 * extra member has no local contact, saves its edit screen unchanged, and expects that member to
 * stay on the server.
 */
package com.belbefen.android.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.conference.ConferenceDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupChatTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void groupChatMadeFromTheHomeMenuOpensWithItsMember() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		home.findViewById(R.id.button_home_menu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.button_popup_group_chat).performClick();
		AppHost.run(100);
		Activity create = AppHost.top();
		assertTrue(String.valueOf(create), create instanceof CreateNewGroupChatActivity);
		((EditText) create.findViewById(R.id.group_name_edit)).setText("Lunch club");
		GridView grid = (GridView) create.findViewById(R.id.group_grid_view);
		// The second-to-last grid item opens the selector; a null view is enough because only the
		// position is used.
		grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
		AppHost.run(100);
		Activity selector = AppHost.top();
		assertTrue(String.valueOf(selector), selector instanceof ConferenceContactSelectorActivity);
		ListView list = (ListView) selector.findViewById(R.id.contacts_result_listview);
		// The list is filled from the server, so the test waits for a non-empty adapter before
		// scanning its rows.
		AppHost.runUntil("the company list", () -> list.getAdapter().getCount() > 0, 10000);
		// Scans the laid-out rows for a trimmed name of "Bob"; if several match, the last one
		// wins.
		int bob = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Bob".equals(((TextView) list.getChildAt(i).findViewById(R.id.display_name_view)).getText().toString().trim())) {
				bob = i;
			}
		}
		assertTrue("Bob is listed", bob >= 0);
		list.performItemClick(list.getChildAt(bob), bob, 0);
		selector.findViewById(R.id.button_done).performClick();
		AppHost.run(100);
		assertTrue(AppHost.top() == create);
		// Picking Bob grows the grid to three items.
		assertEquals(3, grid.getAdapter().getCount());
		create.findViewById(R.id.button_create_new_group_chat_start).performClick();
		AppHost.runUntil("the group chat", () -> AppHost.top() instanceof GroupChatActivity, 15000);
		Activity chat = AppHost.top();
		assertEquals("Lunch club", ((TextView) chat.findViewById(R.id.title_view)).getText().toString());
		// The group id is taken from the extra that the chat screen was launched with.
		String uuid = chat.getIntent().getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
		JSONObject server = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid));
		assertEquals("Lunch club", server.getJSONObject("fields").getString("conf_name"));
		assertEquals("1", server.getJSONObject("fields").getString("is_group_chat"));
		// The server's group has exactly two members.
		assertEquals(2, server.getJSONArray("members").length());
		assertTrue(ConferenceDAO.getConferenceByGroupUUID(chat, uuid).is_group_chat);
	}

	@Test
	public void savingAnEditKeepsAMemberWithNoLocalContact() throws Exception {
		String erin = AppHost.newPhone();
		// Erin signs up but is not listed as a company member, so Ann's app has no local contact
		// for her.
		AppHost.signUp(erin, "Pass1234");
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		String uuid = new JSONObject(AppHost.admin("conference?user=" + mPhone + "&members=" + mBob + "," + erin
				+ "&conf_name=Ops&is_group_chat=1")).getString("group_uuid");
		Activity chat = AppHost.openGroup(home, AppHost.easiioId(mBob), uuid, "Ops", true, "Ready");
		chat.findViewById(R.id.button_group_info).performClick();
		AppHost.run(50);
		Activity info = AppHost.top();
		AppHost.runUntil("the edit button", () -> info.findViewById(R.id.button_edit_group_chat).isShown(), 10000);
		info.findViewById(R.id.button_edit_group_chat).performClick();
		AppHost.run(50);
		Activity edit = AppHost.top();
		assertTrue(String.valueOf(edit), edit instanceof CreateNewGroupChatActivity);
		edit.findViewById(R.id.button_create_new_group_chat_start).performClick();
		AppHost.runUntil("the chat again", () -> AppHost.top() instanceof GroupChatActivity, 10000);
		// Erin's id is searched for inside quotes, so a longer id that contains it cannot match.
		assertTrue(AppHost.admin("conference?group_uuid=" + uuid).contains("\"" + AppHost.easiioId(erin) + "\""));
	}
}
