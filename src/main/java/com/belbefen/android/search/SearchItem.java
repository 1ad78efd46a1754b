/*
 * Plain data holder for one search result; type, one of the TYPE_ constants, tells
 * SearchItemLoader which avatar key to use: head_image for company and friend items, photo_id for
 * local contacts, and is_company choosing between the two for message, VoIP call and voicemail
 * items.
 */
package com.belbefen.android.search;

public class SearchItem {
    public static final int TYPE_COMPANY_CONTACTS = 0;
    public static final int TYPE_COMPANY_NUMBER = 1;
    public static final int TYPE_LOCAL_CONTACTS = 2;
    public static final int TYPE_LOCAL_NUMBER = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_CONFERENCE = 5;
    public static final int TYPE_GROUP_CHAT = 6;
    public static final int TYPE_VOIP_CALL = 7;
    public static final int TYPE_VOICE_MAIL = 8;
    public static final int TYPE_EASIIO_FRIENDS = 9;

    //base data
    public int type;
    public String contact;
    public String name;
    public long photo_id;
    public String head_image;
    public long id;
    public String contact_key;

    public String spell_all;
    public String spell_first;
    public String spell_first_space;
    public String t9_all;
    public String t9_first;
    public String[] t9_array;
    public int status;
    public String content;
    /**
     * For company and friend types, sub_type 2 makes SearchItemLoader show a devices icon, and
     * sub_type 1 makes it show a group-cards placeholder when no avatar is found.
     */
    public int sub_type;
    public int sub_type1;
    public int is_company;
}
