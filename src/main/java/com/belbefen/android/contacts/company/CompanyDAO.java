/*
 * Mirrors company directory data between in-memory CompanyUser, CompanyUserInfo and
 * CompanyConnection objects and three content-provider tables: contacts, per-contact info rows,
 * and contact-to-group links. saveCompanyUser replaces all three tables in one pass by calling
 * clearCompanyUser first and then bulk-inserting. The lookup methods take a current user id to
 * build per-user URIs and read contact rows by fixed column positions. Several lookups chain into
 * getCompanyUserByContactId to confirm that a contact row exists. Each method catches its own
 * exceptions, logs them, and returns null, false or true as its failure value rather than
 * throwing.
 */
package com.belbefen.android.contacts.company;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class CompanyDAO {
	
	private static final String TAG = "[EASIIO]CompanyDAO";
	
	/**
	 * Builds all contact rows before touching the database, so a failure while converting a user
	 * aborts the method before anything is deleted. Every row is stamped with the current user id.
	 * Null users leave a null slot in db_insert_values, and those slots are dropped before the
	 * insert. Info rows are gathered from each user's contact_info_list as the loop runs.
	 */
	public static void saveCompanyUser (Context context, List<CompanyUser> lstUser, List<CompanyConnection> lstConn) {
		
		// A null or empty list returns at once, so an empty sync never clears the tables already
		// stored.
		if (lstUser == null || lstUser.size() <= 0) return;
		
		try {
			List<CompanyUserInfo> lstInfo = new ArrayList<CompanyUserInfo>();
			long currentUserId = EasiioProviderHelper.getCurrentUserId(context);
			Uri uri_contact = UriHelper.getUri("company_contact_tab");
			Uri uri_contact_info = UriHelper.getUri("company_user_info_tab");
			Uri uri_group_user = UriHelper.getUri("company_group_user_tab");
			
			// Insert company user
			ContentValues[] db_insert_values = new ContentValues[lstUser.size()];
			ContentValues values;
			for (int i=0; i<lstUser.size(); i++) {
				CompanyUser user = lstUser.get(i);
				if (user != null){
					values = new ContentValues();
					db_insert_values[i] = values;
					db_insert_values[i].put("UserId", Long.valueOf(currentUserId));
					db_insert_values[i].put("Company_Contact_Type", user.contact_type);
					db_insert_values[i].put("Company_Contact_ID", user.contact_id);
					db_insert_values[i].put("Company_Parent_ID", user.parent_id);
					db_insert_values[i].put("Company_Contact_Group_ID", user.group_id);
					db_insert_values[i].put("Company_Contact_User_ID", user.contact_easiio_id);
					db_insert_values[i].put("Company_Contact_Display_Name", user.display_name);
					db_insert_values[i].put("Company_Contact_First_Name", user.first_name);
					db_insert_values[i].put("Company_Contact_Last_Name", user.last_name);
					// Strings that are empty or equal to the literal text "null" are stored as "".
					// For example, a title of "null" is saved as "" and "Sales" is saved
					// unchanged. Title, department, head image and description are treated this
					// way; the other string fields are stored as given.
					db_insert_values[i].put("Company_Contact_Title", (!TextUtils.isEmpty(user.title) && !user.title.equals("null")) ? user.title : "");
					db_insert_values[i].put("Company_Contact_Department", (!TextUtils.isEmpty(user.department) && !user.department.equals("null")) ? user.department : "");
					db_insert_values[i].put("Company_Contact_Head_Image", (!TextUtils.isEmpty(user.head_image) && !user.head_image.equals("null")) ? user.head_image : "");
					db_insert_values[i].put("Company_Group_Description", (!TextUtils.isEmpty(user.description) && !user.description.equals("null")) ? user.description : "");
					db_insert_values[i].put("Company_Group_Ext", user.group_ext);
					db_insert_values[i].put("Company_Group_Phone", user.group_phone);
					db_insert_values[i].put("Company_Ext_Number", user.ext);
					db_insert_values[i].put("Company_Dev_Status", user.device_status);
					db_insert_values[i].put("Company_Dev_Name", user.device_name);
					db_insert_values[i].put("Company_Group_Admin_ID", user.admin_id);
					db_insert_values[i].put("Company_Contact_Weight", user.weight);
					db_insert_values[i].put("Company_Manager_Level", user.manager_level);
					// The sort key is derived from display_name by PinYinUtils.getPinYin, and an
					// empty result is stored as "".
					String sort_key = PinYinUtils.getPinYin(user.display_name);
					db_insert_values[i].put("Company_Contact_Sort_Key", TextUtils.isEmpty(sort_key) ? "" : sort_key);
					if (user.contact_info_list != null && user.contact_info_list.size() > 0){
						for (CompanyUserInfo info : user.contact_info_list) {
							lstInfo.add(info);
						}
					}
				}
			}
			
			// Clear DB before insert new record
			if (clearCompanyUser(context)) {
				List<ContentValues> lstValues = new ArrayList<ContentValues>();
				// Compacts the array so that the slots left null by null users are not passed to
				// bulkInsert.
				for (ContentValues cv : db_insert_values) {
					if (cv != null) lstValues.add(cv);
				}
				context.getContentResolver().bulkInsert(uri_contact, lstValues.toArray(new ContentValues[lstValues.size()]));
				
				// Insert company user info
				if (lstInfo != null && lstInfo.size() > 0){
					ContentValues[] db_insert_values_user_info = new ContentValues[lstInfo.size()];
					// One info row is written per CompanyUserInfo collected from every user. The
					// contact it belongs to comes from info.contact_id, not from the owning user.
					for (int i=0; i<lstInfo.size(); i++) {
					    CompanyUserInfo info = lstInfo.get(i);
					    db_insert_values_user_info[i] = new ContentValues();
						db_insert_values_user_info[i].put("UserId", Long.valueOf(currentUserId));
						db_insert_values_user_info[i].put("Contact_ID", info.contact_id);
						db_insert_values_user_info[i].put("Contact_Type", info.contact_type);
						db_insert_values_user_info[i].put("Contact_Label", info.label);
						db_insert_values_user_info[i].put("Contact_Text", info.content);
						db_insert_values_user_info[i].put("Contact_T9_All", info.t9_all);
						db_insert_values_user_info[i].put("Contact_T9_First", info.t9_first);
						db_insert_values_user_info[i].put("Contact_T9", info.t9);
					    db_insert_values_user_info[i].put("Contact_Display_Name", info.name);
					    db_insert_values_user_info[i].put("Contact_Head_Image", info.head_image);
					}
					context.getContentResolver().bulkInsert(uri_contact_info, db_insert_values_user_info);
				}
				
				// Insert company user group connection
				if (lstConn != null && lstConn.size() > 0){
					ContentValues[] db_insert_values_group = new ContentValues[lstConn.size()];
					// Each link pairs a contact id with a group id. This is the table that
					// getCompanyGroupMemberListById and getCompanyGroupListById read.
					for (int i=0; i<lstConn.size(); i++) {
						CompanyConnection conn = lstConn.get(i);
					    db_insert_values_group[i] = new ContentValues();
						db_insert_values_group[i].put("UserId", Long.valueOf(currentUserId));
						db_insert_values_group[i].put("Company_Contact_ID", conn.contact_id);
						db_insert_values_group[i].put("Company_Group_ID", conn.group_id);
					}
					context.getContentResolver().bulkInsert(uri_group_user, db_insert_values_group);
				}
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "saveCompanyUser...failed, e : " + e.toString());
		}
	}
	
	/**
	 * Deletes every row for the current user from the contact, info and link tables, in that
	 * order. Returns true only when all three deletes completed without an exception.
	 * saveCompanyUser depends on this result to decide whether to insert.
	 */
	public static boolean clearCompanyUser (Context context) {
		boolean bRet = false;
		try {
			long currentUserId = EasiioProviderHelper.getCurrentUserId(context);
			Uri uri_contact = UriHelper.getUri("company_contact_tab", currentUserId);
			Uri uri_contact_info = UriHelper.getUri("company_user_info_tab", currentUserId);
			Uri uri_group_user = UriHelper.getUri("company_group_user_tab", currentUserId);
			context.getContentResolver().delete(uri_contact, null, null);
			context.getContentResolver().delete(uri_contact_info, null, null);
			context.getContentResolver().delete(uri_group_user, null, null);
			bRet = true;
		} catch (Exception e) {
			MarketLog.e(TAG, "clearCompanyUser...failed, e : " + e.toString());
		}
		return bRet;
	}
	
	/**
	 * Removes one contact's row and its info rows by id, for the current user. Rows in the group
	 * link table are not touched here. Returns false only if an exception was thrown, not when no
	 * rows matched.
	 */
	public static boolean deleteSingleCompanyUser(Context context, int contact_id) {
		boolean bRet = false;
		try {
			long currentUserId = EasiioProviderHelper.getCurrentUserId(context);
			Uri uri_contact = UriHelper.getUri("company_contact_tab", currentUserId);
			Uri uri_contact_info = UriHelper.getUri("company_user_info_tab", currentUserId);
			// The id is an int concatenated into the selection, giving for example
			// Company_Contact_ID = '42' for contact_id 42.
			String selection_contact = "Company_Contact_ID" + " = " + "'" + contact_id +"'";
			String selection_contact_info = "Contact_ID" + " = " + "'" + contact_id +"'";
			context.getContentResolver().delete(uri_contact, selection_contact, null);
			context.getContentResolver().delete(uri_contact_info, selection_contact_info, null);
			bRet = true;
		} catch (Exception e) {
			MarketLog.e(TAG, "deleteSingleCompanyUser...failed, e : " + e.toString());
		}
		return bRet;
	}
	
	/**
	 * Convenience overload that skips loading the contact's info rows.
	 */
	public static CompanyUser getCompanyUserByContactId (Context context, long currentUserId, String contact_id) {
		return getCompanyUserByContactId(context, currentUserId, contact_id, false);
	}
	
	/**
	 * Returns null when the cursor is null, no row matches, or an exception occurs; otherwise it
	 * returns the first matching row. The main cursor is always closed in finally. The info cursor
	 * is closed in both branches of its own check.
	 */
	public static CompanyUser getCompanyUserByContactId (Context context, long currentUserId, String contact_id, boolean needContactInfo) {
		Cursor cursor = null;
		try {
            CompanyUser user = new CompanyUser();
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			// sqlEscapeString quotes the value, so the id "12" yields Company_Contact_ID = '12',
			// and embedded quotes are escaped.
			String selection = "Company_Contact_ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(contact_id));
			cursor = context.getContentResolver().query(uri, 
			        CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION, selection, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()){
				// Fields are read by position in CompanyUserProjection.SUMMARY_PROJECTION, so
				// changing that projection's order changes which value lands in each field.
				// Positions 0, 4 and 13 are not read.
				user.contact_id = cursor.getInt(2);
				user.parent_id = cursor.getInt(3);
				user.contact_type = cursor.getInt(1);
				user.contact_easiio_id = cursor.getString(5);
				user.display_name = cursor.getString(6);
				user.title = cursor.getString(7);
				user.department = cursor.getString(8);
				user.description = cursor.getString(10);
				user.group_ext = cursor.getString(11);
				user.group_phone = cursor.getString(12);
				user.head_image = cursor.getString(9);
				user.ext = cursor.getString(14);
				user.admin_id = cursor.getInt(15);
			} else {
				return null;
			}
			
			// Extract company user info
			if (!needContactInfo) return user;
            Uri uri_info = UriHelper.getUri("company_user_info_tab", currentUserId);
            String selection_info = "Contact_ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(contact_id));
            Cursor cursor_info = context.getContentResolver().query(uri_info, 
                    CompanyProjection.CompanyUserInfoProjection.SUMMARY_PROJECTION, selection_info, null, null);
            // contact_info_list is assigned only when at least one info row exists. With no rows
            // it keeps whatever CompanyUser initializes it to.
            if (cursor_info != null && cursor_info.moveToFirst()){
                List<CompanyUserInfo> lstInfo = new ArrayList<CompanyUserInfo>();
                while (!cursor_info.isAfterLast()) {
                	CompanyUserInfo userInfo = new CompanyUserInfo();
                	// Only id, type, label and content are read back; the T9, name and head-image
                	// columns written by saveCompanyUser are not loaded.
                	userInfo.contact_id = cursor_info.getInt(1);
                	userInfo.contact_type = cursor_info.getInt(4);
                	userInfo.label = cursor_info.getString(2);
                	userInfo.content = cursor_info.getString(3);
                	lstInfo.add(userInfo);
                    cursor_info.moveToNext();
                }
                user.contact_info_list = lstInfo;
                cursor_info.close();
            } else {
            	if (cursor_info != null && !cursor_info.isClosed()) {
					cursor_info.close();
				}
            }
			return user;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByContactId failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Maps the row at the caller's current cursor position, using the same column positions as
	 * getCompanyUserByContactId. It neither moves nor closes the cursor, so the caller keeps
	 * ownership of both. Info rows are never loaded here.
	 */
	public static CompanyUser getCompanyUserByCursor(Context context, Cursor cursor) {
		if (cursor == null) return null;
		try {
            CompanyUser user = new CompanyUser();
			user.contact_id = cursor.getInt(2);
			user.parent_id = cursor.getInt(3);
			user.contact_type = cursor.getInt(1);
			user.contact_easiio_id = cursor.getString(5);
			user.display_name = cursor.getString(6);
			user.title = cursor.getString(7);
			user.department = cursor.getString(8);
			user.description = cursor.getString(10);
			user.group_ext = cursor.getString(11);
			user.group_phone = cursor.getString(12);
			user.head_image = cursor.getString(9);
			user.ext = cursor.getString(14);
			user.admin_id = cursor.getInt(15);
			return user;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByCursor failed, e : " + e.toString());
		}
		return null;
	}
	
	/**
	 * Returns the contact ids linked to groupId that also have a row in the contact table. It
	 * returns null when no link rows exist, but an empty list when links exist and none of their
	 * contacts do. Each link row costs one extra contact query.
	 */
	public static List<Long> getCompanyGroupMemberListById(Context context, long currentUserId, long groupId) {
		Cursor cursor = null;
		try {
			List<Long> list = new ArrayList<Long>();
			Uri uri = UriHelper.getUri("company_group_user_tab", currentUserId);
			// The long is concatenated inside quotes, so groupId 7 gives Company_Group_ID = '7'.
			String selection = "Company_Group_ID" + " = " + "'" + groupId + "'";
			cursor = context.getContentResolver().query(uri, CompanyProjection.CompanyGroupUserProjection.SUMMARY_PROJECTION, selection, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()) {
					// 此处做判断是为了防止出现了group连接表里的用户
					// 但是联系人表里没有此人的情况
					CompanyUser user = getCompanyUserByContactId(context, 
						currentUserId, String.valueOf(cursor.getLong(1)));
					if (user != null) {
						// Column 1 of CompanyGroupUserProjection is read as the contact id here.
						// Ids are not de-duplicated, so a contact linked twice appears twice.
						list.add(cursor.getLong(1));
					}
					cursor.moveToNext();
				}
			} else {
				return null;
			}

			return list;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyGroupMemberListById failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Walks the link rows for contactId and collects the value in column 2, skipping values
	 * already in the list through list.contains. Each new value is kept only if
	 * getCompanyUserByContactId finds a contact row with that id. Returns null when no link rows
	 * match.
	 */
	public static List<Long> getCompanyGroupListById(Context context, long currentUserId, long contactId) {
		Cursor cursor = null;
		try {
			List<Long> list = new ArrayList<Long>();
			Uri uri = UriHelper.getUri("company_group_user_tab", currentUserId);
			String selection = "Company_Contact_ID" + " = " + "'" + contactId + "'";
			cursor = context.getContentResolver().query(uri, CompanyProjection.CompanyGroupUserProjection.SUMMARY_PROJECTION, selection, null, null);
			if (cursor != null && cursor.moveToFirst()){
				while (!cursor.isAfterLast()) {
					if (!list.contains(Long.valueOf(cursor.getLong(2)))) {
						CompanyUser user = getCompanyUserByContactId(context, 
								currentUserId, String.valueOf(cursor.getLong(2)));
						if (user != null)
							list.add(cursor.getLong(2));
					}
					cursor.moveToNext();
				}
			} else {
				return null;
			}
			return list;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyGroupListById failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
    /**
     * Returns rows of Company_Contact_Type 1 whose parent is parent_id, ordered by weight
     * ascending. For parent_id 3 the selection reads Company_Contact_Type = '1' AND
     * Company_Parent_ID = '3'. Returns null rather than an empty list when nothing matches.
     */
    public static List<CompanyUser> getCompanyGroupListByParentId(Context context, long currentUserId, long parent_id) {
        Cursor cursor = null;
        try {
            List<CompanyUser> list = new ArrayList<CompanyUser>();
            Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
            String selection = "Company_Contact_Type" + " = " + "'" + 1 + "'" + " AND " 
            		+ "Company_Parent_ID" + " = " + "'" + parent_id + "'";
            String orderBy = "Company_Contact_Weight" + " ASC";
            cursor = context.getContentResolver().query(uri, CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION, selection, null, orderBy);
            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast()) {
                    // getCompanyUserByCursor reads the current row without advancing, so this loop
                    // is the only place the cursor moves.
                    CompanyUser user = getCompanyUserByCursor(context, cursor);
                    if (user != null) {
                        list.add(user);
                    }
                    cursor.moveToNext();
                }
            } else {
                return null;
            }
            return list;
        } catch (Exception e) {
            MarketLog.e(TAG, "getCompanyGroupListByParentId failed, e : " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }
	
	/**
	 * Convenience overload that skips loading info rows.
	 */
	public static CompanyUser getCompanyUserByEasiioId (Context context, long currentUserId, String easiio_id) {
		return getCompanyUserByEasiioId(context, currentUserId, easiio_id, false);
	}
	
	/**
	 * Same flow as getCompanyUserByContactId, but matches on Company_Contact_User_ID and returns
	 * the first matching row, or null if none.
	 */
	public static CompanyUser getCompanyUserByEasiioId (Context context, long currentUserId, String easiio_id, boolean needContactInfo) {
		Cursor cursor = null;
		try {
            CompanyUser user = new CompanyUser();
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			String selection = "Company_Contact_User_ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(easiio_id));
			cursor = context.getContentResolver().query(uri, CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION, selection, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()){
				user.contact_id = cursor.getInt(2);
				user.parent_id = cursor.getInt(3);
				user.contact_type = cursor.getInt(1);
				user.contact_easiio_id = cursor.getString(5);
				user.display_name = cursor.getString(6);
				user.title = cursor.getString(7);
				user.department = cursor.getString(8);
				user.description = cursor.getString(10);
				user.group_ext = cursor.getString(11);
				user.group_phone = cursor.getString(12);
				user.head_image = cursor.getString(9);
				user.ext = cursor.getString(14);
				user.admin_id = cursor.getInt(15);
			} else {
				return null;
			}
			
			// Extract company user info
			if (!needContactInfo) return user;
            Uri uri_info = UriHelper.getUri("company_user_info_tab", currentUserId);
            // The info lookup uses the numeric contact id read from the found row, because info
            // rows are keyed by contact id rather than by the looked-up string id.
            String selection_info = "Contact_ID" + " = " + "'" + user.contact_id + "'";
            Cursor cursor_info = context.getContentResolver().query(uri_info, CompanyProjection.CompanyUserInfoProjection.SUMMARY_PROJECTION, selection_info, null, null);
            if (cursor_info != null && cursor_info.moveToFirst()){
                List<CompanyUserInfo> lstInfo = new ArrayList<CompanyUserInfo>();
                while (!cursor_info.isAfterLast()) {
                	CompanyUserInfo userInfo = new CompanyUserInfo();
                	userInfo.contact_id = cursor_info.getInt(1);
                	userInfo.contact_type = cursor_info.getInt(4);
                	userInfo.label = cursor_info.getString(2);
                	userInfo.content = cursor_info.getString(3);
                	lstInfo.add(userInfo);
                    cursor_info.moveToNext();
                }
                user.contact_info_list = lstInfo;
                cursor_info.close();
            } else {
            	if (cursor_info != null && !cursor_info.isClosed()) {
					cursor_info.close();
				}
            }
			return user;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByContactId failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Reads only display name, user id and head image. The other CompanyUser fields keep their
	 * initial values, so callers must not rely on them.
	 */
	public static CompanyUser getCompanyUserSyncInfoByEasiioId (Context context, long currentUserId, String easiio_id) {
		Cursor cursor = null;
		try {
            CompanyUser user = new CompanyUser();
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			String selection = "Company_Contact_User_ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(easiio_id));
			cursor = context.getContentResolver().query(uri,
			        new String[] {
		    		"Company_Contact_Display_Name",
		    		"Company_Contact_User_ID",
		    		"Company_Contact_Head_Image" }, selection, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()){
				// Indices here follow the inline projection above, not the shared summary
				// projection.
				user.display_name = cursor.getString(0);
				user.contact_easiio_id = cursor.getString(1);
				user.head_image = cursor.getString(2);
			} else {
				return null;
			}
			return user;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByContactId failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Reads only display name and user id for a contact id. Returns null when no row matches, the
	 * cursor is null, or an exception occurs.
	 */
	public static CompanyUser getCompanyUserSyncInfoByContactId (Context context, long currentUserId, long contact_id) {
		Cursor cursor = null;
		try {
            CompanyUser user = new CompanyUser();
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			String selection = "Company_Contact_ID" + " = " + "'" + contact_id + "'";
			cursor = context.getContentResolver().query(uri,
			        new String[] {
			                "Company_Contact_Display_Name",
		    		"Company_Contact_User_ID" }, selection, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()){
				user.display_name = cursor.getString(0);
				user.contact_easiio_id = cursor.getString(1);
			} else {
				return null;
			}
			return user;
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByContactId failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Returns true when no contact row exists for this user. It also returns true on a null cursor
	 * or an exception, so true does not distinguish an empty table from a failed query.
	 */
	public static boolean isCompanyUserEmpty(Context context, long currentUserId) {
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			cursor = context.getContentResolver().query(uri,
			        new String[] { "_id" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()){
				if (cursor.getCount() > 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "isCompanyUserEmpty failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * True only when a contact row has this Company_Contact_User_ID. A missing row, a null cursor
	 * and an exception all give false.
	 */
	public static boolean hasCompanyUserInDB(Context context, long currentUserId, String openfire_userId) {
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			String where = "Company_Contact_User_ID" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(openfire_userId));
			cursor = context.getContentResolver().query(uri,
			        new String[] { "_id" }, where, null, null);
			if (cursor != null && cursor.moveToFirst()){
				if (cursor.getCount() > 0) {
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserByContactId failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Finds a contact by an exact match of number against info-row text, then loads its light
	 * record by id. When several info rows share the number, the first row the provider returns
	 * decides the contact. A null or empty number returns null without querying.
	 */
	public static CompanyUser getCompanyUserSyncInfoByContactNumber(Context context, long currentUserId, String number) {
		if (TextUtils.isEmpty(number)) return null;
		CompanyUser user = null;
		int contact_id = -1;
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("company_user_info_tab", currentUserId);
			String where = "Contact_Text" + " = " + DatabaseUtils.sqlEscapeString(number);
			cursor = context.getContentResolver().query(uri,
			        new String[] { "Contact_ID" }, where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				contact_id = cursor.getInt(0);
				user = getCompanyUserSyncInfoByContactId(context, currentUserId, contact_id);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserSyncInfoByContactNumber failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * Convenience overload that skips loading info rows.
	 */
	public static CompanyUser getCompanyUserByContactNumber(Context context, long currentUserId, String number) {
		return getCompanyUserByContactNumber(context, currentUserId, number, false);
	}
	
	/**
	 * Same lookup as getCompanyUserSyncInfoByContactNumber, but it returns the full record through
	 * getCompanyUserByContactId. Returns null if the number or the contact row is not found.
	 */
	public static CompanyUser getCompanyUserByContactNumber(Context context, long currentUserId, String number, boolean needContactInfo) {
		if (TextUtils.isEmpty(number)) return null;
		CompanyUser user = null;
		int contact_id = -1;
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("company_user_info_tab", currentUserId);
			String where = "Contact_Text" + " = " + DatabaseUtils.sqlEscapeString(number);
			cursor = context.getContentResolver().query(uri,
			        new String[] { "Contact_ID" }, where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				contact_id = cursor.getInt(0);
				user = getCompanyUserByContactId(context, currentUserId, String.valueOf(contact_id), needContactInfo);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getCompanyUserSyncInfoByContactNumber failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return user;
	}

	/**
	 * Looks up the current user's own contact by passing their id as a string. For example, id
	 * 1005 is matched as Company_Contact_User_ID = '1005'. Returns that row's ext, or null when no
	 * row matches or an error occurs.
	 */
	public static String getMyExtNumber(Context context) {
		String extNumber = null;
		try {
			long currentUserId = EasiioProviderHelper.getCurrentUserId(context);
			CompanyUser user = getCompanyUserByEasiioId(context, currentUserId, String.valueOf(currentUserId));
			if (user != null)
				extNumber = user.ext;
		} catch (Exception e) {
			MarketLog.e(TAG, "getMyExtNumber failed, e : " + e.toString());
		}
		return extNumber;
	}
	
	/**
	 * True when at least one row of Company_Contact_Type 1 exists. It counts rows with getCount,
	 * so no cursor positioning is needed.
	 */
	public static boolean hasCompanyGroup(Context context, long currentUserId) {
		Cursor cursor = null;
		try {
			Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
			String where = "Company_Contact_Type" + " = " 
				+ "'" + 1 + "'";
			cursor = context.getContentResolver().query(uri,
			        new String[] { "_id" }, where, null, null);
			if (cursor == null) return false;
			if (cursor.getCount() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "hasCompanyGroup failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * True when some row of type 0 or 2 has Company_Contact_Group_ID '-1'. The selection reads
	 * Company_Contact_Type IN (0,2) AND Company_Contact_Group_ID = '-1'.
	 */
	public static boolean hasOtherContacts(Context context, long currentUserId) {
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.getUri("company_contact_tab", currentUserId);
            String where = "Company_Contact_Type" + " IN ("
            	+ 0 + ","
            	+ 2 + ") " +
            	"AND " + "Company_Contact_Group_ID" + " = '-1'";
            cursor = context.getContentResolver().query(uri,
                    new String[] { "_id" }, where, null, null);
            if (cursor == null) return false;
            if (cursor.getCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            MarketLog.e(TAG, "hasOtherContacts failed, e : " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }
}
