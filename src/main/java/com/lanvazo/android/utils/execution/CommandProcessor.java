package com.lanvazo.android.utils.execution;

import android.os.Process;
import android.os.SystemClock;

import com.lanvazo.android.logging.MarketLog;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs commands one after another, in the order given, on one worker thread of the given
 * priority. The wake lock is held from execute() until the command has run, and a command that
 * throws does not stop the worker.
 */
public class CommandProcessor {

	private static final String TAG = "[EASIIO]CommandProcessor";

	private static final AtomicInteger sLastCommandId = new AtomicInteger();

	/**
	 * One unit of work. The limits of the three-argument constructor are the longest expected run
	 * and the longest expected time from execute() to the end of the run; a command over either
	 * is reported in the log.
	 */
	public static abstract class Command implements Runnable {
		private final String mName;
		private final long mMaxExecutionTime;
		private final long mMaxTotalTime;
		private int mId;
		private long mEnqueuedAt;

		public Command(String name) {
			this(name, 0, 0);
		}

		public Command(String name, long maxExecutionTime, long maxTotalTime) {
			mName = (name == null) ? "NONAME" : name;
			mMaxExecutionTime = maxExecutionTime;
			mMaxTotalTime = maxTotalTime;
		}

		public String getName() {
			return mName;
		}
	}

	private final String mName;
	private final ExecutionWakeLock mWakeLock;
	private final LinkedList<Command> mQueue = new LinkedList<Command>();
	private volatile int mIdUnderExecution = 0;
	private boolean mDestroyed = false;

	public CommandProcessor(String name, final int threadPriority, ExecutionWakeLock wakeLock) {
		mName = name;
		mWakeLock = wakeLock;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Process.setThreadPriority(threadPriority);
				} catch (Throwable t) {
					MarketLog.w(TAG, mName + ":setThreadPriority:" + t.toString());
				}
				loop();
			}
		}, name);
		worker.setDaemon(true);
		worker.start();
	}

	public void execute(Command cmd) {
		if (cmd == null) {
			return;
		}
		synchronized (mQueue) {
			if (mDestroyed) {
				MarketLog.w(TAG, mName + ":execute:destroyed, ignore " + cmd.getName());
				return;
			}
			cmd.mId = sLastCommandId.incrementAndGet();
			cmd.mEnqueuedAt = SystemClock.elapsedRealtime();
			acquire(cmd);
			mQueue.addLast(cmd);
			mQueue.notifyAll();
		}
	}

	/**
	 * Ends the worker once it is idle. With false the commands already queued still run first;
	 * with true they are dropped. It does not wait for the worker, so a command may call it.
	 */
	public void destroy(boolean dropQueued) {
		synchronized (mQueue) {
			mDestroyed = true;
			if (dropQueued) {
				while (!mQueue.isEmpty()) {
					release(mQueue.removeFirst());
				}
			}
			mQueue.notifyAll();
		}
	}

	public int getNumberOfEnqueuedCommands() {
		synchronized (mQueue) {
			return mQueue.size();
		}
	}

	/**
	 * The id of the running command, or 0 when the worker is idle.
	 */
	public int getCommandIdUnderExecution() {
		return mIdUnderExecution;
	}

	private void loop() {
		while (true) {
			Command cmd;
			synchronized (mQueue) {
				while (mQueue.isEmpty() && !mDestroyed) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
					}
				}
				if (mQueue.isEmpty()) {
					return;
				}
				cmd = mQueue.removeFirst();
				mIdUnderExecution = cmd.mId;
			}
			long start = SystemClock.elapsedRealtime();
			try {
				cmd.run();
			} catch (Throwable t) {
				MarketLog.e(TAG, mName + ":" + cmd.getName() + ":error:", t);
			} finally {
				mIdUnderExecution = 0;
				release(cmd);
			}
			long end = SystemClock.elapsedRealtime();
			if ((cmd.mMaxExecutionTime > 0 && end - start > cmd.mMaxExecutionTime)
					|| (cmd.mMaxTotalTime > 0 && end - cmd.mEnqueuedAt > cmd.mMaxTotalTime)) {
				MarketLog.w(TAG, mName + ":" + cmd.getName() + " took " + (end - start) + " ms, "
						+ (end - cmd.mEnqueuedAt) + " ms since queued");
			}
		}
	}

	private void acquire(Command cmd) {
		if (mWakeLock != null) {
			mWakeLock.acquire(cmd.getName());
		}
	}

	private void release(Command cmd) {
		if (mWakeLock != null) {
			mWakeLock.release(cmd.getName());
		}
	}
}
