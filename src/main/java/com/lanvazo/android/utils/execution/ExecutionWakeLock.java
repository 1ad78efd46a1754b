package com.lanvazo.android.utils.execution;

/**
 * Keeps the CPU awake while a CommandProcessor has commands to run. The tag names the holder.
 */
public interface ExecutionWakeLock {

	public void acquire(String tag);

	public void release(String tag);

	public void releaseAll();

	public boolean isHeld();
}
