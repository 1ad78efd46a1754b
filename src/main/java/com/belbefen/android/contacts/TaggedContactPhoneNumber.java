/*
 * Data holder for one tagged contact phone number, listed and acted on by PhoneSelectorDialog,
 * which requires numberTag to be non-null.
 */
package com.belbefen.android.contacts;

public class TaggedContactPhoneNumber {

    public long id;
    public long phone_id;
    public long contact_id;
    public String lookup_key;
    public String displayName;
    public boolean isDefault;
    public boolean isVoIP;
    
    public String originalNumber;
    public String toUUID;
    public String numberTag;
}
