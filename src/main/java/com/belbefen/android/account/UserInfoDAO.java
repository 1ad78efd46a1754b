/*
 * Reads and writes the current user's account record, SIP settings and SIP codec list through the
 * app's content provider, using UriHelper URIs built from a table name and, for row access, a user
 * id. Reads look up the current user id from EasiioProviderHelper, while writes are given the user
 * id by the caller. saveUserInfo and saveSipInfo try an update first and insert only when no row
 * changed. Errors thrown by provider calls inside the try blocks are logged and become null, false
 * or 0, or are simply dropped by the void methods, and every opened cursor is closed in a finally
 * block.
 */
package com.belbefen.android.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.List;

public class UserInfoDAO {
	private static final String TAG = "[EASIIO] UserInfoDAO";

	/**
	 * Builds a UserInfo from the first row of the current user's user_info_tab URI. Returns null
	 * when no user is current (id 0 or less), when the query gives no row, or when any read fails.
	 * Only the columns in UserInfoProjection are filled, so the other fields keep their defaults.
	 */
	public static UserInfo getUserInfo(Context context) {
		UserInfo userInfo = null;
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		if (user_id <= 0) {
			return null;
		}

		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("user_info_tab", user_id);
			cursor = context.getContentResolver().query(uri,
					UserInfoProjection.PROJECTION, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				userInfo = new UserInfo();
				// user_id comes from the lookup above rather than the cursor, so USER_ID_INDEX is
				// never read.
				userInfo.user_id = user_id; 
				userInfo.user_name = cursor.getString(UserInfoProjection.USER_NAME_INDEX);
				userInfo.user_password = cursor.getString(UserInfoProjection.USER_PASSWORD_INDEX);
				userInfo.user_display_name = cursor.getString(UserInfoProjection.USER_DISPLAY_NAME_INDEX);
				userInfo.user_head_image = cursor.getString(UserInfoProjection.USER_HEAD_IMAGE_INDEX);
				userInfo.refresh_token = cursor.getString(UserInfoProjection.REFRESH_TOKEN_INDEX);
				userInfo.access_token = cursor.getString(UserInfoProjection.ACCESS_TOKEN_INDEX);
				// is_online is taken from the User_Agent_Status column as an int.
				userInfo.is_online = cursor.getInt(UserInfoProjection.USER_AGENT_STATUS_INDEX);
				userInfo.ext = cursor.getString(UserInfoProjection.EXT_NUMBER_INDEX);
				userInfo.easiio_phone = cursor.getString(UserInfoProjection.EASIIO_PHONE_INDEX);
				userInfo.contact_id = cursor.getLong(UserInfoProjection.CONTACT_ID_INDEX);
			}
		} catch (Exception e) {
			DevLog.e(TAG, "getUserInfo Exception : " + e.toString());
			// Drops a partly filled object so the caller gets either a whole record or null.
			userInfo = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return userInfo;
	}

	/**
	 * Stores login name, password and tokens for userId and stamps User_Login_Time with the
	 * current wall-clock milliseconds. Returns false only when the fallback insert returns null or
	 * an exception is caught; a successful update returns true.
	 */
	public static boolean saveUserInfo(Context context, UserInfo userInfo, long userId) {
		boolean ret = true;
		try {
			ContentValues values = new ContentValues();
			values.put("UserId", userId);
			values.put("User_Name", userInfo.user_name);
			values.put("User_Display_Name", userInfo.user_display_name);
			values.put("User_Head_Image", userInfo.user_head_image);
			values.put("User_Password", userInfo.user_password);
			values.put("Refresh_Token", userInfo.refresh_token);
			values.put("Access_Token", userInfo.access_token);
			values.put("User_Login_Time", System.currentTimeMillis());
			
			Uri uri;
			int affect = 0;
			uri = UriHelper.getUri("user_info_tab", userId);
			affect = context.getContentResolver().update(uri, values, null, null);
			// No existing row was updated, so insert a new one
			if (affect <= 0) {
				// The insert targets the table URI without an id, so the UserId put into values is
				// what ties the new row to the user.
				if (context.getContentResolver().insert(UriHelper
						.getUri("user_info_tab"), values) == null) {
					ret = false;
				}
			}
		} catch (Exception e) {
			ret = false;
			DevLog.e(TAG, "saveUserInfo Exception : " + e.toString());
		}
		return ret;
	}

