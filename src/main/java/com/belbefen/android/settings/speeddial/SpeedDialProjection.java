/*
 * Column names and matching positions that the speed dial queries use to read each cursor row by
 * index.
 */
package com.belbefen.android.settings.speeddial;

/**
 * The query projection for speed dial entries.
 */
public class SpeedDialProjection
{
    public final static String[] SUMMARY_PROJECTION = new String[]
    {
            "_id",
            "UserId",
            "Short_Number",
            "Dial_Number",
            "Display_Name"
    };
    
	/**
	 * Each index is its column's position in SUMMARY_PROJECTION, so reordering the array means
	 * changing these constants too.
	 */
	public final static int ID_INDEX = 0;
	public final static int USER_ID_INDEX = 1;
	public final static int SHORT_NUMBER_INDEX = 2;
	public final static int DIAL_NUMBER_INDEX = 3;
	public final static int DISPLAY_NAME_INDEX = 4;
}
