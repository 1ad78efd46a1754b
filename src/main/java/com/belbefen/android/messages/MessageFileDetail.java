/*
 * Groups MessageFileBean lists by owner (user, group and organisation), alongside a list of group
 * ids and names.
 */
package com.belbefen.android.messages;

import java.util.List;

public class MessageFileDetail {
    public List<MessageFileBean> user_file_list;
    public List<MessageFileBean> group_file_list;
    public List<GROUP> group_list;

    public static class GROUP {
        public int group_id;
        public String group_name;
    }

    public List<MessageFileBean> org_file_list;

}
