/*
 * Reads the active network from ConnectivityManager and reduces it to a NetworkState, a yes/no
 * availability check or text for logs. getNetworkState makes the one decision: no active network,
 * or one that is not connected, is NONE; Wi-Fi is WIFI; the five mobile types are MOBILE; any
 * other type is OTHER. The label methods turn connectivity and telephony type codes into names,
 * and unlisted codes come out as "UNKNOWN(n)".
 */
package com.belbefen.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state of the device, as the screens and the SIP service ask for it.
 */
public class NetworkUtils {

	public enum NetworkState {
		NONE, WIFI, MOBILE, OTHER
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * True when a network is connected, Wi-Fi or mobile data.
	 */
	public static boolean isEasiioAvailable(Context context) {
		// Any state but NONE counts, so a connected network of a type other than Wi-Fi or mobile
		// (state OTHER) also gives true.
		return getNetworkState(context) != NetworkState.NONE;
	}

	public static NetworkState getNetworkState(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network that is still connecting, or is disconnecting, counts as NONE here.
		if (info == null || !info.isConnected()) {
			return NetworkState.NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NetworkState.WIFI;
		// The mobile subtypes DUN, HIPRI, MMS and SUPL all map to MOBILE along with plain
		// TYPE_MOBILE.
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			return NetworkState.MOBILE;
		default:
			return NetworkState.OTHER;
		}
	}

	public static String getNetworkStatusAsString(Context context) {
		// Unlike getNetworkState, this tolerates a null context and reports it as "no active
		// network".
		NetworkInfo info = context == null ? null : getActiveNetworkInfo(context);
		if (info == null) {
			return "no active network";
		}
		// Example: "type=MOBILE/LTE state=CONNECTED detail=CONNECTED roaming=false extra=…"; the
		// "/subtype" part is added only when the subtype name is non-empty, so Wi-Fi usually shows
		// just "type=WIFI".
		return "type=" + getNetworkTypeLabel(info.getType())
				+ (info.getSubtypeName() != null && info.getSubtypeName().length() > 0 ? "/" + info.getSubtypeName() : "")
				+ " state=" + info.getState() + " detail=" + info.getDetailedState()
				+ " roaming=" + info.isRoaming() + " extra=" + info.getExtraInfo();
	}

	public static String getNetworkTypeLabel(int connectivityType) {
		switch (connectivityType) {
		case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
		case ConnectivityManager.TYPE_WIFI: return "WIFI";
		case ConnectivityManager.TYPE_MOBILE_MMS: return "MOBILE_MMS";
		case ConnectivityManager.TYPE_MOBILE_SUPL: return "MOBILE_SUPL";
		case ConnectivityManager.TYPE_MOBILE_DUN: return "MOBILE_DUN";
		case ConnectivityManager.TYPE_MOBILE_HIPRI: return "MOBILE_HIPRI";
		case ConnectivityManager.TYPE_WIMAX: return "WIMAX";
		case ConnectivityManager.TYPE_BLUETOOTH: return "BLUETOOTH";
		case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
		case ConnectivityManager.TYPE_VPN: return "VPN";
		default: return "UNKNOWN(" + connectivityType + ")";
		}
	}

	/**
	 * Takes TelephonyManager radio codes, not ConnectivityManager types; the two code sets are
	 * separate, so a code passed to the wrong method gets a wrong name or UNKNOWN.
	 */
	public static String getRadioNetworkTypeLabel(int telephonyNetworkType) {
		switch (telephonyNetworkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
		case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
		case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_NR: return "NR";
		default: return "UNKNOWN(" + telephonyNetworkType + ")";
		}
	}
}
