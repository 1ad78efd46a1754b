/*
 * Checks that the boot broadcast makes the app log the saved account in again and schedule the
 * SyncUserPhoneStatusBroadcast alarm. It first records the access token, empties every pending
 * alarm and clears the recorded broadcasts. It then sends boot completed and waits for the
 * provisioning-complete broadcast. Finally it checks for a new token and the alarm.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.account.SyncUserPhoneStatusBroadcast;
import com.belbefen.android.account.UserInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * True when any broadcast recorded by the application's shadow since the last clear has the
	 * given action.
	 */
	private static boolean sent(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void afterBootTheSyncServiceRunsAndTheSavedAccountLogsInAgain() throws Exception {
		AppHost.newUserAtHome(mPhone, "Boot1234");
		Application app = RuntimeEnvironment.getApplication();
		String token = UserInfoDAO.getUserInfo(app).access_token;
		// Empty body: the loop spins until getNextScheduledAlarm returns null. This relies on each
		// call taking the alarm it returns off the list, so afterwards the alarm check starts from
		// nothing.
		while (AppHost.alarms().getNextScheduledAlarm() != null) {
		}
		assertNull(AppHost.alarm(SyncUserPhoneStatusBroadcast.class));
		// Only broadcasts sent after boot can now satisfy sent.
		shadowOf(app).clearBroadcastIntents();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.runUntil("the provisioning after the new login",
				() -> sent("com.belbefen.android.action.ACTION_COMPLETE_GETPROVISION"), 15000);
		// A changed token shows a real login ran after boot, not just a reuse of the saved
		// session.
		assertNotEquals(token, UserInfoDAO.getUserInfo(app).access_token);
		assertNotNull(AppHost.alarm(SyncUserPhoneStatusBroadcast.class));
	}
}
