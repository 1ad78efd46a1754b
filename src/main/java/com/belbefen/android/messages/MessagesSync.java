/*
 * Refreshes the contact fields stored on message summary rows. sync reads each summary row except
 * types 18 and 20, newest first, builds a ContactBinding from its number and name, and asks
 * ContactsUtils.syncBind whether the stored data is still current. Rows needing a change are
 * collected and written through updateMessagesBind only after the cursor is closed. One
 * ACTION_UPDATE_MESSAGES_LIST broadcast then follows, and the LocalSyncControl is polled between
 * rows and writes so the work can stop early.
 */
package com.belbefen.android.messages;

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
import com.belbefen.android.utils.NumberHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MessagesSync {
    private static final String TAG = "[Easiio]MessagesSync";

    /**
     * One pending write: the summary row _id and the bind result whose name, number and head image
     * will be stored on it.
     */
    static class SyncItem {
        long id;
        ContactsUtils.BindSync sync;
    }

    /**
     * Returns true once at least one update has been written, and false when terminated before any
     * write, when the query throws, or when no row needs a change.
     */
    public static final boolean sync(NativeSyncService.LocalSyncControl sync) {
        Uri uri = UriHelper.getUri("message_summary_tab", sync.getUserId());
        Cursor c = null;
        ArrayList<SyncItem> updates = new ArrayList();
        try {
            c = sync.getContext().getContentResolver().query(uri, MessagesProjection.SUMMARY_PROJECTION, "Message_Type NOT IN (18, 20)", null, "Create_Time DESC");
            if (c != null) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    try {
                        // Returning here still runs the finally block that closes the cursor; rows
                        // queued so far are dropped.
                        if (sync.isTerminated()) {
                            return false;
                        }
                        SyncItem item = new SyncItem();
                        item.id = c.getLong(0);
                        String displayName = c.getString(4);
                        ContactBinding bind = readSyncBind(sync.getContext(), c);
                        ContactsUtils.BindSync bsync = ContactsUtils.syncBind(sync.getContext(), sync.getUserId(), bind);
                        // An invalid record whose row already has a name is only traced; one with
                        // an empty name falls to the next branch and, since its state is not
                        // NOT_CHANGED, is queued.
                        if (bsync.syncState == ContactsUtils.BindSync.State.INVALID_RECORD && !TextUtils.isEmpty(displayName)) {
                            ContactsUtils.bindSyncTrace(sync.getContext(), bsync, TAG, "", item.id);
                        } else if (bsync.syncState != ContactsUtils.BindSync.State.NOT_CHANGED || (TextUtils.isEmpty(displayName) && bsync.bind.hasContact)) {
                            ContactsUtils.bindSyncTrace(sync.getContext(), bsync, TAG, "", item.id);
                            item.sync = bsync;
                            updates.add(item);
                        }
                    } catch (Throwable error) {
                        MarketLog.e(TAG, "sync (read): ", error);
                    }
                }
            }
        } catch (Throwable t) {
            MarketLog.e(TAG, "sync: ", t);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (sync.isTerminated()) {
            return false;
        }
        if (updates.size() > 0) {
            Iterator it = updates.iterator();
            while (it.hasNext()) {
                SyncItem item2 = (SyncItem) it.next();
                updateMessagesBind(sync.getContext(),sync.getUserId(), item2.id, item2.sync);
                // terminated: stop without broadcasting the list update
                if (sync.isTerminated()) {
                    return true;
                }
            }
            Intent intent = new Intent("com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
            sync.getContext().sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Reads columns 2 and 4 of MessagesProjection.SUMMARY_PROJECTION and marks the bind valid.
     */
    public static ContactBinding readSyncBind(Context context, Cursor c) {
        ContactBinding bind = new ContactBinding();
        bind.originalNumber = c.getString(2);
        bind.displayName = c.getString(4);
        bind.isValid = true;
        return bind;
    }

    /**
     * Errors are logged and swallowed, so a failed row does not stop the loop in sync.
     */
    public static void updateMessagesBind(Context context, long user_id, long record_id, ContactsUtils.BindSync sync) {
        try {
            Uri update_uri = UriHelper.getUri("message_summary_tab",user_id, record_id);
            ContentValues cv = new ContentValues();
            cv.put("Opposite_Name", sync.bind.displayName);
            // Opposite_User_ID receives the bind's phone number after NumberHelper formatting, not
            // the original number.
            cv.put("Opposite_User_ID", NumberHelper.formatPhoneNumber(sync.bind.phoneNumber));
            cv.put("Opposite_Avatar", sync.bind.headImage);
            context.getContentResolver().update(update_uri, cv, null, null);
        } catch (Throwable error) {
            MarketLog.e(TAG, "updateMessagesBind error: " + error.toString());
        }
    }
}
