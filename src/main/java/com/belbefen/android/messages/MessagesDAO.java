/*
 * Stores and reads chat messages, per-conversation summary rows, drafts, call entries and
 * conference or group entries, all through the content resolver. Each message write to message_tab
 * for types 0, 1, 2, 3 or 17 is followed by updateMessageSummary, which keeps one summary row per
 * opposite user by updating it or inserting it. Send-state changes are keyed by Local_Message_Id
 * and copied into the summary through updateMessageSummaryValue. Call entries use Message_Type
 * 1000 and are kept in the summary table only, with one row per opposite user. Selections are
 * built as strings, with string ids passed through quote(). Exceptions are caught and logged, and
 * the methods return null, false, 0 or FAILED instead.
 */
package com.belbefen.android.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesDAO 
{
	/**
	 * Log tag passed to every DevLog and MarketLog call in this class.
	 */
	private static final String TAG = "[EASIIO] MessagesDAO";
	
	/**
	 * Sort order for message_tab queries, newest first, so row 0 of a cursor is the latest
	 * message.
	 */
	public static final String ORDER_BY_CREATE_TIME = "Create_Time DESC";
	/**
	 * Sort order for summary queries; isReceivedMessage relies on it to read the newest summary
	 * row first.
	 */
	public static final String SUMMARY_ORDER_BY_CREATE_TIME = "Create_Time DESC";
	
	/**
	 * Returned by the int methods when input is rejected or the provider call throws. It differs
	 * from 0, which means the call ran and no rows matched.
	 */
	private static final int FAILED = -1;
	
	/**
	 * Columns read by readMessageDraft. The DRAFT_*_INDEX constants below are positions in this
	 * array, so reordering it means renumbering them.
	 */
	private static final String[] DRAFT_PROJECTION = 
	{
		"_id",
		"Message_Type",
		"Opposite_User_Id",
		"Message_Content",
		"Attachment_Name"
	};
	
	/**
	 * Position of "_id" in DRAFT_PROJECTION.
	 */
	private static final int DRAFT_ID_INDEX = 0;
	private static final int DRAFT_MESSAGE_TYPE_INDEX = 1;
	private static final int DRAFT_OPPOSITE_USERID_INDEX = 2;
	private static final int DRAFT_MESSAGE_CONTENT_INDEX = 3;
	private static final int DRAFT_ATTACHMENT_NAME_INDEX = 4;
	
	// Quotes a value for use in a selection, escaping embedded quotes
	private static String quote(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Inserts an incoming message for my_user_id from opposite_user_id with Message_State 3 and
	 * Has_Read 0, then refreshes that conversation's summary row.
	 */
	public static void saveReceivedMessage(Context ctx, 
			long my_user_id, String opposite_user_id, MessageJSONBean bean)
	{
		// The finally block below reads bean.msg_type, so a null bean has to return before the
		// try.
		if (bean == null)
		{
			DevLog.e(TAG, "saveReceivedMessage error MessageJSONBean is null");
			return;
		}
		
		try 
		{
			Uri uri = UriHelper.getUri("message_tab");
			ContentValues value = new ContentValues();
			
			value.put("UserId", my_user_id);
			// Incoming messages have no local id, so 0 is stored. updateMessageSummaryValue
			// ignores ids that are 0 or less.
			value.put("Local_Message_Id", 0);
			value.put("Message_Type", bean.msg_type);
			value.put("Message_Content", TextUtils.isEmpty(bean.msg_content) ? "" : bean.msg_content);
			value.put("Attachment_Name", TextUtils.isEmpty(bean.file_name) ? "" : bean.file_name);
			value.put("Message_State", 3);
			value.put("Has_Read", 0);
			value.put("Create_Time", System.currentTimeMillis());
			value.put("Opposite_User_ID", opposite_user_id);
			ctx.getContentResolver().insert(uri, value);
			
			// Only chat types 0 to 3 reach the summary here. Other types are kept in message_tab
			// but get no summary row from this call.
			if (bean.msg_type == 2 || 
					bean.msg_type == 0 ||
					bean.msg_type == 1 ||
					bean.msg_type == 3)
			{
				// The same ContentValues is reused for the summary upsert. On insert,
				// updateMessageSummary adds contact-binding keys to it.
				updateMessageSummary(ctx, my_user_id, value, opposite_user_id);
			}
		} 
		catch (Exception e) 
		{
			MarketLog.e(TAG, "saveReceivedMessage failed, e : " + e.toString());
		}
		finally
		{
			// In finally, so the notification and the new-message broadcast go out even when the
			// insert or the summary update threw.
			MessagesNotification.updateMessagesNotification(ctx, opposite_user_id, bean.msg_type);
			
			Intent intent = new Intent("com.belbefen.android.action.ACTION_GET_NEW_MESSAGE");
			intent.putExtra("com.belbefen.android.extra.EXTRA_GET_NEW_MESSAGE_OPPOSITE_USER_ID", opposite_user_id);
			ctx.sendBroadcast(intent);
		}
	}

	/**
	 * Inserts an outgoing message with Message_State 0 and Has_Read 1 and returns the provider's
	 * Uri for the new row. It returns null when the bean or its to_user_id is empty, or when
	 * anything throws.
	 */
	public static Uri saveSendMessage(Context ctx, long user_id, 
			long localMsgId, MessageJSONBean bean) 
	{
		if (bean == null || TextUtils.isEmpty(bean.to_user_id))
		{
			MarketLog.e(TAG, "saveSendMessage error toContact or bean is null");
			return null;
		}
		
	   Uri result = null;
	   try
	   {
		   Uri uri = UriHelper.getUri("message_tab");
		   ContentValues value = new ContentValues();
		  
		   value.put("UserId", user_id);
		   value.put("Local_Message_Id", localMsgId);
		   value.put("Message_Type", bean.msg_type);
		   // State 0 marks a message that has not been sent yet. The content queries below exclude
		   // it with Message_State <> '0', and updateSendMessageStatus later moves it to 2 or 4.
		   value.put("Message_State", 0);
		   value.put("Has_Read", 1);
		   value.put("Create_Time", System.currentTimeMillis());
		   value.put("Opposite_User_ID", bean.to_user_id);
		   value.put("Opposite_Name", bean.displayname);
		   value.put("Message_Content", TextUtils.isEmpty(bean.msg_content) ? "" : bean.msg_content);
		   value.put("Attachment_Name", TextUtils.isEmpty(bean.file_name) ? "" : bean.file_name);
		   value.put("Attachment_Size", bean.file_size);
		   
		   result = ctx.getContentResolver().insert(uri, value);
		   
		   if (bean.msg_type == 2 || 
					bean.msg_type == 0 ||
					bean.msg_type == 1 ||
					bean.msg_type == 3)
		   {
			   // Keyed on bean.to_user_id, the same value stored as Opposite_User_ID above, so the
			   // summary row matches this conversation.
			   updateMessageSummary(ctx, user_id, value, bean.to_user_id);
		   }
	   }
	   catch (Exception e)
	   {
		   DevLog.e(TAG, "saveSendMessage error : " + e.toString());
		   result = null;
	   }
	   
	   return result;
	}

	/**
	 * Bulk-inserts MessageBean rows for the current user and updates the summary for each
	 * chat-type row. After the loop it raises at most one notification.
	 */
	public static void saveMessages(Context ctx, List<MessageBean> messageList) 
	{
		if (messageList == null || messageList.size() <= 0)
		{
			DevLog.e(TAG, "saveMessages error message is null or size = 0");
			return;
		}
		
		// The user id is taken from EasiioProviderHelper once, not per bean, so every row in the
		// list is saved under the same UserId.
		long user_id = EasiioProviderHelper.getCurrentUserId(ctx);
		String opposite_user_id = null;
		int messageType = 0;
		
		try
		{
			ContentResolver contents = ctx.getContentResolver();
			Uri uri = UriHelper.getUri("message_tab");
			ContentValues value = null;

			for (int i = 0; i < messageList.size(); i++)
			{
				MessageBean message = messageList.get(i);
				if (message == null)
				{
					// Null entries are skipped without stopping the loop.
					continue;
				}
				// A fresh ContentValues is used for each row, because updateMessageSummary may add
				// binding keys to the one it is given.
				value = new ContentValues();

				value.put("UserId", user_id);
				value.put("Message_Type", message.message_type);
				value.put("Message_State", message.message_state);
				value.put("Has_Read", message.has_read);
				value.put("Create_Time", message.create_time);
				value.put("Opposite_Avatar", message.opposite_avatar);
				value.put("Opposite_Name", message.opposite_name);
				value.put("Opposite_User_ID",message.opposite_userid);
				value.put("Opposite_UUID", message.opposite_uuid);
				value.put("Message_Content", message.message_content);
				value.put("Attachment_Name", message.attach_name);

				contents.insert(uri, value);
				
				if (message.message_type == 2 ||
						message.message_type == 0 ||
						message.message_type == 1 ||
						message.message_type == 3)
				{
					updateMessageSummary(ctx, user_id, value, message.opposite_userid);
					
					// Only the last chat-type message in the list is kept. Example: beans for
					// users A, B, A give one notification for A with the third bean's type.
					opposite_user_id = message.opposite_userid;
					messageType = message.message_type;
				}
			}
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "saveMessages error : " + e.toString());
		}
		finally
		{
			// If an exception stops the loop halfway, the notification still fires for the last
			// chat-type message saved before it. With no chat-type message, nothing is notified.
			if (!TextUtils.isEmpty(opposite_user_id))
			{
				MessagesNotification.updateMessagesNotification(ctx, opposite_user_id, messageType);
			}
		}
	}
	
	/**
	 * Upserts the summary row for (userId, opposite_user_id) among types 0, 1, 2, 3 and 17. It
	 * updates any matching row with value, and when none matches it inserts value as a new row
	 * with contact-binding columns. The caller's ContentValues is changed in place on the insert
	 * path.
	 */
	public static void updateMessageSummary(Context ctx, long userId, ContentValues value, String opposite_user_id) 
	{
		try 
		{
			Uri uri = UriHelper.getUri("message_summary_tab");
			// Type 17 is in this IN list, so a push message and a chat message for the same
			// opposite user share and overwrite one summary row.
			String where = "Message_Type IN (2, 0, 1, 3, 17)" + 
					" AND " + 
					"UserId = '" + userId + "'"+
					" AND " + 
					"Opposite_User_ID = " + quote(opposite_user_id);  
			
			int result = ctx.getContentResolver().update(uri, value, where , null);
			// A count of 0 means no row exists yet for this conversation, so the row is built and
			// inserted. A negative count also takes this path.
			if (result<=0)
			{
				// Is_Company_Contact is only written here, on insert. Later updates leave the
				// value first stored.
				value.put("Is_Company_Contact", 0);
				
				// opposite_user_id is used as a phone number to look up a device contact. On a
				// match its name, ids and photo are stored so the summary can show the contact.
				ContactBinding bind = ContactsUtils.bindContactByNumber(ctx, String.valueOf(opposite_user_id));
				if (bind!=null && bind.hasContact)
				{
					value.put("Bind_Contact_ID", bind.contact_id);
					value.put("Opposite_Name", bind.displayName);
					value.put("Bind_Has_Contact", 1);
					value.put("Bind_Is_Personal_Contact", 1);
					value.put("Bind_Phone_ID", bind.phoneId);
					value.put("Bind_Phone_Type", bind.phoneNumberTag);
					value.put("Bind_Photo_ID", bind.photoId);
				}
				else
				{
					value.put("Bind_Has_Contact", 0);
				}
				
				ctx.getContentResolver().insert(uri, value);
			}
		} 
		catch (Exception e) 
		{
			DevLog.e(TAG, "updateMessageSummary error : " + e.toString());
		}
	}

	/**
	 * Copies the given state values onto the summary row whose Local_Message_Id matches. Ids of 0
	 * or less are ignored, which covers received messages saved with id 0.
	 */
	public static void updateMessageSummaryValue(Context ctx, long userId, 
			long localMsgId, ContentValues value) 
	{
		if (localMsgId>0)
		{
			try 
			{
				Uri uri = UriHelper.getUri("message_summary_tab", userId);
				String where = "Local_Message_Id = '" + localMsgId + "'";
				ctx.getContentResolver().update(uri, value, where, null);
			} 
			catch (Exception e) 
			{
				DevLog.e(TAG, "updateMessageSummaryValue error : " + e.toString());
			}
		}
	}

	
	/**
	 * Reports whether the newest summary row for opposite_user_id holds 3 in column 10 of
	 * SUMMARY_PROJECTION. It returns false when there is no row or the query throws.
	 */
	public static boolean isReceivedMessage(Context ctx, long userId, 
			String opposite_user_id)
	{
		try
		{
			Uri uri = UriHelper.getUri("message_summary_tab", userId);
			String where = "Opposite_User_ID = " + quote(opposite_user_id);
			
			Cursor cursor = ctx.getContentResolver().query(uri, MessagesProjection.SUMMARY_PROJECTION, 
					where, null, SUMMARY_ORDER_BY_CREATE_TIME);
			
			if (cursor != null && cursor.moveToFirst())
			{
				// Only the first row is read. With SUMMARY_ORDER_BY_CREATE_TIME that row is the
				// most recently created one.
				boolean result = cursor.getInt(10)==3 ? true : false;
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
				return result;
			}
			else
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
				return false;
			}
			
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "isReceivedMessage failed, e :" + e.toString());
		}
		return false;
	}

	/**
	 * Sets Message_State on the message_tab rows with this Local_Message_Id and returns the number
	 * of rows changed, or -1 when the id is not positive or the update throws.
	 */
	public static int updateSendMessageState(Context ctx, long user_id, 
			long localMsgId, int state) 
	{
	   if (localMsgId<=0)
	   {
		   MarketLog.e(TAG, "updateSendMessageState error local msg id <= 0");
		   return -1;
	   }
	   
	   int result = -1;
	   
	   ContentValues value = new ContentValues();
	   value.put("Message_State", state);
	   
	   try
	   {
		   Uri uri = UriHelper.getUri("message_tab", user_id);
		   String where = "Local_Message_Id = '" + localMsgId + "'";
		   
		   result = ctx.getContentResolver().update(uri, value, where, null);
	   }
	   catch (Exception e)
	   {
		   DevLog.e(TAG, "updateSendMessageState error : " + e.toString());
	   }
	   finally
	   {
		   // The summary copy runs in finally, so it is tried even when the message_tab update
		   // threw.
		   updateMessageSummaryValue(ctx, 
				   user_id, localMsgId, value);
	   }
	  	   
	   return result;
	}

	/**
	 * Marks every unread message from opposite_user_id as read. It returns the number of rows
	 * changed, or FAILED.
	 */
	public static int updateMessageAsRead(Context ctx, long user_id, 
			String opposite_user_id) 
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			MarketLog.e(TAG, "updateMessageAsRead error opposite_user_id null");
			return FAILED;
		}
		
		int result = FAILED;
		
		ContentValues value = new ContentValues();
		value.put("Has_Read", 1);
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", user_id);
			// Has_Read = '0' limits the update to unread rows, so the count returned is the number
			// newly marked read, not the size of the conversation.
			String where = "Opposite_User_ID = " + quote(opposite_user_id) +
					" AND " +
					"Has_Read = '0'";
			
			result = ctx.getContentResolver().update(uri, value, where, null);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "updateMessageAsRead error : " + e.toString());
		}
		finally
		{
			// The summary receives only Has_Read = 1, whether or not the update above changed any
			// row. When no summary row exists, updateMessageSummary inserts one built from these
			// values.
			updateMessageSummary(ctx, user_id, value, 
					opposite_user_id);
		}
		
		return result;
	}

	/**
	 * Deletes one message_tab row by _id through an id-suffixed Uri. It returns true only when at
	 * least one row was removed, and false when none matched or the call threw.
	 */
	public static boolean deleteSingleMessage(Context ctx, long user_id, 
			long _id) 
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_tab", user_id, _id);
			
			int result = ctx.getContentResolver().delete(tableUri, null, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "deleteSingleMessage failed : " + e.toString());
		}
		
		return deleteResult;
	}

	/**
	 * Like deleteSingleMessage, but deletes from the summary table. Only the summary row goes; the
	 * conversation's messages stay in message_tab.
	 */
	public static boolean deleteSingleSummaryMessage(Context ctx, long user_id, 
			long _id) 
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_summary_tab", 
					user_id, _id);
			
			int result = ctx.getContentResolver().delete(tableUri, null, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "deleteSingleSummaryMessage failed : " + e.toString());
		}
		
		return deleteResult;
	}

	/**
	 * Deletes every summary row whose Opposite_UUID equals oppositeUUID, of any Message_Type. It
	 * returns true when at least one row was removed.
	 */
	public static boolean deleteSingleSummaryMessageByOppositeUUID(Context ctx, 
			long user_id, String oppositeUUID) 
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_summary_tab", 
					user_id);
			String where = "Opposite_UUID = " + quote(oppositeUUID);
			
			int result = ctx.getContentResolver().delete(tableUri, where, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "deleteSingleSummaryMessageByOppositeUUID failed : "
					+ e.toString());
		}
		
		return deleteResult;
	}

	/**
	 * Deletes the call entry (type 1000) whose Create_Time equals createTime exactly. This is the
	 * time saved by saveVoIPMessageInSummary or saveLocalMessageInSummary.
	 */
	public static boolean deleteSingleSummaryMessageByCreateTime(Context ctx, 
			long user_id, long createTime) 
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_summary_tab", 
					user_id);
			String where = "Create_Time = '" + createTime + "'"+ 
					" AND " +
					"Message_Type = '1000'";
			
			int result = ctx.getContentResolver().delete(tableUri, where, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "deleteSingleSummaryMessageByCreateTime failed : "
					+ e.toString());
		}
		
		return deleteResult;
	}

	/**
	 * Deletes all VoIP call entries from the message summary.
	 */
	public static boolean clearVoIPCallSummaryMessage(Context ctx, long user_id)
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_summary_tab", 
					user_id);
			String where = "Message_Type = '1000'";
			
			int result = ctx.getContentResolver().delete(tableUri, where, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "clearVoIPCallSummaryMessage failed : "
					+ e.toString());
		}
		
		return deleteResult;
	}
	
	/**
	 * Deletes the VoIP call summary entry of the given contact.
	 */
	public static boolean clearVoIPCallSummaryMessageByContact(Context ctx, long user_id, String contact)
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("message_summary_tab", 
					user_id);
			String where = "Message_Type = '1000'" +
					" AND " +
					"Opposite_User_ID = " + quote(contact);
			
			int result = ctx.getContentResolver().delete(tableUri, where, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "clearVoIPCallSummaryMessageByContact failed : "
					+ e.toString());
		}
		
		return deleteResult;
	}
	
	/**
	 * Deletes the VoIP call summary entry of the given contact through the
	 * first_clear_voip_call provider path.
	 */
	public static boolean clearVoIPCallSummaryMessageByContactForFirst(Context ctx, 
			long user_id, String contact)
	{
		boolean deleteResult = false;
		
		try
		{
			Uri tableUri = UriHelper.getUri("first_clear_voip_call", user_id);
			String where = "Message_Type = '1000'" +
					" AND " +
					"Opposite_User_ID = " + quote(contact);
			
			int result = ctx.getContentResolver().delete(tableUri, where, null);
			if (result<1)
			{
				deleteResult = false;
			}
			else
			{
				deleteResult = true;
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "clearVoIPCallSummaryMessageByContactForFirst failed : "
					+ e.toString());
		}
		
		return deleteResult;
	}
	

	/**
	 * Removes a conversation completely: its chat messages, its summary row and its draft. It
	 * returns the sum of the three delete counts, or FAILED.
	 */
	public static int deleteEntireMessage(Context ctx, long user_id,
			String opposite_user_id) 
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			MarketLog.e(TAG, "deleteEntireMessage error opposite uuid or my uuid is null");
			return FAILED;
		}
		
		int result_message = 0;
		int result_summary = 0;
		int result_draft = 0;
		
		try
		{
			ContentResolver contents = ctx.getContentResolver();
			
			Uri uri = UriHelper.getUri("message_tab", user_id);
			String where = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND "
					+ "Message_Type IN (2,0, 1, 3, 17)";
			
			// Type 17 is included, so push messages from this user are removed along with the
			// chat.
			result_message = contents.delete(uri, where, null);
			
			Uri uri_summary = UriHelper.getUri("message_summary_tab", user_id);
			String where_summary = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND "
					+ "Message_Type IN (2,0, 1, 3,17)";
			
			result_summary = contents.delete(uri_summary, where_summary, null);
			
			Uri uri_draft = UriHelper.getUri("message_draft_tab", user_id);
			// The draft table's column is Opposite_User_Id, not Opposite_User_ID, matching
			// DRAFT_PROJECTION and updateMessageDraft.
			String where_draft = "Opposite_User_Id = " + quote(opposite_user_id);
			result_draft = contents.delete(uri_draft, where_draft, null); 
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "deleteEntireMessage error : " + e.toString());
			// Deletes that already ran are not rolled back. A failure on the draft delete returns
			// FAILED even though messages and the summary are already gone.
			return FAILED;
		}
		
		return result_message+result_summary+result_draft;
	}
	
	/**
	 * Deletes chat messages of types 0 to 3 from message_tab and from the summary. It returns the
	 * combined count, or FAILED.
	 */
	public static int deleteAllMessages(Context ctx, long user_id)
	{
		int result_message = 0;
		int result_summary = 0;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", user_id);
			// One selection serves both tables, so summary rows of types 17, 18, 20 and 1000 are
			// not touched.
			String where = "Message_Type IN (2,0, 1,3)";
			
			Uri uri_summary = UriHelper.getUri("message_summary_tab", user_id);
			
			result_message = ctx.getContentResolver().delete(uri, where, null);
			result_summary = ctx.getContentResolver().delete(uri_summary, where, null);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "deleteAllMessage error : " + e.toString());
			return FAILED;
		}
		
		return result_message+result_summary;
	}
	
	/**
	 * Records the send result for the outgoing message with this Local_Message_Id and copies the
	 * new state into the summary. It returns the rows changed, or FAILED.
	 */
	public static int updateSendMessageStatus(Context ctx, 
			String sendStatus, String resultCode, long localMsgId, String resultText)
	{
	   int result = FAILED;
	   
	   if (localMsgId<=0)
	   {
		   return FAILED;
	   }
	   
	   // No user id is passed in, so the current user's message table is used.
	   long user_id = EasiioProviderHelper.getCurrentUserId(ctx);
	   ContentValues value = new ContentValues();
	   
	   try
	   {
		   Uri uri = UriHelper.getUri("message_tab", user_id);
		   String where = "Local_Message_Id = '" + localMsgId + "'"
		   					+ " AND "
		   					+ "Message_Type IN (2,0, 1, 3)";
		   
		   // sendStatus must parse as an integer. "1" maps to Message_State 2 and any other number
		   // to 4, the same error state that updateMessageInitToError uses. Text that is not a
		   // number throws into the catch.
		   if (Integer.valueOf(sendStatus).intValue() == 1)
		   {
			   value.put("Message_State", 2);
		   }
		   else
		   {
			   value.put("Message_State", 4);
		   }
		   
		   value.put("Sip_Result_Code", resultCode);
		   value.put("Sip_Result_Text", resultText);
		   
		   result = ctx.getContentResolver().update(uri, value, where, null);
	   }
	   catch (Exception e)
	   {
		   DevLog.e(TAG, "updateSendMessageState error : " + e.toString());
	   }
	   finally
	   {
		   // Runs even when parsing or the update failed. In that case value may hold only some of
		   // the keys, or none.
		   updateMessageSummaryValue(ctx, user_id, localMsgId, value);
	   }
	   
	   return result;
	}
	
	/**
	 * Returns a cursor over one conversation's sent or received chat messages (types 0 to 3, state
	 * not 0), newest first. It returns null for an empty id or on error, and the caller must close
	 * the cursor.
	 */
	public static Cursor getMessagesContentCursor(Context ctx, long userId, 
			String opposite_user_id)
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			return null;
		}
		
		Cursor cursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", userId);
			String selection = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND " 
					+ "Message_State <> '0'"
					+ " AND "
					+ "Message_Type IN ( " + 
					String.valueOf(0) + " , " +
					String.valueOf(1) + " , " +
					String.valueOf(2) + " , " +
					String.valueOf(3) + ")";
			
			cursor = ctx.getContentResolver().query(uri, 
					MessagesProjection.SUMMARY_PROJECTION, 
					selection, null, 
					ORDER_BY_CREATE_TIME);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "getMessagesContentCursor error : " + e.toString());
		}
		
		return cursor;
	}
	
	/**
	 * Marks the outgoing message with this Local_Message_Id as failed (state 4) in message_tab and
	 * in the summary. Ids of 0 or less are ignored.
	 */
	public static void updateMessageInitToError(Context ctx, 
			long localMsgId, long userId) 
	{
		if (localMsgId>0)
		{
			ContentValues value = new ContentValues();
			value.put("Message_State", 4);
			
			try
			{
				Uri uri = UriHelper.getUri("message_tab", userId);
				String where = "Local_Message_Id = '" + localMsgId + "'";
				
				ctx.getContentResolver().update(uri, value, where, null);
			}
			catch (Exception e)
			{
				DevLog.e(TAG, "updateMessageInitToError error : " + e.toString());
			}
			finally
			{
				updateMessageSummaryValue(ctx, userId, localMsgId, value);
			}
		}
	}
	
	/**
	 * Counts the messages that getMessagesContentCursor(ctx, userId, id) would return. It returns
	 * 0 for an empty id, no rows, or an error.
	 */
	public static int getMessageCountInDB(Context ctx, long userId, 
			String opposite_user_id)
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			return 0;
		}
		
		Cursor cursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", userId);
			
			String selection = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND " 
					+ "Message_State <> '0'"
					+ " AND "
					+ "Message_Type IN ( " + 
					String.valueOf(0) + " , " +
					String.valueOf(1) + " , " +
					String.valueOf(2) + " , " +
					String.valueOf(3) + ")";
			
			cursor = ctx.getContentResolver().query(uri, 
					new String[] { "_id" }, 
					selection, null, ORDER_BY_CREATE_TIME);
			
			// moveToFirst fails on an empty cursor, which falls through to return 0. The finally
			// block closes the cursor on both paths.
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getCount();
			}
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "getMessageCountInDB error : " + e.toString());
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Saves a draft for one conversation by updating the existing draft row or inserting one. Any
	 * exception is dropped without logging.
	 */
	public static void updateMessageDraft(Context ctx, long userId, int type, 
			String opposite_user_id, String content, String attachment) 
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			return;
		}
		
		try 
		{
			Uri uri = UriHelper.getUri("message_draft_tab");
			String where = "UserId = '" + userId + "'"
							+ " AND "
							+ "Opposite_User_Id = " + quote(opposite_user_id);
			
			ContentValues value = new ContentValues();
			value.put("UserId", userId);
			value.put("Message_Type", type);
			value.put("Opposite_User_Id", opposite_user_id);
			value.put("Message_Content", content);
			value.put("Attachment_Name", attachment);
			
			// The update-then-insert order keeps at most one draft per (UserId, Opposite_User_Id),
			// as long as each save goes through this method.
			int result = ctx.getContentResolver().update(uri, value, where, null);
			if (result<=0)
			{
				ctx.getContentResolver().insert(uri, value);
			}
		} 
		catch (Exception e) 
		{
			
		}
	}

	/**
	 * Loads the draft for opposite_user_id into a MessageBean with only _id, type, opposite id,
	 * content and attachment filled. It returns null when there is no draft, the id is empty, or
	 * the query throws.
	 */
	public static MessageBean readMessageDraft(Context ctx, long userId, 
			String opposite_user_id)
	{
		if (TextUtils.isEmpty(opposite_user_id))
		{
			return null;
		}
		
		try
		{
			MessageBean bean = null;
			
			Uri uri = UriHelper.getUri("message_draft_tab", userId);
			String where = "Opposite_User_Id = " + quote(opposite_user_id);
			Cursor cursor = ctx.getContentResolver().query(uri, DRAFT_PROJECTION, 
					where, null, null);
			
			if (cursor != null && cursor.moveToFirst())
			{
				bean = new MessageBean();
				bean._id = cursor.getLong(DRAFT_ID_INDEX);
				bean.message_type= cursor.getInt(DRAFT_MESSAGE_TYPE_INDEX);
				bean.opposite_userid = cursor.getString(DRAFT_OPPOSITE_USERID_INDEX);
				bean.message_content = cursor.getString(DRAFT_MESSAGE_CONTENT_INDEX);
				bean.attach_name = cursor.getString(DRAFT_ATTACHMENT_NAME_INDEX);
				
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
			else
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
			
			return bean;
		}
		catch (Exception e)
		{
			
		}
		
		return null;
	}

	/**
	 * Returns a paged cursor over one conversation, including type 17 push messages. The start
	 * offset and count passed to getLimitedOrderBy come from the total message count.
	 */
	public static Cursor getMessagesContentCursor(Context ctx,
			long user_id, String opposite_user_id, int queryCount) 
	{
		Cursor retCursor = null;
		
		int message_count = getMessageContentCountInDB(ctx,
				user_id, opposite_user_id);
		int startNumber = 0;
		// Example: 50 messages and queryCount 20 give startNumber 30 and queryCount 50. With 10
		// messages and queryCount 20, startNumber stays 0 and queryCount 20.
		if (message_count>queryCount)
		{
			startNumber = message_count - queryCount;
			queryCount = message_count;
		}
		
		try
		{
			// This Uri comes from getMessageUri, not getUri, and carries no user id. The filter
			// therefore relies on the opposite id and on whatever the provider applies for this
			// Uri.
			Uri uri = UriHelper.getMessageUri("query_messages_content");
			String selection = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND " 
					+ "Message_State <> '0'"
					+ " AND "
					+ "Message_Type IN ( " + 
					String.valueOf(0) + " , " +
					String.valueOf(1) + " , " +
					String.valueOf(2) + " , " +
					String.valueOf(3) + " , " +
					String.valueOf(17) + ")";
			
			retCursor = ctx.getContentResolver().query(uri,
					MessagesProjection.SUMMARY_PROJECTION,
					selection, null,						
					EasiioProviderHelper.getLimitedOrderBy(startNumber, queryCount));
		}
		catch (Exception e)
		{
			DevLog.d(TAG, "getMessagesContentCursor() failed : " + e.toString());
		}
		
		return retCursor;
	}
	
	/**
	 * Counts one conversation's messages, types 0 to 3 and 17, with state not 0. This is the same
	 * filter as the paged getMessagesContentCursor, so its paging arithmetic matches the rows it
	 * returns.
	 */
	public static int getMessageContentCountInDB(Context ctx, long userId, 
			String opposite_user_id)
	{
		Cursor cursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", userId);
			String selection = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND " 
					+ "Message_State <> '0'"
					+ " AND "
					+ "Message_Type IN ( " + 
					String.valueOf(0) + " , " +
					String.valueOf(1) + " , " +
					String.valueOf(2) + " , " +
					String.valueOf(3) + " , " +
					String.valueOf(17) + ")";
			
			cursor = ctx.getContentResolver().query(uri,
					new String[] { "_id" },
					selection, null, null);
			
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getCount();
			}
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "getMessageContentCountInDB error : " + e.toString());
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Rebuilds a conversation's summary row from its newest remaining message. It is meant for use
	 * after messages are deleted; when none remain, the whole conversation is removed.
	 */
	public static void updateMessageSummaryItem(Context ctx, long userId, 
			String opposite_user_id)
	{
		Cursor cursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", userId);
			String selection = "Opposite_User_ID = " + quote(opposite_user_id)
					+ " AND " 
					+ "Message_State <> '0'"
					+ " AND "
					+ "Message_Type IN ( " + 
					String.valueOf(0) + " , " +
					String.valueOf(1) + " , " +
					String.valueOf(2) + " , " +
					String.valueOf(3) + " , " +
					String.valueOf(17) + ")";
			
			ContentResolver contents = ctx.getContentResolver();
			cursor = contents.query(uri,
					MessagesProjection.SUMMARY_PROJECTION,
					selection, null,						
					ORDER_BY_CREATE_TIME);
			
			// With no messages left, deleteEntireMessage also drops the summary row and the draft,
			// so an emptied conversation leaves nothing behind.
			if (cursor == null || !cursor.moveToFirst() || cursor.getCount()==0)
			{
				deleteEntireMessage(ctx, userId, opposite_user_id);
			}
			else
			{
				// The cursor is ordered by Create_Time DESC, so the row read here is the newest
				// message.
				MessageBean bean = MessagesUtils.readMessageItem(cursor);
				
				ContentValues value = new ContentValues();
				
				value.put("UserId", userId);
				value.put("Local_Message_Id", bean.local_msg_id);
				value.put("Message_Type", bean.message_type);
				value.put("Message_State", bean.message_state);
				value.put("Has_Read", bean.has_read);
				value.put("Create_Time", bean.create_time);
				value.put("Message_Content", bean.message_content);
				value.put("Attachment_Name", bean.attach_name);
				// Unlike the save paths, this copies the send result, the push fields and the
				// local id too, so the rebuilt summary row mirrors the newest message in full.
				value.put("Sip_Result_Text", bean.result);
				value.put("Sip_Result_Code", bean.result_code);
				value.put("Opposite_Avatar", bean.opposite_avatar);
				value.put("Opposite_Name", bean.opposite_name);
				value.put("Opposite_User_ID", bean.opposite_userid);
				value.put("Opposite_UUID", bean.opposite_uuid);
				
				value.put("Push_Type", bean.push_type);
				value.put("Push_Url", bean.push_url);
				value.put("Push_Title", bean.push_title);
				
				int msgType = value.getAsInteger("Message_Type");
				if (msgType == 2
						|| msgType == 0
						|| msgType == 1
						|| msgType == 17
						|| msgType == 3)
				{
					updateMessageSummary(ctx, userId, value, opposite_user_id);
				}
				
			}
		}
		catch (Exception e)
		{
			MarketLog.e(TAG, "updateMessageSummaryItem failed : " + e.toString());
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the summary cursor for one conversation's chat or push row. It is unsorted and the
	 * caller closes it; it returns null on error.
	 */
	public static Cursor queryMessageSummaryCursor(Context ctx, long user_id, 
			String opposite_user_id)
	{
		Cursor retCursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_summary_tab", user_id);
			
			String where = "Opposite_User_ID = " + quote(opposite_user_id) + " AND "+ 
					" Message_Type IN (0, 2, 1, 17, 3 )";
			
			retCursor = ctx.getContentResolver().query(uri, 
					MessagesProjection.SUMMARY_PROJECTION, 
					where , null, null);
		}
		catch (Exception e)
		{
			DevLog.d(TAG, "queryMessageSummaryCursor() failed : " + e.toString());
		}
		
		return retCursor;
	}
	
	/**
	 * Returns the message_tab row with this _id, using SUMMARY_PROJECTION so MessagesUtils-style
	 * readers can parse it. The caller closes it.
	 */
	public static Cursor getMessageCursorById(Context ctx, long user_id, 
			long _id)
	{
		Cursor retCursor = null;
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", user_id, _id);
			
			retCursor = ctx.getContentResolver().query(uri, 
					MessagesProjection.SUMMARY_PROJECTION, 
					null , null, null);
			
		}
		catch (Exception e)
		{
			DevLog.d(TAG, "getMessageById() failed : " + e.toString());
		}
		
		return retCursor;
	}
	
	/**
	 * Sets Attachment_Size on one message_tab row by _id. The summary row is left unchanged.
	 */
	public static void updateMessageAttachSize(Context ctx, long userid, 
			long _id, long size)
	{
		ContentValues value = new ContentValues();
		value.put("Attachment_Size", size);
		
		try
		{
			Uri uri = UriHelper.getUri("message_tab", userid, _id);
			ctx.getContentResolver().update(uri, value, null, null);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "updateMessageAttachSize error : " + e.toString());
		}
	}
	
	/**
	 * Sets Voip_Call_Type on the current user's call entry with this exact Create_Time. It returns
	 * the number of rows changed, or 0 when createTime is not positive or the update throws.
	 */
	public static int updateMessageVoIPCallType(Context ctx, long createTime, int type)
	{
		int result = 0;
		
		try
		{
			if (createTime>0)
			{
				long user_id = EasiioProviderHelper.getCurrentUserId(ctx);
				
				Uri uri = UriHelper.getUri("message_summary_tab", user_id);
				String where = "Create_Time = '" + createTime + "'"+ 
						" AND " +
						"Message_Type = '1000'";
				
				ContentValues value = new ContentValues();
				value.put("Voip_Call_Type", type);
						
						
				result = ctx.getContentResolver().update(uri, value, 
						where, null);
			}
		}
		catch (Exception e)
		{
			DevLog.d(TAG, "updateMessageVoIPCallType() failed : " + e.toString());
		}
		
		return result;
	}

	/**
	 * Same as the six-argument form, with a missed reason of 0.
	 */
	public static void saveVoIPMessageInSummary(Context ctx, 
			int type, long my_userid, String opposite_userid,
			long create_time)
	{
		saveVoIPMessageInSummary(ctx, type, my_userid,
				opposite_userid, create_time, 0);
	}
	
	/**
	 * Writes the call entry (type 1000) for opposite_userid into the summary, replacing any
	 * earlier entry for that user, so each contact keeps only the latest call. Names and avatars
	 * come from the first directory lookup that matches.
	 */
	public static void saveVoIPMessageInSummary(Context ctx, 
			int type, long my_userid, String opposite_userid,
			long create_time, int missedReason) 
	{
		if (my_userid<=0 || TextUtils.isEmpty(opposite_userid)) 
		{
			MarketLog.e(TAG, "saveVoIPMessage error userid is invalid.");
			return;
		}
		
		// A call to one's own id records nothing.
		if (opposite_userid.equals(String.valueOf(my_userid)))
		{
			return;
		}
		
		try 
		{
			boolean isCompanyUser = false;
			String displayName = "";
			String headImage = "";
			
			// Lookup order: company user by id, then by contact number, then friends by id, then
			// FriendsDAO. The first non-null result supplies the name and avatar, and later
			// lookups are skipped.
			CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(ctx, 
					my_userid, opposite_userid);
			
			if (user==null)
			{
				user = CompanyDAO.getCompanyUserByContactNumber(ctx, 
						my_userid, opposite_userid);
			}
			
			if (user!=null)
			{
				isCompanyUser = true;
				displayName = user.display_name;
				headImage = user.head_image;
			}
			
			if (!isCompanyUser)
			{
				EasiioFriendBean bean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(
						ctx, my_userid, opposite_userid);
				if (bean!=null)
				{
					// The flag is named for company users but is also set for both friend sources.
					// It then picks the Is_Company_Contact = 1 branch below instead of the
					// phone-contact binding.
					isCompanyUser = true;
					displayName = bean.display_name;
					headImage = bean.head_image;
				}
			}
			
			if (!isCompanyUser)
			{
				FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(ctx, 
						my_userid, opposite_userid);
				if (friendBean!=null)
				{
					isCompanyUser = true;
					displayName = friendBean.friend_name;
					headImage = friendBean.friend_head_image;
				}
			}
			
			ContentValues value = new ContentValues();
			value.put("UserId", my_userid);
			value.put("Message_Type", 1000);
			// A call type of 0 is stored with state 3, the incoming-message state; any other type
			// is stored with 2.
			value.put("Message_State", type==0 ? 3 : 2);
			value.put("Has_Read", 1);
			value.put("Create_Time", create_time);
			value.put("Opposite_User_ID", opposite_userid);
			value.put("Voip_Call_Type", type);
			value.put("Missed_Reason", missedReason);
				
			if (isCompanyUser)
			{
				value.put("Opposite_Name", displayName);
				value.put("Opposite_Avatar", headImage);
				value.put("Is_Company_Contact", 1);
			}
			else
			{
				ContactBinding bind = ContactsUtils.bindContactByNumber(ctx, String.valueOf(opposite_userid));
				if (bind!=null && bind.hasContact)
				{
					value.put("Bind_Contact_ID", bind.contact_id);
					value.put("Opposite_Name", bind.displayName);
					value.put("Bind_Has_Contact", 1);
					value.put("Bind_Is_Personal_Contact", 1);
					value.put("Bind_Phone_ID", bind.phoneId);
					value.put("Bind_Phone_Type", bind.phoneNumberTag);
					value.put("Bind_Photo_ID", bind.photoId);
				}
				else
				{
					value.put("Bind_Has_Contact", 0);
				}
			}
			
			Uri updateUri = UriHelper.getUri("message_summary_tab", my_userid);
			String where = "Opposite_User_ID = " + quote(opposite_userid) +
					" AND " +
					"Message_Type = '1000'";
			Cursor cursor = ctx.getContentResolver().query(updateUri, new String[]{"_id"}, 
					where, null, null);
			// Existing type-1000 rows for this user are deleted before the insert, keeping one
			// call row per opposite user. The query only checks whether any rows exist.
			if (cursor!=null && cursor.getCount()>0)
			{
				ctx.getContentResolver().delete(updateUri, where, null);
			}
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			// The insert Uri has no user id; UserId travels in the values instead.
			Uri uri = UriHelper.getUri("message_summary_tab");
			
			ctx.getContentResolver().insert(uri, value);
		} 
		catch (Exception e) 
		{
			DevLog.e(TAG, "saveVoIPMessage error : " + e.toString());
		} 
	}
	
	/**
	 * Builds call-entry summary values from one call-history record. It binds only device
	 * contacts, with no company or friend lookup and no Missed_Reason.
	 */
	private static ContentValues readLocalMessage(Context ctx, long my_userid, 
			int type, String number, long startTime)
	{
		ContentValues value = new ContentValues();
		value.put("UserId", my_userid);
		value.put("Message_Type", 1000);
		value.put("Message_State", type==0 ? 3 : 2);
		value.put("Has_Read", 1);
		value.put("Create_Time", startTime);
		value.put("Opposite_User_ID", number);
		value.put("Voip_Call_Type", type);
		
		ContactBinding bind = ContactsUtils.bindContactByNumber(ctx, String.valueOf(number));
		if (bind!=null && bind.hasContact)
		{
			value.put("Bind_Contact_ID", bind.contact_id);
			value.put("Opposite_Name", bind.displayName);
			value.put("Bind_Has_Contact", 1);
			value.put("Bind_Is_Personal_Contact", 1);
			value.put("Bind_Phone_ID", bind.phoneId);
			value.put("Bind_Phone_Type", bind.phoneNumberTag);
			value.put("Bind_Photo_ID", bind.photoId);
		}
		else
		{
			value.put("Bind_Has_Contact", 0);
		}
		return value;
	}
	
	
	/**
	 * Turns a list of call-history ContentValues into call entries in the summary, one per
	 * Partner_Contact. It replaces any call entries already stored for those numbers in a single
	 * bulk insert.
	 */
	public static void saveLocalMessageInSummary(Context ctx,
			List<ContentValues> historyList)
	{
		if (historyList == null || historyList.size() < 1)
		{
			return;
		}
		
		try 
		{
			long my_userid = EasiioProviderHelper.getCurrentUserId(ctx);
			
			Map<String, ContentValues> valueMap = new HashMap<String, ContentValues>();
			
			// The loop walks from the end, and the first number seen wins. For list [A@t1, B@t2,
			// A@t3], the A row uses t3, the entry nearest the end.
			for (int i = historyList.size() - 1; i >= 0; i--) 
			{
				ContentValues value = historyList.get(i);
				
				// These keys must be present. A missing History_Type or Start_Time unboxes null
				// and throws, which the catch below logs, and nothing is saved.
				int type = value.getAsInteger("History_Type");
				String number = value.getAsString("Partner_Contact");
				long startTime = value.getAsLong("Start_Time");
				
				if (!valueMap.containsKey(number))
				{
					valueMap.put(number, readLocalMessage(ctx, my_userid, type, number, startTime));
				}
			}
			
			String idStr = "";
			String[] idArray = new String[valueMap.size()];
			
			valueMap.keySet().toArray(idArray);
			
			// Builds a comma-separated, escaped list for the IN clause. Example: numbers 123 and
			// 456 give '123','456'. HashMap order is not fixed, which does not matter inside IN.
			for (int i = 0; i < valueMap.size(); i++)
			{
				if (i==0)
				{
					idStr = idStr.concat(DatabaseUtils.sqlEscapeString(idArray[i]));
				}
				else
				{
					idStr = idStr.concat(",").concat(DatabaseUtils.sqlEscapeString(idArray[i]));
				}
			}
			
			Uri updateUri = UriHelper.getUri("message_summary_tab", my_userid);
			String where = "Opposite_User_ID" + 
					" in(" + idStr +") " +
					"AND " +
					"Message_Type = '1000'";
			
			Cursor cursor = ctx.getContentResolver().query(updateUri, new String[]{"_id"}, 
					where, null, null);
			// As in saveVoIPMessageInSummary, old call entries for these numbers are removed
			// first, so the bulk insert leaves one row each.
			if (cursor!=null && cursor.getCount()>0)
			{
				ctx.getContentResolver().delete(updateUri, where, null);
			}
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			ContentValues[] values = new ContentValues[valueMap.size()];
			valueMap.values().toArray(values);
			
			Uri uri = UriHelper.getUri("message_summary_tab");
			ctx.getContentResolver().bulkInsert(uri, values);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "saveLocalMessage error : " + e.toString());
		}
	}
	
	/**
	 * Inserts a push message (type 17, unread, state 3) and upserts its summary row.
	 */
	public static void savePushMessage(Context ctx, String opposite_user_id, 
			MessageJSONBean bean)
	{
		if (bean == null)
		{
			return;
		}
		
		try
		{
			long myUserId = EasiioProviderHelper.getCurrentUserId(ctx);
			ContentValues value = new ContentValues();
			value.put("UserId", myUserId);
			value.put("Message_Type", 17);
			value.put("Has_Read", 0);
			value.put("Message_State", 3);
			value.put("Create_Time", System.currentTimeMillis());
			value.put("Local_Message_Id", bean.local_msg_id);
			value.put("Attachment_Name", bean.file_name);
			value.put("Opposite_User_ID", opposite_user_id);
			value.put("Opposite_Avatar", bean.head_image);
			value.put("Opposite_Name", bean.displayname);
			value.put("Message_Content", bean.msg_content);
			
			value.put("Push_Type", bean.push_type);
			value.put("Push_Url", bean.push_url);
			value.put("Push_Title", bean.push_title);
			
			Uri uri = UriHelper.getUri("message_tab");
			ctx.getContentResolver().insert(uri, value);
			
			// The message row is stored under opposite_user_id, but the summary is keyed by
			// bean.from_user_id. The two rows line up only when the caller passes the same id.
			updateMessageSummary(ctx, myUserId, value, bean.from_user_id);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "savePushMessage error : " + e.toString());
		}
	}
	
	/**
	 * Saves the conference or group entry and refreshes its Create_Time.
	 */
	public static void saveConference(Context ctx, ConferenceBean bean)
	{
		saveConference(ctx, bean, true);
	}
	
	/**
	 * Upserts the summary entry for a conference (type 18) or group chat (type 20), matched by
	 * Opposite_UUID.
	 */
	public static void saveConference(Context ctx, ConferenceBean bean, 
			boolean needUpdate)
	{
		if (bean == null)
		{
			return;
		}
		
		try
		{
			long myUserId = EasiioProviderHelper.getCurrentUserId(ctx);
			ContentValues value = new ContentValues();
			
			value.put("UserId", myUserId);
			value.put("Message_Type", bean.is_group_chat ? 20 : 18);
			value.put("Has_Read", 1);
			value.put("Message_State", 3);
			// With needUpdate false, Create_Time is left out of the update, so an existing entry
			// keeps its position in a list sorted by time.
			if (needUpdate)
			{
				value.put("Create_Time", System.currentTimeMillis());
			}
			value.put("Opposite_UUID", bean.group_uuid);
			value.put("Opposite_User_ID", bean.host_user_id);
			value.put("Opposite_Name", bean.conf_name);
			
			Uri uri = UriHelper.getUri("message_summary_tab", myUserId);
			Uri uriInsert = UriHelper.getUri("message_summary_tab");
			
			String where = "Opposite_UUID = " + quote(bean.group_uuid)
					+ " AND " + "(Message_Type = '18' OR Message_Type = '20')";
			
			int result = ctx.getContentResolver().update(uri, value, where, null);
			if (result<=0)
			{
				// A new entry always gets a timestamp, even when needUpdate is false.
				value.put("Create_Time", System.currentTimeMillis());
				
				ctx.getContentResolver().insert(uriInsert, value);
			}
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "saveConference error : " + e.toString());
		}
	}
	
	/**
	 * Sets Create_Time to now on the conference or group entry with this UUID. Under
	 * SUMMARY_ORDER_BY_CREATE_TIME that entry then sorts first. An empty UUID does nothing.
	 */
	public static void updateGroupOrConferenceTime(Context ctx, String groupUUID)
	{
		if (TextUtils.isEmpty(groupUUID))
		{
			return;
		}
		
		try
		{
			long userId = EasiioProviderHelper.getCurrentUserId(ctx);
			Uri uri = UriHelper.getUri("message_summary_tab", userId);
			String where = "Opposite_UUID = " + quote(groupUUID)
					+ " AND " + "Message_Type IN (18, 20)";
			ContentValues value = new ContentValues();
			value.put("Create_Time", 
					System.currentTimeMillis());
			
			ctx.getContentResolver().update(uri, value, where, null);
		}
		catch (Exception e)
		{
			DevLog.e(TAG, "updateGroupOrConferenceTime error : " + e.toString());
		}
	}
	
	/**
	 * Returns true when a type 18 or 20 summary row exists for groupUUID. It returns false when no
	 * row exists, the cursor is null, or the query throws.
	 */
	public static boolean isGroupOrConferenceExit(Context ctx, String groupUUID)
	{
		Cursor cursor = null;
		
		try
		{
			long userId = EasiioProviderHelper.getCurrentUserId(ctx);
			Uri uri = UriHelper.getUri("message_summary_tab", userId);
			String where = "Opposite_UUID = " + quote(groupUUID)
					+ " AND " + "Message_Type IN (18, 20)";
			
			cursor = ctx.getContentResolver().query(uri, new String[]{"_id"}, where, null, null);
			if (cursor!=null)
			{
				return cursor.getCount() > 0;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * When the user's summary holds no chat, push, conference or group rows, it wipes all of that
	 * user's messages and conference chats. This keeps message_tab from holding rows that no
	 * summary shows.
	 */
	public static void initWhatsupData(Context ctx, long userId)
	{
		Cursor cursor = null;
		
		try 
		{
			Uri uri = UriHelper.getUri("message_summary_tab", userId);
			cursor = ctx.getContentResolver().query(uri, new String[]{"_id", "Message_Type"}, 
					"Message_Type IN (0, 2, 1, 3, 17, 18, 20 )", 
					null, null);
			// A null cursor skips the wipe; only a query that returns zero rows triggers it.
			if (cursor!=null && cursor.getCount()<=0)
			{
				clearMessages(ctx, userId);
				ConferenceDAO.clearAllChats(ctx, userId);
			}
		} 
		catch (Exception e) 
		{
			
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Deletes every message_tab row for userId with no type filter. Summary rows and drafts are
	 * not touched, and errors are dropped without logging.
	 */
	public static void clearMessages(Context ctx, long userId)
	{
		try 
		{
			Uri uri = UriHelper.getUri("message_tab", userId);
			ctx.getContentResolver().delete(uri, null, null);
		} 
		catch (Exception e) 
		{
			
		}
	}
}
