/*
 * Turns a JSON server reply into speed dial entries, fills in each entry's display name from local
 * sources, and hands the whole list to SpeedDialDAO.saveSpeedDialList, which replaces what was
 * stored.
 */
package com.belbefen.android.settings.speeddial;

import android.content.Context;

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

public class SpeedDialUtils {
	
	private static final String TAG = "[EASIIO] parseSpeedDialAndSave";
	
	/**
	 * Returns the reply's code, or -1 if anything throws, such as invalid JSON, a missing code, or
	 * an entry lacking call_number or number. In that case nothing is saved, since the exception
	 * comes before saveSpeedDialList.
	 */
	public static int parseSpeedDialAndSave(Context context, String xmlObj) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		try {
			List<SpeedDialBean> speedDialList = new ArrayList<SpeedDialBean>();
			
			JSONObject jObject = new JSONObject(xmlObj);
			int code = jObject.getInt("code");
			
			// Only code 2 with a results array yields entries. Any other code still saves an empty
			// list, which clears the stored entries, and then returns that code.
			if (jObject.has("results") && code == 2) {
				JSONArray results = jObject.getJSONArray("results");
				
				if (results != null && results.length() > 0) {
					for (int i=0; i<results.length(); i++) {
						JSONObject rJson = results.getJSONObject(i);
						
						SpeedDialBean bean = new SpeedDialBean();
						bean.dial_number = rJson.getString("call_number");
						bean.short_number = rJson.getString("number");
						
						String display_name = "";
						
						// The name lookup tries company users by Easiio id and then by contact
						// number, then Easiio friends, then bound local contacts, and leaves the
						// name empty when none match.
						CompanyUser cUser = CompanyDAO.getCompanyUserByEasiioId(context, 
								user_id, bean.dial_number);
						if (cUser == null) {
							cUser = CompanyDAO.getCompanyUserByContactNumber(context, 
									user_id, bean.dial_number);			
						}
						
						if (cUser != null) {
							display_name = cUser.display_name;
						} else {
							EasiioFriendBean eUser = EasiioFriendsDAO.getEasiioFriendsByEasiioId(
									context, user_id, bean.dial_number);
							if (eUser != null) {
								display_name = eUser.display_name;
							} else {
								ContactBinding cBinding = 
									ContactsUtils.bindContactByNumber(context, bean.dial_number);
								
								if (cBinding != null && cBinding.hasContact) {
									display_name = cBinding.displayName;
								}
							}
						}
						
						bean.display_name = display_name;
						
						speedDialList.add(bean);
					}
				}
			}
			
			SpeedDialDAO.saveSpeedDialList(context, speedDialList);
			
			return code;
		} catch (Exception e) {
			MarketLog.e(TAG, "parseSpeedDialAndSave failed, ex : " + e.getMessage());
		}
		
		return -1;
	}
}
