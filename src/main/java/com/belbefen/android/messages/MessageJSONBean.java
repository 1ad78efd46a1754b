/*
 * Plain mutable holder for the fields of one message record; every field is public and set
 * directly by the code that builds it, and toString renders a subset of them as text.
 */
package com.belbefen.android.messages;

public class MessageJSONBean {
	public long local_msg_id;
	
	public int msg_type;
	public long create_time;
	public String msg_content;
	public String file_name;
	public long file_size;
	public String image;
	public String head_image;
	public boolean is_group_conference;
	
	public String from_user_id;
	public String to_group_uuid;
	public String displayname;
	public String to_user_id;
	public String user_name;
	
	public int push_type;
	public String push_url;
	public String push_title;

	public String caller_number;
	public String from_uuid;
	public String device;
	public int bind_result;
	public String bind_uuid;
	
	public int missed_reason;
	
	public boolean is_group_chat;
	
	/**
	 * Leaves numeric fields at 0, booleans false and strings null until assigned.
	 */
	public MessageJSONBean() {
	}
	
	/**
	 * Only fields up to push_title are printed; caller_number through is_group_chat are left out.
	 * The first three pairs have no separator between them, so local_msg_id 5, msg_type 2 and
	 * create_time 100 print as "message:local_msg_id=5msg_type=2create_time=100, msg_content=...".
	 * Null strings print as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("message:")
		  .append("local_msg_id=")
		  .append(String.valueOf(this.local_msg_id))
		  .append("msg_type=")
		  .append(String.valueOf(this.msg_type))
		  .append("create_time=")
		  .append(String.valueOf(this.create_time))
		  .append(", msg_content=")
		  .append(this.msg_content)
		  .append(", file_name=")
		  .append(this.file_name)
		  .append(", file_size=")
		  .append(this.file_size)
		  .append(", image=")
		  .append(this.image)
		  .append(", head_image=")
		  .append(this.head_image)
		  .append(", is_group_conference=")
		  .append(String.valueOf(this.is_group_conference))
		  .append(", from_user_id=")
		  .append(String.valueOf(this.from_user_id))
		  .append(", to_group_uuid=")
		  .append(this.to_group_uuid)
		  .append(", displayname=")
		  .append(this.displayname)
		  .append(", to_user_id=")
		  .append(this.to_user_id)
		  .append(", user_name=")
		  .append(this.user_name)
		  .append(", push_type=")
		  .append(this.push_type)
		  .append(", url=")
		  .append(this.push_url)
		  .append(", push_title=")
		  .append(this.push_title);
		return sb.toString();
	}
}
