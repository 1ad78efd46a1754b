/*
 * Holds one history record's column values as public fields, filled from a cursor row and shown by
 * the adapter.
 */
package com.belbefen.android.history;

public class HistoryBean {
	public long _id;
	public int type;
	public long create_time;
	public long start_time;
	public long end_time;
	public String partner_head;
	public String partner_contact;
	public String partner_name;
	public int is_company_contact;
	public String call_id;
	public long photoId;
    
	/**
	 * The text leaves out _id, partner_head, is_company_contact and photoId.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("history:").append("type="+String.valueOf(type))
		  .append(", create_time="+String.valueOf(create_time))
		  .append(", start_time="+String.valueOf(start_time))
		  .append(", end_time="+String.valueOf(end_time))
		  .append(", partner_contact="+partner_contact)
		  .append(", partner_name="+partner_name)
		  .append(", call_id="+call_id);
		return buffer.toString();
	}
}
