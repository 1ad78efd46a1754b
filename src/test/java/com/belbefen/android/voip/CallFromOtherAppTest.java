/*
 * Checks that another app's call broadcast starts a call, and that a second request during that
 * call is ignored. Leaving the call screen must keep an ongoing notification with id 1 whose
 * content intent reopens the call screen. Ending the call must close the screen and remove the
 * notification.
 */
package com.belbefen.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallFromOtherAppTest extends HostedTest {

	/**
	 * Sends the app's third-party call action with the number in its extra, the same broadcast
	 * another app would send.
	 */
	private static void otherAppCalls(String number) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.belbefen.android.action.ACTION_THIRD_APP_CALL")
				.putExtra("com.belbefen.android.extra.EXTRA_THIRD_APP_CALL_NUMBER", number));
	}

	@Test
	public void anotherAppsCallRunsAndItsOngoingNotificationReopensTheCallScreen() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		otherAppCalls("6401");
		AppHost.runUntil("the call", () -> AppHost.top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(AppHost.callId())), 10000);
		int id = AppHost.callId();
		assertEquals("6401", ((TextView) AppHost.top().findViewById(R.id.voip_call_name_textview)).getText().toString());
		// A second request while the first call is up: after 1.5 s the call id is unchanged and no
		// call id + 1 exists.
		otherAppCalls("6402");
		AppHost.run(1500);
		assertEquals(id, AppHost.callId());
		assertNull(pjsua_appJNI.callState(id + 1));

		// Back returns home but keeps the call running, which is what the notification then shows.
		AppHost.top().onBackPressed();
		AppHost.runUntil("the home screen", () -> AppHost.top() == home, 3000);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(nm).getNotification(1);
		assertEquals("6401", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent must bring the call screen back on top.
		ongoing.contentIntent.send();
		AppHost.runUntil("the call screen again", () -> AppHost.top() instanceof VoipCallStatusActivity, 3000);
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		// Ending must both return home and cancel notification 1.
		AppHost.runUntil("the end of the call", () -> AppHost.top() == home && shadowOf(nm).getNotification(1) == null, 5000);
	}
}
