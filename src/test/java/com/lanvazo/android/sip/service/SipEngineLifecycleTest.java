/*
 * Follows SIP registration through the account's life. After login the engine must be registered
 * with the user's account, and a boot-completed broadcast must cause a further registration.
 * Losing Wi-Fi must stop the engine, and Wi-Fi returning with an address must register again.
 * Logging out from settings must stop it and show the login screen.
 */
package com.lanvazo.android.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.LoginScreenActivity;
import com.belbefen.android.R;
import com.belbefen.android.settings.SettingsActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SipEngineLifecycleTest extends HostedTest {

	@Test
	public void registersAfterLoginReregistersOnProvisioningAndNetworkAndStopsAtLogout() throws Exception {
		String phone = AppHost.newPhone();
		Activity home = AppHost.newUserAtHome(phone, "Pass1234");
		assertEquals(AppHost.easiioId(phone), pjsua_appJNI.registeredAccount());
		// Read before the broadcast so the wait below can tell a new registration from the ones
		// made at login.
		int registrations = pjsua_appJNI.registrations();

		home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.runUntil("the registration with the new provisioning", () -> pjsua_appJNI.registrations() > registrations, 10000);

		AppHost.wifi(false);
		AppHost.runUntil("the engine stopping", () -> pjsua_appJNI.registeredAccount() == null, 5000);
		WifiManager wifi = (WifiManager) home.getSystemService(Context.WIFI_SERVICE);
		// An enabled state and a connection with a LAN address are set on the shadow Wi-Fi manager
		// before AppHost.wifi(true), so they are in place when the change is reported.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		AppHost.wifi(true);
		AppHost.runUntil("the registration over Wi-Fi", () -> pjsua_appJNI.registeredAccount() != null, 5000);

		home.findViewById(R.id.settings_settings_view).performClick();
		AppHost.run(100);
		assertTrue(AppHost.top() instanceof SettingsActivity);
		AppHost.top().findViewById(R.id.button_log_out).performClick();
		// Confirms the logout dialog; unregistration and the login screen are awaited together.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the engine stopping at logout", () -> pjsua_appJNI.registeredAccount() == null
				&& AppHost.top() instanceof LoginScreenActivity, 5000);
	}
}
