package com.belbefen.android.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatActivity;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.groupchat.GroupChatActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.whatsup.WhatsUpUtils;

import org.apache.http.util.TextUtils;

public class MessagesNotification {
    
	private static final String TAG = "[EASIIO]MessagesNotification";
	
    public static final int TYPE_UNREAD_MESSAGE = 1;
    public static final int TYPE_MISSED_CALL = 2;
    
    private static NotificationManager mNotificationMgr;
    
    public static void updateMessagesNotification(Context context, String from_number, int msgType) {
    	updateMessagesNotification(context, from_number, null, msgType, false);
    }
    
    public static void updateMessagesNotification(Context context, String from_number, String groupUUID, int msgType, boolean isGroupChat) {
    	MarketLog.d(TAG, "updateMessagesNotification : from_number = " + from_number
    			+ ", groupUUID = " + groupUUID + ", msgType = " + msgType);
    	
    	if (msgType != MessageType.MSG_TYPE_TEXT && msgType != MessageType.MSG_TYPE_IMAGE 
    			&& msgType != MessageType.MSG_TYPE_VOICE && msgType != MessageType.MSG_TYPE_FILE) {
    		MarketLog.e(TAG, "updateMessagesNotification : is not text or image or voice");
    		return;
    	}
    	
    	long user_id = EasiioProviderHelper.getCurrentUserId(context);

    	int unreadCount = WhatsUpUtils.getAllUnreadCount(context, user_id) + ConferenceDAO.getAllUnreadChatCount(context, user_id);
    	
    	if (unreadCount <= 0) {
    		MarketLog.e(TAG, "updateMessagesNotification : unreadCount <= 0");
    		return;
    	}
    	
        String tickerText = context.getString(R.string.notification_message);
        Notification notification = new Notification(R.drawable.icon_notification_message, tickerText, System.currentTimeMillis());

        String notifLine1 = context.getString(R.string.app_name);
        String notifLine2 = context
                .getString(R.string.notification_unread_messages, unreadCount);
        
        Intent notificationIntent;
        
        if (unreadCount == 1) {
        	if (TextUtils.isEmpty(groupUUID)) {
        		notificationIntent = new Intent(context, MessagesContentActivity.class);
        		notificationIntent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID", from_number);
        		
        	} else {
        		Class<?> cls = isGroupChat ? GroupChatActivity.class : ConferenceChatActivity.class;
        		notificationIntent = new Intent(context, cls);
        		notificationIntent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", groupUUID);
        	}
        	
        } else {
	        notificationIntent = new Intent(context, EasiioHomeFragmentPBXActivity.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        Bundle bundle = new Bundle();  
	        bundle.putInt("com.belbefen.android.EXTRA_NOTIFICATION_TYPE", TYPE_UNREAD_MESSAGE);
	        notificationIntent.putExtras(bundle);  
        }
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 20, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.setLatestEventInfo(context, notifLine1, notifLine2, contentIntent);
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND
        		| Notification.DEFAULT_VIBRATE;
        
        getNotificationManager(context).notify(EasiioConstants.NOTIFICATION_ID_UNREAD_MESSAGES, notification);
    }
    
    public static void updateMissedCallNotification(Context context, String from_number) {
    	MarketLog.d(TAG, "updateMissedCallNotification : from_number = " + from_number);
    	
        String tickerText = context.getString(R.string.you_missed_sb_call);	//you missed sb call
        Notification notification = new Notification(R.drawable.icon_history_missed, tickerText, System.currentTimeMillis());

        String notifLine1 = context.getString(R.string.app_name);
        String notifLine2 = context.getString(R.string.you_missed_sb_call);
        
        Intent notificationIntent = new Intent(context, EasiioHomeFragmentPBXActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        Bundle bundle = new Bundle();  
        bundle.putInt("com.belbefen.android.EXTRA_NOTIFICATION_TYPE", TYPE_MISSED_CALL);
        notificationIntent.putExtras(bundle);  
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 30, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.setLatestEventInfo(context, notifLine1, notifLine2, contentIntent);
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND
        		| Notification.DEFAULT_VIBRATE;
        
        getNotificationManager(context).notify(EasiioConstants.NOTIFICATION_ID_MISSED_CALL, notification);
    }
    
    public static void updateMissedConferenceNotification(Context context, String groupUUID) {
    	MarketLog.d(TAG, "updateMissedConferenceNotification : groupUUID = " + groupUUID);
    	
    	String tickerText = context.getString(R.string.you_missed_a_conference);
        Notification notification = new Notification(R.drawable.icon_conference_invite_head, tickerText, System.currentTimeMillis());

        String notifLine1 = context.getString(R.string.app_name);
        String notifLine2 = context.getString(R.string.you_missed_a_conference);
        
        Intent notificationIntent = new Intent(context, ConferenceChatActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", groupUUID);
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 40, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.setLatestEventInfo(context, notifLine1, notifLine2, contentIntent);
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND
        		| Notification.DEFAULT_VIBRATE;
        
        getNotificationManager(context).notify(EasiioConstants.NOTIFICATION_ID_MISSED_CONFERENCE, notification);
    }
    
    private static NotificationManager getNotificationManager(Context context) {
    	if (mNotificationMgr == null) {
    		mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	return mNotificationMgr;
    }
    
    public static void cancelMessageNotification(Context context) {
    	getNotificationManager(context).cancel(EasiioConstants.NOTIFICATION_ID_UNREAD_MESSAGES);
    }
    
    public static void cancelMissedCallNotification(Context context) {
    	getNotificationManager(context).cancel(EasiioConstants.NOTIFICATION_ID_MISSED_CALL);
    	
    }
    
    public static void cancelMissedConferenceNotification(Context context) {
    	getNotificationManager(context).cancel(EasiioConstants.NOTIFICATION_ID_MISSED_CONFERENCE);
    	
    }
    
    public static void cancelAllNotification(Context context) {
    	cancelMessageNotification(context);
    	cancelMissedCallNotification(context);
    }
}
