/*
 * Walks a host through a conference call. A company with colleague Bob is set up, and the admin
 * endpoint creates a conference, returning its group uuid and dial-in fields. The group chat then
 * opens as a ConferenceChatActivity. The host dials in, sets and mutes the mic, turns on the
 * speaker, invites by SMS, email and phone number from the group-info popup, and ends the call.
 * Each step is checked against the SIP layer, the recorded outside intents or the server's room
 * state.
 */
package com.belbefen.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvazo.android.sip.service.ServicePJSIP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void hostDialsInControlsTheAudioInvitesAndEnds() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		JSONObject created = new JSONObject(AppHost.admin("conference?user=" + mPhone + "&members=" + mBob
				+ "&conf_name=Standup"));
		String uuid = created.getString("group_uuid");
		JSONObject fields = created.getJSONObject("fields");
		Activity conf = AppHost.openGroup(home, AppHost.easiioId(mBob), uuid, "Standup", false, "Joining soon");
		assertTrue(String.valueOf(conf), conf instanceof ConferenceChatActivity);

		conf.findViewById(R.id.button_conference_call).performClick();
		AppHost.runUntil("the host's call", () -> conf.findViewById(R.id.button_conference_end_call).isShown(), 10000);
		// The conference call id comes from the SIP service's call manager and is used for every
		// later SIP check.
		int call = AppHost.service(ServicePJSIP.class).getCallMng().getConferenceCallInfo().getCallId();
		// The host dials the dial-in number, a hash sign and the host access code, in that order.
		assertEquals(fields.getString("dialin_number") + "#" + fields.getString("host_access"), pjsua_appJNI.calledNumber(call));
		AppHost.runUntil("the connected call", () -> "confirmed".equals(pjsua_appJNI.callState(call)), 5000);
		assertEquals(fields.getString("dialin_number"), text(conf, R.id.group_conference_number_view));
		assertEquals(fields.getString("guest_access"), text(conf, R.id.guest_access_view));

		View bar = (View) conf.findViewById(R.id.button_conference_speaker).getParent();
		// The control bar is found as the speaker button's parent, and its mute button becomes
		// enabled only once the call is up.
		AppHost.runUntil("the call controls", () -> bar.findViewById(R.id.button_conference_mute).isEnabled(), 5000);
		bar.findViewById(R.id.button_conference_mute).performClick();
		((SeekBar) conf.findViewById(R.id.mic_seekbar)).setProgress(15);
		AppHost.runUntil("the mic level", () -> pjsua_appJNI.micLevel() == 15, 3000);
		conf.findViewById(R.id.mute_button).performClick();
		AppHost.runUntil("the muted mic", () -> pjsua_appJNI.micLevel() == 0, 3000);
		bar.findViewById(R.id.button_conference_speaker).performClick();
		AppHost.run(100);
		assertTrue(((AudioManager) conf.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// popup taps the group-info button afresh for each invite and returns the newest popup
		// window, so each button is pressed on a freshly opened popup.
		PopupWindow options = popup(conf);
		options.getContentView().findViewById(R.id.button_popup_invite_by_sms).performClick();
		AppHost.run(50);
		// Intents sent to other apps are recorded in AppHost.OUTSIDE, and the newest one is last.
		Intent sms = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals("smsto:", String.valueOf(sms.getData()));
		assertTrue(sms.getStringExtra("sms_body").contains(fields.getString("guest_access")));
		popup(conf).getContentView().findViewById(R.id.button_popup_invite_by_email).performClick();
		AppHost.run(50);
		Intent mail = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(fields.getString("dialin_number")));
		popup(conf).getContentView().findViewById(R.id.button_popup_invite_by_phone_number).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.digits)).setText("02155550100");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_negative).performClick();
		// Polls the server's conference record until the number appears, then checks that it sits
		// among the room's online entries.
		AppHost.runUntil("the phone invited", () -> AppHost.admin("conference?group_uuid=" + uuid).contains("02155550100"), 10000);
		JSONObject room = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONObject("room");
		assertTrue(room.getJSONObject("online").has("02155550100"));

		conf.findViewById(R.id.button_conference_end_call).performClick();
		AppHost.runUntil("the call ended", () -> conf.findViewById(R.id.button_conference_call).isShown(), 5000);
		// A call the SIP layer no longer knows, reported as a null state, counts as disconnected
		// as well.
		assertEquals("disconnected", pjsua_appJNI.callState(call) == null ? "disconnected" : pjsua_appJNI.callState(call));
	}

	/**
	 * Taps the group-info button, runs 50 ms and returns the latest popup window recorded by the
	 * application shadow.
	 */
	private static PopupWindow popup(Activity conf) throws Exception {
		conf.findViewById(R.id.button_group_info).performClick();
		AppHost.run(50);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Reads a text view's current text as a plain string for comparison with the server's fields.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
