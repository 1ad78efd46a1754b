package com.lanvazo.android.sip.client;

/**
 * SIP status constants of the client. The "extended" codes are the app's own reasons for a stack
 * that is off, beside the SIP status codes.
 */
public class EasiioSIP {

	public enum SipCode {
		PJSIP_SC_NO_LOGIN_STATUS_CODE_EXTENDED,
		PJSIP_SC_SIP_STACK_CREATION_FAILED_EXTENDED,
		PJSIP_SC_SIP_LIBS_LOADING_FAILED_EXTENDED,
		PJSIP_SC_NETWORK_DISCONNECTED_EXTENDED,
		PJSIP_SC_NETWORK_DISCONNECTED_UNKNOWN_EXTENDED,
		PJSIP_SC_NETWORK_CHANGED_EXTENDED,
		PJSIP_SC_UNKNOWN_STATUS_CODE_EXTENDED
	}
}
