/*
 * Lists the four blacklist columns that queries read; the index constants give each column's
 * position in that array, so both must change together.
 */
package com.belbefen.android.settings.blacklist;

public class BlacklistProjection {
    // Columns queried from the blacklist table
    public static final String[] SUMMARY_PROJECTION = new String[] {
    	"_id",
		"Black_Number",
		"Display_Name",
		"Create_Time"
    };
    
    public static final String SORT_ORDER = "Create_Time DESC ";
    
    public final static int ID_INDEX = 0;
    public final static int BLACK_NUMBER_INDEX = 1;
    public final static int DISPLAY_NAME_INDEX = 2;
    public final static int CREATE_TIME_INDEX = 3;
}
