/*
 * Reads and writes voicemail rows through the ContentResolver using voice_mail_table URIs from
 * UriHelper. Inserts use the single-argument URI and tag each row with the owning user id. Delete,
 * mark-read and unread queries use the URI built from the table name and myUserId. Every method
 * logs and swallows exceptions, so a failure shows up only as false or as nothing written.
 */
package com.belbefen.android.voicemail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.UriHelper;

import java.util.List;

public class VoiceMailDAO {
	static final private String TAG = "[EASIIO]VoiceMailDAO";

	public static void saveVoiceMailInDb(Context context, long myUserId,
			List<VoiceMailBean> vmList, boolean isRefresh) {
		// A null or empty list returns before any provider call.
		if (vmList == null || vmList.size() <= 0) {
			return;
		}
		try {
			Uri insertUri = UriHelper.getUri("voice_mail_table");
			ContentValues[] itemValues = new ContentValues[vmList.size()];

			for (int position = 0; position < vmList.size(); position++) {
				itemValues[position] = new ContentValues();

				VoiceMailBean bean = vmList.get(position);
				// A null entry keeps its slot in the array but gets no columns.
				if (bean == null)
					continue;

				itemValues[position].put("UserId", myUserId);
				itemValues[position].put("Voice_ID", bean.voice_id);
				itemValues[position].put("Voice_Org_ID", bean.voice_org_id);
				itemValues[position].put("Voice_User_ID", bean.voice_user_id);
				itemValues[position].put("Caller_Number", bean.caller_number);
				itemValues[position].put("Caller_Name", bean.caller_name);
				itemValues[position].put("Caller_Head", bean.caller_head);
				itemValues[position].put("Called_Number", bean.called_number);
				itemValues[position].put("Voice_File", bean.voice_file);
				itemValues[position].put("Duration", bean.duration);
				itemValues[position].put("Read_State", bean.read_state);
				itemValues[position].put("Create_Time", bean.create_time);
				itemValues[position].put("Photo_ID", bean.photo_id);
				// Inverted flag: a company contact is stored as 0 and any other caller as 1;
				// getVoiceMailByCursor reads 0 back as true.
				itemValues[position]
						.put("Is_Company_Contact", (bean.is_company ? 0 : 1));
			}
			// All rows go in one bulkInsert call rather than one insert per bean.
			context.getContentResolver().bulkInsert(insertUri, itemValues);

		} catch (Exception e) {
			MarketLog.e(TAG, "saveVoiceMailInDb failed, e : " + e.toString());
		}
	}

	public static void clearVoiceMail(Context context, long myUserId) {
		try {
			Uri voice_mail_table_uri = UriHelper.getUri("voice_mail_table",
					myUserId);
			// A null selection removes every row the URI addresses.
			context.getContentResolver().delete(voice_mail_table_uri, null,
					null);
		} catch (Exception e) {
			MarketLog.e(TAG, "clearVoiceMail failed, e : " + e.toString());
		}
	}

	public static boolean deleteVoiceMail(Context context, long myUserId,
			long voiceFileid) {
		boolean deleteSucceeded = false;
		try {
			Uri voice_mail_table_uri = UriHelper.getUri("voice_mail_table",
					myUserId);
			String where = "Voice_ID = '" + voiceFileid + "'";
			int deleteCount = context.getContentResolver().delete(
					voice_mail_table_uri, where, null);
			// Success means at least one row matched, so deleting an id that is not stored returns
			// false.
			if (deleteCount > 0) {
				deleteSucceeded = true;
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "deleteVoiceMail failed, e : " + e.toString());
		}
		return deleteSucceeded;
	}

	public static boolean updateVoiceMailAsRead(Context context, long myUserId,
			long voiceFileid) {
		boolean updateSucceeded = false;
		try {
			Uri voice_mail_table_uri = UriHelper.getUri("voice_mail_table",
					myUserId);
			String where = "Voice_ID = '" + voiceFileid + "'";
			ContentValues values = new ContentValues();
			// 1 marks the row read, the same value parseVoiceMailAndSave stores when mark_read is
			// true.
			values.put("Read_State", 1);
			int updateCount = context.getContentResolver().update(
					voice_mail_table_uri, values, where, null);
			if (updateCount > 0) {
				updateSucceeded = true;
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "updateVoiceMailAsRead failed, e : " + e.toString());
		}
		return updateSucceeded;
	}
	
	
	public static boolean hasVoiceMailUnread(Context context, long myUserId){
		boolean hasUnread = false;
		
		Cursor cursor = null;
		try {
			Uri voice_mail_table_uri = UriHelper.getUri("voice_mail_table",
					myUserId);
			// Read_State 0 means unread; only _id is projected because only the row count is
			// needed.
			String where = "Read_State = '" + 0 + "'";
			cursor = context.getContentResolver().query(voice_mail_table_uri, new String[]{"_id"}, where,
					null, null);
			if(cursor == null){
				// A null cursor returns false, and the finally block then has nothing to close.
				return hasUnread;
			}
			
			int count = cursor.getCount();
			if(count > 0){
				hasUnread = true;
			}
			
		} catch (Exception e) {
			MarketLog.e(TAG, "updateVoiceMailAsRead failed, e : " + e.toString());
		}
		finally{
			// Closed in finally so the cursor is released on both the normal path and the
			// exception path.
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		
		return hasUnread;
	}

}
