/*
 * Holds a contact's display name, source and target uuids, and target user id for messaging.
 */
package com.belbefen.android.messages;

public class MessageContact {
    public String displayName;
    public String from_uuid;
    public String to_uuid;

    public String to_user_id;

    /**
     * Overrides Object.toString without the annotation; to_user_id is not printed.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MessageContact : ");
        sb.append("displayName=").append(displayName);
        sb.append(", from_uuid=").append(from_uuid);
        sb.append(", to_uuid=").append(to_uuid);
        return sb.toString();
    }
}
