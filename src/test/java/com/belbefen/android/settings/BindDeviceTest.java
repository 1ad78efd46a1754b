/*
 * Plays the device side of binding a desk device over SIP messages and checks the app's dialogs
 * and replies. fromDevice injects a message of a given type from DEVICE and waits for
 * BindRW40DialogActivity to show the matching text, and answer presses a dialog button and parses
 * the reply the app sends back. The server's dev_bind flag is set before each result or unbind
 * message, so the user info checks that follow can see the change.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.lanvazo.android.sip.client.SIProxy;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest extends HostedTest {

	private static final String DEVICE = "8800000042";
	private final String mPhone = AppHost.newPhone();

	/**
	 * extra holds key and value pairs for the message; every call here passes device as RW40 desk,
	 * the name the wait looks for in the formatted dialog text.
	 */
	private Dialog fromDevice(int type, int text, String... extra) throws Exception {
		pjsua_appJNI.remoteMessage(DEVICE, "text/html", AppHost.messageJson(DEVICE, type, "", extra));
		AppHost.runUntil("the device's dialog", () -> AppHost.top() instanceof BindRW40DialogActivity
				&& ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
						.contains(AppHost.top().getString(text, "RW40 desk")), 10000);
		return ShadowDialog.getLatestDialog();
	}

	private JSONObject answer(int button) throws Exception {
		// Counted before the click so the wait ends only on a message sent in reply.
		int before = pjsua_appJNI.sentMessages().size();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		AppHost.runUntil("the answer to the device", () -> pjsua_appJNI.sentMessages().size() > before, 5000);
		List<String[]> sent = pjsua_appJNI.sentMessages();
		// The reply must go to a SIP URI of the device's number; the message object of its JSON
		// body is returned.
		assertTrue(sent.get(sent.size() - 1)[0].startsWith("sip:" + DEVICE + "@"));
		return new JSONObject(sent.get(sent.size() - 1)[1]).getJSONObject("message");
	}

	@Test
	public void deviceBindIsAcceptedOrRefusedAndResultAndUnbindAreReported() throws Exception {
		Activity home = AppHost.newUserAtHome(mPhone, "Pass1234");
		AppHost.runUntil("the app's binding to the SIP service", () -> SIProxy.getInstance().getService() != null, 5000);

		fromDevice(101, R.string.rw40_bind_dialog_msg, "device", "RW40 desk", "bind_uuid", "u-42");
		JSONObject accepted = answer(R.id.alert_dialog_positive);
		// Accepting a type 101 request replies with type 102, echoes bind_uuid and sets flag to 1.
		assertEquals("102", accepted.getString("msg_type"));
		assertEquals("u-42", accepted.getString("bind_uuid"));
		assertEquals("1", accepted.getString("flag"));
		fromDevice(101, R.string.rw40_bind_dialog_msg, "device", "RW40 desk", "bind_uuid", "u-43");
		JSONObject refused = answer(R.id.alert_dialog_negative);
		assertEquals("u-43", refused.getString("bind_uuid"));
		// Refusing replies with flag 0 and closes the dialog activity, leaving home on top.
		assertEquals("0", refused.getString("flag"));
		AppHost.run(50);
		assertTrue(AppHost.top() == home);

		AppHost.admin("user?user=" + mPhone + "&dev_bind=1");
		// A type 104 message with result 0 shows the bind success text.
		pjsua_appJNI.remoteMessage(DEVICE, "text/html", AppHost.messageJson(DEVICE, 104, "", "result", "0"));
		AppHost.runUntil("the bind result", () -> AppHost.top() instanceof BindRW40DialogActivity
				&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
						.contains(home.getString(R.string.rw40_bind_success)), 10000);
		AppHost.runUntil("the bound device in the user info", () -> EasiioProviderHelper.hasDevBind(home), 10000);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();

		AppHost.admin("user?user=" + mPhone + "&dev_bind=0");
		// A type 103 message asks to confirm the unbind; after confirming, hasDevBind turns false.
		fromDevice(103, R.string.rw40_unbind_dialog_msg, "device", "RW40 desk");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the device gone from the user info", () -> !EasiioProviderHelper.hasDevBind(home), 10000);
	}
}
