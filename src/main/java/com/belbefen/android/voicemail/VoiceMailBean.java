/*
 * Plain holder for one voicemail row, filled either from the server JSON or from a database cursor
 * and then written back to the database; toString prints every field for logging.
 */
package com.belbefen.android.voicemail;

public class VoiceMailBean {
	public long voice_id;
	public long voice_org_id;
	public long voice_user_id;
	public String caller_number;
	public String caller_name;
	public String caller_head;
	public String called_number;
	public String voice_file;
	/**
	 * 1 means read and 0 means unread, as parsed from mark_read and queried when checking for
	 * unread mail.
	 */
	public int read_state;
	public long duration;
	public String create_time;
	
	public long photo_id;
	/**
	 * True when the caller was found in the app's own user lists; it is stored inverted in
	 * Is_Company_Contact.
	 */
	public boolean is_company;
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("VoiceMailBean: ").append("voice_id = ").append(voice_id)
		.append(", voice_org_id = ").append(voice_org_id).append(", voice_user_id = ").append(voice_user_id)
		.append(", caller_number = ").append(caller_number).append(", caller_name = ").append(caller_name)
		.append(", caller_head = ").append(caller_head).append(", called_number = ").append(called_number)
		.append(", voice_file = ").append(voice_file).append(", read_state = ").append(read_state)
		.append(", duration = ").append(duration).append(", create_time = ").append(create_time)
		.append(", is_company = ").append(is_company).append(", photo_id = ").append(photo_id);
		return buffer.toString();
	}
}
