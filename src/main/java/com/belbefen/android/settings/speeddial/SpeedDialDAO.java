/*
 * Reads and writes the current user's speed dial entries through the content resolver. Each row
 * pairs a short number with the number it dials and a display name. Each method takes the current
 * user id from EasiioProviderHelper and uses it in the URI, as a UserId value, or as a filter.
 * Rows are read by position through the SpeedDialProjection index constants. saveSpeedDialList
 * calls clearSpeedDial first, so it replaces the stored list rather than merging into it, and
 * exceptions are logged so callers see false, null or nothing instead.
 */
package com.belbefen.android.settings.speeddial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeedDialDAO {
	
	private static final String TAG = "[EASIIO_PBX]SpeedDialDAO";
	
	/**
	 * Inserts or updates the entry for a short number: it tries an update first and inserts only
	 * when no row matched. It returns true once both calls finish without throwing.
	 */
	public static boolean updateSpeedDial(Context context, 
			String short_number, String dialNumber) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", -1L); 
			// The filter matches both the short number and the current user id, so the update
			// touches only this user's row for that short number.
			String whereClause = "Short_Number" + " = ?" + " AND " + "UserId" + " = ?";
			String[] whereArgs = new String[] { short_number, String.valueOf(user_id) };
						
			ContentValues values = new ContentValues();
			values.put("UserId", user_id);
			values.put("Short_Number", short_number);
			values.put("Dial_Number", dialNumber);
			
			// Resolve a display name: company user, then Easiio friend, then local contact
			String display_name = "";
			// The display name falls back in this order: company user by Easiio id, company user
			// by contact number, Easiio friend, then a local contact with hasContact set. If none
			// of these match, the name stays empty.
			CompanyUser cUser = CompanyDAO
							.getCompanyUserByEasiioId(context, user_id, dialNumber);
			
			if (cUser == null) {
				cUser = CompanyDAO
							.getCompanyUserByContactNumber(context, user_id, dialNumber);
			} 
			
			if (cUser != null) {
				display_name = cUser.display_name;
			} else {
				EasiioFriendBean friend = EasiioFriendsDAO
							.getEasiioFriendsByEasiioId(context, user_id, dialNumber);
						
				if (friend != null) {
					display_name = friend.display_name;
				} else {
					ContactBinding contact = ContactsUtils
							.bindContactByNumber(context, dialNumber);
							
					if (contact != null && contact.hasContact) {
						display_name = contact.displayName;
					}
				}
			}
			
			values.put("Display_Name", display_name);
			
			int updated = context.getContentResolver()
					.update(speedDialUri, values, whereClause, whereArgs);
			// An update count of zero means no row exists yet for this short number and user, so
			// the same values, UserId included, are inserted as a new row.
			if (updated <= 0) {
				context.getContentResolver()
								.insert(speedDialUri, values);
			}
			
			return true;
		} catch (Exception ex){
			MarketLog.e(TAG, "updateSpeedDial failed, ex : " + ex.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Unlike updateSpeedDial, the where clause names only the short number, and the user id is
	 * passed to the URI instead.
	 */
	public static boolean removeSpeedDial(Context context, String short_number) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id); 
			String whereClause = "Short_Number" + " = ?";
			
			context.getContentResolver()
					.delete(speedDialUri, whereClause, new String[] { short_number });
			
			// The delete count is not checked, so a short number with no stored row still returns
			// true.
			return true;
		} catch (Exception ex){
			MarketLog.e(TAG, "removeSpeedDial failed, ex : " + ex.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Collects every stored entry in cursor order. It returns null, not an empty list, when the
	 * query gives no cursor, the cursor has no rows, or an exception occurs.
	 */
	public static List<SpeedDialBean> getSpeedDialList(Context context) {
		List<SpeedDialBean> speedDialList = new ArrayList<SpeedDialBean>();
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		Cursor cursor = null;
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id);
			cursor = context.getContentResolver().query(speedDialUri, 
				SpeedDialProjection.SUMMARY_PROJECTION,
                null, null, null);
			
			// moveToFirst is false for an empty result, which skips the loop and falls through to
			// the null return.
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					SpeedDialBean friend = new SpeedDialBean();
					
					friend.short_number = cursor.getString(SpeedDialProjection.SHORT_NUMBER_INDEX);
					friend.dial_number = cursor.getString(SpeedDialProjection.DIAL_NUMBER_INDEX);					
					friend.display_name = cursor.getString(SpeedDialProjection.DISPLAY_NAME_INDEX);
					
					speedDialList.add(friend);
					
					cursor.moveToNext();
				}
				
				return speedDialList;
			} 
		} catch (Exception ex){
			MarketLog.e(TAG, "removeSpeedDial failed, ex : " + ex.getMessage());
		} finally {
			// The finally block closes the cursor on every path, including the early return of the
			// filled list.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Maps short number to dial number. If two rows share a short number, the later row overwrites
	 * the earlier one. It returns null under the same conditions as getSpeedDialList.
	 */
	public static Map<String, String> getSpeedDialMap(Context context) {
		Map<String, String> speedDialMap = new HashMap<String, String>();
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		Cursor cursor = null;
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id);
			cursor = context.getContentResolver().query(speedDialUri, 
				SpeedDialProjection.SUMMARY_PROJECTION,
                null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					speedDialMap.put(cursor.getString(SpeedDialProjection.SHORT_NUMBER_INDEX), 
							cursor.getString(SpeedDialProjection.DIAL_NUMBER_INDEX));
					
					cursor.moveToNext();
				}
				
				return speedDialMap;
			} 
		} catch (Exception ex){
			MarketLog.e(TAG, "removeSpeedDial failed, ex : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Deletes every row under the user's URI, since the where clause is null.
	 */
	public static boolean clearSpeedDial(Context context) {
		boolean result = false;
		
		long user_id = EasiioProviderHelper.getCurrentUserId(context);

		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id); 
						
			int deleted = context.getContentResolver()
					.delete(speedDialUri, null, null);
			
			// A count of zero still counts as success, so an already empty table gives true, and
			// false comes only from an exception.
			if (deleted >= 0) {
				result = true;
			}
			
		} catch (Exception ex){
			MarketLog.e(TAG, "clearSpeedDial failed, ex : " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Replaces the stored list. If the clear fails, nothing is written. A null or empty list
	 * returns right after the clear, which leaves no entries.
	 */
	public static void saveSpeedDialList(Context context, 
			List<SpeedDialBean> speedDialList) {
		if (!clearSpeedDial(context)) {
			return;
		}
		
		if (speedDialList == null || speedDialList.size() <= 0) {
			return;
		}
		
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		try {
			// This URI carries no user id, so each row sets UserId itself.
			Uri speedDialUri = UriHelper.getUri("speed_dial_table"); 

			ContentValues[] dealNumberCVArray = new ContentValues[speedDialList.size()];
			for (int i=0; i<speedDialList.size(); i++) {
				dealNumberCVArray[i] = new ContentValues();
				dealNumberCVArray[i].put("UserId", user_id);
				dealNumberCVArray[i].put("Dial_Number", speedDialList.get(i).dial_number);
				dealNumberCVArray[i].put("Short_Number", speedDialList.get(i).short_number);
				dealNumberCVArray[i].put("Display_Name", speedDialList.get(i).display_name);
			}

			// All rows go in through one bulkInsert call. A failure here is only logged, and the
			// clear has already run by then.
			context.getContentResolver().bulkInsert(speedDialUri, dealNumberCVArray);
		} catch (Exception ex){
			MarketLog.e(TAG, "saveSpeedDialList failed, ex : " + ex.getMessage());
		}
	}
	
	/**
	 * Returns the first row matching the short number, or null when there is no match or the query
	 * throws.
	 */
	public static SpeedDialBean getSpeedDialBeanByShortNumber(
			Context context, String short_number) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		Cursor cursor = null;
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id);
			String whereClause = "Short_Number" + " = ?";
			cursor = context.getContentResolver().query(speedDialUri, 
				SpeedDialProjection.SUMMARY_PROJECTION,
                whereClause, new String[] { short_number }, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				SpeedDialBean friend = new SpeedDialBean();
				
				friend.short_number = cursor.getString(SpeedDialProjection.SHORT_NUMBER_INDEX);
				friend.dial_number = cursor.getString(SpeedDialProjection.DIAL_NUMBER_INDEX);					
				friend.display_name = cursor.getString(SpeedDialProjection.DISPLAY_NAME_INDEX);
								
				return friend;
			} 
		} catch (Exception ex){
			MarketLog.e(TAG, "getSpeedDialBeanByShortNumber failed, ex : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns only the dial number of the first matching row, or null when there is no match or
	 * the query throws.
	 */
	public static String getSpeedDialNumberByShortNumber(
			Context context, String short_number) {
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		
		Cursor cursor = null;
		
		try {
			Uri speedDialUri = UriHelper.getUri("speed_dial_table", user_id);
			String whereClause = "Short_Number" + " = ?";
			cursor = context.getContentResolver().query(speedDialUri, 
				SpeedDialProjection.SUMMARY_PROJECTION,
                whereClause, new String[] { short_number }, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				
				String number = cursor.getString(SpeedDialProjection.DIAL_NUMBER_INDEX);					
								
				return number;
			} 
		} catch (Exception ex){
			MarketLog.e(TAG, "getSpeedDialNumberByShortNumber failed, ex : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return null;
	}

}
