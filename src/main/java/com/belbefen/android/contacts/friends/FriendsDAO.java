/*
 * Reads and writes the current user's friends through the ContentResolver on "friend_user_table".
 * Reads and deletes use a URI scoped by user ID, and every inserted row carries a UserId column.
 * saveFriends replaces the whole set by clearing and then bulk inserting, while addFriend first
 * calls isFriend so that an Easiio ID is not stored twice. Each method catches exceptions, logs
 * them through MarketLog and reports failure as false, null or an empty collection instead of
 * throwing. Each written row gets Friend_Sort_Key, the pinyin of the display name, which the
 * FriendsProjection sort order uses.
 */
package com.belbefen.android.contacts.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class FriendsDAO {

	private static final String TAG = "[EASIIOPBX]FriendDAO";

    /**
     * Set all easiio friends for current user
     */
    public static boolean saveFriends(Context context, List<FriendBean> friends) {

        // A null list returns false and leaves the table alone. An empty list still clears the
        // user's rows and returns whether that clear succeeded.
        if(friends != null) {
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            // Old rows are deleted first, so the insert replaces the set instead of merging into
            // it. If the clear fails, nothing is inserted.
            boolean success = clearFriends(context, userId);
            if (friends.size() == 0) {
                return success;
            }
            if (success) {
                try {
                    Uri uri = UriHelper.getUri("friend_user_table");
                    ContentValues[] values = new ContentValues[friends.size()];
                    for (int i = 0; i < friends.size(); i++) {
                        FriendBean friend = friends.get(i);
                        values[i] = new ContentValues();
                        values[i].put("UserId", userId);
                        values[i].put("Friend_Type", friend.friend_type);
                        // The Friend_Contact_ID column stores the bean's friend_user_id.
                        values[i].put("Friend_Contact_ID", friend.friend_user_id);
                        values[i].put("Friend_Display_Name", friend.friend_name);
                        values[i].put("Friend_Easiio_ID", friend.friend_easiio_id);
                        values[i].put("Friend_Ext_Number", friend.friend_ext_number);
                        values[i].put("Friend_Head_Image", friend.friend_head_image);
                        values[i].put("Friend_Org_ID", friend.friend_org_id);
                        values[i].put("Friend_Org_Name", friend.friend_org_name);
                        values[i].put("Friend_Request_Status", friend.request_status);
                        String easiioFriendSortKey = PinYinUtils.getPinYin(friend.friend_name);
                        values[i].put("Friend_Sort_Key", easiioFriendSortKey);
                    }

                    // The count of inserted rows is ignored, so true only means bulkInsert did not
                    // throw.
                    context.getContentResolver().bulkInsert(uri, values);
                    return true;
                } catch (Exception ex) {
                    MarketLog.e(TAG, "saveFriends failed, ex : " + ex.toString());
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes every row under the user-scoped URI. True means the delete did not throw, even when
     * no rows were removed.
     */
    public static boolean clearFriends(Context context, long userId) {
        try {
            Uri uri = UriHelper.getUri("friend_user_table", userId);
            context.getContentResolver().delete(uri, null, null);
            return true;
        } catch (Exception ex) {
            MarketLog.e(TAG, "clearFriends failed, ex : " + ex.getMessage());
        }

        return false;
    }

    /**
     * Maps Friend_Contact_ID to display name. Rows sharing a contact ID keep the name read last,
     * and on error the map holds what was read so far, so it is never null.
     */
    public static Map<Long, String> getFriendsContactIdMap(Context context, long userId) {
        Map<Long, String> friendsMap = new HashMap<Long, String>();
        Cursor cursor = null;
        try {
        	Uri uri = UriHelper.getUri("friend_user_table", userId);
            cursor = context.getContentResolver().query(uri,
                    new String[] { "Friend_Contact_ID",
                    "Friend_Display_Name"},
                    null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    friendsMap.put(cursor.getLong(0), cursor.getString(1));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            MarketLog.e(TAG, "getFriendsContactIdMap failed, ex : " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return friendsMap;
    }

    /**
     * Collects the _ID of each of the user's rows; an error leaves the list partly filled or
     * empty.
     */
    public static List<Long> getFriendsIdList(Context context, long userId) {
        List<Long> friendsIdList = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.getUri("friend_user_table", userId);
            cursor = context.getContentResolver().query(uri,
                    new String[] { BaseColumns._ID },
                    null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    friendsIdList.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            MarketLog.e(TAG, "getFriendsIdList failed, ex : " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return friendsIdList;
    }

    /**
     * True only when at least one row matches easiioId. A null cursor or an exception gives false.
     * String.valueOf turns a null ID into the text "null".
     */
    public static boolean isFriend(Context context, long userId, String easiioId) {
        Cursor cursor = null;
        boolean result = false;
        try {
            Uri uri = UriHelper.getUri("friend_user_table", userId);
            String where = "Friend_Easiio_ID = ?";
            cursor = context.getContentResolver().query(uri,
            		new String[] { BaseColumns._ID }, where, new String[] { String.valueOf(easiioId) }, null);
            if(cursor == null) {
            	return false;
            }

            if(cursor.getCount() > 0) {
            	return true;
            }

        } catch (Exception ex) {
            MarketLog.e(TAG, "isFriend failed, ex : " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A null friend returns false. A friend whose Easiio ID is already stored returns true without
     * writing, so that row is not updated. A fresh insert succeeds when the resolver returns a
     * non-null row URI.
     */
    public static boolean addFriend(Context context, long userId, FriendBean friend) {
    	boolean result = false;
        try {
        	if(friend != null) {
        		if(isFriend(context, userId, friend.friend_easiio_id)) {
        			return true;
        		} else {
        			Uri uri = UriHelper.getUri("friend_user_table");

                    ContentValues value = new ContentValues();
                    value.put("UserId", userId);
                    value.put("Friend_Type", friend.friend_type);
                    value.put("Friend_Contact_ID", friend.friend_user_id);
                    value.put("Friend_Display_Name", friend.friend_name);
                    value.put("Friend_Easiio_ID", friend.friend_easiio_id);
                    value.put("Friend_Ext_Number", friend.friend_ext_number);
                    value.put("Friend_Head_Image", friend.friend_head_image);
                    value.put("Friend_Org_ID", friend.friend_org_id);
                    value.put("Friend_Org_Name", friend.friend_org_name);
                    value.put("Friend_Request_Status", friend.request_status);
                    String easiioFriendSortKey = PinYinUtils.getPinYin(friend.friend_name);
                    value.put("Friend_Sort_Key", easiioFriendSortKey);

                    Uri returnUri = context.getContentResolver().insert(uri, value);
                    if(returnUri == null) {
                        return false;
                    } else {
                        return true;
                    }
        		}
        	}
        } catch (Exception ex) {
            MarketLog.e(TAG, "addFriend failed, ex : " + ex.getMessage());
        }

        return result;
    }

    /**
     * A null or empty ID returns false without querying. True only when at least one row was
     * deleted, and every row with that ID is removed.
     */
    public static boolean removeFriend(Context context, long userId, String easiioId) {
        boolean result = false;
        if(!TextUtils.isEmpty(easiioId)) {
            try {
                Uri uri = UriHelper.getUri("friend_user_table", userId);
                String where = "Friend_Easiio_ID = ?";
                int count = context.getContentResolver().delete(uri, where, new String[] { easiioId });
                if(count > 0) {
                    result = true;
                }
            } catch (Exception ex) {
                MarketLog.e(TAG, "removeFriend failed, ex : " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Reads only the first matching row and returns null when none matches, the cursor is null or
     * an exception occurs. friend_user_id and request_status are not read and stay 0.
     */
    public static FriendBean getFriendBeanByEasiioId(Context context, long userId, String easiioId) {
        Cursor cursor = null;
        FriendBean result = null;
        try {
            Uri uri = UriHelper.getUri("friend_user_table", userId);
            String where = "Friend_Easiio_ID = ?";
            cursor = context.getContentResolver().query(uri,
                    FriendsProjection.SUMMARY_PROJECTION, where, new String[] { String.valueOf(easiioId) }, null);
            if(cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            result = new FriendBean();

            result.friend_type = cursor.getInt(FriendsProjection.FRIEND_TYPE_INDEX);
            result.friend_easiio_id = cursor.getString(FriendsProjection.FRIEND_EASIIO_ID_INDEX);
            result.friend_name = cursor.getString(FriendsProjection.FRIEND_DISPLAY_NAME_INDEX);
            result.friend_ext_number = cursor.getString(FriendsProjection.FRIEND_EXT_NUMBER_INDEX);
            result.friend_head_image = cursor.getString(FriendsProjection.FRIEND_HEAD_IMAGE_INDEX);
            result.friend_org_id = cursor.getInt(FriendsProjection.FRIEND_ORG_ID_INDEX);
            result.friend_org_name = cursor.getString(FriendsProjection.FRIEND_ORG_NAME_INDEX);
            return result;
        } catch (Exception ex) {
            MarketLog.e(TAG, "getFriendBeanByEasiioId failed, ex : " + ex.getMessage());
            return null;
        } finally {
            // Runs on the early returns as well, so the cursor is closed on every path.
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
