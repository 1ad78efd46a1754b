/*
 * Fetches the signed-in user's SIP account and SIP codec list and stores them through UserInfoDAO
 * under a user id. That id is read before each request is queued, so a reply is stored for the
 * user who was current when the call was made, even if the current user changes before it arrives.
 */
package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belbefen.android.account.SipCodec;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.List;

/**
 * SIP account and codec provisioning for the signed-in user.
 */
public class ProvisionAPI {

	/** Saves the SIP account; success only when the reply held a full account and it was stored. */
	public static void syncProvision(final Context context, final IResponseListener listener) {
		final long userId = EasiioProviderHelper.getCurrentUserId(context);
		FormRequest.add(EasiioURLs.getSyncProvisionUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.NEW_GET_PROVISION_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						SipInfo sipInfo = UserInfoUtils.getProvisionInfo(context, response);
						// saveSipInfo runs only for a parsed account; code 0 means stored, 1 means
						// the reply was unusable or the save returned false.
						boolean saved = sipInfo != null && UserInfoDAO.saveSipInfo(context, sipInfo, userId);
						if (listener != null) {
							listener.onResponseResult(saved, saved ? 0 : 1, response);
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

	/** Replaces the stored codecs with the server's list; an empty list clears them. */
	public static void syncSipCodec(final Context context, final IResponseListener listener) {
		final long userId = EasiioProviderHelper.getCurrentUserId(context);
		FormRequest.send(EasiioURLs.getSyncSipCodecUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.NEW_GET_SIPCODEC_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// msg is null only after a Volley error; otherwise the body is parsed even
						// when its status was not "ok", so the parser's result, not send's flag,
						// decides success.
						List<SipCodec> codecs = msg == null ? null : UserInfoUtils.getSipCodecListByJSON(msg);
						if (codecs != null) {
							// An empty list clears the stored codecs, while null (no reply or
							// unreadable) leaves them as they were.
							if (codecs.isEmpty()) {
								UserInfoDAO.clearSipCodec(context, userId);
							} else {
								UserInfoDAO.saveSipCodec(context, codecs, userId);
							}
						}
						if (listener != null) {
							listener.onResponseResult(codecs != null, code, msg);
						}
					}
				});
	}
}
