/*
 * Callback that reports a view change to its listener as a single int.
 */
package com.belbefen.android.utils;

public interface OnViewChangeListener {
	public abstract void OnViewChange(int view);
}
