/*
 * Covers three ways a call screen ends. A video call dialed by keys as 5553 shows the video layout
 * and toggles the own video off and on. It then ends from the end button, leaving no call state
 * and one history entry. A second call ends when the far end hangs up, showing the call-ended text
 * before closing. A third is handed to a new conference, which ends the call and opens the
 * conference chat.
 */
package com.belbefen.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatActivity;
import com.belbefen.android.conference.CreateNewConferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallScreenEndsTest extends HostedTest {

	@Test
	public void videoCallEndsHereFarEndHangsUpAndConferenceTakesOver() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		// Typed keys 5, 5, 5, 3 give 5553, the number the history check reads.
		for (int key : new int[] { R.id.five, R.id.five, R.id.five, R.id.three }) {
			home.findViewById(key).performClick();
		}
		home.findViewById(R.id.button_video).performClick();
		AppHost.runUntil("the answered video call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		Activity call = AppHost.top();
		assertEquals(View.VISIBLE, call.findViewById(R.id.video_layout).getVisibility());
		View video = call.findViewById(R.id.voip_call_button_video);
		video.performClick();
		// A selected video button means the own video is stopped; a second click must clear it.
		AppHost.runUntil("the own video stopped", () -> video.isSelected(), 3000);
		video.performClick();
		AppHost.runUntil("the own video sent again", () -> !video.isSelected(), 3000);
		int id = AppHost.callId();
		call.findViewById(R.id.voip_call_button_endcall).performClick();
		AppHost.runUntil("the call screen closing", () -> AppHost.top() == home, 5000);
		assertEquals(null, pjsua_appJNI.callState(id));
		// Exactly one history entry for 5553, of type 23.
		assertEquals("[23]", AppHost.historyTypes("5553").toString());

		Activity second = AppHost.callFromDialPad(home, "5554");
		TextView status = (TextView) second.findViewById(R.id.voip_call_status_textview);
		pjsua_appJNI.remoteHangup(AppHost.callId());
		// The status must first read call ended, and only then may the screen close.
		AppHost.runUntil("the call ended", () -> second.getString(R.string.voip_call_call_ended).equals(status.getText().toString()), 3000);
		AppHost.runUntil("the call screen closing", () -> AppHost.top() == home, 5000);

		Activity third = AppHost.callFromDialPad(home, "5555");
		int handed = AppHost.callId();
		// The conference button opens the create screen. Naming and starting the conference must
		// clear the handed call's state while the conference chat is on top.
		third.findViewById(R.id.voip_call_button_conference).performClick();
		AppHost.run(200);
		Activity create = AppHost.top();
		assertTrue(String.valueOf(create), create instanceof CreateNewConferenceActivity);
		((EditText) create.findViewById(R.id.group_name_edit)).setText("Weekly");
		create.findViewById(R.id.button_create_new_conferenct_start).performClick();
		AppHost.runUntil("the call handed to the conference", () -> pjsua_appJNI.callState(handed) == null
				&& AppHost.top() instanceof ConferenceChatActivity, 5000);
	}
}
