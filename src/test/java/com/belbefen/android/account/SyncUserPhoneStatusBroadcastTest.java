/*
 * Sets up a company with one colleague and checks the repeating alarm for
 * SyncUserPhoneStatusBroadcast. The alarm is RTC_WAKEUP with a 60000 ms interval. Firing it while
 * online pulls the colleague's desk-phone state into CompanyUserStatus. With no active network, a
 * second firing after the server unbinds the phone must leave the cached status unchanged.
 */
package com.belbefen.android.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.contacts.company.CompanyUserStatus;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SyncUserPhoneStatusBroadcastTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mColleague = AppHost.newPhone();

	@Test
	public void theMinuteAlarmFetchesPresenceWhileOnline() throws Exception {
		AppHost.newCompanyAtHome(mPhone, "Seen1234", mColleague + "/Bob");
		Context app = RuntimeEnvironment.getApplication();
		// The push id stored on the server must equal this device's JPush registration id.
		assertEquals(JPushInterface.getRegistrationID(app), AppHost.serverUser(mPhone).getString("push"));
		// CompanyUserStatus is keyed by the colleague's numeric server id written as a string.
		String colleague = String.valueOf(AppHost.serverUser(mColleague).getLong("id"));

		ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarm(SyncUserPhoneStatusBroadcast.class);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60000, alarm.getIntervalMs());
		AppHost.admin("user?user=" + mColleague + "&svp3300_bind=1");
		AppHost.alarms().fireAlarm(alarm);
		AppHost.runUntil("the colleague's desk phone online",
				() -> CompanyUserStatus.getCompanyUserStatusByEasiioId(colleague) == CompanyUserStatus.STATUS_HARDPHONE_ONLINE,
				10000);

		// Clearing the active network info makes the app see no connection, so the second firing
		// must fetch nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.admin("user?user=" + mColleague + "&svp3300_bind=0");
		AppHost.alarms().fireAlarm(AppHost.alarm(SyncUserPhoneStatusBroadcast.class));
		AppHost.run(1500);
		assertEquals(CompanyUserStatus.STATUS_HARDPHONE_ONLINE, CompanyUserStatus.getCompanyUserStatusByEasiioId(colleague));
	}
}
