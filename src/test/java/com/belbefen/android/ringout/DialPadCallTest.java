/*
 * Dials a number on the home dial pad, holds the remote side at ringing, answers it, and checks
 * the call screen's status text and the history entry written for the number.
 * remoteAnswersByItself(false) is what keeps the call in the early state until remoteAnswer is
 * called.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.voip.VoipCallStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialPadCallTest extends HostedTest {

	@Test
	public void dialledNumberRingsConnectsAndIsInTheHistory() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		pjsua_appJNI.remoteAnswersByItself(false);
		for (int key : new int[] { R.id.six, R.id.two, R.id.zero, R.id.four }) {
			home.findViewById(key).performClick();
		}
		// Each key press appends its digit to the shown number.
		assertEquals("6204", ((TextView) home.findViewById(R.id.digits)).getText().toString());
		home.findViewById(R.id.button_call).performClick();
		AppHost.runUntil("the call screen", () -> AppHost.top() instanceof VoipCallStatusActivity, 5000);
		Activity call = AppHost.top();
		TextView status = (TextView) call.findViewById(R.id.voip_call_status_textview);
		assertEquals("6204", ((TextView) call.findViewById(R.id.voip_call_name_textview)).getText().toString());
		AppHost.runUntil("the ringing", () -> "early".equals(pjsua_appJNI.callState(AppHost.callId())), 3000);
		// Gives the screen time to show the ringing state before its status text is read.
		AppHost.run(500);
		assertEquals(call.getString(R.string.voip_call_connecting_dot), status.getText().toString());
		pjsua_appJNI.remoteAnswer(AppHost.callId());
		// Once answered the status becomes an elapsed time, matched here as under ten seconds,
		// such as 00:03.
		AppHost.runUntil("the connected time", () -> status.getText().toString().matches("00:0\\d"), 5000);
		assertEquals("[3]", AppHost.historyTypes("6204").toString());
	}
}
