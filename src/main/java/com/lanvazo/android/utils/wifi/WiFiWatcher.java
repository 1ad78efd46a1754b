/*
 * Wraps a single high-performance Wi-Fi lock that is not reference-counted. startWatching and
 * stopWatching act only when the held state differs from the one requested, so repeated calls
 * change nothing. destroy releases the lock and drops it, after which every method does nothing.
 */
package com.lanvazo.android.utils.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lanvazo.android.logging.MarketLog;

/**
 * Holds a high-performance Wi-Fi lock while the SIP stack runs, so the radio does not sleep
 * through keep-alives and incoming INVITEs.
 */
public class WiFiWatcher {
	private static final String TAG = "[EASIIO]WiFiWatcher";

	private WifiManager.WifiLock mWifiLock;

	public WiFiWatcher(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
				// With reference counting off, one release frees the lock no matter how many
				// acquires came before it.
				mWifiLock.setReferenceCounted(false);
			}
		} catch (Throwable t) {
			// If creation fails, mWifiLock stays null and every later method becomes a no-op.
			MarketLog.e(TAG, "createWifiLock failed: " + t.toString());
		}
	}

	public synchronized void startWatching() {
		try {
			if (mWifiLock != null && !mWifiLock.isHeld()) {
				mWifiLock.acquire();
				MarketLog.i(TAG, "Wi-Fi lock acquired");
			}
		} catch (Throwable t) {
			MarketLog.e(TAG, "startWatching failed: " + t.toString());
		}
	}

	public synchronized void stopWatching() {
		try {
			if (mWifiLock != null && mWifiLock.isHeld()) {
				mWifiLock.release();
				MarketLog.i(TAG, "Wi-Fi lock released");
			}
		} catch (Throwable t) {
			MarketLog.e(TAG, "stopWatching failed: " + t.toString());
		}
	}

	public synchronized void destroy() {
		stopWatching();
		mWifiLock = null;
	}
}
