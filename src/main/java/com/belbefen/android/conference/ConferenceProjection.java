/*
 * Lists the column names requested by three kinds of conference query: conferences, members and
 * chats. Each array is paired with int constants giving each column's position in it. A row
 * fetched with one of these arrays is read by those positions, so every index must equal its
 * column's place in the array; for example, CONF_NAME_INDEX 7 is "Conf_Name" and
 * MEMBER_STATE_INDEX 6 is "State".
 */
package com.belbefen.android.conference;

/**
 * Column projections and column indexes for conference queries.
 */
public class ConferenceProjection {
    /** Sort order for conference chats, newest update first.*/
    public static final String ORDER_FOR_CHATS = "Update_Time DESC ";

    /**
     * Fourteen columns at positions 0 to 13, matched one to one by ID_INDEX through
     * IS_GROUP_CHAT_INDEX below. Inserting a column here means shifting every later index.
     */
    public static final String[] SUMMARY_PROJECTION = new String[] {
            "_id",
            "Group_UUID",
            "Easiio_ID",
            "Dialin_Number",
            "Host_Access",
            "Guest_Access",
            "Conf_ID",
            "Conf_Name",
            "Password",
            "Recurring",
            "Server_Conf_Name",
            "Type",
            "Create_Time",
            "Is_Group_Chat"
    };

    public static final int ID_INDEX = 0;

    public static final int GROUP_UUID_INDEX = 1;

    public static final int EASIIO_ID_INDEX = 2;

    public static final int DIALIN_NUMBER_INDEX = 3;

    public static final int HOST_ACCESS_INDEX = 4;

    public static final int GUEST_ACCESS_INDEX = 5;

    public static final int CONF_ID_INDEX = 6;

    public static final int CONF_NAME_INDEX = 7;

    public static final int PASSWORD_INDEX = 8;

    public static final int RECURRING_INDEX = 9;

    public static final int SERVER_CONF_NAME_INDEX = 10;

    public static final int TYPE_INDEX = 11;

    public static final int CREATE_TIME_INDEX = 12;

    public static final int IS_GROUP_CHAT_INDEX = 13;
    
    /* ===================== Conference Members ===================== */

    public static final String[] MEMBER_SUMMARY_PROJECTION = new String[] {
            "_id",
            "Group_UUID",
            "Easiio_ID",
            "Diaplay_Name",
            "Phone_Number",
            "Email",
            "State"
    };

    /**
     * Positions into MEMBER_SUMMARY_PROJECTION. Position 3 holds the column spelled
     * "Diaplay_Name", and that is the name any query using this array requests.
     */
    public static final int MEMBER_ID_INDEX = 0;

    public static final int MEMBER_GROUP_UUID_INDEX = 1;

    public static final int MEMBER_EASIIO_ID_INDEX = 2;

    public static final int MEMBER_DISPLAY_NAME_INDEX = 3;

    public static final int MEMBER_PHONE_NUMBER_INDEX = 4;

    public static final int MEMBER_EMAIL_INDEX = 5;

    public static final int MEMBER_STATE_INDEX = 6;
    /* ===================== Conference Chats ===================== */

    public static final String[] CHATS_SUMMARY_PROJECTION = new String[] {
            "_id",
            "Group_ID",
            "Easiio_ID",
            "Display_Name",
            "Head_Image",
            "Chat_Content",
            "Chat_Attachment",
            "Chat_Attachment_Size",
            "Chat_Local_ID",
            "Chat_State",
            "Chat_Type",
            "Update_Time"
    };

    /**
     * Positions into CHATS_SUMMARY_PROJECTION. CHATS_GROUP_UUID_INDEX reads position 1, the
     * "Group_ID" column, and CHATS_UPDATE_TIME_INDEX 11 is the column that ORDER_FOR_CHATS sorts
     * on.
     */
    public static final int CHATS_ID_INDEX = 0;

    public static final int CHATS_GROUP_UUID_INDEX = 1;

    public static final int CHATS_EASIIO_ID_INDEX = 2;

    public static final int CHATS_DISPLAY_NAME_INDEX = 3;

    public static final int CHATS_HEAD_IMAGE_INDEX = 4;

    public static final int CHATS_CHAT_CONTENT_INDEX = 5;

    public static final int CHATS_CHAT_ATTACHMENT_INDEX = 6;

    public static final int CHATS_CHAT_ATTACHMENT_SIZE_INDEX = 7;

    public static final int CHATS_CHAT_LOCAL_ID_INDEX = 8;

    public static final int CHATS_CHAT_STATE_INDEX = 9;

    public static final int CHATS_CHAT_TYPE_INDEX = 10;

    public static final int CHATS_UPDATE_TIME_INDEX = 11;
}
