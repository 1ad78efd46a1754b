/*
 * Fixes the column list used to query history rows, and gives each column's position in that list
 * as a named index, so cursor reads can use fixed positions.
 */
package com.belbefen.android.history;

public class HistoryProjection {
    /**
     * Order matters: the INDEX constants below and the raw positions in HistorySync.readSyncBind
     * both depend on it. Reorder or insert columns only together with them.
     */
    public static final String[] SUMMARY_PROJECTION = new String[] {
        "_id",
        "History_Type",
        "Create_Time",
        "Start_Time",
        "End_Time",
        "Partner_Contact",
        "Partner_Name",
        "Partner_Head",
        "Call_ID",
        "Bind_Contact_ID",
        "Bind_Has_Contact",
        "Bind_Is_Personal_Contact",
        "Bind_Phone_ID",
        "Bind_Phone_Type",
        "Bind_Photo_ID",
        "Is_Company_Contact",
        "Traffic_Statistics"
    };
    
    /**
     * Each value is its column's position in SUMMARY_PROJECTION; for example,
     * PARTNER_CONTACT_INDEX 5 is Partner_Contact.
     */
    public static final int ID_INDEX = 0;
    public static final int HISTORY_TYPE_INDEX = 1;
    public static final int CREATE_TIME_INDEX = 2;
    public static final int START_TIME_INDEX = 3;
    public static final int END_TIME_INDEX = 4;
    public static final int PARTNER_CONTACT_INDEX = 5;
    public static final int PARTNER_NAME_INDEX = 6;
    public static final int PARTNER_HEAD_INDEX = 7;	
    public static final int CALL_ID_INDEX = 8;
	public static final int BIND_CONTACT_ID_INDEX = 9;	
	public static final int BIND_HAS_CONTACT_INDEX = 10;	
	public static final int BIND_IS_PERSONAL_CONTACT_INDEX = 11;
	public static final int BIND_PHONE_ID_INDEX = 12;		
	public static final int BIND_PHONE_TYPE_INDEX = 13;	
	public static final int BIND_PHOTO_ID_INDEX = 14;
	public static final int IS_COMPANY_CONTACT_INDEX = 15;
	public static final int TRAFFIC_STATISTICS_INDEX = 16;
	
}
