/*
 * Paging metadata for one page of server voicemails; custom_offset is not filled by the parser and
 * not printed by toString.
 */
package com.belbefen.android.voicemail;

public class VoicePage {
	public int count;
	public int offset;
	public int pagesize;
	public long total;
	
	public int custom_offset;
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("VoicePage: ").append("count = ").append(count)
		.append(", offset = ").append(offset).append(", pagesize = ").append(pagesize)
		.append(", total = ").append(total);
		return buffer.toString();
	}
}
