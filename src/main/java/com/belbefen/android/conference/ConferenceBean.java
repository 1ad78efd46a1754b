/*
 * Holds the settings of one conference and lets Android pass it between components as a
 * Parcelable. The settings cover the host, the ids and names, the access codes, the dial-in
 * number, the group, the type, the password, the recurrence and a group-chat flag. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order, because a parcel is read
 * back by position.
 */
package com.belbefen.android.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ConferenceBean implements Parcelable {
    public String host_user_id;
    public String host_user_name;
    public String conf_id;
    public String conf_name;
    public String server_conf_name;
    public String host_access;
    public String guest_access;
    public String dialin_number;
    public String group_uuid;
    public String type;
    public String password;
    public int recurring;
    /**
     * member_list is neither written to the parcel nor printed, so a bean rebuilt by CREATOR has
     * it null.
     */
    public List<ConferenceMember> member_list;
    public boolean is_group_chat;
    
    /**
     * Builds a one-line debug string of every scalar field; member_list is left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ConferenceBean:").append(", host_user_id=").append(host_user_id)
                .append(", host_user_name=").append(host_user_name)
                .append(", conf_id=").append(conf_id)
                .append(", conf_name=").append(conf_name)
                .append(", server_conf_name=").append(server_conf_name)
                .append(", host_access=").append(host_access)
                .append(", guest_access=").append(guest_access)
                .append(", dialin_number=").append(dialin_number)
                .append(", group_uuid=").append(group_uuid)
                .append(", type=").append(type)
                .append(", password=").append(password)
                .append(", recurring=").append(recurring)
                .append(", is_group_chat=").append(is_group_chat);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes eleven strings, then recurring, then the flag. createFromParcel reads them in
        // this exact order, so a new field must be added at the same place in both methods.
        dest.writeString(host_user_id);
        dest.writeString(host_user_name);
        dest.writeString(conf_id);
        dest.writeString(conf_name);
        dest.writeString(server_conf_name);
        dest.writeString(host_access);
        dest.writeString(guest_access);
        dest.writeString(dialin_number);
        dest.writeString(group_uuid);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeInt(recurring);
        // The boolean is written as an int: true writes 1 and false writes 0.
        dest.writeInt(is_group_chat ? 1 : 0);
    }
    
    public static final Parcelable.Creator<ConferenceBean> CREATOR = new Creator<ConferenceBean>() {

        @Override
        public ConferenceBean createFromParcel(Parcel source) {
            ConferenceBean c = new ConferenceBean();
            c.host_user_id = source.readString();
            c.host_user_name = source.readString();
            c.conf_id = source.readString();
            c.conf_name = source.readString();
            c.server_conf_name = source.readString();
            c.host_access = source.readString();
            c.guest_access = source.readString();
            c.dialin_number = source.readString();
            c.group_uuid = source.readString();
            c.type = source.readString();
            c.password = source.readString();
            c.recurring = source.readInt();
            // Only 1 reads back as true; any other int gives false.
            c.is_group_chat = (source.readInt() == 1);
            return c;
        }

        @Override
        public ConferenceBean[] newArray(int size) {
            return new ConferenceBean[size];
        }
        
    };

}
