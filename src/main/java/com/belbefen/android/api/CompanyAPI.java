/*
 * Talks to the company directory, presence and friend endpoints and stores what they return. Each
 * public method builds the logged-in user's parameters with FormRequest.userParams and sends them
 * under its own request tag. In the callback it parses the reply, saves the result through the
 * matching DAO or provider helper, and broadcasts an intent so listening screens reload. Most
 * calls use FormRequest.send, whose listener sees a success flag, a code and the message;
 * getCompanyUserInfo uses FormRequest.add and passes the raw reply on. Any listener argument may
 * be null.
 */
package com.belbefen.android.api;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsUtils;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.contacts.friends.FriendsJsonUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.lanvazo.android.logging.MarketLog;

import java.util.List;

/**
 * Company directory, presence, friends and friend search.
 */
public class CompanyAPI {
	private static final String TAG = "[EASIIO]CompanyAPI";

	public interface OnGetCompanyUserInfoListener {
		void onGetCompanyUserInfo(String info);
	}

	/**
	 * add echoes which operation ran, so one listener can serve both addNewFriendUser and
	 * deleteFriendUser.
	 */
	public interface OnControlFriendUserListener {
		void onControlFriendUserResult(boolean add, boolean result);
	}

	public interface OnGetCompanyFriendUserListener {
		void onGetCompanyFriendUser(boolean result);
	}

