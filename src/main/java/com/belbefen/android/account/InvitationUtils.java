/*
 * Helpers for organization invitations: one parses a server JSON reply into InvitationBean
 * objects, and two send control messages to a user. Each sender builds a MessageJSONBean with only
 * a message type set, turns it into JSON with MessageJSONUtils, and passes it to
 * MessageAPI.sendMessage. The message id is the current time in milliseconds. No state is shared
 * between the methods.
 */
package com.belbefen.android.account;

import android.content.Context;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.MessageAPI;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationUtils {
	
	private static final String TAG = "[EASIIOPBX]InvitationUtils" ;
	
	/**
	 * Returns a list only when response.status is "ok", response.code is 1 and results holds at
	 * least one item. Otherwise it returns null: on another status or code, on an empty results
	 * array, or on any parse error. If one item lacks a field, the whole call yields null, not a
	 * partial list.
	 */
	public static List<InvitationBean> getInvitationListByResponse (String response)
	{
		
		JSONObject jsonobj ;
		try
		{
			List<InvitationBean> list = new ArrayList<InvitationBean>();
			JSONObject total_response_json_obj = new JSONObject(response);
			JSONObject response_json_obj = total_response_json_obj.getJSONObject("response") ;
			String response_status = response_json_obj.getString("status") ;
			int response_code = response_json_obj.getInt("code") ;
			if (response_status.equals("ok") && response_code == 1)
			{
				JSONArray result_array = response_json_obj.getJSONArray("results");
				if (result_array != null && result_array.length() > 0 )
				{
					for (int i = 0 ; i <  result_array.length() ; i++)
					{
						jsonobj = result_array.getJSONObject(i);
						InvitationBean invite_bean = new InvitationBean();
						// The server key "id" maps to invitation_id; the other keys match the
						// field names.
						invite_bean.invitation_id = jsonobj.getInt("id");
						invite_bean.org_id = jsonobj.getInt("org_id");
						invite_bean.org_name = jsonobj.getString("org_name");
						invite_bean.from_easiio_id = jsonobj.getString("from_easiio_id");
						invite_bean.from_user_name = jsonobj.getString("from_user_name") ;
						invite_bean.invite_date = jsonobj.getString("invite_date");
						list.add(invite_bean);
					}
					return list ;
				}
			}
		}catch (Exception ex)
		{
			MarketLog.e(TAG, "getInvitationListByResponse failed, ex : " + ex.toString());
			
		}
		return null ;
	}
	public static void startToSendInviteMessage(Context context , String easiio_id)
	{
			try{
				// The same timestamp goes into the JSON content and into the send call, so both
				// carry one id.
				long contact_msgid = System.currentTimeMillis();
				MessageJSONBean msgBean = new MessageJSONBean() ;
				// invite-to-company message type
				msgBean.msg_type = 21 ;
				String content_json = MessageJSONUtils.createMessageJSON(contact_msgid, msgBean);
				MessageAPI.sendMessage(context, easiio_id, 
						content_json, contact_msgid, null);
			}catch (Exception ex)
			{
				// Failures are only printed; the caller gets no signal.
				ex.printStackTrace();
			}
	}
	public static void startToSendRemoveFromOrgMessage(Context context , String easiio_id)
	{
			try{
				long contact_msgid = System.currentTimeMillis();
				MessageJSONBean msgBean = new MessageJSONBean() ;
				// remove-from-company message type
				msgBean.msg_type = 22 ;
				String content_json = MessageJSONUtils.createMessageJSON(contact_msgid, msgBean);
				// The null last argument matches the invite sender.
				MessageAPI.sendMessage(context, easiio_id, 
						content_json, contact_msgid, null);
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}

}
