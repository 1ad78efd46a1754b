/*
 * Checks how incoming calls are screened and recorded. A rejected call must end with SIP 603 and
 * history type 2 and no notification 30, while a call the caller drops while ringing leaves
 * notification 30 and type 1. Blacklisted and do-not-disturb callers get 486 and count as missed,
 * a call during an active call gets 486, and with VoIP calls off a call gets 606 and leaves no
 * history. Last, a server message of msg_type 105 must by itself raise notification 30 and a
 * history entry; stages cancel notification 30 so the next one starts without it.
 */
package com.belbefen.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.settings.blacklist.BlacklistDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingScreeningTest extends HostedTest {

	/**
	 * Assigned at the start of the test, before any call to screened(), which reads notification
	 * 30 through it.
	 */
	private NotificationManager mNotifications;

	/** The caller's SIP code once the call has ended, with the missed-call notification it left taken off. */
	private String screened(String from) throws Exception {
		int id = pjsua_appJNI.remoteIncomingCall(from, 0);
		AppHost.runUntil("the end of the call from " + from, () -> pjsua_appJNI.endCode(id) != null, 5000);
		AppHost.run(600);
		// A screened call must leave the home activity on top once it has ended and 600 ms more
		// have run.
		assertTrue(AppHost.top() instanceof com.belbefen.android.EasiioHomeFragmentPBXActivity);
		// Example: a blacklisted call ending with 486 that left notification 30 gives "486
		// missed"; with VoIP calls off the result is just "606". The notification is only read
		// here, so the test cancels id 30 itself afterwards.
		return pjsua_appJNI.endCode(id) + (shadowOf(mNotifications).getNotification(30) != null ? " missed" : "");
	}

	@Test
	public void rejectedMissedBlacklistedDndBusyAndVoipOffCallsAndTheMissedCallNotice() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		mNotifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

		int id = pjsua_appJNI.remoteIncomingCall("7401", 0);
		AppHost.runUntil("the ringing screen", () -> AppHost.top() instanceof VoipInCallActivity, 5000);
		AppHost.top().findViewById(R.id.voip_call_button_reject).performClick();
		AppHost.runUntil("the ringing screen closing", () -> AppHost.top() == home && pjsua_appJNI.endCode(id) != null, 5000);
		assertEquals("603", pjsua_appJNI.endCode(id));
		AppHost.runUntil("the rejected call's history", () -> "[2]".equals(AppHost.historyTypes("7401").toString()), 3000);
		// A rejected call must not raise the missed-call notification.
		assertNull(shadowOf(mNotifications).getNotification(30));

		int gone = pjsua_appJNI.remoteIncomingCall("7402", 0);
		AppHost.runUntil("the ringing screen", () -> AppHost.top() instanceof VoipInCallActivity, 5000);
		pjsua_appJNI.remoteHangup(gone);
		AppHost.runUntil("the missed call", () -> AppHost.top() == home && shadowOf(mNotifications).getNotification(30) != null
				&& "[1]".equals(AppHost.historyTypes("7402").toString()), 5000);
		mNotifications.cancel(30);

		// The blacklist entry carries +86 while the caller is 7403, so the expected 486 requires
		// the match to ignore that prefix.
		BlacklistDAO.saveSingleBlacklist(home, "+867403");
		assertEquals("486 missed", screened("7403"));
		// With DND status 1, a caller not on the blacklist is also refused with 486 and counted as
		// missed.
		EasiioProviderHelper.updateDNDStatus(home, 1);
		assertEquals("486 missed", screened("7404"));
		EasiioProviderHelper.updateDNDStatus(home, 2);
		mNotifications.cancel(30);
		// Each refused call was recorded once, as type 1, the same type as the dropped call from
		// 7402.
		assertEquals("[1]", AppHost.historyTypes("7403").toString());
		assertEquals("[1]", AppHost.historyTypes("7404").toString());

		// An outgoing call is placed first so the call from 7405 arrives while a call is up; that
		// outgoing call must still be confirmed after 7405 is refused.
		AppHost.callFromDialPad(home, "7400");
		int busy = pjsua_appJNI.remoteIncomingCall("7405", 0);
		AppHost.runUntil("the busy answer", () -> "486".equals(pjsua_appJNI.endCode(busy))
				&& "[1]".equals(AppHost.historyTypes("7405").toString()), 5000);
		assertEquals("confirmed", pjsua_appJNI.callState(AppHost.callId()));
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		AppHost.runUntil("the call screen closing", () -> AppHost.top() == home, 5000);
		mNotifications.cancel(30);

		// With the VoIP calls setting at 0 the call is refused with 606 and, unlike the other
		// refused calls, leaves no history entry.
		EasiioProviderHelper.updateVoIPCallsSetting(home, 0);
		assertEquals("606", screened("7406"));
		assertEquals("[]", AppHost.historyTypes("7406").toString());

		// Sent as a SIP message from 7000 with no call at all; msg_type 105 naming 7407 must
		// produce notification 30 and one type-1 history row for 7407.
		pjsua_appJNI.remoteMessage("7000", "text/html",
				"{\"message\":{\"msg_type\":\"105\",\"caller_number\":\"7407\",\"create_time\":\"1700000000\"}}");
		AppHost.runUntil("the missed-call notice and its history", () -> shadowOf(mNotifications).getNotification(30) != null
				&& "[1]".equals(AppHost.historyTypes("7407").toString()), 5000);
	}
}
