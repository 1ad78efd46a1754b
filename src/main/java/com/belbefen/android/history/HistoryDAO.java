/*
 * Reads and writes call history rows through the app's content provider, using only static
 * methods. Every ContentResolver call sits inside a try block that logs failures and falls back to
 * 0, null or no action. Calls recorded live are inserted by saveHistory and later completed by
 * update methods that find the row by its Create_Time, so that value acts as the row key within
 * one user. Local call logs are gathered by addLocalHistory into a caller-owned list and written
 * in one batch by saveLocalHistory. Methods returning a Cursor leave closing it to the caller.
 */
package com.belbefen.android.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.DevLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.List;

public class HistoryDAO {
	private static final String TAG = "[EASIIO]HistoryDAO";
    
	/**
	 * Newest first; used by the single-row and per-contact queries.
	 */
	public static final String ORDER_DEFAULT = "Create_Time DESC";    
    
    /**
     * Asks for at most count rows from offset 0 through the query_history message URI, clamped
     * first to the stored count. For example, count 50 with 20 matching rows asks for 20. The
     * limit travels in the sort-order argument built by getLimitedOrderBy, and user_id is used
     * only for that count.
     */
    public static Cursor getHistoryCursor(Context context, long user_id, int count) {
    	
    	Cursor history_c = null;
    	int offset = 0;
		int db_count = getHistoryCountInDB(context, user_id);
		int queryCount = count > db_count ? db_count : count;
		
    	try {
            String limitCount = EasiioProviderHelper.getLimitedOrderBy(offset, queryCount); 
			Uri uri = UriHelper.getMessageUri("query_history");
			history_c = context.getContentResolver().query(uri, 
					HistoryProjection.SUMMARY_PROJECTION, null, null, limitCount);
    	} catch (Exception ex) {
    		DevLog.d(TAG, "getHistoryCursor() failed : " + ex.toString());	
    	}
		return history_c;
	}
	    
    /**
     * Same as the full overload with missed_reason 0.
     */
    public static void saveHistory(Context context, int type, String oppositeUserId, 
    		   long create_time, long start_time, long traffic_statistics) {
    	saveHistory(context, type, oppositeUserId, create_time, start_time, traffic_statistics, 0);
    }
    
    /**
     * Inserts one row for a call with another party. End_Time is not written here:
     * updateHistoryEndTimeAndTraffic sets it later, and updateHistoryAcceptTime may replace
     * Start_Time, both keyed on this create_time.
     */
    public static void saveHistory(Context context, int type, String oppositeUserId, 
    		   long create_time, long start_time, long traffic_statistics, int missed_reason) {
    	
    	long userid = EasiioProviderHelper.getCurrentUserId(context);
		// A call whose other party is the current user is neither stored nor added to the message
		// summary, since this return comes before the try.
		if (oppositeUserId.equals(String.valueOf(userid))) {
			return;
		}
    	
		try {
			Uri uri = UriHelper.getUri("history_tab");
			
			ContentValues values = new ContentValues();
			values.put("UserId", userid);
			values.put("History_Type", type);
			values.put("Create_Time", create_time);
			values.put("Start_Time", start_time);
			
			values.put("Partner_Contact", String.valueOf(oppositeUserId));
			
			// When the number matches a device contact, its id, name, phone and photo are stored
			// with the row; otherwise only Bind_Has_Contact 0 is set and Partner_Name stays unset.
			ContactBinding oppositeUserInfo = ContactsUtils.bindContactByNumber(context, String.valueOf(oppositeUserId));
			if (oppositeUserInfo != null && oppositeUserInfo.hasContact) {
				values.put("Bind_Contact_ID", oppositeUserInfo.contact_id);
				values.put("Partner_Name", oppositeUserInfo.displayName);
				values.put("Bind_Has_Contact", 1);
				values.put("Bind_Is_Personal_Contact", 1);
				values.put("Bind_Phone_ID", oppositeUserInfo.phoneId);
				values.put("Bind_Phone_Type", oppositeUserInfo.phoneNumberTag);
				values.put("Bind_Photo_ID", oppositeUserInfo.photoId);			
			} else {
				values.put("Bind_Has_Contact", 0);
			}
			values.put("Traffic_Statistics", traffic_statistics);
			values.put("Missed_Reason", missed_reason);
			context.getContentResolver().insert(uri, values);
		} catch (Exception ex) {
			DevLog.d(TAG, "saveHistory() failed : " + ex.toString());
		} finally {
			// Runs even when the insert throws, so the summary is updated for every call past the
			// self check.
			MessagesDAO.saveVoIPMessageInSummary(context, type, userid, oppositeUserId, create_time);
		}
		
		return;
	}
    