	/**
	 * Copies profile, permission and device-binding fields onto the user's existing row. Unlike
	 * saveUserInfo it never inserts, so when no row exists for userId the update changes nothing.
	 * The update count is ignored and errors are only logged, so callers cannot tell whether
	 * anything was written.
	 */
	public static void updateUserInfo(Context context, long userId, UserInfo userInfo) {
		try {
			ContentValues values = new ContentValues();
			values.put("User_Display_Name", userInfo.user_display_name);
			values.put("User_Head_Image", userInfo.user_head_image);
			values.put("Ext_Number", userInfo.ext);
			values.put("Easiio_Phone", userInfo.easiio_phone);
			values.put("Phone", userInfo.phone);
			values.put("Mobile", userInfo.mobile);
			values.put("Contact_ID", userInfo.contact_id);
			values.put("Pstn_Auth", userInfo.pstn_auth);
			values.put("Call_Center_Auth", userInfo.call_center_auth);
			values.put("Conference_Auth", userInfo.conference_auth);
			values.put("Fax_Auth", userInfo.fax_auth);
			values.put("Easiio_Pstn_Auth", userInfo.easiio_pstn_auth);
			values.put("Splash_Screen_Bg", userInfo.splash_screen_bg);
			values.put("Org_Id", userInfo.org_id);
			values.put("Register_Flag", userInfo.register_flag);
			values.put("Manager_Level", userInfo.manager_level);
			values.put("Free_Org_Flag", userInfo.free_org_flag);
			values.put("Company_Type", userInfo.company_type);
			values.put("IMS_Share_Permission", userInfo.ims_share_status);
			values.put("IMS_CFWD_Offline", userInfo.ims_cfwd_onffline);
			values.put("DND_Status", userInfo.dnd_status);
			values.put("Dev_Bind", userInfo.dev_bind);
			values.put("SVP3300_Bind", userInfo.svp3300_bind);
			
			Uri uri = UriHelper.getUri("user_info_tab", userId);
			context.getContentResolver().update(uri, values, null, null);
		} catch (Exception e) {
			DevLog.e(TAG, "updateUserInfo Exception : " + e.toString());
		}
	}

	/**
	 * Uses the same update-then-insert steps as saveUserInfo for the SIP account and its three
	 * proxy host, transport and port sets, keyed by userId.
	 */
	public static boolean saveSipInfo(Context context, SipInfo sipInfo, long userId) {
		boolean ret = true;
		try {
			ContentValues values = new ContentValues();
			values.put("UserId", userId);
			values.put("SIP_Password", sipInfo.sip_password);
			values.put("SIP_Authid", sipInfo.sip_authid);
			values.put("SIP_Phone", sipInfo.sip_phone);
			values.put("SIP_Realm", sipInfo.sip_realm);
			values.put("SIP_User_Name", sipInfo.sip_user_name);
			values.put("SIP_Proxies_Host1", sipInfo.sip_proxies_host1);
			values.put("SIP_Proxies_Transport1", sipInfo.sip_proxies_transport1);
			values.put("SIP_Proxies_Port1", sipInfo.sip_proxies_port1);
			values.put("SIP_Proxies_Host2", sipInfo.sip_proxies_host2);
			values.put("SIP_Proxies_Transport2", sipInfo.sip_proxies_transport2);
			values.put("SIP_Proxies_Port2", sipInfo.sip_proxies_port2);
			values.put("SIP_Proxies_Host3", sipInfo.sip_proxies_host3);
			values.put("SIP_Proxies_Transport3", sipInfo.sip_proxies_transport3);
			values.put("SIP_Proxies_Port3", sipInfo.sip_proxies_port3);
			
			Uri uri;
			int affect = 0;
			uri = UriHelper.getUri("sip_info_tab", userId);
			affect = context.getContentResolver().update(uri, values, null, null);
			// No existing row was updated, so insert a new one
			if (affect <= 0) {
				if (context.getContentResolver().insert(UriHelper
						.getUri("sip_info_tab"), values) == null) {
					ret = false;
				}
			}
		} catch (Exception e) {
			ret = false;
			DevLog.e(TAG, "saveUserInfo Exception : " + e.toString());
		}
		return ret;
	}
	
	/**
	 * Replaces the user's codec list by deleting every existing row first and then bulk-inserting
	 * one row per entry. A null or empty list therefore leaves the user with no codecs. The delete
	 * is not undone if the insert later fails, so a failure can also leave the list empty.
	 */
	public static void saveSipCodec(Context context, List<SipCodec> codecList, long userId) {
		try {
			// clearSipCodec catches its own errors, and its boolean result is ignored here.
			clearSipCodec(context, userId);
			if (codecList != null && codecList.size() > 0) {
				ContentValues[] values = new ContentValues[codecList.size()];
				for (int i = 0; i < codecList.size(); i++) {						
					values[i] = new ContentValues();
					values[i].put("UserId", userId);
					values[i].put("Codec", codecList.get(i).codec);
					values[i].put("Priority", codecList.get(i).priority);
				}
				Uri uri = UriHelper.getUri("sip_codec_table");
				context.getContentResolver().bulkInsert(uri, values);
			}
		} catch (Exception e) {
			DevLog.e(TAG, "saveSipCodec Exception : " + e.toString());
		}
	}
	
