/*
 * Activity whose onCreate only calls the superclass and logs. It sets no layout.
 */
package com.belbefen.android.settings;

import android.app.Activity;
import android.os.Bundle;

import com.lanvazo.android.logging.MarketLog;

public class EnvironmentSettingsActivity extends Activity {

    private final static String TAG = "[EASIIO]EnvironmentSettingsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate...");
    }
}
