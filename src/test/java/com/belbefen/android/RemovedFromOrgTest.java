/*
 * Puts a staff user into an admin's organisation, logs in, waits for SIP registration and then
 * delivers a SIP text notice of msg_type 22 from the admin. The app must return to the login
 * screen and show the removal toast. It must also reset the agent status to 0 and drop the SIP
 * account.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemovedFromOrgTest extends HostedTest {

	private final String mAdmin = AppHost.newPhone();
	private final String mPhone = AppHost.newPhone();

	@Test
	public void removalNoticeLogsOutWithAToast() throws Exception {
		AppHost.signUp(mAdmin, "Boss12345");
		AppHost.signUp(mPhone, "Staff1234");
		AppHost.admin("org?user=" + mAdmin + "&name=Acme&members=" + mPhone);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mPhone, "Staff1234");
		// Waiting for registration first means the final check that no account is registered
		// reflects the removal rather than a registration that never happened.
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		assertTrue(EasiioProviderHelper.getOrgId(home) > 0);
		pjsua_appJNI.remoteMessage(mAdmin, "text/plain", "{\"message\":{\"local_msg_id\":\"" + System.currentTimeMillis()
				+ "\",\"msg_type\":\"22\"}}");
		AppHost.runUntil("the login screen", () -> AppHost.top() instanceof LoginScreenActivity, 10000);
		assertTrue(home.isFinishing());
		assertEquals(home.getString(R.string.toast_remove_from_org), ShadowToast.getTextOfLatestToast());
		assertEquals(0, EasiioProviderHelper.getCurrentUserAgentStatus(home));
		AppHost.runUntil("the SIP account removed", () -> pjsua_appJNI.registeredAccount() == null, 10000);
	}
}
