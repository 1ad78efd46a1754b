/*
 * Mutable record tying a dialed number to its contact details and flags; it has no logic beyond
 * toString.
 */
package com.belbefen.android.contacts;

public class ContactBinding  {
	public String originalNumber;
	
	public long phoneId;
	public long contact_id;

	public String phoneNumber;
	public String phoneNumberTag;
	public String displayName;
	public String headImage;
	
	public boolean hasContact;
	public boolean isPersonalContact;
	
	public boolean isValid;
	
	public long photoId;
	
	public String easiioId;
	public boolean isCompany;
	public int friend_type;
	
	@Override
	public String toString() {
		// Prints only the raw number, which may be null.
		return originalNumber;
	}
}
