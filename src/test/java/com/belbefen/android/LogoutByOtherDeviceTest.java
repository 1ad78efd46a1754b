/*
 * Checks how the home screen reacts to a SIP text message of msg_type 16 that carries a login
 * UUID. A notice naming the current session's own UUID is ignored, while one naming another UUID
 * ends the session. Before the second notice, a fresh server login registers a different push id.
 * The last assertion therefore shows that logging out did not overwrite the newer device's push
 * registration.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutByOtherDeviceTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * Builds the notice body; local_msg_id takes the current time in milliseconds, and from_uuid
	 * names the device that logged in.
	 */
	private static String loginNotice(String uuid) {
		return "{\"message\":{\"local_msg_id\":\"" + System.currentTimeMillis() + "\",\"msg_type\":\"16\",\"from_uuid\":\""
				+ uuid + "\"}}";
	}

	@Test
	public void loginNoticeFromAnotherDeviceLogsOutAndLeavesItsPushRegistration() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Device1234");
		String me = String.valueOf(EasiioProviderHelper.getCurrentUserId(home));
		// The first notice carries this session's own login UUID, so after 1.5 s of looper time
		// the same home activity must still be on top.
		pjsua_appJNI.remoteMessage(me, "text/plain", loginNotice(EasiioProviderHelper.getCurrentUserLoginUUID(home)));
		AppHost.run(1500);
		assertSame(home, AppHost.top());

		// This API login plays the other device; its access token then stores the push id
		// newer-device on the server.
		String newer = new JSONObject(AppHost.api("NewLogin", "username", mPhone, "password", "Device1234")).getString("access_token");
		AppHost.api("PushTokenIntoRedis", "access_token", newer, "registration_id", "newer-device");
		pjsua_appJNI.remoteMessage(me, "text/plain", loginNotice("another-device"));
		AppHost.runUntil("the login screen", () -> AppHost.top() instanceof LoginScreenActivity, 10000);
		assertTrue(home.isFinishing());
		assertEquals(home.getString(R.string.log_out_by_other_device_login), ShadowToast.getTextOfLatestToast());
		assertEquals("", UserInfoDAO.getUserInfo(home).user_password);
		assertEquals(0, EasiioProviderHelper.getCurrentUserAgentStatus(home));
		// Removing the SIP account happens after the screen change, so the test waits for it and
		// runs one more second before reading the server's push id.
		AppHost.runUntil("the SIP account removed", () -> pjsua_appJNI.registeredAccount() == null, 10000);
		AppHost.run(1000);
		assertEquals("newer-device", AppHost.serverUser(mPhone).getString("push"));
	}
}
