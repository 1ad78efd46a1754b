/*
 * Turns system call-log rows into RingOutHistoryBean records, formats durations as
 * hours:minutes:seconds, and deletes call-log rows. readCallLog converts one cursor row by
 * CallLogProjection indexes and remaps the type; both query methods loop a cursor through it.
 * getCallLogSummarys first builds number-to-photo and number-to-name maps from contact phones,
 * then keeps one record per number from the call log and fills it from those maps. The query and
 * delete methods catch every Throwable and report failure as null or false instead of throwing.
 */
package com.belbefen.android.ringout;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.NumberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallLogUtils {
	private static final String TAG = "[EASIIO]CallLogUtils"; 
	
	/**
	 * The cursor must sit on a row of a query built with CALL_LOG_PROJECTION, since columns are
	 * read by position; image stays null for callers to fill.
	 */
	public static RingOutHistoryBean readCallLog(Cursor cursor) {
		RingOutHistoryBean record = new RingOutHistoryBean();
		
		record._id    = cursor.getLong(CallLogProjection.CALL_LOG_INDEX.ID);
		record.isVoipCall = false;
		record.number = cursor.getString(CallLogProjection.CALL_LOG_INDEX.NUMBER);
		record.name   = cursor.getString(CallLogProjection.CALL_LOG_INDEX.CACHED_NAME);
		record.image  = null;
		record.type   = cursor.getInt(CallLogProjection.CALL_LOG_INDEX.TYPE);
		record.date   = cursor.getLong(CallLogProjection.CALL_LOG_INDEX.DATE);
		record.duration = cursor.getLong(CallLogProjection.CALL_LOG_INDEX.DURATION);
		// Map system call log types to history types
    	switch(record.type) {
    	case Calls.INCOMING_TYPE:
    		// Example: an incoming call lasting 45 seconds gets 10, an incoming call with duration
    		// 0 gets 12.
    		record.type = record.duration > 0 ? 10 : 12;
    		break;
    	case Calls.MISSED_TYPE:
    		record.type = 11;
    		break;
    	// Outgoing calls and every other system type all collapse to 13.
    	default:
    		record.type = 13;
    	}

		return record;
	}

	/**
	 * Columns are read by fixed position, so the cursor must come from a query whose column order
	 * matches these indexes; the type is stored as read, without remapping.
	 */
	public static RingOutHistoryBean readVoipCallLog(Cursor cursor) {
		RingOutHistoryBean record = new RingOutHistoryBean();
		
		// Column indices of the VoIP call log cursor
		record._id    = cursor.getLong(0);
		record.isVoipCall = true;
		record.number = cursor.getString(2);
		record.name   = cursor.getString(4);
		record.image  = cursor.getString(5);
		record.type   = cursor.getInt(22);
		record.date   = cursor.getLong(8);
		record.photoId = cursor.getLong(21);
		// Duration is always zero for these records.
		record.duration = 0;

		return record;
	}
	   
	/**
	 * Splits seconds into parts, each sent through NumberHelper.LeftPad_Tow_Zero; negatives clamp
	 * to 0 and hours are not capped. Example: 3725 gives h=1, m=62-60=2, s=3725-3600-120=5.
	 */
	public static String getLength(long seconds) {
       if (seconds < 0) seconds = 0L;
       long h = seconds / 3600;
       long m = seconds / 60 - h * 60;
       long s = seconds - h * 3600 - m * 60;
       return new StringBuilder()
               .append(NumberHelper.LeftPad_Tow_Zero(h))
               .append(":")
               .append(NumberHelper.LeftPad_Tow_Zero(m))
               .append(":")
               .append(NumberHelper.LeftPad_Tow_Zero(s))
       		   .toString();
	}

	/**
	 * Returns null for an empty number, a null cursor or any exception, and an empty list when
	 * nothing matches; the number must match the stored text exactly.
	 */
	public static List<RingOutHistoryBean> getCallLogsByNumber(Context context, String number) {
		List<RingOutHistoryBean> records = null;
 		if (TextUtils.isEmpty(number)) return records;
 		records = new ArrayList<RingOutHistoryBean>();
		Cursor cursor = null;
		try {
			String whereClause = Calls.TYPE + " IN (" + Calls.INCOMING_TYPE + "," + Calls.OUTGOING_TYPE + "," + Calls.MISSED_TYPE + ")"
					 + " AND " + Calls.NUMBER + "=?";
			String sortOrder   = Calls.DEFAULT_SORT_ORDER;
			cursor = context.getContentResolver().query(
					Calls.CONTENT_URI,
					CallLogProjection.CALL_LOG_PROJECTION,
					whereClause,
					new String[] { number },
					sortOrder);
			if (cursor == null) return null;
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				records.add(CallLogUtils.readCallLog(cursor));
				cursor.moveToNext();
			}
		} catch (Throwable e) {
			// The finally block still closes the cursor before this null is returned.
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return records;
	}

	/**
	 * Returns at most 100 records, one per distinct number, or null on any failure.
	 */
	public static List<RingOutHistoryBean> getCallLogSummarys(Context context) {
		MarketLog.w("TestContacts", "getCallLogSummarys start...");
		List<RingOutHistoryBean> records = null;
		Cursor cursorPhone = null;
		Cursor cursorCallLog = null;
		try {
			cursorPhone = context.getContentResolver().query(Phone.CONTENT_URI,
					CallLogProjection.PHONE_PROJECTION,
					null,
					null,
					null);
			Map<String, String> img_map = new HashMap<String, String>();
			Map<String, String> name_map = new HashMap<String, String>();
			String strNumber;
			String strPhotoId;
			String strDisplayName;
			if (cursorPhone != null) {
				cursorPhone.moveToFirst();
				while (!cursorPhone.isAfterLast()) {
					strNumber = cursorPhone.getString(CallLogProjection.PHONE_INDEX.NUMBER);
					strPhotoId = cursorPhone.getString(CallLogProjection.PHONE_INDEX.PHOTO_ID);
					strDisplayName = cursorPhone.getString(CallLogProjection.PHONE_INDEX.DISPLAY_NAME);
					// A null photo id is still stored; names are stored only when non-empty so the
					// cached call-log name survives. A number on several contacts keeps the last
					// row read.
					img_map.put(strNumber, strPhotoId);
					if (!TextUtils.isEmpty(strDisplayName)) {
						name_map.put(strNumber, strDisplayName);
					}
					cursorPhone.moveToNext();
				}
			}
			// Closed and nulled here so the finally block does not close it again.
			if (cursorPhone != null && !cursorPhone.isClosed()) {
				cursorPhone.close();
				cursorPhone = null;
			}
 			records = new ArrayList<RingOutHistoryBean>();
			String whereClause = Calls.TYPE + " IN (" + Calls.INCOMING_TYPE + "," + Calls.OUTGOING_TYPE + "," + Calls.MISSED_TYPE + ")";
			// LIMIT rides on the sort clause, capping the scan at 100 rows before deduplication,
			// so fewer records can result.
			String sortOrder   = Calls.DEFAULT_SORT_ORDER + " LIMIT 100";
			cursorCallLog = context.getContentResolver().query(
					Calls.CONTENT_URI,
					CallLogProjection.CALL_LOG_PROJECTION,
					whereClause,
					null,
					sortOrder);
			if (cursorCallLog == null) return null;
			Set<String> exist_set = new HashSet<String>();
			RingOutHistoryBean record = null;
			cursorCallLog.moveToFirst();
			while (!cursorCallLog.isAfterLast()) {
				record = CallLogUtils.readCallLog(cursorCallLog);
				// With Calls.DEFAULT_SORT_ORDER (date DESC) the first row seen for a number is its
				// newest call; later ones are dropped. Lookups use the exact string, so
				// differently formatted forms of one number stay separate.
				if (!exist_set.contains(record.number)) {
					exist_set.add(record.number);
					if (img_map.containsKey(record.number)) {
						record.image = img_map.get(record.number);
					}
					if (name_map.containsKey(record.number)) {
						record.name = name_map.get(record.number);
					}
					records.add(record);
				}
				cursorCallLog.moveToNext();
			}
			MarketLog.w("TestContacts", "getCallLogSummarys end...");
		} catch (Throwable e) {
			return null;
		} finally {
			if (cursorPhone != null && !cursorPhone.isClosed())
				cursorPhone.close();
			if (cursorCallLog != null && !cursorCallLog.isClosed())
				cursorCallLog.close();
		}
		return records;
	}
	
	/**
	 * True only means the delete call returned without throwing, not that any row was removed; an
	 * empty number returns false without querying.
	 */
	public static boolean deleteCallLogsByNumber(Context context, String number) {
		boolean rc = false;
		try {
 		    if (!TextUtils.isEmpty(number)) {
				String whereClause = Calls.TYPE + " IN (" + Calls.INCOMING_TYPE + "," + Calls.OUTGOING_TYPE + "," + Calls.MISSED_TYPE + ")"
						 + " AND " + Calls.NUMBER + "=?";
				context.getContentResolver().delete(Calls.CONTENT_URI, whereClause, new String[] { number });
				rc = true;
 		    }
		} catch (Throwable e) {
			rc = false;
		}
		return rc;
	}

	/**
	 * Negative ids are skipped and return false; the id is placed in the where clause as a quoted
	 * literal.
	 */
	public static boolean deleteCallLogsById(Context context, long _id) {
		boolean rc = false;
		try {
 		    if (_id >= 0) {
				String whereClause = Calls._ID + " = '" + _id + "'";
				context.getContentResolver().delete(Calls.CONTENT_URI, whereClause, null);
				rc = true;
 		    }
		} catch (Throwable e) {
			rc = false;
		}
		return rc;
	}

}
