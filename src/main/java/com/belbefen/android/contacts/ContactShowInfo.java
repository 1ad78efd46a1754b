/*
 * Flat record for one contact row, mixing directory fields (department, admin flag, extension,
 * title) with phone-book fields (contact_id, photo_id, favorite, sort_key); it has no behavior.
 */
package com.belbefen.android.contacts;

public class ContactShowInfo{
	public String user_id;
	public String display_name;
	public int parent_id;
	public int contact_type;
	public String contact_department;
	public boolean is_admin;
	public String bizcard_id;
	public String avatar;
	public boolean is_easiio_friend;
	public String ext;
	public long id;
	public long contact_id;
	public String contact_label;
	public String contact_title;
	public String contact_content;
	public long photo_id;
	public boolean is_favorite;
	public String sort_key;
}
