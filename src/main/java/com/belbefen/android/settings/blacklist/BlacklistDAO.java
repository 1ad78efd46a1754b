/*
 * Reads and writes the current user's blacklist rows through the content resolver. Each method
 * gets the current user id from EasiioProviderHelper, builds a blacklist_table uri with UriHelper,
 * then inserts, queries or deletes by number. saveBlacklist replaces the whole list with
 * clearBlacklist followed by one bulk insert, while saveSingleBlacklist adds one row whose name it
 * looks up itself. Errors inside the try blocks are only logged, so callers see false or nothing.
 */
package com.belbefen.android.settings.blacklist;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.List;

/**
 *
 * Class for the DAO of Blacklist table
 */
public class BlacklistDAO {
	private final static String TAG = "[EASIIO_PBX]" + "BlacklistDAO";
	
	/**
	 * Sort used by queryBlacklistAsync; for times written by saveSingleBlacklist the fixed-width
	 * text sorts in time order, so the newest rows come first.
	 */
	public final static String SUMMARY_ORDER_BY_CREATE_TIME = "Create_Time DESC";
	
	/**
	 * Save single blacklist item
	 * @param context
	 * @param black_number
	 */
	public static void saveSingleBlacklist(Context context, 
			String black_number) {
		// Read outside the try block, so a failure here is not caught by this method.
		long user_id = EasiioProviderHelper.getCurrentUserId(context);		
		
		try {
			Uri uri = UriHelper.getUri(
					"blacklist_table");

			ContentValues values = new ContentValues();
			values.put("UserId", user_id);	
		
			values.put("Black_Number", black_number);
			
			// Fixed-width, zero-padded format, so comparing two stamps as text gives the same
			// order as comparing the times.
			String create_time = DateFormat.format("yyyy-MM-dd HH:mm:ss", 
					System.currentTimeMillis()).toString();
			values.put("Create_Time", create_time);  
			
			// Stays empty when no source knows the number, so the column is written as an empty
			// string rather than left unset.
			String display_name = "";
			// Get display name from company table firstly
			CompanyUser companyUser = 
					CompanyDAO.getCompanyUserByEasiioId(context, user_id, black_number);
			// Lookup order: company user by id, then company user by contact number, and only when
			// both miss, the device address book.
			if (companyUser == null) {
				companyUser = CompanyDAO.getCompanyUserByContactNumber(
						context, user_id, black_number);
			}
			if (companyUser != null) {
				display_name = companyUser.display_name;
			} else {
				// Get contact name by number from local address book
				ContactBinding contactBinding = 
						ContactsUtils.bindContactByNumber(context, black_number);
				if (contactBinding != null && contactBinding.hasContact) {
					display_name = contactBinding.displayName;
				}
			}
			values.put("Display_Name", display_name);
			
			// A provider failure lands in the catch below and is only logged; the caller is not
			// told.
			context.getContentResolver().insert(uri, values);
		} catch (Exception ex){
			MarketLog.e(TAG, "saveSingleBlacklist failed, ex : " + ex.getMessage());
		}
	}
	
