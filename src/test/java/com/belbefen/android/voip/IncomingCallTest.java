/*
 * Drives two incoming calls from the simulated SIP engine in pjsua_appJNI through the app, in
 * order, on one home activity. A voice call from 7301 must show on the ringing screen and in
 * notification 1, then be answered, timed and hung up by the caller, leaving one history entry of
 * type 0. A second call from 7302 then arrives while the cellular line is off-hook, and tapping
 * answer-with-video must not connect it. The second ringing screen is only awaited after the first
 * call screen has closed back to home.
 */
package com.belbefen.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends HostedTest {

	@Test
	public void incomingCallRingsIsAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		int id = pjsua_appJNI.remoteIncomingCall("7301", 0);
		AppHost.runUntil("the ringing screen", () -> AppHost.top() instanceof VoipInCallActivity, 5000);
		Activity ringing = AppHost.top();
		assertEquals("7301", ((TextView) ringing.findViewById(R.id.voip_call_name_textview)).getText().toString());
		Notification shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("7301", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap target is checked through the intent saved in its PendingIntent,
		// which must name the ringing screen's class.
		assertEquals(VoipInCallActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		ringing.findViewById(R.id.voip_call_button_answer).performClick();
		AppHost.runUntil("the answered call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(id)), 5000);
		TextView status = (TextView) AppHost.top().findViewById(R.id.voip_call_status_textview);
		// The pattern matches 00:00 to 00:09, so the status text must show a running call timer
		// within the first ten seconds.
		AppHost.runUntil("the connected time", () -> status.getText().toString().matches("00:0\\d"), 3000);
		pjsua_appJNI.remoteHangup(id);
		AppHost.runUntil("the call screen closing", () -> AppHost.top() == home, 5000);
		// One history entry for 7301, of type 0 after an answered call; the screening test expects
		// 2 after a reject and 1 for a missed call.
		assertEquals("[0]", AppHost.historyTypes("7301").toString());

		int video = pjsua_appJNI.remoteIncomingCall("7302", 1);
		AppHost.runUntil("the second ringing screen", () -> AppHost.top() instanceof VoipInCallActivity, 5000);
		TelephonyManager cellular = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		// Marks the cellular line as in use and broadcasts the phone state change, so the app can
		// see it before the answer tap.
		shadowOf(cellular).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		home.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AppHost.run(200);
		AppHost.top().findViewById(R.id.voip_call_button_answer_video).performClick();
		AppHost.run(1500);
		// With the cellular line off-hook, 1.5 s after the answer-with-video tap the call must
		// still not be confirmed.
		assertNotEquals("confirmed", pjsua_appJNI.callState(video));
		// The cellular line is set back to idle before the caller hangs up and the ringing screen
		// is expected to close.
		shadowOf(cellular).setCallState(TelephonyManager.CALL_STATE_IDLE);
		pjsua_appJNI.remoteHangup(video);
		AppHost.runUntil("the ringing screen closing", () -> AppHost.top() == home, 5000);
	}
}
