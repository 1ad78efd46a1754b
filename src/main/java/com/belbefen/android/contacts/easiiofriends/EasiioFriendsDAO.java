/*
 * Static helpers that read and write the friends table through the content resolver, using
 * UriHelper uris with or without the user id. saveEasiioFriendsList replaces the user's Type 0
 * rows with a new batch and broadcasts a sync-complete intent even when it fails. addEasiioFriend
 * updates or inserts a single row matched by Easiio_ID and user. The readers map
 * SUMMARY_PROJECTION rows into EasiioFriendBean objects and return null when nothing matches or a
 * read fails. Each method catches and logs exceptions rather than throwing them.
 */
package com.belbefen.android.contacts.easiiofriends;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasiioFriendsDAO {
	private static final String TAG = "[EASIIO]EasiioFriendsDAO";
	
	/**
	 * Clears first, so a null or empty list leaves the user with no Type 0 rows. The early return
	 * still passes through finally, so the broadcast is sent.
	 */
	public static void saveEasiioFriendsList(Context context, long userId, List<EasiioFriendBean> easiioFriendsList) {
		try {
			clearEasiioFriends(context, userId);
			
			if(easiioFriendsList == null || easiioFriendsList.size() <= 0) {
				return;
			}
			
			// The insert uri carries no user id; each row stores the user in its UserId column
			// instead.
			Uri uri = UriHelper.getUri("easiio_friends_table");
			EasiioFriendBean easiioFriendsBean = null;
			ContentValues[] values = new ContentValues[easiioFriendsList.size()];
			for(int i=0;i<easiioFriendsList.size();i++) {
				easiioFriendsBean = easiioFriendsList.get(i);
				if(easiioFriendsBean == null) continue;
				values[i] = new ContentValues();
				values[i].put("UserId", userId);
				values[i].put("Local_Number", easiioFriendsBean.local_number);
				values[i].put("Easiio_ID", easiioFriendsBean.easiio_id);
				values[i].put("Display_Name", easiioFriendsBean.display_name);
				values[i].put("Contact_T9_All", easiioFriendsBean.t9_all);
				values[i].put("Contact_T9_First", easiioFriendsBean.t9_first);
				values[i].put("Head_Image", easiioFriendsBean.head_image);
				values[i].put("Photo_Id", easiioFriendsBean.photo_id);
				// Type is written as 0 whatever the bean holds, and Type 0 rows are exactly what
				// clearEasiioFriends deletes on the next save.
				values[i].put("Type", 0);
				values[i].put("Local_Contact_ID", easiioFriendsBean.local_contact_id);
				values[i].put("Sort_Key", easiioFriendsBean.sort_key);
			}
			context.getContentResolver().bulkInsert(uri, values);
			
		} catch(Exception ex) {
			MarketLog.e(TAG, "saveEasiioFriendsList ex : " + ex.getMessage());
		} finally {
			// Placed in finally, so listeners hear of completion on success, on an empty list and
			// on failure.
			context.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_COMPLETE_SYNC_EASIIO_FRIENDS"));
		}
	}
	
	/**
	 * Update, then insert: rows matching this Easiio_ID and user are overwritten, and a new row is
	 * inserted only when none matched. Unlike the bulk save, the bean's own type is kept, so a row
	 * with a non-zero type survives clearEasiioFriends. Local_Contact_ID and Sort_Key are not
	 * written here.
	 */
	public static void addEasiioFriend(Context context, long userId, EasiioFriendBean easiioFriendsBean) {
		if(easiioFriendsBean != null) {
			try {
				Uri uri = UriHelper.getUri("easiio_friends_table");
				String where = "Easiio_ID = ? AND UserId = ?";
				// String.valueOf turns a null easiio_id into the text "null", which then takes
				// part in the match.
				String[] whereArgs = new String[]{String.valueOf(easiioFriendsBean.easiio_id), String.valueOf(userId)};
				ContentValues values = new ContentValues();
				values.put("UserId", userId);
				values.put("Local_Number", easiioFriendsBean.local_number);
				values.put("Easiio_ID", easiioFriendsBean.easiio_id);
				values.put("Display_Name", easiioFriendsBean.display_name);
				values.put("Contact_T9_All", easiioFriendsBean.t9_all);
				values.put("Contact_T9_First", easiioFriendsBean.t9_first);
				values.put("Head_Image", easiioFriendsBean.head_image);
				values.put("Photo_Id", easiioFriendsBean.photo_id);
				values.put("Type", easiioFriendsBean.type);
				
				int numbers = context.getContentResolver().update(uri, values, where, whereArgs);
				if(numbers <= 0) {
					context.getContentResolver().insert(uri, values);
				}
			} catch(Exception ex) {
				MarketLog.e(TAG, "saveEasiioFriendsList ex : " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Deletes only rows whose Type is '0' under the user-scoped uri. Returns true whenever the
	 * delete call did not throw, whatever the number of rows removed, including none.
	 */
	public static boolean clearEasiioFriends(Context context, long userId) {
		boolean flag = false;
		try{
			Uri uri = UriHelper.getUri("easiio_friends_table", userId);
			String selection = "Type = '0'";
			context.getContentResolver().delete(uri, selection, null);
			flag = true;
		} catch(Exception e){
			MarketLog.e(TAG,"clearEasiioFriends ex : " + e.getMessage());
		}
		
		return flag;
	}
	
	
	/**
	 * True when the user-scoped query returns at least one row of any type; a null cursor or an
	 * error gives false.
	 */
	public static boolean hasEasiioFriends(Context context, long userId) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("easiio_friends_table", userId);
			cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
			if(cursor == null) return flag;
			
			if(cursor.getCount() > 0) flag = true;
		} catch(Exception ex) {
			MarketLog.e(TAG,"clearEasiioFriends ex : " + ex.getMessage());
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return flag;
	}
	
	
	/**
	 * Returns the first matching row only, or null when there is no match or a read fails. Unlike
	 * the list and map readers, it fills id and local_contact_id.
	 */
	public static EasiioFriendBean getEasiioFriendsByEasiioId(Context context, long userId, String easiioId) {
		Cursor cursor = null;
		EasiioFriendBean easiioFriendBean = null;
		try{
			easiioFriendBean = new EasiioFriendBean();
			
			Uri uri = UriHelper.getUri("easiio_friends_table", userId);
			String selection = "Easiio_ID = ?";
			// As in addEasiioFriend, a null easiioId is matched as the text "null".
			String[] selectionArgs = new String[]{String.valueOf(easiioId)};
			cursor = context.getContentResolver().query(uri, EasiioFriendsProjection.SUMMARY_PROJECTION, selection, selectionArgs, null);
			
			if(cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			easiioFriendBean.id = cursor.getLong(EasiioFriendsProjection.ID_INDEX);
			easiioFriendBean.local_number = cursor.getString(EasiioFriendsProjection.LOCAL_NUMBER_INDEX);
        	easiioFriendBean.easiio_id = cursor.getString(EasiioFriendsProjection.EASIIO_ID_INDEX);
        	easiioFriendBean.display_name = cursor.getString(EasiioFriendsProjection.DISPLAY_NAME_INDEX);
        	easiioFriendBean.head_image = cursor.getString(EasiioFriendsProjection.HEAD_IMAGE_INDEX);
        	easiioFriendBean.photo_id = cursor.getLong(EasiioFriendsProjection.PHOTO_ID_INDEX);
        	easiioFriendBean.type = cursor.getInt(EasiioFriendsProjection.TYPE_INDEX);
        	easiioFriendBean.local_contact_id = cursor.getLong(EasiioFriendsProjection.LOCAL_CONTACT_ID_INDEX);
		} catch(Exception ex) {
			MarketLog.e(TAG,"getEasiioFriendsByEasiioId ex : " + ex.getMessage());
			easiioFriendBean = null;
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return easiioFriendBean;
	}
	
	/**
	 * The row is addressed by the id inside the uri rather than by a selection; the null rules
	 * match the Easiio_ID lookup.
	 */
	public static EasiioFriendBean getEasiioFriendsById(Context context, long userId, long id) {
		Cursor cursor = null;
		EasiioFriendBean easiioFriendBean = null;
		try{
			easiioFriendBean = new EasiioFriendBean();
			
			Uri uri = UriHelper.getUri("easiio_friends_table", userId, id);
			cursor = context.getContentResolver().query(uri, EasiioFriendsProjection.SUMMARY_PROJECTION, null, null, null);
			
			if(cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			easiioFriendBean.id = cursor.getLong(EasiioFriendsProjection.ID_INDEX);
			easiioFriendBean.local_number = cursor.getString(EasiioFriendsProjection.LOCAL_NUMBER_INDEX);
        	easiioFriendBean.easiio_id = cursor.getString(EasiioFriendsProjection.EASIIO_ID_INDEX);
        	easiioFriendBean.display_name = cursor.getString(EasiioFriendsProjection.DISPLAY_NAME_INDEX);
        	easiioFriendBean.head_image = cursor.getString(EasiioFriendsProjection.HEAD_IMAGE_INDEX);
        	easiioFriendBean.photo_id = cursor.getLong(EasiioFriendsProjection.PHOTO_ID_INDEX);
        	easiioFriendBean.type = cursor.getInt(EasiioFriendsProjection.TYPE_INDEX);
        	easiioFriendBean.local_contact_id = cursor.getLong(EasiioFriendsProjection.LOCAL_CONTACT_ID_INDEX);
		} catch(Exception ex) {
			MarketLog.e(TAG,"getEasiioFriendsById ex : " + ex.getMessage());
			easiioFriendBean = null;
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return easiioFriendBean;
	}
	
	
	/**
	 * Uses the current user from EasiioProviderHelper rather than a parameter. Returns null, not
	 * an empty list, when that user has no rows. No sort order is given, so rows come in the
	 * provider's default order, and id is not filled.
	 */
	public static List<EasiioFriendBean> getEasiioFriendList(Context context) {
		Cursor cursor = null;
		try {
			long userId = EasiioProviderHelper.getCurrentUserId(context);
			Uri uri = UriHelper.getUri("easiio_friends_table", userId);
			cursor = context.getContentResolver().query(uri, EasiioFriendsProjection.SUMMARY_PROJECTION, null, null, null);
			
			if(cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			List<EasiioFriendBean> easiioFriendsList = new ArrayList<EasiioFriendBean>();
			EasiioFriendBean easiioFriendBean;
			while(!cursor.isAfterLast()) {
				easiioFriendBean = new EasiioFriendBean();
				easiioFriendBean.local_number = cursor.getString(EasiioFriendsProjection.LOCAL_NUMBER_INDEX);
	        	easiioFriendBean.easiio_id = cursor.getString(EasiioFriendsProjection.EASIIO_ID_INDEX);
	        	easiioFriendBean.display_name = cursor.getString(EasiioFriendsProjection.DISPLAY_NAME_INDEX);
	        	easiioFriendBean.head_image = cursor.getString(EasiioFriendsProjection.HEAD_IMAGE_INDEX);
	        	easiioFriendBean.photo_id = cursor.getLong(EasiioFriendsProjection.PHOTO_ID_INDEX);
	        	easiioFriendBean.type = cursor.getInt(EasiioFriendsProjection.TYPE_INDEX);
	        	easiioFriendBean.local_contact_id = cursor.getLong(EasiioFriendsProjection.LOCAL_CONTACT_ID_INDEX);
	        	
	        	easiioFriendsList.add(easiioFriendBean);
	        	
	        	cursor.moveToNext();
			}
			
			return easiioFriendsList;
		} catch(Exception ex) {
			MarketLog.e(TAG,"getEasiioFriendList failed, ex:"+ex.getMessage());
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Keyed by local_contact_id, so rows that share a contact id overwrite one another and the
	 * last one in cursor order wins; for example, two rows with Local_Contact_ID 5 leave only the
	 * later one. Returns null rather than an empty map when there are no rows.
	 */
	public static Map<Long, EasiioFriendBean> getEasiioFriendMap(Context context, long userId) {
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("easiio_friends_table", userId);
			cursor = context.getContentResolver().query(uri, EasiioFriendsProjection.SUMMARY_PROJECTION, null, null, null);
			
			if(cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			Map<Long, EasiioFriendBean> easiioFriendsMap = new HashMap<Long, EasiioFriendBean>();
			EasiioFriendBean easiioFriendBean;
			while(!cursor.isAfterLast()) {
				easiioFriendBean = new EasiioFriendBean();
				easiioFriendBean.local_number = cursor.getString(EasiioFriendsProjection.LOCAL_NUMBER_INDEX);
	        	easiioFriendBean.easiio_id = cursor.getString(EasiioFriendsProjection.EASIIO_ID_INDEX);
	        	easiioFriendBean.display_name = cursor.getString(EasiioFriendsProjection.DISPLAY_NAME_INDEX);
	        	easiioFriendBean.head_image = cursor.getString(EasiioFriendsProjection.HEAD_IMAGE_INDEX);
	        	easiioFriendBean.photo_id = cursor.getLong(EasiioFriendsProjection.PHOTO_ID_INDEX);
	        	easiioFriendBean.type = cursor.getInt(EasiioFriendsProjection.TYPE_INDEX);
	        	easiioFriendBean.local_contact_id = cursor.getLong(EasiioFriendsProjection.LOCAL_CONTACT_ID_INDEX);
	        	
	        	easiioFriendsMap.put(easiioFriendBean.local_contact_id, easiioFriendBean);
	        	
	        	cursor.moveToNext();
			}
			
			return easiioFriendsMap;
		} catch(Exception ex) {
			MarketLog.e(TAG,"getEasiioFriendMap failed, ex:"+ex.getMessage());
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return null;
	}
}
