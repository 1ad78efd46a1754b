package com.belbefen.android.settings.blacklist;

import android.content.Context;
import android.database.Cursor;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Class for the utilities of Blacklist 
 */
public class BlacklistUtils {
	private final static String TAG = "[EASIIO] " + "BlacklistUtils";
	
	
	/**
	 * Read 1 blacklist record from db cursor
	 * @param cur
	 * @return the record, or null if it could not be read
	 */
	public static BlacklistBean readBlacklistItem(Cursor cur) {
		// Reads by projection index, so the cursor must come from a SUMMARY_PROJECTION query. Any
		// read error returns null instead of throwing.
		BlacklistBean bean = null;
		
		try {
			bean = new BlacklistBean();
			bean.black_number = cur.getString(BlacklistProjection.BLACK_NUMBER_INDEX);
			bean.display_name = cur.getString(BlacklistProjection.DISPLAY_NAME_INDEX);
			bean.create_time = cur.getString(BlacklistProjection.CREATE_TIME_INDEX);
		} catch (Exception ex) {
			bean = null;
		}
				
		return bean;
	}

	
	/**
	 * Parse blacklist from json, then save it to db table
	 * @param context
	 * @param jsonString
	 * @return  the response code, or -1 on failure
	 */
	public static int parseBlacklistAndSave(final Context context, 
			String jsonString) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		try {
			List<BlacklistBean> beans = new ArrayList<BlacklistBean>();
				
			JSONObject json = new JSONObject(jsonString);
			// A missing or non-integer code throws, and the method returns -1.
			int code = json.getInt("code");
			
			// Only code 2 with a results array yields rows and is saved. Any other reply leaves
			// the stored blacklist as it is, and its code is returned.
			if (json.has("results") 
					&& code == 2) {   // code = 2 for ok
				JSONArray result = json.getJSONArray("results");	            
		        if (result != null && result.length() > 0) {
		        	JSONObject jo;
		        	for (int i = 0; i < result.length(); i++) {
		        		jo = result.getJSONObject(i);
		        		
		        		BlacklistBean bean = new BlacklistBean();  
		        		// A missing field throws here, before anything is saved, so the stored
		        		// list stays unchanged and -1 is returned.
		        		bean.black_number = jo.getString("phone_number");
		        		bean.create_time = jo.getString("create_time");
		        		
		        		// Lookup order is company user by Easiio id, company user by number,
		        		// Easiio friend, then the local address book. The name stays empty if none
		        		// match.
		        		String display_name = "";
		        		// Get display name from company table firstly
		        		CompanyUser companyUser = 
		        				CompanyDAO.getCompanyUserByEasiioId(
		        						context, user_id, bean.black_number);
						if (companyUser == null) {
							companyUser = CompanyDAO.getCompanyUserByContactNumber(
									context, user_id, bean.black_number);
						}
						if (companyUser != null) {
							 display_name = companyUser.display_name;
						} else {
							// Get display name from easiio friend table
							EasiioFriendBean easiioFriendBean = 
									EasiioFriendsDAO.getEasiioFriendsByEasiioId(
											context, user_id, bean.black_number);
							if (easiioFriendBean != null) {
								 display_name = easiioFriendBean.display_name;
							} else {
								// Get contact name by number from local address book
								ContactBinding contactBinding = ContactsUtils.bindContactByNumber(
										context, bean.black_number);
								if (contactBinding != null && contactBinding.hasContact) {
									display_name = contactBinding.displayName;
								}
							} 
						}
		        		bean.display_name = display_name;
		        		
		        		beans.add(bean);
		        	}
		        }
				
				// Save black numbers
				BlacklistDAO.saveBlacklist(context, beans);
			}
			
			// The server code is returned even if saving failed, since saveBlacklist reports
			// nothing.
			return code;
		} catch (Exception ex) {
			MarketLog.e(TAG, "parseBlacklistAndSave failed, ex : " + ex.getMessage());
			return -1;
		}
	}
}