    /**
     * Builds one row for a local call and appends it to valueList without writing it. Create_Time
     * and Start_Time both take startTime, traffic is 0 and no Missed_Reason is set.
     */
    public static void addLocalHistory(List<ContentValues> valueList, Context context, int type, String number,  
    		long startTime, long endTime) {
    	
    	long userid = EasiioProviderHelper.getCurrentUserId(context);
		
		ContentValues values = new ContentValues();
		values.put("UserId", userid);
		values.put("History_Type", type);
		values.put("Create_Time", startTime);
		values.put("Start_Time", startTime);
		values.put("End_Time", endTime);
		values.put("Partner_Contact", String.valueOf(number));
		
		ContactBinding oppositeUserInfo = ContactsUtils.bindContactByNumber(context, String.valueOf(number));
		if (oppositeUserInfo != null && oppositeUserInfo.hasContact) {
			values.put("Bind_Contact_ID", oppositeUserInfo.contact_id);
			values.put("Partner_Name", oppositeUserInfo.displayName);
			values.put("Bind_Has_Contact", 1);
			values.put("Bind_Is_Personal_Contact", 1);
			values.put("Bind_Phone_ID", oppositeUserInfo.phoneId);
			values.put("Bind_Phone_Type", oppositeUserInfo.phoneNumberTag);
			values.put("Bind_Photo_ID", oppositeUserInfo.photoId);	
			
		} else {
			values.put("Bind_Has_Contact", 0);
		}	
		values.put("Traffic_Statistics", 0);

		valueList.add(values);
	}
	
	/**
	 * Writes the gathered rows in one bulkInsert, then mirrors the same list into the message
	 * summary even if the insert failed. A null or empty list does nothing.
	 */
	public static void saveLocalHistory(Context context, List<ContentValues> valueList) {
		if (valueList != null && valueList.size() >= 1) {
			
			try {
				ContentValues value[] = new ContentValues[valueList.size()];
				valueList.toArray(value);
				Uri uri = UriHelper.getUri("history_tab");
				context.getContentResolver().bulkInsert(uri, value);
			} catch (Exception ex) {
				DevLog.d(TAG, "saveLocalCallHistory() failed : " + ex.toString());	
			} finally {
				MessagesDAO.saveLocalMessageInSummary(context, valueList);
			}
		}
	}
	
	/**
	 * Sets the type of every current-user row with this Create_Time and returns how many changed.
	 * A create_time of zero or less returns 0 at once and skips the summary. Otherwise the finally
	 * block updates the message call type even after the update has returned or thrown.
	 */
	public static int updateHistoryType(Context context, long create_time, int type) {
		if (create_time <= 0) {
			return 0;
		}
		
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Create_Time = " + "'" + create_time + "'";
			ContentValues values = new ContentValues();
			values.put("History_Type", type);
			return context.getContentResolver().update(uri, values, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "updateHistoryType() failed : " + ex.toString());	
		} finally {
			MessagesDAO.updateMessageVoIPCallType(context, create_time, type);
		}
			
