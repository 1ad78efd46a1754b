/*
 * Plain data holder for one contact phone number and its display details; callers set and read the
 * fields directly.
 */
package com.belbefen.android.contacts;

public class PhoneContact {
    public long phoneId;
    public long contactId;
    public String displayName;
    public String number;
    public int type;
    public String label;
    public String companyName;
    public long photoId;
}
