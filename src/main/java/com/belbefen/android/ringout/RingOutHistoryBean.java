/*
 * Plain data holder for one call-history row, read by RingOutHistoryAdapter; type picks the row's
 * icon and text there, and isVoipCall decides which update method replaces it. toString is for
 * logging and leaves out _id and photoId.
 */
package com.belbefen.android.ringout;

public class RingOutHistoryBean {
    public long _id;
    public boolean isVoipCall;
    public String number;
    public String name;
    public long photoId;
    public String image;
    public long date;
    public int type;
    public long duration;
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ringout history:").append("isVoipCall=").append(String.valueOf(isVoipCall))
            .append(", number=").append(String.valueOf(number)).append(", name=").append(String.valueOf(name))
            .append(", image=").append(String.valueOf(image)).append(", type=").append(String.valueOf(type))
            .append(", date=").append(String.valueOf(date)).append(", duration=").append(String.valueOf(duration));
        return sb.toString();
    }
}
