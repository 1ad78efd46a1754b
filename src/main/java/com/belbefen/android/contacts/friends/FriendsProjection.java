/*
 * Lists the columns for querying friend_user_table, a positional index for each and a sort order.
 * Each *_INDEX constant is a position in SUMMARY_PROJECTION, so changing the array order means
 * changing the indexes too.
 */
package com.belbefen.android.contacts.friends;

import android.provider.BaseColumns;

public class FriendsProjection {

    public static final int ID_INDEX = 0;
    public static final int FRIEND_TYPE_INDEX = 1;
    public static final int FRIEND_EASIIO_ID_INDEX = 2;
    public static final int FRIEND_DISPLAY_NAME_INDEX = 3;
    public static final int FRIEND_CONTACT_ID_INDEX = 4;
    public static final int FRIEND_HEAD_IMAGE_INDEX = 5;
    public static final int FRIEND_EXT_NUMBER_INDEX = 6;
    public static final int FRIEND_ORG_ID_INDEX = 7;
    public static final int FRIEND_ORG_NAME_INDEX = 8;
    public static final int FRIEND_REQUEST_STATUS_INDEX = 9;
    public static final int FRIEND_SORT_KEY_INDEX = 10;

    public static final String[] SUMMARY_PROJECTION = new String[] {
        BaseColumns._ID,
        "Friend_Type",
        "Friend_Easiio_ID",
        "Friend_Display_Name",
        "Friend_Contact_ID",
        "Friend_Head_Image",
        "Friend_Ext_Number",
        "Friend_Org_ID",
        "Friend_Org_Name",
        "Friend_Request_Status",
        "Friend_Sort_Key"
    };

    /**
     * Sorts rows ascending by the pinyin sort key, using Android SQLite's LOCALIZED collation.
     */
    public static final String FRIEND_USER_ORDER = "Friend_Sort_Key" + " COLLATE LOCALIZED ASC";
}
