/*
 * Carries one conference participant's contact, presence and role data in public mutable fields,
 * and is Parcelable so it can travel in Intents and Bundles. Parceling keeps only the contact type
 * and id, so every other field comes back null, zero or false after a round trip.
 */
package com.belbefen.android.conference;

import android.os.Parcel;
import android.os.Parcelable;

public class ConferenceMember implements Parcelable
{
    public final static int TYPE_COMPANY = 0;
    public final static int TYPE_NATIVE = 1;
    public final static int TYPE_UNKNOWN = 2;
    public final static int TYPE_EASIIO_FRIEND = 3;
    public final static int TYPE_MYSELF = 4;
    
    public String easiio_id;
    public String display_name;
    public int state;
    public long photo_id;
    public boolean is_host_user;
    public String phone_number;
    public String email;
    public String group_id;
    public String head_image;
    
    /*only these two fields are written to a Parcel*/
    public int contact_type;
    public long contact_id;
    
    public ConferenceMember()
    {
        
    }
    
    /**
     * Sets just the two fields that survive parceling; the rest keep their defaults.
     */
    public ConferenceMember(int type, long id)
    {
        this.contact_type = type;
        this.contact_id = id;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(contact_type);
        dest.writeLong(contact_id);
    }
    
    public static final Parcelable.Creator<ConferenceMember> CREATOR = new Parcelable.Creator<ConferenceMember>()
    {
        @Override
        public ConferenceMember createFromParcel(Parcel source)
        {
            ConferenceMember member = new ConferenceMember();
            // The read order must match writeToParcel, int then long; swapping them would misread
            // the bytes.
            member.contact_type = source.readInt();
            member.contact_id = source.readLong();
            
            return member;
        }

        @Override
        public ConferenceMember[] newArray(int size)
        {
            return new ConferenceMember[size];
        }
    };
}
