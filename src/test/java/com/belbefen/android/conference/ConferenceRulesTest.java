/*
 * Covers conference rules that need no server. These are: parsing a sync reply, the invite JSON
 * round trip, picking online members from a conference detail reply, building member lists to
 * post, the create screens refusing input, and the invite screen refusing some invites. Each test
 * stands alone. The create and invite tests launch real activities through AppHost and read the
 * latest dialog with message.
 */
package com.belbefen.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.groupchat.CreateNewGroupChatActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferenceRulesTest extends HostedTest {

	@Test
	public void syncReplyTakesTheFirstMemberAsHostAndNeedsMembers() {
		// The host is taken as the first member, 501, not user_id 77; " 8621555" is expected back
		// as "+8621555", and is_group_chat 1 as true.
		ConferenceBean bean = ConferenceUtils.getConferenceBeanByJson(RuntimeEnvironment.getApplication(),
				"{\"conference\":{\"user_id\":\"77\",\"conf_name\":\"Ops\",\"dialin_number\":\" 8621555\","
						+ "\"is_group_chat\":1,\"members\":[{\"easiio_id\":\"501\",\"display_name\":\"Ann\"},"
						+ "{\"easiio_id\":\"502\"}]}}");
		assertEquals("501", bean.host_user_id);
		assertEquals("+8621555", bean.dialin_number);
		assertTrue(bean.is_group_chat);
		assertEquals("Ann", bean.member_list.get(0).display_name);
		// A reply without members and an error reply both give null.
		assertNull(ConferenceUtils.getConferenceBeanByJson(RuntimeEnvironment.getApplication(),
				"{\"conference\":{\"conf_name\":\"Ops\"}}"));
		assertNull(ConferenceUtils.getConferenceBeanByJson(RuntimeEnvironment.getApplication(),
				"{\"error\":\"not a member of this conference\"}"));
	}

	@Test
	public void anInviteReadsBackWhetherItIsAGroupChat() {
		ConferenceBean bean = new ConferenceBean();
		bean.conf_name = "Ops";
		bean.is_group_chat = true;
		assertTrue(ConferenceUtils.getConferenceBeanByJSON(ConferenceUtils.createInviteJsonStr(bean)).is_group_chat);
		bean.is_group_chat = false;
		assertFalse(ConferenceUtils.getConferenceBeanByJSON(ConferenceUtils.createInviteJsonStr(bean)).is_group_chat);
	}

	@Test
	public void onlineMembersComeOnlyFromTheNamedRunningRoom() {
		// conf-1 holds 501 and an empty caller id; only 501 comes back, so empty ids are dropped.
		String detail = "{\"errno\":0,\"conference\":[{\"name\":\"conf-1\",\"members\":[{\"caller_id_number\":\"501\"},"
				+ "{\"caller_id_number\":\"\"}]},{\"name\":\"conf-2\",\"members\":[{\"caller_id_number\":\"9\"}]}]}";
		assertEquals(Arrays.asList("501"), ConferenceUtils.parseConfDetailAndGetOnlineMember(null, "conf-1", "g", detail));
		// An unknown room gives an empty list, and a nonzero errno gives null.
		assertTrue(ConferenceUtils.parseConfDetailAndGetOnlineMember(null, "conf-3", "g", detail).isEmpty());
		assertNull(ConferenceUtils.parseConfDetailAndGetOnlineMember(null, "conf-1", "g", "{\"errno\":3,\"conference\":[]}"));
	}

	@Test
	public void postedMemberListsLeaveOutMembersWithoutId() {
		// unknown has only a phone number and no easiio_id, so it is left out of both posted lists
		// whatever its position.
		ConferenceMember ann = new ConferenceMember();
		ann.easiio_id = "501";
		ann.display_name = "Ann";
		ConferenceMember unknown = new ConferenceMember();
		unknown.phone_number = "02155550100";
		// Fields that are not set are written as empty strings; the delete list carries only
		// group_uuid and easiio_id.
		assertEquals("[{\"group_uuid\":\"g1\",\"easiio_id\":\"501\",\"display_name\":\"Ann\",\"phone_number\":\"\","
				+ "\"email\":\"\"}]", ConferenceUtils.getConferenceMembersData("g1", Arrays.asList(ann, unknown)));
		assertEquals("[{\"group_uuid\":\"g1\",\"easiio_id\":\"501\"}]",
				ConferenceUtils.getConferenceMembersDataForDelete("g1", Arrays.asList(unknown, ann)));
		// An empty group uuid yields null instead of a list.
		assertNull(ConferenceUtils.getConferenceMembersData("", Arrays.asList(ann)));
	}

	@Test
	public void blankNameOrNoMembersIsRefusedBeforeAnyRequest() throws Exception {
		// Each row lists the screen class, its start button, the blank-name message and the
		// no-members message.
		Object[][] screens = { { CreateNewConferenceActivity.class, R.id.button_create_new_conferenct_start,
				R.string.empty_conference_name_msg, R.string.invalid_conference_members_msg },
				{ CreateNewGroupChatActivity.class, R.id.button_create_new_group_chat_start,
						R.string.empty_group_chat_name_msg, R.string.invalid_group_chat_members_msg } };
		for (Object[] screen : screens) {
			Activity create = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) screen[0]));
			((EditText) create.findViewById(R.id.group_name_edit)).setText("   ");
			// Three spaces count as blank; with a name but no members, the second message appears
			// and no screen is opened, so create stays on top.
			create.findViewById((Integer) screen[1]).performClick();
			assertEquals(create.getString((Integer) screen[2]), message());
			((EditText) create.findViewById(R.id.group_name_edit)).setText("Board");
			create.findViewById((Integer) screen[1]).performClick();
			assertEquals(create.getString((Integer) screen[3]), message());
			AppHost.run(50);
			assertTrue(AppHost.top() == create);
			// Finished so that the next row's screen is launched on its own.
			create.finish();
		}
	}

	@Test
	public void invitesWithoutGuestCodeOrForAGroupChatAreNotShown() throws Exception {
		// The first invite lacks guest_access and the second is a group chat; both are expected to
		// be refused.
		String[] invites = { "{\"easiio_id\":\"501\",\"group_uuid\":\"g1\",\"dialin_number\":\"4001\",\"conf_name\":\"Ops\"}",
				"{\"easiio_id\":\"501\",\"group_uuid\":\"g1\",\"dialin_number\":\"4001\",\"guest_access\":\"1234\","
						+ "\"conf_name\":\"Ops\",\"is_group_chat\":1}" };
		for (String invite : invites) {
			Activity shown = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ConferenceInviteActivity.class)
					.putExtra("com.belbefen.android.EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR", invite));
			assertFalse(shown instanceof ConferenceInviteActivity);
		}
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText().toString();
	}
}
