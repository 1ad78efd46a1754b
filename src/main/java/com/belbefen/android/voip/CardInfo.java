/*
 * Holds a contact's user id, display name, uuid and photo bitmap.
 */
package com.belbefen.android.voip;

import android.graphics.Bitmap;

public class CardInfo {
    public long contact_user_id;
    public String contact_display_name;
    public String contact_uuid;
    public Bitmap contact_photo;
}
