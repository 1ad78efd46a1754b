/*
 * Reads and writes domain rows through the app's content provider, using the "domain_table" and
 * "domain_search" URIs. saveDomains sets the current user id before it inserts. Most readers and
 * the updater then look up that current user to build a per-user URI, so a save must come first
 * for them to find a row. The URL getters read single columns through simpleQueryWithUserId and
 * replace empty values with defaults. Failures are caught and become false, null, -1 or a log line
 * rather than exceptions.
 */
package com.belbefen.android.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.FileUtils;

import org.apache.http.util.TextUtils;

public class DomainDAO {

    private static final String TAG = "[EASIIO]DomainDAO";
    
    /**
     * Inserts bean as a new row for its user and returns true, or false for a null bean or any
     * exception; Login_Has_Success is always written as 0, whatever bean.has_login_success holds.
     */
    public static final boolean saveDomains(Context context, DomainBean bean) {
        if (bean == null) {
            MarketLog.e(TAG, "saveDomains failed, bean is null.");
            return false;
        }
        
        try {
            // Done before the insert so that later current-user lookups, as in getCurrentDomain or
            // isLoginSuccess, resolve to this user.
            EasiioProviderHelper.setCurrentUserId(context, bean.user_id);
            Uri uri = UriHelper.getUri("domain_table");
            ContentValues values = new ContentValues();
            values.put("UserId", bean.user_id);
            values.put("Domain_ID", bean.domain_id);
            values.put("Domain_Name", bean.domain_name);
            values.put("Web", bean.web);
            values.put("Restapi", bean.restapi);
            values.put("Php_Restapi", bean.php_restapi);
            values.put("Download", bean.download);
            values.put("Login_Has_Success", 0);
            context.getContentResolver().insert(uri, values);
            return true;
        } catch (Exception e) {
            MarketLog.e(TAG, "saveDomains failed, e : " + e.toString());
            return false;
        } finally {
            // The finally block runs after both success and insert failure, though not for a null
            // bean, which returns before the try, so message data and file paths are set up for
            // the user either way.
            MessagesDAO.initWhatsupData(context, bean.user_id);
            FileUtils.initFilePath(String.valueOf(bean.user_id));
        }
    }
    
