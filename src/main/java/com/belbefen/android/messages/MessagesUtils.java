/*
 * Helpers over the message and message summary tables of the content provider and the message
 * sending APIs. Reading methods query message_tab or message_summary_tab and map rows to
 * MessageBean by fixed column positions, so they depend on the column order of the cursors passed
 * in. Sending methods store an outgoing row keyed by a local id taken from
 * System.currentTimeMillis, move it to state 1, send JSON built with that same id, and set state 4
 * if a step throws. saveOfflineMessages hands a batch of received JSON messages to the DAO that
 * matches each msg_type, and the remaining helpers build SIP destination addresses, screen share
 * tags and unique media file names.
 */
package com.belbefen.android.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.MessageAPI;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.settings.BindRW40DialogActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesUtils {

    private static final String TAG = "[EASIIO] MessagesUtils";

    public static final int SEND_MESSAGE_SUCCESS = 1;
    public static final String MIME_TYPE_TEXT = "text/html";
    public static final String MIME_TYPE_JSON = "text/json";

    /**
     * Returned by getUnreadMessagesNumber when the query throws or matches no rows.
     */
    private static final int FAILED = -1;
    /**
     * Prefix of a screen share message; the meeting id follows it directly.
     */
    private static final String SCREEN_SHARE_TAG = "E-SCREEN-SHARE:";

    /**
     * Counts rows with Has_Read 0 and Message_State 3 of types 0 to 3 or 17 using the cursor's row
     * count. An empty result leaves FAILED in place, so callers get -1 for zero matches as well as
     * for a query error, never 0.
     */
    public static int getUnreadMessagesNumber(Context context, long user_id) {
        int messages_count = FAILED;

        try {
            Uri uri_messages = UriHelper.getUri("message_tab", user_id);
            String selection = "Has_Read = '0' AND Message_State = '3' AND Message_Type IN ( "
                    + String.valueOf(0)+ " , "
                    + String.valueOf(1)+ " , "
                    + String.valueOf(2)+ " , "
                    + String.valueOf(3)+ " , "
                    + String.valueOf(17)+")";

            Cursor mQueryCursor = context.getContentResolver().query(uri_messages, new String[]{"_id"}, selection, null, null);

            if (mQueryCursor != null && mQueryCursor.moveToFirst()) {
                messages_count = mQueryCursor.getCount();
                if (mQueryCursor != null && !mQueryCursor.isClosed())
                    mQueryCursor.close();
            } else {
                if (mQueryCursor != null && !mQueryCursor.isClosed())
                    mQueryCursor.close();
            }
        } catch (Exception e) {
            MarketLog.e(TAG, "getUnreadMessagesNumber failed : " + e.toString());
            messages_count = FAILED;
        }

        return messages_count;
    }

    /**
     * Expects a JSON object with a messages array whose items carry a content string and a from
     * user id; each content is decoded by MessageJSONUtils.readMessageJSON and null results are
     * skipped.
     */
    public static void saveOfflineMessages(Context context, String message) {

        try {
            JSONObject offline_message_json_object = new JSONObject(message);
            JSONArray message_list = offline_message_json_object.getJSONArray("messages");

            long my_userid=EasiioProviderHelper.getCurrentUserId(context);
            Intent rw40_bind_dialog_intent=null;

            for (int i = 0; i < message_list.length(); i++) {
                JSONObject message_json_object = message_list.getJSONObject(i);;

                MessageJSONBean message_bean=MessageJSONUtils.readMessageJSON(message_json_object.getString("content"));

                // from is read before the null check, so an item without it throws JSONException
                // and the outer catch ends the whole batch, leaving items already saved in place.
                String opposite_user_id=message_json_object.getString("from");

                if(message_bean==null)
                    continue;

                // Group conference messages are stored through ConferenceDAO, except type 10 which
                // is dropped, and never reach the switch below.
                if(message_bean.is_group_conference){
                    if(message_bean.msg_type!=10)
                        ConferenceDAO.saveReceivedConferenceChat(context,my_userid, message_bean);
                    continue;
                }

                int message_type = message_bean.msg_type;
                switch (message_type) {

                    case 17:
                        MessagesDAO.savePushMessage(context,opposite_user_id, message_bean);
                        break;

                    // These types are accepted and ignored.
                    case 16:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                        break;
                    // Types 101 and 103 only prepare the dialog intent; if a batch holds several,
                    // the later one replaces the earlier and only the last is started after the
                    // loop.
                    case 101:
                        rw40_bind_dialog_intent =new Intent(context, BindRW40DialogActivity.class);
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_DEVICE",message_bean.device);
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_UUID",message_bean.bind_uuid);
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_USER_ID",opposite_user_id);
                        //bind rw40
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG",1);
                        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                        rw40_bind_dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        break;
                    case 103:
                        rw40_bind_dialog_intent=new Intent(context, BindRW40DialogActivity.class);
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_DEVICE",message_bean.device);
                        //unbind rw40
                        rw40_bind_dialog_intent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG",0);
                        rw40_bind_dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        break;
                    case 104:
                        break;
                    case 105:
                        // Updates the missed call notification for the caller and records a
                        // history entry of type 1 at the message create time, with zero for the
                        // last two values.
                        MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(),message_bean.caller_number);
                        HistoryDAO.saveHistory(context, 1, message_bean.caller_number, message_bean.create_time, 0L, 0L);
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Types 0 to 3 are stored as received chat messages from opposite_user_id.
                        MessagesDAO.saveReceivedMessage(context,my_userid,opposite_user_id, message_bean);
                        break;
                    default:
                        break;
                }
            }

            if(rw40_bind_dialog_intent!=null)
                context.startActivity(rw40_bind_dialog_intent);

        } catch (Exception e) {
            MarketLog.e(TAG, "saveOfflineMessages failed : " + e.toString());
        }

    }
    /**
     * Returns the message summary cursor for the specified user. Callers must
     * close the cursor when they are done with it.
     */
    public static Cursor queryMessageSummary(Context context,long user_id) {
        Cursor cursor=null;
        try{

            Uri summary_uri = UriHelper.getUri("message_summary_tab", user_id);
            // Only types 0 to 3 are selected, unlike MessagesSync, which reads every type except
            // 18 and 20.
            String selection = "Message_Type IN (" + String.valueOf(0) + ", "
                    + String.valueOf(2) + ", "
                    + String.valueOf(1) + ", "
                    + String.valueOf(3)
                    + " )";

            cursor = context.getContentResolver().query(
                    summary_uri,
                    MessagesProjection.SUMMARY_PROJECTION,
                    selection,
                    null,
                    "Create_Time DESC");
        }catch(Exception e){
            // A failed query returns null rather than throwing, so callers must check for null as
            // well as an empty cursor.
            DevLog.d(TAG,"queryMessageSummary() failed : "+e.toString());
            cursor=null;
        }
        return cursor;
    }

    /**
     * Reads the row at the cursor's current position without moving it and lets exceptions
     * through. Push fields come from columns 16 to 18, whereas readMessageSummaryItem reads them
     * from 23 to 25, so each reader fits a different column layout.
     */
    public static MessageBean readMessageItem(Cursor mCursor){
        MessageBean message=new MessageBean();
        message._id=mCursor.getLong(0);
        message.opposite_avatar=mCursor.getString(5);
        message.opposite_name=mCursor.getString(4);
        message.opposite_userid=mCursor.getString(2);
        message.opposite_uuid=mCursor.getString(3);
        message.local_msg_id=mCursor.getLong(6);
        message.create_time=mCursor.getLong(8);
        message.message_content=mCursor.getString(11);
        message.has_read=mCursor.getInt(9);
        message.message_state=mCursor.getInt(10);
        message.message_type=mCursor.getInt(7);

        message.attach_name=mCursor.getString(12);
        message.attach_size=mCursor.getLong(13);

        message.result=mCursor.getString(15);
        message.result_code=mCursor.getString(14);
        message.push_type=mCursor.getInt(16);
        message.push_url=mCursor.getString(17);
        message.push_title=mCursor.getString(18);

        return message;
    }

    /**
     * Same mapping as readMessageItem for columns 0 to 15, plus photo id, VoIP call type, push
     * fields and company contact flag at 21 to 26. Any read error, such as a cursor with fewer
     * columns, yields null instead of an exception.
     */
    public static MessageBean readMessageSummaryItem(Cursor mCursor){
        MessageBean message=null;
        try{
            message=new MessageBean();

            message._id=mCursor.getLong(0);
            message.opposite_avatar=mCursor.getString(5);
            message.opposite_name=mCursor.getString(4);
            message.opposite_userid=mCursor.getString(2);
            message.opposite_uuid=mCursor.getString(3);
            message.local_msg_id=mCursor.getLong(6);
            message.create_time=mCursor.getLong(8);
            message.message_content=mCursor.getString(11);
            message.has_read=mCursor.getInt(9);
            message.message_state=mCursor.getInt(10);
            message.message_type=mCursor.getInt(7);

            message.attach_name=mCursor.getString(12);
            message.attach_size=mCursor.getLong(13);

            message.result=mCursor.getString(15);
            message.result_code=mCursor.getString(14);
            message.photoId=mCursor.getLong(21);
            message.voip_call_type=mCursor.getInt(22);

            message.push_type=mCursor.getInt(23);
            message.push_url=mCursor.getString(24);
            message.push_title=mCursor.getString(25);
            message.is_company_contact=mCursor.getInt(26);

        }catch(Exception e){
            message=null;
        }

        return message;
    }

    /**
     * Extracts the part between the first colon and the first @: for "sip:1001@host", start is 3
     * and end is 8, giving "1001". With no colon after position 0, or no @ after the colon, the
     * input comes back unchanged; null or empty input returns null.
     */
    public static String getNumberFromRemote(String remote) {

        String number = null;
        if (!TextUtils.isEmpty(remote)) {
            number = remote;
            int start = remote.indexOf(":");
            int end = remote.indexOf("@");
            if (end > start && start > 0 && end > 0) {
                number = remote.substring(start + 1, end);
            }
        }
        return number;
    }

    /**
     * Returns the local id of the stored message, or -1 when the message or its recipient is
     * missing or any step throws. The same id is used as the row's local_msg_id, inside the JSON
     * and in the MessageAPI call.
     */
    public static long sendMessage(final Context context,final long user_id,final String sip_url,
                                   MessageJSONBean message, IResponseListener listener){
        long insert_message_id=-1;
        if(message == null || TextUtils.isEmpty(message.to_user_id))
            return insert_message_id;
        insert_message_id=System.currentTimeMillis();// save to data base, from local_msg_id get Message
        try {
            MessagesDAO.saveSendMessage(context, user_id, insert_message_id, message);
            // The row is moved to state 1 before encoding and sending; if saving, encoding or
            // sending throws, the catch sets state 4.
            MessagesDAO.updateSendMessageState(context, user_id, insert_message_id, 1);
            String messageJsonStr = MessageJSONUtils.createMessageJSON(insert_message_id, message);
            MessageAPI.sendMessage(context, sip_url, messageJsonStr, insert_message_id, listener);
        } catch (Exception e) {
            MarketLog.e(TAG, "send message failed : " + e.toString());
            try {
                MessagesDAO.updateSendMessageState(context, user_id, insert_message_id, 4);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            insert_message_id=-1;
        }

        return insert_message_id;
    }

    /**
     * Stores the outgoing message in state 1 like sendMessage but does not send it; returns the
     * local id or -1.
     */
    public static long saveSendMessage(final Activity context,final long user_id,
                                   MessageJSONBean message){
        long insert_message_id=-1;
        if(message == null || TextUtils.isEmpty(message.to_user_id))
            return insert_message_id;
        insert_message_id=System.currentTimeMillis();// save to data base, from local_msg_id get Message
        try {
            MessagesDAO.saveSendMessage(context, user_id, insert_message_id, message);
            MessagesDAO.updateSendMessageState(context, user_id, insert_message_id, 1);
        } catch (Exception e) {
            MarketLog.e(TAG, "send message failed : " + e.toString());
            try {
                MessagesDAO.updateSendMessageState(context, user_id, insert_message_id, 4);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            insert_message_id=-1;
        }

        return insert_message_id;
    }

    /**
     * Reads the first row of the conversation cursor for opposite_user_id and returns true only if
     * it is in state 1 and was created at most 20000 ms ago. For example, a row created 15 s ago
     * returns true, while one created 25 s ago is set to state 4 and false is returned; any other
     * state, or no row, returns false.
     */
    public static boolean isInSendingMessage(Context context,long user_id,String opposite_user_id){
        MarketLog.d(TAG,"isInSendingMessage, opposite_user_id : "+opposite_user_id);
        Cursor mCursor = MessagesDAO.getMessagesContentCursor(context, user_id, opposite_user_id);
        if (mCursor != null && mCursor.moveToFirst()) {
            MessageBean message=readMessageItem(mCursor);

            // The cursor is closed as soon as the row is copied, before the state update below.
            if(mCursor!=null&&!mCursor.isClosed()) mCursor.close();

            // a message left in sending state for too long is marked as failed
            if(message.message_state==1){
                if(System.currentTimeMillis()-message.create_time<=20000L)
                    return true;
                else
                    MessagesDAO.updateSendMessageState(context,user_id, message.local_msg_id, 4);
            }
        }else{
            if(mCursor!=null&&!mCursor.isClosed()) mCursor.close();
        }

        return false;
    }

    /**
     * Builds "sip:<id>@<domain>", which getNumberFromRemote turns back into the id.
     */
    public static String getDestUrl(String opposite_user_id,String domain){
        String ret = "sip:" + opposite_user_id + "@" + domain;
        return ret;
    }

    /**
     * Returns the first summary row for the contact mapped with readMessageItem, or null when
     * there is none or reading fails; a non-null cursor is closed in the finally block.
     */
    public static MessageBean getMessageByOppositeUserId(Context context,long user_id,String opposite_user_id){
        MessageBean message=null;
        Cursor mCursor = MessagesDAO.queryMessageSummaryCursor(context, user_id, opposite_user_id);
        try{
            if(mCursor!=null&&mCursor.moveToFirst()){
                message=readMessageItem(mCursor);
            }
        }catch(Exception e){
            MarketLog.e(TAG,"getMessageByUUID failed : "+e.toString());
        }finally{
            if(mCursor!=null&&!mCursor.isClosed()) mCursor.close();
        }
        return message;

    }
    /**
     * Same pattern as getMessageByOppositeUserId, for a single message id.
     */
    public static MessageBean getMessageByID(Context context,long user_id,long message_id){
        MessageBean message=null;
        Cursor mCursor = MessagesDAO.getMessageCursorById(context,user_id, message_id);
        try{
            if(mCursor!=null&&mCursor.moveToFirst()){
                message=readMessageItem(mCursor);
            }
        }catch(Exception e){
            MarketLog.e(TAG,"getMessageByID failed : "+e.toString());
        }finally{
            if(mCursor!=null&&!mCursor.isClosed()) mCursor.close();
        }
        return message;
    }

    /**
     * The suffix is appended as given, so it must include its dot: ".pdf" gives "file_<uuid>.pdf".
     */
    public static String createMessageFileName(String suffix){
        return "file_"+UUID.randomUUID()+suffix;
    }

    public static String createMessageImageName(){
        return "imagemsg_"+UUID.randomUUID()+".jpg";
    }

    public static String createMessageVoiceName(){
        return "voicemsg_"+UUID.randomUUID()+".m4a";
    }

    /**
     * Fetches Has_Read for one contact's rows of types 0 to 3 or 17 whose state is not '0', and
     * counts the zeros one by one. Returns 0 for an empty contact id, no rows or an error, unlike
     * getUnreadMessagesNumber, which returns -1.
     */
    public static final int getUnreadMessagesCount(Context context,long user_id,String opposite_user_id) {

        int unread_messages_count = 0;

        if (TextUtils.isEmpty(opposite_user_id)) {
            return unread_messages_count;
        }

        Cursor mQueryCursor=null;
        try {
            Uri uri_messages = UriHelper.getUri("message_tab", user_id);
            String selection = "Opposite_User_ID = ? AND " +
                                "Message_State <> '0' AND " +
                            "Message_Type IN ( "
                            + String.valueOf(0)+ " , "
                            + String.valueOf(1)+ " , "
                            + String.valueOf(2)+ " , "
                            + String.valueOf(3)+ " , "
                            + String.valueOf(17)+")";

            mQueryCursor= context.getContentResolver().query(uri_messages, new String[]{"Has_Read"},
                    selection, new String[]{opposite_user_id}, null);

            if (mQueryCursor != null) {
                if (mQueryCursor.moveToFirst()) {
                    for (int i = 0; !mQueryCursor.isAfterLast(); i++) {
                        if (mQueryCursor.getInt(0) == 0) {
                            unread_messages_count++;
                        }
                        mQueryCursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            DevLog.e(TAG, "getUnreadWhatsUpCount error : " + e.toString());
        } finally {
            if ((mQueryCursor != null) && !mQueryCursor.isClosed()) {
                mQueryCursor.close();
            }
        }

        return unread_messages_count;
    }

    /**
     * Sends a type 16 message carrying the login UUID to the user's own id at the SIP realm, 15
     * seconds after the call. new Handler() binds to the calling thread's Looper, so this must be
     * called from a thread that has one.
     */
    public static void startToSendLoginMessage(final Context context){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    // The context must be an Activity whose application is EasiioApp; otherwise
                    // the cast throws and the exception is only printed. Nothing is sent when no
                    // SIP info is stored.
                    final Activity activity=(Activity)context;
                    final EasiioApp app = (EasiioApp) activity.getApplication();
                    SipInfo sip_info=UserInfoDAO.getSipInfo(context);
                    if(sip_info!=null){
                        String login_uuid= EasiioProviderHelper.getCurrentUserLoginUUID(context);
                        long my_userid= EasiioProviderHelper.getCurrentUserId(context);

                        // send login message
                        MessageJSONBean message = new MessageJSONBean();
                        message.msg_type = 16;
                        message.from_uuid = login_uuid;

                        String desturl = MessagesUtils.getDestUrl(String.valueOf(my_userid), sip_info.sip_realm);
                        app.sendMessage(desturl, String.valueOf(my_userid), MIME_TYPE_TEXT,
                                MessageJSONUtils.createMessageJSON(System.currentTimeMillis(), message));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 15*1000);// 15 seconds

    }

    /**
     * For example, meet id 42 gives "E-SCREEN-SHARE:42".
     */
    public static String getScreenShareTag(String meet_id){
        return SCREEN_SHARE_TAG+meet_id;
    }

    /**
     * Null or empty text is never a screen share.
     */
    public static boolean isScreenShare(String msg){
        boolean isScreenShare = false;

        if(TextUtils.isEmpty(msg)){
            return isScreenShare;
        }

        return msg.startsWith(SCREEN_SHARE_TAG);
    }

    /**
     * Drops the first 15 characters without checking them, so "E-SCREEN-SHARE:42" gives "42"; text
     * of 15 characters or fewer gives an empty string.
     */
    public static String getScreenShareMeetId(String msg){
        String meet_id = "";

        if(TextUtils.isEmpty(msg) || msg.length() <= SCREEN_SHARE_TAG.length()){
            return meet_id;
        }
        return msg.substring(SCREEN_SHARE_TAG.length());
    }

    /**
     * Sends a bind or unbind control message to to_userid at the stored SIP domain through
     * EasiioApp, without storing a row. The JSON is built before the try, so errors there reach
     * the caller, while send errors are only logged.
     */
    public static void sendRW40BindMessage(Activity activity,String from_userid,String to_userid,String bind_uuid,boolean is_bind){
        // send bind message
        long insert_message_id=System.currentTimeMillis();
        String message_json=MessageJSONUtils.createRW40MessageJSON(insert_message_id,bind_uuid,is_bind);
        String domain=EasiioProviderHelper.getSipDomain(activity);
        try{
            final EasiioApp app = (EasiioApp) activity.getApplication();
            String desturl = MessagesUtils.getDestUrl(to_userid, domain);
            app.sendMessage(desturl, from_userid, MessagesUtils.MIME_TYPE_TEXT,message_json);
        }catch(Exception e){
            MarketLog.e(TAG,"sendRW40BindMessagefailed : "+e.toString());
        }
    }
    /**
     * Sends a fixed JSON payload to the current user's own id with the constant id 123456789 and
     * no listener.
     */
    public static void testSendRW40BindMessage(Activity activity){
        String message_json="{\"message\":{\"is_group_chat\":0,\"create_time\":\"1433472572\",\"msg_type\":\"101\",\"device\":\"+8600000000001\",\"bind_uuid\":\"fa9d2a91-38fd-4dc0-8f5b-2de93320688d\"}}";
        String to_userid=String.valueOf(EasiioProviderHelper.getCurrentUserId(activity));
        MessageAPI.sendMessage(activity, to_userid, message_json, 123456789L,null);
    }

    /**
     * Sends the same type 16 login payload as startToSendLoginMessage, but at once and through
     * MessageAPI instead of EasiioApp, with no listener.
     */
    public static void sendLoginMessage(Context context){
        long insert_message_id=System.currentTimeMillis();
        String to_userid=String.valueOf(EasiioProviderHelper.getCurrentUserId(context));
        String login_uuid= EasiioProviderHelper.getCurrentUserLoginUUID(context);

        MessageJSONBean login_message=new MessageJSONBean();
        login_message.msg_type=16;
        login_message.from_uuid=login_uuid;
        String message_json=MessageJSONUtils.createMessageJSON(insert_message_id,login_message);
        MessageAPI.sendMessage(context, to_userid, message_json, insert_message_id,null);
    }
}
