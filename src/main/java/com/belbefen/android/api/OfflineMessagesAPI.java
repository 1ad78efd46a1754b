/*
 * Asks the server for the messages it kept for the user and passes the reply body to
 * MessagesUtils.saveOfflineMessages. One path blocks over the shared HttpClient and the other is
 * queued on the app's Volley queue. Both post the same form from params: the user id comes from
 * the stored account, the access token from the caller.
 */
package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belbefen.android.messages.MessagesUtils;
import com.lanvazo.android.logging.MarketLog;

import java.util.Map;

/**
 * Fetches (and so empties) the messages the server kept for the user while it was away.
 */
public class OfflineMessagesAPI {
	private static final String TAG = "[EASIIO]OfflineMessagesAPI";

	/** Blocking: for background threads. True when the messages were fetched and handed on. */
	public static boolean getOfflineMessages(Context context, String accessToken) {
		String body = FormRequest.postAndWait(EasiioURLs.getOfflineMessagesUrl(), params(context, accessToken));
		// postAndWait gives null both for a non-200 status and for any exception, so a server
		// error and a dropped connection both end here with nothing saved.
		if (body == null) {
			return false;
		}
		MessagesUtils.saveOfflineMessages(context, body);
		return true;
	}

	public static void syncOfflineMessages(final Context context, String accessToken) {
		FormRequest.add(EasiioURLs.getOfflineMessagesUrl(), params(context, accessToken),
				APIConstants.REQUES_TAG.GET_OFFLINE_MESSAGE_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MessagesUtils.saveOfflineMessages(context, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// No listener exists on this path, so a failed sync shows only in the log.
						MarketLog.e(TAG, "syncOfflineMessages failed, e : " + error.toString());
					}
				});
	}

	private static Map<String, String> params(Context context, String accessToken) {
		Map<String, String> params = FormRequest.userParams(context);
		// Overwrites the stored token that userParams put in, so the caller's token is the one
		// sent.
		params.put("access_token", accessToken == null ? "" : accessToken);
		return params;
	}
}
