/*
 * Parses the server's friends-list reply into FriendBean objects and enriches each from local data
 * for the current user. The company directory (CompanyDAO) is checked first, then the Easiio
 * friends table (EasiioFriendsDAO). friend_type records which source matched: 0 for a company
 * user, 1 for an Easiio friend, 2 when neither matched. The string constants are the JSON keys
 * read from each friend entry.
 */
package com.belbefen.android.contacts.friends;

import android.content.Context;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsJsonUtils {

    private static final String TAG = "[EASIIOPBX]FriendsJsonUtils";

    public static final String FRIEND_NAME = "friend_name";
    public static final String FRIEND_ORG_ID = "friend_org_id";
    public static final String FRIEND_ORG_NAME = "friend_org_name";
    public static final String FRIEND_EASIIO_ID = "friend_easiio_id";

    public static final String FRIEND_USER_ID = "friend_user_id";

    public  static final String REQUEST_STATUS = "request_status";

    /**
     * Returns null when the status is not "ok" or anything throws, and an empty list when
     * "friends" is missing or empty.
     */
    public static List<FriendBean> getFriendsList(Context context, String response) {
        try {
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            List<FriendBean> friendList = new ArrayList<FriendBean>();
            JSONArray jsonArray = null;
            JSONObject jsonObjectInfo = new JSONObject(response).getJSONObject("response");
            if(jsonObjectInfo.getString("status").equals("ok")) {
                if(jsonObjectInfo.has("friends")) {
                    jsonArray = jsonObjectInfo.getJSONArray("friends");
                }
                if(jsonArray != null && jsonArray.length() > 0) {
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        FriendBean friendBean = new FriendBean();
                        friendBean.friend_type = 2;
                        // Missing fields fall back to "" for strings, -1 for the org and user IDs,
                        // and 0 for request_status.
                        friendBean.friend_easiio_id = jsonObject.has(FRIEND_EASIIO_ID) ? jsonObject.getString(FRIEND_EASIIO_ID) : "";
                        friendBean.friend_name = jsonObject.has(FRIEND_NAME) ? jsonObject.getString(FRIEND_NAME) : "";
                        friendBean.friend_org_id = jsonObject.has(FRIEND_ORG_ID) ? jsonObject.getInt(FRIEND_ORG_ID) : -1;
                        friendBean.friend_user_id = jsonObject.has(FRIEND_USER_ID) ? jsonObject.getInt(FRIEND_USER_ID) : -1;
                        friendBean.friend_org_name = jsonObject.has(FRIEND_ORG_NAME) ? jsonObject.getString(FRIEND_ORG_NAME) : "";
                        friendBean.request_status = jsonObject.has(REQUEST_STATUS) ? jsonObject.getInt(REQUEST_STATUS) : 0;
                        // A company match replaces the server's name with the directory name and
                        // fills in extension and head image; such a friend ends with type 0.
                        CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(context, userId, friendBean.friend_easiio_id);
                        if(companyUser != null) {
                            friendBean.friend_name = companyUser.display_name;
                            friendBean.friend_ext_number = companyUser.ext;
                            friendBean.friend_head_image = companyUser.head_image;
                            friendBean.friend_type = 0;
                        } else {
                            // Checked only when no company user matched. With no match here
                            // either, the bean keeps type 2, the server's name, and null extension
                            // and head image.
                            EasiioFriendBean easiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(context, userId, friendBean.friend_easiio_id);
                            if(easiioFriendBean != null) {
                                friendBean.friend_name = easiioFriendBean.display_name;
                                friendBean.friend_ext_number = "";
                                friendBean.friend_head_image = easiioFriendBean.head_image;
                                friendBean.friend_type = 1;
                            }
                        }

                        friendList.add(friendBean);
                    }

                    return friendList;
                }
                return friendList;
            }
        } catch (Exception ex) {
            MarketLog.e(TAG, "getFriendsList failed, ex : " + ex.getMessage());
        }
        return null;
    }
}
