/*
 * Wake lock that keeps the CPU running while incoming calls are handled. The lock is created on
 * first use and is not reference counted, so a single release frees it; the acquire count is kept
 * separately in mCounter, and the lock is released only when that count drops back to zero.
 */
package com.lanvazo.android.sip.service;

import android.os.PowerManager;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.utils.execution.ExecutionWakeLock;

/**
 * Partial wake lock for incoming calls. A single non reference counted wake lock is held
 * while the acquire counter is positive.
 *
 */
public class ServicePJSIPIncomingCallsLock implements ExecutionWakeLock {

	/** <code>LOG_TAG</code> value. */
	private static final String LOG_TAG = "[RC]IncomingCallsLock";
	
	/**
	 * A warning is logged once the count reaches 2, meaning a second acquire happened before the
	 * first was released.
	 */
	private static final int MAX_ACQUIRES_WHEN_WARN = 2;

    /**
     * Guards mCounter and mPartialWakeLock.
     */
    private Object _lock = new Object();

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mPartialWakeLock;
	private long  mCounter;

	public ServicePJSIPIncomingCallsLock(PowerManager powerManager) {
		mPowerManager = powerManager;
	}
	
	/********************************************************************
	 * Methods implementation 
	 ********************************************************************/

	@Override
	public void acquire(String tag /* not in use for now */ ) {
		synchronized (_lock) {
			try {
				if (mPartialWakeLock == null) {
					// The lock is created lazily on the first acquire. Turning off reference
					// counting means repeated acquire calls do not stack up at the platform level.
					mPartialWakeLock = mPowerManager.newWakeLock(
										PowerManager.PARTIAL_WAKE_LOCK, "RingCentral VoIP Incoming");
					mPartialWakeLock.setReferenceCounted(false);
				}
			} catch (Throwable t) {
				MarketLog.w(LOG_TAG, " acquire:newWakeLock:exception:" + t.toString());
				// If creating the lock fails, the method returns before mCounter is incremented,
				// so a failed acquire needs no release.
				return;
			}
			try {
				if (!mPartialWakeLock.isHeld()) {
					mPartialWakeLock.acquire();
				}
			} catch (Throwable t) {
				MarketLog.w(LOG_TAG, " acquire:acquire:exception:" + t.toString());
				return;
			}
			// For example, two acquire calls leave mCounter at 2 while the platform lock is held
			// once.
			mCounter++;
		}
		if (mCounter >= MAX_ACQUIRES_WHEN_WARN) {
			MarketLog.w(LOG_TAG, " acquire:limit:" + mCounter);
		}
	}

	@Override
	public void release(String tag /* not in use for now */) {
		synchronized (_lock) {
			boolean reallyReleased = false;
			mCounter--;
			// A release with no matching acquire, for example after releaseAll, is clamped back to
			// 0 instead of going negative.
			if (mCounter < 0) {
				MarketLog.w(LOG_TAG, " relase:negative counter:");
				mCounter = 0;
			}
			try {
				// Continuing the example, the first release brings mCounter to 1 and keeps the
				// lock; the second brings it to 0 and frees it.
				if (mCounter == 0 && mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
					reallyReleased = true;
					mPartialWakeLock.release();
				}	
			} catch (Throwable t) {
				MarketLog.w(LOG_TAG, " release:release:exception:" + t.toString());
				return;
			}
			if (reallyReleased) {
				MarketLog.d(LOG_TAG, "Released");
			}
		}
	}
	
	public long getLockCounter() {
		synchronized (_lock) {
			return mCounter;
		}
	}

	/**
	 * Resets the counter and releases the wake lock if it is held.
	 */
	@Override
	public void releaseAll() {
		synchronized (_lock) {
			if (mCounter > 0) {
				MarketLog.d(LOG_TAG, " releaseAll:counter is " + mCounter);
			}
			// The count is reset before the release is attempted, so it stays at 0 even if
			// releasing throws.
			mCounter = 0;
			try {
				if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
					mPartialWakeLock.release();
				}	
			} catch (Throwable t) {
				MarketLog.w(LOG_TAG, " releaseAll:release:exception:" + t.toString());
			}
		}
	}

	@Override
	public boolean isHeld() {
		synchronized (_lock) {
			try {
				// Returns false if the lock was never created or if the query throws.
				return mPartialWakeLock == null ? false : mPartialWakeLock.isHeld();
			} catch(Throwable t) {
			}
			return false;
		}
	}
}
