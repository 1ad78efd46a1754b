/*
 * Holds one blacklisted number with its display name and creation time.
 */
package com.belbefen.android.settings.blacklist;

public class BlacklistBean {
	public String black_number;
	public String display_name;
	public String create_time;
}
