/*
 * Maintains a single ongoing call notification and keeps it in step with call broadcasts. One
 * instance, replaced by onAppContextChanged, registers a receiver for four call actions. The
 * receiver routes each action to updateCallNotification or notifyIncomingCall, which resolve a
 * display name and rebuild the notification text and tap target. It then calls show or cancel,
 * which post or remove the notification under NOTIFICATION_ID_CALL_UPDATE. mIsIncomingCall and
 * mCallsTotal carry state between broadcasts, so that when an incoming call stops the notification
 * can return to the active-calls view. If the application context no longer matches, show refuses
 * to post and the receiver destroys the instance.
 */
package com.belbefen.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.CallInfo;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.belbefen.android.voip.VoipInCallActivity;

public class EasiioCallNotification {
	private static final String TAG = "[EASIIO]EasiioCallNotification";
	
	private static EasiioCallNotification sInstance;

	/**
	 * Lazily creates the shared instance; the constructor reads EasiioApp's context and calls
	 * getString on it, so this must not run before EasiioApp.onCreate.
	 */
	public static synchronized EasiioCallNotification getInstance()
	{
		if (sInstance == null) {
			sInstance = new EasiioCallNotification();
		}
		return sInstance;
	}

	/**
	 * Destroys the old instance, which cancels its notification and unregisters its receiver,
	 * before building a new one from the current context.
	 */
	public static synchronized void onAppContextChanged()
	{
		if (sInstance != null) {
			sInstance.destroy();
		}
		sInstance = new EasiioCallNotification();
	}

	private Context mAppContext = null;

	/**
	 * Tap targets: the call status screen for active calls and the in-call screen for a ringing
	 * call; both are reused and wrapped in a fresh PendingIntent on each update.
	 */
	private Intent mNotificationIntentCalls;
	private Intent mNotificationIntentIncomingCall;
	private final String mContentTitle;
	private Notification mNotification;
	
	/**
	 * True while a ringing incoming call owns the notification; set on START_INCOMING_CALL and
	 * cleared on CALL_CHANGED and STOP_INCOMING_CALL.
	 */
	private boolean mIsIncomingCall = false;
	/**
	 * Last reported call count and display text, reused when an incoming call stops to restore the
	 * active-calls notification.
	 */
	private int mCallsTotal = 0;
	private String mCallsNumber = ""; 


	private EasiioCallNotification()
	{
		MarketLog.d(TAG, "EasiioCallNotification(): constructor");
		mAppContext = EasiioApp.getContextEasiio();

		mNotification = new Notification();
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT; // Ongoing event (a call in progress)

		mContentTitle = mAppContext.getString(R.string.app_name);
		
		mNotificationIntentCalls = new Intent(mAppContext, VoipCallStatusActivity.class);
		mNotificationIntentCalls.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		mNotificationIntentIncomingCall = new Intent(mAppContext, VoipInCallActivity.class);
		mNotificationIntentIncomingCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// One receiver is registered under four filters; the single unregisterReceiver call in
		// destroy removes all of them.
		mAppContext.registerReceiver(mCallBroadcastReceiver, new IntentFilter("com.belbefen.android.action.ACTION_VOIP_CALL_CHANGED"));
		mAppContext.registerReceiver(mCallBroadcastReceiver, new IntentFilter("com.belbefen.android.action.ACTION_VOIP_START_INCOMING_CALL"));
		mAppContext.registerReceiver(mCallBroadcastReceiver, new IntentFilter("com.belbefen.android.action.ACTION_VOIP_STOP_INCOMING_CALL"));
		mAppContext.registerReceiver(mCallBroadcastReceiver, new IntentFilter("com.belbefen.android.action.ACTION_VOIP_MISSED_INCOMING_CALL"));

		mCallsTotal = 0;
		mCallsNumber = "";
	}

