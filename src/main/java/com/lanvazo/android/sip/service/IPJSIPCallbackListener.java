/*
 * Event callbacks for a local listener: call state, new message, hold and unhold, call info, call
 * control and orientation.
 */
package com.lanvazo.android.sip.service;

public interface IPJSIPCallbackListener {
	
	public void on_notify_call_state(final int easiCallId, final String callState, final String resultCode);
	
	public void on_notify_new_message(EasiioMessage message);
	
	public void on_hold_call();
	public void on_unhold_call();
	public void on_update_call_info();
	public void on_update_call_control();
	public void on_update_orientation(int orientation);
}
