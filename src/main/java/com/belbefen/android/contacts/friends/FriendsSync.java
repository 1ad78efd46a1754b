/*
 * Re-checks each stored friend of a user against its contact binding through
 * ContactsUtils.syncBindCompanyUser and writes back changed names, sort keys and head images. It
 * runs in two passes. The first reads every row into pending updates while the cursor is open.
 * After the cursor is closed, the second pass applies those updates one row at a time.
 * sync.isTerminated() is checked between steps so the work can stop early. After all updates are
 * applied, one ACTION_UPDATE_FRIENDS_CONTACTS broadcast is sent.
 */
package com.belbefen.android.contacts.friends;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.PinYinUtils;

import java.util.ArrayList;

public class FriendsSync {
    
    private static final String TAG = "[Easiio]FriendsSync";

    /**
     * Pairs a row _ID with the sync result collected for it in the read pass.
     */
    static class SyncItem {
        ContactsUtils.BindSync sync;
        long id;
    }
    
    /**
     * Returns true when updates were found and written, or when termination cut the write pass
     * short. Returns false when nothing needed updating, the query failed, or termination came
     * before any write.
     */
    public final static boolean sync(NativeSyncService.LocalSyncControl sync) {
        
        Cursor c = null;
        
        Uri uri = UriHelper.getUri("friend_user_table", sync.getUserId());
        ArrayList<SyncItem> updates = new ArrayList<SyncItem>();
        
        try {
            
            c = sync.getContext().getContentResolver().query(uri, 
                    FriendsProjection.SUMMARY_PROJECTION, null, null, null);
            if (c != null) {
                // Starting at position -1 lets the first moveToNext land on the first row, so
                // every row is visited.
                for (c.moveToPosition(-1); c.moveToNext(); ) {
                    // Per-row errors are logged and skipped, so one bad row does not stop the
                    // scan.
                    try {
                        if (sync.isTerminated()) {
                            return false;
                        }
                        SyncItem item = new SyncItem();
                        item.id = c.getLong(FriendsProjection.ID_INDEX);
                        String displayName = c.getString(FriendsProjection.FRIEND_DISPLAY_NAME_INDEX);
                        ContactBinding bind = readSyncBind(sync.getContext(), c);
                        //开始同步
                        ContactsUtils.BindSync bsync = ContactsUtils.syncBindCompanyUser(sync.getContext(), 
                                sync.getUserId(), bind);
                        // An invalid record that has a name is only traced. An unchanged record is
                        // skipped when it has a name or no bound contact. Every other case is
                        // queued, including an unchanged record with an empty name and a bound
                        // contact, so the binding's name is written.
                        if (bsync.syncState == ContactsUtils.BindSync.State.INVALID_RECORD
                                && !TextUtils.isEmpty(displayName)) {
                            ContactsUtils.bindSyncTrace(sync.getContext(), bsync, TAG, "", item.id);
                        }
                        else if (bsync.syncState == ContactsUtils.BindSync.State.NOT_CHANGED 
                                && (!TextUtils.isEmpty(displayName)
                                		|| !bsync.bind.hasContact)) {
                            // nothing to update
                        }
                        else {
                            item.sync = bsync;
                            updates.add(item);
                        }
                    } 
                    catch (Throwable error) {
                        MarketLog.e(TAG, "sync (read): ", error);
                    }
                }
            }
        } 
        catch (Throwable t) {
            MarketLog.e(TAG, "sync: ", t);
            return false;
        } 
        finally {
            if (c != null) {
                c.close();
            }
        }
        
        if (sync.isTerminated()) {
            return false;
        }
        
        if (updates.size() > 0) {
            
            for (SyncItem item: updates) {
                updateFriendsBind(
                        sync.getContext(),
                        sync.getUserId(), 
                        item.id,
                        item.sync);
                // Stopping here returns true without the broadcast, and the remaining items are
                // not written.
                if (sync.isTerminated()) {
                    return true;
                }
            }
            
            Intent intent = new Intent("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS");
            sync.getContext().sendBroadcast(intent);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * The cursor must sit on a row queried with SUMMARY_PROJECTION, because the columns are read
     * by those indexes.
     */
    public static ContactBinding readSyncBind(
            Context context, Cursor c) {
        ContactBinding bind = new ContactBinding();
        bind.easiioId = c.getString(FriendsProjection.FRIEND_EASIIO_ID_INDEX);
        bind.displayName = c.getString(FriendsProjection.FRIEND_DISPLAY_NAME_INDEX);
        bind.headImage = c.getString(FriendsProjection.FRIEND_HEAD_IMAGE_INDEX);
        bind.friend_type = c.getInt(FriendsProjection.FRIEND_TYPE_INDEX);
    
        return bind;
    }
    
    /**
     * Updates one row, addressed by user and record ID. Friend_Sort_Key is recomputed from the new
     * name so sorting stays in line with it. Errors are logged and swallowed.
     */
    public static void updateFriendsBind(Context context, 
            long userId, 
            long recordId, 
            ContactsUtils.BindSync sync) {
        try {
            Uri uri = UriHelper.getUri("friend_user_table", 
                    userId, recordId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Friend_Display_Name", sync.bind.displayName);
            contentValues.put("Friend_Sort_Key", PinYinUtils.getPinYin(sync.bind.displayName));
            contentValues.put("Friend_Head_Image", sync.bind.headImage);

            context.getContentResolver().update(uri, contentValues, null, null);
        } 
        catch (Throwable error) {
            MarketLog.e(TAG, "FriendUserTable error: " + error.toString()); 
        }
    }
}
