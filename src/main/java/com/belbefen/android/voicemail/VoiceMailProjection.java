/*
 * Fixes the column list, sort order and search filter used when querying stored voicemails. Each
 * *_INDEX constant is the position of its column in SUMMARY_PROJECTION, so the two must change
 * together; getVoiceMailByCursor reads rows by these indexes.
 */
package com.belbefen.android.voicemail;

public class VoiceMailProjection {
	public static final int ID_INDEX = 0;
	public static final int VOICE_ID_INDEX = 1;
	public static final int VOICE_ORG_ID_INDEX = 2;
	public static final int VOICE_USER_ID_INDEX = 3;
	public static final int CALLER_NUMBER_INDEX = 4;
	public static final int CALLER_NAME_INDEX = 5;
	public static final int CALLER_HEAD_INDEX = 6;
	public static final int CALLED_NUMBER_INDEX = 7;
	public static final int VOICE_FILE_INDEX = 8;
	public static final int READ_STATE_INDEX = 9;
	public static final int DURATION_INDEX = 10;
	public static final int CREATE_TIME_INDEX = 11;
	public static final int PHOTO_ID_INDEX = 12;
	public static final int IS_COMPANY_CONTACT_INDEX = 13;

	public static final String[] SUMMARY_PROJECTION = new String[] { "_id",
			"Voice_ID", "Voice_Org_ID", "Voice_User_ID", "Caller_Number",
			"Caller_Name", "Caller_Head", "Called_Number", "Voice_File",
			"Read_State", "Duration", "Create_Time", "Photo_ID",
			"Is_Company_Contact", };

	/**
	 * Newest first, ordered by the Create_Time text.
	 */
	public static final String SORT_ORDER = "Create_Time DESC";
	
	/**
	 * Matches a term at the start of a name or number, after a space, after '+' or after '('. The
	 * eight ? placeholders, four for Caller_Name then four for Caller_Number, each need the term
	 * as an argument.
	 */
	final static public String VOICE_MAIL_SEARCH_QUERY_SELECTION = "Caller_Name LIKE ? || '%'"
												+ " OR Caller_Name LIKE "
												+ "\'%\'"
												+ " || "
												+ "\' \'"
												+ " || "
												+ "? || "
												+ "\'%\'"
												+ " OR Caller_Name LIKE "
												+ "\'+\'"
												+ " || "
												+ "? || "
												+ "\'%\'"
												+ " OR Caller_Name LIKE "
												+ "\'(\'"
												+ " || "
												+ "? || "
												+ "\'%\'"
												+ " OR Caller_Number LIKE ? || '%'"
												+ " OR Caller_Number LIKE "
												+ "\'%\'"
												+ " || "
												+ "\' \'"
												+ " || "
												+ "? || "
												+ "\'%\'"
												+ " OR Caller_Number LIKE "
												+ "\'+\'"
												+ " || "
												+ "? || "
												+ "\'%\'"
												+ " OR Caller_Number LIKE "
												+ "\'(\'"
												+ " || "
												+ "? || "
												+ "\'%\'";
}
