/*
 * Checks the host's controls on a conference: mute all, deafen all, lock, muting one member,
 * removing a member, reinviting, the profile dialog and deleting the conference. The server
 * reports the room as JSON with an "online" map from member ids to arrays of flags and a "locked"
 * boolean, read by roomState and online. state and row read the member ListView's adapter. Most
 * clicks are followed first by a poll on the server, then by a poll on the button's selected
 * state, so the UI is checked only after the server changed.
 */
package com.belbefen.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferenceControlTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();
	private final String mCarol = AppHost.newPhone();

	@Test
	public void hostMutesDeafensLocksRemovesAndDeletes() throws Exception {
		// Two members are created, so that one can be removed while the other is still used.
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob", mCarol + "/Carol");
		String bob = AppHost.easiioId(mBob);
		String carol = AppHost.easiioId(mCarol);
		// This phone is the host; the reply's fields carry server_conf_name, which is the room
		// name used for joining.
		JSONObject created = new JSONObject(AppHost.admin("conference?user=" + mPhone + "&members=" + mBob + ","
				+ mCarol + "&conf_name=Review"));
		String uuid = created.getString("group_uuid");
		String room = created.getJSONObject("fields").getString("server_conf_name");
		// Both members join the room through the admin endpoint, so that they appear in the online
		// map.
		AppHost.admin("conference-join?room=" + room + "&number=" + bob);
		AppHost.admin("conference-join?room=" + room + "&number=" + carol);
		Activity conf = AppHost.openGroup(home, bob, uuid, "Review", false, "Ready");
		ListView members = (ListView) conf.findViewById(R.id.members_expandable_listview);
		// Waits until the adapter reports state 2 for both members.
		AppHost.runUntil("both online", () -> state(members, "Bob") == 2 && state(members, "Carol") == 2, 10000);

		View page = conf.findViewById(R.id.conference_chat_view_pager);
		page.findViewById(R.id.button_conference_mute).performClick();
		// The whole online map must match exactly, so each member must carry only the mute flag.
		AppHost.runUntil("all muted", () -> online(uuid).toString().equals("{\"" + bob + "\":[\"mute\"],\"" + carol
				+ "\":[\"mute\"]}"), 5000);
		AppHost.runUntil("the mute-all state", () -> page.findViewById(R.id.button_conference_mute).isSelected(), 5000);
		// A second click on mute clears the flags, so Bob's array becomes empty.
		page.findViewById(R.id.button_conference_mute).performClick();
		AppHost.runUntil("all unmuted", () -> online(uuid).getJSONArray(bob).length() == 0, 5000);
		page.findViewById(R.id.button_conference_deaf).performClick();
		AppHost.runUntil("all deaf", () -> online(uuid).getJSONArray(carol).toString().contains("deaf"), 5000);
		page.findViewById(R.id.button_conference_lock).performClick();
		AppHost.runUntil("locked", () -> roomState(uuid).getBoolean("locked"), 5000);
		AppHost.runUntil("the lock state", () -> page.findViewById(R.id.button_conference_lock).isSelected(), 5000);
		page.findViewById(R.id.button_conference_lock).performClick();
		AppHost.runUntil("unlocked", () -> !roomState(uuid).getBoolean("locked"), 5000);

		// The per-member mute button affects only Bob's entry and its own selected state.
		row(members, "Bob").findViewById(R.id.button_conference_member_mute).performClick();
		AppHost.runUntil("Bob muted", () -> online(uuid).getJSONArray(bob).toString().contains("mute"), 5000);
		AppHost.runUntil("Bob's mute state", () -> row(members, "Bob").findViewById(R.id.button_conference_member_mute)
				.isSelected(), 5000);

		// Removal asks for confirmation first; state returns -1 once no adapter item matches
		// Carol.
		row(members, "Carol").findViewById(R.id.button_conference_member_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("Carol removed", () -> state(members, "Carol") == -1, 10000);
		assertFalse(online(uuid).has(carol));
		assertFalse(new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("members").toString()
				.contains(carol));

		// The server's state records the outgoing call by phone number, so mBob is matched here,
		// not Bob's id.
		row(members, "Bob").findViewById(R.id.button_conference_member_reinvite).performClick();
		AppHost.runUntil("the call to Bob", () -> AppHost.admin("state").contains("\"to\":\"" + mBob + "\""), 10000);
		// The profile dialog is dismissed so that the next getLatestDialog call returns the delete
		// confirmation.
		row(members, "Bob").findViewById(R.id.conference_item_photo_view).performClick();
		AppHost.run(100);
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bob"));
		ShadowDialog.getLatestDialog().dismiss();

		// After confirming, the activity finishes, the server no longer knows the group, and the
		// local DAO returns null.
		page.findViewById(R.id.button_conference_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the conference closed", () -> conf.isFinishing(), 10000);
		assertTrue(AppHost.admin("conference?group_uuid=" + uuid).contains("no such conference"));
		assertEquals(null, ConferenceDAO.getConferenceByGroupUUID(home, uuid));
	}

	/** The member's row, scrolled into view as a person scrolls to it. */
	private static View row(ListView list, String name) throws Exception {
		// Walks adapter positions, not only visible children, then maps the position to a child;
		// for example, position 5 with first visible position 3 gives child 2. String.valueOf
		// keeps a null name from throwing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(((ConferenceMember) list.getAdapter().getItem(i)).display_name).contains(name)) {
				list.setSelection(i);
				AppHost.run(50);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Skips items with a null name and returns -1 when no member matches.
	 */
	private static int state(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ConferenceMember m = (ConferenceMember) list.getAdapter().getItem(i);
			if (m.display_name != null && m.display_name.contains(name)) {
				return m.state;
			}
		}
		return -1;
	}

	private static JSONObject roomState(String uuid) throws Exception {
		return new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONObject("room");
	}

	private static JSONObject online(String uuid) throws Exception {
		return roomState(uuid).getJSONObject("online");
	}
}