	private synchronized void updateCallNotification(String number, int callsTotal)
	{
		MarketLog.i(TAG, "updateCallsCount(number=" + number + ", callsTotal=" + callsTotal + "); mIsIncomingCall=" + mIsIncomingCall);

		mCallsTotal = callsTotal;
		
		// With no incoming call and a count of zero or less, nothing is rebuilt and only
		// mCallsTotal is stored.
		if (mIsIncomingCall || callsTotal > 0) 
		{
			// Name lookup order: company user by ID, then company user by contact number, then
			// device contact, then the raw number; an empty number shows the 'unknown' string.
			if (!TextUtils.isEmpty(number)) {
				mCallsNumber = "";
		    	CompanyUser user;
				long userid = EasiioProviderHelper.getCurrentUserId(mAppContext);
				
				user = CompanyDAO.getCompanyUserByEasiioId(mAppContext, userid, number);
				if (user == null) {
					user = CompanyDAO.getCompanyUserByContactNumber(mAppContext, userid, number);	
				}
				
				if (user != null) {
					mCallsNumber = user.display_name;
				} else {
					ContactBinding binding = ContactsUtils.bindContactByNumber(mAppContext, number);
					if(binding != null && binding.hasContact){
						mCallsNumber = binding.displayName;
					}
				}
				
				if (TextUtils.isEmpty(mCallsNumber)) {
					mCallsNumber = number;
				}
			} else {
				mCallsNumber = mAppContext.getString(R.string.unknown);
			}
			
			// A ringing call opens the in-call screen; otherwise the status screen opens.
			Intent intent = mIsIncomingCall ? mNotificationIntentIncomingCall : mNotificationIntentCalls;

			// update notification icon
			mNotification.icon = R.drawable.icon_notification_voip_call;
			
			// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
			// PendingIntent instead of creating another one.
			mNotification.setLatestEventInfo(mAppContext, mContentTitle, mCallsNumber, PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	private synchronized void notifyIncomingCall(CallInfo callInfo)
	{
		if (callInfo != null) {
			MarketLog.i(TAG, "notifyIncomingCall(callsNumber=" + callInfo.getPartnerContact() + ")");
			
			String callsNumber = callInfo.getPartnerContact();
			String content = callsNumber;
			
			// Unlike updateCallNotification, a device contact found here overrides the company
			// user's name; the raw number is kept when both lookups fail.
			if (!TextUtils.isEmpty(callsNumber)) {
		    	CompanyUser user;
				long userid = EasiioProviderHelper.getCurrentUserId(mAppContext);
				
				user = CompanyDAO.getCompanyUserByEasiioId(mAppContext, userid, callsNumber);
				if (user == null) {
					user = CompanyDAO.getCompanyUserByContactNumber(mAppContext, userid, callsNumber);	
				}
				
				if (user != null) {
					content = user.display_name;
				} 
				
				ContactBinding binding = ContactsUtils.bindContactByNumber(mAppContext, callsNumber);
				if(binding != null && binding.hasContact){
					content = binding.displayName;
				}
				
				if (TextUtils.isEmpty(content)) {
					content = callsNumber;
				}
			} else {
				content = mAppContext.getString(R.string.unknown);
			}

			// The CallInfo reaches the in-call screen through this extra, which
			// FLAG_UPDATE_CURRENT below refreshes.
			mNotificationIntentIncomingCall.putExtra("com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO", callInfo);
			
			// update notification icon
			mNotification.icon = R.drawable.icon_notification_voip_call;
			mNotification.setLatestEventInfo(mAppContext, mContentTitle, content, PendingIntent.getActivity(mAppContext, 0, mNotificationIntentIncomingCall, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	public void show() {
		MarketLog.d(TAG, "show()...");

		// Posting is skipped if this instance was destroyed or was built for an older application
		// context.
		boolean appContextChanged = (mAppContext == null || mAppContext != EasiioApp.getContextEasiio());
		if (appContextChanged) {
			MarketLog.w(TAG, "show(): Application context changed; return");
			return;
		}
		
		try {
			NotificationManager nm = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(EasiioConstants.NOTIFICATION_ID_CALL_UPDATE, mNotification);
		}
		catch (Exception e) {
			MarketLog.e(TAG, "show e:" + e);
		}
	}

	public void cancel() {
		MarketLog.d(TAG, "cancel()...");
		try {
			NotificationManager nm = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(EasiioConstants.NOTIFICATION_ID_CALL_UPDATE);
		}
		catch (Exception e) {
			MarketLog.e(TAG, "cancel e:" + e);
		}
	}

	/**
	 * An exception is logged and stops the remaining teardown steps that follow it.
	 */
	private void destroy() {
		try {
			MarketLog.d(TAG, "destroy...");
			
			cancel();

			mAppContext.unregisterReceiver(mCallBroadcastReceiver);

			mCallBroadcastReceiver = null;
			mAppContext = null;
			mNotification = null;
			mNotificationIntentCalls = null;
			mNotificationIntentIncomingCall = null;
		}
		catch (Exception e) {
			MarketLog.e(TAG, "destroy e:" + e);
		}
	}


	private BroadcastReceiver mCallBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			MarketLog.d(TAG, "onReceive(): action: " + action);

			boolean appContextChanged = (mAppContext == null || mAppContext != EasiioApp.getContextEasiio());
			if (!appContextChanged) {
				if ("com.belbefen.android.action.ACTION_VOIP_CALL_CHANGED".equals(action)) 
				{
					String number = intent.getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER");
					// A missing count reads as -1, which, like 0, resets mCallsTotal and cancels
					// the notification.
					int calls_total = intent.getIntExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_COUNT", -1);
					if (calls_total <= 0){
						mCallsTotal = 0;
						cancel();
					} else {
						// An active-call update takes over from any ringing call.
						mIsIncomingCall = false;
						updateCallNotification(number, calls_total);
					
						if (calls_total > 0)
							show();
						else
							cancel();
					}
					
				} 
				else if ("com.belbefen.android.action.ACTION_VOIP_START_INCOMING_CALL".equals(action)) {
					CallInfo callInfo = intent.getParcelableExtra("com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO");
					MarketLog.i(TAG, "onReceive(): calls_number=" + ((callInfo == null) ? "call_info==null!!!" : callInfo.getPartnerContact()));
					
					// A START_INCOMING_CALL broadcast without CallInfo is ignored.
					if (callInfo != null) {
						mIsIncomingCall = true;
						
						notifyIncomingCall(callInfo);
						show();
					}

				}else if ("com.belbefen.android.action.ACTION_VOIP_STOP_INCOMING_CALL".equals(action)) {
					mIsIncomingCall = false;
					
					// With no other active call the notification is removed; otherwise it is
					// rebuilt from the stored name and count for the active-call screen.
					if (mCallsTotal <= 0)
					{
						cancel();
	
					} else {
						updateCallNotification(mCallsNumber, mCallsTotal);
						
						show();
					}
				}
			}
			else {
				MarketLog.e(TAG, "context is invalid");
				// A broadcast arriving for a stale context tears this instance down.
				destroy();
			}
		}
	};
}
