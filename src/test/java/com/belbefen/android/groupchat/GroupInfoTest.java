/*
 * Drives the group-info screen of a group chat end to end against a hosted server. A company host
 * creates a three-person group through the server's admin endpoint, opens its chat and reads the
 * member grid. The host then swaps one member for another through the edit screen, and deletes the
 * group, checking that both the server and the local store no longer know it. A last step launches
 * the info screen straight from an intent for a newly created group and checks that it still
 * reaches the leave button and its confirmation dialog.
 */
package com.belbefen.android.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest extends HostedTest {

	/**
	 * Four fresh numbers from AppHost.newPhone: mPhone signs in as the company host, and the other
	 * three are added as colleagues named Bob, Carol and Dave when the company is created.
	 */
	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();
	private final String mCarol = AppHost.newPhone();
	private final String mDave = AppHost.newPhone();

	@Test
	public void hostSwapsAMemberInGroupInfoThenDeletesTheGroup() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob", mCarol + "/Carol", mDave + "/Dave");
		// The group is made on the server rather than through the UI, with Bob and Carol as
		// members; its group_uuid is the key for every later admin query and for the local
		// ConferenceDAO lookup.
		String uuid = new JSONObject(AppHost.admin("conference?user=" + mPhone + "&members=" + mBob + ","
				+ mCarol + "&conf_name=Ops&is_group_chat=1")).getString("group_uuid");
		Activity chat = AppHost.openGroup(home, AppHost.easiioId(mBob), uuid, "Ops", true, "Ready");
		chat.findViewById(R.id.button_group_info).performClick();
		AppHost.run(50);
		Activity info = AppHost.top();
		assertTrue(String.valueOf(info), info instanceof GroupInfoActivity);
		GridView members = (GridView) info.findViewById(R.id.group_grid_view);
		// Waiting for Carol's name lets the grid finish filling before its cells are counted;
		// three cells means the host plus the two members.
		AppHost.runUntil("the members", () -> AppHost.texts(members).contains("Carol"), 5000);
		assertEquals(3, members.getAdapter().getCount());
		assertTrue(AppHost.texts(members).contains("Bob"));
		assertTrue(((TextView) info.findViewById(R.id.tvGroupName)).getText().toString().contains("Ops"));

		info.findViewById(R.id.button_edit_group_chat).performClick();
		AppHost.run(50);
		Activity edit = AppHost.top();
		assertTrue(String.valueOf(edit), edit instanceof CreateNewGroupChatActivity);
		GridView grid = (GridView) edit.findViewById(R.id.group_grid_view);
		// The edit grid has four cells against three in the info grid; the click at position 3 and
		// then on Carol's row together bring it back to three, which is taken as Carol's removal.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 0);
		AppHost.clickRow(grid, "Carol");
		assertEquals(3, grid.getAdapter().getCount());
		// Two clicks at position 1 follow, after which the top activity holds the company contact
		// list and search box used to pick Dave.
		grid.performItemClick(null, 1, 0);
		grid.performItemClick(null, 1, 0);
		AppHost.run(50);
		ListView company = (ListView) AppHost.top().findViewById(R.id.contacts_result_listview);
		((EditText) AppHost.top().findViewById(R.id.search_edittext)).setText("Dav");
		AppHost.clickRow(company, "Dave");
		AppHost.top().findViewById(R.id.button_done).performClick();
		AppHost.run(50);
		// Done returns to the very same edit activity instance, compared by reference.
		assertTrue(AppHost.top() == edit);
		edit.findViewById(R.id.button_create_new_group_chat_start).performClick();
		AppHost.runUntil("the chat again", () -> AppHost.top() instanceof GroupChatActivity, 10000);
		// The server must now list three members, with Dave's id present and Carol's absent; Bob
		// and the host are not checked by name.
		JSONArray onServer = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("members");
		assertEquals(3, onServer.length());
		assertTrue(onServer.toString().contains(AppHost.easiioId(mDave)));
		assertFalse(onServer.toString().contains(AppHost.easiioId(mCarol)));

		AppHost.top().findViewById(R.id.button_group_info).performClick();
		AppHost.run(50);
		Activity info2 = AppHost.top();
		// The leave button's visibility is polled rather than assumed, since the info screen may
		// still be loading when it opens.
		AppHost.runUntil("the delete button", () -> info2.findViewById(R.id.button_leave_group_chat).isShown(), 10000);
		info2.findViewById(R.id.button_leave_group_chat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the group closed", () -> !(AppHost.top() instanceof GroupChatActivity)
				&& !(AppHost.top() instanceof GroupInfoActivity), 10000);
		// Deletion is checked on both sides: the server answers "no such conference" and
		// ConferenceDAO returns null for the uuid, and the app ends at the home activity.
		assertTrue(AppHost.admin("conference?group_uuid=" + uuid).contains("no such conference"));
		assertEquals(null, ConferenceDAO.getConferenceByGroupUUID(home, uuid));
		assertTrue(String.valueOf(AppHost.top()), AppHost.top() instanceof EasiioHomeFragmentPBXActivity);

		// A second group, Ops2, is made on the server only, and its chat is never opened before
		// its info screen is launched by intent with the group id extra.
		String unstored = new JSONObject(AppHost.admin("conference?user=" + mPhone + "&members=" + mBob
				+ "&conf_name=Ops2&is_group_chat=1")).getString("group_uuid");
		Activity info3 = AppHost.launch(new Intent(home, GroupInfoActivity.class)
				.putExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID", unstored));
		AppHost.runUntil("the synced group's bar", () -> info3.findViewById(R.id.button_leave_group_chat).isShown(), 10000);
		info3.findViewById(R.id.button_leave_group_chat).performClick();
		// Only that the confirmation dialog shows is checked; it is left unconfirmed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
