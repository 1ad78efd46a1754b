/*
 * Rechecks the contact binding of each history row and writes back the rows that need it. sync
 * queries the user's whole history table with SUMMARY_PROJECTION and turns each row into a
 * ContactBinding with readSyncBind. It asks ContactsUtils.syncBind for that binding's state and
 * collects the rows to update. The cursor is closed before any write. updateHistoryBind then
 * rewrites binding columns, name, head image, formatted number and company flag row by row, and a
 * broadcast asks the history list to refresh. The control object is polled for termination between
 * rows.
 */
package com.belbefen.android.history;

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

public class HistorySync {
	private static final String TAG = "[Easiio]HistorySync";

    /**
     * Pairs a row id with its computed binding state until the write phase.
     */
    static class SyncItem {
    	ContactsUtils.BindSync sync;
    	long id;
    }
    
    /**
     * Returns false when stopped while reading, when the query fails, or when no row needs
     * updating. Returns true after writes, including a stop partway through the write loop, which
     * skips the broadcast.
     */
    public static final boolean sync(NativeSyncService.LocalSyncControl syncCtl) {
    	Uri uri = UriHelper.getUri("history_tab", syncCtl.getUserId());
        
    	ArrayList<SyncItem> items = new ArrayList<SyncItem>();
        Cursor cursor = null;
        try {
        	cursor = syncCtl.getContext().getContentResolver().query(uri, 
        			HistoryProjection.SUMMARY_PROJECTION, 
        			null, 
        			null, 
                    null);
            
            if (cursor != null) {
            	// Starting before the first row lets the moveToNext loop visit every row,
            	// beginning with the first.
            	cursor.moveToPosition(-1);
            	while (cursor.moveToNext()) {
            		// Each row has its own try, so one unreadable row is logged and skipped
            		// without ending the scan.
            		try {
            			if (syncCtl.isTerminated()) {
            				return false;
            			}
            			
            			SyncItem item = new SyncItem();
	            		// Raw positions 0 and 6 are _id and Partner_Name in SUMMARY_PROJECTION.
	            		item.id = cursor.getLong(0);
	            		String displayName = cursor.getString(6);

	            		ContactBinding bind = readSyncBind(syncCtl.getContext(), cursor);
	            		
	            		ContactsUtils.BindSync ds = ContactsUtils.syncBind(syncCtl.getContext(), syncCtl.getUserId(), bind);
	            		
	            		// An invalid binding on a row that already has a name is traced and
	            		// skipped. An invalid binding with an empty name falls through and is
	            		// written. An unchanged binding is written only when the name is empty and
	            		// a contact is bound, so the name gets filled in.
	            		if (ds.syncState == ContactsUtils.BindSync.State.INVALID_RECORD && 
	            				!(TextUtils.isEmpty(displayName))) {
	            			//error contact binding, ignore:
	            			ContactsUtils.bindSyncTrace(syncCtl.getContext(), 
	            					ds, TAG, "", item.id);
	            			continue;
	            		} else if (ds.syncState == ContactsUtils.BindSync.State.NOT_CHANGED) {
	            			if (TextUtils.isEmpty(displayName) && ds.bind.hasContact) {
	            				//need to update
	            			} else {
		            			continue;
	            			}
	            		}
	            		ContactsUtils.bindSyncTrace(syncCtl.getContext(), ds, TAG, "", item.id);
	            		item.sync = ds;
	            		items.add(item);
            		} catch (Throwable ee) {
            			MarketLog.e(TAG, "sync (read): ", ee);
            		}
            	}
            }
        } catch (Throwable ee) {
        	MarketLog.e(TAG, "sync: ", ee);
        	return false;
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        
        // Checked again after reading, so a stop during the scan prevents any write.
        if (syncCtl.isTerminated()) {
        	return false;
        }
        
    	// With nothing to update, no broadcast is sent.
    	if (items.size() > 0) {
    		for (SyncItem item : items) {
    			updateHistoryBind(syncCtl.getContext(), syncCtl.getUserId(), item.id, item.sync);
    			if (syncCtl.isTerminated()) {
    				return true;
    			}
    		}    		
    	} else {
    		return false;
    	}
    	
		//notify the history list
    	Intent intent = new Intent("com.belbefen.android.action.ACTION_UPDATE_HISTORY_LIST");
        syncCtl.getContext().sendBroadcast(intent);
        return true;
    }
    
    /**
     * Positions follow SUMMARY_PROJECTION: 5 Partner_Contact, 6 Partner_Name, 10 Bind_Has_Contact,
     * 15 Is_Company_Contact and 7 Partner_Head. Each flag is true only when the stored value is 1.
     */
    public static ContactBinding readSyncBind(Context context, Cursor historyCursor) {
    	ContactBinding bind = new ContactBinding();
    	
    	bind.originalNumber = historyCursor.getString(5);
    	bind.displayName = historyCursor.getString(6);
    	bind.hasContact = historyCursor.getLong(10) == 1;
    	bind.isCompany = historyCursor.getInt(15) == 1;
    	bind.headImage = historyCursor.getString(7);
    	bind.isValid = true;
    					
		// Contact-specific fields are read only for a row already bound. Otherwise they keep
		// ContactBinding's defaults. The phone number is taken from Partner_Contact.
		if(bind.hasContact){
			bind.contact_id = historyCursor.getLong(9);
			bind.phoneId = historyCursor.getLong(12);
			bind.isPersonalContact = (historyCursor.getLong(11) == 1);
			bind.phoneNumber = historyCursor.getString(5);
			bind.phoneNumberTag = historyCursor.getString(13);
			bind.photoId = historyCursor.getLong(14);
	    }
        
    	return bind;        
    }
    
	/**
	 * Failures are logged and swallowed, so sync moves on to the next row.
	 */
	public static void updateHistoryBind(Context context, long userId, long recordId, ContactsUtils.BindSync ds) {
		try {
			Uri uri = UriHelper.getUri("history_tab", userId, recordId);
			
			ContentValues cv = getCvForUpdate(ds);
			cv.put("Partner_Name", ds.bind.displayName);
			cv.put("Partner_Head", ds.bind.headImage);
			//update Partner_Contact with the formatted bound number
			String phoneNumber = ds.bind.phoneNumber;
			String formatPhoneNumber = NumberHelper.formatPhoneNumber(phoneNumber);
			cv.put("Partner_Contact", formatPhoneNumber);
			cv.put("Is_Company_Contact", ds.bind.isCompany?1:0);
			context.getContentResolver().update(uri, cv, null, null);
		} catch(Throwable ee) {
			MarketLog.e(TAG, "updateMessagesBind error: " + ee.toString());
		}
	}
	
	/**
	 * Holds only the binding columns, and the caller adds the rest. Booleans are stored as 1 or 0
	 * to match readSyncBind's tests against 1.
	 */
	private static ContentValues getCvForUpdate(ContactsUtils.BindSync ds) {
		ContentValues cv = new ContentValues();
		
		int hasContact = ds.bind.hasContact ? 1 : 0;
		
		cv.put("Bind_Contact_ID",          ds.bind.contact_id);
		cv.put("Bind_Has_Contact",         hasContact);
		cv.put("Bind_Phone_ID",            ds.bind.phoneId);
		cv.put("Bind_Photo_ID",            ds.bind.photoId);
		cv.put("Bind_Phone_Type",          ds.bind.phoneNumberTag);
		cv.put("Bind_Is_Personal_Contact", ds.bind.isPersonalContact ? 1 : 0);
		
		return cv;		
	}
}
