/*
 * Column list and matching indexes for friend queries, plus a name and sort-key LIKE filter and a
 * localized sort order.
 */
package com.belbefen.android.contacts.easiiofriends;

public class EasiioFriendsProjection {
	public static final String[] SUMMARY_PROJECTION = new String[] {
		"_id", //0
		"Local_Number", //1
		"Easiio_ID", //2
		"Display_Name", //3
		"Head_Image", //4
		"Photo_Id", //5
		"Type", //6
		"Local_Contact_ID", //7
		"Contact_T9_All", //8
		"Contact_T9_First", //9
		"Sort_Key", //10
	};
	
	/**
	 * Each index must equal its column's position in SUMMARY_PROJECTION; reordering the array
	 * means updating these.
	 */
	public static final int ID_INDEX = 0;
	public static final int LOCAL_NUMBER_INDEX = 1;
	public static final int EASIIO_ID_INDEX = 2;
	public static final int DISPLAY_NAME_INDEX = 3;
	public static final int HEAD_IMAGE_INDEX = 4;
	public static final int PHOTO_ID_INDEX = 5;
	public static final int TYPE_INDEX = 6;
	public static final int LOCAL_CONTACT_ID_INDEX = 7;
	public static final int CONTACT_T9_ALL_INDEX = 8;
	public static final int CONTACT_T9_FIRST_INDEX = 9;
	public static final int SORT_KEY_INDEX = 10;
	
	/**
	 * Needs four arguments, one for each ?, normally the same search text. Display_Name matches at
	 * its start or after a space, while Sort_Key matches anywhere. For "Jo", "John Smith" matches
	 * the first clause.
	 */
	public static final String EASIIO_FRIENDS_QUERY_SELECTION = "Display_Name"          // <whitespace>Badg<^>
		 																		 + " LIKE ? || '%'"
        + " OR " + "Display_Name"  + " LIKE '%' || ' ' || ? || '%'" // <whitespace>Jo<>hn Badg<^>
        + " OR " + "Sort_Key" + " LIKE '%' || ? || '%'" // John Badg<^>
        + " OR " + "Sort_Key"  + " LIKE '%' || ' ' || ? || '%'";     // John<whitespace>Badg<^>
	
	/**
	 * LOCALIZED is an Android SQLite collation that sorts by the device locale.
	 */
	public static final String EASIIO_FRIENDS_SEARCH_ORDER = "Sort_Key" + " COLLATE LOCALIZED ASC";
}
