/*
 * Copies system call-log entries newer than the latest stored history entry into the app's history
 * table for the current user. run first reads the newest history row of types 10 to 13 to get a
 * cutoff time. It then walks the call log newest first to find where the new rows end, steps
 * backward from there to import them oldest first, and hands them to HistoryDAO in batches. An
 * update broadcast follows each saved batch; any exception is logged and ends the run.
 */
package com.belbefen.android.ringout;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.history.HistoryProjection;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.List;

public class ImportCallLogTask implements Runnable {

	private static final String TAG = "[EASIIO]ImportCallLogTask";
	
	private Context mContext; 
	
	public ImportCallLogTask(Context context) {
		mContext = context;
	}
	
	@Override
	public void run() {
		long timeBegin = 0;
		Cursor cHistory = null;
		try {
			String whereClause = "History_Type in (10,11,12,13)";
			String sortOrder   = "Start_Time DESC";
			cHistory = mContext.getContentResolver().query(
					UriHelper.getUri("history_tab", EasiioProviderHelper.getCurrentUserId(mContext)),
					HistoryProjection.SUMMARY_PROJECTION,
					whereClause,
					null, 
					sortOrder);
			if (cHistory != null && cHistory.moveToFirst()) {
				// Column 3 of the first row, the highest Start_Time, becomes the cutoff.
				long timeLastUpdate = cHistory.getLong(3);
				// timeBegin is still 0 here, so this just takes timeLastUpdate.
				timeBegin = (timeBegin > timeLastUpdate) ? timeBegin : timeLastUpdate;
			}
		} catch (Throwable t) {
			MarketLog.e(TAG, "sync: ", t);
			// A failure reading history aborts the whole import, so nothing is copied.
			return;
		} finally {
			if (cHistory != null && !cHistory.isClosed()) {
				cHistory.close();
			}
		}
		Cursor cCallLog = null;
		try {
			String sortOrder = Calls.DEFAULT_SORT_ORDER;	// date DESC
			cCallLog = mContext.getContentResolver().query(
					Calls.CONTENT_URI,
					CallLogProjection.CALL_LOG_PROJECTION, 
					null,
					null, 
					sortOrder);
			if (cCallLog == null || !cCallLog.moveToFirst()) {
				return;
			}
			// Example: dates 500, 400, 300 and cutoff 400: the scan stops on 400, moveToPrevious
			// lands on 500, and only that row is imported. Rows equal to the cutoff are skipped;
			// if every row is newer, the scan ends past the last and moveToPrevious returns to it.
			if (timeBegin != 0) {
				for (; !cCallLog.isAfterLast(); cCallLog.moveToNext()) {
					long timeCallLog = cCallLog.getLong(CallLogProjection.CALL_LOG_INDEX.DATE);
					if (timeCallLog <= timeBegin) {
						break;
					}
				}
				cCallLog.moveToPrevious();
				// The newest row is already at or before the cutoff, so there is nothing new.
				if (cCallLog.isBeforeFirst()) {
					return;
				}
			} else {
				// With no history, the import starts from the oldest row and copies everything.
				cCallLog.moveToLast();
			}
			String phone;
			int type;
			long duration;
			long timeBegin2;
			long timeEnd;
			List<ContentValues> valueList = new ArrayList<ContentValues>();
			// Walking backward imports rows in ascending date order.
			for (; !cCallLog.isBeforeFirst(); cCallLog.moveToPrevious()) {
				phone = cCallLog.getString(CallLogProjection.CALL_LOG_INDEX.NUMBER);
				type = cCallLog.getInt(CallLogProjection.CALL_LOG_INDEX.TYPE);
				duration = cCallLog.getLong(CallLogProjection.CALL_LOG_INDEX.DURATION);
				timeBegin2 = cCallLog.getLong(CallLogProjection.CALL_LOG_INDEX.DATE);
				// Map system call log types to history types; others are skipped
				switch(type) {
				case Calls.INCOMING_TYPE:
					type = 10;
					break;
				case Calls.OUTGOING_TYPE:
					type = 13;
					break;
				case Calls.MISSED_TYPE:
					type = 11;
					break;
				default:
					// In this for loop, continue still runs moveToPrevious, so unknown types are
					// skipped cleanly. Incoming calls here always map to 10, whatever their
					// duration.
					continue;
				}
				// Duration is in seconds and dates in milliseconds: date 1,000,000 with 30 s gives
				// end 1,030,000.
				timeEnd = timeBegin2 + (duration * 1000);
				HistoryDAO.addLocalHistory(valueList,
						                   mContext,
							               type,
							               phone,
							               timeBegin2, 
							               timeEnd);	
				// Saves and clears once the list reaches 100 entries, keeping each insert batch
				// bounded.
				if (valueList.size() > 99) {
					HistoryDAO.saveLocalHistory(mContext, valueList);
					valueList.clear();	
					Intent intentUpdateMessageList = new Intent("com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
					mContext.sendBroadcast(intentUpdateMessageList);
				}
			}
			// Saves the remaining entries, then broadcasts once more.
			HistoryDAO.saveLocalHistory(mContext, valueList);
		
			Intent intentUpdateMessageList = new Intent("com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
			mContext.sendBroadcast(intentUpdateMessageList);
			
		} catch (Throwable t) {
			MarketLog.e(TAG, "sync: ", t);
			return;
		} finally {
			if (cCallLog != null && !cCallLog.isClosed()) {
				cCallLog.close();
			}
		}
	}
	
}
