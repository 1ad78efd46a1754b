/*
 * Runs the account calls on the app's Volley queue and turns each reply into what its caller
 * expects: a version and URL, parsed domains, a login result code, a success flag, or stored user
 * info. Domain lookup and login post only their own fields, while the other calls go through
 * FormRequest.userParams, which adds the stored user id and token. syncUserInfo and syncUserInfo2
 * read the current user id when the call is made, whereas newLogin reads it only when the reply
 * arrives. A Volley error becomes a fixed failure value for the listener, or only a log line in
 * syncUserInfo.
 */
package com.belbefen.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.account.UserJSONUtils;
import com.belbefen.android.domain.DomainBean;
import com.belbefen.android.domain.DomainDAO;
import com.belbefen.android.domain.DomainUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DeviceUtils;
import com.lanvazo.android.config.Build;
import com.lanvazo.android.logging.MarketLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Account calls: update check, domain lookup, login, user info, push token, suggestions, offline
 * forwarding and password change. Each listener is called exactly once; null listeners are allowed.
 */
public class UserInfoAPI {
	private static final String TAG = "[EASIIO]UserInfoAPI";

	/** newLogin results, as LoginScreenActivity.updateLoginStatus reads them. */
	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_FAILED_INVALID_ACCOUNT = 5;
	public static final int LOGIN_FAILED_NETWORK = 8;

	/**
	 * version 0 with a null url is reported both when no update is offered and on any failure.
	 */
	public interface OnCheckCompleteListener {
		void onCheckComplete(int version, String url);
	}

	/**
	 * list is null after a Volley error; a reply that did arrive passes through whatever
	 * parsDomainsJSON returns.
	 */
	public interface OnSyncDomainsListener {
		void onSyncDomains(List<DomainBean> list);
	}

	/**
	 * resultCode is always one of the three LOGIN_ constants above.
	 */
	public interface OnLoginCompleteListener {
		void onLoginComplete(int resultCode);
	}

	public interface OnSaveSuggestionListener {
		void onSaveSuggestionResult(boolean result);
	}

	/**
	 * ret is the server's code, or -1 without a reply; msg is the reply's message text or null.
	 */
	public interface OnResetPasswordCompleteListener {
		void onResetPasswordComplete(int ret, String msg);
	}

