/*
 * Holds one conference chat message as read from a cursor row: its sender, content, attachment,
 * state, type and timestamp. ConferenceChatAdapter picks the row layout from chat_state and
 * chat_type.
 */
package com.belbefen.android.conference;

public class ConferenceChatBean {
    public long _id;
    public String group_uuid;
    public String easiio_id;
    public String display_name;
    public String chat_content;
    public String chat_attachment;
    public long chat_attachment_size;
    public long chat_local_id;
    public int chat_state;
    public int chat_type;
    public long update_time;
    public String head_image;
    public int is_group_chat;
    public int has_read;
    
    /**
     * The debug string leaves out chat_attachment_size, head_image, is_group_chat and has_read.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("GroupChatBean : ").append("_id=").append(String.valueOf(_id))
                .append(", group_uuid=").append(group_uuid)
                .append(", easiio_id=").append(easiio_id)
                .append(", display_name=").append(display_name)
                .append(", chat_content=").append(chat_content)
                .append(", chat_attachment=").append(chat_attachment)
                .append(", chat_local_id=").append(String.valueOf(chat_local_id))
                .append(", chat_state=").append(String.valueOf(chat_state))
                .append(", chat_type=").append(String.valueOf(chat_type))
                .append(", update_time=").append(String.valueOf(update_time));
        return sb.toString();
    }
}
