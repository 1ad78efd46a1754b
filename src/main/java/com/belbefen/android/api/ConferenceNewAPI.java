/*
 * Wraps two server families for conferences. Directory calls (rooms, members, group messages,
 * sync) build user parameters with FormRequest.userParams and go through FormRequest.send or
 * FormRequest.add. Sync writes the parsed conference and its members into ConferenceDAO, and also
 * into MessagesDAO when a received message triggered it. Room-control calls on a running room send
 * only the access token and server conference name from roomParams, then read the reply's "errno"
 * through errno(): 0 means success and -1 means there was no readable reply. Two of these calls
 * block on FormRequest.postAndWait.
 */
package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.ConferenceMember;
import com.belbefen.android.conference.ConferenceUtils;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.lanvazo.android.logging.MarketLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conferences and group chats: rooms, members, messages to the group and control of a running room.
 */
public class ConferenceNewAPI {
	private static final String TAG = "[EASIIO]ConferenceNewAPI";

	public interface OnAddConferenceMemberListener {
		void onAddConferenceMemberResponse(boolean result);
	}

	public interface OnConferenceGetProvisionListener {
		void onConferenceGetProvisionResponse(String json);
	}

	public interface OnCreateNewConferenceListener {
		void onCreateNewConferenceResponse(String response);
	}

	public interface OnDeleteConferenceListener {
		void onDeleteConferenceResponse(boolean result);
	}

	public interface OnDeleteConferenceWithTokenListener {
		void onDeleteConferenceWithToken(boolean result);
	}

	/**
	 * Two callbacks share one interface. getConferenceDetailWithToken calls only
	 * onGetConfDetailWithToken, and getConferenceOnlineMemberWithToken calls only
	 * onGetConfOnlineMember, so an implementer used for one can leave the other empty.
	 */
	public interface OnGetConfDetailWithTokenListener {
		void onGetConfOnlineMember(List<String> list);

		void onGetConfDetailWithToken(int responseCode);
	}

	public interface OnSendGroupMessageResponseListener {
		void onSendGroupMessageResponse(boolean result);
	}

	public interface OnUpdateConferenceListener {
		void onUpdateConferenceResponse(boolean result);
	}

	public interface OnConferenceSyncResponseListener {
		void onConferenceSyncResponse(boolean result);
	}

	public interface OnConferenceDeleteMemberListener {
		void onConferenceDeleteMemberResponse(boolean result);
	}

	/** errno of a room-control reply when it could not be read. */
	private static final int ERRNO_UNREADABLE = -1;

