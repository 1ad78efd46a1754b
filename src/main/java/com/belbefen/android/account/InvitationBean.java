/*
 * Plain data holder for one organization invitation, filled by the invitation parser.
 */
package com.belbefen.android.account;

public class InvitationBean {
	public int invitation_id ;
	public int org_id ;
	public String org_name ;
	public String from_easiio_id ;
	public String from_user_name ;
	public String invite_date ;
}
