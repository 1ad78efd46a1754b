/*
 * Carries one text message between processes as four public string fields: remote contact, local
 * contact, MIME type and body. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them, or values land in the wrong fields. CREATOR uses that constructor, so
 * both sides stay in step.
 */
package com.lanvazo.android.sip.service;

import android.os.Parcel;
import android.os.Parcelable;

public class EasiioMessage implements Parcelable{
	public String remote_contact;
	public String local_contact;
	public String mime_type;
	public String message_body;
	
	public EasiioMessage() {
		super();
	}
	
	public EasiioMessage(Parcel pl){
		remote_contact = pl.readString();
		local_contact = pl.readString();
		mime_type = pl.readString();
		message_body = pl.readString();
	}
	
	@Override
	public String toString(){
		return "EasiioMessage:remote_contact="+remote_contact+", local_contact"+ local_contact + ", mime_type="+ mime_type+", message_body="+ message_body;
	}
	
	public String getRemoteContact(){
		return remote_contact;
        }

        public String getLocalContact(){
                return local_contact;
        }

	public String getMimeType(){
		return mime_type;
	}

	public String getMessageBody(){
		return message_body;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so there are no special contents to
		// report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(remote_contact);
		dest.writeString(local_contact);
		dest.writeString(mime_type);
		dest.writeString(message_body);
	}
	public static final Creator<EasiioMessage> CREATOR = new Creator<EasiioMessage>() {  
        @Override  
        public EasiioMessage createFromParcel(Parcel source) {  
            return new EasiioMessage(source);  
        }  
  
        @Override  
        public EasiioMessage[] newArray(int size) {  
            return new EasiioMessage[size];  
        }  
    };
}