	/**
	 * Syncs the company directory from the stored update time. An unchanged directory (code 1)
	 * counts as success; a new one is saved and its update time stored. On success
	 * ACTION_COMPLETE_SYNC_COMPANY_USER is broadcast.
	 */
	public static void syncCompanyUser2(final Context context, final IResponseListener listener) {
		// The stored update time is sent so the server can answer code 1 when nothing has changed
		// since then.
		String updateTime = EasiioProviderHelper.getContactsUpdateTime(context);
		FormRequest.send(EasiioURLs.getSyncCompanyUserUrl(),
				FormRequest.userParams(context,
						APIConstants.CUSTOM_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context)),
						"update_time", updateTime),
				APIConstants.REQUES_TAG.COMPANY_SYNC_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// A successful reply with code 1 needs no parsing; any other successful
						// code is treated as a new directory.
						boolean synced = success && code == 1;
						if (success && !synced) {
							// The parse returns the directory's new update time, or null when it
							// failed. On null the old time is kept, so the next sync asks from the
							// same point again.
							String newTime = CompanyUtils.parseCompanyUserJSONAndSave(context, msg);
							if (newTime != null) {
								EasiioProviderHelper.updateContactsUpdateTime(context, newTime);
								synced = true;
							}
						}
						if (synced) {
							context.sendBroadcast(new Intent(EasiioConstants.ACTION_COMPLETE_SYNC_COMPANY_USER));
						}
						if (listener != null) {
							// The listener gets synced, not the raw success flag. For example, a
							// successful reply with code 0 whose parse returns null reports false,
							// with that code and message.
							listener.onResponseResult(synced, code, msg);
						}
					}
				});
	}

	/** Refreshes the presence map and broadcasts ACTION_UPDATE_CONTACT_STATUS. */
	public static void syncCompanyUserStatus(final Context context) {
		// There is no listener: a failed request changes nothing and sends no broadcast.
		FormRequest.send(EasiioURLs.getSyncCompanyUserStatusUrl(),
				FormRequest.userParams(context,
						APIConstants.CUSTOM_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context))),
				APIConstants.REQUES_TAG.COMPANY_SYNC_STATUS_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (success) {
							CompanyUtils.parseCompanyContactStatusAndSave(context, msg);
							context.sendBroadcast(new Intent(EasiioConstants.ACTION_UPDATE_CONTACT_STATUS));
						}
					}
				});
	}

	/** The listener gets the raw reply ({"response":{"contact":{...}}}), or null without one. */
	public static void getCompanyUserInfo(Context context, long userId, int contactId,
			final OnGetCompanyUserInfoListener listener) {
		// FormRequest.add skips the success and code handling, so any reply body reaches the
		// listener unparsed; only a Volley error gives null.
		FormRequest.add(EasiioURLs.getCompanyUserInfoUrl(),
				FormRequest.userParams(context,
						APIConstants.CUSTOM_PARAM.EASIIO_ID, String.valueOf(userId),
						APIConstants.CUSTOM_PARAM.USER_ID, String.valueOf(contactId)),
				APIConstants.REQUES_TAG.GET_COMPANY_USER_INFO_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (listener != null) {
							listener.onGetCompanyUserInfo(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MarketLog.e(TAG, "getCompanyUserInfo failed, e : " + error.toString());
						if (listener != null) {
							listener.onGetCompanyUserInfo(null);
						}
					}
				});
	}

	/** easiioIds and names are comma lists paired by position. */
	public static void addNewFriendUser(Context context, String easiioIds, String names,
			final OnControlFriendUserListener listener) {
		controlFriendUser(context, true, easiioIds, names, listener);
	}

	public static void deleteFriendUser(Context context, String easiioId, String name,
			final OnControlFriendUserListener listener) {
		controlFriendUser(context, false, easiioId, name, listener);
	}

	/**
	 * One request shape serves both operations: add picks the URL and the request tag. The
	 * listener learns only whether the request succeeded, not what happened to each id in the
	 * list.
	 */
	private static void controlFriendUser(Context context, final boolean add, String easiioIds, String names,
			final OnControlFriendUserListener listener) {
		FormRequest.send(add ? EasiioURLs.getAddFriendUserUrl() : EasiioURLs.getDeleteFriendUserUrl(),
				FormRequest.userParams(context,
						APIConstants.COMPANY_CONTACTS_PARAMS.FRIEND_EASIIO_ID, easiioIds,
						APIConstants.COMPANY_CONTACTS_PARAMS.FRIEND_NAME, names),
				add ? APIConstants.REQUES_TAG.ADD_COMPANY_CONTACTS_FRIEND_TAG
						: APIConstants.REQUES_TAG.DELETE_COMPANY_CONTACTS_FRIEND_TAG,
				new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onControlFriendUserResult(add, success);
						}
					}
				});
	}

	/** Replaces the stored friends with the server's list and broadcasts ACTION_UPDATE_FRIENDS_CONTACTS. */
	public static void syncCompanyFriendUser(final Context context, final OnGetCompanyFriendUserListener listener) {
		FormRequest.send(EasiioURLs.getSyncFriendUserUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.GET_COMPANY_CONTACTS_FRIEND_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// friends is null when the request failed or the reply could not be turned
						// into a list.
						List<FriendBean> friends = success ? FriendsJsonUtils.getFriendsList(context, msg) : null;
						// saved needs both a list and a successful store, and it decides both the
						// broadcast and the listener's result.
						boolean saved = friends != null && FriendsDAO.saveFriends(context, friends);
						if (saved) {
							context.sendBroadcast(new Intent(EasiioConstants.ACTION_UPDATE_FRIENDS_CONTACTS));
						}
						if (listener != null) {
							listener.onGetCompanyFriendUser(saved);
						}
					}
				});
	}

	/**
	 * Asks which of the numbers (a comma list) belong to registered users and stores those as
	 * Easiio friends.
	 */
	public static void searchEasiioFriends(final Context context, String numbers, final IResponseListener listener) {
		FormRequest.send(EasiioURLs.getSearchEasiioFriendsUrl(),
				FormRequest.userParams(context,
						APIConstants.SEARCH_FRIENDS_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context)),
						APIConstants.SEARCH_FRIENDS_PARAM.NUMBERS, numbers),
				APIConstants.REQUES_TAG.SEARCH_FRIENDS_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// The listener's result reports whether the reply parsed into a list, not
						// whether the save below worked.
						List<EasiioFriendBean> found = success
								? EasiioFriendsUtils.parseEasiioFriendsResponse(context, msg) : null;
						if (found != null) {
							// The id is read when the reply arrives, so the friends are stored
							// under whoever is logged in at that moment, not when the request was
							// made.
							EasiioFriendsDAO.saveEasiioFriendsList(context,
									EasiioProviderHelper.getCurrentUserId(context), found);
						}
						if (listener != null) {
							listener.onResponseResult(found != null, code, msg);
						}
					}
				});
	}

	/** The same search, for callers that don't wait for its result. */
	public static void searchEasiioFriendsAsync(Context context, String numbers) {
		// A null listener is allowed because the callback checks for it before calling.
		searchEasiioFriends(context, numbers, null);
	}
}
