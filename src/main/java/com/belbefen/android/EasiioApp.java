/*
 * Application subclass that runs in each of the app's processes, records which kind of process it
 * is, and exposes process-wide statics to the rest of the app. onCreate sets up the shared
 * context, the Volley request queue, crash reporting, log capture and push. It then decides the
 * process type by matching its own pid against the running processes and passes that type to
 * SIProxy.ensureBindingStarted. The call helpers forward to the SIP service held by SIProxy and
 * turn any failure into a log entry and, where a number is returned, -1. Two receivers registered
 * in onCreate handle logout, log restarts and toasts, and onTerminate stops the SIP stack and
 * unregisters them.
 */
package com.belbefen.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanvazo.android.logging.LogcatFileManager;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.client.SIProxy;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.http.util.TextUtils;

public class EasiioApp extends Application {
	
	private static final String TAG = "[EASIIO] EasiioApp";
	
	/**
	 * Values for sProcessType: UNKNOWN_PROCESS until onCreate runs, then APPLICATION_PROCESS
	 * unless the current process name contains ':comm', which gives SIP_SERVICE_PROCESS.
	 */
	public static final int UNKNOWN_PROCESS = 0;
	public static final int APPLICATION_PROCESS = 1;
	public static final int SIP_SERVICE_PROCESS = 2;
	public static final String UNKNOWN = "UNKNOWN";

	/**
	 * Set in onCreate and cleared in onTerminate, so getContextEasiio and the static helpers that
	 * use it see null outside that span.
	 */
	private static Context sApplicationContext = null; // Keep application context for notifications & pendingIntents
		
	/**
	 * Updated only by tryToKillSIPService: attempts rise on each call made in the application
	 * process, and kills rise only after a ':comm' process was found and killProcess was issued.
	 */
	private static long mNumberOfSIPServiceKillsAttempts = 0;
	private static long mNumberOfSIPServiceKills = 0;
	
	private static int sProcessType = UNKNOWN_PROCESS;
	private static String mJPushRegistrationId;
	
	public static long numberOfSIPServiceKillsAttempts() { return mNumberOfSIPServiceKillsAttempts; }
	public static long numberOfSIPServiceKills() { return mNumberOfSIPServiceKills; }
	
	/**
	 * Stored and returned as is by setCurrentLoginTaskId and getCurrentLoginTaskId; nothing else
	 * in this class reads it.
	 */
	private static long mCurrentLoginTaskId = 0;
	
	/**
	 * Created in onCreate, or later by getQueue if it is still null, so one queue serves the whole
	 * process.
	 */
	private static RequestQueue mRequestQueue;
	
	/** Returns type of current processes */
	public static final int getProcessType() { return sProcessType; }
	public static final boolean isApplicationProcess() { return (sProcessType == APPLICATION_PROCESS); }
	public static final boolean isSIPProcess() { return (sProcessType == SIP_SERVICE_PROCESS); }
	/**
	 * UNKNOWN_PROCESS and any unexpected value both fall through to the default text.
	 */
	public static final String getProcessTypeAsString() {
		String desc = null;
		switch (sProcessType) {
			case APPLICATION_PROCESS:	desc = "Application process";break;
			case SIP_SERVICE_PROCESS:	desc = "SIP Service process";break;
			case UNKNOWN_PROCESS:		
			default:					desc = "Unknow process";break;
		}
		return desc;
	}
	
