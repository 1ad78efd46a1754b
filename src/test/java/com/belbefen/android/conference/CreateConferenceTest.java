/*
 * Creates conferences in two ways: from the home menu with Bob picked in the contact selector, and
 * from a running VoIP call with Bob already filled in. For the first, it checks the server's
 * fields, the numbers and codes shown, and the invite of msg_type 10 sent to Bob. For the second,
 * it checks that the VoIP call ends once the new conference opens. invite scans the simulated
 * JNI's sent messages, returning null until the invite is found, so it can be polled.
 */
package com.belbefen.android.conference;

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
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateConferenceTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void conferenceMadeFromTheHomeMenuOpensDialsInAndInvitesItsMember() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		home.findViewById(R.id.button_home_menu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.getContentView().findViewById(R.id.button_popup_conference).isShown());
		popup.getContentView().findViewById(R.id.button_popup_conference).performClick();
		AppHost.run(100);
		Activity create = AppHost.top();
		assertTrue(String.valueOf(create), create instanceof CreateNewConferenceActivity);
		((EditText) create.findViewById(R.id.group_name_edit)).setText("Weekly sync");
		GridView grid = (GridView) create.findViewById(R.id.group_grid_view);
		// Clicking the item at count minus 2 is what opens the contact selector.
		grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
		AppHost.run(100);
		Activity selector = AppHost.top();
		AppHost.clickRow((ListView) selector.findViewById(R.id.contacts_result_listview), "Bob");
		selector.findViewById(R.id.button_done).performClick();
		AppHost.run(100);
		create.findViewById(R.id.button_create_new_conferenct_start).performClick();
		AppHost.runUntil("the conference", () -> AppHost.top() instanceof ConferenceChatActivity, 15000);
		Activity conf = AppHost.top();
		// The chat activity's group id extra links the UI to the server record.
		String uuid = conf.getIntent().getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
		JSONObject server = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid));
		assertEquals("Weekly sync", server.getJSONObject("fields").getString("conf_name"));
		// The server stores "0" because this is a conference, not a group chat.
		assertEquals("0", server.getJSONObject("fields").getString("is_group_chat"));
		assertTrue(server.getJSONArray("members").toString().contains(AppHost.easiioId(mBob)));

		// The end-call button appears once the host's call is up.
		AppHost.runUntil("the host's call", () -> conf.findViewById(R.id.button_conference_end_call).isShown(), 10000);
		JSONObject fields = server.getJSONObject("fields");
		assertEquals(fields.getString("dialin_number"), text(conf, R.id.group_conference_number_view));
		assertEquals(fields.getString("host_access"), text(conf, R.id.host_access_view));
		assertEquals(fields.getString("guest_access"), text(conf, R.id.guest_access_view));
		AppHost.runUntil("the invite to Bob", () -> invite(AppHost.easiioId(mBob)) != null, 5000);
		assertEquals(uuid, invite(AppHost.easiioId(mBob)).to_group_uuid);

		// Leaving asks for confirmation; the positive button returns to home.
		conf.findViewById(R.id.button_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("home again", () -> AppHost.top() == home, 5000);
		Activity call = AppHost.callFromDialPad(home, AppHost.easiioId(mBob));
		// The VoIP call id is kept so that its state can be checked after the conference starts.
		int voip = AppHost.callId();
		call.findViewById(R.id.voip_call_button_conference).performClick();
		AppHost.run(100);
		Activity fromCall = AppHost.top();
		assertTrue(String.valueOf(fromCall), fromCall instanceof CreateNewConferenceActivity);
		assertTrue(AppHost.texts(fromCall.findViewById(R.id.group_grid_view)).contains("Bob"));
		((EditText) fromCall.findViewById(R.id.group_name_edit)).setText("Follow-up");
		fromCall.findViewById(R.id.button_create_new_conferenct_start).performClick();
		AppHost.runUntil("the second conference", () -> AppHost.top() instanceof ConferenceChatActivity, 15000);
		// A missing state or "disconnected" both count as ended.
		AppHost.runUntil("the ended VoIP call", () -> pjsua_appJNI.callState(voip) == null
				|| "disconnected".equals(pjsua_appJNI.callState(voip)), 5000);
		assertEquals("Follow-up", text(AppHost.top(), R.id.group_name_text_view));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Element 0 of each sent entry is matched against the id and element 1 is parsed; the first
	 * parsed message of type 10 wins.
	 */
	private static MessageJSONBean invite(String to) {
		for (String[] sent : pjsua_appJNI.sentMessages()) {
			MessageJSONBean bean = MessageJSONUtils.readMessageJSON(sent[1]);
			if (sent[0].contains(to) && bean != null && bean.msg_type == 10) {
				return bean;
			}
		}
		return null;
	}
}
