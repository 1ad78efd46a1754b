/*
 * Describes a file that can be listed or downloaded in messaging, with constants for its kind, its
 * server ownership and its type. It implements Parcelable so it can be passed between Android
 * components, but only seven fields cross the Parcel.
 */
package com.belbefen.android.messages;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageFileBean implements Parcelable {
    
    /**
     * Values for file_kind. DownloadFilesTask decrypts FILE_KIND_LOCAL files and fetches any other
     * kind directly from file_path.
     */
    public static final int FILE_KIND_SERVER = 0;
    public static final int FILE_KIND_LOCAL = 1;
    
    /**
     * Values for server_file_kind, named for org, group and user ownership.
     */
    public static final int SERVER_FILE_KIND_ORG = 0;
    public static final int SERVER_FILE_KIND_GROUP = 1;
    public static final int SERVER_FILE_KIND_USER = 2;
    
    public static final int FILE_TYPE_TXT = 0;
    public static final int FILE_TYPE_PDF = 1;
    public static final int FILE_TYPE_DOC = 2;
    public static final int FILE_TYPE_PPT = 3;
    public static final int FILE_TYPE_EXCEL = 4;
    public static final int FILE_TYPE_VOICE = 5;
    public static final int FILE_TYPE_VIDEO = 6;
    public static final int FILE_TYPE_IMAGE = 7;
    public static final int FILE_TYPE_APK = 8;
    public static final int FILE_TYPE_ZIP = 9;

    /**
     * These negative codes sit outside the 0..9 range of the named file types above.
     */
    public static final int FILE_TYPE_FOLDER = -2;
    public static final int FILE_TYPE_BACK = -3;
    public static final int FILE_TYPE_OTHER = -1;

    public int id;
    public int org_id;

    public int group_id;

    public int user_id;

    public String file_user_id;

    public String file_server_name;

    public String description;

    public int file_kind; // local or server file

    public int server_file_kind; // org group user

    public String file_type;
    public int file_type_int;

    public String name;

    public String file_name;

    public String file_path;

    public String file_size;

    public String update_time;

    public String group_name;

    public MessageFileBean() {

    }

    public static final Parcelable.Creator<MessageFileBean> CREATOR = new Parcelable.Creator<MessageFileBean>() {

        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other misreads every later field. Fields that are not written, such as id,
        // file_user_id, file_server_name and name, come back as 0 or null.
        public MessageFileBean createFromParcel(Parcel source) {
            MessageFileBean messageFile = new MessageFileBean();
            messageFile.file_kind = source.readInt();
            messageFile.server_file_kind = source.readInt();
            messageFile.file_type_int = source.readInt();
            messageFile.file_type = source.readString();
            messageFile.file_name = source.readString();
            messageFile.file_path = source.readString();
            messageFile.file_size = source.readString();
            return messageFile;
        }

        @Override
        public MessageFileBean[] newArray(int size) {
         
            return new MessageFileBean[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with createFromParcel.
        dest.writeInt(file_kind);
        dest.writeInt(server_file_kind);
        dest.writeInt(file_type_int);
        dest.writeString(file_type);
        dest.writeString(file_name);
        dest.writeString(file_path);
        dest.writeString(file_size);
    }

}
