package com.belbefen.android.api;

import android.content.Context;

import com.belbefen.android.provider.EasiioProviderHelper;

import org.json.JSONObject;

/**
 * Sharing the user's mobile (IMS) line with other users.
 */
public class IMSShareAPI {

	/** Failure code reported when no reply was read. */
	private static final int SHARE_FAILED = 1;

	/**
	 * code: 0 shared (msg is then the user id of the one shared with), 1 failed, 2 no permission,
	 * 3 no such user, 4 already shared.
	 */
	public static void shareIMS(Context context, String mobileNumber, final IResponseListener listener) {
		FormRequest.send(EasiioURLs.getShareIMSUrl(),
				FormRequest.userParams(context,
						APIConstants.IMS_SHARE_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context)),
						APIConstants.IMS_SHARE_PARAM.MOBILE_NUMBER, mobileNumber),
				APIConstants.REQUES_TAG.IMS_SHARE_SHARE_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						String sharedWith = null;
						try {
							if (success) {
								sharedWith = new JSONObject(msg).getJSONObject("response").getString("message");
							}
						} catch (Exception e) {
						}
						if (listener != null) {
							listener.onResponseResult(success, code, sharedWith);
						}
					}
				}, SHARE_FAILED);
	}

	/** msg is the raw reply: {"response":{"results":[{mobile_number, share_time, user_shared}]}}. */
	public static void getShareIMSMmebers(Context context, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getShareIMSMembersUrl(),
				FormRequest.userParams(context,
						APIConstants.IMS_SHARE_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context))),
				APIConstants.REQUES_TAG.IMS_SHARE_GET_TAG, listener);
	}

	public static void deleteShareIMSMember(Context context, String userShared, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getDeleteShareIMSMemberUrl(),
				FormRequest.userParams(context, APIConstants.IMS_SHARE_PARAM.USER_SHARED, userShared),
				APIConstants.REQUES_TAG.IMS_SHARE_DELETE_TAG, listener);
	}
}
