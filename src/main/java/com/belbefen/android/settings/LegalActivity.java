/*
 * Shows a fixed layout and reports each resume and pause of the screen to StatService for page
 * statistics.
 */
package com.belbefen.android.settings;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.belbefen.android.R;

/**
 * The user agreement.
 */
public class LegalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal_layout);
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
}
