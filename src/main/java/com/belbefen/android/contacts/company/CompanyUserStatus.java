/*
 * Keeps a process-wide map from a contact's id string to that contact's online status. Each update
 * replaces the whole map from a list of status entries, and all map access goes through one lock.
 * Lookups return offline for an empty id, an unknown id or a missing map. The contact-id lookup
 * first loads the contact with CompanyDAO, then reads the map by the contact's contact_easiio_id.
 * A separate static flag records whether status syncing is switched on.
 */
package com.belbefen.android.contacts.company;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.util.TextUtils;

public class CompanyUserStatus {
	
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_MOBILE_ONLINE = 1;
	public static final int STATUS_HARDPHONE_ONLINE = 2;
	public static final int STATUS_ALL_ONLINE = 3;
	
	private static Object _lock = new Object();
	private static boolean mIsEnableSyncCompanyUserStatus = false;
	private static HashMap<String, Integer> mCompanyUserStatusMap = new HashMap<String, Integer>();
	
	private String easiio_id;
	private int status;
	
	public static void enableSyncCompanyUserStatus(){
		mIsEnableSyncCompanyUserStatus = true;
	}
	
	public static void disableSyncCompanyUserStatus(){
		mIsEnableSyncCompanyUserStatus = false;
	}
	
	public static boolean isEnableSyncCompanyUserStatus(){
		return mIsEnableSyncCompanyUserStatus;
	}
	
	public CompanyUserStatus(){}
	
	public CompanyUserStatus(String easiio_id, int status){
		this.easiio_id = easiio_id;
		this.status = status;
	}
	
	public static void updateCompanyUserStatusMap(List<CompanyUserStatus> companyUserStatusList){
		synchronized(_lock){
			if(mCompanyUserStatusMap == null) mCompanyUserStatusMap = new HashMap<String, Integer>();
			// Clearing first makes each call a full replacement. A null or empty list leaves the
			// map empty, so every lookup then reports offline. If an id appears twice, the last
			// entry wins.
			mCompanyUserStatusMap.clear();
			
			if(companyUserStatusList != null && companyUserStatusList.size() > 0) {
				for(CompanyUserStatus status : companyUserStatusList){
					mCompanyUserStatusMap.put(status.easiio_id, status.status);
				}
			}
		}
	}
	
	public static HashMap<String, Integer> getCompanyUserStatusMap(){
		synchronized(_lock){
			// This returns the live map, not a copy. The lock covers only reading the reference,
			// so a caller can see later updates or clears.
			return mCompanyUserStatusMap;		
		}
	}
	
	public static int getCompanyUserStatusByEasiioId(String easiio_id){
		int status = STATUS_OFFLINE;
		if(!TextUtils.isEmpty(easiio_id)){
			synchronized(_lock){
				if(mCompanyUserStatusMap != null && mCompanyUserStatusMap.containsKey(easiio_id)){
					status = mCompanyUserStatusMap.get(easiio_id);
				}
			}
		}
		
		return status;
	}
	
	public static int getCompanyUserStatusByContactId(Context context, long myEasiioId, long contactId){
		CompanyUser companyUser = CompanyDAO.getCompanyUserByContactId(context, myEasiioId, String.valueOf(contactId));
		if(companyUser != null) {
			return getCompanyUserStatusByEasiioId(companyUser.contact_easiio_id);
		}
		else{
			// Returns 0, which equals STATUS_OFFLINE, when no contact matches the id.
			return 0;
		}
	}
}
