/*
 * Stores and reads per-user account and call settings through content provider tables, each
 * addressed by a path name that UriHelper turns into a URI. The current user's id lives in its own
 * table, and getCurrentUserId reads it again on every call. After setCurrentUserId changes it,
 * every later user-scoped read or write targets the new user's rows. Writes go through
 * updateSingleValue with a "UserId=<id>" where clause and fall back to an insert when no row was
 * updated. Reads go through simpleQuery, which returns the first column of the first row as a
 * string. The typed getters parse that string and fall back to a fixed default when parsing fails.
 */
package com.belbefen.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.voip.VoipUtils;

public class EasiioProviderHelper {
    /**
     * Prefix passed to MarketLog for every message this class logs.
     */
    private final static String TAG = "[EASIIO] EasiioProviderHelper";
    
    /**
     * Writes only when the id differs from the stored one, so repeated calls with the same id cost
     * one query and no update or log line. The update has no where clause, so it targets every row
     * behind "user_id_current". No insert follows, so if the update touches no row, the stored id
     * stays as it was.
     */
    public static void setCurrentUserId(Context context, long user_id) {
        long user_id_current = getCurrentUserId(context);
        
        if (user_id_current != user_id) {
            MarketLog.i(TAG, "setCurrentUserId(): " + user_id);
            
            updateSingleValue(context, "user_id_current",
                    "UserId", String.valueOf(user_id), null);
        }
    }
    
