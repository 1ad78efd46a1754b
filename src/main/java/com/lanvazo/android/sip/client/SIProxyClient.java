package com.lanvazo.android.sip.client;

/**
 * The interface for the SIP proxy client
 * The client will receive notifications for registered subscriptions
 */

public interface SIProxyClient {
	/**
	 * Notification on service connection state change
	 */
	public void onServiceConnectionStateChange();
}
