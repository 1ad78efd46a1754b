/*
 * String keys and numeric codes shared by the SIP service: notification names such as onCallState,
 * the state strings reported with them, SIP response codes for registration and disconnect, and
 * the orientation values carried in onScreenOrientation.
 */
package com.lanvazo.android.sip.service;

public class SIPNotifyMessage {
	public static final String ON_REGISTER_STATUS = "onRegisterStatus";

	public static final String STATE_SEND_MESSAGE = "onMessageStatus";
	
	public static final String STATE_ON_MESSAGE = "onMessage";
	
	public static final String STATE_ON_INCOMING_CALL = "onIncomingCall";
	
	/** -------------- Call states ---------------*/
	public static final String CALL_STATE_ON_CALL_STATE = "onCallState";
	/**
	 * Call state strings; they are compared as text, so their case must be kept as written.
	 */
	public static final String CALL_STATE_INIT = "init";
	public static final String CALL_STATE_EARLY = "early";
	public static final String CALL_STATE_OUTGOING = "outgoing";
	public static final String CALL_STATE_INCOMING = "incoming";
	public static final String CALL_STATE_CONNECTING = "connecting";
	public static final String CALL_STATE_CONFIRMED = "confirmed";
	public static final String CALL_STATE_DISCONNECTED = "disconnected";
	
	/**
	 * Result values for a sent message: 0 means failure and 1 means success.
	 */
	public static final int MESSAGE_SEND_FAILED = 0;
	public static final int MESSAGE_SEND_SUCCESS = 1;
	
	
	
	public static final String VOIP_CALL_MISSED_REASON_BLACKLIST = "blacklist";
	public static final String VOIP_CALL_MISSED_REASON_DND = "DND";
	
	/**
	 * Registration failure codes, kept as plain ints so they can be compared directly with a
	 * reported status.
	 */
	public static final int REGISTER_ERROR_CODE_401 = 401;
	public static final int REGISTER_ERROR_CODE_408 = 408;
	public static final int REGISTER_ERROR_CODE_503 = 503;
	
	/** -------------- Disconnected Reason ---------------*/
	public static final int DISCONNECTED_SESSION_NOT_FOUND = 410;
	/**
	 * SIP response codes that may end a call.
	 */
	public static final int DISCONNECTED_BUSY = 486;
	public static final int DISCONNECTED_TEMPORARILY_UNAVAILABLE = 480;
	public static final int DISCONNECTED_CLOSE_VOIP = 606;
    public static final int DISCONNECTED_NOT_FOUND = 404;
 // end code is 603 (rejected by partner)
	public static final int CALL_RESULT_CODE_END_REJECT_BY_PARTY = 603;
	
	
    // screen orientation notification and its values
    public static final String ON_SCREEN_ORIENTATION = "onScreenOrientation";
    /**
     * Each orientation has both an int and a string form, for example 0 together with "portrait".
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final String ORIENTATION_PORTRAIT_STR = "portrait";
    public static final String ORIENTATION_LANDSCAPE_STR = "landscape";

    /**
     * Name of the notification used for user data.
     */
    public static final String ON_USER_DATA = "onUserData";
}
