/*
 * Tests the VoIP settings screen. Each change is stored locally at once, and the SIP stack
 * registers again afterwards. Turning on OPUS for mobile networks sets the server's OPUS value of
 * 250 on the stack. The offline-forward toggle sets ims_cfwd_offline on the server, and it is
 * refused, staying checked, once sharing is turned off. Each change reads the registration count
 * before acting so restarted has a fresh baseline.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;

import com.lanvazo.android.sip.client.SIProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoipSettingsTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * Waits until the registration count is higher than the value read before the change, which is
	 * how the test sees the stack restart.
	 */
	private void restarted(int before) throws Exception {
		AppHost.runUntil("the SIP stack restarted", () -> pjsua_appJNI.registrations() > before, 10000);
	}

	@Test
	public void changesAreStoredRestartTheStackAndForwardGoesToTheServer() throws Exception {
		AppHost.signUp(mPhone, "Pass1234");
		// The server codec list gives OPUS 250, the value expected on the stack after the OPUS
		// toggle.
		AppHost.admin("user?user=" + mPhone + "&ims_share_status=1&codecs=OPUS:250,SILK:240");
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mPhone, "Pass1234");
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		AppHost.runUntil("the app's binding to the SIP service", () -> SIProxy.getInstance().getService() != null, 5000);
		AppHost.settingsRow(home, R.id.settings_settings_view).findViewById(R.id.settings_voip_settings_view).performClick();
		AppHost.run(50);
		Activity voip = AppHost.top();
		assertTrue(voip instanceof AppSettingsActivity);
		int regs = pjsua_appJNI.registrations();
		voip.findViewById(R.id.voip_calls_over_wifi).performClick();
		// The setting is stored right after the click; only the restart is awaited.
		assertEquals(1, EasiioProviderHelper.getVoIPCallsSetting(voip));
		restarted(regs);

		assertEquals(View.VISIBLE, voip.findViewById(R.id.opus_in_3g4g_layout).getVisibility());
		// OPUS is absent from the stack's codecs until its mobile-network toggle is turned on.
		assertFalse(pjsua_appJNI.codecs().containsKey("OPUS"));
		voip.findViewById(R.id.opus_in_3g4g_toggle_button).performClick();
		AppHost.runUntil("OPUS set on the mobile network", () -> Integer.valueOf(250).equals(pjsua_appJNI.codecs().get("OPUS")), 5000);

		Spinner resolution = (Spinner) voip.findViewById(R.id.spn_video_resolution);
		// Picks a position different from the current one: from 0 it picks 1, and from any other
		// position it picks 0, e.g. from 2 it picks 0.
		int other = resolution.getSelectedItemPosition() == 0 ? 1 : 0;
		regs = pjsua_appJNI.registrations();
		resolution.setSelection(other);
		AppHost.run(50);
		assertEquals(other, EasiioProviderHelper.getVideoResolutionFlag(voip));
		restarted(regs);

		regs = pjsua_appJNI.registrations();
		voip.findViewById(R.id.voip_calls_toggle_button).performClick();
		// Turning VoIP calls off stores 0 and disables the Wi-Fi option.
		assertEquals(0, EasiioProviderHelper.getVoIPCallsSetting(voip));
		assertFalse(voip.findViewById(R.id.voip_calls_over_wifi).isEnabled());
		restarted(regs);

		ToggleButton forward = (ToggleButton) voip.findViewById(R.id.offline_forward_toggle_button);
		assertEquals(View.VISIBLE, voip.findViewById(R.id.offline_forward_layout).getVisibility());
		forward.performClick();
		AppHost.runUntil("the forward set on the server", () -> new JSONObject(AppHost.admin("user?user=" + mPhone))
				.getJSONObject("user").getInt("ims_cfwd_offline") == 1, 10000);
		// After the server value is 1, the short run lets the toggle state and the success toast
		// update.
		AppHost.run(100);
		assertTrue(forward.isChecked());
		assertEquals(voip.getString(R.string.forward_offline_modify_success), ShadowToast.getTextOfLatestToast());

		// With sharing turned off on the server, the next toggle is refused with the no-IMS toast
		// and the button stays checked.
		AppHost.admin("user?user=" + mPhone + "&ims_share_status=0");
		forward.performClick();
		AppHost.runUntil("the refusal", () -> voip.getString(R.string.forward_offline_modify_failed_no_ims)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(forward.isChecked());
	}
}
