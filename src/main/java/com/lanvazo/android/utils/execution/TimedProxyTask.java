package com.lanvazo.android.utils.execution;

import com.lanvazo.android.logging.MarketLog;

/**
 * One-shot task with the execute() contract of TimedSIProxyTask, without its wait for the SIP
 * service: execute() starts this thread, which runs doTask(), and waits at most the timeout for
 * it. After a timeout the task still runs if runEvenIfTimedOut was given.
 */
public abstract class TimedProxyTask extends Thread {
	public static final int PENDING = 0;
	public static final int TIMEOUT = 1;
	public static final int COMPLETED = 2;
	public static final int FAILED = 3;

	private static final String TAG = "[EASIIO]TimedProxyTask";

	private final Object mLock = new Object();
	private final String mName;
	private volatile int mState = PENDING;
	private volatile boolean mRunEvenIfTimedOut = false;

	public TimedProxyTask(String taskName) {
		super((null == taskName) ? "NONAME" : taskName);
		mName = (null == taskName) ? "NONAME" : taskName;
	}

	public String getTaskName() {
		return mName;
	}

	/**
	 * Returns TIMEOUT, COMPLETED or FAILED. A timeout of 0 waits until the task ends.
	 */
	public int execute(long timeout, boolean runEvenIfTimedOut) {
		if (timeout < 0) {
			throw new IllegalArgumentException(TAG + ":" + mName + ":execute:negative timeout.");
		}
		synchronized (mLock) {
			if (mState != PENDING) {
				throw new IllegalStateException(TAG + ":" + mName + ":execute:invalid state.");
			}
			mRunEvenIfTimedOut = runEvenIfTimedOut;
			start();
			try {
				mLock.wait(timeout);
			} catch (InterruptedException ignored) {
			}
			if (mState == PENDING) {
				MarketLog.w(TAG, mName + ":execute:timeout expired");
				mState = TIMEOUT;
			}
			return mState;
		}
	}

	@Override
	public void run() {
		synchronized (mLock) {
			if (mState == TIMEOUT && !mRunEvenIfTimedOut) {
				MarketLog.i(TAG, mName + ":run:ignore execution as expired");
				return;
			}
		}
		int result = COMPLETED;
		try {
			doTask();
		} catch (Throwable t) {
			MarketLog.e(TAG, mName + ":doTask:error:", t);
			result = FAILED;
		}
		synchronized (mLock) {
			if (mState == PENDING) {
				mState = result;
			}
			mLock.notifyAll();
		}
	}

	public abstract void doTask();
}
