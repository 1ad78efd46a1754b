/*
 * Plain holder for a phone contact's name, photo id and organization fields.
 */
package com.belbefen.android.contacts;

public class ContactInfo {
	public long contactId;
	public String displayName;
	public String companyName;
	public String department;
	public String jobTitle;
	public long photoId;
}
