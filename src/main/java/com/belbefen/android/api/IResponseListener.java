package com.belbefen.android.api;

/**
 * Result of a server call. What code and msg mean depends on the call that reports them.
 */
public interface IResponseListener {
	void onResponseResult(boolean success, int code, String msg);
}
