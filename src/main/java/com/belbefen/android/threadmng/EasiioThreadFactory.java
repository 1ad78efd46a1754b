/*
 * Names and prioritises the threads of an executor pool. Each new thread is named with the
 * configured prefix, a dash and a per-factory counter, and it applies the configured Android
 * thread priority to itself when it starts running.
 */
package com.belbefen.android.threadmng;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class EasiioThreadFactory implements ThreadFactory{

	private AtomicInteger mNumber = new AtomicInteger();
	
	private String mThreadName;
	private int mPriority;
	
	public EasiioThreadFactory(String threadname, int priority){
		mThreadName = threadname;
		mPriority = priority;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		// The counter starts at 0, so the threads of a factory named "X" come out as X-0, X-1 and
		// so on; getAndIncrement keeps the numbers unique when pools create threads concurrently.
		Thread easiioThread = new Thread(r, mThreadName + '-' + mNumber.getAndIncrement())
		{
            @Override
            public void run() {
                // The priority is set from inside run() because Process.setThreadPriority acts on
                // the calling thread, which is only the new thread once it is running.
                android.os.Process.setThreadPriority(mPriority);
                super.run();
            }
        };
		
		return easiioThread;
	}

}
