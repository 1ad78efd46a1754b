package com.android.internal.telephony;

/**
 * The one method of the hidden telephony service the app calls (reached through
 * TelephonyManager.getITelephony by reflection).
 */
interface ITelephony {
    boolean endCall();
}
