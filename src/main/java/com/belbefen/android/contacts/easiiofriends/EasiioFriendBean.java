/*
 * Plain data holder for one friend row, read from and written to the friends table by the DAO and
 * the list screen.
 */
package com.belbefen.android.contacts.easiiofriends;

public class EasiioFriendBean {
	
	public long id;
	public String local_number;
	public String easiio_id;
	public String display_name;
	public String head_image;
	public long photo_id;
	public int type;
	public long local_contact_id;
	public String t9_all;
	public String t9_first;
	public String sort_key;
	
	public String t9;
	
	public int status;
}
