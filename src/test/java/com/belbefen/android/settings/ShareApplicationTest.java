/*
 * Tests the share-application screen for a user without admin rights, who sees no invite or share
 * rows. The SMS, email and more choices each record an outgoing intent, and each intent carries
 * the share text with the download link.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.lanvazo.android.config.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareApplicationTest extends HostedTest {

	/**
	 * Returns the newest intent in AppHost.OUTSIDE, where each share choice is expected to add
	 * one; with an empty list the get throws.
	 */
	private static Intent last() {
		return AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
	}

	@Test
	public void userWithoutRightsSharesTheDownloadLinkByEachChoice() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		Activity share = AppHost.settingsRow(home, R.id.settings_share_application);
		assertEquals(View.GONE, home.findViewById(R.id.settings_invite_member_view).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.settings_ims_share_view).getVisibility());
		assertTrue(share instanceof ShareApplicationActivity);
		// The expected text is built from the same string resource and download URL that the
		// screen is checked against.
		String text = share.getString(R.string.share_app_text, Build.APP_DOWNLOAD_URL);
		assertTrue(text.contains(Build.APP_DOWNLOAD_URL));

		share.findViewById(R.id.share_app_sms).performClick();
		AppHost.run(50);
		// SMS uses ACTION_SENDTO with an smsto URI and the text in the sms_body extra.
		assertEquals(Intent.ACTION_SENDTO, last().getAction());
		assertEquals("smsto", last().getData().getScheme());
		assertEquals(text, last().getStringExtra("sms_body"));

		share.findViewById(R.id.share_app_email).performClick();
		AppHost.run(50);
		// Email uses a mailto URI with the text in EXTRA_TEXT.
		assertEquals("mailto", last().getData().getScheme());
		assertEquals(text, last().getStringExtra(Intent.EXTRA_TEXT));

		share.findViewById(R.id.share_app_more).performClick();
		AppHost.run(50);
		// The third choice wraps an ACTION_SEND intent in a chooser, and the inner intent carries
		// the text.
		assertEquals(Intent.ACTION_CHOOSER, last().getAction());
		Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
