/*
 * Routes the SIP service's remote callbacks to a SipClient. Each callback either posts a numbered
 * message to the client straight away, or first updates the client's call state and posts the
 * message only when that update returns true. getCallback always returns the single stub built for
 * this instance.
 */
package com.lanvazo.android.sip.client;

import android.os.RemoteException;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.EasiioMessage;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;
import com.lanvazo.android.utils.media.AudioState;

public class SipClientServiceCallback {
	
    private static final String TAG = "[EASIIO]SipClientServiceCallback";
	private SipClient m_sipClient = null;
	
	public SipClientServiceCallback( SipClient sipClient ){
		m_sipClient = sipClient;
	}

	
	/**
	 * The stub reads m_sipClient only when a callback arrives, after the constructor has already
	 * set it.
	 */
	private final IServicePJSIPCallback m_callback = new IServicePJSIPCallback.Stub() {

		@Override
		public void on_notify_call_state(int call_id, String callState,
				String statusText) throws RemoteException {
			// A call id of -1 names no call, so the client gets message 1003 with argument 1
			// instead of a per-call update.
			if (call_id == -1) {
                MarketLog.w(TAG, " on_notify_call_state: Send sf_synchronize_call_state");
				m_sipClient.sendMessage(1003,
						1, null);
			} else {
				if (m_sipClient.updateCurrentCallState(call_id, callState)) {
					m_sipClient.sendMessage(
							1002, 0, null);
				}
			}
		}

		@Override
		public void on_notify_new_message(EasiioMessage message)
				throws RemoteException {
		}
		
		@Override
		public void on_audio_route_changed(AudioState audioState){
			m_sipClient.sendMessage(
					1005, 0, audioState);
            MarketLog.w(TAG, "sf_update_call_state on_audio_route_changed():");
		}
		
		@Override
		public void on_update_call_control(){
			m_sipClient.sendMessage(
					1000, 0, null);
		}

		@Override
		public void on_nofity_conference_state(int conf_id, String callState,
				String statusText) throws RemoteException {
		}

		@Override
		public void on_hold_call() throws RemoteException {
			// Hold and unhold reuse message 1000 from on_update_call_control.
			if(m_sipClient.updateCurrentCallHold(true)){
				m_sipClient.sendMessage(1000, 0, null);
			}			
		}

		@Override
		public void on_unhold_call() throws RemoteException {
			if(m_sipClient.updateCurrentCallHold(false)){
				m_sipClient.sendMessage(1000, 0, null);
			}
		}
		
		@Override
		public void on_update_orientation(int orientation) throws RemoteException {
			// The orientation travels in the message's integer argument, not its object.
			m_sipClient.sendMessage(1011, orientation, null);
		}

		@Override
		public void on_update_call_info(){
			m_sipClient.syncCallInfo();
		}
	};

	public final IServicePJSIPCallback getCallback() {
		return m_callback;
	}

}