    /**
     * Reads the first row under the current user's URI, or returns null when there is no row or
     * any step throws; user_id and has_login_success are not read, so they stay 0 and false.
     */
    public static DomainBean getCurrentDomain(Context context) {
        long userId = EasiioProviderHelper.getCurrentUserId(context);
        DomainBean bean = null;
        Cursor c = null;
        try {
            Uri uri = UriHelper.getUri("domain_table", userId);
            c = context.getContentResolver().query(uri, DomainProjection.SUMMARY_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                bean = new DomainBean();
                bean.domain_id = c.getString(DomainProjection.DOMAIN_ID_INDEX);
                bean.domain_name = c.getString(DomainProjection.DOMAIN_NAME_INDEX);
                bean.web = c.getString(DomainProjection.WEB_INDEX);
                bean.restapi = c.getString(DomainProjection.RESTAPI_INDEX);
                bean.php_restapi = c.getString(DomainProjection.PHP_RESTAPI_INDEX);
                bean.download = c.getString(DomainProjection.DOWNLOAD_INDEX);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the cursor on every path, including the null return from
            // the catch.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return bean;
    }
    
    /**
     * Filters the search URI by a selection string built from userId, for example 42 gives UserId
     * = '42'. Unlike getCurrentDomain, it fills every field, and only a stored 1 maps to
     * has_login_success true.
     */
    public static DomainBean getDomainByUserId(Context context, long userId) {
        DomainBean bean = null;
        Cursor c = null;
        try {
            Uri uri = UriHelper.getUri("domain_search");
            String selection = "UserId = '" + userId + "'";
            c = context.getContentResolver().query(uri, DomainProjection.SUMMARY_PROJECTION, selection, null, null);
            if (c != null && c.moveToFirst()) {
                bean = new DomainBean();
                bean.user_id = c.getLong(DomainProjection.USER_ID_INDEX);
                bean.domain_id = c.getString(DomainProjection.DOMAIN_ID_INDEX);
                bean.domain_name = c.getString(DomainProjection.DOMAIN_NAME_INDEX);
                bean.web = c.getString(DomainProjection.WEB_INDEX);
                bean.restapi = c.getString(DomainProjection.RESTAPI_INDEX);
                bean.php_restapi = c.getString(DomainProjection.PHP_RESTAPI_INDEX);
                bean.download = c.getString(DomainProjection.DOWNLOAD_INDEX);
                bean.has_login_success = c.getInt(DomainProjection.LOGIN_HAS_SUCCESS_INDEX) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return bean;
    }
    
    /**
     * Reads Web for the current user through the application context; null or empty becomes "", so
     * callers never see null.
     */
    public static String getDomainWebUrl() {
        
        String web = EasiioProviderHelper.simpleQueryWithUserId(EasiioApp.getContextEasiio(), "domain_table",  "Web");
        if(TextUtils.isEmpty(web)){
            web = "";
        }
        return web;
    }
    
    public static String getDomainRestapiUrl() {
        
        // Same pattern as getDomainWebUrl, for the Restapi column.
        String restapi = EasiioProviderHelper.simpleQueryWithUserId(EasiioApp.getContextEasiio(), "domain_table",  "Restapi");
        if(TextUtils.isEmpty(restapi)){
            restapi = "";
        }
        return restapi;
    }
    
    public static String getDomainPhpRestapiUrl() {
        
        // Same pattern, for the Php_Restapi column.
        String php_restapi = EasiioProviderHelper.simpleQueryWithUserId(EasiioApp.getContextEasiio(), "domain_table",  "Php_Restapi");
        if(TextUtils.isEmpty(php_restapi)){
            php_restapi = "";
        }
        return php_restapi;
    }
    
    /**
     * Unlike the other URL getters, an empty result falls back to the literal "%@%@" rather than
     * "".
     */
    public static String getDomainDownloadUrl() {
        
        String download = EasiioProviderHelper.simpleQueryWithUserId(EasiioApp.getContextEasiio(), "domain_table",  "Download");
        if(TextUtils.isEmpty(download)){
            download = "%@%@";
        }
        return download;
    }

    /**
     * Writes isSuccess into the current user's row. isLoginSuccess treats only 1 as success, so
     * any other value reads back as false. Failures are only logged.
     */
    public static void updateLoginHasSuccess(Context context, int isSuccess) {
        try {
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri = UriHelper.getUri("domain_table", userId);
            ContentValues values = new ContentValues();
            values.put("Login_Has_Success", isSuccess);
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            MarketLog.e(TAG, "updateLoginHasSuccess failed, e : " + e.toString());
        }
    }
    
    /**
     * Stays false when the row is missing or the query throws, so "no data" and "not yet logged
     * in" look the same.
     */
    public static boolean isLoginSuccess(Context context) {
        boolean result = false;
        long userId = EasiioProviderHelper.getCurrentUserId(context);
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.getUri("domain_table", userId);
            String projection[] = new String[] {
                "Login_Has_Success"
            };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Passes no selection and no user id in the URI; exceptions are printed and swallowed.
     */
    public static void clearDomains(Context context) {
        try {
            Uri uri = UriHelper.getUri("domain_table");
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads Domain_ID with getInt although saveDomains stores it from a String. Returns -1 when no
     * row exists or the query throws; the return inside the try still runs the finally, so the
     * cursor is closed.
     */
    public static int getDomainId(Context context) {
        long userId = EasiioProviderHelper.getCurrentUserId(context);
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.getUri("domain_table", userId);
            String projection[] = new String[] {
                "Domain_ID"
            };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return -1;
    }
    
}
