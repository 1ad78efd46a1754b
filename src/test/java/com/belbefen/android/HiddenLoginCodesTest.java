/*
 * Checks two special login names that trigger actions on the login form instead of a login. One
 * shares the app's log file through a send chooser. The other clears the saved domains and empties
 * the user name field. A fresh login form is opened before each test.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belbefen.android.domain.DomainDAO;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HiddenLoginCodesTest extends HostedTest {

	private Activity mLogin;

	@Before
	public void setUp() throws Exception {
		mLogin = AppHost.openLoginForm();
	}

	@Test
	public void logCodeSharesTheLogFile() throws Exception {
		AppHost.submitLogin(mLogin, "*7880078801#", "x");
		// Intents leaving the app are collected in OUTSIDE, so the chooser is read there instead
		// of being shown.
		AppHost.runUntil("the chooser", () -> !AppHost.OUTSIDE.isEmpty(), 10000);
		Intent chooser = AppHost.OUTSIDE.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared file's path comes from the send intent's stream Uri, and its text must
		// contain the package name.
		File log = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(mLogin.getPackageName()));
	}

	@Test
	public void domainCodeClearsTheSavedDomains() throws Exception {
		String phone = AppHost.newPhone();
		AppHost.signUp(phone, "Domain123");
		// A failed login with a real account still leaves a saved current domain, which the next
		// assertion confirms and the clear code then removes.
		AppHost.submitLogin(mLogin, phone, "Wrong1234");
		AppHost.runUntil("the login error", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message) != null, 15000);
		assertNotNull(DomainDAO.getCurrentDomain(mLogin));
		AppHost.submitLogin(mLogin, "*7880078802#", "x");
		// After the clear code no current domain remains, and the name field is left empty.
		assertNull(DomainDAO.getCurrentDomain(mLogin));
		assertEquals("", ((TextView) mLogin.findViewById(R.id.edittext_user_name)).getText().toString());
	}
}