	public static boolean hasInBlacklist(Context context, 
			String black_number) {
		boolean isInBlacklist = false;
		final long user_id = EasiioProviderHelper.getCurrentUserId(context);	
		
		Cursor cursor = null;
		try {
			final Uri uri = UriHelper.getUri(
					"blacklist_table", user_id);

			// Bound argument, so the number is passed as a value, not spliced into the SQL text.
			String whereClause = "Black_Number = ?";
			
			cursor = context.getContentResolver().query(
					uri, BlacklistProjection.SUMMARY_PROJECTION, 
					whereClause, new String[] { black_number }, null);
			
			// moveToFirst is false for an empty result, leaving false; any matching row makes it
			// true.
			if (cursor != null && cursor.moveToFirst()) {
				isInBlacklist = cursor.getCount() > 0;
			} 
		} catch (Exception ex){
			MarketLog.e(TAG, "saveSingleBlacklist failed, ex : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return isInBlacklist;
	}
	
	public static boolean removeSingleBlacklist(final Context context, 
			String black_number) {
		boolean result = false;
		long user_id = EasiioProviderHelper.getCurrentUserId(context);	
		
		try {
			final Uri uri = UriHelper.getUri(
					"blacklist_table", user_id); 
			
			String whereClause = "Black_Number = ?";
			
			int count = context.getContentResolver().delete(
					uri, whereClause, new String[] { black_number });
			
			// False both when no row matched the number and when the delete threw.
			if (count > 0) {
				result = true;
			}
		} catch (Exception ex){
			MarketLog.e(TAG, "removeSingleBlacklist failed, ex : " + ex.getMessage());
		}
		
		return result;
	}
	
	
	/**
	 * Clear all the items of blacklist
	 * @param context
	 * @return true if the delete succeeded
	 */
	public static boolean clearBlacklist(Context context) {
		boolean result = false;
		final long user_id = EasiioProviderHelper.getCurrentUserId(context);	
		
		try {
			final Uri uri = UriHelper.getUri(
					"blacklist_table", user_id); 
			
			int count = context.getContentResolver().delete(
					uri, null, null);
			
			// Any non-negative count is success, so clearing an already empty table still returns
			// true; only an exception gives false.
			if (count >= 0) {
				result = true;
			}
		} catch (Exception ex){
			MarketLog.e(TAG, "clearBlacklist failed, ex : " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Save blacklist
	 * @param context
	 * @param beans
	 */
	public static void saveBlacklist(Context context, 
			List<BlacklistBean> beans) {
		// Clear former record firstly
		boolean ret = clearBlacklist(context);
		// The table is already cleared here, so passing null or an empty list leaves the user with
		// an empty blacklist.
		if (!ret || beans == null || beans.size() <= 0) {
			return;
		}
		
		long user_id = EasiioProviderHelper.getCurrentUserId(context);		
		
		try {
			Uri uri = UriHelper.getUri(
					"blacklist_table");
			
			// One ContentValues per bean; for three beans, three rows go to the provider in a
			// single bulkInsert.
			ContentValues[] contentVaules = new ContentValues[beans.size()];
			for (int i = 0; i < beans.size(); i++) {
				contentVaules[i] = new ContentValues();
				contentVaules[i].put("UserId", user_id);	
			
				// Bean fields are stored as given; unlike saveSingleBlacklist, no name lookup or
				// timestamp is made here.
				contentVaules[i].put("Black_Number", 
						beans.get(i).black_number);
				
				contentVaules[i].put("Create_Time", 
						beans.get(i).create_time);  
				
				contentVaules[i].put("Display_Name", 
						beans.get(i).display_name);
			}
			
			context.getContentResolver().bulkInsert(uri, contentVaules);
		} catch (Exception ex){
			MarketLog.e(TAG, "saveBlacklist failed, ex : " + ex.getMessage());
		}
	}
	
	/**
	 * Query blacklist
	 * @param context
	 */
	public static void queryBlacklistAsync(
			final Context context, 
			final AsyncQueryHandler mQueryHandler, 
			final int token) {
		// Without a context or handler nothing is started and the handler gets no callback.
		if (context == null
				|| mQueryHandler == null) {
			return;
		}
		
		final long user_id = EasiioProviderHelper.getCurrentUserId(context);
		final Uri uri = UriHelper.getUri(
				"blacklist_table", user_id);
		
		// Results reach the handler's onQueryComplete with this token and a null cookie, with the
		// BlacklistProjection columns, ordered by Create_Time descending.
		mQueryHandler.startQuery(token, null, uri, 
				BlacklistProjection.SUMMARY_PROJECTION, null, null, 
				SUMMARY_ORDER_BY_CREATE_TIME);
	}
	
}
