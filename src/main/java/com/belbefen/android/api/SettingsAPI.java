/*
 * Posts the user's setting changes as forms carrying the signed-in user's id and token, and
 * fetches the blacklist and speed dial lists into local storage. Changes go through
 * FormRequest.send, so their listeners get the reply's status and code, or (false, -1, null)
 * without a reply. The two fetches hand the raw body to a parser that stores the list, and success
 * comes from that parser's return code rather than the reply's status.
 */
package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belbefen.android.settings.blacklist.BlacklistUtils;
import com.belbefen.android.settings.speeddial.SpeedDialUtils;

import java.util.Map;

/**
 * Per-user settings kept on the server: blacklist, speed dial, do-not-disturb and the desk phone
 * bound to the account.
 */
public class SettingsAPI {

	/** phoneNumbers is a comma list. */
	public static void addBlacklistAPI(Context context, String phoneNumbers, IResponseListener listener) {
		// The comma list goes as one field; nothing here splits or checks it.
		FormRequest.send(EasiioURLs.getAddBlacklistUrl(),
				FormRequest.userParams(context, APIConstants.SETTINGS_PARAM.PHONE_NUMBERS, phoneNumbers),
				APIConstants.REQUES_TAG.BLACKLIST_ADD_TAG, listener);
	}

	/**
	 * Same field as the add call; only the URL and tag differ.
	 */
	public static void removeBlacklistAPI(Context context, String phoneNumbers, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getRemoveBlacklistUrl(),
				FormRequest.userParams(context, APIConstants.SETTINGS_PARAM.PHONE_NUMBERS, phoneNumbers),
				APIConstants.REQUES_TAG.BLACKLIST_REMOVE_TAG, listener);
	}

	/** Replaces the stored blacklist; code is the reply's code (2 for a list), -1 on failure. */
	public static void getBlacklistAPI(final Context context, final IResponseListener listener) {
		// Uses add rather than send, so the body reaches BlacklistUtils, which both stores the
		// list and yields the code, before the listener runs.
		FormRequest.add(EasiioURLs.getBlacklistUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.BLACKLIST_GET_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int code = BlacklistUtils.parseBlacklistAndSave(context, response);
						if (listener != null) {
							// Only -1 counts as failure, so any other parser code, such as 2 for a
							// list, is reported as success.
							listener.onResponseResult(code != -1, code, response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							// This -1 is the same value a parse failure gives, so callers cannot
							// tell a network error from a bad reply by code alone.
							listener.onResponseResult(false, FormRequest.NETWORK_ERROR, null);
						}
					}
				});
	}

	public static void addSpeedDialAPI(Context context, String shortNumber, String dialNumber,
			IResponseListener listener) {
		// Add, update and remove post the same two-field form from speedDialParams and differ only
		// in URL and tag.
		FormRequest.send(EasiioURLs.getAddSpeedDialUrl(), speedDialParams(context, shortNumber, dialNumber),
				APIConstants.REQUES_TAG.SPEED_DIAL_ADD_TAG, listener);
	}

	public static void updateSpeedDial(Context context, String shortNumber, String dialNumber,
			IResponseListener listener) {
		FormRequest.send(EasiioURLs.getUpdateSpeedDialUrl(), speedDialParams(context, shortNumber, dialNumber),
				APIConstants.REQUES_TAG.SPEED_DIAL_UPDATE_TAG, listener);
	}

	public static void removeSpeedDialAPI(Context context, String shortNumber, String dialNumber,
			IResponseListener listener) {
		FormRequest.send(EasiioURLs.getRemoveSpeedDialUrl(), speedDialParams(context, shortNumber, dialNumber),
				APIConstants.REQUES_TAG.SPEED_DIAL_REMOVE_TAG, listener);
	}

	private static Map<String, String> speedDialParams(Context context, String shortNumber,
			String dialNumber) {
		return FormRequest.userParams(context,
				APIConstants.SETTINGS_PARAM.SHORT_NUMBER, shortNumber,
				APIConstants.SETTINGS_PARAM.CALL_NUMBER, dialNumber);
	}

	/** Replaces the stored speed dial list; code is the reply's code (2 for a list), -1 on failure. */
	public static void getSpeedDialAPI(final Context context, final IResponseListener listener) {
		FormRequest.add(EasiioURLs.getSpeedDialUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.SPEED_DIAL_GET_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Mirrors the blacklist fetch: the parser stores the list and returns the
						// code, -1 on failure.
						int code = SpeedDialUtils.parseSpeedDialAndSave(context, response);
						if (listener != null) {
							listener.onResponseResult(code != -1, code, response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onResponseResult(false, FormRequest.NETWORK_ERROR, null);
						}
					}
				});
	}

	/** status: 0 off, 1 on the app, 2 on the desk device, 3 on both. */
	public static void updateDNDAPI(Context context, int status, IResponseListener listener) {
		// The status is posted as its decimal text, e.g. 3 as "3"; no range check is made here, so
		// values outside 0 to 3 reach the server unchanged.
		FormRequest.send(EasiioURLs.getUpdateDNDUrl(),
				FormRequest.userParams(context, APIConstants.CUSTOM_PARAM.FLAG, String.valueOf(status)),
				APIConstants.REQUES_TAG.DND_UPDATE_TAG, listener);
	}

	/** Binds the desk phone read from its QR code to the account. */
	public static void bindSVP3300(Context context, String phoneMac, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getBindSVP3300Url(),
				FormRequest.userParams(context, APIConstants.CUSTOM_PARAM.PHONE_MAC, phoneMac),
				APIConstants.REQUES_TAG.BIND_SVP3300_TAG, listener);
	}

	public static void unBindSVP3300(Context context, IResponseListener listener) {
		// Sends no phone identifier, only the user's id and token.
		FormRequest.send(EasiioURLs.getUnBindSVP3300Url(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.UNBIND_SVP3300_TAG, listener);
	}
}
