/*
 * Plain data holder for one message. It covers read and message state, the other party's ids and
 * display data, push fields, content, and attachment details. All fields are public and set
 * directly by callers.
 */
package com.belbefen.android.messages;

public class MessageBean {

    public long _id;

    public int has_read;
    public int message_state;
    public long create_time;

    public String opposite_userid;
    public String opposite_uuid;

    public String opposite_name;
    public String opposite_avatar;
    public long photoId;

    public String user_name;
    
    public String result;
    public String result_code;
    public int push_type;
    public String push_url;
    public String push_title;

    public int message_type;
    public String message_content;

    public String attach_name;
    public long attach_size;
    public int is_company_contact;
    public long local_msg_id;
    
    public String image;
    
    public int voip_call_type;
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("message:");
        sb.append(", has_read=").append(String.valueOf(has_read));
        sb.append(", message_state=").append(String.valueOf(message_state));
        sb.append(", create_time=").append(String.valueOf(create_time));
        sb.append(", opposite_userid=").append(opposite_userid);
        sb.append(", opposite_uuid=").append(opposite_uuid);
        sb.append(", opposite_name=").append(opposite_name);
        sb.append(", opposite_avatar=").append(opposite_avatar);
        sb.append(", message_content=").append(message_content);
        sb.append(", result=").append(result);
        sb.append(", result_code=").append(result_code);
        sb.append(", push_type=").append(push_type);
        sb.append(", push_url=").append(push_url);
        sb.append(", push_title=").append(push_title);
        return sb.toString();
    }
    
}
