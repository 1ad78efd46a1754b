/*
 * Holds the details of one call and carries them between processes as a Parcelable. writeToParcel
 * and readFromParcel must keep the same field order and types, because a Parcel stores no field
 * names. CREATOR rebuilds an object through the private Parcel constructor. mLock guards the
 * ringer setters, both parcel methods and toString; the other accessors work on the fields without
 * it. getNumberFromURI is a standalone helper that cuts the user part out of a URI string.
 */
package com.lanvazo.android.sip.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CallInfo implements Parcelable
{
	private int    call_id;
	private String call_state;
	
	private String partner_contact;
	private String partner_uuid;
	private String partner_name;
	private String call_domain;
	/**
	 * Has no accessor; it is set only from a parcel and appears in toString.
	 */
	private boolean is_call_bizcard;
	
	private long create_time;
	private long accept_time;
	
	private boolean is_incoming;
	private boolean is_hold;
	/**
	 * Neither written nor read by the parcel methods, so an object rebuilt from a parcel has it
	 * false.
	 */
	private boolean is_reject;
	private boolean is_alive;
	
	private Object mLock = new Object();
	
	/**
	 * Stays -1 until a setter or a parcel supplies a value; these two fields are parceled but not
	 * shown by toString.
	 */
	private int m_ringer_mode = -1;
	private int m_ringer_volume = -1;
	
	/**
	 * An int rather than a boolean, copied through the parcel unchanged.
	 */
	private int has_video;
	
	private String header_name;
	private String header_value;
	private boolean with_header;
	
	private int camera_index;
	private boolean video_enable;
	
	private CallInfo( Parcel in )
	{	readFromParcel( in );
	}
	
	/**
	 * Takes the text between the first ':' and the first '@'; for example, "s:12@h" gives indexes
	 * 1 and 4 and returns "12". Without a colon before '@', as in "12@h" or "a@b:c", everything
	 * before '@' is kept, giving "12" and "a". Without '@', as in "s:12", everything after the
	 * colon is kept, giving "12". Null comes back as null, and a string with neither character
	 * comes back unchanged.
	 */
	public static String getNumberFromURI( String uri )
	{	
		if ( uri != null )
		{
			int index_start = uri.indexOf( ":" );
			int index_end = uri.indexOf( "@" );
			
			if ( index_end >= 0 )
			{
				if ( index_start >= 0 && index_start < index_end )
					uri = uri.substring( index_start + 1, index_end );
				else
					uri = uri.substring( 0 , index_end );
			}
			else
			{
				if ( index_start >= 0 )
					uri = uri.substring( index_start + 1 );
			}
		}
		
		return uri;
	}
	
	public CallInfo()
	{
	}
	
	public int getCallId()
	{
		return call_id;
	}
	
	public void setCallId( int nCallId )
	{
		call_id = nCallId;
	}
	
	public long getCreateTime()
	{
		return create_time;
	}
	
	public void setCreateTime( long nStartTime )
	{
		create_time = nStartTime;
	}

	public long getAcceptTime()
	{
		return accept_time;
	}
	
	public void setAcceptTime( long nAcceptTime )
	{
		accept_time = nAcceptTime;
	}
	
	public boolean isHold()
	{
		return is_hold;
	}
	
	public void setHold( boolean bHold )
	{
		is_hold = bHold;
	}
	
	public boolean isReject()
	{
		return is_reject;
	}
	
	public void setReject( boolean bReject )
	{
		is_reject = bReject;
	}
	
	public String getCallState()
	{
		return call_state;
	}
	
	public void setCallState( String strState )
	{
		call_state = strState;
	}
	
	public String getPartnerName()
	{
		return partner_name;
	}
	
	public void setPartnerName( String strPartnerName )
	{
		partner_name = strPartnerName;
	}
	
	public String getPartnerContact()
	{
		return partner_contact;
	}
	
	public void setPartnerContact( String strPartnerContact )
	{
		partner_contact = strPartnerContact;
	}
	
	public String getPartnerUUID()
	{
		return partner_uuid;
	}
	
	public void setPartnerUUID( String strPartnerUUID )
	{
		partner_uuid = strPartnerUUID;
	}
	
	public String getCallDomain()
	{
		return call_domain;
	}
	
	public void setCallDomain( String strDomain )
	{
		call_domain = strDomain;
	}
	
	public boolean isAlive()
	{
		return is_alive;
	}
	
	public void setAlive( boolean bAlive )
	{
		is_alive = bAlive;
	}
	
	public boolean isIncoming()
	{
		return is_incoming;
	}

	public void setHasVideo( int bVideo )
	{
		has_video = bVideo;
	}
	
	public int hasVideo( )
	{
		return has_video;
	}
	
	public void setIncoming( boolean bIncoming )
	{
		is_incoming = bIncoming;
	}
	
	public void setHeaderName( String strHeader )
	{
		header_name = strHeader;
	}
	
	public String getHeaderName( )
	{
		return header_name;
	}
	
	public void setHeaderValue( String strValue )
	{
		header_value = strValue;
	}
	
	public String getHeaderValue( )
	{
		return header_value;
	}
	
	public void setWithHeader( boolean bWith)
	{
		with_header = bWith;
	}
	
	public boolean withHeader( )
	{
		return with_header;
	}
	
	public void setCameraIndex( int nCamIndex )
	{
		camera_index = nCamIndex;
	}
	
	public int getCameraIndex( )
	{
		return camera_index;
	}
	
	public void setVideoEnable( boolean bVideo )
	{
		video_enable = bVideo;
	}
	
	public boolean isVideoEnable( )
	{
		return video_enable;
	}
	
	public void setRingerMode( int nMode )
	{
		synchronized( mLock )
		{
			m_ringer_mode = nMode;
		}
	}
	
	public void setRingerVolume( int nMode )
	{
		synchronized( mLock )
		{
			m_ringer_volume = nMode;
		}
	}
	
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Booleans travel as ints, and
	 * only 1 reads back as true.
	 */
	public void readFromParcel( Parcel in )
	{
		synchronized( mLock )
		{
			call_id = in.readInt();
			
			call_state = in.readString();
			
			partner_contact = in.readString();
			partner_uuid = in.readString();
			partner_name = in.readString();
			
			call_domain = in.readString();
			is_call_bizcard = in.readInt() == 1;
			
			create_time = in.readLong();
			accept_time = in.readLong();
			is_incoming = in.readInt() == 1;
			is_hold = in.readInt() == 1;
			is_alive = in.readInt() == 1;
			
			m_ringer_mode =  in.readInt();
			m_ringer_volume = in.readInt();
			
			has_video = in.readInt();
			
			header_name = in.readString();
			header_value = in.readString();
			with_header = in.readInt() == 1;
			
			camera_index = in.readInt();
			
			video_enable = in.readInt() == 1;
		}
	}
	
	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel( Parcel dest, int flags )
	{
		synchronized( mLock )
		{
			dest.writeInt( call_id );
			
			dest.writeString( call_state );
			
			dest.writeString( partner_contact );
			dest.writeString( partner_uuid );
			dest.writeString( partner_name );
			
			dest.writeString( call_domain );
			// Booleans go out as 1 or 0 to match the == 1 tests in readFromParcel.
			dest.writeInt( is_call_bizcard ? 1 : 0 );

			dest.writeLong( create_time );
			dest.writeLong( accept_time );
			dest.writeInt( is_incoming ? 1 : 0 );
			dest.writeInt( is_hold ? 1 : 0 );
			dest.writeInt( is_alive ? 1 : 0 );
			
			dest.writeInt( m_ringer_mode );
			dest.writeInt( m_ringer_volume );
			
			dest.writeInt( has_video );
			
			dest.writeString( header_name );
			dest.writeString( header_value );
			dest.writeInt( with_header ? 1 : 0 );

			dest.writeInt( camera_index );

			dest.writeInt( video_enable ? 1 : 0 );
		}
	}
	
	/**
	 * Lists identity, times, partner, state and flags; the header, camera, video_enable and ringer
	 * fields are left out.
	 */
	public String toString()
	{
		synchronized( mLock )
		{
			StringBuffer strBuff = new StringBuffer();
			
			strBuff.append( "call_id=" ).append( String.valueOf( call_id ) ).append( ", " );
			strBuff.append( "create_time=" ).append( String.valueOf( create_time ) ).append( ", " );
			strBuff.append( "accept_time=" ).append( String.valueOf( accept_time ) ).append( ", " );
			strBuff.append( "partner_contact=" ).append( partner_contact ).append( ", " );
			strBuff.append( "partner_uuid=" ).append( partner_uuid ).append( ", " );
			strBuff.append( "partner_name=" ).append( partner_name ).append( ", " );
			strBuff.append( "is_call_bizcard=" ).append( is_call_bizcard ).append( ", " );
			strBuff.append( "call_state=" ).append( call_state ).append( ", " );
			strBuff.append( "is_hold=" ).append( is_hold ).append( ", " );
			strBuff.append( "is_alive=" ).append( is_alive ).append( ", " );
			strBuff.append( "is_incoming=" ).append( is_incoming ).append( ", " );
			strBuff.append( "has_video=" ).append( has_video );
			
			return strBuff.toString();
		}
	}
	
	/**
	 * The Parcel framework uses this to rebuild objects, and newArray only allocates an array of
	 * nulls.
	 */
	public static final Parcelable.Creator<CallInfo> CREATOR = new Parcelable.Creator<CallInfo>()
	{ 
		public CallInfo createFromParcel( Parcel in )
		{	return new CallInfo( in );
		}
		
		public CallInfo[] newArray( int size ) 
		{ 
			return new CallInfo[size]; 
		} 
	}; 
}
