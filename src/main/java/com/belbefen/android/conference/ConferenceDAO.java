/*
 * Stores and reads conference records, their member lists and their chat messages through the
 * app's content provider. Every query is scoped to a user id, taken either from
 * EasiioProviderHelper.getCurrentUserId or from the caller. Conferences and members are matched on
 * Group_UUID and chats on Group_ID, and deleteEntireConference relies on that shared value to
 * remove all three kinds of row. Incoming messages enter through saveReceivedConferenceChat, which
 * resolves the sender's name, stores the chat, triggers a server sync when the conference is
 * unknown and refreshes notifications. Member presence lives in the State column:
 * updateConfMemberState calls initConfMemberState to drop State 1 rows and zero the rest, then
 * marks listed users 2 or adds them as 1.
 */
package com.belbefen.android.conference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.EasiioMessage;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class ConferenceDAO {
    
    public static final String TAG = "[EASIIO]ConferenceDAO";

    /**
     * Upserts a conference by Group_UUID. It first updates through the user-scoped URI and only
     * inserts through the plain table URI when no row matched. Create_Time is set to the current
     * time on both paths, so an update also overwrites the earlier creation time. A null bean only
     * logs and returns.
     */
    public static void saveConference(Context context, ConferenceBean bean){
        if(bean==null){
            MarketLog.e(TAG, "saveConference failed, bean is null.");
            return;
        }
        
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri tab_uri = UriHelper.getUri("comference_tab", userId);
            // The insert path uses this URI without a user id, so the UserId value put below is
            // what ties a newly inserted row to the current user.
            Uri common_tab_uri = UriHelper.getUri("comference_tab");
            ContentValues value = new ContentValues();
            value.put("UserId", userId);
            
            value.put("Conf_ID",bean.conf_id);
            value.put("Conf_Name",bean.conf_name);
            value.put("Create_Time",System.currentTimeMillis());
            value.put("Dialin_Number",bean.dialin_number);
            value.put("Easiio_ID",bean.host_user_id);
            value.put("Group_UUID",bean.group_uuid);
            value.put("Guest_Access",bean.guest_access);
            value.put("Host_Access",bean.host_access);
            value.put("Password",bean.password);
            value.put("Recurring",bean.recurring);
            value.put("Server_Conf_Name",bean.server_conf_name);
            value.put("Type",bean.type);
            
            // Stored as an integer flag so readers can compare against 1, as
            // getConferenceByGroupUUID does.
            value.put("Is_Group_Chat", bean.is_group_chat? 1:0);
            
            String where = "Group_UUID = ?";
            // String.valueOf turns a null group_uuid into the text "null", which then becomes the
            // match value.
            String[] whereArgs = {String.valueOf(bean.group_uuid)};
            
            // The update result decides the path: a row count of zero or less means no conference
            // with this Group_UUID exists yet for the user.
            int rows = context.getContentResolver().update(tab_uri, value, where, whereArgs);
            if(rows<=0){
                context.getContentResolver().insert(common_tab_uri, value);
            }
        }catch(Exception e){
            MarketLog.e(TAG, "saveConference failed, e : " + e.toString());
        }
    }
    
    /**
     * Returns true when at least one conference row for the current user carries this Group_UUID.
     * Empty input, a null cursor or any exception yields false.
     */
    public static boolean isConferenceExist(Context context,String groupUUID){
        if(TextUtils.isEmpty(groupUUID)){
            MarketLog.e(TAG, "isConferenceExist failed, groupUUID is null.");
            return false;
        }
        
        Cursor cursor = null;
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri = UriHelper.getUri("comference_tab", userId);
            String where = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(groupUUID)};
            String[] columns = {"_id"};
            cursor = context.getContentResolver().query(uri, columns, where, whereArgs, null);
            // moveToFirst only succeeds on a non-empty cursor, so inside this branch the count
            // check is always true.
            if(null!=cursor && cursor.moveToFirst()){
                return (cursor.getCount() > 0);
            }
            
        }catch(Exception e){
            MarketLog.e(TAG,"isConferenceExist failed, e : "+e.toString());
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }
    
    /**
     * Builds a bean from the first matching row, or returns null for empty input, no match or an
     * error. Fields are read by column position in ConferenceProjection.SUMMARY_PROJECTION, so any
     * reordering of that projection must be mirrored here. Positions 0 and 12 are not read.
     */
    public static ConferenceBean getConferenceByGroupUUID(Context context,String groupUUID){
        if(TextUtils.isEmpty(groupUUID)){
            MarketLog.e(TAG, "getConferenceByGroupUUID failed, groupUUID is null.");
            return null;
        }
        
        Cursor cursor = null;
        try{
            ConferenceBean bean = new ConferenceBean();
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri = UriHelper.getUri("comference_tab", userId);
            String where = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(groupUUID)};
            cursor = context.getContentResolver().query(uri, ConferenceProjection.SUMMARY_PROJECTION, where, whereArgs, null);
            if(null!=cursor && cursor.moveToFirst()){
                bean.group_uuid = cursor.getString(1);
                bean.conf_id = cursor.getString(6);
                bean.conf_name = cursor.getString(7);
                bean.dialin_number = cursor.getString(3);
                bean.guest_access = cursor.getString(5);
                bean.host_access = cursor.getString(4);
                bean.host_user_id = cursor.getString(2);
                bean.password = cursor.getString(8);
                bean.recurring = cursor.getInt(9);
                bean.server_conf_name = cursor.getString(10);
                bean.type = cursor.getString(11);
                // Any stored value other than 1 reads back as false.
                bean.is_group_chat = (cursor.getInt(13)==1);
                return bean;
            }
        }catch(Exception e){
            MarketLog.e(TAG,"getConferenceByGroupUUID failed, e : "+e.toString());
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return null;
    }
    
    /**
     * Replaces the member list of a group: existing members for the current user are deleted
     * first, then the new list is bulk inserted. A null or empty list, or an empty groupId,
     * returns before the delete, so such a call never clears an existing list.
     */
    public static void saveConferenceMemberList(Context context,String groupId,List<ConferenceMember> memberList){
        if((null==memberList || memberList.size() <= 0) || TextUtils.isEmpty(groupId)){
            MarketLog.e(TAG, "saveConferenceMemberList failed, memberList is null.");
            return;
        }
        
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            
            // Clearing before inserting keeps rows from piling up as duplicates when the same
            // group is saved again.
            clearConferenceMember(context, groupId, userId);
            
            Uri uri = UriHelper.getUri("conference_member_tab");
            
            ContentValues[] values = new ContentValues[memberList.size()];
            for(int i=0;i<memberList.size();i++){
                ConferenceMember member = memberList.get(i);
                values[i] = new ContentValues();
                values[i].put("UserId", userId);
                values[i].put("Easiio_ID", member.easiio_id);
                values[i].put("Diaplay_Name", member.display_name);
                values[i].put("Group_UUID", groupId);
                values[i].put("Phone_Number", member.phone_number);
                values[i].put("Email", member.email);
                // Every saved member starts at State 0; updateConfMemberState and
                // addOtherOnlineMember later write 2 or 1.
                values[i].put("State", 0);
            }
            
            context.getContentResolver().bulkInsert(uri, values);
        }catch(Exception e){
            MarketLog.e(TAG, "saveConferenceMemberList failed, e : " + e.toString());
        }
    }
    
    /**
     * Deletes every member row of the group for the given user; errors are logged and not passed
     * on.
     */
    public static void clearConferenceMember(Context context,String groupId,long userId){
        try{
            Uri uri = UriHelper.getUri("conference_member_tab", userId);
            String where = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(groupId)};
            context.getContentResolver().delete(uri, where, whereArgs);
        }catch(Exception e){
            MarketLog.e(TAG, "clearConferenceMember failed, e : " + e.toString());
        }
    }
    
    /**
     * Descending State puts rows with State 2 first, then 1, then 0, matching the values written
     * by updateConfMemberState, addOtherOnlineMember and saveConferenceMemberList.
     */
    public static final String CONFERENCE_MEMBER_SORT_ORDER = "State DESC ";
    
    /**
     * Returns the group's members with the host at index 0 and the rest in State DESC order. It
     * returns null when the bean is null, no rows match or the query throws. Rows are read by
     * position in MEMBER_SUMMARY_PROJECTION. A null host_user_id makes the equals call throw,
     * which the catch turns into a null result.
     */
    public static List<ConferenceMember> getConferenceMemberList(Context context,ConferenceBean bean){
        if(null==bean){
            return null;
        }
        
        Cursor cursor = null;
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri_member = UriHelper.getUri("conference_member_tab", userId);
            String where_member = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(bean.group_uuid)};
            
            cursor = context.getContentResolver().query(uri_member, ConferenceProjection.MEMBER_SUMMARY_PROJECTION, where_member, whereArgs, CONFERENCE_MEMBER_SORT_ORDER);
            if(null!=cursor && cursor.moveToFirst()){
                List<ConferenceMember> memberList = new ArrayList<ConferenceMember>();
                ConferenceMember hostUserMember = null;
                while(!cursor.isAfterLast()){
                    ConferenceMember member = new ConferenceMember();
                    member.group_id = cursor.getString(1);
                    member.easiio_id = cursor.getString(2);
                    member.display_name = cursor.getString(3);
                    member.phone_number = cursor.getString(4);
                    member.email = cursor.getString(5);
                    member.state = cursor.getInt(6);
                    member.is_host_user = false;
                    
                    // The host row is copied instead of added so it can be put at the front after
                    // the loop. If several rows match the host id, only the last one is kept and
                    // the earlier ones are dropped.
                    if(bean.host_user_id.equals(member.easiio_id)){
                        hostUserMember = new ConferenceMember();
                        hostUserMember.group_id = member.group_id;
                        hostUserMember.easiio_id = member.easiio_id;
                        hostUserMember.display_name = member.display_name;
                        hostUserMember.phone_number = member.phone_number;
                        hostUserMember.email = member.email;
                        hostUserMember.state = member.state;
                        hostUserMember.is_host_user = true;
                    }else{
                        memberList.add(member);
                    }
                    
                    cursor.moveToNext();
                }
                
                // the host is always placed first
                if(null!=hostUserMember){
                    memberList.add(0, hostUserMember);
                }
                // Because moveToFirst guaranteed at least one row, this list is never empty. A
                // group holding only the host yields a one-element list.
                return memberList;
            }
        }catch(Exception e){
            MarketLog.e(TAG,"getConferenceMemberList failed, e : "+e.toString());
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return null;
    }
    
    /**
     * Runs the same query and column mapping as getConferenceMemberList, but filters host rows out
     * instead of moving them to the front, and does not set is_host_user. A group whose only
     * member is the host therefore gives an empty list rather than null.
     */
    public static List<ConferenceMember> getOtherConferenceMemberList(Context context,ConferenceBean bean){
        if(null==bean){
            return null;
        }
        
        Cursor cursor = null;
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri_member = UriHelper.getUri("conference_member_tab", userId);
            String where_member = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(bean.group_uuid)};
            
            cursor = context.getContentResolver().query(uri_member, ConferenceProjection.MEMBER_SUMMARY_PROJECTION, where_member, whereArgs, CONFERENCE_MEMBER_SORT_ORDER);
            if(null!=cursor && cursor.moveToFirst()){
                List<ConferenceMember> memberList = new ArrayList<ConferenceMember>();
                while(!cursor.isAfterLast()){
                    ConferenceMember member = new ConferenceMember();
                    member.group_id = cursor.getString(1);
                    member.easiio_id = cursor.getString(2);
                    member.display_name = cursor.getString(3);
                    member.phone_number = cursor.getString(4);
                    member.email = cursor.getString(5);
                    member.state = cursor.getInt(6);
                    
                    if(!bean.host_user_id.equals(member.easiio_id)){
                        memberList.add(member);
                    }
                    
                    cursor.moveToNext();
                }
                
                return memberList;
            }
        }catch(Exception e){
            MarketLog.e(TAG,"getOtherConferenceMemberList failed, e : "+e.toString());
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return null;
    }
    
    /**
     * Returns a live cursor over all chats of a group, newest Update_Time first. The caller owns
     * it and must close it. Null comes back when the query throws.
     */
    public static Cursor getConferenceChatCursor(Context context,long userId,String groupId){
        try {
            Uri uri = UriHelper.getUri("conference_chats_tab", userId);
            
            String where = "Group_ID = ?";
            String[] whereArgs = {String.valueOf(groupId)};
            String orderBy = "Update_Time DESC ";
            Cursor cursor = context.getContentResolver().query(uri, ConferenceProjection.CHATS_SUMMARY_PROJECTION, where, whereArgs, orderBy);
            
            return cursor;
        }catch (Exception e){
            MarketLog.e(TAG,"get conference chat cursor failed : "+e.toString());
        }
        
        return null;
    }
    
    /**
     * Maps the current row by column position in CHATS_SUMMARY_PROJECTION without moving the
     * cursor, so the caller must position it first. Has_Read and Is_Group_Chat are not read back,
     * so those bean fields are not set here.
     */
    public static ConferenceChatBean readConferenceChatBeanByCursor(Cursor cursor){
    	ConferenceChatBean bean = new ConferenceChatBean();
    	bean._id = cursor.getLong(0);
    	bean.group_uuid = cursor.getString(1);
    	bean.easiio_id = cursor.getString(2);
    	bean.display_name = cursor.getString(3);
    	bean.head_image = cursor.getString(4);
    	bean.chat_attachment = cursor.getString(6);
    	bean.chat_attachment_size = cursor.getLong(7);
    	// Content sits at position 5, before the attachment columns at 6 and 7, even though it is
    	// assigned after them.
    	bean.chat_content = cursor.getString(5);
    	bean.chat_local_id = cursor.getLong(8);
    	bean.chat_state = cursor.getInt(9);
    	bean.chat_type = cursor.getInt(10);
    	bean.update_time = cursor.getLong(11);
    	return bean;
    }
    
    /**
     * Inserts one chat row through the plain chats URI and returns true once insert returns,
     * whatever Uri it gives back. The finally block refreshes the group's time in MessagesDAO on
     * success and on failure alike, as long as the bean is not null.
     */
    public static boolean saveConferenceChat(Context context,ConferenceChatBean bean,long user_id){
    	try{
        	Uri uri = UriHelper.getUri("conference_chats_tab");
        	
        	ContentValues value = new ContentValues();
            value.put("UserId", user_id);
        	value.put("Group_ID",bean.group_uuid);
        	value.put("Easiio_ID", bean.easiio_id);
        	value.put("Display_Name", bean.display_name);
        	value.put("Head_Image", bean.head_image);
        	value.put("Chat_Content", bean.chat_content);
        	value.put("Chat_Attachment", bean.chat_attachment);
        	value.put("Chat_Attachment_Size", bean.chat_attachment_size);
        	value.put("Chat_State", bean.chat_state);
        	value.put("Chat_Type", bean.chat_type);
        	value.put("Chat_Local_ID", bean.chat_local_id);
        	value.put("Update_Time", bean.update_time);
            value.put("Has_Read", bean.has_read);
            value.put("Is_Group_Chat", bean.is_group_chat);
        	context.getContentResolver().insert(uri, value);
        	return true;
    	}catch(Exception e){
    		MarketLog.e(TAG,"save conference chat failed : "+e.toString());
    	}finally{
    	    // A null bean makes the put calls throw inside the try, so this guard stops the
    	    // finally block from throwing a second time.
    	    if(null!=bean){
                MessagesDAO.updateGroupOrConferenceTime(context, bean.group_uuid);
            }
    	}
    	
    	return false;
    }
    
    /**
     * Returns a cursor over the newest chats of a group that pass the state and type filter, or
     * null on error; the caller closes it. The count is taken first so that older rows can be
     * skipped by offset.
     */
    public static Cursor getConferenceChatContentCursor(Context context,long user_id,String groupId,int limit){
        int offset = 0;
        int count = getConferneceChatContentCount(context,user_id,groupId);
        // When more rows exist than requested, the window starts count-limit rows in. With count
        // 50 and limit 20, offset becomes 30 and limit is raised to 50 before both go to
        // getLimitedOrderBy. With count 12 and limit 20, offset stays 0 and limit stays 20.
        if(count > limit){
            offset = count-limit;
            limit = count;
        }
        
        try{
            Uri uri = UriHelper.getMessageUri("query_conference_chat_content");
            // This filter must stay identical to the one in getConferneceChatContentCount.
            // Otherwise the offset is computed over a different set of rows than this cursor
            // returns.
            String where = "Group_ID = ? AND " +
                    "Chat_State <> '0' AND " +
                    "Chat_Type IN ("+
                    String.valueOf(10)+","+
                    String.valueOf(11)+","+
                    String.valueOf(0)+","+
                    String.valueOf(1)+","+
                    " " +String.valueOf(3)+","+
                    " " +String.valueOf(2)+")";
            String[] whereArgs = {String.valueOf(groupId)};
            
            String orderBy = EasiioProviderHelper.getLimitedOrderBy(offset, limit);
            
            Cursor cursor = context.getContentResolver().query(uri, ConferenceProjection.CHATS_SUMMARY_PROJECTION, where, whereArgs, orderBy);
            return cursor;
        }catch (Exception e){
            DevLog.e(TAG,"getConferenceChatContentCursor() failed : "+e.toString());
        }
        
        return null;
    }
    
    /**
     * Counts chat rows of the group whose Chat_State differs from '0' and whose Chat_Type is in
     * the listed set. It returns 0 for no rows, a null cursor or an error.
     */
    public static int getConferneceChatContentCount(Context context,long user_id,String groupId){
    	Cursor cursor = null;
    	try{
    		Uri uri = UriHelper.getUri("conference_chats_tab", user_id);
    		String where = "Group_ID = ? AND " +
                    "Chat_State <> '0' AND " +
                    "Chat_Type IN ("+
                    String.valueOf(10)+","+
                    String.valueOf(11)+","+
                    String.valueOf(0)+","+
                    String.valueOf(1)+","+
                    " " +String.valueOf(3)+","+
                    " " +String.valueOf(2)+")";
            String[] whereArgs = {String.valueOf(groupId)};
			String[] columns = {"_id"};
			
			// Only _id is projected because only the row count is used.
			cursor = context.getContentResolver().query(uri, columns, where, whereArgs, null);
			if(null!=cursor && cursor.moveToFirst()){
				return cursor.getCount();
			}
    	}catch (Exception e) {
			DevLog.e(TAG,"getConferneceChatContentCount error : "+e.toString());
		}finally{
			if(null!=cursor && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}
    	
		return 0;
    }
    
    /**
     * Sets Chat_State on every chat row whose Chat_Local_ID equals local_id and returns the number
     * of rows changed, or 0 when the update throws.
     */
    public static int updateConferenceChatState(Context context,int state,long user_id,long local_id){
    	try{
        	Uri uri = UriHelper.getUri("conference_chats_tab", user_id);
        	// The id is appended straight into the selection; as a long it can only contribute
        	// digits and a minus sign.
        	String where = "Chat_Local_ID = '" + local_id + "'";
        	
        	ContentValues value = new ContentValues();
        	value.put("Chat_State", state);
        	
        	return context.getContentResolver().update(uri, value, where, null);
    	}catch(Exception e){
    		DevLog.e(TAG,"updateConferenceChatState error : "+e.toString());
    	}
    	
    	return 0;
    }
    
    /**
     * Removes one member from one group for the current user, with both values bound as arguments.
     */
    public static void deleteConferenceMember(Context context,String groupUUID,String easiioId){
        try{
            long userId = EasiioProviderHelper.getCurrentUserId(context);
            Uri uri = UriHelper.getUri("conference_member_tab", userId);
            String where = "Group_UUID = ? AND " +
                    "Easiio_ID = ?";
            String[] whereArgs = {String.valueOf(groupUUID), String.valueOf(easiioId)};
            
            context.getContentResolver().delete(uri, where, whereArgs);
        }catch(Exception e){
            MarketLog.e(TAG,"deleteConferenceMember failed : "+e.toString());
        }
    }
    
    /**
     * Deletes one chat addressed by the _id in its URI. It reports true only when at least one row
     * was removed, and an error gives false.
     */
    public static boolean deleteSingleChat(Context context,long user_id,long _id){
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab",user_id,_id);
            
            int rows = context.getContentResolver().delete(uri, null, null);
            if(rows < 1){
                return false;
            }

            return true;
        }catch(Exception e){
            MarketLog.e(TAG,"deleteSingleChat failed : "+e.toString());
        }
        
        return false;
    }
    
    /**
     * Parses the raw message body and hands it to the overload with the current user id. A null
     * message is ignored, and a null parse result is stopped by the overload's own null check.
     */
    public static void saveReceivedConferenceChat(Context context,EasiioMessage easiio_message){
        long userId = EasiioProviderHelper.getCurrentUserId(context);
        if(null!=easiio_message){
            MessageJSONBean bean = MessageJSONUtils.readMessageJSON(easiio_message.message_body);
            saveReceivedConferenceChat(context, userId, bean);
        }
    }
    
    /**
     * Stores an incoming chat only for msg_type 0 to 3, and only when another user sent it. The
     * sender's name and avatar come from the company directory first and the friends list second;
     * if neither knows the sender, both stay unset. After saving, a conference missing locally is
     * synced from the server. The notification is refreshed for every stored chat.
     */
    public static void saveReceivedConferenceChat(Context context,long userId,MessageJSONBean message_json){
        if(null!=message_json && (
        		message_json.msg_type==0 ||
				message_json.msg_type==2 ||
				message_json.msg_type==1 ||
				message_json.msg_type==3)){
            // Both ids are compared as strings, so numeric and text forms match. A message from
            // the current user ends here with nothing saved or notified.
            if(String.valueOf(message_json.from_user_id).equals(String.valueOf(userId))){
                return ;
            }
            
            CompanyUser company_user = CompanyDAO.getCompanyUserByEasiioId(context, userId, String.valueOf(message_json.from_user_id));
            ConferenceChatBean chat = new ConferenceChatBean();
            chat.chat_type = message_json.msg_type;
            chat.chat_content = message_json.msg_content;
            chat.chat_attachment = message_json.file_name;
            // Received chats are stored with state 4 and Has_Read 0. They count towards
            // getUnreadChatCount until updateReadChats runs for the group.
            chat.chat_state = 4;
            chat.group_uuid = message_json.to_group_uuid;
            chat.easiio_id = String.valueOf(message_json.from_user_id);
            chat.update_time = System.currentTimeMillis();
            if(null!=company_user){
                chat.display_name = company_user.display_name;
                chat.head_image = company_user.head_image;
            }else{
                EasiioFriendBean easiio_friend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(context, userId, String.valueOf(message_json.from_user_id));
                if(null!=easiio_friend){
                    chat.display_name = easiio_friend.display_name;
                    chat.head_image = easiio_friend.head_image;
                }
            }
            
            chat.has_read = 0;
            chat.is_group_chat = message_json.is_group_chat? 1:0;
            
            // Saving before the existence check keeps the chat even if the sync below does not
            // complete.
            ConferenceDAO.saveConferenceChat(context, chat, userId);
            boolean isConferenceExist = ConferenceDAO.isConferenceExist(context, chat.group_uuid);
            if(!isConferenceExist){
            	// The sync result is ignored; the call only serves to fetch the missing conference
            	// info and members.
            	ConferenceNewAPI.syncConferenceInfoAndMember(context, true, message_json.is_group_chat,chat.group_uuid, new ConferenceNewAPI.OnConferenceSyncResponseListener() {
        			
        			@Override
        			public void onConferenceSyncResponse(boolean success) {
        				//DO NOTHING
        			}
        		});
            }
            
            MessagesNotification.updateMessagesNotification(context, null, message_json.to_group_uuid, message_json.msg_type, message_json.is_group_chat);
        }
    }
    
    /**
     * Removes the conference row, its members and its chats for the given user, all matched on the
     * same UUID. The chats table is matched on Group_ID rather than Group_UUID. An empty UUID
     * deletes nothing, and an exception in one delete skips the deletes after it.
     */
    public static void deleteEntireConference(Context context,long user_id,String groupUUID){
        try{
            if(!TextUtils.isEmpty(groupUUID)){
                String[] whereArgs = {String.valueOf(groupUUID)};
                
                Uri uri = UriHelper.getUri("comference_tab",user_id);
                String where = "Group_UUID = ?";
                context.getContentResolver().delete(uri, where, whereArgs);
                
                Uri uri_conference_member = UriHelper.getUri("conference_member_tab",user_id);
                String where_conference_member = "Group_UUID = ?";
                context.getContentResolver().delete(uri_conference_member, where_conference_member, whereArgs);
                
                Uri uri_conference_chat = UriHelper.getUri("conference_chats_tab",user_id);
                String where_conference_chat = "Group_ID = ?";
                context.getContentResolver().delete(uri_conference_chat, where_conference_chat, whereArgs);
                
            }
        }catch(Exception e){
            DevLog.e(TAG,"deleteEntireConference error : "+e.toString());
        }
    }
    
    /**
     * Queries the group chat messages of a group, limited to the latest entries.
     * @param context
     * @param user_id
     * @param groupId
     * @param limit
     * @return
     */
    public static Cursor getGroupChatContentCursor(Context context,long user_id,String groupId,int limit){
        // An empty group id returns null before any query. Otherwise the window logic matches
        // getConferenceChatContentCursor, but both the count and the cursor only take rows with
        // Is_Group_Chat '1' and Chat_Type 0 to 3.
        if(TextUtils.isEmpty(groupId)){
            return null;
        }
        
        int offset = 0;
        int count = getGroupChatContentCount(context,user_id,groupId);
        if(count > limit){
            offset = count-limit;
            limit = count;
        }
        
        try{
            Uri uri = UriHelper.getMessageUri("query_conference_chat_content");
            // Must match the filter in getGroupChatContentCount so that the offset derived from
            // that count lines up with these rows.
            String where = "Group_ID = ? AND " +
                    "Is_Group_Chat = '1' AND "+
                    "Chat_State <> '0' AND " +
                    "Chat_Type IN ("+
                    String.valueOf(0)+","+
                    String.valueOf(1)+","+
                    " " +String.valueOf(3)+","+
                    " " +String.valueOf(2)+")";
            String[] whereArgs = {String.valueOf(groupId)};
            
            String orderBy = EasiioProviderHelper.getLimitedOrderBy(offset, limit);
            
            Cursor cursor = context.getContentResolver().query(uri, ConferenceProjection.CHATS_SUMMARY_PROJECTION, where, whereArgs, orderBy);
            return cursor;
        }catch (Exception e){
            DevLog.e(TAG,"getConferenceChatContentCursor() failed : "+e.toString());
        }
        
        return null;
    }
    
    /**
     * 获取GroupChat的消息数量.
     * @param context
     * @param userId
     * @param groupId
     * @return
     */
    public static int getGroupChatContentCount(Context context,long userId,String groupId){
        // An empty group id gives 0 without querying. Otherwise the count uses the same
        // Is_Group_Chat, state and type filter as getGroupChatContentCursor.
        if(TextUtils.isEmpty(groupId)){
            return 0;
        }
        
        Cursor cursor = null;
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", userId);
            String where = "Group_ID = ? AND " +
                    "Is_Group_Chat = '1' AND "+
                    "Chat_State <> '0' AND " +
                    "Chat_Type IN ("+
                    String.valueOf(0)+","+
                    String.valueOf(1)+","+
                    " " +String.valueOf(3)+","+
                    " " +String.valueOf(2)+")";
            String[] whereArgs = {String.valueOf(groupId)};
            String[] columns = {"_id"};
            
            cursor = context.getContentResolver().query(uri, columns, where, whereArgs, null);
            if(null!=cursor && cursor.moveToFirst()){
                return cursor.getCount();
            }
        }catch (Exception e) {
            DevLog.e(TAG,"getConferneceChatContentCount error : "+e.toString());
        }finally{
            if(null!=cursor && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return 0;
    }
    
    /**
     * Counts unread chats across every group of the user, with no type or state filter. A null
     * cursor or an error gives 0.
     */
    public static int getAllUnreadChatCount(Context context,long userId){
        Cursor cursor = null;
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", userId);
            String where = "Has_Read = '0'";
            String[] columns = {"_id"};
            cursor = context.getContentResolver().query(uri, columns, where, null, null);
            
            if(null==cursor) return 0;
            
            return cursor.getCount();
        }catch(Exception e){
            MarketLog.e(TAG, "getAllUnreadChatCount() failed : "+e.toString());
        }finally{
            if(null!=cursor && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return 0;
    }
    
    /**
     * 根据groupUUID获取到当前会议的未读消息数量
     * @param context
     * @param userId
     * @param groupUUID
     * @return
     */
    public static int getUnreadChatCount(Context context,long userId,String groupUUID){
        // Counts unread chats of one group regardless of chat type or state. Empty input, a null
        // cursor or an error gives 0.
        if(TextUtils.isEmpty(groupUUID)){
            return 0;
        }
        
        Cursor cursor = null;
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", userId);
            String where = "Group_ID = ? AND " +
                    "Has_Read = '0'";
            String[] whereArgs = {String.valueOf(groupUUID)};
            String[] columns = {"_id"};
            cursor = context.getContentResolver().query(uri, columns, where, whereArgs, null);
            
            if(null==cursor) return 0;
            
            return cursor.getCount();
        }catch(Exception e){
            MarketLog.e(TAG, "getUnreadChatCount() failed : "+e.toString());
        }finally{
            if(null!=cursor && !cursor.isClosed()){
                cursor.close();
                cursor = null;
            }
        }
        
        return 0;
    }
    
    /**
     * marks all chats of the group as read.
     * @param userId
     * @param groupUUID
     */
    public static void updateReadChats(Context context,long userId,String groupUUID){
        // Sets Has_Read to 1 on every chat of the group whatever its type or state, which brings
        // getUnreadChatCount for that group to 0. Empty input does nothing.
        if(TextUtils.isEmpty(groupUUID)){
            return ;
        }
        
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", userId);
            String where = "Group_ID = ?";
            String[] whereArgs = {String.valueOf(groupUUID)};
            ContentValues value = new ContentValues();
            value.put("Has_Read", 1);
            
            context.getContentResolver().update(uri, value, where, whereArgs);
        }catch(Exception e){
            MarketLog.e(TAG, "updateReadChats() failed : "+e.toString());
        }
    }
    
    /**
     * change the attachment size of the appropriate message.
     * @param context
     * @param userid
     * @param _id
     * @param size
     */
    public static void updateGroupChatAttachSize(Context context,long userid,long _id,long size){
        // Updates only the row whose _id is part of the URI; errors are logged and not raised.
        ContentValues value = new ContentValues();
        value.put("Chat_Attachment_Size", size);
        
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", userid, _id);
            
            context.getContentResolver().update(uri, value, null, null);
        }catch(Exception e){
            DevLog.e(TAG,"updateGroupChatAttachSize error : "+e.toString());
        }
    }
    
    /**
     * 删除此次会议中状态为1的临时成员,其余成员的状态都重置为0
     * @param context
     * @param userId
     * @param groupUUID
     */
    public static boolean initConfMemberState(Context context,long userId,String groupUUID){
        // Deleting the State 1 rows must come before the reset; otherwise they would be set to 0
        // and kept as regular members. Returns false only when a call throws, which makes
        // updateConfMemberState stop before marking anyone.
        try{
            Uri uri = UriHelper.getUri("conference_member_tab", userId);
            String where = "Group_UUID = ?";
            String[] whereArgs = {String.valueOf(groupUUID)};
            
            String temporaryWhere = where + " AND " + "State" + " = '"+1+"'";
            context.getContentResolver().delete(uri, temporaryWhere, whereArgs);
            
            ContentValues value = new ContentValues();
            value.put("State", 0);
            context.getContentResolver().update(uri, value, where, whereArgs);
            return true;
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * add one other online member into the data.
     * @param context
     * @param userId
     * @param groupUUID
     * @param easiioId
     */
    public static void addOtherOnlineMember(Context context,long userId,String groupUUID,String easiioId){
        // Resolves the display name through up to three lookups: company user by Easiio id,
        // company user by contact number, then a device contact bound to the id as a number. If
        // all of them leave the name empty, the raw id is used.
        ConferenceMember member = new ConferenceMember();
        member.easiio_id = easiioId;
        CompanyUser company_user = CompanyDAO.getCompanyUserByEasiioId(context, userId, member.easiio_id);
        if(null==company_user){
            company_user = CompanyDAO.getCompanyUserByContactNumber(context, userId, member.easiio_id);
        }
        if(null!=company_user){
            member.display_name = company_user.display_name;
        }else{
            ContactBinding binding = ContactsUtils.bindContactByNumber(context, member.easiio_id);
            if(null!=binding){
                member.display_name = binding.displayName;
            }
        }
        if(TextUtils.isEmpty(member.display_name)){
            member.display_name = easiioId;
        }
        
        ContentValues values = new ContentValues();
        values.put("UserId", userId);
        values.put("Easiio_ID", member.easiio_id);
        values.put("Diaplay_Name", member.display_name);
        values.put("Group_UUID", groupUUID);
        // State 1 marks the row as temporary, so the next initConfMemberState for this group
        // deletes it.
        values.put("State", 1);
        
        try{
            // The insert goes through the plain member URI, as in saveConferenceMemberList, and
            // failures are dropped without logging.
            Uri uri = UriHelper.getUri("conference_member_tab");
            context.getContentResolver().insert(uri, values);
        }catch(Exception e){
            //do nothing
        }
    }
    
    /**
     * 重置会议ID下所有用户的状态后,把userList中的用户状态设置为2,不存在的用户作为新成员加入
     * @param context
     * @param groupUUID
     * @param userList
     */
    public static boolean updateConfMemberState(Context context,String groupUUID,List<String> userList){
        // Resets the group, then marks each listed user online with State 2; users without a row
        // are added through addOtherOnlineMember with State 1. Returns false for a null or empty
        // list or when the reset fails. Otherwise it returns true, even if some per-user updates
        // threw.
        if(null!=userList && userList.size() > 0){
        	long userId = EasiioProviderHelper.getCurrentUserId(context);
        	if(initConfMemberState(context, userId, groupUUID)){
        		Uri uri = UriHelper.getUri("conference_member_tab", userId);
                String where = "Group_UUID = ?";
                
                ContentValues value = new ContentValues();
                value.put("State", 2);
                
                for(String easiioId : userList){
                    try{
                        String newwhere = where + " AND " + "Easiio_ID" + " = ?";
                        String[] whereArgs = {String.valueOf(groupUUID), String.valueOf(easiioId)};
                        // A duplicate id in userList just updates the same row again. A zero row
                        // count means the user has no stored member row in this group.
                        int rows = context.getContentResolver().update(uri, value, newwhere, whereArgs);
                        if(rows<=0){
                            addOtherOnlineMember(context, userId, groupUUID, easiioId);
                        }
                    }catch(Exception e){
                        //do nothing
                    }
                }
                
                return true;
        	}
        }
        
        return false;
    }
    
    /**
     * 根据_id获取单条聊天消息的Cursor对象
     * 
     * @param context
     * @param user_id
     * @param _id
     * @return
     */
    public static Cursor getChatCursorById(Context context,long user_id,long _id){
        // Returns the cursor already moved to its single row, or null when the row is missing or
        // an error occurs. An empty cursor is closed here, while a returned one must be closed by
        // the caller.
        try{
           Uri uri = UriHelper.getUri("conference_chats_tab",user_id,_id);
           Cursor cursor = context.getContentResolver().query(uri, ConferenceProjection.CHATS_SUMMARY_PROJECTION, null, null, null);
           if(null!=cursor && cursor.moveToFirst()){
               return cursor;
           }else{
               if(null!=cursor){
                   cursor.close();
               }
               return null;
           }
        }catch(Exception e){
            MarketLog.e(TAG,"getSingleChatCursor failed : "+e.toString());
        }
        
        return null;
    }
    
    /**
     * 清空所有的会议聊天消息
     * 
     * @param context
     * @param user_id
     */
    public static void clearAllChats(Context context,long user_id){
        // Deletes every conference chat of the user across all groups; exceptions are swallowed
        // without logging.
        try{
            Uri uri = UriHelper.getUri("conference_chats_tab", user_id);
            context.getContentResolver().delete(uri, null, null);
        }catch(Exception e){
            
        }
    }
}
