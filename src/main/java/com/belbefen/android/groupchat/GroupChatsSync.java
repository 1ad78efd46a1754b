/*
 * Refreshes the stored display name and head image of group chats from their bound contacts. sync
 * reads every chat row newest first and asks ContactsUtils.syncBindForGroupChat whether each
 * binding changed, collecting the rows to update. After the cursor is closed it writes each
 * collected row through updateGroupChats and broadcasts a list-update intent. The LocalSyncControl
 * is polled between rows, so a terminated sync stops early.
 */
package com.belbefen.android.groupchat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.conference.ConferenceProjection;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;

public class GroupChatsSync {
	private static final String TAG = "[Easiio]GroupChatsSync";
	
	/**
	 * Returns true once writing has begun, even if termination stops it before the broadcast is
	 * sent. Returns false when the sync is terminated during reading, when reading fails, or when
	 * no row needs updating.
	 */
	static public final boolean sync(NativeSyncService.LocalSyncControl action) {
		Uri uri = UriHelper.getUri("conference_chats_tab", action.getUserId());
		Cursor cursor = null;
		ArrayList<SyncItem> updates = new ArrayList<SyncItem>();
		
		try {
			cursor = action.getContext().getContentResolver().query(uri,
					ConferenceProjection.CHATS_SUMMARY_PROJECTION, null,
					null, "Update_Time" + " DESC ");
			if (cursor != null) {
				// The cursor is rewound before the loop so that moveToNext starts at the first
				// row.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					try {
						if (action.isTerminated()) {
							return false;
						}
						SyncItem item = new SyncItem();
						item.id = cursor.getLong(0);//ID
						String displayName = cursor.getString(3);//Display_Name
						ContactBinding bind = readSyncBind(action.getContext(), cursor);
						ContactsUtils.BindSync bindSync = ContactsUtils.syncBindForGroupChat(action.getContext(), action.getUserId(), bind);
						// An invalid binding for a chat that already has a name is only traced. A
						// row is queued when its binding changed, or when the chat has no name but
						// the binding has a contact.
						if (bindSync.syncState == ContactsUtils.BindSync.State.INVALID_RECORD
								&& !TextUtils.isEmpty(displayName)) {
							ContactsUtils.bindSyncTrace(action.getContext(), bindSync, TAG, "", item.id);
						} else if (bindSync.syncState != ContactsUtils.BindSync.State.NOT_CHANGED
								|| (TextUtils.isEmpty(displayName)
										&& bindSync.bind.hasContact)) {
							ContactsUtils.bindSyncTrace(action.getContext(), bindSync, TAG, "", item.id);
							item.sync = bindSync;
							updates.add(item);
						}
					} catch(Throwable 	e) {
						MarketLog.e(TAG, "sync (read): ", e);
					}
				}
			}
		} catch (Throwable e) {
			MarketLog.e(TAG, "sync: ", e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (action.isTerminated()) {
			return false;
		}

		// Writes happen only after the read cursor is closed, one update per changed row.
		if (updates.size() > 0) {
			for (SyncItem item : updates) {
				updateGroupChats(action.getContext(), action.getUserId(), item.id, item.sync);
				if (action.isTerminated()) {
					return true;
				}
			}	
			Intent intent = new Intent("com.belbefen.android.action.ACTION_UPDATE_GROUP_CHATS_LIST");
            action.getContext().sendBroadcast(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Column indexes follow CHATS_SUMMARY_PROJECTION: 2 is the id, 3 the display name and 4 the
	 * head image. The returned binding is always marked valid.
	 */
	static public ContactBinding readSyncBind(Context context, Cursor cursor) {
		ContactBinding bind = new ContactBinding();
		bind.easiioId = cursor.getString(2);//Easiio_ID
		bind.displayName = cursor.getString(3);//Display_Name
		bind.headImage = cursor.getString(4);//Head_Image
		bind.isValid = true;
		return bind;
	}

	/**
	 * Overwrites only Display_Name and Head_Image of the single chat row addressed by id; failures
	 * are logged and not rethrown.
	 */
	static public void updateGroupChats(Context context, long userId, long id, ContactsUtils.BindSync bindSync) {
		try {
			Uri uri = UriHelper.getUri("conference_chats_tab", userId, id);
			ContentValues values = new ContentValues();
			values.put("Display_Name", bindSync.bind.displayName);
			values.put("Head_Image", bindSync.bind.headImage);
			context.getContentResolver().update(uri, values, null, null);
			
		} catch (Throwable e) {
			MarketLog.e(TAG, "updateGroupChats error: " + e.toString());
		}
	}

	/**
	 * Pairs a chat row id with its sync result so updates can be applied after the cursor is
	 * closed.
	 */
	static class SyncItem {
		long id;
		ContactsUtils.BindSync sync;
	}
}