    /**
     * Returns 0 when the provider gives no cursor or the cursor is empty, so 0 also stands for "no
     * stored user". User-scoped calls made in that state build the clause "UserId=0".
     */
    public static long getCurrentUserId(Context context) {
        long id = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    UriHelper.getUri("user_id_current"),
                    new String[]{"UserId"},
                    null, null, null);
            // On a fresh cursor, moveToNext lands on the first row; only that row's first column
            // is read, and any extra rows are ignored.
            if (null != c && c.moveToNext()) {
                id = c.getLong(0);
            }
        } finally {
            // The close runs in finally, so the cursor is released even if getLong throws. An
            // exception from close itself is swallowed, so it cannot replace the returned id or an
            // exception already in flight.
            try {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {}
        }
        
        return id;
    }
    
    /**
     * Returns the row count reported by ContentResolver.update; the -1 start value is always
     * overwritten. The where string goes to the provider as the selection with no selection
     * arguments, so callers build it by concatenation. A null where passes no selection at all.
     */
    public static int updateSingleValue(Context context, String uri_path, String column, String value, String where) {
        int ret = -1;
        Uri uri = UriHelper.getUri(uri_path);
        ContentValues values = new ContentValues();
        values.put(column, value);
        
        ret = context.getContentResolver().update(uri, values, where, null);
        
        return ret;
    }
    
    /**
     * Prepends the current user's clause. For user 42 and where "Type=1" the selection becomes
     * "UserId=42 AND Type=1"; with a null or empty where it stays "UserId=42".
     */
    public static int updateSingleValueWithUserId(Context context, String uri_path,
            String column, String value, String where) {
        long user_id = EasiioProviderHelper.getCurrentUserId(context);
        
        String where_where = "UserId=" + user_id;
        if (!TextUtils.isEmpty(where)) {
            where_where += " AND " + where;
        }
        
        return updateSingleValue(context, uri_path, column, value, where_where);
    }
    
    /**
     * Update-then-insert for the current user: if the update reports zero rows, or a negative
     * count, a new row holding UserId and the column is inserted. The current user id is looked up
     * once here and again inside insertSingleValueWithUserId. Resolver exceptions are not caught
     * here; the public update wrappers below catch them and return false.
     */
    public static void updateOrInsertSingleValueWithUserId(Context context, String uri_path,
            String column, String value) {
        long user_id = EasiioProviderHelper.getCurrentUserId(context);
        
        String where = "UserId=" + user_id;
        
        if (updateSingleValue(context, uri_path, column, value, where) <= 0) {
            insertSingleValueWithUserId(context, uri_path, column, value);
        }
    }
    
    /**
     * Same update-then-insert as above, but for an explicit user id, so it can write rows for a
     * user other than the stored current one. The insert is built inline, with UserId put as a
     * long and the value as a string.
     */
    public static void updateOrInsertSingleValueByUserId(Context context, long user_id, String uri_path,
            String column, String value) {
        String where = "UserId=" + user_id;
        
        if (updateSingleValue(context, uri_path, column, value, where) <= 0) {
            ContentValues values = new ContentValues();
            values.put("UserId", user_id);
            values.put(column, value);
            context.getContentResolver().insert(UriHelper.getUri(uri_path), values);
        }
    }
    
    /**
     * Builds the row for the insert branch of updateOrInsertSingleValueWithUserId. The URI
     * returned by insert is discarded, so the caller cannot tell whether a row was created.
     */
    private static void insertSingleValueWithUserId(Context context, String uri_path,
            String column, String value) {
        long user_id = getCurrentUserId(context);
        ContentValues values = new ContentValues();
        values.put("UserId", user_id);
        values.put(column, value);
        
        context.getContentResolver().insert(UriHelper.getUri(uri_path), values);
    }
    
    /**
     * Scopes the read by passing the current user id to UriHelper.getUri(path, id) rather than
     * using a selection, which is why simpleQuery gets a null selection. Returns whatever
     * simpleQuery returns: a value, "" or null.
     */
    public static String simpleQueryWithUserId(Context context, String uri_path, String column) {
        long user_id = getCurrentUserId(context);
        Uri uri = UriHelper.getUri(uri_path, user_id);
        
        return simpleQuery(context, uri, column, null);
    }
    
    /**
     * Same read as simpleQueryWithUserId, but for a caller-given user id, so it skips the
     * current-id lookup.
     */
    public static String simpleQueryByUserId(Context context, long userId, String uri_path, String column) {
        Uri uri = UriHelper.getUri(uri_path, userId);
        return simpleQuery(context, uri, column, null);
    }
    
    /**
     * Reads through the unscoped URI for the path, with no user id in the URI or the selection.
     */
    public static String simpleQuery(Context context, String uri_path, String column) {
        Uri uri = UriHelper.getUri(uri_path);
        return simpleQuery(context, uri, column, null);
    }
    
    /**
     * Returns "" when context is null, when the provider returns no cursor, when the cursor has no
     * rows, or when the first column of the first row is null. Returns null when any exception is
     * thrown during the query or read. Integer.valueOf throws NumberFormatException for both ""
     * and null, so the number getters below turn either case into their default.
     */
    private static String simpleQuery(Context context, Uri uri, String column, String selection) {
        String result;
        if(context == null){
            result = "";
            return result;
        }
        if(column != null && column.indexOf("User_Password")>=0){
        }
        
        try {
            // Projects only the requested column, so getString(0) reads exactly that column.
            Cursor cur = context.getContentResolver().query(uri, new String[]{column}, selection, null, null);
            if ((cur == null)) {
                result = "";
            } else if (!cur.moveToFirst()) {
                cur.close();
                result = "";
                
            } else {
                result = cur.getString(0);
                if(result == null){
                    result = "";                    
                }
                cur.close();
            }
        }catch(Exception e){
            result = null;
        }
        
        return result;
    }
    
    /**
     * Example: a stored "3" yields 3, while "" or null yields def_value. A non-numeric string is
     * not caught here; Integer.valueOf throws NumberFormatException to the caller, and
     * getCurrentUserAgentStatus catches it.
     */
    private static int simpleQueryWithUserIdInt(Context context, String uri_path, String column, int def_value) {
        String result = simpleQueryWithUserId(context, uri_path, column);
        
        if (TextUtils.isEmpty(result)) {
            return def_value;
        } else {
            return Integer.valueOf(result);
        }
    }
    
    /**
     * Writes the number into the current user's "user_info_tab" row, updating the row or inserting
     * one. A null number is logged as "null" and still written as a null value.
     */
    public static void saveLastCallNumber(Context context, String number) {
        MarketLog.i(TAG, "saveLastCallNumber(): " + ((null == number) ? "null" : number));
        
        EasiioProviderHelper.updateOrInsertSingleValueWithUserId(context,
                "user_info_tab",
                "Last_Call_Success_Number",
                number);
    }
    
    /**
     * Returns the stored number, "" when none was saved, or null if the query threw.
     */
    public static String getLastCallNumber(Context context) {
        String number;
        number = EasiioProviderHelper.simpleQueryWithUserId(context,
                "user_info_tab",
                "Last_Call_Success_Number");
        
        return number;
    }

    /**
     * Reads Access_Token from the current user's row, with the same "" and null results as
     * simpleQuery.
     */
    public static String getCurrenAccessToken(Context context) {
        String accessToken;
        accessToken = EasiioProviderHelper.simpleQueryWithUserId(context,
                "user_info_tab",
                "Access_Token");
        return accessToken;
    }

    /**
     * Refresh_Token counterpart of getCurrenAccessToken, with the same "" and null results.
     */
    public static String getCurrenRefreshToken(Context context) {
        String accessToken;
        accessToken = EasiioProviderHelper.simpleQueryWithUserId(context,
                "user_info_tab",
                "Refresh_Token");
        return accessToken;
    }
    
    /**
     * Returns 0 when no status is stored, when the stored text is not a number, or on any other
     * exception: simpleQueryWithUserIdInt's default and this empty catch both yield 0.
     */
    public static int getCurrentUserAgentStatus(Context context) {
        int status = 0;
        
        try {
            status = simpleQueryWithUserIdInt(context, "user_info_tab", "User_Agent_Status", 0);
        } catch (Exception e) {
            
        }
        
        return status;
    }
    
    /**
     * Stores the status as its decimal text, so 3 becomes "3", which getCurrentUserAgentStatus
     * parses back.
     */
    public static void updateCurrentUserAgentStatus(Context context, int status) {
        MarketLog.i(TAG, "updateCurrentUserAgentStatus(): status = " + status);
        
        String statusStr = String.valueOf(status);
        updateOrInsertSingleValueWithUserId(context, "user_info_tab", "User_Agent_Status", statusStr);
    }
    
    /**
     * Reads SIP_Phone from "sip_info_tab". simpleQuery catches its own exceptions, so a failed
     * read shows up as null rather than reaching this catch.
     */
    public static String getSipPhone(Context context) {
        String result = null;
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "sip_info_tab", "SIP_Phone");
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Reads the same User_Name column as getCurrentUserLoginName.
     */
    public static String getUserName(Context context) {
        String result = null;
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "User_Name");
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Clears the password by storing an empty string rather than deleting anything. Returns true
     * whenever no exception is thrown, even if the insert branch created no row.
     */
    public static boolean resetPassword(Context context) {
        boolean success = false;
        try {
            EasiioProviderHelper.updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "User_Password",
                    "");
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "reset password failed.");
        }
        return success;
    }
    
    /**
     * Writes the state as decimal text into "voip_calls_setting_tab". Like every update method
     * below, it returns false only when an exception escapes the write.
     */
    public static boolean updateVoIPCallsSetting(Context context, int state) {
        boolean success = false;
        try {
            EasiioProviderHelper.updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "VoIP_Calls_State",
                    String.valueOf(state));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateVoIPCallsSetting failed.");
        }
        return success;
    }
    
    /**
     * Falls back to 2 when nothing usable is stored: "" or null from simpleQuery makes
     * Integer.valueOf throw, and the empty catch keeps the initial value. The getters below follow
     * this pattern, each with its own default.
     */
    public static int getVoIPCallsSetting(Context context) {
        int result = 2;
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "VoIP_Calls_State");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        return result;
    }
    
    /**
     * Encodes the flag as "1" for true and "0" for false, the integers getNativeCallsSetting
     * returns.
     */
    public static boolean updateNativeCallsSetting(Context context, boolean open) {
        boolean success = false;
        try {
            EasiioProviderHelper.updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Use_Native_Call",
                    String.valueOf(open?1:0));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateNativeCallsSetting failed.");
        }
        return success;
    }
    
    /**
     * Defaults to 1 when Use_Native_Call is missing or not numeric, so an unset value reads the
     * same as a stored true.
     */
    public static int getNativeCallsSetting(Context context) {
        int result = 1;
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Use_Native_Call");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        return result;
    }
    
    /**
     * Stores "1" or "0" in Opus_In_Wifi, using the same encoding as updateNativeCallsSetting.
     */
    public static boolean updateOpusInWifi(Context context, boolean enable) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Opus_In_Wifi",
                    String.valueOf(enable?1:0));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateOpusInWifi failed.");
        }
        
        return success;
    }
    
    /**
     * Defaults to 1 when Opus_In_Wifi is missing or not numeric.
     */
    public static int getOpusInWifiState(Context context) {
        int result = 1;
        
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Opus_In_Wifi");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        
        return result;
    }
    
    /**
     * Same "1"/"0" encoding, written to the Opus_In_3G_4G column.
     */
    public static boolean updateOpusIn3G4G(Context context, boolean enable) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Opus_In_3G_4G",
                    String.valueOf(enable?1:0));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateOpusIn3G4G failed.");
        }
        
        return success;
    }
    
    /**
     * Defaults to 1, matching getOpusInWifiState.
     */
    public static int getOpusIn3G4GState(Context context) {
        int result = 1;
        
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Opus_In_3G_4G");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        
        return result;
    }
    
    /**
     * Stores the mode as decimal text; any int, negative values included, parses back unchanged in
     * getAudioMode.
     */
    public static boolean updateAudioMode(Context context, int mode) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Audio_Mode",
                    String.valueOf(mode));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateAudioMode failed.");
        }
        
        return success;
    }
    
    /**
     * Defaults to 0 when Audio_Mode is missing or not numeric.
     */
    public static int getAudioMode(Context context) {
        int result = 0;
        
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Audio_Mode");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        
        return result;
    }
    
    /**
     * Stores the int as decimal text in Prefer_Opus, with no range check.
     */
    public static boolean updatePreferOpus(Context context, int preferOpus) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Prefer_Opus",
                    String.valueOf(preferOpus));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updatePreferOpus failed.");
        }
        
        return success;
    }
    
    /**
     * Defaults to 0 when Prefer_Opus is missing or not numeric.
     */
    public static int getPreferOpus(Context context) {
        int result = 0;
        
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Prefer_Opus");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        
        return result;
    }
    
    /**
     * Stores the echo type as decimal text, with no range check.
     */
    public static boolean updateEchoType(Context context, int echoType) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Echo_Type",
                    String.valueOf(echoType));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateEchoType failed.");
        }
        
        return success;
    }
    
    /**
     * Defaults to 2 when Echo_Type is missing or not numeric.
     */
    public static int getEchoType(Context context) {
        int result = 2;
        
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Echo_Type");
            result = Integer.valueOf(state);
        } catch (Exception e) {
                
        }
        
        return result;
    }
    
    /**
     * Stores System.currentTimeMillis() as decimal text, which getLastLoginTime parses back with
     * Long.valueOf.
     */
    public static boolean updateLastLoginTime(Context context) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "Last_Login_Time",
                    String.valueOf(System.currentTimeMillis()));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateLastLoginTime failed.");
        }
        
        return success;
    }
    
    /**
     * Uses Long.valueOf because millisecond timestamps exceed the int range. Returns 0 when no
     * login time is stored or the text does not parse.
     */
    public static long getLastLoginTime(Context context) {
        long time = 0;
        
        try {
            String timeStr = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab",
                    "Last_Login_Time");
            time = Long.valueOf(timeStr);
        } catch (Exception e) {
                
        }
        
        return time;
    }
    
    /**
     * Builds a paging clause to append after a sort order. For example, startIndex 20 and
     * queryCount 10 give " LIMIT 20,10", which SQLite reads as skip 20 rows, then return up to 10.
     * The leading space lets it follow a column name directly.
     */
    public static String getLimitedOrderBy(int startIndex, int queryCount) {
        return " LIMIT " + startIndex + "," + queryCount;
    }
    
    /**
     * Reads the same User_Name column as getUserName, with the same results.
     */
    public static String getCurrentUserLoginName(Context context) {
        String result = null;
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "User_Name");
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Returns the stored Login_UUID, "" when none was saved, or null if the query failed inside
     * simpleQuery.
     */
    public static String getCurrentUserLoginUUID(Context context) {
        String result = null;
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Login_UUID");
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Stores the text unchanged; a null uuid is put as a null value, which simpleQuery later reads
     * back as "".
     */
    public static boolean updateCurrentUserLoginUUID(Context context, String login_uuid) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "Login_UUID",
                    login_uuid);
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateCurrentUserLoginUUID failed. e = " + e.toString());
        }
        
        return success;
    }
    
    /**
     * Stores the company info string as given, with no parsing or validation.
     */
    public static boolean updateCompanyInfo(Context context, String companyInfoStr) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "Company_Info",
                    companyInfoStr);
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "companyInfoStr failed.");
        }
        
        return success;
    }
    
    /**
     * The "" start value is replaced by whatever simpleQuery returns, so the result is null when
     * the query failed inside simpleQuery.
     */
    public static String getCompanyInfoStr(Context context) {
        String result = "";
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Company_Info");
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Returns -1 when Contact_ID is missing or not numeric; otherwise the value is parsed as a
     * long.
     */
    public static long getUserContactId(Context context) {
        long id = -1 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Contact_ID");
            id = Long.valueOf(str);
        } catch (Exception e) {
            
        }
        
        return id ;
    }

    /**
     * Stores the given text unchanged. getContactsUpdateTime returns it as is, so its format is
     * set entirely by the caller.
     */
    public static boolean updateContactsUpdateTime(Context context, String updateTime) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "Last_Contacts_Update_Time",
                    updateTime);
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateContactsUpdateTime failed.");
        }
        
        return success;
    }
    
    /**
     * As with getCompanyInfoStr, the result is null rather than "" when the query failed inside
     * simpleQuery.
     */
    public static String getContactsUpdateTime(Context context) {
        String result = "";
        
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Last_Contacts_Update_Time");
        } catch (Exception e) {
            
        }
        
        return result;
    }

    /**
     * Defaults to 0 when Conference_Auth is missing or not numeric.
     */
    public static int getConferenceAuth(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Conference_Auth");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        return result ;
    }

    /**
     * Defaults to 0 when Easiio_Pstn_Auth is missing or not numeric.
     */
    public static int getPSTNAuth(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Easiio_Pstn_Auth");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        return result ;
    }

    /**
     * Returns the stored text, "" when absent, or null when the query failed inside simpleQuery.
     */
    public static String getSplashScreenBg(Context context) {
        String result = "";
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Splash_Screen_Bg");
        } catch (Exception e) { }
        return result;
    }

    /**
     * Defaults to -1 rather than 0, so a missing Org_Id can be told apart from a stored 0.
     */
    public static int getOrgId(Context context) {
        int result = -1 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Org_Id");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }
    /**
     * Defaults to 0 when Register_Flag is missing or not numeric.
     */
    public static int getRegisterFlag(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Register_Flag");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }
    
    /**
     * Defaults to 0 when Manager_Level is missing or not numeric.
     */
    public static int getManagerLevel(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Manager_Level");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }

    /**
     * True only when the stored value parses to exactly 1; missing, "0", "2" or non-numeric values
     * all give false. The Integer is unboxed for the comparison.
     */
    public static boolean isFreeOrgMember(Context context) {
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Free_Org_Flag");
            return (Integer.valueOf(str) == 1);
        } catch (Exception e) { }
        
        return false;
    }
    
    /**
     * Defaults to 0 when Company_Type is missing or not numeric.
     */
    public static int getCompanyType(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Company_Type");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }

    /**
     * Uses the same exactly-1 rule as isFreeOrgMember, applied to IMS_Share_Permission.
     */
    public static boolean hasIMSSharePermission(Context context) {
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "IMS_Share_Permission");
            return (Integer.valueOf(str) == 1);
        } catch (Exception e) { }
        
        return false;
    }
    /**
     * Defaults to 2 when IMS_CFWD_Offline is missing or not numeric.
     */
    public static int getForwardOffline(Context context) {
        int result = 2 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "IMS_CFWD_Offline");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }

    /**
     * Defaults to 0; updateDNDStatus writes the values this reads.
     */
    public static int getDNDStatus(Context context) {
        int result = 0 ;
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "DND_Status");
            result = Integer.valueOf(str);
        } catch (Exception e) { }
        
        return result ;
    }

    /**
     * Stores the status as decimal text, which getDNDStatus parses back.
     */
    public static boolean updateDNDStatus(Context context, int dndStatus) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "user_info_tab",
                    "DND_Status",
                    String.valueOf(dndStatus));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateDNDStatus failed.");
        }
        
        return success;
    }
    
    /**
     * Uses the same exactly-1 rule as isFreeOrgMember, applied to Dev_Bind.
     */
    public static boolean hasDevBind(Context context) {
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "Dev_Bind");
            return (Integer.valueOf(str) == 1);
        } catch (Exception e) { }
        
        return false;
    }
    
    /**
     * Uses the same exactly-1 rule, applied to SVP3300_Bind.
     */
    public static boolean hasSVP3300Bind(Context context) {
        try {
            String str = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "user_info_tab", "SVP3300_Bind");
            return (Integer.valueOf(str) == 1);
        } catch (Exception e) { }
        
        return false;
    }
    
    /**
     * Reads SIP_Realm from "sip_info_tab"; null only when the query failed inside simpleQuery.
     */
    public static String getSipDomain(Context context) {
        String result = null;
        try {
            result = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "sip_info_tab", "SIP_Realm");
        } catch (Exception e) { }
            
        return result;
    }
    /**
     * Stores the resolution as decimal text, which getVideoResolutionFlag parses back.
     */
    public static boolean updateVideoResolution(Context context, int resolution) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Video_Resolution",
                    String.valueOf(resolution));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateVideoResolution failed.");
        }
        
        return success;
    }
    
    /**
     * Unlike the other getters, the fallback is assigned in the catch, so a missing or unparsable
     * value yields the flag of VoipUtils.VideoResolution.VGA.
     */
    public static int getVideoResolutionFlag(Context context) {
        int result;
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Video_Resolution");
            result = Integer.valueOf(state);
        } catch (Exception e) {
            result = VoipUtils.VideoResolution.VGA.getFlag(); 
        }
        return result;
    }
    
    /**
     * Stores the frame rate as decimal text, which getVideoFPSFlag parses back.
     */
    public static boolean updateVideoFPS(Context context, int fps) {
        boolean success = false;
        
        try {
            updateOrInsertSingleValueWithUserId(context,
                    "voip_calls_setting_tab",
                    "Video_Fps",
                    String.valueOf(fps));
            success = true;
        } catch (Exception e) {
            MarketLog.e(TAG, "updateVideoFPS failed.");
        }
        
        return success;
    }
    
    /**
     * Falls back to the flag of VoipUtils.VideoFPS.FPS_15 when Video_Fps is missing or not
     * numeric.
     */
    public static int getVideoFPSFlag(Context context) {
        int result;
        try {
            String state = EasiioProviderHelper.simpleQueryWithUserId(context,
                    "voip_calls_setting_tab",
                    "Video_Fps");
            result = Integer.valueOf(state);
        } catch (Exception e) {
            result = VoipUtils.VideoFPS.FPS_15.getFlag();
        }
        return result;
    }
}