	/** Allocates a room; the listener gets the raw {"conference":{...}} reply, or null. */
	public static void getConferenceProvision(Context context, final OnConferenceGetProvisionListener listener) {
		// FormRequest.add passes any reply body through unparsed and only a Volley error yields
		// null, so the listener must still check the JSON itself.
		FormRequest.add(EasiioURLs.getConferenceProvisionUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.CONFERENCE_GET_PROVISION_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (listener != null) {
							listener.onConferenceGetProvisionResponse(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onConferenceGetProvisionResponse(null);
						}
					}
				});
	}

	/** The listener gets the reply when the server stored the conference, else null. */
	public static void createNewConference(Context context, ConferenceBean bean,
			final OnCreateNewConferenceListener listener) {
		// Create and update send the same full parameter set from conferenceParams, so every bean
		// field is sent as it stands, on update too.
		FormRequest.send(EasiioURLs.getCreateConferenceUrl(), conferenceParams(context, bean),
				APIConstants.REQUES_TAG.CONFERENCE_CREATE_NEW_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							// The reply text is passed only on success, so a non-null value means
							// the server stored the conference.
							listener.onCreateNewConferenceResponse(success ? msg : null);
						}
					}
				});
	}

	public static void updateConference(Context context, ConferenceBean bean, final OnUpdateConferenceListener listener) {
		FormRequest.send(EasiioURLs.getUpdateConferenceUrl(), conferenceParams(context, bean),
				APIConstants.REQUES_TAG.CONFERENCE_UPDATE_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onUpdateConferenceResponse(success);
						}
					}
				});
	}

	/**
	 * Used by both create and update. Non-string values are sent as strings: is_group_chat true
	 * becomes "1" and false becomes "0", and recurring goes through String.valueOf.
	 */
	private static Map<String, String> conferenceParams(Context context, ConferenceBean bean) {
		return FormRequest.userParams(context,
				APIConstants.CONFERENCE_API_PARAMS.CONF_ID, bean.conf_id,
				APIConstants.CONFERENCE_API_PARAMS.CONF_NAME, bean.conf_name,
				APIConstants.CONFERENCE_API_PARAMS.SERVER_CONF_NAME, bean.server_conf_name,
				APIConstants.CONFERENCE_API_PARAMS.HOST_ACCESS, bean.host_access,
				APIConstants.CONFERENCE_API_PARAMS.GUEST_ACCESS, bean.guest_access,
				APIConstants.CONFERENCE_API_PARAMS.DIALIN_NUMBER, bean.dialin_number,
				APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, bean.group_uuid,
				APIConstants.CONFERENCE_API_PARAMS.TYPE, bean.type,
				APIConstants.CONFERENCE_API_PARAMS.PASSWORD, bean.password,
				APIConstants.CONFERENCE_API_PARAMS.RECURRING, String.valueOf(bean.recurring),
				APIConstants.CONFERENCE_API_PARAMS.IS_GROUP_CHAT, bean.is_group_chat ? "1" : "0");
	}

	public static void deleteConference(Context context, String groupUUID, final OnDeleteConferenceListener listener) {
		FormRequest.send(EasiioURLs.getDeleteConferenceUrl(),
				FormRequest.userParams(context, APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID),
				APIConstants.REQUES_TAG.CONFERENCE_DELETE_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onDeleteConferenceResponse(success);
						}
					}
				});
	}

	public static void addConferenceMembers(Context context, String groupUUID, List<ConferenceMember> members,
			IResponseListener listener) {
		// A null data string is replaced by "[]", so the server always receives a JSON array,
		// empty when no member data was built.
		String data = ConferenceUtils.getConferenceMembersData(groupUUID, members);
		FormRequest.send(EasiioURLs.getAddConferenceMembersUrl(),
				FormRequest.userParams(context,
						APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID,
						APIConstants.CONFERENCE_API_PARAMS.DATA, data == null ? "[]" : data),
				APIConstants.REQUES_TAG.CONFERENCE_ADD_NEW_MEMBERS_TAG, listener);
	}

	public static void deleteConferenceMembers(Context context, String groupUUID, List<ConferenceMember> members,
			IResponseListener listener) {
		// Removal uses its own serializer with the same "[]" fallback; the caller's
		// IResponseListener receives the send result directly.
		String data = ConferenceUtils.getConferenceMembersDataForDelete(groupUUID, members);
		FormRequest.send(EasiioURLs.getDeleteConferenceMembersUrl(),
				FormRequest.userParams(context,
						APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID,
						APIConstants.CONFERENCE_API_PARAMS.DATA, data == null ? "[]" : data),
				APIConstants.REQUES_TAG.CONFERENCE_DELETE_MEMBERS_TAG, listener);
	}

	/** easiioId is the member added (a user id or a phone number). */
	public static void addSingleConferenceMember(Context context, String groupUUID, String easiioId,
			String displayName, String phoneNumber, String email, final OnAddConferenceMemberListener listener) {
		Map<String, String> params = FormRequest.userParams(context,
				APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID,
				APIConstants.CONFERENCE_API_PARAMS.DISPLAY_NAME, displayName,
				APIConstants.CONFERENCE_API_PARAMS.PHONE_NUMBER, phoneNumber,
				APIConstants.CONFERENCE_API_PARAMS.EMAIL, email);
		// The id is added with put after userParams, and a null id becomes "", so the key is
		// always present in the form.
		params.put(APIConstants.CONFERENCE_API_PARAMS.EASIIO_ID, easiioId == null ? "" : easiioId);
		FormRequest.send(EasiioURLs.getAddSingleConferenceMemberUrl(), params,
				APIConstants.REQUES_TAG.CONFERENCE_ADD_NEW_MEMBER_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onAddConferenceMemberResponse(success);
						}
					}
				});
	}

	/** easiioId is the member removed; a member leaving passes their own id. */
	public static void deleteSingleConferenceMember(Context context, String groupUUID, String easiioId,
			final OnConferenceDeleteMemberListener listener) {
		Map<String, String> params = FormRequest.userParams(context,
				APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID);
		// Same null-to-empty rule as in addSingleConferenceMember, so the member key is always
		// sent.
		params.put(APIConstants.CONFERENCE_API_PARAMS.EASIIO_ID, easiioId == null ? "" : easiioId);
		FormRequest.send(EasiioURLs.getDeleteSingleConferenceMemberUrl(), params,
				APIConstants.REQUES_TAG.CONFERENCE_DELETE_MEMBER_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onConferenceDeleteMemberResponse(success);
						}
					}
				});
	}

	public static void syncConferenceInfoAndMember(Context context, String groupUUID,
			OnConferenceSyncResponseListener listener) {
		// Shortest form: not from a received message, not forced to group chat, and no online
		// list.
		syncConferenceInfoAndMember(context, false, false, groupUUID, null, listener);
	}

	public static void syncConferenceInfoAndMember(Context context, boolean fromReceivedMsg, boolean isGroupChat,
			String groupUUID, OnConferenceSyncResponseListener listener) {
		// Passes no online list, so member states are left as the save writes them.
		syncConferenceInfoAndMember(context, fromReceivedMsg, isGroupChat, groupUUID, null, listener);
	}

	/**
	 * Saves the conference and its members as the server has them. fromReceivedMsg also adds it to
	 * the conversation list; onlineMembers, when given, marks those members online. False when the
	 * user is not a member or the conference is gone.
	 */
	public static void syncConferenceInfoAndMember(final Context context, final boolean fromReceivedMsg,
			final boolean isGroupChat, final String groupUUID, final List<String> onlineMembers,
			final OnConferenceSyncResponseListener listener) {
		FormRequest.add(EasiioURLs.getSyncConferenceUrl(),
				FormRequest.userParams(context, APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, groupUUID),
				APIConstants.REQUES_TAG.CONFERENCE_SYNC_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A null bean means the reply could not be used, which per the method
						// comment includes a user who is not a member and a deleted conference;
						// nothing is saved then.
						ConferenceBean bean = ConferenceUtils.getConferenceBeanByJson(context, response);
						if (bean != null) {
							// The flag can only turn group chat on: a server value of false with
							// isGroupChat true saves true, but a server value of true is never
							// cleared here.
							bean.is_group_chat = bean.is_group_chat || isGroupChat;
							ConferenceDAO.saveConference(context, bean);
							// Members are stored under the requested groupUUID, not under the
							// bean's own group_uuid.
							ConferenceDAO.saveConferenceMemberList(context, groupUUID, bean.member_list);
							if (fromReceivedMsg) {
								// Only syncs triggered by a received message add the conference to
								// the conversation list.
								MessagesDAO.saveConference(context, bean);
							}
							if (onlineMembers != null) {
								// Runs after the member list is saved; a null list leaves member
								// states as that save wrote them.
								ConferenceDAO.updateConfMemberState(context, groupUUID, onlineMembers);
							}
						}
						if (listener != null) {
							// A Volley error and an unusable reply both report false, so the
							// listener cannot tell them apart.
							listener.onConferenceSyncResponse(bean != null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onConferenceSyncResponse(false);
						}
					}
				});
	}

	/**
	 * fromUserId is sent as the sender id, and is_group_chat is taken from the bean, so the bean's
	 * flag decides how the server treats the message.
	 */
	public static void sendMessageToGroup(Context context, ConferenceBean bean, String fromUserId, String msgJson,
			final OnSendGroupMessageResponseListener listener) {
		FormRequest.send(EasiioURLs.getSendMessageToGroupUrl(),
				FormRequest.userParams(context,
						APIConstants.CONFERENCE_API_PARAMS.EASIIO_ID, fromUserId,
						APIConstants.CONFERENCE_API_PARAMS.GROUP_UUID, bean.group_uuid,
						APIConstants.CONFERENCE_API_PARAMS.MESSAGE, msgJson,
						APIConstants.CONFERENCE_API_PARAMS.IS_GROUP_CHAT, bean.is_group_chat ? "1" : "0"),
				APIConstants.REQUES_TAG.CONFERENCE_SEND_MSG_TO_GROUP, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						if (listener != null) {
							listener.onSendGroupMessageResponse(success);
						}
					}
				});
	}

	/**
	 * The listener's onGetConfDetailWithToken gets the room's errno: 0 running, 3 idle, other
	 * values (and -1 without a reply) invalid.
	 */
	public static void getConferenceDetailWithToken(Context context, String groupUUID, String serverConfName,
			final OnGetConfDetailWithTokenListener listener) {
		// Room calls send roomParams, which holds the token and the server name, instead of the
		// user parameters the directory calls use.
		FormRequest.add(EasiioURLs.getConferenceDetailWithTokenUrl(), roomParams(context, serverConfName),
				APIConstants.REQUES_TAG.GET_CONFERENCE_DETAIL_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// For example, {"errno":3} gives 3, which the method comment reads as
						// idle; an error page that is not JSON gives -1.
						int errno = errno(response);
						if (listener != null) {
							listener.onGetConfDetailWithToken(errno);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							// A network error reports the same -1 as an unreadable reply, so
							// callers have a single value for "no answer".
							listener.onGetConfDetailWithToken(ERRNO_UNREADABLE);
						}
					}
				});
	}

	/** The listener's onGetConfOnlineMember gets the numbers in the running room, or null. */
	public static void getConferenceOnlineMemberWithToken(final Context context, final String groupUUID,
			final String serverConfName, final OnGetConfDetailWithTokenListener listener) {
		FormRequest.add(EasiioURLs.getConferenceDetailWithTokenUrl(), roomParams(context, serverConfName),
				APIConstants.REQUES_TAG.GET_CONFERENCE_DETAIL_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The parser matches members using both the room name and the group; a
						// null result reaches the listener unchanged, just as a network error
						// does.
						List<String> online = ConferenceUtils.parseConfDetailAndGetOnlineMember(context,
								serverConfName, groupUUID, response);
						if (listener != null) {
							listener.onGetConfOnlineMember(online);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onGetConfOnlineMember(null);
						}
					}
				});
	}

	public static void deleteConferenceWithToken(Context context, String serverConfName,
			final OnDeleteConferenceWithTokenListener listener) {
		FormRequest.add(EasiioURLs.getDeleteConferenceWithTokenUrl(), roomParams(context, serverConfName),
				APIConstants.REQUES_TAG.DELETE_CONFERENCE_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Only errno 0 counts as deleted; any other errno, including -1 from an
						// unreadable reply, reports false.
						boolean deleted = errno(response) == 0;
						if (listener != null) {
							listener.onDeleteConferenceWithToken(deleted);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onDeleteConferenceWithToken(false);
						}
					}
				});
	}

	/** Drops a member from the running room. */
	public static void deleteConferenceMemberWithToken(Context context, String serverConfName, String easiioId,
			final OnConferenceDeleteMemberListener listener) {
		// The map from roomParams is extended with put here, so roomParams must return a mutable
		// map.
		Map<String, String> params = roomParams(context, serverConfName);
		// A null member id is sent as an empty string, so the key is always present.
		params.put(APIConstants.CONFERENCE_API_PARAMS.EASIIO_ID, easiioId == null ? "" : easiioId);
		FormRequest.add(EasiioURLs.getDeleteConferenceMemberWithTokenUrl(), params,
				APIConstants.REQUES_TAG.DELETE_CONFERENCE_MEMBER_TAG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						boolean deleted = errno(response) == 0;
						if (listener != null) {
							listener.onConferenceDeleteMemberResponse(deleted);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							listener.onConferenceDeleteMemberResponse(false);
						}
					}
				});
	}

	/** Blocking: for background threads. action is one of APIConstants.CONFERENCE_ACTION. */
	public static boolean doActionForConference(Context context, String serverConfName, String action) {
		Map<String, String> params = roomParams(context, serverConfName);
		// A null action is sent as an empty string, so the key is always present.
		params.put(APIConstants.CONFERENCE_API_PARAMS.ACTION, action == null ? "" : action);
		// The reply goes straight into errno, so if postAndWait returns null, errno yields -1 and
		// this returns false.
		return errno(FormRequest.postAndWait(EasiioURLs.getDoActionForConferenceUrl(), params)) == 0;
	}

	/** Blocking: for background threads. memberId is the member's number in the room. */
	public static boolean doActionForConferenceMember(Context context, String serverConfName, String memberId,
			String action) {
		Map<String, String> params = roomParams(context, serverConfName);
		// memberId is sent under the EASIIO_ID key, the same key the other member calls use.
		params.put(APIConstants.CONFERENCE_API_PARAMS.EASIIO_ID, memberId == null ? "" : memberId);
		params.put(APIConstants.CONFERENCE_API_PARAMS.ACTION, action == null ? "" : action);
		// True only for errno 0, as in doActionForConference.
		return errno(FormRequest.postAndWait(EasiioURLs.getDoActionForConferenceMemberUrl(), params)) == 0;
	}

	/**
	 * Holds only the access token and the server conference name, with no user parameters; callers
	 * add further keys with put.
	 */
	private static Map<String, String> roomParams(Context context, String serverConfName) {
		return FormRequest.params(
				APIConstants.CONFERENCE_API_PARAMS.TOKEN, EasiioProviderHelper.getCurrenAccessToken(context),
				APIConstants.CONFERENCE_API_PARAMS.SERVER_CONF_NAME, serverConfName);
	}

	private static int errno(String response) {
		// Any exception inside the try is logged and turned into -1. That covers a null reply, a
		// reply that is not JSON, and one without an integer errno.
		try {
			return new JSONObject(response).getInt("errno");
		} catch (Exception e) {
			MarketLog.e(TAG, "unreadable room reply : " + e.toString());
			return ERRNO_UNREADABLE;
		}
	}
}
