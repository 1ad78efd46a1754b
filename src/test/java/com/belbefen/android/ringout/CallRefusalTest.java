/*
 * Drives the dial pad into each refusal that CallValidator shows and checks that no call is placed
 * where one is refused. The VoIP setting is written through EasiioProviderHelper, the Call button
 * is pressed, and refusal waits for a new dialog before reading its message. Between cases the
 * test waits on the engine's registration count or on the call id, because settings and restarts
 * take effect asynchronously. The last case holds the SIP service's command thread so the engine
 * is caught while still starting.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.lanvazo.android.sip.service.ServicePJSIP;
import com.lanvazo.android.utils.execution.CommandProcessor;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallRefusalTest extends HostedTest {

	/** Presses Call and returns the refusal's message once CallValidator shows it. */
	private static String refusal(Activity pad) throws Exception {
		// Kept so the wait below needs a dialog other than any shown earlier; without it a stale
		// refusal would end the wait at once.
		Dialog before = ShadowDialog.getLatestDialog();
		pad.findViewById(R.id.button_call).performClick();
		AppHost.runUntil("the refusal", () -> AppHost.top() instanceof CallValidator && ShadowDialog.getLatestDialog() != before, 5000);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText().toString();
	}

	@Test
	public void voipOffMobileDataAndBusyAreRefusedAsTheCodeMapsThem() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		// Setting 0 makes the first press refused with the closed message.
		EasiioProviderHelper.updateVoIPCallsSetting(home, 0);
		Activity pad = AppHost.launch(new Intent(home, RingOutActivity.class));
		for (int key : new int[] { R.id.six, R.id.three, R.id.zero, R.id.one }) {
			pad.findViewById(key).performClick();
		}
		assertEquals(home.getString(R.string.voip_call_failed_closed_message), refusal(pad));
		// Counted before saving, so the wait can tell the restart's new registration from earlier
		// ones.
		int registrations = pjsua_appJNI.registrations();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.voip_calls_toggle_button).performClick();
		settings.findViewById(R.id.voip_calls_over_3g_4g_or_wifi).performClick();
		settings.findViewById(R.id.save_button).performClick();
		AppHost.runUntil("the engine's restart", () -> AppHost.top() == pad && pjsua_appJNI.registrations() > registrations, 10000);
		// Turning the toggle on and choosing the network option stores 2.
		assertEquals(2, EasiioProviderHelper.getVoIPCallsSetting(home));

		pad.findViewById(R.id.button_call).performClick();
		AppHost.runUntil("the call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		int id = AppHost.callId();
		AppHost.top().onBackPressed();
		AppHost.runUntil("the dial pad", () -> AppHost.top() == pad, 3000);
		// Leaving the call screen with Back returns to an emptied dial pad while the call goes on.
		assertEquals("", ((TextView) pad.findViewById(R.id.digits)).getText().toString());
		pad.findViewById(R.id.two).performClick();
		// A second dial during a live call gets the busy refusal, and the first call stays
		// confirmed after the dialog closes.
		assertEquals(home.getString(R.string.voip_call_failed_busy), refusal(pad));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the dial pad", () -> AppHost.top() == pad, 3000);
		assertEquals("confirmed", pjsua_appJNI.callState(id));
		pjsua_appJNI.remoteHangup(id);
		AppHost.runUntil("the end of the call", () -> AppHost.callId() == -1, 3000);

		EasiioProviderHelper.updateVoIPCallsSetting(home, 1);
		assertEquals(home.getString(R.string.voip_call_failed_not_support_3g_4g_message), refusal(pad));
		// With setting 1 the refusal is the mobile data message and no call id is assigned.
		assertTrue(AppHost.callId() == -1);

		ShadowDialog.getLatestDialog().cancel();
		AppHost.runUntil("the dial pad", () -> AppHost.top() == pad, 3000);

		// A provisioning restart queued behind a busy engine thread leaves the stack starting.
		EasiioProviderHelper.updateVoIPCallsSetting(home, 2);
		CountDownLatch busy = new CountDownLatch(1);
		// Reflection reaches the service's private command processor so a command can be queued
		// ahead of the restart.
		Field processor = ServicePJSIP.class.getDeclaredField("mCommandProcessor");
		processor.setAccessible(true);
		((CommandProcessor) processor.get(AppHost.service(ServicePJSIP.class))).execute(new CommandProcessor.Command("busy") {
			@Override
			public void run() {
				try {
					// Holds the engine thread until countDown, so the restart queued by the
					// broadcast cannot run yet.
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		int before = pjsua_appJNI.registrations();
		home.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_COMPLETE_GETPROVISION"));
		// A short run lets the broadcast be handled while the engine thread is still held.
		AppHost.run(50);
		assertEquals(home.getString(R.string.voip_call_failed_service_starting), refusal(pad));
		// Releasing the latch lets the queued restart run; registrations then rise, and still no
		// call was made.
		busy.countDown();
		AppHost.runUntil("the engine's start", () -> pjsua_appJNI.registrations() > before, 10000);
		assertTrue(AppHost.callId() == -1);
	}
}
