/*
 * Turns history cursor rows into HistoryBean objects and maps history type codes and times to
 * display values. readHistory reads by HistoryProjection index, so the cursors it gets must be
 * laid out like SUMMARY_PROJECTION. The lookups by id, contact and create time use only the first
 * matching row and close their cursor. The other helpers choose icons and visibility from type
 * codes and format a call's length.
 */
package com.belbefen.android.history;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.utils.NumberHelper;

public class HistoryUtils {
	private static final String TAG = "[EASIIO]HistoryUtils";
	
	/**
	 * Returns null only for a null cursor. It reads the current row, so the caller must already
	 * have moved onto one. Bind columns other than the photo id, and the traffic statistics, are
	 * not copied.
	 */
	public static HistoryBean readHistory(Cursor cursor) {
		if(cursor == null) {
			return null;
		}
		HistoryBean historyBean = new HistoryBean();
		historyBean._id  = cursor.getLong(HistoryProjection.ID_INDEX);
		historyBean.type = cursor.getInt(HistoryProjection.HISTORY_TYPE_INDEX);
		historyBean.create_time = cursor.getLong(HistoryProjection.CREATE_TIME_INDEX);
		historyBean.start_time = cursor.getLong(HistoryProjection.START_TIME_INDEX);
		historyBean.end_time = cursor.getLong(HistoryProjection.END_TIME_INDEX);
		historyBean.partner_contact = cursor.getString(HistoryProjection.PARTNER_CONTACT_INDEX);
		historyBean.partner_name = cursor.getString(HistoryProjection.PARTNER_NAME_INDEX);
		historyBean.partner_head = cursor.getString(HistoryProjection.PARTNER_HEAD_INDEX);
		historyBean.call_id = cursor.getString(HistoryProjection.CALL_ID_INDEX);
		historyBean.photoId  = cursor.getLong(HistoryProjection.BIND_PHOTO_ID_INDEX);
		historyBean.is_company_contact = cursor.getInt(HistoryProjection.IS_COMPANY_CONTACT_INDEX);
		
		return historyBean;
	}
	
	public static HistoryBean getHistoryById(Context context, long id) {
		MarketLog.i(TAG, "getHistoryById _id = " + id);
		HistoryBean historyBean = null;
		Cursor cursor = HistoryDAO.querySingleHistoryById(context, id);
		// The cursor is closed on both branches, so no path leaves it open.
		if(cursor != null && cursor.moveToFirst()) {
			historyBean = HistoryUtils.readHistory(cursor);
			if(!cursor.isClosed()) {
				cursor.close();
			}
		}else if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return historyBean;
	}
	
	public static HistoryBean getHistoryByContact(Context context, String contact) {
		MarketLog.i(TAG, "getHistoryByContact contact = " + contact);
		HistoryBean historyBean = null;
		Cursor cursor = HistoryDAO.querySingleHistoryByContact(context, contact);
		if(cursor != null && cursor.moveToFirst()) {
			historyBean = HistoryUtils.readHistory(cursor);
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}else if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return historyBean;
	}
	
	/**
	 * Codes 0/10/20 give incoming, 1/11/21 missed and 2/12/22 cancel. Any other code, such as 3,
	 * keeps the outbound default.
	 */
	public static int getTypeImgResId(int type) {
		int resId = R.drawable.icon_history_outbound;
		switch(type) {
			case 0:
			case 10:
			case 20:
				resId = R.drawable.icon_history_incoming;
				break;
			case 1:
			case 11:
			case 21:
				resId = R.drawable.icon_history_missed;
				break;
			case 2:
			case 12:
			case 22:
				resId = R.drawable.icon_history_cancel;
				break;
		}
		return resId;
	}
	
	/**
	 * Visible for 0–3 and 20–23, and gone for everything else, including 10–13.
	 */
	public static int getCallImgVisible(int type) {
		int resId;
		switch(type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 20:
			case 21:
			case 22:
			case 23:
				resId = View.VISIBLE;
				break;
			default:
				resId = View.GONE;
				break;
		}
		return resId;
	}
	
	/**
	 * Returns -1 when no icon applies, such as for 10–13. Callers must check for it before using
	 * the value as a resource.
	 */
	public static int getCallTypeImageRes(int historyType) {
		int resId = -1;
		switch(historyType) {
		case 0:
		case 1:
		case 2:
		case 3:
			resId = R.drawable.icon_history_item_voice;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			resId = R.drawable.icon_history_item_video;
			break;
		}
		return resId;
	}

	/**
	 * Times are in milliseconds. A zero or negative time gives "00:00:00", and an end before the
	 * start clamps to zero. Example: 3,723,000 ms gives hour 1, min 62−60=2 and sec
	 * 3723−3600−120=3, each passed through LeftPad_Tow_Zero. Hours are not wrapped at 24.
	 */
	public static String getLength(long startTime, long endTime) {
		String resVal = "00:00:00";
		if(startTime > 0 && endTime > 0) {
			long total = endTime - startTime;
			if(total < 0) {
				total = 0;
			}
			
			long hour = total/(1000*60*60);
			long min = total/(1000*60) - hour*60;
			long sec = total/1000 - hour*60*60 - min*60;
			resVal = String.valueOf(NumberHelper.LeftPad_Tow_Zero(hour)) + ":" +
					String.valueOf(NumberHelper.LeftPad_Tow_Zero(min)) + ":" +
					String.valueOf(NumberHelper.LeftPad_Tow_Zero(sec));
		}
		return resVal;
	}
	
	/**
	 * Returns 0 when no row matches or the query or read throws. Only the first row is read.
	 */
	public static long getTrafficStatics(Context context, long createtime) {
		long resVal = 0;
		Cursor cursor = null;
		try {
			cursor = HistoryDAO.querySingleHistoryByCreateTime(context, createtime);
			if(cursor != null && cursor.moveToFirst()) {
				resVal = cursor.getLong(HistoryProjection.TRAFFIC_STATISTICS_INDEX);
			}
		} catch(Exception e) {
			// on error the value read so far is returned
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return resVal;
	}
	
}