	/** Kill SIP Service process */
	public static final void tryToKillSIPService() {
		// Only the application process acts; in the SIP process, or before onCreate, the call does
		// nothing and no attempt is counted.
		if (sProcessType == APPLICATION_PROCESS) { 
			
			++mNumberOfSIPServiceKillsAttempts;
			MarketLog.e(TAG, "Kill ServiceSIP ...");
			try {
				
				int uid = android.os.Process.myUid();
				ActivityManager actmgr = (ActivityManager) sApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appList = actmgr.getRunningAppProcesses();
				// Scans the running processes for one with this app's uid whose name contains
				// ':comm', kills the first match and returns, so the kill counter rises at most
				// once per call.
				for (int i=0; i<appList.size(); i++) {
					ActivityManager.RunningAppProcessInfo rti = appList.get(i);
					
					/* read the field 'uid' with Java reflection */
					Field fuid = rti.getClass().getDeclaredField("uid");
					// The uid is read by reflection from RunningAppProcessInfo; if the field is
					// missing, getDeclaredField throws NoSuchFieldException, which ends the scan
					// in the catch below without any kill.
					if (fuid != null && uid == ((Number)fuid.get(rti)).intValue()) {
						if (rti.processName.contains(":comm")) {
							MarketLog.e(TAG, "Kill SIP Service with PID:" + rti.pid);
							android.os.Process.killProcess(rti.pid);
							++mNumberOfSIPServiceKills;
							return;
						}
					}
				}
			} catch (Throwable t) {
				MarketLog.e(TAG, "tryToKillSIPService:", t);
			}
			
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set first, because the request queue, crash reporting and the
		// EasiioCallNotification constructor all read this context.
		sApplicationContext = getApplicationContext();

		// Default type, kept unless the scan below finds ':comm' in this process's name.
		sProcessType = APPLICATION_PROCESS;
			
		mRequestQueue = Volley.newRequestQueue(sApplicationContext);

		CrashReport.initCrashReport(sApplicationContext, "YOUR_BUGLY_APP_ID", false);
		/* Logs write/cleanup routine */
		LogcatFileManager.getInstance().start();
		
		JPushInterface.setDebugMode(false); 
        JPushInterface.init(this);
		try {
			// Deletes the file at FileUtils.getNewAppFilePath() on every start; any failure is
			// silently ignored.
			File file = new File(FileUtils.getNewAppFilePath());
			file.delete();
		}catch(Exception e){
			
		}
		
		/* Determine the process type */
		ActivityManager actmgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Finds the entry whose pid is this process; a name containing ':comm' marks the SIP
		// service process.
		List<ActivityManager.RunningAppProcessInfo> appList = actmgr.getRunningAppProcesses();
		for (int i=0; i<appList.size(); i++) {
			ActivityManager.RunningAppProcessInfo rti = appList.get(i);
			if (rti.pid == android.os.Process.myPid()) {
				if (rti.processName.contains(":comm")) {
					sProcessType = SIP_SERVICE_PROCESS;
					break;
				}
			}
		}
		
		MarketLog.i(TAG, "onCreate : process = " + sProcessType);
		
		// SIProxy receives the type decided above, so this call has to follow the scan.
		SIProxy.ensureBindingStarted(sProcessType);
		MarketLog.i(TAG, "onCreate");
		
		// Sends the network-state broadcast once at startup.
		setNetworkState(NetworkUtils.getNetworkState(this));
		
		// Only the application process rebuilds the call-notification singleton, which is bound to
		// the context set above.
		if (sProcessType == APPLICATION_PROCESS) {
			MarketLog.d(TAG, "sProcessType == APPLICATION_PROCESS");
			
			EasiioCallNotification.onAppContextChanged();
		}
		
		// Receivers are kept in fields so that onTerminate can unregister them.
		mLogoutReceiver = new LogoutReceiver();
		IntentFilter intentFilterLogout = new IntentFilter("com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
		registerReceiver(mLogoutReceiver, intentFilterLogout);
		
		mDoInApplicationReceiver = new DoInApplicationReceiver();
		IntentFilter intentFliter = new IntentFilter();
		intentFliter.addAction("com.belbefen.android.action.ACTION_RESTART_LOG");
		intentFliter.addAction("com.belbefen.android.action.ACTION_SHOW_TOAST");
		registerReceiver(mDoInApplicationReceiver, intentFliter);
	} 

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		MarketLog.w(TAG, "onLowMemory: " + getProcessTypeAsString());
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		MarketLog.w(TAG, "onTerminate: " + getProcessTypeAsString());
		
		// Stops the SIP stack before the context is cleared and the receivers are removed.
		unBindSipService();
		
		sApplicationContext = null;
		
		/* Logs write/cleanup routine */
		LogcatFileManager.getInstance().stop();
		
		if (mLogoutReceiver != null) {
			unregisterReceiver(mLogoutReceiver);
		}
		
		if (mDoInApplicationReceiver != null) {
			unregisterReceiver(mDoInApplicationReceiver);	
		}
	}
	
	private void unBindSipService() {
		MarketLog.d(TAG, "unBindSipService is starting...");
		stopSipService();
		
		SIProxy.getInstance().destroy(true);
	}
	
	/**
	 * Does nothing when SIProxy has no service; an error from stopSipStack is logged rather than
	 * rethrown, so destroy in unBindSipService still runs.
	 */
	private void stopSipService() {
		IServicePJSIP m_service = SIProxy.getInstance().getService();
		if (m_service != null) {
			try {
				m_service.stopSipStack();
			}
			catch (Throwable e) {
				MarketLog.e(TAG, "unBindSipServiceRoutine():stopSipStack:" + e.toString());
			}
		}	
	}
	
	public static Context getContextEasiio()
	{
		return sApplicationContext;
	}

	
    /**
     * Broadcasts ACTION_NETWORK_STATE_CHANGED with no extras attached.
     */
    public void setNetworkState(NetworkUtils.NetworkState networkState) {
    	Intent intent = new Intent("com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED");
    	sendBroadcast(intent);
    }
    
    public int makeCallInit(String toNumber, String toUUID,  String fromNumber, String toName, String domain, int hasVideo) {
		
		MarketLog.d(TAG, "makeCallInit(callnumber = " + toNumber + ", toUUID = " + toUUID + ", toName = " + toName + ", domain = " + domain +", hasVideo = " + hasVideo + ")");
		
		// Stays -1 if the call throws, including when getService() returns null and the call
		// raises a NullPointerException that is caught below.
		int ret = -1;
		try {
			ret = SIProxy.getInstance().getService().makecall(toNumber, toUUID, fromNumber, toName, domain, hasVideo);
		} catch (Throwable e) {
			MarketLog.e(TAG, "makeCallInit:" + e.toString());
		}
		
		return ret;
	}
    
    public int makeCallInitWithHeader(String toNumber, String toUUID,  String fromNumber, String toName, String domain, int hasVideo, String headerName, String headerValue) {
		
		MarketLog.d(TAG, "makeCallInitWithHeader(callnumber = " + toNumber + ", toUUID = " + toUUID 
						+ ", toName = " + toName + ", domain = " + domain + ", hasVideo = " + hasVideo 
						+ ", headerName = " + headerName + ", headerValue = " + headerValue + ")");
		// Same -1 fallback as makeCallInit; the header name and value are handed to the service
		// along with the call parameters.
		int ret = -1;
		try {
			ret = SIProxy.getInstance().getService().makecallwithheader(toNumber, toUUID, fromNumber, toName, domain, hasVideo, headerName, headerValue);
		} catch (Throwable e) {
			MarketLog.e(TAG, "makeCallInitWithHeader:" + e.toString());
		}
		return ret;
	}
    
    public void resetCodec() {
		MarketLog.d(TAG, "resetCodec...");
		try {
			SIProxy.getInstance().getService().resetCodec();
		} catch (Throwable e) {
			MarketLog.e(TAG, "resetCodec:" + e.toString());
		}
	}
    
    public int sendMessage(String sdesturl, String sfromnumber, String smimetype, String scontent) {
		
		MarketLog.d(TAG, "sendMessage(sdesturl = " + sdesturl + ", smimetype = " + smimetype + ", scontent = " + scontent + ")");
		// -1 on any failure, as in makeCallInit.
		int ret = -1;
		try {
			ret = SIProxy.getInstance().getService().sendmessage(sdesturl, sfromnumber, smimetype, scontent);
		} catch (Throwable e) {
			MarketLog.e(TAG, "sendMessage:" + e.toString());
		}
		return ret;
	}

    public void restartPJSIPStack() {
		MarketLog.d(TAG, "restartPJSIPStack...");
		try {
			SIProxy.getInstance().getService().restartSipStack();
		} catch (Throwable e) {
			MarketLog.e(TAG, "restartPJSIPStack:" + e.toString());
		}
	}
    
    private class DoInApplicationReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		MarketLog.e(TAG, "RestartGetLogReceiver....");
    		// Null intents and empty actions are ignored, and a toast is shown only when
    		// EXTRA_TOAST_CONTENT is non-empty.
    		if (intent != null) {
    			final String action = intent.getAction();  
    			if (!TextUtils.isEmpty(action)) {
    				if (action.equals("com.belbefen.android.action.ACTION_RESTART_LOG")) {
    					LogcatFileManager.getInstance().restart();
    				}else if (action.equals("com.belbefen.android.action.ACTION_SHOW_TOAST")) {
    					
    					String toastContent = intent.getStringExtra("com.belbefen.android.extra.EXTRA_TOAST_CONTENT");
    					if (!TextUtils.isEmpty(toastContent)) {
    						Toast.makeText(sApplicationContext, toastContent, Toast.LENGTH_SHORT).show();
    					}
    				}
    			}
    		}
    	}
    }
     
    private class LogoutReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		MarketLog.e(TAG, "Received LOGOUT notification");
    		// On logout, the SIP binding is started again for this process's type.
    		SIProxy.ensureBindingStarted(sProcessType);
    	}
    	
    }
      
    private DoInApplicationReceiver mDoInApplicationReceiver;
    private LogoutReceiver mLogoutReceiver;
    

    public static void setCurrentLoginTaskId(long taskId) {
    	mCurrentLoginTaskId = taskId;
    }
    
    public static long getCurrentLoginTaskId() {
    	return mCurrentLoginTaskId;
    }
    
    /**
     * Creates the queue on first use if onCreate has not done so; this relies on
     * sApplicationContext, which is null before onCreate.
     */
    public static RequestQueue getQueue() {
    	if (mRequestQueue == null) {
    		mRequestQueue = Volley.newRequestQueue(sApplicationContext);
    	}
        return mRequestQueue;
    }

    public static String getJPushRegistrationId() {
    	// Caches the JPush ID; JPushInterface is asked again whenever the cached value is null or
    	// empty.
    	if (TextUtils.isEmpty(mJPushRegistrationId)) {
    		mJPushRegistrationId = JPushInterface.getRegistrationID(getContextEasiio());
    	}
    	
    	return mJPushRegistrationId;
    }
    
    /**
     * Replaces the cached ID; an empty value makes the next getter call query JPush again.
     */
    public static void setJPushRegistrationId(String mJPushRegistrationId) {
    	EasiioApp.mJPushRegistrationId = mJPushRegistrationId;
    }

}