	/**
	 * Reads {"response":{"version":n,"url":path}}. On any failure the listener gets (0, null), so
	 * the login screen goes on to log in.
	 */
	public static void checkUpdatesAPI(Context context, final OnCheckCompleteListener listener) {
		StringRequest req = new StringRequest(Request.Method.GET, EasiioURLs.getCheckUpdatesUrl(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// These defaults hold unless an "ok" reply is read. If "version" is read
						// but "url" is missing, getString throws after version was assigned, so
						// the listener gets that version with a null url.
						int version = 0;
						String url = null;
						try {
							JSONObject json = new JSONObject(response).getJSONObject("response");
							// Any status other than "ok" is treated as no update.
							if ("ok".equals(json.getString("status"))) {
								version = json.getInt("version");
								url = json.getString("url");
							}
						} catch (Exception e) {
							MarketLog.e(TAG, "checkUpdatesAPI failed, e : " + e.toString());
						}
						if (listener != null) {
							listener.onCheckComplete(version, url);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onCheckComplete(0, null);
						}
					}
				});
		// The tag lets this request be cancelled with the queue's cancelAll for it.
		req.setTag(APIConstants.REQUES_TAG.GET_PBX_APP_UPDATES_TAG);
		EasiioApp.getQueue().add(req);
	}

	/**
	 * type: 0 user id, 1 e-mail, 2 phone number, 3 other. The listener gets the parsed domains, or
	 * null when the lookup failed.
	 */
	public static void syncDomains(Context context, String name, int type, final OnSyncDomainsListener listener) {
		// Uses plain params, not userParams: no user id or token is sent, only the name and the
		// numeric type.
		FormRequest.add(EasiioURLs.getSyncDomainsUrl(),
				FormRequest.params(APIConstants.CUSTOM_PARAM.USER_NAME, name, "type", String.valueOf(type)),
				APIConstants.REQUES_TAG.SYNC_DOMAINS_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<DomainBean> list = DomainUtils.parsDomainsJSON(response);
						if (listener != null) {
							listener.onSyncDomains(list);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onSyncDomains(null);
						}
					}
				});
	}

	/**
	 * Logs in on the current domain and stores the tokens for the current user. Reports
	 * LOGIN_SUCCESS, LOGIN_FAILED_INVALID_ACCOUNT when the server refuses the credentials (HTTP
	 * 400, 401 or 403) and LOGIN_FAILED_NETWORK otherwise.
	 */
	public static void newLogin(final Context context, final String userName, final String password,
			final OnLoginCompleteListener listener) {
		// Plain params again, so no stored token goes with the login form; the os type is sent as
		// its number.
		FormRequest.add(EasiioURLs.getLoginUrl(),
				FormRequest.params(APIConstants.CUSTOM_PARAM.USER_NAME, userName,
						"password", password,
						"grant_type", "password",
						APIConstants.CUSTOM_PARAM.OS_TYPE, String.valueOf(APIConstants.OS_TYPE.TYPE_ANDROID)),
				APIConstants.REQUES_TAG.NEW_LOGIN_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Starts as a network failure, so a 2xx reply that getLoginInfo cannot
						// turn into a UserInfo is also reported as LOGIN_FAILED_NETWORK, not as a
						// bad account.
						int result = LOGIN_FAILED_NETWORK;
						UserInfo info = UserInfoUtils.getLoginInfo(context, userName, password, response);
						if (info != null) {
							// Saved under the user id current when the reply arrives; DomainDAO
							// then records the successful login with the value 1.
							UserInfoDAO.saveUserInfo(context, info, EasiioProviderHelper.getCurrentUserId(context));
							DomainDAO.updateLoginHasSuccess(context, 1);
							result = LOGIN_SUCCESS;
						}
						if (listener != null) {
							listener.onLoginComplete(result);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int result = LOGIN_FAILED_NETWORK;
						// networkResponse is null for timeouts and lost connections, so those stay
						// network failures. For example, a 401 reply gives 5 and a 500 gives 8.
						if (error.networkResponse != null) {
							int status = error.networkResponse.statusCode;
							if (status == 400 || status == 401 || status == 403) {
								result = LOGIN_FAILED_INVALID_ACCOUNT;
							}
						}
						MarketLog.e(TAG, "newLogin failed, e : " + error.toString());
						if (listener != null) {
							listener.onLoginComplete(result);
						}
					}
				});
	}

	/**
	 * Fetches the user info and saves it with its codecs, blacklist and speed dial. code is 0 on
	 * success, 1 when the reply could not be saved, -1 without a reply.
	 */
	public static void syncUserInfo2(final Context context, final IResponseListener listener) {
		// Read before queuing so the reply is saved for the user current at the call, not at the
		// reply.
		final long userId = EasiioProviderHelper.getCurrentUserId(context);
		FormRequest.add(EasiioURLs.getSyncUserInfoUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.USER_INFO_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A false return from the parser becomes code 1, kept apart from the -1 of
						// a missing reply.
						boolean saved = UserJSONUtils.parseAndSaveUserInfoByJSON(context, userId, response);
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

	/** Refreshes the stored user info; the parser broadcasts ACTION_COMPLETE_SYNC_USER_INFO. */
	public static void syncUserInfo(final Context context) {
		final long userId = EasiioProviderHelper.getCurrentUserId(context);
		// A separate tag from syncUserInfo2, so each request can be cancelled without the other.
		FormRequest.add(EasiioURLs.getSyncUserInfoUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.USER_INFO_TAG2,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Uses UserInfoUtils, not the UserJSONUtils parser syncUserInfo2 uses, and
						// ignores its result.
						UserInfoUtils.parseAndSaveUserInfoByJSON(context, userId, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MarketLog.e(TAG, "syncUserInfo failed, e : " + error.toString());
					}
				});
	}

	public static void pushTokenIntoRedis(Context context, String registrationId, IResponseListener listener) {
		// The caller's registration id is sent with the platform number, the device id and the
		// user's id and token.
		FormRequest.send(EasiioURLs.getPushTokenIntoRedisUrl(), deviceParams(context, registrationId),
				APIConstants.REQUES_TAG.PUSH_TOKEN_INTO_REDIS_TAG, listener);
	}

	public static void deleteTokenFromRedis(Context context, IResponseListener listener) {
		// The registration id is taken from EasiioApp at call time rather than from the caller.
		FormRequest.send(EasiioURLs.getDeleteTokenFromRedisUrl(), deviceParams(context, EasiioApp.getJPushRegistrationId()),
				APIConstants.REQUES_TAG.DELETE_TOKEN_FROM_REDIS_TAG, listener);
	}

	/**
	 * Shared by the push and delete calls so both send the same keys; null values go as "" through
	 * FormRequest.params.
	 */
	private static Map<String, String> deviceParams(Context context, String registrationId) {
		return FormRequest.userParams(context,
				APIConstants.CUSTOM_PARAM.REGISTRATION_ID, registrationId,
				APIConstants.CUSTOM_PARAM.OS_TYPE, String.valueOf(APIConstants.OS_TYPE.TYPE_ANDROID),
				APIConstants.CUSTOM_PARAM.PHONE_MAC, DeviceUtils.getDeviceId());
	}

	public static void saveSuggestion(Context context, String userId, String orgId, String userName,
			String content, String contact, final OnSaveSuggestionListener listener) {
		// android.os.Build is written in full because the imported Build is the app's config
		// class, used below for APP_BRAND. Device info is the maker, model and release joined,
		// e.g. "maker model, Android 9".
		Map<String, String> params = FormRequest.userParams(context,
				APIConstants.SAVE_SUGGESTION_PARAMS.EASIIO_ID, userId,
				APIConstants.SAVE_SUGGESTION_PARAMS.USER_NAME, userName,
				APIConstants.SAVE_SUGGESTION_PARAMS.DEVICE_INFO,
				android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE,
				APIConstants.SAVE_SUGGESTION_PARAMS.ORG_ID, orgId,
				APIConstants.SAVE_SUGGESTION_PARAMS.CONTACT, contact,
				APIConstants.SAVE_SUGGESTION_PARAMS.APP_VERSION, DeviceUtils.getAppVersionName(),
				APIConstants.SAVE_SUGGESTION_PARAMS.APP_BRAND, String.valueOf(Build.APP_BRAND),
				APIConstants.SAVE_SUGGESTION_PARAMS.CONTENT, content);
		// Only the success flag reaches the caller; the code and body from send are dropped, and a
		// missing reply also gives false.
		FormRequest.send(EasiioURLs.getSaveSuggestionUrl(), params, APIConstants.REQUES_TAG.SAVE_SUGGESTION_TAG,
				new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onSaveSuggestionResult(success);
						}
					}
				});
	}

	/**
	 * value 1 turns forwarding to the shared mobile on while offline, 0 off. The server's code
	 * comes through as-is: 0 done, 2 not exist, 3 no IMS.
	 */
	public static void openOrCloseOfflineForward(Context context, int value, IResponseListener listener) {
		// send's result passes straight through; without a reply the code is -1, which is none of
		// the server's 0, 2 or 3.
		FormRequest.send(EasiioURLs.getOfflineForwardUrl(),
				FormRequest.userParams(context, APIConstants.CUSTOM_PARAM.FLAG, String.valueOf(value)),
				APIConstants.REQUES_TAG.FORWARD_OFFLINE_TAG, listener);
	}

	/**
	 * Reports the server's response.code as-is: 1 changed (or unchanged when both passwords are the
	 * same), 100 invalid new password, 101 wrong old password; -1 without a reply.
	 */
	public static void resetPassword(Context context, String userId, String oldPassword, String newPassword,
			final OnResetPasswordCompleteListener listener) {
		Map<String, String> params = FormRequest.userParams(context,
				APIConstants.RESET_PASSWORD_PARAMS.EASIIO_ID, userId,
				APIConstants.RESET_PASSWORD_PARAMS.OLD_PASS, oldPassword,
				APIConstants.RESET_PASSWORD_PARAMS.NEW_PASS, newPassword);
		FormRequest.send(EasiioURLs.getResetPasswordUrl(), params, APIConstants.REQUES_TAG.RESET_PASSWORD_TAG,
				new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// message stays null after a Volley error (msg null), for an unreadable
						// body, or when "message" is absent; optString with a null fallback keeps
						// a missing field null rather than "".
						String message = null;
						try {
							if (!TextUtils.isEmpty(msg)) {
								message = new JSONObject(msg).getJSONObject("response").optString("message", null);
							}
						} catch (Exception e) {
						}
						if (listener != null) {
							// The success flag is not passed on, so callers decide by code alone,
							// e.g. -1 when no reply was read.
							listener.onResetPasswordComplete(code, message);
						}
					}
				});
	}
}
