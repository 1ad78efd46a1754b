/*
 * Exercises the home dial pad of a company user: key tones and colleague matching, clearing by
 * long press, speed dial, recall of the last number, and a star code that opens the echo settings.
 * The test waits for the app's binding to the SIP service first, because the speed-dial call and
 * the engine restart need it. An engine restart is detected by the registration count rising above
 * its value before the action.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.ToneGenerator;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.settings.speeddial.SpeedDialDAO;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.lanvazo.android.sip.client.SIProxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest extends HostedTest {

	@Test
	public void keysToneMatchesShowSpeedDialCallsEmptyCallRecallsAndTheEchoCodeRestartsTheEngine() throws Exception {
		// The colleague entry named Grace is what the typed digits later match.
		Activity home = AppHost.newCompanyAtHome(AppHost.newPhone(), "Pass1234", AppHost.newPhone() + "/Grace");
		AppHost.runUntil("the app's binding to the SIP service", () -> SIProxy.getInstance().getService() != null, 5000);
		TextView digits = (TextView) home.findViewById(R.id.digits);

		// Clears tones from earlier steps so only the three presses below are compared.
		ShadowToneGenerator.reset();
		for (int key : new int[] { R.id.four, R.id.seven, R.id.two }) {
			home.findViewById(key).performClick();
		}
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		// One DTMF tone per key, in the order pressed.
		assertEquals("[" + ToneGenerator.TONE_DTMF_4 + ", " + ToneGenerator.TONE_DTMF_7 + ", " + ToneGenerator.TONE_DTMF_2 + "]", tones.toString());
		assertEquals("472", digits.getText().toString());
		ListView matches = (ListView) home.findViewById(R.id.ringout_search_listview);
		AppHost.runUntil("the matching colleague", () -> AppHost.texts(matches).contains("Grace"), 5000);
		// A long press on backspace empties the whole number, not just one digit.
		home.findViewById(R.id.button_backspace).performLongClick();
		assertEquals("", digits.getText().toString());

		SpeedDialDAO.updateSpeedDial(home, "3", "5557");
		// A long press on a digit that has a speed dial entry calls its number straight away.
		home.findViewById(R.id.three).performLongClick();
		AppHost.runUntil("the speed-dial call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		assertEquals("5557", ((TextView) AppHost.top().findViewById(R.id.voip_call_name_textview)).getText().toString());
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		AppHost.runUntil("the dial pad again", () -> AppHost.top() == home, 5000);
		// With an empty pad, Call refills the last number called instead of dialling.
		home.findViewById(R.id.button_call).performClick();
		assertEquals("5557", digits.getText().toString());
		home.findViewById(R.id.button_backspace).performLongClick();

		int registrations = pjsua_appJNI.registrations();
		// The code *7880078803# is not dialled: pressing Call opens the echo dialog instead.
		for (int key : new int[] { R.id.star, R.id.seven, R.id.eight, R.id.eight, R.id.zero, R.id.zero, R.id.seven,
				R.id.eight, R.id.eight, R.id.zero, R.id.three, R.id.pound }) {
			home.findViewById(key).performClick();
		}
		home.findViewById(R.id.button_call).performClick();
		Dialog echo = ShadowDialog.getLatestDialog();
		echo.findViewById(R.id.echo_algo_radio).performClick();
		echo.findViewById(R.id.save_button).performClick();
		// Saving stores 15 and clears the typed code; the engine holds the same value after its
		// restart.
		assertEquals(15, EasiioProviderHelper.getEchoType(home));
		assertEquals("", digits.getText().toString());
		AppHost.runUntil("the engine's restart", () -> pjsua_appJNI.registrations() > registrations, 10000);
		assertTrue(AppHost.top() == home);
		assertEquals(15, pjsua_appJNI.echoType());
	}
}
