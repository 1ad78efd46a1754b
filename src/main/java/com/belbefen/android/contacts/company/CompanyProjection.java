/*
 * Holds the SQL selection, sort-order and column-projection constants for querying company
 * contacts, their detail rows and their group memberships. Each nested class pairs a column array
 * with index constants that give each column's position in that array. A cursor read by index
 * therefore stays correct only while the array order and the indices change together. The search
 * selection and the id-list selection built by getCompanyUserQuerySelection both use placeholders,
 * and callers must bind exactly one argument per placeholder.
 */
package com.belbefen.android.contacts.company;

public class CompanyProjection {
	/**
	 * User rows are contact types 0 and 2. Group rows, in the next constant, are type 1, written
	 * there as a quoted literal.
	 */
	public static final String COMPANY_USER_WHERE = "Company_Contact_Type IN(0,2)";
	public static final String COMPANY_GROUP_WHERE = "Company_Contact_Type = '1'";
	/**
	 * COLLATE LOCALIZED is Android SQLite's locale-aware collation, so names sort in the device
	 * language's order.
	 */
	public static final String COMPANY_USER_ORDER = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
	public static final String COMPANY_USER_INFO_SEARCH_ORDER = "Contact_T9_All COLLATE LOCALIZED ASC";
	public static final String COMPANY_USER_ORDER_BY_WEIGHT = "Company_Contact_Weight ASC";
	public static final String COMPANY_USER_ORDER_BY_MANAGE_LEVEL = "Company_Manager_Level ASC";
	
	/**
	 * Four placeholders, bound in order. A row matches when the display name starts with the text,
	 * when a word after a space in the display name starts with it, or when the sort key contains
	 * it. For example, with "li", "Li Wei" matches the first clause and "Wei Li" the second.
	 */
	public static final String COMPANY_USER_QUERY_SELECTION = "Company_Contact_Display_Name LIKE ? || '%' OR " + 
																								"Company_Contact_Display_Name LIKE '%' || ' ' || ? || '%' OR " + 
																								"Company_Contact_Sort_Key LIKE '%' || ? || '%' OR " + 
																								"Company_Contact_Sort_Key LIKE '%' || ' ' || ? || '%'";
	
	// Builds an "_id IN (?, ..., ?)" selection with one placeholder per user; matches nothing when there are none
	public static String getCompanyUserQuerySelection(int userCount){
    	// For userCount 3, the loop adds "?, " twice and the last step adds "? )", giving "_id IN
    	// ( ?, ?, ? )".
    	if(userCount > 0){
    		String selection = android.provider.BaseColumns._ID + " IN ( ";
    		 for(int index = 0; index < (userCount - 1); index++) {
    			 selection += "?, ";
    		 }
    		 selection += "? )";
    		 return selection;
    	}
    	else{
    		// The constant-false clause lets a caller with no ids bind no arguments. Without it,
    		// the built string would still demand one "?".
    		return "0=1";
    	}
	}
	
	/**
	 * Each INDEX constant equals its column's position in SUMMARY_PROJECTION. For example,
	 * CONTACT_DISPLAY_NAME_INDEX 6 reads "Company_Contact_Display_Name".
	 */
	public static final class CompanyUserProjection {
		
		public static final int ID_INDEX = 0;
		public static final int CONTACT_TYPE_INDEX = 1;
		public static final int CONTACT_ID_INDEX = 2;
		public static final int PARENT_ID_INDEX = 3;
		public static final int CONTACT_GROUP_ID_INDEX = 4;
		public static final int CONTACT_USER_ID_INDEX = 5;
		public static final int CONTACT_DISPLAY_NAME_INDEX = 6;
		public static final int CONTACT_TITLE_INDEX = 7;
		public static final int CONTACT_DEPARTMENT_INDEX = 8;
		public static final int CONTACT_HEAD_IMAGE_INDEX = 9;
		
		/**
		 * This index reads the "Company_Group_Description" column, despite the CONTACT prefix in
		 * its name.
		 */
		public static final int CONTACT_DESCRIPTION_INDEX = 10;
		public static final int GROUP_EXT_INDEX = 11;
		public static final int GROUP_PHONE_INDEX = 12;
		public static final int CONTACT_SORT_KEY_INDEX = 13;
		public static final int CONTACT_EXT_NUMBER_INDEX = 14;
		public static final int GROUP_ADMIN_ID_INDEX = 15;
		public static final int CONTACT_WEIGHT_INDEX = 16;
		public static final int MANAGER_LEVEL_INDEX = 17;
		
		public static final String[] SUMMARY_PROJECTION = new String[] {
			android.provider.BaseColumns._ID,
			"Company_Contact_Type",
			"Company_Contact_ID",
			"Company_Parent_ID",
			
			"Company_Contact_Group_ID",
			"Company_Contact_User_ID",
			"Company_Contact_Display_Name",
			"Company_Contact_Title",
			"Company_Contact_Department",
			"Company_Contact_Head_Image",
			
			"Company_Group_Description",
			"Company_Group_Ext",
			"Company_Group_Phone",
			"Company_Contact_Sort_Key",
			"Company_Ext_Number",
			"Company_Group_Admin_ID",
			"Company_Contact_Weight",
			"Company_Manager_Level"
		};
	}
	
	public final static class CompanyUserInfoProjection {
		public static final int ID_INDEX = 0;
		public static final int CONTACT_ID_INDEX = 1;
		public static final int CONTACT_LABEL_INDEX = 2;
		public static final int CONTACT_TEXT_INDEX = 3;
		public static final int CONTACT_TYPE_INDEX = 4;
		
		public static final String[] SUMMARY_PROJECTION = new String[] {
			android.provider.BaseColumns._ID,
			"Contact_ID",
			"Contact_Label",
			"Contact_Text",
			"Contact_Type"
		};
	}
	
	/**
	 * Indices 0 to 4 match CompanyUserInfoProjection, so code reading those columns works on
	 * cursors from either projection. Indices 5 to 8 add the T9 keys, the display name and the
	 * head image.
	 */
	public final static class CompanyUserInfoSearchProjection {
		public static final int ID_INDEX = 0;
		public static final int CONTACT_ID_INDEX = 1;
		public static final int CONTACT_LABEL_INDEX = 2;
		public static final int CONTACT_TEXT_INDEX = 3;
		public static final int CONTACT_TYPE_INDEX = 4;
		public static final int CONTACT_T9_ALL_INDEX = 5;
		public static final int CONTACT_T9_FIRST_INDEX = 6;
		public static final int CONTACT_DISPLAY_NAME_INDEX = 7;
		public static final int CONTACT_HEAD_IMAGE_INDEX = 8;
		
		public static final String[] SUMMARY_PROJECTION = new String[] {
			android.provider.BaseColumns._ID,
			"Contact_ID",
			"Contact_Label",
			"Contact_Text",
			"Contact_Type",
			"Contact_T9_All",
			"Contact_T9_First",
			"Contact_Display_Name",
			"Contact_Head_Image"
		};
	}
	
	/**
	 * Rows pairing a contact id with a group id, in the same shape as CompanyConnection.
	 */
	public final static class CompanyGroupUserProjection {
		public static final int ID_INDEX = 0;
		public static final int CONTACT_ID_INDEX = 1;
		public static final int GROUP_ID_INDEX = 2;
		
		public static final String[] SUMMARY_PROJECTION = new String[] {
			android.provider.BaseColumns._ID,
			"Company_Contact_ID",
			"Company_Group_ID"
		};
	}
}
