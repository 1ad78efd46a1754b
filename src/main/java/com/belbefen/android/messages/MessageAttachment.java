/*
 * Holds one message attachment: a type code, names and paths, and optional File and Bitmap forms
 * of its content.
 */
package com.belbefen.android.messages;

import android.graphics.Bitmap;

import java.io.File;

public class MessageAttachment {
    public int type;
    public String file_name;
    public String file_path;
    public File file;
    public File voice_file;
    public Bitmap bitmap_file;
    public String encrypt_file_path;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Attachment:");
        sb.append("type=").append(type);
        sb.append(", file_name=").append(file_name);
        sb.append(", file_path=").append(file_path);
        sb.append(", encrypt_file_path=").append(encrypt_file_path);
        return sb.toString();
    }

}
