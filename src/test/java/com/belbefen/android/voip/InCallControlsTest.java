/*
 * Places one call from the dial pad to 5551 and checks that each in-call control reaches that
 * call. This covers hold and resume, the mute panel's mic level and mute toggle, the speaker, and
 * DTMF from the in-call keypad. It also covers the screen locker's slider and transfer by a typed
 * number. Every step works on the same call id, in this order, and the transfer closes the call
 * screen at the end.
 */
package com.belbefen.android.voip;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.utils.widgets.ScreenLockerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest extends HostedTest {

	@Test
	public void holdMuteSpeakerKeypadAndTransferReachTheCall() throws Exception {
		Activity call = AppHost.callFromDialPad(AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234"), "5551");
		int id = AppHost.callId();

		View hold = call.findViewById(R.id.voip_call_button_hold);
		hold.performClick();
		// Hold is checked both in the SIP layer and in the button's selected state; resume must
		// clear both.
		AppHost.runUntil("the hold", () -> pjsua_appJNI.isHeld(id) && hold.isSelected(), 3000);
		hold.performClick();
		AppHost.runUntil("the resume", () -> !pjsua_appJNI.isHeld(id) && !hold.isSelected(), 3000);

		call.findViewById(R.id.voip_call_button_mute).performClick();
		assertEquals(View.VISIBLE, call.findViewById(R.id.voip_mute_call_layout).getVisibility());
		((SeekBar) call.findViewById(R.id.mic_seekbar)).setProgress(13);
		AppHost.runUntil("the mic level", () -> pjsua_appJNI.micLevel() == 13, 3000);
		Button mute = (Button) call.findViewById(R.id.mute_button);
		mute.performClick();
		AppHost.runUntil("the mute", () -> pjsua_appJNI.micLevel() == 0
				&& call.getString(R.string.voip_unmute).equals(mute.getText().toString()), 3000);
		mute.performClick();
		AppHost.runUntil("the unmute", () -> pjsua_appJNI.micLevel() == 13
				&& call.getString(R.string.voip_mute).equals(mute.getText().toString()), 3000);

		View speaker = call.findViewById(R.id.voip_call_button_speaker);
		speaker.performClick();
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		AppHost.runUntil("the speaker", () -> speaker.isSelected() && audio.isSpeakerphoneOn(), 3000);

		call.findViewById(R.id.voip_call_button_dial).performClick();
		// The keypad is a popup window, so it is found through the application shadow's latest
		// popup.
		View keypad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int key : new int[] { R.id.four, R.id.two, R.id.pound }) {
			keypad.findViewById(key).performClick();
		}
		assertEquals("42#", ((TextView) keypad.findViewById(R.id.digits)).getText().toString());
		// The digits field and the far end must both see 42#, in the order pressed.
		AppHost.runUntil("the tones at the far end", () -> "42#".equals(pjsua_appJNI.dtmfDigits(id)), 3000);
		keypad.findViewById(R.id.one).performClick();

		ScreenLockerLayout locker = (ScreenLockerLayout) call.findViewById(R.id.lockerOverlay);
		locker.show();
		AppHost.run(50);
		// The slider is the locker's first child, and the bar the slider's first child.
		ViewGroup slider = (ViewGroup) locker.getChildAt(0);
		View bar = slider.getChildAt(0);
		int x = slider.getWidth() / 2;
		// Down at y 32, then a move to y 52, drags the bar 20 px so its top is 20. Releasing puts
		// it back at 0, and the locker is then hidden directly.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 32, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, 52, 0));
		assertEquals(20, bar.getTop());
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, 52, 0));
		assertEquals(0, bar.getTop());
		locker.hide();

		call.findViewById(R.id.voip_call_button_transfercall).performClick();
		// The transfer dialog's input option opens a second dialog for the number.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_transfer_by_input).performClick();
		Dialog typed = ShadowDialog.getLatestDialog();
		((EditText) typed.findViewById(R.id.digits)).setText("5552");
		typed.findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the call screen closing", () -> !(AppHost.top() instanceof VoipCallStatusActivity), 5000);
		// Confirming ends the call screen, and the transfer target is 5552 with the PBX domain
		// appended.
		assertEquals("5552@pbx.example", pjsua_appJNI.lastTransfer());
	}
}
