/*
 * Pairs a member's easiio_id with an action string; the four constants name adding, removing, and
 * talking start and stop.
 */
package com.belbefen.android.conference;

public class ConferenceMemberAction
{
    public final static String ADD_MEMBER = "add-member";
    
    public final static String DEL_MEMBER = "del-member";
    
    public final static String START_TALKING = "start-talking";
    
    public final static String STOP_TALKING = "stop-talking";
    
    public String member_easiio_id;
    
    public String member_action;
}
