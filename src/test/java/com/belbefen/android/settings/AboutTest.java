/*
 * Opens the About screen from the settings and checks the version shown, the update check and the
 * user agreement. The update check's expected outcome is chosen at run time by comparing the
 * version the API offers with the installed versionCode.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends HostedTest {

	@Test
	public void versionUpdateCheckAndAgreementAreShown() throws Exception {
		Activity about = AppHost.settingsRow(AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234"), R.id.settings_about_view);
		assertTrue(about instanceof AboutYercardActivity);
		String installed = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The shown version is the package's versionName, read from the package manager, not a
		// fixed string.
		assertEquals(installed, ((TextView) about.findViewById(R.id.version_textview)).getText().toString());

		int offered = new JSONObject(AppHost.api("GetAppVersion2/1/1")).getJSONObject("response").getInt("version");
		about.findViewById(R.id.about_update_view).performClick();
		// A higher offered version must bring the new version dialog; an equal or lower one must
		// bring the latest version toast. For example, offered 5 over installed 4 takes the first
		// branch.
		if (offered > about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionCode) {
			AppHost.runUntil("the offer of the new version", () -> ShadowDialog.getLatestDialog() != null
					&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
							.contains(about.getString(R.string.new_version_msg)), 10000);
		} else {
			AppHost.runUntil("the answer that this is the latest version",
					() -> about.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()), 10000);
		}

		about.findViewById(R.id.about_user_agreement_view).performClick();
		AppHost.run(50);
		// The agreement opens LegalActivity, whose text must contain the legal agreement string.
		assertTrue(AppHost.top() instanceof LegalActivity);
		assertTrue(AppHost.texts(AppHost.top().getWindow().getDecorView()).contains(about.getString(R.string.legal_agreement_text)));
	}
}
