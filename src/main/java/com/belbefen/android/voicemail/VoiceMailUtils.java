/*
 * Turns server voicemail JSON into beans, adds a caller name and avatar from local contact data,
 * and saves the batch through VoiceMailDAO. It also maps stored rows back to beans and reads
 * affected-row counts from server replies. parseVoiceMailAndSave returns the paging block as a
 * VoicePage, or null when the text is empty or the envelope or paging cannot be read.
 * getVoiceMailByCursor depends on VoiceMailProjection's column order, and isAffectedInServer
 * returns true only for a positive affected_rows.
 */
package com.belbefen.android.voicemail;

import android.content.Context;
import android.database.Cursor;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceMailUtils {
	static final private String TAG = "[EASIIO]VoiceMailUtils";

	/**
	 * Key names for the response.data envelope, its paging block, each voicemail item and
	 * affected_rows.
	 */
	private class JSON_VALUE {
		private static final String RESPONSE = "response";
		private static final String DATA = "data";
		private static final String PAGING = "paging";
		
		private static final String COUNT = "count";
		private static final String OFFSET = "offset";
		private static final String PAGESIZE = "pagesize";
		private static final String TOTAL = "total";
		private static final String ITEMS = "items";
		private static final String DURATION = "duration";
		private static final String ID = "id";
		private static final String MARK_READ = "mark_read";
		private static final String CALLER = "caller";
		private static final String ORG_ID = "org_id";
		private static final String VM_FILE = "vm_file";
		private static final String CALLED = "called";
		private static final String USER_ID = "user_id";
		private static final String CREATE_TIME = "create_time";
		
		
		
		private static final String AFFECTED_ROWS = "affected_rows";
	}

	public static VoicePage parseVoiceMailAndSave(Context context,
			long myUserId, String result, boolean isRefresh) {
		VoicePage voicePageResult = null;

		if (TextUtils.isEmpty(result)) {
			return voicePageResult;
		}

		try {
			// Created before parsing, so if the envelope or paging block fails, the outer catch
			// resets it to null.
			voicePageResult = new VoicePage();
			List<VoiceMailBean> vmList = new ArrayList<VoiceMailBean>();

			JSONObject jsonResult = new JSONObject(result);
			JSONObject responseObject = jsonResult
					.getJSONObject(JSON_VALUE.RESPONSE);
			JSONObject dataObject = responseObject
					.getJSONObject(JSON_VALUE.DATA);
			if (dataObject == null) {
				return voicePageResult;
			}
			JSONObject pagingObject = dataObject
					.getJSONObject(JSON_VALUE.PAGING);
			// Example: paging {count 20, offset 0, pagesize 20, total 57} fills those four fields;
			// custom_offset is left at 0.
			voicePageResult.count = pagingObject.getInt(JSON_VALUE.COUNT);
			voicePageResult.offset = pagingObject.getInt(JSON_VALUE.OFFSET);
			voicePageResult.pagesize = pagingObject
					.getInt(JSON_VALUE.PAGESIZE);
			voicePageResult.total = pagingObject.getInt(JSON_VALUE.TOTAL);

			try {
				JSONArray itemsArray = dataObject.getJSONArray(JSON_VALUE.ITEMS);
				// An empty or absent items array saves nothing but still returns the paging
				// values.
				if (itemsArray != null && itemsArray.length() > 0) {
					for (int i = 0; i < itemsArray.length(); i++) {
						JSONObject voiceMailObject = itemsArray.getJSONObject(i);
						VoiceMailBean bean = new VoiceMailBean();
						bean.duration = voiceMailObject
								.getLong(JSON_VALUE.DURATION);
						bean.voice_id = voiceMailObject.getLong(JSON_VALUE.ID);
						bean.read_state = (voiceMailObject
								.getBoolean(JSON_VALUE.MARK_READ) ? 1 : 0);
						bean.caller_number = voiceMailObject
								.getString(JSON_VALUE.CALLER);
						bean.voice_org_id = voiceMailObject.getLong(JSON_VALUE.ORG_ID);
						bean.voice_file = voiceMailObject.getString(JSON_VALUE.VM_FILE);
						bean.called_number = voiceMailObject
								.getString(JSON_VALUE.CALLED);
						bean.voice_user_id = voiceMailObject
								.getLong(JSON_VALUE.USER_ID);
						bean.create_time = voiceMailObject
								.getString(JSON_VALUE.CREATE_TIME);
						
						
						// Caller lookup order: company user by app id, then company user by
						// contact number, then app friend, then friend, then the phone's contacts;
						// the first match supplies the name and avatar.
						CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(context, myUserId, bean.caller_number);
						if(companyUser == null){
							companyUser = CompanyDAO.getCompanyUserByContactNumber(context, myUserId, bean.caller_number);
						}
						if(companyUser != null){
							bean.caller_name = companyUser.display_name;
							bean.caller_head = companyUser.head_image;
							bean.is_company = true;
						} else {
							EasiioFriendBean easiioFriendBean = 
									EasiioFriendsDAO.getEasiioFriendsByEasiioId(context, myUserId, bean.caller_number);
							if(easiioFriendBean != null){
								bean.caller_name = easiioFriendBean.display_name;
								bean.caller_head = easiioFriendBean.head_image;
								// is_company is set true for app friends and friends as well, not
								// only company users, so it marks any match in the app's own
								// lists.
								bean.is_company = true;
							} else {
								FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(context, myUserId, bean.caller_number);
								if(friendBean != null){
									bean.caller_name = friendBean.friend_name;
									bean.caller_head = friendBean.friend_head_image;
									bean.is_company = true;
								} else {
									// Phone contacts set photo_id instead of caller_head; with no
									// match at all, the name stays null.
									bean.is_company = false;
									ContactBinding contactBinding = ContactsUtils.bindContactByNumber(context, bean.caller_number);
									if(contactBinding != null && contactBinding.hasContact){
										bean.caller_name = contactBinding.displayName;
										bean.photo_id = contactBinding.photoId;
									}
								}
							}
						}
						
						vmList.add(bean);
					}

					// Saved once after the loop, so an exception on any item skips the save for
					// the whole page, while the inner catch still lets the paging result return.
					VoiceMailDAO.saveVoiceMailInDb(context, myUserId, vmList,
							isRefresh);
				}
			} catch (Exception e) {
				// a broken item list still returns the paging info
			}

		} catch (Exception e) {
			MarketLog.e(TAG,
					"parseVoiceMailAndSave failed, e : " + e.toString());
			voicePageResult = null;
		}

		return voicePageResult;
	}
	
	public static VoiceMailBean getVoiceMailByCursor(Cursor cursor){
		VoiceMailBean voiceMailBean = null;
		// A null or closed cursor returns null; otherwise the cursor must sit on a row from a
		// SUMMARY_PROJECTION query.
		if(cursor == null || cursor.isClosed()){
			return voiceMailBean;
		}
		
		try{
			voiceMailBean = new VoiceMailBean();
			// Column 0 (_id) is not read; any getter failure returns null rather than a
			// half-filled bean.
			voiceMailBean.voice_id = cursor.getLong(VoiceMailProjection.VOICE_ID_INDEX);
			voiceMailBean.voice_org_id = cursor.getLong(VoiceMailProjection.VOICE_ORG_ID_INDEX);
			voiceMailBean.voice_user_id = cursor.getLong(VoiceMailProjection.VOICE_USER_ID_INDEX);
			voiceMailBean.caller_number = cursor.getString(VoiceMailProjection.CALLER_NUMBER_INDEX);
			voiceMailBean.caller_name = cursor.getString(VoiceMailProjection.CALLER_NAME_INDEX);
			voiceMailBean.caller_head = cursor.getString(VoiceMailProjection.CALLER_HEAD_INDEX);
			voiceMailBean.called_number = cursor.getString(VoiceMailProjection.CALLED_NUMBER_INDEX);
			voiceMailBean.voice_file = cursor.getString(VoiceMailProjection.VOICE_FILE_INDEX);
			voiceMailBean.duration = cursor.getLong(VoiceMailProjection.DURATION_INDEX);
			voiceMailBean.read_state = cursor.getInt(VoiceMailProjection.READ_STATE_INDEX);
			voiceMailBean.create_time = cursor.getString(VoiceMailProjection.CREATE_TIME_INDEX);
			voiceMailBean.photo_id = cursor.getLong(VoiceMailProjection.PHOTO_ID_INDEX);
			// stored as 0 for company contacts
			voiceMailBean.is_company = (cursor.getInt(VoiceMailProjection.IS_COMPANY_CONTACT_INDEX) == 0 ? true : false);
			
		} catch(Exception e){
			voiceMailBean = null;
		}
		
		return voiceMailBean;
	}
	
	public static boolean isAffectedInServer(String result){
		boolean affected = false;
		
		try{
			// Unparsable text or a missing key falls into the catch and returns false.
			JSONObject jsonResult = new JSONObject(result);
			JSONObject responseObject = jsonResult
					.getJSONObject(JSON_VALUE.RESPONSE);
			JSONObject dataObject = responseObject
					.getJSONObject(JSON_VALUE.DATA);
			int rows = dataObject.getInt(JSON_VALUE.AFFECTED_ROWS);
			if(rows > 0){
				affected = true;
			}
		}catch(Exception e){
			MarketLog.e(TAG,
					"isDeleteInServer failed, e : " + e.toString());
			affected = false;
		}
		return affected;
	}

}
