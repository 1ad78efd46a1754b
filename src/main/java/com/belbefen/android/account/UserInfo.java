/*
 * Flat model of the signed-in user's account, profile and permission flags, kept as public fields
 * with no checks.
 */
package com.belbefen.android.account;

public class UserInfo {

	/**
	 * Set by the one-argument constructor; the empty constructor leaves it 0.
	 */
	public int login_status;
	public long user_id;
	public String user_name;
	public String user_display_name ;
	public String user_password;
	public String refresh_token;
	public String access_token;
	public String user_head_image;
	public String mobile;
	public String phone;
	public long contact_id;
	public String ext;
	public int org_id;
	/**
	 * Separate from mobile and phone.
	 */
	public String easiio_phone ;//easiio手机号码
	public int register_flag;
	public String splash_screen_bg; //开屏图片url地址
	public int is_online ;
	public int free_org_flag ;
	public int manager_level ; //用户在组织中的管理级别
	public int ims_cfwd_onffline ;
	public int ims_share_status;
	public int dev_bind; // device bindation
	public int svp3300_bind;
	public int dnd_status;
	public int pstn_auth;
	public int easiio_pstn_auth;
	public int fax_auth;
	public int call_center_auth;
	public int company_type;
	public int conference_auth;
	
	public UserInfo(){}
	public UserInfo(int status){
		login_status = status;
	}
	
	/**
	 * Prints only a subset of fields; the display name, contact fields and all flag and auth
	 * fields are left out.
	 */
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("UserInfo : ").
			append(" login_status=").append(String.valueOf(login_status)).
			append(", user_id=").append(String.valueOf(user_id)).
			append(", user_name=").append(user_name).
			append(", refresh_token=").append(refresh_token).
			append(", access_token=").append(access_token).
			append(", user_head_image=").append(user_head_image).
			append(", ext = ").append(ext).
			append(", easiio_phone = ").append(easiio_phone);
		return stringBuilder.toString();	
	}
}
