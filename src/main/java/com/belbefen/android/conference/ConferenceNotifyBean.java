/*
 * Carries one conference notification: a conference name, a member id and a name/value pair, where
 * the name "action" pairs with the add, remove, start-talking and stop-talking values below.
 */
package com.belbefen.android.conference;

public class ConferenceNotifyBean {
    public String confname;
    public long member;
    public String name;
    public String value;

    public static final String NOTIFY_NAME_ACTION = "action";
    public static final String NOTIFY_VALUE_ADD_MEMBER = "add-member";
    public static final String NOTIFY_VALUE_REMOVE_MEMBER = "del-member";
    public static final String NOTIFY_VALUE_START_TALKING = "start-talking";
    public static final String NOTIFY_VALUE_STOP_TALKING = "stop-talking";
}
