package com.belbefen.android.api;

import android.content.Context;

import com.belbefen.android.account.UserInfoUtils;

import java.util.Map;

/**
 * Server-placed calls: the server rings the callee and bridges the call, to the caller's phones
 * or into a conference room.
 */
public class CallControlAPI {

	/** 0 placed, 2 the callee (or caller) is offline, 1 or other values failed. */
	public interface OnMakeCallWithAllphoneCompleteListener {
		void onMakeCallWithAllphoneComplete(int status);
	}

	private static final int MAKE_CALL_SUCCESS = 0;
	private static final int MAKE_CALL_FAILED = 1;
	private static final int MAKE_CALL_OFFLINE = 2;

	public static void makeCallWhithAllphone(Context context, String userId, String toNumber,
			OnMakeCallWithAllphoneCompleteListener listener) {
		send(FormRequest.userParams(context,
				APIConstants.CUSTOM_PARAM.EASIIO_ID, userId,
				"call_number", UserInfoUtils.formatPhoneNumberInCallControl(context, toNumber)), listener);
	}

	/**
	 * confNumberAndGuest is the room's dial-in number and guest code joined by "x"; callee is a
	 * user id or a phone number.
	 */
	public static void makeCallWhithAllphone(Context context, boolean isConference, String callee,
			String confNumberAndGuest, String groupUUID, OnMakeCallWithAllphoneCompleteListener listener) {
		Map<String, String> params = FormRequest.userParams(context,
				"call_number", UserInfoUtils.formatConferenceCallNumber(context, callee),
				"is_conference", isConference ? "1" : "0",
				"conf_number", UserInfoUtils.formatConferenceDialinNumber(context, confNumberAndGuest),
				APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID);
		send(params, listener);
	}

	private static void send(Map<String, String> params, final OnMakeCallWithAllphoneCompleteListener listener) {
		FormRequest.send(EasiioURLs.getMakeCallUrl(), params, APIConstants.REQUES_TAG.MAKE_CALL_WITH_ALLPHONE_TAG,
				new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onMakeCallWithAllphoneComplete(success ? MAKE_CALL_SUCCESS : code);
						}
					}
				}, MAKE_CALL_FAILED);
	}
}
