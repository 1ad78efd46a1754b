/*
 * Lists the columns for domain queries and each column's position, which DomainDAO uses to read
 * cursor values by index.
 */
package com.belbefen.android.domain;

public class DomainProjection {
    public static final String[] SUMMARY_PROJECTION = new String[] {
        "_id",
        "UserId",
        "Domain_ID",
        "Domain_Name",
        "Web",
        "Restapi",
        "Php_Restapi",
        "Download",
        "Login_Has_Success",
    };
    /**
     * Each constant must equal its column's position in SUMMARY_PROJECTION; inserting or
     * reordering a column shifts every later index.
     */
    public static final int ID_INDEX = 0;
    public static final int USER_ID_INDEX = 1;
    public static final int DOMAIN_ID_INDEX = 2;
    public static final int DOMAIN_NAME_INDEX = 3;
    public static final int WEB_INDEX = 4;
    public static final int RESTAPI_INDEX = 5;
    public static final int PHP_RESTAPI_INDEX = 6;
    public static final int DOWNLOAD_INDEX = 7;
    public static final int LOGIN_HAS_SUCCESS_INDEX = 8;
}
