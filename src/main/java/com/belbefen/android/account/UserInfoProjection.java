/*
 * Lists the user_info_tab columns that UserInfoDAO.getUserInfo queries, along with constants
 * giving each column's position in the returned cursor.
 */
package com.belbefen.android.account;

public class UserInfoProjection {
	public static final String[] PROJECTION = new String[] {
			"_id",
			"UserId",
			"User_Name",
			"User_Password",
			"User_Display_Name",
			"User_Head_Image",
			"Refresh_Token",
			"Access_Token",
			"User_Agent_Status",
			"Ext_Number",
			"Easiio_Phone",
			"Contact_ID"
	};

	/**
	 * Each constant equals its column's position in PROJECTION, for example "User_Name" at 2.
	 * Reorder both together, otherwise getUserInfo reads the wrong columns.
	 */
	public static final int ID_INDEX = 0;
	public static final int USER_ID_INDEX = 1;
	public static final int USER_NAME_INDEX = 2;
	public static final int USER_PASSWORD_INDEX = 3;
	public static final int USER_DISPLAY_NAME_INDEX = 4;
	public static final int USER_HEAD_IMAGE_INDEX = 5;
	public static final int REFRESH_TOKEN_INDEX = 6;
	public static final int ACCESS_TOKEN_INDEX = 7;
	public static final int USER_AGENT_STATUS_INDEX = 8;
	public static final int EXT_NUMBER_INDEX = 9;
	public static final int EASIIO_PHONE_INDEX = 10;
	public static final int CONTACT_ID_INDEX = 11;
}
