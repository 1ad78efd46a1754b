/*
 * Converts conference data between JSON text and the app's conference beans. Two parsers fill a
 * ConferenceBean: one reads a flat invite object of the kind createInviteJsonStr writes. The other
 * reads an object nested under "conference", builds the member list and resolves names through
 * company and phone contact lookups. Other helpers read a member action, collect caller numbers
 * for a named conference from a server reply, load a chat row through ConferenceDAO, and build
 * member JSON arrays for a group. Errors inside each helper are caught and come back as a null
 * result instead of being thrown.
 */
package com.belbefen.android.conference;

import android.content.Context;
import android.database.Cursor;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceUtils {
	private final static String TAG = "[EASIIO]ConferenceUtils";
	
	//IM JSON
	public static final String JSON_EASIIO_ID = "easiio_id";
	/**
	 * These keys, through JSON_IS_GROUP_CHAT, are read by both bean parsers and written by
	 * createInviteJsonStr. JSON_EASIIO_ID above holds the host in the flat invite form but each
	 * member's id inside the nested members array.
	 */
	public static final String JSON_CONF_ID = "conf_id";
	public static final String JSON_CONF_NAME = "conf_name";
	public static final String JSON_SERVER_CONF_NAME = "server_conf_name";
	public static final String JSON_HOST_ACCESS = "host_access";
	public static final String JSON_GUEST_ACCESS = "guest_access";
	public static final String JSON_DIALIN_NUMBER = "dialin_number";
	public static final String JSON_GROUP_UUID = "group_uuid";
	public static final String JSON_TYPE = "type";
	public static final String JSON_PASSWORD = "password";
	public static final String JSON_RECURRING = "recurring";
	public static final String JSON_IS_GROUP_CHAT = "is_group_chat";
	public static final String JSON_MEMBERS = "members";
	
	
	/**
	 * Wraps the conference fields in the nested form read by getConferenceBeanByJson, where
	 * JSON_USER_ID below is the host key.
	 */
	public static final String JSON_CONFERENCE = "conference";
	
	public static final String JSON_USER_ID = "user_id";
	public static final String JSON_ORG_ID = "org_id";
	
	/**
	 * Keys of a member action message, read by getMemberActionByJson.
	 */
	public static final String JSON_MEMBER = "member";
	public static final String JSON_ACTION = "action";
	
	/**
	 * Per-member keys inside the nested members array; display_name is used only when the contact
	 * lookups give no name.
	 */
	public static final String JSON_DISPLAY_NAME = "display_name";
	public static final String JSON_HEAD_IMAGE = "head_image";
	public static final String JSON_PHONE_NUMBER = "phone_number";
	public static final String JSON_EMAIL = "email";
	
	
	/**
	 * Only a null bean has an effect here: it is logged and the method returns. A bean of any
	 * msg_type, including 10, passes through unchanged.
	 */
	public static void receivedConferenceMsg(Context context, long userId, MessageJSONBean msgBean) {
		if ( msgBean == null ) {
			MarketLog.e(TAG, "receivedConferenceMsg bean is null.");
			return ;
		}
		
		if ( msgBean.msg_type == 10 ) {
			// conference info messages need no handling here
		}
		
	}
	
	
	
	/**
	 * Parses the flat invite form. Absent string keys become "", so the startsWith check below
	 * never meets a missing field.
	 */
	public static ConferenceBean getConferenceBeanByJSON(String jsonStr) {
		
		ConferenceBean conferenceBean = null;
		
		try {
			conferenceBean = new ConferenceBean();
			JSONObject jo = new JSONObject(jsonStr);
			
			conferenceBean.host_user_id = jo.has(JSON_EASIIO_ID) ? jo.getString(JSON_EASIIO_ID) : ""; 
			conferenceBean.conf_id = jo.has(JSON_CONF_ID) ? jo.getString(JSON_CONF_ID) : "";
			conferenceBean.conf_name = jo.has(JSON_CONF_NAME) ? jo.getString(JSON_CONF_NAME) : ""; 
			conferenceBean.server_conf_name = jo.has(JSON_SERVER_CONF_NAME) ? jo.getString(JSON_SERVER_CONF_NAME) : "";
			conferenceBean.host_access = jo.has(JSON_HOST_ACCESS) ? jo.getString(JSON_HOST_ACCESS) : ""; 
			conferenceBean.guest_access = jo.has(JSON_GUEST_ACCESS) ? jo.getString(JSON_GUEST_ACCESS) : "";
			conferenceBean.dialin_number = jo.has(JSON_DIALIN_NUMBER) ? jo.getString(JSON_DIALIN_NUMBER) : "";
			// Only the first space is replaced, and only when it leads: " 14155550100" is stored
			// as "+14155550100".
			if ( conferenceBean.dialin_number.startsWith(" ") ) {
				conferenceBean.dialin_number = conferenceBean.dialin_number.replaceFirst(" ", "+");
			}
			conferenceBean.group_uuid = jo.has(JSON_GROUP_UUID) ? jo.getString(JSON_GROUP_UUID) : ""; 
			conferenceBean.type = jo.has(JSON_TYPE) ? jo.getString(JSON_TYPE) : "";
			conferenceBean.password = jo.has(JSON_PASSWORD) ? jo.getString(JSON_PASSWORD) : "";
			
			try {
				// A recurring value getInt cannot read as a number, such as "weekly", falls back
				// to 0 instead of failing the whole parse.
				conferenceBean.recurring = jo.has(JSON_RECURRING) ? jo.getInt(JSON_RECURRING) : 0;
			} catch (Exception e) {
				conferenceBean.recurring = 0;
			}
			try {
				// The integer 1, or true as createInviteJsonStr writes it, means group chat. Any
				// other value or a missing key gives false.
				int _is_group_chat = jo.optBoolean(JSON_IS_GROUP_CHAT) ? 1 : jo.optInt(JSON_IS_GROUP_CHAT);
				conferenceBean.is_group_chat = _is_group_chat == 1 ? true:false;
			} catch (Exception e) {
				conferenceBean.is_group_chat = false;
			}
			
		} catch (Exception e) {
			// Null or invalid JSON text ends here and gives a null bean, so callers must check the
			// result before use.
			MarketLog.e(TAG, "getConferenceBeanByJSON failed, e : " + e.toString());
			conferenceBean = null;
		}
		
		
		return conferenceBean;
	}
	
	/**
	 * Writes the same keys getConferenceBeanByJSON reads, so the two round-trip; is_group_chat
	 * goes out as a JSON boolean and member_list is not written. A null bean ends in the catch and
	 * the result is null.
	 */
	public static String createInviteJsonStr(ConferenceBean conferenceBean) {
		String inviteJsonStr = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JSON_EASIIO_ID, conferenceBean.host_user_id);
			jsonObject.put(JSON_CONF_ID, conferenceBean.conf_id);
			jsonObject.put(JSON_CONF_NAME, conferenceBean.conf_name);
			jsonObject.put(JSON_SERVER_CONF_NAME, conferenceBean.server_conf_name);
			jsonObject.put(JSON_HOST_ACCESS, conferenceBean.host_access);
			jsonObject.put(JSON_GUEST_ACCESS, conferenceBean.guest_access);
			jsonObject.put(JSON_DIALIN_NUMBER, conferenceBean.dialin_number);
			jsonObject.put(JSON_GROUP_UUID, conferenceBean.group_uuid);
			jsonObject.put(JSON_TYPE, conferenceBean.type);
			jsonObject.put(JSON_PASSWORD, conferenceBean.password);
			jsonObject.put(JSON_RECURRING, conferenceBean.recurring);
			jsonObject.put(JSON_IS_GROUP_CHAT, conferenceBean.is_group_chat);
			
			inviteJsonStr = jsonObject.toString();
		} catch (Exception e) {
			MarketLog.e(TAG, "createInviteJsonStr failed, e : " + e.toString());
		}
		
		return inviteJsonStr;
	}
	
	
	
	/**
	 * Parses the nested form and also fills member_list. A failure anywhere, including in one
	 * member, gives null, so no partly filled bean is returned.
	 */
	public static ConferenceBean getConferenceBeanByJson(Context context, String jsonStr) {
		ConferenceBean conferenceBean = null;
		
		try {
			conferenceBean = new ConferenceBean();
			List<ConferenceMember> conferenceMemberList = new ArrayList<ConferenceMember>();
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			// Without a "conference" object getJSONObject throws and the result is null.
			JSONObject jo = jsonObj.getJSONObject(JSON_CONFERENCE);
			
			conferenceBean.host_user_id = jo.has(JSON_USER_ID) ? jo.getString(JSON_USER_ID) : ""; 
			conferenceBean.conf_id = jo.has(JSON_CONF_ID) ? jo.getString(JSON_CONF_ID) : "";
			conferenceBean.conf_name = jo.has(JSON_CONF_NAME) ? jo.getString(JSON_CONF_NAME) : ""; 
			conferenceBean.server_conf_name = jo.has(JSON_SERVER_CONF_NAME) ? jo.getString(JSON_SERVER_CONF_NAME) : "";
			conferenceBean.host_access = jo.has(JSON_HOST_ACCESS) ? jo.getString(JSON_HOST_ACCESS) : ""; 
			conferenceBean.guest_access = jo.has(JSON_GUEST_ACCESS) ? jo.getString(JSON_GUEST_ACCESS) : "";
			conferenceBean.dialin_number = jo.has(JSON_DIALIN_NUMBER) ? jo.getString(JSON_DIALIN_NUMBER) : "";
			if ( conferenceBean.dialin_number.startsWith(" ") ) {
				conferenceBean.dialin_number = conferenceBean.dialin_number.replaceFirst(" ", "+");
			}
			conferenceBean.group_uuid = jo.has(JSON_GROUP_UUID) ? jo.getString(JSON_GROUP_UUID) : ""; 
			conferenceBean.type = jo.has(JSON_TYPE) ? jo.getString(JSON_TYPE) : "";
			conferenceBean.password = jo.has(JSON_PASSWORD) ? jo.getString(JSON_PASSWORD) : "";
			
			try {
				conferenceBean.recurring = jo.has(JSON_RECURRING) ? jo.getInt(JSON_RECURRING) : 0;
			} catch (Exception e) {
				conferenceBean.recurring = 0;
			}
			try {
				// Unlike the flat parser, only the integer 1 counts here; a boolean true makes
				// getInt throw and the value falls back to false.
				int _is_group_chat = jo.has(JSON_IS_GROUP_CHAT) ? jo.getInt(JSON_IS_GROUP_CHAT) : 0;
				conferenceBean.is_group_chat = _is_group_chat == 1 ? true:false;
			} catch (Exception e) {
				conferenceBean.is_group_chat = false;
			}
			
			// The host starts as the contact_easiio_id of the company user found by the contact id
			// read from user_id. If none is found, the first member's easiio_id is used instead.
			String creatorEasiioId = "";
			long currentUserId = EasiioProviderHelper.getCurrentUserId(context);
			CompanyUser companyUser = CompanyDAO.getCompanyUserByContactId(context, currentUserId, conferenceBean.host_user_id);
			if ( companyUser != null ) {
				creatorEasiioId = companyUser.contact_easiio_id;
			}
			
			// A missing members array, or a member without easiio_id, throws and fails the whole
			// parse.
			JSONArray array = jo.getJSONArray("members");
			if ( array != null ) {
				for ( int i = 0; i < array.length(); i++ ) {
					JSONObject member_jo = array.getJSONObject(i);
					ConferenceMember conferenceMember = new ConferenceMember();
					conferenceMember.easiio_id = member_jo.getString(JSON_EASIIO_ID);
					if ( TextUtils.isEmpty(creatorEasiioId) ) {
						creatorEasiioId = conferenceMember.easiio_id;
					}
					// The name comes from the company user looked up by easiio id, then from one
					// looked up by number using the same id. Failing both, it comes from a phone
					// contact bound by that id. If the name found is still empty, the JSON
					// display_name is used, else "".
					companyUser = CompanyDAO.getCompanyUserByEasiioId(context, currentUserId, conferenceMember.easiio_id);
					if ( companyUser == null ) {
						companyUser = CompanyDAO.getCompanyUserByContactNumber(context, currentUserId, conferenceMember.easiio_id);
					}
					if ( companyUser != null ) {
						conferenceMember.display_name = companyUser.display_name;
					} else {
						ContactBinding binding = ContactsUtils.bindContactByNumber(context, conferenceMember.easiio_id);
						if ( binding != null ) {
							conferenceMember.display_name = binding.displayName;
						}
					}
					if ( TextUtils.isEmpty(conferenceMember.display_name) ) {
						conferenceMember.display_name = member_jo.has(JSON_DISPLAY_NAME) ? member_jo.getString(JSON_DISPLAY_NAME) : ""; 
					}
					conferenceMember.head_image = member_jo.has(JSON_HEAD_IMAGE) ? member_jo.getString(JSON_HEAD_IMAGE) : ""; 
					conferenceMember.phone_number = member_jo.has(JSON_PHONE_NUMBER) ? member_jo.getString(JSON_PHONE_NUMBER) : ""; 
					conferenceMember.email = member_jo.has(JSON_EMAIL) ? member_jo.getString(JSON_EMAIL) : ""; 
					
					conferenceMemberList.add(conferenceMember);
				}
			} else {
				return null;
			}
			
			// Replaces the user_id read above with the resolved id. For example, user_id "42" with
			// no company match and members [{easiio_id:"8001"}] gives host "8001". It stays ""
			// when there is no match and the array is empty.
			conferenceBean.host_user_id = creatorEasiioId;
			conferenceBean.member_list = conferenceMemberList;
				
		} catch (Exception e) {
			MarketLog.e(TAG, "getConferenceMemberListByJson failed, e : " + e.toString());
			conferenceBean = null;
		}

		return conferenceBean;
	}
	
	/**
	 * Absent member or action keys become ""; only unparsable text gives null.
	 */
	public static ConferenceMemberAction getMemberActionByJson(String jsonStr) {
		ConferenceMemberAction memberAction = null;
		
		try {
			memberAction = new ConferenceMemberAction();
			JSONObject jo = new JSONObject(jsonStr);
			memberAction.member_easiio_id = jo.has(JSON_MEMBER) ? jo.getString(JSON_MEMBER) : "";
			memberAction.member_action = jo.has(JSON_ACTION) ? jo.getString(JSON_ACTION) : "";
		} catch (Exception e) {
			MarketLog.e(TAG, "getMemberActionByJson failed, e : " + e.toString());
			memberAction = null;
		}

		return memberAction;
	}
	
	/**
	 * Returns null when errno is not 0, when the conference array is empty or absent, or on any
	 * parse error.
	 */
	public static List<String> parseConfDetailAndGetOnlineMember(Context context, String serviceConf, String groupUUID,
			String body) {
		List<String> list = null;
		try {
			JSONObject jo = new JSONObject(body);
			int errno = jo.getInt("errno");
			if (errno == 0) {
				// From here on an errno of 0 yields a list, possibly empty when no entry's name
				// matches serviceConf.
				list = new ArrayList<String>();
				JSONArray ja = jo.getJSONArray("conference");
				if (ja != null && ja.length() > 0) {
					for (int i = 0; i < ja.length(); ++i) {
						JSONObject _jo = ja.getJSONObject(i);
						String name = _jo.getString("name");
						// Every entry named serviceConf contributes, so numbers repeated across
						// entries are kept. Members with an empty caller_id_number are dropped.
						// For example, members [{caller_id_number:"101"},{caller_id_number:""}]
						// give ["101"].
						if (name.equals(serviceConf)) {
							JSONArray _ja = _jo.getJSONArray("members");
							for (int j=0; j<_ja.length(); j++) {
								JSONObject jo_member = _ja.getJSONObject(j);
								String caller_id_number = jo_member.getString("caller_id_number");
								
								if ( !TextUtils.isEmpty(caller_id_number) ) {
									list.add(caller_id_number);
								}
							}
						}			
					}
				} else {
					// An empty array gives null, while a nonempty array with no matching name
					// gives an empty list.
					list = null;
				}
				
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}
	
	/**
	 * Reads the conference chat with the given row id, or null on failure.
	 */
	public static ConferenceChatBean getConferenceChatById(Context context, long user_id, long _id) {
		Cursor cursor = null;
		
		ConferenceChatBean conferenceChatBean = null;
		
		try {
			cursor = ConferenceDAO.getChatCursorById(context, user_id, _id);
			conferenceChatBean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
			return conferenceChatBean;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs after the bean has been read, so the cursor is closed on success and on failure
			// alike.
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Returns null when groupUUID is empty or the list is null or empty.
	 */
	public static String getConferenceMembersData(String groupUUID, List<ConferenceMember> list) {
		String jsonStr = null;
		if ( TextUtils.isEmpty(groupUUID) || list == null || list.size() <= 0 ) {
			return jsonStr;
		}
		
		try{
			
			JSONArray jsonArray = new JSONArray();
			for ( int i = 0; i < list.size(); i++) {
				ConferenceMember conferenceMember = list.get(i);
				
				// Null members and those without easiio_id are skipped; if all are skipped the
				// result is "[]", not null.
				if ( conferenceMember == null || TextUtils.isEmpty(conferenceMember.easiio_id) ) {
					continue;
				}
				
				JSONObject memberJSON = new JSONObject();
				// group_uuid is repeated in every entry, and empty or null text fields are written
				// as "", so each entry has all five keys. For example, a member with easiio_id
				// "8001" and no email gives {"group_uuid":..., "easiio_id":"8001",
				// "display_name":"", "phone_number":"", "email":""}.
				memberJSON.put("group_uuid", groupUUID);
				memberJSON.put("easiio_id", TextUtils.isEmpty(conferenceMember.easiio_id) ? "" : conferenceMember.easiio_id);
				memberJSON.put("display_name", TextUtils.isEmpty(conferenceMember.display_name) ? "" : conferenceMember.display_name);
				memberJSON.put("phone_number", TextUtils.isEmpty(conferenceMember.phone_number) ? "" : conferenceMember.phone_number);
				memberJSON.put("email", TextUtils.isEmpty(conferenceMember.email) ? "" : conferenceMember.email);
				
				jsonArray.put(memberJSON);
			}	
				
			if ( jsonArray != null ) {
				MarketLog.w(TAG, "getConferenceMembersByte JSON = " + jsonArray.toString());
			}
			jsonStr = jsonArray.toString();
				
		} catch(Exception ex) {
			MarketLog.e(TAG, "getConferenceMembersJSONObject failed, ex : " + ex.getLocalizedMessage());
		}
		
		return jsonStr;
	}
	
	/**
	 * Same input checks and skipping as getConferenceMembersData, but each entry carries only
	 * group_uuid and easiio_id.
	 */
	public static String getConferenceMembersDataForDelete(String groupUUID, List<ConferenceMember> list) {
		String jsonStr = null;
		if ( TextUtils.isEmpty(groupUUID) || list == null || list.size() <= 0 ) {
			return jsonStr;
		}
		
		try{
			
			JSONArray jsonArray = new JSONArray();
			for ( int i = 0; i < list.size(); i++) {
				ConferenceMember conferenceMember = list.get(i);
				
				if ( conferenceMember == null || TextUtils.isEmpty(conferenceMember.easiio_id) ) {
					continue;
				}
				
				JSONObject memberJSON = new JSONObject();
				memberJSON.put("group_uuid", groupUUID);
				memberJSON.put("easiio_id", conferenceMember.easiio_id);
				
				jsonArray.put(memberJSON);
			}	
				
			if ( jsonArray != null ) {
				MarketLog.w(TAG, "getConferenceMembersByteForDelete JSON = " + jsonArray.toString());
			}
			
			jsonStr = jsonArray.toString();
				
		} catch(Exception ex) {
			MarketLog.e(TAG, "getConferenceMembersByteForDelete failed, ex : " + ex.getLocalizedMessage());
		}
		
		return jsonStr;
	}
	
	
}
