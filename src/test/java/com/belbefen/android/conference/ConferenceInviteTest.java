/*
 * Checks the invite flow. An invite delivered as an incoming message opens
 * ConferenceInviteActivity. Left unanswered for 30 seconds, the screen finishes and notification
 * 40 is posted, and its intent carries the group id. A second invite that is joined opens the
 * chat, stores the conference locally and places a call to the dial-in number with the guest code.
 * invite builds the invite from the server's conference fields, so both invites describe the same
 * conference.
 */
package com.belbefen.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.lanvazo.android.sip.service.ServicePJSIP;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConferenceInviteTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void unansweredInviteIsMissedAndTheNextOneJoins() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		String bob = AppHost.easiioId(mBob);
		// Bob hosts the conference, so this phone receives the invite as a guest.
		JSONObject created = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mPhone
				+ "&conf_name=Planning"));
		String uuid = created.getString("group_uuid");
		JSONObject fields = created.getJSONObject("fields");

		invite(bob, uuid, fields);
		AppHost.runUntil("the invite", () -> AppHost.top() instanceof ConferenceInviteActivity, 10000);
		Activity missed = AppHost.top();
		assertTrue(AppHost.texts(missed.getWindow().getDecorView()).contains("Planning"));
		assertTrue(AppHost.texts(missed.getWindow().getDecorView()).contains("Bob"));
		// Advances the main looper clock by 30 seconds, which runs any delayed tasks due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHost.run(50);
		assertTrue(missed.isFinishing());
		Notification note = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(40);
		assertEquals(uuid, shadowOf(note.contentIntent).getSavedIntent()
				.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID"));

		invite(bob, uuid, fields);
		// The second invite must be a new screen instance, not the missed one.
		AppHost.runUntil("the second invite", () -> AppHost.top() instanceof ConferenceInviteActivity
				&& AppHost.top() != missed, 10000);
		AppHost.top().findViewById(R.id.conference_button_join).performClick();
		AppHost.runUntil("the conference", () -> AppHost.top() instanceof ConferenceChatActivity, 10000);
		assertEquals("com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE", AppHost.top().getIntent().getAction());
		assertTrue(ConferenceDAO.getConferenceByGroupUUID(home, uuid) != null);
		AppHost.runUntil("the guest's call", () -> AppHost.service(ServicePJSIP.class).getCallMng()
				.getConferenceCallInfo().getPartnerContact() != null, 10000);
		// The simulated JNI records the dialled string, which must be
		// "dialin_number#guest_access".
		int call = AppHost.service(ServicePJSIP.class).getCallMng().getConferenceCallInfo().getCallId();
		assertEquals(fields.getString("dialin_number") + "#" + fields.getString("guest_access"),
				pjsua_appJNI.calledNumber(call));
	}

	/** The host's phone sends this phone the conference invite (a SIP MESSAGE of type 10). */
	private static void invite(String host, String uuid, JSONObject fields) throws Exception {
		// Copies the server's fields into the bean that createInviteJsonStr serialises as the
		// message content; the outer message is stamped with the current time.
		ConferenceBean conference = new ConferenceBean();
		conference.host_user_id = host;
		conference.group_uuid = uuid;
		conference.conf_name = fields.getString("conf_name");
		conference.server_conf_name = fields.getString("server_conf_name");
		conference.dialin_number = fields.getString("dialin_number");
		conference.host_access = fields.getString("host_access");
		conference.guest_access = fields.getString("guest_access");
		MessageJSONBean message = new MessageJSONBean();
		message.msg_type = 10;
		message.from_user_id = host;
		message.to_group_uuid = uuid;
		message.msg_content = ConferenceUtils.createInviteJsonStr(conference);
		pjsua_appJNI.remoteMessage(host, "text/html", MessageJSONUtils.createMessageJSON(System.currentTimeMillis(), message));
	}
}