	/**
	 * Returns the current user's codecs in the order the provider gives them. Returns null rather
	 * than an empty list when the cursor is null or empty, or when an error is caught, so callers
	 * must check for null. Unlike getUserInfo, the user id is not checked for being positive
	 * before the query.
	 */
	public static List<SipCodec> getSipCodecList(Context context) {
		Cursor cursor = null;
		try {
			long userId = EasiioProviderHelper.getCurrentUserId(context);
			List<SipCodec> result = new ArrayList<SipCodec>();
			Uri uri = UriHelper.getUri("sip_codec_table", userId);
			String[] projection = new String[] {
					"Codec",
					"Priority"
			};
			cursor = context.getContentResolver().query(
					uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					SipCodec codec = new SipCodec();
					// Positions 0 and 1 follow the local projection order Codec, Priority.
					codec.codec = cursor.getString(0);
					codec.priority = cursor.getString(1);
					result.add(codec);
					cursor.moveToNext();
				}
			} else {
				// The finally block still runs on this early return and closes the cursor.
				return null;
			}
			return result;
		} catch (Exception e) {
			DevLog.e(TAG, "getSipCodecList Exception : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Deletes all codec rows under the user's URI. Returns false only when delete throws; deleting
	 * zero rows still counts as success.
	 */
	public static boolean clearSipCodec(Context context, long userId) {
		boolean result = true;
		try {
			Uri uri = UriHelper.getUri("sip_codec_table", userId);
			context.getContentResolver().delete(
					uri, null, null);
		} catch (Exception e) {
			result = false;
			DevLog.e(TAG, "clearSipCodec Exception : " + e.toString());
		}
		return result;
	}

	/**
	 * Reads the current user's sip_info_tab row in the same way getUserInfo reads user_info_tab,
	 * returning null for no current user, no row, or a caught error.
	 */
	public static SipInfo getSipInfo(Context context) {
		SipInfo sipInfo = null;
		long user_id = EasiioProviderHelper.getCurrentUserId(context);
		if (user_id <= 0) {
			return null;
		}

		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("sip_info_tab", user_id);
			cursor = context.getContentResolver().query(uri,
					SipInfoProjection.PROJECTION, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				sipInfo = new SipInfo();
				// These positions are hard-coded, start at 1 and skip position 0. They must stay
				// in step with the column order of SipInfoProjection.PROJECTION, because no named
				// index constants are used here.
				sipInfo.sip_authid = cursor.getString(1);
				sipInfo.sip_password = cursor.getString(2);
				sipInfo.sip_phone = cursor.getString(3);
				sipInfo.sip_realm = cursor.getString(4);
				sipInfo.sip_user_name = cursor.getString(5);
				sipInfo.sip_proxies_host1 = cursor.getString(6);
				sipInfo.sip_proxies_transport1 = cursor.getString(7);
				sipInfo.sip_proxies_port1 = cursor.getString(8);
				sipInfo.sip_proxies_host2 = cursor.getString(9);
				sipInfo.sip_proxies_transport2 = cursor.getString(10);
				sipInfo.sip_proxies_port2 = cursor.getString(11);
				sipInfo.sip_proxies_host3 = cursor.getString(12);
				sipInfo.sip_proxies_transport3 = cursor.getString(13);
				sipInfo.sip_proxies_port3 = cursor.getString(14);
			}
		} catch (Exception e) {
			DevLog.e(TAG, "getSipInfo Exception : " + e.toString());
			sipInfo = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return sipInfo;
	}

	/**
	 * Finds the user id stored for a login name. When several rows share the name, sorting by
	 * Last_Login_Time DESC makes the most recent one win. Returns 0 when nothing matches or an
	 * error is caught.
	 */
	public static long getUserIdByLoginName(Context context, String userName) {
		Cursor cursor = null;
		long ret = 0;
		try {
			Uri uri = UriHelper.getUri("user_id_search");
			String selection = "User_Name = ?";
			String orderBy = "Last_Login_Time DESC ";
			// userName is passed as a selection argument, so quote characters in it cannot change
			// the WHERE clause.
			cursor = context.getContentResolver().query(uri, new String[]{"UserId"}, selection, new String[]{userName}, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				ret = cursor.getLong(0);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getUserIdByLoginName failed, e = " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}
}
