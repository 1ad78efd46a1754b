/*
 * Column lists for call-log and contact-phone queries, each paired with a nested class of
 * constants giving every column's position in its array, so cursor reads go by index.
 */
package com.belbefen.android.ringout;

import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class CallLogProjection {

	public static final String[] CALL_LOG_PROJECTION = { 
		Calls._ID, 
		Calls.NUMBER, 
		Calls.CACHED_NAME, 
		Calls.TYPE, 
		Calls.DURATION, 
		Calls.DATE
	};
	
	/**
	 * Each constant must equal the column's position in CALL_LOG_PROJECTION; reordering that array
	 * without updating these makes every reader fetch the wrong column.
	 */
	public static class CALL_LOG_INDEX {
		public static final int ID          = 0;
		public static final int NUMBER      = 1;
		public static final int CACHED_NAME = 2;
		public static final int TYPE        = 3;
		public static final int DURATION    = 4;
		public static final int DATE        = 5;
	}

    public static final String[] PHONE_PROJECTION = new String[] {
    	Phone.NUMBER,
    	Phone.PHOTO_ID,
        Phone.DISPLAY_NAME
	};
    
    /**
     * Positions into PHONE_PROJECTION, kept in the same order as that array.
     */
    public static class PHONE_INDEX {
    	public static final int NUMBER       = 0;
    	public static final int PHOTO_ID     = 1;
    	public static final int DISPLAY_NAME = 2;
    }
	
}
