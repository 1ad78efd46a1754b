/*
 * A plain mutable record for one friend, filled from server JSON or from a friend_user_table row,
 * and written to that table by FriendsDAO.
 */
package com.belbefen.android.contacts.friends;

public class FriendBean {
    public int friend_type;
    public String friend_name;
    public int friend_org_id;
    public String friend_org_name;
    public String friend_easiio_id;

    public int friend_user_id;
    public String friend_ext_number;
    public String friend_head_image;

    public int status;

    public int request_status;
}
