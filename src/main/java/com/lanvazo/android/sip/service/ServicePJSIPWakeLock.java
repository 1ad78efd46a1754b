package com.lanvazo.android.sip.service;

import android.os.Build;
import android.os.PowerManager;

/**
 * The service's CPU lock for its command queue and stack callbacks: a second, independent counted
 * partial wake lock of the ServicePJSIPIncomingCallsLock kind, which also tells whether the
 * screen is on.
 */
public class ServicePJSIPWakeLock extends ServicePJSIPIncomingCallsLock {

	private PowerManager mPowerManager;

	public ServicePJSIPWakeLock(PowerManager powerManager) {
		super(powerManager);
		mPowerManager = powerManager;
	}

	@SuppressWarnings("deprecation")
	public boolean isScreenOn() {
		try {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? mPowerManager.isInteractive() : mPowerManager.isScreenOn();
		} catch (Throwable t) {
			return true;
		}
	}
}