		return 0;
	}
	
	/**
	 * Overwrites Start_Time with the moment the call was answered and leaves the message summary
	 * alone. Returns the updated row count, or 0 for a non-positive create_time or a failure.
	 */
	public static int updateHistoryAcceptTime(Context context, long create_time, long accept_time) {
		if (create_time <= 0) {
			return 0;
		}
		
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Create_Time = " + "'" + create_time + "'";
			ContentValues values = new ContentValues();
			values.put("Start_Time", accept_time);
			return context.getContentResolver().update(uri, values, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "updateHistoryAcceptTime() failed : " + ex.toString());	
		}
		return 0;
	}
	
	/**
	 * Records the end time and traffic total on the matching rows and returns the row count, or 0.
	 */
	public static int updateHistoryEndTimeAndTraffic(Context context, long create_time, long end_time,
			long traffic_statistics) {
		if (create_time <= 0) {
			return 0;
		}
		
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Create_Time = " + "'" + create_time + "'";
			ContentValues values = new ContentValues();
			values.put("End_Time", end_time);
			values.put("Traffic_Statistics", traffic_statistics);
			return context.getContentResolver().update(uri, values, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "updateHistoryEndTime() failed : " + ex.toString());	
		}
		return 0;
	}

	
	/**
	 * Stores the new traffic minus the value already saved, and only for a row that already has
	 * positive traffic. For example, a new total of 500 over a stored 300 writes 200. A
	 * non-positive input, or no matching row with traffic above 0, leaves the table unchanged and
	 * returns 0.
	 */
	public static int updateHistoryTrafficStatistics(Context context, long create_time, long traffic_statistics) {
		if (traffic_statistics <= 0) {
			return 0;
		}
		
		Cursor history_c = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Create_Time = " + "'" + create_time + "'";
			// The update reuses this selection, so a row whose traffic is still 0 is never changed
			// here.
			selection += " and Traffic_Statistics>0";
			history_c = context.getContentResolver().query(uri, HistoryProjection.SUMMARY_PROJECTION, selection,
				null, ORDER_DEFAULT);

			if (history_c == null || !history_c.moveToFirst()) {
				return 0;
			}
			
			// column 16 of SUMMARY_PROJECTION holds the stored traffic statistics
			traffic_statistics -= history_c.getLong(16);
			
			ContentValues values = new ContentValues();
			values.put("Traffic_Statistics", traffic_statistics);
			return context.getContentResolver().update(uri, values, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "updateHistoryTrafficStatistics() failed : " + ex.toString());	
		} finally {
			if (history_c != null && !history_c.isClosed()) {
				history_c.close();
			}
		}
		return 0;
	}
	
	
	/**
	 * Deletes the row with this _id among the current user's rows; failures are only logged.
	 */
	public static void deleteSingleHistory(Context context, long _id) {
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "_id = " + "'" + _id + "'";
	    	context.getContentResolver().delete(uri, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "deleteSingleHistory() failed : " + ex.toString());	
		}
	}
	
	/**
	 * Uses the caller's user id rather than the current session user.
	 */
	public static void deleteSingleHistoryByCreateTime(Context context, long user_id, long create_time) {
		try {
			Uri uri = UriHelper.getUri("history_tab", user_id);
			String selection = "Create_Time = " + "'" + create_time + "'";
	    	context.getContentResolver().delete(uri, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "deleteSingleHistory() failed : " + ex.toString());	
		}
	}
	
	/**
	 * Returns the matching rows newest first, or null if the query threw; the caller closes the
	 * cursor.
	 */
	public static Cursor querySingleHistoryById(Context context, long _id) {
		Cursor history_c = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "_id = " + "'" + _id + "'";
			history_c = context.getContentResolver().query(uri, HistoryProjection.SUMMARY_PROJECTION, selection,
					null, ORDER_DEFAULT);
		} catch (Exception ex) {
			DevLog.d(TAG, "querySingleHistoryById() failed : " + ex.toString());	
		}
		return history_c;
	}
	
	/**
	 * The contact is passed as a bound argument rather than built into the selection string.
	 */
	public static Cursor querySingleHistoryByContact(Context context, String contact) {
		Cursor history_c = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Partner_Contact = ? ";
			history_c = context.getContentResolver().query(uri, HistoryProjection.SUMMARY_PROJECTION, selection,
					new String[] {String.valueOf(contact)}, ORDER_DEFAULT);
		} catch (Exception ex) {
			DevLog.d(TAG, "querySingleHistoryById() failed : " + ex.toString());	
		}
		return history_c;
	}
	
	public static Cursor querySingleHistoryByCreateTime(Context context, long create_time) {
		Cursor history_c = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(context));
			String selection = "Create_Time = " + "'" + create_time + "' ";
			history_c = context.getContentResolver().query(uri, HistoryProjection.SUMMARY_PROJECTION, selection,
					null, ORDER_DEFAULT);
		} catch (Exception ex) {
			DevLog.d(TAG, "querySingleHistoryByCreateTime() failed : " + ex.toString());	
		}
		return history_c;
	}


	/**
	 * Like querySingleHistoryByContact but for an explicit user id, giving one contact's whole
	 * call list.
	 */
	public static Cursor getHistoryCursorInDetail(Context context, long user_id, String partner_contact) {
		Cursor history_c = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", user_id);
			String selection = "Partner_Contact = ? ";
			history_c = context.getContentResolver().query(uri, HistoryProjection.SUMMARY_PROJECTION, selection,
					new String[] {String.valueOf(partner_contact)}, ORDER_DEFAULT);
		} catch (Exception ex) {
			DevLog.d(TAG, "getHistoryCursorInDetail() failed : " + ex.toString());	
		}
		return history_c;
	}
	
	/**
	 * With no selection, every row under this user's URI is removed.
	 */
	public static void clearAllHistory(Context context, long user_id) {
		try {
			Uri uri = UriHelper.getUri("history_tab", user_id);
			context.getContentResolver().delete(uri, null, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "clearAllHistory failed : " + ex.toString());	
		}
	}
	
	/**
	 * Counts only rows whose History_Type is in the fixed list, and getHistoryCursor clamps its
	 * request to this total. Returns 0 when nothing matches or the query fails.
	 */
	public static int getHistoryCountInDB(Context context, long user_id) {
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("history_tab", user_id);
			String selection = "History_Type IN (0, 2, 1, 3, 20, 22, 21, 23 )";
			cursor = context.getContentResolver().query(uri, new String[] {"_id"}, 
					selection, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getCount();
			}
		} catch (Exception e) {
			DevLog.e(TAG, "getHistoryCountInDB error : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Removes all of one contact's rows for the given user.
	 */
	public static void clearHistoryByContact(Context context, long userId, String contact) {
		try {
			Uri uri = UriHelper.getUri("history_tab", userId);
			String selection = "Partner_Contact = ?";
			context.getContentResolver().delete(uri, selection, new String[] {String.valueOf(contact)});
		} catch (Exception e) {
			DevLog.e(TAG, "clearHistoryByContact error : " + e.toString());
		}
	}
	
	/**
	 * Same delete, sent to the first_clear_history URI.
	 */
	public static void clearHistoryByContactForFirst(Context context, long userId, String contact) {
		try {
			Uri uri = UriHelper.getUri("first_clear_history", userId);
			String selection = "Partner_Contact = ?";
			context.getContentResolver().delete(uri, selection, new String[] {String.valueOf(contact)});
		} catch (Exception e) {
			DevLog.e(TAG, "clearHistoryByContactForFirst error : " + e.toString());
		}
	}
	
	/**
	 * Deletes every row whose Start_Time is earlier than backTime, using the URI without a user
	 * id, unlike the other deletes.
	 */
	public static void clearOldLocalCallHistory(Context context, long backTime) {
		try {
			Uri uri = UriHelper.getUri("history_tab");
			String selection = "Start_Time < " + backTime;
	    	context.getContentResolver().delete(uri, selection, null);
		} catch (Exception ex) {
			DevLog.d(TAG, "saveLocalCallHistory() failed : " + ex.toString());	
		} 
	}
	
}
