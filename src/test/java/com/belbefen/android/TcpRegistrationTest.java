/*
 * Enters the code *tcp# as the user name on the login form, which the app answers with a
 * confirming toast and an emptied name field. It then logs in a real account and checks that the
 * SIP registration used the TCP transport.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TcpRegistrationTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void tcpCodeMakesTheSipRegistrationUseTcp() throws Exception {
		AppHost.signUp(mPhone, "Wire12345");
		Activity login = AppHost.openLoginForm();
		AppHost.submitLogin(login, "*tcp#", "x");
		assertEquals("Choose TCP success.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) login.findViewById(R.id.edittext_user_name)).getText().toString());
		AppHost.logIn(mPhone, "Wire12345");
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		assertEquals("TCP", pjsua_appJNI.registeredTransport());
	}
}
