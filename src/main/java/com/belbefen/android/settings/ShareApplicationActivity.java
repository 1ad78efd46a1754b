/*
 * Builds the share text once in onCreate by placing the download URL into a string resource, and
 * shows the bare URL. All three buttons go through one click handler that sends the text out. Each
 * button builds a different intent, and when no app can handle it the failure is only logged.
 */
package com.belbefen.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.config.Build;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;

/**
 * Shares the app's download link by SMS, by email or through any app that takes text.
 */
public class ShareApplicationActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "[EASIIO] ShareApplicationActivity";

	private String mShareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_application_layout);
		mShareText = getString(R.string.share_app_text, Build.APP_DOWNLOAD_URL);
		((TextView) findViewById(R.id.share_app_link)).setText(Build.APP_DOWNLOAD_URL);
		findViewById(R.id.share_app_sms).setOnClickListener(this);
		findViewById(R.id.share_app_email).setOnClickListener(this);
		findViewById(R.id.share_app_more).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// SENDTO with an empty smsto: address lets the user pick the recipient in the SMS app, and
		// sms_body carries the text.
		if (v.getId() == R.id.share_app_sms) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", mShareText);
		} else if (v.getId() == R.id.share_app_email) {
			// The mailto: scheme limits the apps offered to email apps.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, mShareText);
		} else {
			// Only the more button reaches this branch; it offers a chooser over every app that
			// accepts plain text.
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, mShareText);
			intent = Intent.createChooser(send, getString(R.string.popup_share));
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MarketLog.e(TAG, "share failed: " + e.toString());
		}
	}
}
