/*
 * Plain holder for a contact's web address with its display name and tag.
 */
package com.belbefen.android.contacts;

public class URLContact {
    public String display_name;
    public String url_address;
    public String url_tag;
}
