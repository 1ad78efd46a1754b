package com.lanvazo.android.sip.service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Surface;

import com.android.internal.telephony.ITelephony;
import com.lanvazo.android.config.Build;
import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.client.EasiioSIP;
import com.lanvazo.android.utils.execution.CommandProcessor;
import com.lanvazo.android.utils.execution.CommandProcessor.Command;
import com.lanvazo.android.utils.media.EasiioMediaManager;
import com.lanvazo.android.utils.wifi.WiFiWatcher;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.account.SipCodec;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.SyncProvision;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.ConferenceInviteActivity;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.settings.BindRW40DialogActivity;
import com.belbefen.android.settings.blacklist.BlacklistDAO;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.voip.VoIPSettingsDAO;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.belbefen.android.voip.VoipInCallActivity;
import com.belbefen.android.voip.VoipUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing IPJSIPCallbackListener lets notifyDo and holders of getPJSIPCallbackListener() call
 * the on_* methods below; each of them takes the CPU wake lock through CPUlock, does any
 * service-side bookkeeping, and forwards the event to mCallback.
 */
public class ServicePJSIP extends Service implements IPJSIPCallbackListener
{
    private static final String TAG = "[EASIIO] ServicePJSIP";
    /**
     * Log tag for the command-queue consistency checks and their emergency path.
     */
    public static final String TAG_EMG = "[EASIIO]Validation";
    /**
     * Log tag for traces of stack start, stop and restart decisions.
     */
    public static final String TAG_DEV_DEBUG = "[EASIIO]DevDebug";
    
    public static final boolean DEBUG = false;
    
    /**
     * Marker for "no network known yet". Java initialises instance fields in textual order, and
     * this field is declared above m_networkType, so m_networkType starts at -1 before any
     * receiver runs.
     */
    private int                                  UNKNOWN_NETWORK_TYPE  = -1;
    /**
     * Assigned in the constructor and returned by getInstance(), so it refers to the most recently
     * constructed service object.
     */
    private static ServicePJSIP                  mService              = null;

    /**
     * Wrapper for the native call, video and ring functions used by the command classes below;
     * created in the constructor, so it exists before onCreate.
     */
    private WrapPJSIP                            mWrapPJSIP            = null;
    /**
     * Holds the current call, the conference call and their timestamps; most call paths read and
     * update it, and onDestroy cancels it and sets the field to null.
     */
    private CallManager                          mSipManager           = new CallManager();
    /**
     * Set by the login, re-provision and logout receivers and read before every start; the
     * accessors are synchronized on the service object, so reads and writes from receiver and
     * command threads see one value.
     */
    private boolean                              m_loginDetected       = false;

    /**
     * Broadcast receivers registered in onCreate; onDestroy unregisters each in its own try block
     * and then nulls the field.
     */
    private LoginReceiver                        mLoginReceiver        = null;
    private ReGetProvisionReceiver               mReGetProvisionReceiver = null;
    private LogoutReceiver                       mLogoutReceiver       = null;
    private VoipSettingsChangedReceiver          mVoipSettingsChangedReceiver = null;

    private WifiStateChangedReceiver             mWifiStateChangedReceiver = null;
    private PhoneStateChangedReceiver            mPhoneStateChangedReceiver = null;
    private NetworkConnectivityActionReceiver    mNetconnReceiver      = null;
    private UserWakeupReceiver                   mUserWakeupReceiver   = null;
    private ThirdAppCallReceiver                 mThirdAppCallReceiver = null;
    /**
     * Listens for telephony service-state changes and may start the stack when a usable network is
     * present; registered in onCreate and set to LISTEN_NONE in onDestroy.
     */
    private PhoneStateListener                   mPhoneStateListener   = null;
    private WifiManager                          mWiFiManager          = null;
    private TelephonyManager                     mTelefMng             = null;
    private NotificationManager                  mNotifyMng            = null;
    private ConnectivityManager                  mConnMng              = null;
    private AudioManager                         mAudioMng             = null;
    /**
     * Last active connectivity type seen by the receivers; compared in
     * NetworkConnectivityActionReceiver to tell whether the active network changed.
     */
    private int                                  m_networkType         = UNKNOWN_NETWORK_TYPE;
    /**
     * Plays and stops the incoming-call and conference-invite ringtone; destroyed in onDestroy.
     */
    private IncomingCallNotification             mIncomingNotification = null;
    /**
     * Single worker on which nearly all stack work runs; injectCommand recreates it if it is null.
     */
    private CommandProcessor                     mCommandProcessor     = null;
    /**
     * CPU wake lock handed to the CommandProcessor and taken by CPUlock/CPUunlock around
     * callbacks; lockersConsistencyCheck force-releases it when the stack is at state 1 but the
     * lock is still held.
     */
    private ServicePJSIPWakeLock                 mWakeLock             = null;
    /**
     * Wake lock held while the stack is running, so incoming calls can arrive; StartPJSIPCommand
     * acquires it and PJSIP_stop releases every hold.
     */
    private ServicePJSIPIncomingCallsLock        mServicePJSIPIncomingCallsLock = null;
    /**
     * Incoming-call activity intent kept while the screen is off, so wakeVoIPCallActivity can
     * start it when the user unlocks.
     */
    private Intent                               mIncomingIntent       = null;
    private CallbackWrapper                      mCallback             = new CallbackWrapper();
    /**
     * Shared lifecycle state; restartStack and PJSIP_init synchronize on this object, and volatile
     * makes a replacement visible across the command, handler and receiver threads.
     */
    private volatile ServiceState                mState                = new ServiceState();
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the service; onDestroy sets it to null, and the timer helpers check for that.
     */
    private Handler                              m_handler             = new ServicePJSIPHandler();
    /**
     * Created in onCreate with mCallback; EnsureAudioRouteSet starts and stops call audio through
     * it, and setMuteState uses it to flip the mute state.
     */
    public	EasiioMediaManager					 mMediaManager		   = null;
    /**
     * Screen wake lock that lights the display for an incoming call or conference invite; each new
     * event releases the previous one before acquiring a fresh one.
     */
    private PowerManager.WakeLock				 mNativeWakeLock	   = null;
    /**
     * Keyguard lock disabled when an incoming call or invite is shown; onDestroy re-enables it.
     */
    private KeyguardManager.KeyguardLock		 mKeyguardLock	   	   = null;

    /**
     * Watches Wi-Fi while the stack runs; started and stopped by StartPJSIPCommand, PJSIP_stop and
     * WifiStateChangedReceiver.
     */
    private WiFiWatcher							 mWiFiWatcher		   = null;

    /**
     * Message codes for m_handler, dispatched in ServicePJSIPHandler.handleMessage.
     */
    public static final int MSG_MAKE_CALL_COMPLETE = 1;
    public static final int MSG_CALL_ANSWER = 0;
    public static final int MSG_CALL_ANSWER_AND_HOLD = 2;
    public static final int MSG_CALL_ANSWER_AND_HANGUP = 3;
    public static final int MSG_HANGUP_CALL = 4;
    public static final int MSG_LOCKERS_CONSISTENCY_CHECK = 5;
    /**
     * 1000 * 30 = 30 000 ms: the delay after PJSIP_stop before lockersConsistencyCheck runs.
     */
    public static final long MSG_LOCKERS_CONSISTENCY_CHECK_DELAY = 1000 * 30;
    public static final int MSG_COMMANDS_CONSISTENCY_CHECK = 6;
    public static final int MSG_MAKE_CONFERENCE_CALL_COMPLETE = 7;
    public static final int MSG_KEEP_ALIVE_FUNCTION = 8;
    public static final int MSG_RESTART_STACK = 9;
    /**
     * 1000 * 60 * 5 = 300 000 ms between keep-alive handler ticks; the same value divided by 1000
     * (300 s) is passed to PJSIP.keepAliveFunction.
     */
    private static final long KEEP_ALIVE_FUNCATION_TIMEOUT = 1000L * 60 * 5;
    /**
     * Step for delayed re-registration: sendRestartStackMsg waits failures × 30 000 ms.
     */
    private static final long RESTART_STACK_TIMEOUT = 1000L * 30;

    /**
     * Count of registration failures since the last 200/201 register status; static, so onCreate
     * resets it; notifyDo sets it back to 0 when it reaches 20.
     */
    private static int mKeepAliveFunctionFailedTimes = 0;
    /**
     * In seconds; startStopRingDelay multiplies it by 1000, giving a 30 000 ms delay.
     */
    public static final long sf_RING_STOP_DELAY_INTERVAL = 30;
    
    /**
     * Stays 1 when Camera.getNumberOfCameras throws; doCallAnswer uses it to choose camera index 1
     * only when more than one camera exists.
     */
    private int mCameraNumber = 1;
    

	/**
	 * A queue longer than this (26 or more commands) at a consistency check starts the emergency
	 * path.
	 */
	private static final int MAX_ENQUEUED_COMMANDS_FOR_EMERGECY_CHECK = 25;
	/**
	 * Delay before re-checking once a check finds a backlog or a stuck command.
	 */
	private static final long COMMANDS_CONSISTENCY_CHECK_EMERGENCY_TIMEOUT = 45 * 1000;
	/**
	 * Delay between checks while everything is normal.
	 */
	private static final long COMMANDS_CONSISTENCY_CHECK_NORMAL_TIMEOUT = 120 * 1000;

	/**
	 * Copy of the parameters last passed to PJSIP.setupuac, with the chosen proxy stored in slot
	 * 1; RestartPJSIPCMD re-registers from it without re-reading the account.
	 */
	private static SipInfo mCurrentSipInfo = null;
	
    /**
     * Radio access type from TelephonyManager, written by receiver and listener callbacks;
     * volatile so readers on other threads see the newest value.
     */
    private volatile int m_radioNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    /**
     * State carried from one consistency check to the next as the Message obj: the flags mark
     * which emergency is pending, and the counts hold the previous reading for comparison.
     */
    private static class CommandsConsistencyCheck
    {
    	boolean emergencyQueue = false;
    	boolean emergencyExecution = false;
    	int enqueued = 0;
    	int underExecution = 0;
    }

    /**
     * Records this as the static instance and builds the native wrapper; system services are
     * fetched later, in onCreate.
     */
    public ServicePJSIP()
    {
        mService = this;
        mWrapPJSIP = new WrapPJSIP();
    }

    /**
     * The returned object is shared; callers that need several reads and writes to agree
     * synchronize on it.
     */
    public ServiceState getState()
    {
        return mState;
    }

    /**
     * Every client binds to the same m_binder, which wraps this service.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        MarketLog.i(TAG, "onBind is starting...");
        
        return m_binder;
    }
    
    public int getCameraNumber()
    {
        return mCameraNumber;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        MarketLog.e(TAG, "onCreate: Service starting...");
        
        // A failure here leaves mCameraNumber at 1 and does not abort onCreate.
        try
        {
            mCameraNumber = Camera.getNumberOfCameras();
        }
        catch (Exception e)
        {
            
        }

        // The counter is static and could survive an earlier instance in the same process, so it
        // is reset here.
        mKeepAliveFunctionFailedTimes = 0;
        mMediaManager = new EasiioMediaManager(mCallback);

        // initialize WakeLock instance
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = new ServicePJSIPWakeLock(pm);
        mServicePJSIPIncomingCallsLock = new ServicePJSIPIncomingCallsLock(pm);

        // Create command processor
        mCommandProcessor = new CommandProcessor("SrvcPJSIP",
                Process.THREAD_PRIORITY_URGENT_DISPLAY, mWakeLock);

        // SIP manager, TELEPHONY manager and etc
        if (mTelefMng == null)
            mTelefMng = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (mWiFiManager == null)
            mWiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        if (mConnMng == null)
            mConnMng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (mAudioMng == null)
            mAudioMng = (AudioManager) getSystemService(AUDIO_SERVICE);

        mNotifyMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A Throwable from listen() is swallowed, so a missing permission leaves the service
        // running without service-state updates.
        if (mTelefMng != null)
        {
            mPhoneStateListener = new ServicePhoneStateListener();
            try
            {
                mTelefMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
            catch (Throwable e)
            {
            }
        }
        // The constructor reads the current call state before registration, giving the receiver a
        // starting value.
        mPhoneStateChangedReceiver = new PhoneStateChangedReceiver();
        IntentFilter intentFilterPhoneState = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mPhoneStateChangedReceiver, intentFilterPhoneState);

        // Create WiFi state change receiver
        mWifiStateChangedReceiver = new WifiStateChangedReceiver();
        IntentFilter intentFilterWifiState = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiStateChangedReceiver, intentFilterWifiState);

        // Connectivity changes drive most stack stops, starts and Wi-Fi IP restarts; see
        // NetworkConnectivityActionReceiver.
        mNetconnReceiver = new NetworkConnectivityActionReceiver();
        IntentFilter intentFilterNetConnectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetconnReceiver, intentFilterNetConnectivity);

        // Create Login broadcast receiver
        mLoginReceiver = new LoginReceiver();
        IntentFilter intentFilterLogin = new IntentFilter("com.belbefen.android.action.ACTION_COMPLETE_LOGIN_FOR_PJSIP_SERVICE");
        registerReceiver(mLoginReceiver, intentFilterLogin);
        
        // Both the relogin and the get-provision completion actions lead to a full stop-and-start
        // through restartStack(false).
        mReGetProvisionReceiver	= new ReGetProvisionReceiver();
        IntentFilter intentFilterRelogin = new IntentFilter();
        intentFilterRelogin.addAction("com.belbefen.android.action.ACTION_COMPLETE_RELOGIN");
        intentFilterRelogin.addAction("com.belbefen.android.action.ACTION_COMPLETE_GETPROVISION");
        registerReceiver(mReGetProvisionReceiver, intentFilterRelogin);
        

        // Create Logout broadcast receiver
        mLogoutReceiver = new LogoutReceiver();
        IntentFilter intentFilterLogout = new IntentFilter("com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
        // Only this app, holding its signature permission, may stop the stack by a logout.
        registerReceiver(mLogoutReceiver, intentFilterLogout, com.belbefen.android.Manifest.permission.JPUSH_MESSAGE, null);
        
        // Create Voip settings changed receiver
        mVoipSettingsChangedReceiver = new VoipSettingsChangedReceiver();
        IntentFilter intentFilterVoipSettingChn = new IntentFilter(
        		"com.belbefen.android.action.ACTION_VOIP_CALLS_SETTING_CHANGE");
        registerReceiver(mVoipSettingsChangedReceiver, intentFilterVoipSettingChn);
        
        // Unlock events let a ringing call's activity be shown after the screen was off.
        mUserWakeupReceiver = new UserWakeupReceiver();
        IntentFilter intentFilterActionUserPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(mUserWakeupReceiver, intentFilterActionUserPresent);
        
        // Create Third App Call Receiver
        mThirdAppCallReceiver = new ThirdAppCallReceiver();
        IntentFilter intentFilterThirdAppCall = new IntentFilter("com.belbefen.android.action.ACTION_THIRD_APP_CALL");
        registerReceiver(mThirdAppCallReceiver , intentFilterThirdAppCall);

        mWiFiWatcher = new WiFiWatcher(this);

        mIncomingNotification = new IncomingCallNotification();
   
        // An agent status of 1 is taken as a logged-in user, so the stack starts here without
        // waiting for a login broadcast.
        if (EasiioProviderHelper.getCurrentUserAgentStatus(this) == 1)
        {
            MarketLog.i(TAG, "onCreate Set login detected set to TRUE");
            setLoginDetected(true);
            stackRun();
        }
        
        // Clears any call records left from before and broadcasts a fresh call count.
        mSipManager.cancelCallMng();
        updateCallsNotification(null);
        
        // Initiates commands consistency check loop
        injectCommandsConsistencyCheck(new CommandsConsistencyCheck());
    }

    /**
     * Synchronized with setLoginDetected on the service monitor; read by stackRun, restartStack
     * and StartPJSIPCommand.
     */
    protected synchronized boolean isLoginDetected()
    {
        return m_loginDetected;
    }

    protected synchronized void setLoginDetected(boolean loginDetected)
    {
        this.m_loginDetected = loginDetected;
    }

    /**
     * Loads the native SIP library and its codec, crypto and video dependencies from the app's lib
     * directory; returns false when the main library file is absent or any load fails.
     */
    private boolean loadSipStackLibrary()
    {
        MarketLog.i(TAG, "loadSipStackLibrary is starting...");

        // Each path is <parent of files dir>/lib/<name>, the app's native library directory inside
        // its data folder.
        String sLibPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libpjsua_app.so";
        String sLibopensslPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libssl.so";
        String sLibcryptoPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libcrypto.so";

        String sLibAvcodecPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libavcodec-56.so";

        String sLibAvdevicePath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libavdevice-56.so";

        String sLibAvfilterPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libavfilter-5.so";

        String sLibAvformatPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libavformat-56.so";

        String sLibAvutilPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libavutil-54.so";

        String sLibPostprocPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libpostproc-53.so";

        String sLibSwresamplePath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libswresample-1.so";

        String sLibSwscalePath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libswscale-3.so";
        
        String sLibx264Path = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libx264.so";
        
        String sLibYuvPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libyuv.so";
        
        String sLibVpxPath = getFilesDir().getParent() + File.separator + "lib"
                + File.separator + "libvpx.so";

        File fJniLib = new File(sLibPath);
        File fJniOpenSSlLib = new File(sLibopensslPath);
        File fJniCryptoLib = new File(sLibcryptoPath);
        File fJniAvcodecLib = new File(sLibAvcodecPath);
        File fJniAvformatLib = new File(sLibAvformatPath);
        File fJniAvdeviceLib = new File(sLibAvdevicePath);
        File fJniAvfilterLib = new File(sLibAvfilterPath);
        File fJniAvutilLib = new File(sLibAvutilPath);
        File fJniPostprocLib = new File(sLibPostprocPath);
        File fJniSwresampleLib = new File(sLibSwresamplePath);
        File fJniSwscaleLib = new File(sLibSwscalePath);
        File fJniX264Lib = new File(sLibx264Path); 
        File fJniYuvLib = new File(sLibYuvPath);
        File fJniVpxLib = new File(sLibVpxPath);

        // Only the main library's presence is checked up front; a missing dependency is reported
        // by its own System.load below.
        if (!fJniLib.exists())
        {
            MarketLog.e(TAG, "SIP stack library is not present " + sLibPath);
            return false;
        }

        // An UnsatisfiedLinkError from any load returns false, so PJSIP_init sets state 1 with the
        // libs-loading code. Java ignores System.load for a library already loaded by this class
        // loader, so a restart after PJSIP_stop does not fail on these calls.
        try
        {
            // Dependencies are loaded before the SIP stack library itself
            System.load(fJniYuvLib.getAbsolutePath());
            System.load(fJniVpxLib.getAbsolutePath());
            System.load(fJniX264Lib.getAbsolutePath());
            System.load(fJniCryptoLib.getAbsolutePath());
            System.load(fJniOpenSSlLib.getAbsolutePath());
            System.load(fJniAvutilLib.getAbsolutePath());
            System.load(fJniAvcodecLib.getAbsolutePath());
            System.load(fJniAvformatLib.getAbsolutePath());
            System.load(fJniPostprocLib.getAbsolutePath());
            System.load(fJniSwresampleLib.getAbsolutePath());
            System.load(fJniSwscaleLib.getAbsolutePath());
            System.load(fJniAvfilterLib.getAbsolutePath());
            System.load(fJniAvdeviceLib.getAbsolutePath());
            System.load(fJniLib.getAbsolutePath());
        }
        catch (UnsatisfiedLinkError ule)
        {
            MarketLog.e(TAG, "Could not load SIP stack library (ULE):" + ule.getMessage());
            return false;
        }
        catch (SecurityException se)
        {
            MarketLog.e(TAG, "Could not load SIP stack library (SE):" + se.getMessage());
            return false;
        }
        MarketLog.i(TAG, "loadSipStackLibrary finished successfuly");

        return true;
    }

    /**
     * Submits a command, creating a new processor first when the field is null, such as after
     * onDestroy.
     */
    void injectCommand(Command cmd)
    {
        if (mCommandProcessor == null)
        {
            mCommandProcessor = new CommandProcessor("SrvcPJSIP",
                    Process.THREAD_PRIORITY_URGENT_DISPLAY, mWakeLock);
            mCommandProcessor.execute(cmd);
        }
        else
        {
            mCommandProcessor.execute(cmd);
        }
    }

    // CPU activity lock/unlock used by SIP stack callbacks
    void CPUlock(String reason)
    {
        // Null checks let callbacks that arrive before onCreate, or after the lock is gone, skip
        // locking.
        if (mWakeLock != null)
            mWakeLock.acquire(reason);
    }

    void CPUunlock(String reason)
    {
        if (mWakeLock != null)
            mWakeLock.release(reason);
    }

    // Wi-Fi network states
    public static String getWiFiState(int wifiState)
    {
        // Maps WifiManager state constants to log labels; any unlisted value gives "Unknown".
        String sWifiState = "Unknown";
        switch (wifiState)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                sWifiState = "Disabling";
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                sWifiState = "Disabled";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                sWifiState = "Enabling";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                sWifiState = "Enabled";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                sWifiState = "Unknown";
                break;
        }
        return sWifiState;
    }

    /**
     * Called when the user unlocks the screen. It re-shows the pending incoming-call activity when
     * the current call is incoming, alive and not yet accepted (accept time <= 0); for any other
     * live call it shows the call status screen, but only when the phone has no native call.
     */
    private void wakeVoIPCallActivity()
    {
        if (getCallMng().hasCallAlive())
        {
            CallInfo callInfo = getCallMng().getCurrentCallInfo();
            if (callInfo == null)
            {
                MarketLog.e(TAG, "UserActionReceiver callInfo is null.");
            }
            else if (callInfo.isIncoming() && callInfo.getAcceptTime() <= 0
                    && callInfo.isAlive())
            {
                // The intent stored by startIncomingCallActivity; with no stored intent it is
                // null.
                Intent incomingIntent = getIncomingCallIntent();
                getApplication().startActivity(incomingIntent);
            }
            else
            {
                // The status screen is skipped while a native call is ringing or off-hook, so it
                // does not cover the phone's own call screen.
                if (mTelefMng != null)
                {
                    int state = mTelefMng.getCallState();
                    if (state == TelephonyManager.CALL_STATE_IDLE)
                    {
                        MarketLog.i(
                                TAG,
                                "User unlocked, has active calls, not GSM, launching VoipStatusActivity");
                        Intent activeIntent = new Intent(getApplicationContext(),
                                VoipCallStatusActivity.class);
                        setIncomingCallActivityFlags(activeIntent);
                        getApplication().startActivity(activeIntent);
                    }
                }
            }
        }
    }
    
    /**
     * Returns current phone state
     */
    protected int getPhoneState()
    {
        // Reports idle when there is no TelephonyManager.
        int state = (mTelefMng != null) ? mTelefMng.getCallState() : TelephonyManager.CALL_STATE_IDLE;
        return state;
    }

    /**
     * Restart stack
     */
    public void restartStack(boolean isSimpleRestart)
    {
        MarketLog.w(TAG_DEV_DEBUG, "restartStack isSimpleRestart = " + isSimpleRestart);
        
        // Drops any pending delayed re-registration from failed register results, so it cannot run
        // on top of this restart.
        if (m_handler != null)
        {
            m_handler.removeMessages(MSG_RESTART_STACK);
        }
        
        // The simple path only queues a fresh account setup (teardown, transport choice, setup,
        // codecs) on the running stack, without changing the lifecycle state.
        if (isSimpleRestart)
        {
            restartPJSIPAllSetup();
        }
        else
        {
            boolean doStop = false;
            boolean doStart = false;
            boolean isLoginDetected = isLoginDetected();
            // Both decisions are made inside one lock on the state, so no other thread can change
            // the state between the test and the set.
            synchronized (getState())
            {
                // Stops unless the stack is already at 1 or at 50; 50 is set here so a second
                // restart sees a stop in progress.
                if (getState().state() != 1 && getState().state() != 50)
                {
                    doStop = true;
                    getState().set(50);
                }
                
                // When logged in the state is set to 2 right away. StopPJSIP is queued first, and
                // PJSIP_stop then finds 2 and keeps it instead of setting 1, so the start queued
                // after it is not undone.
                if (isLoginDetected)
                {
                    doStart = true;
                    getState().set(2);
                }
            }
            
            if (doStop)
            {
                MarketLog.w(TAG_DEV_DEBUG, "restartStack: doStop->HngAll/DltAcc/SatpPJSIP");
                if (mCommandProcessor != null)
                {
                    // Hangs up on this thread first, so the call's end time and notification are
                    // done before the stack goes away.
                    hangupCurrentCall();
                    mCommandProcessor.execute(new StopPJSIP());
                }
            }
            
            if (doStart)
            {
                MarketLog.w(TAG_DEV_DEBUG, "restartStack: doStart->prepareSip");
                prepareSip();
            }
        }
    }
    
    /**
     * Start stack
     */
    protected void stackRun()
    {
        // Starts nothing until a login broadcast or a stored logged-in status has set the flag.
        if (!isLoginDetected())
        {
            MarketLog.i(TAG, "stackRun(). Login is not detected. Do nothing");
            return;
        }
        MarketLog.w(TAG, "stackRun: prepareSip");
        // The 2 must be set before queuing: PJSIP_stop keeps a 2 in place, and
        // ServicePhoneStateListener and callMakeCallComplete skip starting while it is set.
        getState().set(2);
        prepareSip();
    }

    /**
     * Stop stack
     */
    public void stackStop()
    {
        MarketLog.w(TAG_DEV_DEBUG, "stackStop()");
        boolean doStop = false;
        int state = getState().state();
        if (state == 1 || state == 50)
        {
            if (getState().isSipStackCreated() || getState().isSipStackStarted())
            {
                // Double-check for error detection is positive
                MarketLog.e(TAG,  "stackStop(called) at no active state, but double-check caused error. Force stop.");
                doStop = true;
            }
            else
            {
                MarketLog.e(TAG,  "stackStop(called) ignored - stack is not runned");
                // Writes back the state just read; no stop is queued.
                getState().set(state);
                return;
            }
        }
        else
        {
            doStop = true;
            getState().set(50);
        }
        
        if (doStop)
        {
            MarketLog.e(TAG, "stackStop(HangupAll/DeleteAccount/StopPJSIP) Started");
            // Set again before queuing, so the value is 50 on every path that reaches PJSIP_stop
            // from here.
            getState().set(50);
            hangupCurrentCall();
            mCommandProcessor.execute(new StopPJSIP());
        }
    }

    /**
     * Run PJSIP
     */
    protected void prepareSip()
    {
        // Only queues StartPJSIPCommand; with no processor nothing starts.
        MarketLog.i(TAG, "prepareSip");
        
        if (mCommandProcessor != null)
        {
        	mCommandProcessor.execute(new StartPJSIPCommand());
        }
    }
    
    /**
     * Re-registers the account with the last used SIP settings
     */
    protected void restartPJSIPSetup()
    {
        // The queued command re-registers from mCurrentSipInfo; a delayed MSG_RESTART_STACK and
        // every video call hang-up come here.
        MarketLog.i(TAG, "restartPJSIPSetup");
        
        if (mCommandProcessor != null)
        {
        	mCommandProcessor.execute(new RestartPJSIPCMD());
        }
    }
    
    /**
     * StartPJSIPAllSetup
     */
    protected void restartPJSIPAllSetup()
    {
        MarketLog.i(TAG, "restartPJSIPAllSetup");
        
        if (mCommandProcessor != null)
        {
        	mCommandProcessor.execute(new RestartPJSIPAllSetupCMD());
        }
    }
    
    /**
     * Worker-thread form of startPJSIPAllSetup, used by restartStack(true).
     */
    class RestartPJSIPAllSetupCMD extends CommandProcessor.Command
    {
        public RestartPJSIPAllSetupCMD()
        {
            super("RestartPJSIPAllSetupCMD");
        }

        @Override
        public void run()
        {
        	startPJSIPAllSetup();
        }
    }

    /**
     * Re-registers the account from mCurrentSipInfo, using the proxy host, port and transport that
     * startPJSIPAllSetup chose and stored in slot 1.
     */
    class RestartPJSIPCMD extends CommandProcessor.Command
    {
        public RestartPJSIPCMD()
        {
            super("RestartPJSIPCMD");
        }

        @Override
        public void run()
        {
            MarketLog.w(TAG, "RestartPJSIPCMD start");
            // Nothing to re-register from before the first full setup, so it only logs.
            if(mCurrentSipInfo == null)
            {
                MarketLog.e(TAG, "mCurrentSipInfo is null.");
            }
            else
            {
                // Teardown comes before setup so the account is registered once; both results are
                // only logged.
                int result = PJSIP.teardownuac();
                MarketLog.w(TAG, "RestartPJSIPCMD teardownuac result = " + result);
                int result2 = PJSIP.setupuac(1,
                                mCurrentSipInfo.sip_phone, 
                                mCurrentSipInfo.sip_password,
                                mCurrentSipInfo.sip_realm, 
                                mCurrentSipInfo.sip_proxies_host1, 
                                1, 
                                mCurrentSipInfo.sip_authid, 
                                mCurrentSipInfo.sip_proxies_transport1, 
                                mCurrentSipInfo.sip_proxies_port1, 
                                mCurrentSipInfo.instance_id);
                MarketLog.w(TAG, "RestartPJSIPCMD setupuac result2 = " + result2);
            }
        }
    }

    /*
     * start SIP stack
     */
    protected boolean PJSIP_start()
    {
        MarketLog.i(TAG, "> PJSIP starting...");

        if (!getState().isSipStackStarted())
        {
            MarketLog.e(TAG, "> PJSIP starting (stack has not been created)...");
            getState().setSipStackStarted(true);
        }
        else
        {
            MarketLog.i(TAG, "PJSIP_start. PJSIP stack is started already");
        }

        return true;
    }
    
    /**
     * Register procedure
     * 
     */
    private boolean startPJSIPAllSetup()
    {
        MarketLog.w(TAG_DEV_DEBUG, "startPJSIPAllSetup start...");
        Context context = EasiioApp.getContextEasiio();
        SipInfo sipInfo = UserInfoDAO.getSipInfo(context);
        // No stored account counts as "not logged in"; StartPJSIPCommand sees state 1 and stops
        // there.
        if (sipInfo == null)
        {
            MarketLog.e(TAG, "PJSIP.setupuac failed : sipInfo is null.");
            getState().set(1, EasiioSIP.SipCode.PJSIP_SC_NO_LOGIN_STATUS_CODE_EXTENDED);
            return false;
        }
        DevLog.i(TAG, "SipInfo:" + sipInfo.toString());
        
        // The result is ignored; the call only clears any account left from a previous setup
        // before a new one is made.
        PJSIP.teardownuac();
        
        if (UserInfoUtils.hasAccountSupportP2P(sipInfo.sip_phone))
        {
            PJSIP.videoSupportP2P(1);
        }
        else
        {
            PJSIP.videoSupportP2P(0);
        }
        
        VoipUtils.VideoResolution resolution = VoIPSettingsDAO.getVideoResolution(context);
        
        int fps = VoIPSettingsDAO.getVideoFPS(context);
        
        PJSIP.videoSetSettings(resolution.getWidth(),resolution.getHeight(), fps, 0);
        
        // Transport name -> proxy slot (1..3)
        Map<String, Integer> supports = new HashMap<String, Integer>();
        // Transport names are upper-cased, so "tcp" and "TCP" match; if two slots name the same
        // transport, the later slot wins. Example: slot 1 "TCP" and slot 3 "tcp" map TCP to 3.
        // Empty transports are left out.
        if (!TextUtils.isEmpty(sipInfo.sip_proxies_transport1))
        {
            supports.put(sipInfo.sip_proxies_transport1.toUpperCase(), 1);
        }
        if (!TextUtils.isEmpty(sipInfo.sip_proxies_transport2))
        {
            supports.put(sipInfo.sip_proxies_transport2.toUpperCase(), 2);
        }
        if (!TextUtils.isEmpty(sipInfo.sip_proxies_transport3))
        {
            supports.put(sipInfo.sip_proxies_transport3.toUpperCase(), 3);
        }
        
        // Slot 1 is the default when neither TCP nor TLS is listed.
        String host = sipInfo.sip_proxies_host1;
        String transport = sipInfo.sip_proxies_transport1;
        String port = sipInfo.sip_proxies_port1;
        
        // TLS overrides TCP because it is tested last. Example: transports UDP, TCP, TLS in slots
        // 1, 2, 3 give the map {UDP:1, TCP:2, TLS:3}; support becomes 2, then 3, so slot 3's host,
        // port and TLS are used.
        int support = 1;
        if (supports.containsKey("TCP"))
        {
            support = supports.get("TCP");
        }
        if (supports.containsKey("TLS"))
        {
            support = supports.get("TLS");
        }
        
        // When the shared preference asks for TCP, TCP wins even over TLS; in the example above
        // support goes back to 2. Any exception reading the preference keeps the earlier choice.
        try
        {
            SharedPreferences setting = getSharedPreferences("easiio_shared_preferences_constants", Context.MODE_MULTI_PROCESS);
            boolean useTCP = setting.getBoolean("easiio_use_tcp_for_register_pjsip", false);
            if (useTCP)
            {
                MarketLog.w(TAG, "Use tcp for register pjsip...");
                if (supports.containsKey("TCP"))
                {
                    support = supports.get("TCP");
                }
            }
        }
        catch (Exception e)
        {
            
        }
        
        switch(support)
        {
            case 1:
                host = sipInfo.sip_proxies_host1;
                transport = sipInfo.sip_proxies_transport1;
                port = sipInfo.sip_proxies_port1;
                break;
            case 2:
                host = sipInfo.sip_proxies_host2;
                transport = sipInfo.sip_proxies_transport2;
                port = sipInfo.sip_proxies_port2;
                break;
            case 3:
                host = sipInfo.sip_proxies_host3;
                transport = sipInfo.sip_proxies_transport3;
                port = sipInfo.sip_proxies_port3;
                break;
            default:
                break;
        }
        
        // The result is only logged; setup continues on any value.
        int result_uaversion = PJSIP.setuaversion(Build.EASIIO_UA_VERSION);
        MarketLog.i(TAG, "PJSIP.setuaversion result : " + result_uaversion);
        
        PJSIP.setEchoType(EasiioProviderHelper.getEchoType(this));
        
        MarketLog.i(TAG, "setupuac: host = " + host + ", transport = " + transport + ", port = " + port);
        
        // The instance id depends on the current user id and is passed to setupuac and stored for
        // later re-registration.
        String instanceId = UserInfoUtils.getPJSIPInstanceId(EasiioProviderHelper.getCurrentUserId(this));
        
        // The account id is 1 and the fifth argument is 1; the host, transport and port are the
        // ones chosen above.
        int result = PJSIP.setupuac(1, sipInfo.sip_phone, sipInfo.sip_password, sipInfo.sip_realm, host, 1, 
                                                                  sipInfo.sip_authid, transport, port, instanceId);
        // Stored before the result is checked, so RestartPJSIPCMD reuses these values even after a
        // failed setup.
        mCurrentSipInfo = new SipInfo();
        mCurrentSipInfo.sip_phone = sipInfo.sip_phone;
        mCurrentSipInfo.sip_password = sipInfo.sip_password;
        mCurrentSipInfo.sip_realm = sipInfo.sip_realm;
        mCurrentSipInfo.sip_proxies_host1 = host;
        mCurrentSipInfo.sip_proxies_port1 = port;
        mCurrentSipInfo.sip_proxies_transport1 = transport;
        mCurrentSipInfo.sip_authid = sipInfo.sip_authid;
        mCurrentSipInfo.instance_id = instanceId;
        
        MarketLog.i(TAG, "PJSIP.setupuac result : " + result);
        
        // Any non-zero result counts as failure; PJSIP_init then returns false without setting the
        // created flag.
        if (result != 0)
        {
            getState().set(1, EasiioSIP.SipCode.PJSIP_SC_SIP_STACK_CREATION_FAILED_EXTENDED);
            return false;
        }
        
        // Clears codec settings before the stored list is applied, so codecs from a previous
        // account do not stay.
        int result_resetcodec = PJSIP.resetcodec();
        MarketLog.i(TAG, "PJSIP.resetcodec result : " + result_resetcodec);
        List<SipCodec> codecList = UserInfoDAO.getSipCodecList(context);
        int size = 0;
        if (codecList != null && codecList.size() > 0)
        {
            for (SipCodec codec : codecList)
            {
                try
                {
                    // OPUS is applied only when the switch for the current network kind is on: the
                    // 3G/4G switch on mobile types, the Wi-Fi switch otherwise, including when
                    // there is no active network. Either way the loop then skips the general set
                    // below.
                    if(codec.codec.equals("OPUS"))
                    {
                        if (is3G4GNetwork(mConnMng.getActiveNetworkInfo()) && 
                                                   VoIPSettingsDAO.isOpenOPUS3G4G(this))
                        {
                            MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                            PJSIP.setcodec(codec.codec, Integer.valueOf(codec.priority));
                            size++;
                        }
                        else if (!is3G4GNetwork(mConnMng.getActiveNetworkInfo()) && 
                                       VoIPSettingsDAO.isOpenOPUSWifi(this))
                        {
                            MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                            PJSIP.setcodec(codec.codec, Integer.valueOf(codec.priority));
                            size++;
                        }
                        
                        continue;
                    }
                    
                    // A priority that is not a number makes Integer.valueOf throw; the catch skips
                    // that codec without counting it.
                    MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                    PJSIP.setcodec(codec.codec, Integer.valueOf(codec.priority));
                    size++;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // size counts codecs actually applied, so a list whose entries were all skipped also falls
        // back to SILK at 240 and PCMU at 220.
        if (size <= 0)
        {
            MarketLog.e(TAG, "No codec in database, set codec by default.");
            
            // set SILK first
            MarketLog.w(TAG, "PJSIP Set codec : SILK, 240, PCMU, 220");
            PJSIP.setcodec("SILK", 240);
            
            // set PCMU second
            PJSIP.setcodec("PCMU", 220);
        }
        
        // Prefer Opus codec
        if(VoIPSettingsDAO.isPreferOpus(this))
        {
            // This runs after the list and the defaults, so OPUS is set at 255, the largest
            // priority used here, even when the per-network switches left it out.
            MarketLog.w(TAG, "Prefer Opus is open, PJSIP Set codec : OPUS, 255");
            
            PJSIP.setcodec("OPUS", 255);
        }

        // 300 000 / 1000 = 300, passed as seconds to the native keep-alive.
        PJSIP.keepAliveFunction((int) (KEEP_ALIVE_FUNCATION_TIMEOUT / 1000));
        
        return true;
    }
    
    /**
     * Entry point for the native stack's notifications; all work is done by notifyDo.
     */
    public void notifyStart(String functionName, String param1, String param2, String param3, String param4,
            String param5, String param6, String param7, String param8)
    {
        notifyDo(functionName, param1, param2, param3, param4, param5, param6, param7, param8);
    }
    
    /**
     * Dispatches a notification from the native stack
     */
    public boolean notifyDo(String functionName, String param1, String param2, String param3, String param4,
            String param5, String param6, String param7, String param8)
    {
        MarketLog.w(TAG, "notifyStart : functionName = " + functionName + ", param1 = " + param1 + ", param2 = " + param2
                + ", param3 = " + param3 + ", param4 = " + param4 + ", param5 = " + param5 + ", param6 = " + param6
                + ", param7 = " + param7 + ", param8 = " + param8);
        
        // An empty or null function name is ignored.
        if (TextUtils.isEmpty(functionName))
        {
            return false;
        }
        
        if (functionName.equals("onCallState"))
        {
            String callStr = param1;
            int call_id = -1;
            try
            {
                // A missing or non-numeric id leaves call_id at -1, and the notification is
                // dropped below.
                call_id = Integer.valueOf(param2);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            if (call_id == -1)
                return false;
            
            String resultCode = param3;
            
            on_notify_call_state(call_id, callStr, resultCode);
            
            return true;
        }
        else if (functionName.equals("onIncomingCall"))
        {
            String remote_contact = param1;
            String local_contact = param2;
            int call_id = -1;
            int hasVideo = 0;
            try
            {
                call_id = Integer.valueOf(param3);
                hasVideo = Integer.valueOf(param5);
            }
            catch (Exception e)
            {

            }
            
            // Without a call id the call cannot be answered or rejected, so it is dropped.
            if (call_id == -1)
                return false;
            
            String from_uuid = param6;
            onIncomingCall(call_id, remote_contact, local_contact, from_uuid, hasVideo);
        }
        else if (functionName.equals("onMessage"))
        {
            EasiioMessage message = new EasiioMessage();
            message.remote_contact = param1;
            message.local_contact = param2;
            message.mime_type = param4;
            message.message_body = param5;
            
            // Current user id, used when saving normal received messages.
            long user_id = EasiioProviderHelper.getCurrentUserId(this);
            
            MessageJSONBean bean = MessageJSONUtils.readMessageJSON(message.message_body);
            if (bean != null)
            {
                // Group conference messages: type 10 opens the invite screen with ringing; every
                // other type is saved as conference chat and relayed as a new message.
                if (bean.is_group_conference)
                {
                    if (bean.msg_type == 10)
                    {
                        startConferenceInviteActivity(bean);
                    }
                    else
                    {
                        ConferenceDAO.saveReceivedConferenceChat(this, message);
                        on_notify_new_message(message);
                    }
                }
                else
                {
                    // One-to-one messages branch on msg_type; types not listed below, and type
                    // 160, are dropped without action.
                    if (bean.msg_type == 16)
                    {
                        // Type 16 carries the uuid of the device that logged in; a uuid different
                        // from this device's own login uuid starts a local logout.
                        String login_uuid = EasiioProviderHelper.getCurrentUserLoginUUID(this);
                        if (!login_uuid.equals(bean.from_uuid))
                        {
                            MarketLog.e(TAG,
                                    "Received login notice, is another device login, now, start to logout in this device.");
                            // Logout steps: remove the server token, clear notifications, set
                            // agent status 0 (so a later onCreate will not auto-start), reset the
                            // stored password, then broadcast the logout. Any exception stops the
                            // remaining steps and is only logged.
                            try
                            {
                                UserInfoAPI.deleteTokenFromRedis(getApplicationContext(), null);
                                
                                MessagesNotification.cancelAllNotification(this);
                                
                                EasiioProviderHelper.updateCurrentUserAgentStatus(this, 0);
                                EasiioProviderHelper.resetPassword(this);
                                
                                // Same action as LogoutReceiver, which clears the login flag and
                                // stops the stack; the extra marks that another device caused it.
                                Intent intent = new Intent("com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
                                intent.putExtra("com.belbefen.android.extra.EXTRA_IS_LOGOUT_BY_OTHER_DEVICE", true);
                                sendBroadcast(intent);
                            }
                            catch (Exception e)
                            {
                                MarketLog.e(TAG, "finish failed: " + e.toString());
                            }
                        }
                    }
                    else if (bean.msg_type == 17)
                    {
                        // save push message to database
                        MessagesDAO.savePushMessage(this,
                                MessagesUtils.getNumberFromRemote(message.remote_contact), bean);
                    }
                    else if (bean.msg_type == 0
                            || bean.msg_type == 2
                            || bean.msg_type == 1
                            || bean.msg_type == 3)
                    {
                        // save normal message to database
                        MessagesDAO.saveReceivedMessage(this, user_id,
                                MessagesUtils.getNumberFromRemote(message.remote_contact), bean);
                    }
                    else if (bean.msg_type == 160)
                    {
                        // ignored
                    }
                    else if (bean.msg_type == 21)
                    {
                        // Type 21 only broadcasts an action, with no data from the message.
                        Intent intent = new Intent("com.belbefen.android.action.ACTION_CHECK_INVITE");
                        sendBroadcast(intent);
                    }
                    else if (bean.msg_type == 22)
                    {
                        // Type 22 only broadcasts an action, with no data from the message.
                        Intent intent = new Intent("com.belbefen.android.action.ACTION_REMOVE_ORG");
                        sendBroadcast(intent);
                    }
                    else if (bean.msg_type == 19)
                    {
                        // Type 19 only broadcasts an action, with no data from the message.
                        Intent intent = new Intent("com.belbefen.android.action.ACTION_NEW_VOICE_MAIL");
                        sendBroadcast(intent);
                    }
                    else if (bean.msg_type == 23)
                    {
                        // Type 23 broadcasts with the sender's display name from the bean.
                        Intent intent = new Intent("com.belbefen.android.action.ACTION_NEW_IMS_SHARE");
                        intent.putExtra("com.belbefen.android.extra.EXTRA_IMS_SHARE_DISPLAY_NAME", bean.displayname);
                        sendBroadcast(intent);
                    }
                    else if (bean.msg_type == 101)
                    {
                        // Type 101 opens the bind dialog with flag 1, carrying the device, bind
                        // uuid and the sender number parsed from the remote contact. NEW_TASK is
                        // needed to start an activity from a service.
                        Intent dialogIntent = new Intent(this, BindRW40DialogActivity.class);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_DEVICE", bean.device);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_UUID", bean.bind_uuid);
                        String number = MessagesUtils.getNumberFromRemote(message.remote_contact);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_USER_ID", number);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG", 1);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        startActivity(dialogIntent);
                    }
                    else if (bean.msg_type == 103)
                    {
                        // Type 103 opens the same dialog with flag 0 and only the device.
                        Intent dialogIntent = new Intent(this, BindRW40DialogActivity.class);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_DEVICE", bean.device);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG", 0);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        startActivity(dialogIntent);
                    }
                    else if (bean.msg_type == 104)
                    {
                        // Type 104 opens the dialog with flag 2 and the bind result.
                        Intent dialogIntent = new Intent(this, BindRW40DialogActivity.class);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG", 2);
                        dialogIntent.putExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_RESULT", bean.bind_result);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        startActivity(dialogIntent);
                    }
                    else if (bean.msg_type == 105)
                    {
                        // Type 105 records a call the user did not get: a missed-call notification
                        // plus a history row of type 1 at the message's create time, with zero
                        // duration and traffic.
                        MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(),
                                bean.caller_number);
                        HistoryDAO.saveHistory(this, 1, bean.caller_number, bean.create_time, 0L, 0L);
                    }
                }
            }
        }
        else if (functionName.equals("onMessageStatus"))
        {
            // send message status
            String sendStatus = param1;
            // Parameters here are status, result code, remote contact, message content and result
            // text, in that order.
            String resultCode = param2;
            String remote_contact = param3;
            
            String messageContent = param4;
            String resultText = param5;
            
            MessagesUtils.getNumberFromRemote(remote_contact);
            // Result 410 triggers a provisioning sync, the same reaction on_notify_call_state has
            // to 410 and 503.
            if (resultCode.equals(String.valueOf(410)))
            {
                SyncProvision.startToSyncProvision(this);
            }
            
            // The send status is matched to the stored message by the local_msg_id inside the
            // echoed content; content that is not parseable updates nothing.
            MessageJSONBean bean = MessageJSONUtils.readMessageJSON(messageContent);
            if (bean != null)
            {
                MessagesDAO.updateSendMessageStatus(this, sendStatus, resultCode, bean.local_msg_id, resultText);
                
                // handle send message complete
                if (bean.msg_type == 2
                        || bean.msg_type == 0
                        || bean.msg_type == 1)
                {
                    // throw an intent for Chat Detail screen
                    Intent intent = new Intent("com.belbefen.android.action.ACTION_SEND_MESSAGE_COMPLETE");
                    intent.putExtra("com.belbefen.android.extra.EXTRA_SEND_MESSAGE_LOCAL_MSG_ID", bean.local_msg_id);
                    sendBroadcast(intent);
                }
            }
        }
        else if (functionName.equals("onRegisterStatus"))
        {
            // Register results are ignored during a call or conference, so a re-registration
            // cannot disturb the call.
            if (getCallMng().hasCallAlive() || getCallMng().isInConference())
            {
                MarketLog.w(TAG, "New register status, but there still has a valid voip call.");
                return false;
            }
            String registerStatus = param1;
            
            int status_code = -1;
            try
            {
                status_code = Integer.valueOf(registerStatus);
            }
            catch (Exception e)
            {
                
            }
            
            if(status_code == -1)
            {
                return false;
            }
            
            // 200 or 201 is a successful registration and clears the failure count.
            if (status_code == 200 || status_code == 201)
            {
            	mKeepAliveFunctionFailedTimes = 0;
            }
            else
            {
            	// Failures count only while logged in; after logout no re-registration is
            	// scheduled.
            	if(isLoginDetected())
            	{
	            	mKeepAliveFunctionFailedTimes++;

	                if (NetworkUtils.isEasiioAvailable(this))
	                {
	                	MarketLog.e(TAG, "Register status is not avaliable. Try to restart stack.");
	                	
	                	// The count cycles: the 20th failure resets it to 0, so that
	                	// re-registration is scheduled at once instead of after 600 000 ms.
	                	if(mKeepAliveFunctionFailedTimes >= 20)
	                	{
	                		mKeepAliveFunctionFailedTimes = 0;
	                	}
	                	
		                // The delay grows with the count: 1st failure 30 s, 5th 150 s, 19th 570 s.
		                // sendRestartStackMsg replaces any earlier pending restart, so only the
		                // latest delay applies.
		                sendRestartStackMsg(mKeepAliveFunctionFailedTimes);
	                }
	                else
	                {
	                	MarketLog.e(TAG, "Register status is not avaliable. Network unavailable.");
	                }
            	}
            }
        }
        else if (functionName.equals("onScreenOrientation"))
        {
            // "portrait" maps to 0 and "landscape" to 1; other values are ignored.
            String value = param1;
            if (TextUtils.isEmpty(value))
                return false;

            if (value.equals("portrait"))
            {
                on_update_orientation(0);
            }
            else if (value.equals("landscape"))
            {
                on_update_orientation(1);
            }
        }
        // Reached for every function other than a successful onCallState, including ones that were
        // handled.
        return false;
    }
    
    /**
     * Hangs up the current call if it has the given id
     * 
     * @param callId
     *            Call id
     */
    public int hangupCallByCallId(int callId)
    {
        MarketLog.i(TAG, "hangupCallByCallId : callId = " + callId);
        int result = -1;
        
        CallInfo callInfo = getCallMng().getCurrentCallInfo();
        if (callInfo != null && callInfo.isAlive() && callId == callInfo.getCallId())
        {
        	// Read before cancelCallMng, while the call record is still current.
        	boolean reset = false;
        	if (callInfo.hasVideo() == 1)
        	{
        		reset = true;
        	}
        	
            HangupCall hangupCall = new HangupCall(callId);
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(hangupCall);
            }
            
            getCallMng().setEndTime(callId, System.currentTimeMillis());
            getCallMng().cancelCallMng();
            updateCallsNotification(null);
            
            // After a video call the renderer is cleared and the account re-registered; both are
            // queued behind the hang-up.
            if (reset)
            {
                destroyVideoRenderer();
                restartPJSIPSetup();
            }
            
            // Runs on this thread after the call was cleared, so EnsureAudioRouteSet finds no live
            // call and stops audio unless a conference is alive.
            ensureAudioRouteSet(false);
            
            // The result field as it stands when execute returns; it stays 0 if the queued command
            // has not run yet.
            result = hangupCall.result;
        }
        else
        {
            MarketLog.e(TAG, "hangupCallByCallId failed, call inf is null or not alive.");
        }
        
        return result;
    }
    
    /**
     * Hangs up whichever call is current and alive; the steps match hangupCallByCallId, except
     * that a video call only re-registers and does not clear the renderer.
     */
    public int hangupCurrentCall()
    {
        MarketLog.i(TAG, "hangupCurrentCall");
        int result = -1;
        
        CallInfo callInfo = getCallMng().getCurrentCallInfo();
        if (callInfo != null && callInfo.isAlive())
        {
        	HangupCall hangupCall = new HangupCall(callInfo.getCallId());
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(hangupCall);
            }
            
            getCallMng().setEndTime(callInfo.getCallId(), System.currentTimeMillis());
            getCallMng().cancelCallMng();
            updateCallsNotification(null);
            
            if (callInfo.hasVideo() == 1)
            {
                restartPJSIPSetup();
            }
            
            ensureAudioRouteSet(false);
            
            result = hangupCall.result;
        }
        else
        {
            MarketLog.e(TAG, "hangupCallByCallId failed, call inf is null or not alive.");
        }
        
        return result;
    }
    
    /**
     * Hangs up with an extra SIP header. It does not check that the id is the current call, and
     * the caller's hasVideo decides whether to re-register afterwards.
     */
    public int hangupCallByCallIdWithHeader(int carCallId, int hasVideo, String headerName, String headerValue)
    {
        MarketLog.i(TAG, "hangupCallByCallIdWithHeader : callId = " + carCallId + ", hasVideo = " +hasVideo + 
                                                         ", headerName = " + headerName + ", headerValue = " + headerValue);
        
        HangupCallWithHeader hangupCall = new HangupCallWithHeader(carCallId, hasVideo, headerName, headerValue);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(hangupCall);
        }
        
        getCallMng().setEndTime(carCallId, System.currentTimeMillis());
        getCallMng().cancelCallMng();
        updateCallsNotification(null);
        
        if (hasVideo == 1)
        {
            restartPJSIPSetup();
        }
        
        ensureAudioRouteSet(false);
        
        return hangupCall.result;
    }
    
    /**
     * Returns 1 when a live conference was found and its hang-up queued, 0 otherwise; the
     * conference record is cleared right away, before the queued hang-up runs.
     */
    public int hangupConferenceCall()
    {
        MarketLog.i(TAG, "hangupConferenceCall");
        
        int result = 0;
        
        CallInfo conferenceInfo = getCallMng().getConferenceCallInfo();
        if (conferenceInfo != null && conferenceInfo.isAlive())
        {
            HangupConferenceCall hangupConferenceCall = new HangupConferenceCall(conferenceInfo.getCallId());
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(hangupConferenceCall);
            }
            
            // ignore result
            getCallMng().cancelConference();
            
            ensureAudioRouteSet(false);
            
            result = 1;
        }
        
        return result;
    }
    
    /**
     * Puts the given call on hold
     * 
     * @param call_id
     *            Call id
     */
    public int holdCall(int call_id)
    {
        MarketLog.i(TAG, "holdCall, callId = " + call_id);
        
        getCallMng().updateHoldState(call_id, true);
        
        HoldCall holdCall = new HoldCall(call_id);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(holdCall);
        }
        
        return holdCall.result;
    }
    
    /**
     * Puts the current call on hold if it is alive and not held
     */
    public void holdCurrentCall()
    {
        MarketLog.i(TAG, "holdCurrentCall");
        
        CallInfo currentCallInfo = getCallMng().getCurrentCallInfo();
        if (currentCallInfo != null && currentCallInfo.isAlive() && !currentCallInfo.isHold())
        {
            on_hold_call();
            
            getCallMng().updateHoldState(currentCallInfo.getCallId(), true);
            
            HoldCall holdCall = new HoldCall(currentCallInfo.getCallId());
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(holdCall);
            }
        }
    }
    
    /**
     * Resumes the current call if it is alive and held
     */
    public void unHoldCurrentCall()
    {
        MarketLog.i(TAG, "unHoldCurrentCall");
        
        CallInfo currentCallInfo = getCallMng().getCurrentCallInfo();
        if (currentCallInfo != null && currentCallInfo.isAlive() && currentCallInfo.isHold())
        {
            on_unhold_call();
            
            getCallMng().updateHoldState(currentCallInfo.getCallId(), false);
            
            UNHoldCall unHoldCall = new UNHoldCall(currentCallInfo.getCallId());
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(unHoldCall);
            }
        }
    }
    
    /**
     * Resumes the given call
     * 
     * @param call_id
     *            Call id
     */
    public int unholdCall(int call_id)
    {
        MarketLog.i(TAG, "unholdCall, callId = " + call_id);
        
        getCallMng().updateHoldState(call_id, false);
        
        UNHoldCall unHoldCall = new UNHoldCall(call_id);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(unHoldCall);
        }
        
        return unHoldCall.result;
    }
    
    /**
     * Sends a DTMF digit on the given call
     * 
     * @param call_id
     *            Call id
     * @param digit
     *            DTMF digit
     */
    public int callDtmf(int call_id, String digit)
    {
        MarketLog.i(TAG, "callDtmf digit = " + digit);
        
        CallDtmfCmd callDtmfCmd = new CallDtmfCmd(call_id, digit);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(callDtmfCmd);
        }
        
        return callDtmfCmd.result;
    }

    /**
     * Set mic level
     */
    public int adjustMicLevel(int micLevel)
    {
        MarketLog.i(TAG, "adjustMicLevel level = " + micLevel);
        
        AdjustMicLevelCMD adjustMicLevelCmd = new AdjustMicLevelCMD(micLevel);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(adjustMicLevelCmd);
        }
        
        return adjustMicLevelCmd.result;
    }
    
    /**
     * Set speaker level
     */
    public int adjustSpeakerLevel(int speakerLevel)
    {
        MarketLog.i(TAG, "adjustSpeakerLevel level = " + speakerLevel);
        
        AdjustSpeakerLevelCMD adjustSpeakerLevelCmd = new AdjustSpeakerLevelCMD(speakerLevel);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(adjustSpeakerLevelCmd);
        }
        
        return adjustSpeakerLevelCmd.result;
    }
    
    /**
     * Queues a reload of the codec list with the same rules startPJSIPAllSetup uses.
     */
    public void resetCodec()
    {
        MarketLog.i(TAG, "ResetCodecCmd");
        
        ResetCodecCmd resetCodecCmd = new ResetCodecCmd();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(resetCodecCmd);
        }
    }
    
    /**
     * Queues a reset that leaves only PCMU, at priority 250.
     */
    public void refreshCodecForConference()
    {
        MarketLog.i(TAG, "RefreshCodecForConferenceCmd");
        
        RefreshCodecForConferenceCmd refreshCodecForConferenceCmd = new RefreshCodecForConferenceCmd();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(refreshCodecForConferenceCmd);
        }
    }
    
    /**
     * Transfers the given call to callNumber at domain on the worker thread.
     */
    public int transferCall(int callId, String callNumber, String domain)
    {
        MarketLog.i(TAG, "transferCall, callId = " + callId);
        
        TransferCall transferCall = new TransferCall(callId, callNumber, domain);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(transferCall);
        }
        
        return transferCall.result;
    }
    /**
     * Send message
     * 
     * @param sdesturl
     * The parameter is a sip account represents a remote contact's sip number.
     * @param sfromnumber
     * The parameter is a sip account represents a local contact's sip number.
     * @param smimetype
     *             mime type
     * @param scontent
     *            Textual message to be sent
     */
    public int sendmessage(String sdesturl, String sfromnumber,
            String smimetype, String scontent)
    {
        MarketLog.i(TAG, "sendmessage url=" + sdesturl + ", sfromnumber="
                + sfromnumber + ", mimetype=" + smimetype + ", scontent="
                + scontent);
        
        SendMessageCommand sendMessageCommand = new SendMessageCommand(sdesturl, sfromnumber, smimetype, scontent);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(sendMessageCommand);
        }
        
        return sendMessageCommand.result;
    }

    /**
     * Makes a conference call
     * 
     * @param tonumber
     *            Remote number
     * @param domain
     */
    public void makeConferenceCall(String tonumber, String fromnumber,
            String domain)
    {
        MarketLog.i(TAG, "MakeCall, tonumber = " + tonumber);
        
        MakeConferenceCall makeConferenceCallCmd = new MakeConferenceCall(tonumber, fromnumber, domain);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(makeConferenceCallCmd);
        }
        
        MarketLog.i(TAG, "MakeCall, result = " + makeConferenceCallCmd.result);
    }
    
    /**
     * Start Answer
     * 
     * @param callId
     *            Incoming callid
     * @param hasVideo
     *            1 for a video call
     */
    private void doCallAnswer(final int callId, final int hasVideo)
    {
        RingtoneStop();
        
        if(hasVideo == 1)
        {
            getCallMng().updateVideoEnableState(callId, true);
            getCallMng().updateCameraIndex(callId, (mCameraNumber > 1) ? 1 : 0);
        }
        
        mCommandProcessor.execute(new Command("doCallAnswer")
        {
            public void run()
            {
                getWrapper().PJSIP_answer_call(callId, 200, hasVideo);
            }
        });
        
        // Async, so the audio check runs after the answer command; EnsureAudioRouteSet starts
        // incoming-call audio only once the state is "confirmed".
        ensureAudioRouteSet(true);
    }

    /**
     * Start Answer
     * 
     * @param callId
     * @param code
     *            SIP response code
     */
    private void doCallAnswerByCode(final int callId, final int code)
    {
        RingtoneStop();
        mCommandProcessor.execute(new Command("doCallAnswer")
        {
            public void run()
            {
                getWrapper().PJSIP_answer_call(callId, code, 0);
            }
        });
        
        ensureAudioRouteSet(true);
    }

    /**
     * Reject incoming call
     * 
     * @param callId
     *            Incoming callid
     */
    public int rejectCall(int callId)
    {
        MarketLog.i(TAG, "rejectCall callId = " + callId);
        
        getCallMng().updateRejectState(callId, true);
        RejectCall rejectCall = new RejectCall(callId);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(rejectCall);
        }

        getCallMng().setEndTime(callId, System.currentTimeMillis());
        updateCallsNotification(null);
        
        ensureAudioRouteSet(false);
        
        return rejectCall.result;
    }

    /**
     * An outbound call was initiated. Makes the call when the stack is
     * available, otherwise starts the stack.
     */
    void callMakeCallComplete()
    {
        MarketLog.i(TAG, "callMakeCallComplete()");
        
        int state = getState().state();
        boolean startStack = false;
        
        // Holds the CallManager lock while checking and ringing, so the call record cannot be
        // cancelled between the test and MakeCallCommand being queued.
        synchronized (getCallMng())
        {
            if (state == 40)
            {
                CallInfo callInfo = getCallMng().getCurrentCallInfo();
                if (callInfo == null)
                {
                    MarketLog.w(TAG, "callMakeCallComplete(): call info is null");
                    return;
                }
                
                if (callInfo.isAlive() && !callInfo.isIncoming()
                        && callInfo.getCallState() == "init")
                {
                    MarketLog.i(TAG, "callMakeCallComplete() start to make call and ring");
                    injectHoldAllRingCall(callInfo);
                }
                else
                {
                    MarketLog.w(TAG, "callMakeCallComplete(): Ignored:  " + callInfo.toString());
                }
            }
            else
            {
                if (state != 2)
                {
                    startStack = true;
                }
            }
            
            if (!startStack)
                return;
        }
        
        MarketLog.w(TAG, "callMakeCallComplete(): stack start.");
        // Done after the lock is released; the same set-2-then-queue order as stackRun.
        getState().set(2);
        prepareSip();
    }

    /**
     * Starts ringing and queues the outbound call
     */
    private void injectHoldAllRingCall(CallInfo call)
    {
        startRings();
        mCommandProcessor.execute(new MakeCallCommand());
    }

    /**
     * Send command to PJSIP layer
     * 
     * @param is_mute
     *            Mute state
     */
    public int setMuteState(boolean is_mute, int defaultMicLevel)
    {
        MarketLog.i(TAG, "muteCall");
        int micLevel = 0;
        if (!is_mute)
        {
            micLevel = defaultMicLevel;
        }

        try
        {
            // mute microphone
            adjustMicLevel(micLevel);
            mMediaManager.changeAudioMuteState(is_mute);
        }
        catch (Exception e)
        {
            MarketLog.e(TAG, "setMuteState error : " + e.toString());
        }

        return 0;
    }

    /**
     * Runs on the worker via StopPJSIP. It stops ringing, tears down the account if the stack was
     * created, stops Wi-Fi watching and audio, broadcasts the call count, sets state 1 unless a
     * restart has already set 2, releases the incoming-calls lock, cancels keep-alive and
     * schedules a wake-lock check in 30 s.
     */
    protected void PJSIP_stop()
    {
        MarketLog.w(TAG_DEV_DEBUG, "PJSIP_stop Start");
        // Callers set 50 first; any other value, such as 2 from restartStack, is only logged.
        if (getState().state() != 50)
        {
            MarketLog.e(TAG, "PJSIP_stop: invalid state: " + getState());
        }

        // Stop ringtone
        ringtoneOff();

        if (getState().isSipStackCreated())
        {
            MarketLog.e(TAG, "> PJSIP Stopping: stack has been created, destroying...");
            // Runs before the started flag is cleared, because ringStop does nothing when the
            // stack is not marked started.
            ringStop("PJSIP stop");
            
            // Set SIP stack creation state
            getState().setSipStackCreated(false);
            getState().setSipStackStarted(false);

            // Flags are cleared before teardown, so a failed teardown still leaves the stack
            // marked not created, and the next PJSIP_init sets it up again.
            int result_teardown = PJSIP.teardownuac();
            MarketLog.e(TAG, "> PJSIP Stopping: teardownuac result = " + result_teardown);
        }
        if (mWiFiWatcher != null)
            mWiFiWatcher.stopWatching();

        // Synchronous, so audio is stopped before this command finishes.
        ensureAudioRouteSet(false);
        
        // The created flag is now false, so this also cancels any call records before
        // broadcasting.
        updateCallsNotification(null);
        
        MarketLog.i(TAG, "PJSIP_stop finished");
        // A 2 here means a start was requested while this stop waited in the queue; keeping it
        // lets the queued StartPJSIPCommand proceed.
        if (getState().state() == 2)
        {
            MarketLog.e(TAG, "PJSIP_stop ignore setting OFF:" + getState());
        }
        else
        {
            getState().set(1);
            
        }

        // releaseAll drops every hold at once, even when the counter shows more than one acquire.
        if (mServicePJSIPIncomingCallsLock != null)
        {
            if (mServicePJSIPIncomingCallsLock.isHeld())
            {
                if (mServicePJSIPIncomingCallsLock.getLockCounter() > 1)
                {
                    MarketLog.e(TAG,
                            "PJSIP_stop: WakeLockForIncomingCalls is held (count="
                                    + mServicePJSIPIncomingCallsLock.getLockCounter() + ")");
                }
                MarketLog.w(TAG,
                        "PJSIP_stop: WakeLockForIncomingCalls release");
                mServicePJSIPIncomingCallsLock.releaseAll();
            }
            else
            {
                MarketLog.d(TAG,
                        "PJSIP_stop: WakeLockForIncomingCalls was not held");
            }
        }
        
        // The 30 s check force-releases the CPU wake lock if the state is still 1 by then.
        if (m_handler != null)
        {
            m_handler.removeMessages(MSG_KEEP_ALIVE_FUNCTION);
            m_handler.removeMessages(MSG_LOCKERS_CONSISTENCY_CHECK);
            m_handler.sendMessageDelayed(m_handler.obtainMessage(MSG_LOCKERS_CONSISTENCY_CHECK), MSG_LOCKERS_CONSISTENCY_CHECK_DELAY);
        }
        
        MarketLog.w(TAG_DEV_DEBUG, "PJSIP_stop END");
    }

    /**
     * Static access to the last constructed service; NetworkConnectivityActionReceiver uses it for
     * the status dump.
     */
    public static ServicePJSIP getInstance()
    {
        return mService;
    }

    public CallManager getCallMng()
    {
        return mSipManager;
    }

    public WrapPJSIP getWrapper()
    {
        return mWrapPJSIP;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MarketLog.e(TAG, "onDestroy is starting...");

        if(mMediaManager != null)
        {
            mMediaManager.destroy();
            mMediaManager = null;
        }
        
        ringtoneOff();
        // Once null, the helpers that copy m_handler into a local and test it schedule no more
        // timers.
        if (m_handler != null)
            m_handler = null;
        
        if(mNativeWakeLock != null && mNativeWakeLock.isHeld())
        {
            mNativeWakeLock.release();
        }
        

        try
        {    
            // Exceptions while re-enabling the keyguard are swallowed so the rest of onDestroy
            // runs.
            if (mKeyguardLock != null)
            {
                mKeyguardLock.reenableKeyguard();
                mKeyguardLock = null;
            }
        }
        catch(Exception e)
        {
            
        }
        
        // Just put stop request to queue
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(new StopPJSIP());
        }
        
        if (mNotifyMng != null)
            mNotifyMng = null;

        // The listener is unregistered before the manager reference is dropped; a Throwable from
        // listen() is ignored.
        if (mTelefMng != null)
        {
            if (mPhoneStateListener != null)
            {
                try
                {
                    mTelefMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                catch (Throwable e)
                {
                }
                mPhoneStateListener = null;
            }
            mTelefMng = null;
        }

        if (mConnMng != null)
            mConnMng = null;

        if (mAudioMng != null)
            mAudioMng = null;

        // Cancels call records and then drops the manager; later calls to getCallMng() see null.
        if (mSipManager != null)
        {
            mSipManager.cancelCallMng();
            mSipManager = null;
        }
        
        updateCallsNotification(null);

        // Each receiver has its own try, so one that was never registered, or was already removed,
        // does not stop the others from being unregistered.
        try
        {
            unregisterReceiver(mPhoneStateChangedReceiver);
        } catch (Throwable e)
        {
        }
        mPhoneStateChangedReceiver = null;

        try
        {
            unregisterReceiver(mWifiStateChangedReceiver);
        } catch (Throwable e)
        {
        }
        
        mWifiStateChangedReceiver = null;
        
        try
        {
            unregisterReceiver(mLoginReceiver);
        } catch (Throwable e)
        {
        }
        
        mLoginReceiver = null;
        
        try
        {
            unregisterReceiver(mReGetProvisionReceiver);
        } catch (Throwable e)
        {
        }
        mReGetProvisionReceiver = null;
        
        try
        {
            unregisterReceiver(mLogoutReceiver);
        } catch (Throwable e)
        {
        }
        
        mLogoutReceiver = null;
        
        try
        {
            unregisterReceiver(mVoipSettingsChangedReceiver);
        } catch (Throwable e)
        {
        }

        mVoipSettingsChangedReceiver = null;
        
        try
        {
            unregisterReceiver(mUserWakeupReceiver);
        } catch (Throwable e)
        {
        }

        mUserWakeupReceiver = null;
        
        try
        {
            unregisterReceiver(mThirdAppCallReceiver);
        } catch (Throwable e)
        {
        }
        
        mThirdAppCallReceiver = null;
        
        try
        {
            unregisterReceiver(mNetconnReceiver);
        }
        catch (Throwable e)
        {
            
        }
        mNetconnReceiver = null;
        
        if (mWiFiWatcher != null)
        {
            mWiFiWatcher.destroy();
            mWiFiWatcher = null;
        }
        
        if (mIncomingNotification != null)
        {
            mIncomingNotification.destroy();
            mIncomingNotification = null;
        }
        
        // releaseAll drops every hold on the CPU lock, including holds from commands still in
        // progress.
        if (mWakeLock != null)
        {
            mWakeLock.releaseAll();
        }
        
        if (mCommandProcessor != null)
        {
            // Destroyed after the StopPJSIP submission above and after all other cleanup.
            mCommandProcessor.destroy(false);
            mCommandProcessor = null;
        }
        
        MarketLog.i(TAG, "onDestroy finished");
    }

    /**
     * Registers a call-back notification listener
     */
    public void PJSIP_addCallback(int hashcode, IServicePJSIPCallback callback)
    {
        if (mCallback != null)
        {
            mCallback.add(hashcode, callback);
        }
    }

    /**
     * Stop Call-back notifications to listener
     */
    public void PJSIP_removeCallback(int hashcode)
    {
        if (isCallback())
        {
            mCallback.remove(hashcode);
        }
    }

    /**
     * True when at least one callback is registered.
     */
    public boolean isCallback()
    {
        return mCallback != null && !mCallback.isEmpty();
    }

    public IPJSIPCallbackListener getPJSIPCallbackListener()
    {
        return this;
    }

    @Override
    public void on_notify_call_state(int call_id, String callStr, String resultCode)
    {
        // The CPU lock is released after the try/catch; because Throwable is caught, the unlock
        // line is reached on every path.
        CPUlock("CPU on_notify_call_state");

        try
        {
            MarketLog.i(TAG, "on_notify_call_state callID = " + call_id + ", callState = " + callStr + ", resultCode = "
                    + resultCode);

            if (!TextUtils.isEmpty(resultCode))
            {
                if(resultCode.equals(String.valueOf(410))
                        || resultCode.equals(String.valueOf(503)))
                {
                    SyncProvision.startToSyncProvision(this);
                }
            }
            
            // A conference id is handled here and can also match the current call below, so both
            // blocks may run for one event.
            CallInfo conferenceCallInfo = getCallMng().getConferenceCallInfo();
            if (conferenceCallInfo != null && call_id == conferenceCallInfo.getCallId())
            {
                if (callStr.equals("disconnected"))
                {
                    getCallMng().unAliveConference();
                    ensureAudioRouteSet(false);
                }
                else if (callStr.equals("confirmed"))
                {
                	// The speaker level is raised to 20 when either a conference or a call is
                	// confirmed.
                	adjustSpeakerLevel(20);
                	
                    getCallMng().setConferenceAcceptTime(System.currentTimeMillis());
                    ensureAudioRouteSet(false);
                }
                
                
                if (mCallback != null)
                {
                	mCallback.on_nofity_conference_state(conferenceCallInfo.getCallId(), callStr, resultCode);
                }
            }
            
            CallInfo currentCallInfo = getCallMng().getCurrentCallInfo();
            if (currentCallInfo != null && currentCallInfo.getCallId() == call_id && currentCallInfo.isAlive())
            {
            	// The state is stored before the branches, so EnsureAudioRouteSet below reads
            	// "confirmed" or "disconnected" from the record.
            	getCallMng().updateCallState(call_id, callStr);
            	
                if (callStr.equals("disconnected"))
                {
                    // judge miss call
                    if (currentCallInfo.isIncoming() && currentCallInfo.getAcceptTime() <= 0)
                    {
                        // An unaccepted incoming call the user rejected gets history type 2, or 22
                        // for video; the video value is the audio one plus 20. The broadcast stops
                        // the incoming-call screen.
                        if (currentCallInfo.isReject())
                        {
                            getApplicationContext().sendBroadcast(new Intent("com.belbefen.android.action.ACTION_VOIP_STOP_INCOMING_CALL"));
                            HistoryDAO.updateHistoryType(
                                EasiioApp.getContextEasiio(), 
                                currentCallInfo.getCreateTime(),
                                currentCallInfo.hasVideo() == 1 ? 22 : 2);
                        }
                        else
                        {
                            // Otherwise the call was missed: a missed-call notification plus
                            // history type 1, or 21 for video, found by the call's create time.
                            MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(),
                                    currentCallInfo.getPartnerContact());
                            HistoryDAO.updateHistoryType(
                                    EasiioApp.getContextEasiio(), 
                                    currentCallInfo.getCreateTime(),
                                    currentCallInfo.hasVideo() == 1 ? 21 : 1);
                        }
                    }
                    
                    // End time is stamped before cancelCallMng clears the record.
                    getCallMng().setEndTime(call_id, System.currentTimeMillis());
                    getCallMng().cancelCallMng();
                    updateCallsNotification(null);
                    
                    // Video calls clear the renderer and queue a re-registration, the same as
                    // hangupCallByCallId.
                    if (currentCallInfo.hasVideo() == 1)
                    {
                        destroyVideoRenderer();
                        restartPJSIPSetup();
                    }
                    ensureAudioRouteSet(false);
                }
                else if (callStr.equals("confirmed"))
                {
                    // Audio is checked synchronously: the stored state is already "confirmed", so
                    // an incoming call starts audio here and an outgoing call keeps it. The accept
                    // time set after it is what marks the call as answered for the missed-call
                    // test.
                    ensureAudioRouteSet(false);
                    adjustSpeakerLevel(20);
                    getCallMng().setAcceptTime(call_id, System.currentTimeMillis());
                }
            }
            else
            {
            	MarketLog.i(TAG, "on_notify_call_state callState = " + callStr + ", callInfo is null.");
            }
            
            // Send the call state back up:
            if (mCallback != null)
            {
                mCallback.on_notify_call_state(call_id, callStr, resultCode);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        CPUunlock("CPU on_notify_call_state");
    }

    /**
     * Relays a received message to callbacks under the CPU lock; notifyDo calls it for conference
     * chat.
     */
    @Override
    public void on_notify_new_message(EasiioMessage message)
    {
        CPUlock("CPU on_notify_new_message");

        try
        {
            MarketLog.i(TAG, "on_notify_new_message " + message.toString());

            if (mCallback != null)
            {
                mCallback.on_notify_new_message(message);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        CPUunlock("CPU on_notify_new_message");
    }

    @Override
    public void on_update_call_control()
    {
        CPUlock("CPU on_update_call_control");
        
        try
        {
            MarketLog.i(TAG, "on_update_call_control");
            if (mCallback != null)
            {
                mCallback.on_update_call_control();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        CPUunlock("CPU on_update_call_control");
    }

    /**
     * This and the on_* relays below share one pattern: take the CPU lock, forward to mCallback if
     * set, catch Throwable, release the lock.
     */
    @Override
    public void on_hold_call()
    {
        CPUlock("CPU on_hold_call");
        
        try
        {
            MarketLog.i(TAG, "on_hold_call");
            if (mCallback != null)
            {
                mCallback.on_hold_call();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        CPUunlock("CPU on_hold_call");
    }

    @Override
    public void on_unhold_call()
    {
        CPUlock("CPU on_unhold_call");
        
        try
        {
            MarketLog.i(TAG, "on_unhold_call");
            if (mCallback != null)
            {
                mCallback.on_unhold_call();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        CPUunlock("CPU on_unhold_call");
    }
    
    /**
     * 0 is portrait and 1 is landscape, as mapped in notifyDo.
     */
    @Override
    public void on_update_orientation(int orientation)
    {
        CPUlock("CPU on_update_orientation");
        
        try
        {
            MarketLog.i(TAG, "on_update_orientation orientation = " + orientation);
            if (mCallback != null)
            {
                mCallback.on_update_orientation(orientation);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        CPUunlock("CPU on_update_orientation");
    }

    /**
     * MakeCallCommand calls this after storing the native call id, so screens can pick up the new
     * id.
     */
    @Override
    public void on_update_call_info()
    {
        CPUlock("CPU on_update_call_info");
        
        try
        {
            MarketLog.i(TAG, "on_update_call_info");
            if (mCallback != null)
            {
                mCallback.on_update_call_info();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        CPUunlock("CPU on_update_call_info");
    }

    /**
     * Screens an incoming call and either turns it down or starts ringing. Checks run in order:
     * empty contact, unusable network, VoIP switched off, a sender uuid, mobile data with calls
     * disallowed, an existing call or a native call, blacklist, and do-not-disturb. Only a call
     * passing all of them gets a CallInfo, ringtone, incoming screen and a CallManager entry.
     */
    private void onIncomingCall(int call_id, String remote_contact, String local_contat, String from_uuid , int hasVideo)
    {
        // Empty or invalid contacts are hung up rather than answered with a code.
        if (TextUtils.isEmpty(remote_contact))
        {
            hangupCallByCallId(call_id);
            return;
        }

        if (!isValidCurrentNetworkForCalls())
        {
            // Drop call if user network was not configured for calls
            hangupCallByCallId(call_id);
            return;
        }

        // check If open voip
        if (!VoIPSettingsDAO.isOpenVoIP(this))
        {
        	
            // 606 is used while VoIP is off, for calls carrying a sender uuid, and on mobile data
            // when the setting forbids it.
            doCallAnswerByCode(call_id, 606);
            return;
        }
        // reject calls that carry a sender uuid
        if (!TextUtils.isEmpty(from_uuid))
        {
            doCallAnswerByCode(call_id, 606);
            return;
        }
        // check if is 3g and don't open Wi-Fi or 3g
        if (mConnMng != null
                && !VoIPSettingsDAO.isOpen3G_4G_or_Wifi(this)
                && is3G4GNetwork(mConnMng.getActiveNetworkInfo()))
        {
        	
            doCallAnswerByCode(call_id, 606);
            return;
        }

        // A remote contact from which no number can be taken is left without any reply from this
        // method.
        String contact = MessagesUtils.getNumberFromRemote(remote_contact);
        if (!TextUtils.isEmpty(contact))
        {
            // The traffic counter at call start is stored with the history row, so byte totals for
            // the call can be worked out later.
            long create_time = System.currentTimeMillis();
            long startTraffic = TrafficStats.getUidRxBytes(Binder.getCallingUid())
            		+ TrafficStats.getUidTxBytes(Binder.getCallingUid());
            // The history row is written before the busy, blacklist and do-not-disturb checks, so
            // calls turned down by them keep a row whose type is then changed to 1 or 21.
            HistoryDAO.saveHistory(EasiioApp.getContextEasiio(), 
                hasVideo == 1 ? 20 : 0,
                contact, create_time, 0, startTraffic);
            int telephone_status = -1;
            if (mTelefMng != null)
                telephone_status = mTelefMng.getCallState();

            // Busy means a VoIP call or conference is alive, or a native call is off-hook or
            // ringing; the caller gets 486 and the user gets a missed-call notice.
            if (getCallMng().hasCallAlive() 
                || getCallMng().isInConference()
                || (telephone_status == TelephonyManager.CALL_STATE_OFFHOOK)
                || (telephone_status == TelephonyManager.CALL_STATE_RINGING))
            {
                doCallAnswerByCode(call_id, 486);
                MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(), contact);
                HistoryDAO.updateHistoryType(
                    EasiioApp.getContextEasiio(),
                    create_time,
                    hasVideo == 1 ? 21 : 1);

                return;
            }
            
            // Tests the number with and without the +86 prefix, spaces removed. Example: "+86 123
            // 45" is tested as "+8612345" and as "12345"; "12345" is tested as "12345" and
            // "+8612345".
            String optionalContact = contact;
            
            if (optionalContact.startsWith("+86"))
            {
                optionalContact = optionalContact.substring(3);
            } else {
                optionalContact = "+86" + optionalContact;
            }
            
            if (BlacklistDAO.hasInBlacklist(EasiioApp.getContextEasiio(), contact.replace(" ", ""))
                    || BlacklistDAO.hasInBlacklist(EasiioApp.getContextEasiio(), optionalContact.replace(" ", "")))
            {
                doCallAnswerByCode(call_id, 486);
                MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(), contact);
                HistoryDAO.updateHistoryType(
                        EasiioApp.getContextEasiio(), 
                        create_time,
                        hasVideo == 1 ? 21 : 1);
                return;
            }

            // Do-not-disturb values 1 and 3 turn the call down as busy; other values let it
            // through.
            int dnd_status = EasiioProviderHelper.getDNDStatus(EasiioApp.getContextEasiio());
            if (dnd_status == 1 || dnd_status == 3)
            {
                doCallAnswerByCode(call_id, 486);
                MessagesNotification.updateMissedCallNotification(EasiioApp.getContextEasiio(), contact);
                HistoryDAO.updateHistoryType(
                        EasiioApp.getContextEasiio(), 
                        create_time,
                        hasVideo == 1 ? 21 : 1);
                return;
            }
            
            // A new record: not held, alive, not rejected, accept time 0 until "confirmed"
            // arrives.
            CallInfo callInfo = new CallInfo();
            callInfo.setCallId(call_id);
            callInfo.setCallState("incoming");
            callInfo.setIncoming(true);
            callInfo.setHold(false);
            callInfo.setAlive(true);
            callInfo.setPartnerContact(contact);
            callInfo.setPartnerUUID(from_uuid);
            callInfo.setCreateTime(create_time);
            callInfo.setAcceptTime(0L);
            callInfo.setReject(false);
            callInfo.setHasVideo(hasVideo);

            // Broadcasts the call to listeners and starts the ringtone on this thread.
            setIncomingCallNotification(callInfo);

            // The activity launch is queued on the worker, while the record is registered right
            // after on this thread, so the launch command runs with the record already registered.
            startIncomingCallActivity(callInfo);
            
            getCallMng().createNewInCallInfo(callInfo);
        }
    }

    /**
     * On the worker: builds the incoming-call intent, stores it, wakes the screen with a fresh
     * screen wake lock, disables the keyguard, and starts the activity only if the screen is on;
     * otherwise the stored intent waits for UserWakeupReceiver.
     */
    private void startIncomingCallActivity(final CallInfo callInfo)
    {
        MarketLog.i(TAG, "Start Incoming Call Activity");
        mCommandProcessor.execute(new Command("StartIncomingCallActivity")
        {
            public void run()
            {
                // The argument is final and captured by the anonymous command, so this null test
                // runs when the command executes.
                if (callInfo == null)
                {
                    MarketLog.i(TAG, "Start Incoming Call Activity failed callInfo is null.");
                    return;
                }
                
                Intent i_calls = new Intent(ServicePJSIP.this.getBaseContext(), VoipInCallActivity.class);
                setIncomingCallActivityFlags(i_calls);
                i_calls.putExtra("com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO", callInfo);
                // Stored in all cases, so wakeVoIPCallActivity can re-show the screen after an
                // unlock even when it was started here.
                setIncomingCallIntent(i_calls);

                // Turn the screen on
                PowerManager pm = (PowerManager) ServicePJSIP.this.getSystemService(Context.POWER_SERVICE);
                MarketLog.w(TAG, "Start bright screen...");
                // Only one screen wake lock is kept: a held one is released before a new one
                // replaces it.
                if (mNativeWakeLock != null && mNativeWakeLock.isHeld())
                {
                    mNativeWakeLock.release();
                }
                mNativeWakeLock  = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,
                                                        TAG);
                mNativeWakeLock.acquire();
                MarketLog.w(TAG, "End start bright screen...");
                
                // Each call builds a new keyguard lock and replaces the field; onDestroy
                // re-enables the one held at that time.
                KeyguardManager km = (KeyguardManager) ServicePJSIP.this.getSystemService(Context.KEYGUARD_SERVICE);
                mKeyguardLock = km.newKeyguardLock(TAG);
                mKeyguardLock.disableKeyguard();
                
                if (mWakeLock.isScreenOn())
                {
                    MarketLog.i(TAG, "Screen is unlocked Start activity.");
                    ServicePJSIP.this.getApplication().startActivity(i_calls);
                }
                else
                {
                    MarketLog.i(TAG, "Screen is locked Start activity when screen wiil be unlocked.");
                    setIncomingCallIntent(i_calls);
                }
                
            }
        });
    }
    
    /**
     * Set activity flags
     * 
     * @param intent
     *            activity intent
     */
    void setIncomingCallActivityFlags(Intent intent)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
    }

    /**
     * Stores the pending incoming call intent
     * 
     * @param incomingCallIntent
     *            activity intent
     */
    protected synchronized void setIncomingCallIntent(Intent incomingCallIntent)
    {
        this.mIncomingIntent = incomingCallIntent;
    }

    /**
     * Returns the pending incoming call intent
     */
    protected synchronized Intent getIncomingCallIntent()
    {
        return this.mIncomingIntent;
    }

    /**
     * A null call does nothing; otherwise listeners get the call info and the ringtone starts.
     */
    protected void setIncomingCallNotification(CallInfo callInfo)
    {
        if (callInfo != null)
        {
            Intent notification_intent = new Intent("com.belbefen.android.action.ACTION_VOIP_START_INCOMING_CALL");
            notification_intent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO", callInfo);
            getApplicationContext().sendBroadcast(notification_intent);

            mIncomingNotification.startRingtone(false, callInfo);
        }

    }

    /**
     * Clears call records when the stack is not created, then broadcasts the optional number and a
     * 0/1 alive flag; exceptions are printed and swallowed, so callers are never interrupted by
     * it.
     */
    protected void updateCallsNotification(final String name)
    {
        try
        {
            if (!getState().isSipStackCreated())
                getCallMng().cancelCallMng();

            int callAliveFlag = getCallMng().hasCallAlive() ? 1 : 0;

            Intent notification_intent = new Intent("com.belbefen.android.action.ACTION_VOIP_CALL_CHANGED");
            notification_intent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER", name);
            notification_intent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_COUNT", callAliveFlag);
            getApplicationContext().sendBroadcast(notification_intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns current message handler
     * 
     * @return current message handler
     */
    public Handler getHandler()
    {
        return m_handler;
    }

    /**
     * Get current network type
     */
    protected int getNetworkType()
    {
        return this.m_networkType;
    }

    /**
     * Set current network type
     * 
     * @param networkType
     */
    protected void setNetworkType(int networkType)
    {
        if (m_networkType != networkType)
        {
            MarketLog.i(TAG,
                    "setNetworkType from:" + NetworkUtils.getNetworkTypeLabel(this.m_networkType) + " to:"
                            + NetworkUtils.getNetworkTypeLabel(networkType));
            this.m_networkType = networkType;
        }
    }

    /**
     * Get current radio access netwrok type
     */
    protected int getRadioNetworkType()
    {
        return this.m_radioNetworkType;
    }

    /**
     * Set current radio network type
     * 
     * @param networkType
     */
    protected void setRadioNetworkType(int networkType)
    {
        if (m_radioNetworkType != networkType)
        {
            MarketLog.i(TAG,
                    "setRadioNetworkType from:" + NetworkUtils.getRadioNetworkTypeLabel(this.m_radioNetworkType) + " to:"
                            + NetworkUtils.getRadioNetworkTypeLabel(networkType));
            this.m_radioNetworkType = networkType;
        }
    }

    /**
     * Returns TRUE if mobile network data connection may be used for SIP PJSIP
     * calls
     */
    protected boolean isValidMobileNetwork()
    {
        if (mTelefMng != null)
        {
            int netType = mTelefMng.getNetworkType();
            if (netType == TelephonyManager.NETWORK_TYPE_GPRS)
            {
                MarketLog.i(TAG, "isValidMobileNetwork:No:GPRS");
                return false;
            }
            if (netType == TelephonyManager.NETWORK_TYPE_EDGE)
            {
                MarketLog.i(TAG, "isValidMobileNetwork:No:EDGE");
                return false;
            }
        }
        return true;
    }

    /**
     * True for the mobile connectivity types listed; Wi-Fi, other types and a null info give
     * false.
     */
    protected boolean is3G4GNetwork(NetworkInfo netInfo)
    {
        boolean is3g = false;
        if (netInfo != null)
        {
            final int nType = netInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE || nType == ConnectivityManager.TYPE_MOBILE_DUN
                    || nType == ConnectivityManager.TYPE_MOBILE_HIPRI || nType == ConnectivityManager.TYPE_MOBILE_MMS
                    || nType == ConnectivityManager.TYPE_MOBILE_SUPL)
            {
                is3g = true;
            }
        }

        return is3g;
    }

    /**
     * Returns TRUE if specified network may be used for SIP PJSIP calls
     */
    protected boolean isValidNetworkForCalls(NetworkInfo netInfo)
    {
        MarketLog.i(TAG, "isValidNetworkForCalls");

        if (netInfo != null)
        {
            MarketLog.i(TAG, "isValidNetworkForCalls : netInfo=" + netInfo.getTypeName());

            if (!netInfo.isConnected()
                    || (is3G4GNetwork(netInfo) && !isValidMobileNetwork()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns TRUE if current network may be used for SIP PJSIP calls
     */
    protected boolean isValidCurrentNetworkForCalls()
    {
        if (mConnMng != null)
        {
            NetworkInfo netInfo = mConnMng.getActiveNetworkInfo();
            return isValidNetworkForCalls(netInfo);
        }
        return true;
    }

    /**
     * Returns data network information for current connection type
     * 
     * @return data network information
     */
    protected NetworkInfo getCurrentNetworkInfo()
    {
        if (mConnMng != null)
        {
            return mConnMng.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Worker-thread form of ringtoneOff, so it runs in order with the answer command queued after
     * it.
     */
    protected void RingtoneStop()
    {
        mCommandProcessor.execute(new Command("ringtoneOff")
        {
            public void run()
            {
                ringtoneOff();
            }
        });
    }

    /**
     * Call support section
     */
    protected void ringtoneOff()
    {
        MarketLog.w(TAG, "ringtoneOff");

        if (mIncomingNotification != null)
            mIncomingNotification.stopRingtone();
    }

    /**
     * Off-thread ring stop
     */
    protected void stopRings()
    {
        mCommandProcessor.execute(new StopRings());
    }

    /**
     * Off-thread ring start
     */
    protected void startRings()
    {
        mCommandProcessor.execute(new StartRings());
    }

    /**
     * Prepare ring for call
     */
    protected void ringStart(String by)
    {
        if (!getState().isSipStackStarted())
            MarketLog.w(TAG, "ringStart Failed! SIP Stack is not loaded yet. By:" + by);
        else
        {
            getWrapper().PJSIP_pjsip_ring_start();
        }
    }

    /**
     * Stop prepared ring
     */
    protected void ringStop(String by)
    {
        if (!getState().isSipStackStarted())
        {
            MarketLog.w(TAG, "ringStop Failed! SIP Stack is not loaded yet. By:" + by);
        }
        else
        {
            getWrapper().PJSIP_pjsip_ring_stop();
        }
    }

    /**
     * Delay for RING/BUSY stop signal
     */
    protected void startStopRingDelay()
    {
        MarketLog.w(TAG, "startStopRingDelay Stop Ring delay start Interval(sec):" + sf_RING_STOP_DELAY_INTERVAL);
        if (getHandler() != null)
        {
            getHandler().postDelayed(stopRingsDelay, (sf_RING_STOP_DELAY_INTERVAL * 1000));
        }
    }

    /**
     * Queues StopRings only if the stack is still started when the delay ends.
     */
    private Runnable stopRingsDelay = new Runnable()
    {
        public void run()
        {
            boolean started = getState().isSipStackStarted();
            if (started)
            {
                MarketLog.w(TAG, "stopRingsDelay");
                if (mCommandProcessor != null)
                {
                    mCommandProcessor.execute(new StopRings());
                }
            }
            else
            {
                MarketLog.i(TAG, "stopRingsDelay stack started(stack not started)");
            }
        }
    };

    /**
     * Cancels a pending delayed ring stop; uses the handler without a null check.
     */
    protected void removeDelayRingStop()
    {
        getHandler().removeCallbacks(stopRingsDelay);
    }

    /**
     * Starts or stops the call audio depending on the current call state.
     * If 'async=false' the task runs on the caller thread.
     * If 'async=true' the task is added to the command queue.
     * 
     * @param async
     *            Operating mode
     */
    public void ensureAudioRouteSet(boolean async)
    {
        if (async)
        {
            if (mCommandProcessor != null)
            {
                mCommandProcessor.execute(new EnsureAudioRouteSet());
            }
        }
        else
        {
            MarketLog.w(TAG, "ensureAudioRouteSet: Sync call");
            new EnsureAudioRouteSet().run();
        }
    }
    
    /**
     * Replaces any pending restart message; delay is m × 30 000 ms, so m = 0 means at once.
     * ServicePJSIPHandler turns it into restartPJSIPSetup.
     */
    private void sendRestartStackMsg(int m)
    {
        final Handler h = m_handler;
        if (h != null)
        {
            h.removeMessages(MSG_RESTART_STACK);
            h.sendMessageDelayed(h.obtainMessage(MSG_RESTART_STACK), m * RESTART_STACK_TIMEOUT);
        }
    }
    
    /**
     * Sets the next tick 300 000 ms ahead; the handler calls this again on each tick before
     * queuing the keep-alive, which keeps the timer going until PJSIP_stop removes the message.
     */
    private void startKeepAliveFunction()
    {
        final Handler h = m_handler;
        if (h != null)
        {
            h.removeMessages(MSG_KEEP_ALIVE_FUNCTION);
            h.sendMessageDelayed(h.obtainMessage(MSG_KEEP_ALIVE_FUNCTION), KEEP_ALIVE_FUNCATION_TIMEOUT);
        }
    }
    
    // Start a periodic loop for commands consistency check
    // If there is a heavy backlog for commands queue for a long time
    // or a command is being executed for a long time
    // the service process is killed to escape deadlocks
    private void injectCommandsConsistencyCheck(CommandsConsistencyCheck cmd)
    {
        final Handler h = m_handler;
        if (h != null)
        {
            h.removeMessages(MSG_COMMANDS_CONSISTENCY_CHECK);
            // One pending check at a time: the old message is removed, then the same state object
            // is re-posted after 45 s when an emergency is flagged, or after 120 s otherwise.
            if (cmd.emergencyQueue || cmd.emergencyExecution)
            {
            	MarketLog.e(TAG_EMG, "EmergencyCommandsConsistencyCheck postponed");
            	h.sendMessageDelayed(h.obtainMessage(MSG_COMMANDS_CONSISTENCY_CHECK, cmd), 
            			COMMANDS_CONSISTENCY_CHECK_EMERGENCY_TIMEOUT);
            }
            else
            {
            	MarketLog.i(TAG, "CommandsConsistencyCheck postponed");
            	h.sendMessageDelayed(h.obtainMessage(MSG_COMMANDS_CONSISTENCY_CHECK, cmd), 
            			COMMANDS_CONSISTENCY_CHECK_NORMAL_TIMEOUT);
            }
        }
    }

    /**
     * Compares the queue length and the id of the command under execution with the last reading. A
     * queue over 25 or the same non-zero command id on two checks in a row flags an emergency; if
     * the next check, 45 s later, still finds the same condition, the process is killed. Otherwise
     * the readings are stored and the next check is scheduled.
     */
    private void commandsConsistencyCheck(CommandsConsistencyCheck cmd)
    {
    	CommandProcessor proc = mCommandProcessor;
    	if (proc != null)
    	{
    		int currentEnqueued = proc.getNumberOfEnqueuedCommands();
    		int currentExecuted = proc.getCommandIdUnderExecution();

    		// Re-checks only the conditions flagged last time; an unflagged condition is not
    		// looked at in this pass.
    		if (cmd.emergencyQueue || cmd.emergencyExecution)
			{
    			MarketLog.w(TAG_EMG, "EmergencyCommandsConsistencyCheck processing");
    			if (cmd.emergencyQueue)
    			{
    				if (currentEnqueued > MAX_ENQUEUED_COMMANDS_FOR_EMERGECY_CHECK)
    				{
    					MarketLog.e(TAG_EMG, "EmergencyCommandsConsistencyCheck(restart): " + "Number of enqueued: " + currentEnqueued + " previous: " + cmd.enqueued);
    				}
    				else
    				{
    					MarketLog.i(TAG_EMG, "EmergencyCommandsConsistencyCheck: Number of enqueued commands is normal.");
    					cmd.emergencyQueue = false;
    				}
    			}
    			
    			if (cmd.emergencyExecution)
    			{
    				// A new command id, or 0 (assumed to mean idle), means the stuck command
    				// finished.
    				if (currentExecuted == 0 || currentExecuted != cmd.underExecution)
            		{
    					// Good
    					cmd.emergencyExecution = false;
            		}
    				else
    				{
    					MarketLog.e(TAG_EMG, "EmergencyCommandsConsistencyCheck(restart): " + "Command " + currentExecuted + " is executed for long time.");
    				}
    			}
    			
    			// A condition that lasted across the normal and the emergency check kills this
    			// process, so a deadlocked worker cannot keep the service hung. Example: command
    			// 17 is running at two checks 120 s apart, then still at the check 45 s later, so
    			// the process is killed.
    			if (cmd.emergencyQueue || cmd.emergencyExecution)
    			{
    				MarketLog.e(TAG_EMG, "EmergencyCommandsConsistencyCheck(KILL SIP SERVICE)");
        			Process.killProcess(Process.myPid());
        			return;
    			}
    			
    			MarketLog.i(TAG_EMG, "EmergencyCommandsConsistencyCheck: NORMAL");

			}
    		else
    		{
    			// First sighting of a problem: only flags are set, and the check comes back in 45
    			// s instead of 120 s.
    			if (currentEnqueued > MAX_ENQUEUED_COMMANDS_FOR_EMERGECY_CHECK)
        		{
        			MarketLog.e(TAG_EMG, "commandsConsistencyCheck: " + "Number of enqueued: " + currentEnqueued);
        			cmd.emergencyQueue = true;
        		}

        		// On the first check the stored id is 0, so at least two readings are needed
        		// before an execution emergency can be flagged.
        		if (currentExecuted != 0 && currentExecuted == cmd.underExecution)
        		{
        			MarketLog.e(TAG_EMG, "commandsConsistencyCheck: " + "Command " + currentExecuted + " is executed for long time.");
        			cmd.emergencyExecution = true;
        		}
    		}
    		
    		// The queue count is stored for the next log line; only the command id takes part in
    		// the comparison.
    		cmd.enqueued = currentEnqueued;
    		cmd.underExecution = currentExecuted;
    		injectCommandsConsistencyCheck(cmd);
    	}
    }
    
    /**
     * Scheduled 30 s after PJSIP_stop; at state 1 no command should hold the CPU lock, so any hold
     * left is dropped. At other states it does nothing.
     */
    private void lockersConsistencyCheck()
    {
        if (getState().state() == 1)
        {
            if (mWakeLock != null)
            {
                if (mWakeLock.isHeld())
                {
                    MarketLog.e(TAG, "lockersConsistencyCheck: WakeLock is held (count=" + mWakeLock.getLockCounter() + "). Force release.");
                    mWakeLock.releaseAll();
                }
                else
                {
                    MarketLog.i(TAG, "lockersConsistencyCheck: WakeLock is not held.");
                }
            }
        }
        else
        {
            MarketLog.w(TAG, "lockersConsistencyCheck: State is not OFF. Ignore.");
        }
    }
    
    /**
     * Start video conference activity
     * @param bean
     */
    private void startConferenceInviteActivity(final MessageJSONBean bean)
    {
        if (bean == null || TextUtils.isEmpty(bean.msg_content))
        {
        	MarketLog.i(TAG, "ConferenceInviteActivity bean is null.");
            return;
        }
        
        MarketLog.i(TAG, "ConferenceInviteActivity bean = " + bean.msg_content);
        
        mCommandProcessor.execute(new Command("ConferenceInviteActivity")
        {
            public void run()
            {
            	// The ringtone starts on the worker when the command runs, before the screen is
            	// woken.
            	mIncomingNotification.startRingtone();
            	 
            	final Intent intent_conference = new Intent(getBaseContext(), ConferenceInviteActivity.class);
   	         	setIncomingCallActivityFlags(intent_conference);
   	         
   	         	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
   	         	if (mNativeWakeLock != null && mNativeWakeLock.isHeld())
   	         	{
   	         	    mNativeWakeLock.release();
   	         	}
   	         	mNativeWakeLock  = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,
   	                     TAG);
   	         	mNativeWakeLock.acquire();
   	         	
   	         	KeyguardManager km = (KeyguardManager) ServicePJSIP.this.getSystemService(Context.KEYGUARD_SERVICE);
	            mKeyguardLock = km.newKeyguardLock(TAG);
	            mKeyguardLock.disableKeyguard();
	            
   	         	MarketLog.w(TAG, "ConferenceInviteActivity ");
   	            intent_conference.putExtra("com.belbefen.android.EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR", bean.msg_content);
   	            getApplication().startActivity(intent_conference);
            }
        });
    }
    
    /**
     * Releases and drops the screen wake lock taken for an incoming call or invite.
     */
    public void releaseNativeWakeLock()
    {
        if (mNativeWakeLock != null)
        {
            mNativeWakeLock.release();
            mNativeWakeLock = null;
        }
    }
    
    /**
     * Queued form of the keep-alive, run by each handler tick.
     */
    public void keepAliveFunction()
    {
        MarketLog.i(TAG, "keepAliveFunction");
        KeepAliveFunctionCMD cmd = new KeepAliveFunctionCMD();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(cmd);
        }
    }
    
    /**
     * Ends the ringing native call by reflection on TelephonyManager's hidden getITelephony
     * method; any failure is logged. PhoneStateChangedReceiver calls it when a native call rings
     * during a VoIP call or conference.
     */
    private void endNativeCall()
    {
    	            Class<TelephonyManager> c = TelephonyManager.class;
    	            try {
    	            	Method getITelephonyMethod = c.getDeclaredMethod("getITelephony");
    	            	getITelephonyMethod.setAccessible(true);
    	            	
    	            	MarketLog.w(TAG, "End native call.");
    	            	ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelefMng);
    	            	
    	            	iTelephony.endCall();
    	            } catch (Exception e) {
    	                MarketLog.e(TAG, "Fail to answer ring call.", e);
    	            }
    }
    
    /**
     * Runs the conference dial through CallManager on the worker and keeps its result.
     */
    private class MakeConferenceCall extends Command
    {
        private String callNumber;
        private String fromNumber;
        private String domain;
        
        private int result;
        
        public MakeConferenceCall(String callnumber, String fromnumber, String domain)
        {
            super("PJSIP_make_call");
            this.callNumber = callnumber;
            this.fromNumber = fromnumber;
            this.domain = domain;
        }
        
        @Override
        public void run()
        {
            result  = getCallMng().make_conference_call(callNumber, fromNumber, domain);
        }
    }

    /**
     * Queues a rotation of the video window by the given degrees.
     */
    public void rotateVideoWindow(int degree)
    {
        MarketLog.i(TAG, "rotateVideoWindow, degree = " + degree);
        
        RotateVideoWindow rotateVideoWindow = new RotateVideoWindow(degree);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(rotateVideoWindow);
        }
    }

    private class RotateVideoWindow extends Command
    {
        private int degree;
        
        public RotateVideoWindow(int degree)
        {
            super("PJSIP_rotate_video_window");
            this.degree = degree;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_rotate_video_window(degree);
        }
    }
    
    /**
     * Queues a move of the video window to x, y.
     */
    public void positionVideoWindow(int x, int y)
    {
        MarketLog.i(TAG, "positionVideoWindow, x = " + x + ", y = " + y);
        
        PositionVideoWindow positionVideoWindow = new PositionVideoWindow(x, y);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(positionVideoWindow);
        }
    }
    
    private class PositionVideoWindow extends Command
    {
        private int x, y;
        
        public PositionVideoWindow(int x, int y)
        {
            super("PJSIP_position_video_window");
            this.x = x;
            this.y = y;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_position_video_window(x, y);
        }
    }
    
    /**
     * Marks video off in CallManager before the native stop is queued, so readers see the change
     * at once.
     */
    public void stopSendVideo(int callId)
    {
        MarketLog.i(TAG, "stopSendVideo, callId = " + callId);
        
        getCallMng().updateVideoEnableState(callId, false);
        
        StopSendVideo stopSendVideo = new StopSendVideo(callId);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(stopSendVideo);
        }
    }
    
    private class StopSendVideo extends Command
    {
        private int callId;
        
        public StopSendVideo(int callid)
        {
            super("PJSIP_stop_send_video");
            this.callId = callid;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_stop_send_video(callId);
        }
    }
    
    /**
     * Marks video on in CallManager before the native start is queued.
     */
    public void startSendVideo(int callId)
    {
        MarketLog.i(TAG, "startSendVideo, callId = " + callId);
        
        getCallMng().updateVideoEnableState(callId, true);
        
        StartSendVideo startSendVideo = new StartSendVideo(callId);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(startSendVideo);
        }
    }
    
    private class StartSendVideo extends Command
    {
        private int callId;
        
        public StartSendVideo(int callid)
        {
            super("PJSIP_start_send_video");
            this.callId = callid;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_start_send_video(callId);
        }
    }
    
    /**
     * The camera index is stored first, so the record shows the new camera even before the switch
     * runs.
     */
    public int switchCamera(int callId, int index)
    {
        MarketLog.i(TAG, "SwitchCameraCMD, callId = " + callId + ", index = " + index);
        
        getCallMng().updateCameraIndex(callId, index);
        
        SwitchCameraCMD switchCameraCMD = new SwitchCameraCMD(callId, index);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(switchCameraCMD);
        }
        
        return switchCameraCMD.result;
    }
    
    private class SwitchCameraCMD extends Command
    {
        private int result;
        
        private int callId;
        private int index;
        
        public SwitchCameraCMD(int callid, int index)
        {
            super("PJSIP_switch_camera");
            this.callId = callid;
            this.index = index;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_switch_camera(callId, index);
        }
    }
    
    /**
     * Clears the incoming video renderer by passing null to the native layer.
     */
    public int destroyVideoRenderer()
    {
        MarketLog.i(TAG, "destroyVideoRenderer");
        
        DestroyVideoRenderer destroyVideoRenderer = new DestroyVideoRenderer();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(destroyVideoRenderer);
        }
        
        return destroyVideoRenderer.result;
    }
    
    private class DestroyVideoRenderer extends Command
    {
        private int x, y, width, height;
        private Object surface;
        private int result;
        
        public DestroyVideoRenderer()
        {
            super("PJSIP_destroy_video_renderer");
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_set_incoming_video_renderer(null);
        }
    }
    
    /**
     * Queued form of the P2P video flag that startPJSIPAllSetup sets directly.
     */
    public void videoSupportP2P(int flag)
    {
        MarketLog.i(TAG, "videoSupportP2P");
        
        VideoSupportP2PCMD videoSupportP2P = new VideoSupportP2PCMD(flag);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(videoSupportP2P);
        }
    }
    
    private class VideoSupportP2PCMD extends Command
    {
        private int flag;
        public VideoSupportP2PCMD(int flag)
        {
            super("PJSIP_video_support_p2p");
            this.flag = flag;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_video_support_p2p(flag);
        }
    }
    
    /**
     * Queues a rotation for the OpenGL video view.
     */
    public void setOpenGlRotation(long degree)
    {
        MarketLog.i(TAG, "SetOpenGlRotationCMD degree = " + degree);
        
        SetOpenGlRotationCMD setOpenGlRotationCMD = new SetOpenGlRotationCMD(degree);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(setOpenGlRotationCMD);
        }
    }
    
    private class SetOpenGlRotationCMD extends Command
    {
        private long degree;

        public SetOpenGlRotationCMD(long degree)
        {
            super("PJSIP_set_open_gl_rotation");
            this.degree = degree;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_set_open_gl_rotation(degree);
        }
    }
    
    /**
     * Sends custom data on a call; the length is passed through as given and is not checked
     * against content here.
     */
    public void sendUserData(int callId, int type, int seq, int length, String content)
    {
        MarketLog.i(TAG, "sendUserData callId = " + callId + " type = "
                + type + " seq = " + seq + " length = " + length + " content = " + content);
        
        SendUserDataCMD sendUserDataCMD = new SendUserDataCMD(callId, type, seq, length, content);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(sendUserDataCMD);
        }
    }
    
    private class SendUserDataCMD extends Command
    {
        private int callId;
        private int type;
        private int seq;
        private int length;
        private String content;

        public SendUserDataCMD(int callid, int type, int seq, int length, String content)
        {
            super("PJSIP_send_user_data");
            callId = callid;
            this.type = type;
            this.seq = seq;
            this.length = length;
            this.content = content;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_send_user_data(callId, type, seq, length, content);
        }
    }
    
    /**
     * Queues a translation for the OpenGL video view.
     */
    public void setOpenGlTranslation(float x, float y, float z)
    {
        MarketLog.i(TAG, "setOpenGlTranslation x = " + x + ", y = " + y + ", z = " + z);
        
        SetOpenGlTranslationCMD setOpenGlTranslationCMD = new SetOpenGlTranslationCMD(x, y, z);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(setOpenGlTranslationCMD);
        }
    }

    private class SetOpenGlTranslationCMD extends Command
    {
        private float x, y, z;

        public SetOpenGlTranslationCMD(float x, float y, float z)
        {
            super("PJSIP_set_open_gl_translation");
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_set_open_gl_translation(x, y, z);
        }
    }
    
    /**
     * Queues the camera rotation.
     */
    public void setCameraRotation(int degree)
    {
        MarketLog.i(TAG, "setCameraRotation degree = " + degree);
        
        SetCameraRotationCMD setCameraRotationCMD = new SetCameraRotationCMD(degree);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(setCameraRotationCMD);
        }
    }

    private class SetCameraRotationCMD extends Command
    {
        private int degree;

        public SetCameraRotationCMD(int degree)
        {
            super("PJSIP_set_camera_rotation");
            this.degree = degree;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_set_camera_rotation(degree);
        }
    }
    
    /**
     * Desktop sharing start and stop are queued like the other video commands.
     */
    public void startDesktopShare()
    {
        MarketLog.i(TAG, "starDesktopShare ");
        
        StartDesktopShare startDesktopShareCMD = new StartDesktopShare();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(startDesktopShareCMD);
        }
    }
    
    private class StartDesktopShare extends Command
    {
        public StartDesktopShare()
        {
            super("PJSIP_start_desktop_share");
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_start_share_desktop();
        }
    }
    
    public void stopDesktopShare()
    {
        MarketLog.i(TAG, "stopDesktopShare ");
        
        StopDesktopShare stopDesktopShareCMD = new StopDesktopShare();
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(stopDesktopShareCMD);
        }
    }

    private class StopDesktopShare extends Command
    {
        public StopDesktopShare()
        {
            super("PJSIP_stop_desktop_share");
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_stop_share_desktop();
        }
    }
    
    /**
     * Hands the surface to the native layer for incoming video; DestroyVideoRenderer passes null
     * to the same call.
     */
    public void setVideoRendererSurface(Surface surface)
    {
        MarketLog.i(TAG, "SetVideoRendererSurface");
        
        SetVideoRenderSurfaceCMD setVideoRendererSurfaceCMD = new SetVideoRenderSurfaceCMD(surface);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(setVideoRendererSurfaceCMD);
        }
    }
    
    private class SetVideoRenderSurfaceCMD extends Command
    {
        private Surface surface;

        public SetVideoRenderSurfaceCMD(Surface surface)
        {
            super("PJSIP_set_video_render_surface");
            this.surface = surface;
        }

        @Override
        public void run()
        {
            getWrapper().PJSIP_set_incoming_video_renderer(surface);
        }
    }
    
    /**
     * Queues a request to send a key frame on the given call.
     */
    public void startSendKeyFrame(int callId)
    {
        MarketLog.i(TAG, "startSendKeyFrame, callId = " + callId);
        
        StartSendKeyFrame startSendKeyFrame = new StartSendKeyFrame(callId);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(startSendKeyFrame);
        }
    }
    
    private class StartSendKeyFrame extends Command
    {
        private int callId;
        
        public StartSendKeyFrame(int callid)
        {
            super("PJSIP_start_send_key_frame");
            this.callId = callid;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_start_send_key_frame(callId);
        }
    }
    
    /**
     * Read directly on the caller's thread, not through the command queue.
     */
    public int getVideoStreamWidth()
    {
        return getWrapper().PJSIP_get_video_stream_width();
    }
    
    public int getVideoStreamHeight()
    {
        return getWrapper().PJSIP_get_video_stream_height();
    }
    
    /**
     * Queues the orientation change for the native side of the call.
     */
    public void notifyScreenOrientationChanged(int callId, int orientation)
    {
        MarketLog.i(TAG, "notifyScreenOrientationChanged callId = " + callId + " orientation = " + orientation);
        
        NotifyScreenOrientationChanged notifyScreenOrientationChanged = new NotifyScreenOrientationChanged(callId, orientation);
        if (mCommandProcessor != null)
        {
            mCommandProcessor.execute(notifyScreenOrientationChanged);
        }
    }
    
    private class NotifyScreenOrientationChanged extends Command
    {
        private int callid;
        private int orientation;
        
        public NotifyScreenOrientationChanged(int callid, int orientation)
        {
            super("PJSIP_notify_screen_orientation_changed");
            this.callid = callid;
            this.orientation = orientation;
        }
        
        @Override
        public void run()
        {
            DevLog.i(TAG, "PJSIP_notify_screen_orientation_changed Starting...");
            getWrapper().PJSIP_notify_screen_orientation_changed(callid, orientation);
        }
    }
    
    /**
     * Repeats the 300-second native keep-alive set during account setup.
     */
    private class KeepAliveFunctionCMD extends Command
    {
        public KeepAliveFunctionCMD()
        {
            super("PJSIP_keep_alive_function");
        }

        @Override
        public void run()
        {
        	PJSIP.keepAliveFunction((int) (KEEP_ALIVE_FUNCATION_TIMEOUT / 1000));
        }
    }

    /**
     * When the telephony service state changes and the active network is usable, it records
     * network types and starts the stack for a logged-in user, unless the stack is started or is
     * at 2 or 40.
     */
    private class ServicePhoneStateListener extends PhoneStateListener
    {
        private static final String INTAG = "[EASIIOPBX]TelephonyState";

        /**
         * Called when the service state of the device has changed.
         * 
         * @param serviceState
         *            service state
         */
        @Override
        public void onServiceStateChanged(android.telephony.ServiceState serviceState)
        {
            
            String d = null;
            if (serviceState != null)
            {
                d = serviceState.toString();
            }
            
            MarketLog.w(INTAG, "TelephonyStateChanged: " + (d != null ? d : "NULL"));

            // Does nothing without a ConnectivityManager.
            if (mConnMng != null)
            {
                // Check network state
                android.net.NetworkInfo activeNet = mConnMng.getActiveNetworkInfo();
                if (activeNet != null)
                {
                    MarketLog.i(INTAG, "TelephonyStateChanged: Active Network : " + activeNet.toString());
                }
                boolean isStackRun = getState().isSipStackStarted();
                int state = getState().state();
                // A null active network passes this test, so the stack can be started even with no
                // network; StartPJSIPCommand lets a null network through as well.
                if (isValidNetworkForCalls(activeNet))
                {
                    if (activeNet != null)
                    {
                        setNetworkType(activeNet.getType());
                    }
                    
                    if (mTelefMng != null)
                    {
                        setRadioNetworkType(mTelefMng.getNetworkType());
                    }
                    
                    // Uses the stored agent status rather than the login flag; stackRun still
                    // requires the flag.
                    if (EasiioProviderHelper.getCurrentUserAgentStatus(ServicePJSIP.this) == 1)
                    {
                        if (!isStackRun && state != 2 && state != 40)
                        {
                            MarketLog.w(TAG, "NetStateReceiver: Valid network. Start stack");
                            stackRun();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to connectivity broadcasts: stops the stack when the active network disconnects, and
     * on a new connection restarts it at once for mobile, or once Wi-Fi has an IP. Nothing happens
     * while a call or conference is alive.
     */
    private class NetworkConnectivityActionReceiver extends BroadcastReceiver
    {
        /**
         * Last Wi-Fi IP seen while starting the stack; 0 means none yet, and stopStack resets it.
         */
        private int m_ip = 0;
        
        // Waits until Wi-Fi gets an IP address, then starts the stack
        private Runnable m_checkIP = new Runnable()
        {
            // Polls once a second while Wi-Fi is enabled but has no IP, then starts the stack; any
            // other Wi-Fi state ends the polling.
            public void run()
            {
                if (mWiFiManager != null)
                {
                    int state = mWiFiManager.getWifiState();
                    WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    if (state == WifiManager.WIFI_STATE_ENABLED)
                    {
                        if (ip != 0)
                        {
                            MarketLog.e(TAG, "m_checkIP:run:WiFiEnabled:ip!=0: ->stackRun");
                            stackRun();
                        }
                        else
                        {
                            getHandler().postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        
        /**
         * Log labels for NetworkInfo states; unlisted states give "Unknown".
         */
        public String getNetState(NetworkInfo.State state)
        {
            if (state == NetworkInfo.State.CONNECTED)
                return "Connected";
            if (state == NetworkInfo.State.CONNECTING)
                return "Connecting";
            if (state == NetworkInfo.State.DISCONNECTED)
                return "Disconnected";
            if (state == NetworkInfo.State.DISCONNECTING)
                return "Disconecting";
            if (state == NetworkInfo.State.SUSPENDED)
                return "Suspended";
            return "Unknown";
        }
        
        public String getDetailState(NetworkInfo.DetailedState state)
        {
            if (state == NetworkInfo.DetailedState.AUTHENTICATING)
                return "Authenticating";
            if (state == NetworkInfo.DetailedState.CONNECTED)
                return "Connected";
            if (state == NetworkInfo.DetailedState.CONNECTING)
                return "Connecting";
            if (state == NetworkInfo.DetailedState.DISCONNECTED)
                return "Disconnected";
            if (state == NetworkInfo.DetailedState.DISCONNECTING)
                return "Disconecting";
            if (state == NetworkInfo.DetailedState.FAILED)
                return "Failed";
            if (state == NetworkInfo.DetailedState.IDLE)
                return "Idle";
            if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                return "Obtaining IP";
            if (state == NetworkInfo.DetailedState.SCANNING)
                return "Scanning";
            if (state == NetworkInfo.DetailedState.SUSPENDED)
                return "Suspended";
            return "Unknown";
        }
        
        /**
         * Compares the broadcast's network with the active one to choose stop, start, IP polling
         * or a setup restart.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean activeNetworkChanged = false;
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            boolean isStackRun = getState().isSipStackStarted();
            int activeType = UNKNOWN_NETWORK_TYPE;
            NetworkInfo networkActiveInfo = null;
            if (mConnMng != null)
            {
                networkActiveInfo = mConnMng.getActiveNetworkInfo();
            }
            if (networkActiveInfo != null)
            {
                activeType = networkActiveInfo.getType();
            }
            // A change is flagged only when a type was known before; this flag feeds the log line.
            if (getNetworkType() != UNKNOWN_NETWORK_TYPE && getNetworkType() != activeType)
            {
                activeNetworkChanged = true;
            }
            setNetworkType(activeType);
            if (mTelefMng != null)
            {
                setRadioNetworkType(mTelefMng.getNetworkType());
            }
            
            MarketLog.e(TAG, "NetStateReceiver Now [Type:" + networkInfo.getTypeName()
                    + " State:" + getNetState(networkInfo.getState())
                    + " Detail:" + getDetailState(networkInfo.getDetailedState())
                    + "] Active [Type:" + (networkActiveInfo != null ? networkActiveInfo.getTypeName() : "Unknown")
                    + " State:" + (networkActiveInfo != null ? getNetState(networkActiveInfo.getState()) : "Unknown")
                    + " Detail:" + (networkActiveInfo != null ? getDetailState(networkActiveInfo.getDetailedState()) : "Unknown")
                    + "]");
            MarketLog.e(TAG, "NetStateReceiver SIP_run:" + isStackRun + " No_Connectivity:" + noConnectivity
                    + " Active_Network_changed:" + activeNetworkChanged);
            MarketLog.e(TAG, "Current network state dump: " + NetworkUtils.getNetworkStatusAsString(ServicePJSIP.getInstance()));
            
            // Cancels any IP polling left from an earlier broadcast before deciding again.
            getHandler().removeCallbacks(m_checkIP);
            
            // Network changes during a call or conference are ignored, so the stack is not torn
            // down under the call.
            if (getCallMng().hasCallAlive() || getCallMng().isInConference())
            {
                MarketLog.w(TAG, "Network state changed, but there still has a valid voip call.");
                return;
            }
            
            // A disconnect stops the stack only when the lost network is the active type or no
            // network is active; losing a backup network leaves it running.
            if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
            {
                MarketLog.w(TAG, "NetStateReceiver: DISCONNECTED");
                if (activeType == networkInfo.getType())
                {
                    MarketLog.w(TAG, "NetStateReceiver:Network Disconnected:NetType:"
                            + NetworkUtils.getNetworkTypeLabel(activeType) + " stopStack()");
                    stopStack(EasiioSIP.SipCode.PJSIP_SC_NETWORK_DISCONNECTED_EXTENDED);
                }
                else if (activeType == UNKNOWN_NETWORK_TYPE)
                {
                    MarketLog.w(TAG, "NetStateReceiver:Network Disconnected:NetType:UNKNOWN_NETWORK_TYPE stopStack()");
                    stopStack(EasiioSIP.SipCode.PJSIP_SC_NETWORK_DISCONNECTED_UNKNOWN_EXTENDED);
                }
            }
            else if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                // The active network reconnecting first stops the stack and resets m_ip. stackStop
                // sets 50 and stackRun below sets 2, so PJSIP_stop keeps the 2 and the queued
                // start follows.
                if (activeType == networkInfo.getType())
                {
                    MarketLog.i(TAG, "NetStateReceiver CONNECTED. Process state of active network");
                    stopStack(EasiioSIP.SipCode.PJSIP_SC_NETWORK_CHANGED_EXTENDED);
                }
                
                // Mobile and other non-Wi-Fi networks start at once; Wi-Fi waits until it has an
                // IP.
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                {
                    MarketLog.e(TAG, "NetStateReceiver : not wifi: ->stackRun");
                    stackRun();
                }
                else
                {
                    WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    // IP 0 means DHCP has not finished, so polling begins.
                    if (ip == 0)
                    {
                        getHandler().postDelayed(m_checkIP, 1000);
                    }
                    else
                    {
                        MarketLog.e(TAG, "NetStateReceiver:!isOutboundCallsOnly:TYPE_WIFI:ip!=0: ->stackRun");
                        stackRun();
                        
                        // The first IP seen is stored. A later, different IP triggers
                        // restartStack(true), re-running account setup on the new address. When
                        // this network is the active type, stopStack above has just reset m_ip to
                        // 0, so no IP change is found in that case.
                        if (m_ip == 0)
                        {
                            m_ip = ip;
                        }
                        
                        if (ip != m_ip)
                        {
                            try
                            {
                                MarketLog.w(TAG, "NetStateReceiver: IP address was changed Old:"
                                        + Formatter.formatIpAddress(m_ip) + " New:" + Formatter.formatIpAddress(ip));
                            }
                            catch (Throwable e)
                            {
                            }
                            m_ip = ip;
                            
                            MarketLog.w(TAG_DEV_DEBUG, "Network change restart stack");
                            restartStack(true);
                        }
                    }
                }
            }
            else
            {
                MarketLog.i(TAG, "NetStateReceiver: CONNECTED. Process state  of inactive network");
            }
        }
        
        /**
         * The reason argument is not passed on; stackStop runs the same way for every reason.
         */
        private void stopStack(EasiioSIP.SipCode reason)
        {
            MarketLog.w(TAG, "NetStateReceiver:Stop stack");
            m_ip = 0;
            stackStop();
        }
    }
    
    /**
     * Starts call audio in communication mode for a live outgoing call, a confirmed incoming call,
     * or a live conference; with none of these it stops audio. A live current call is tested
     * first, so a conference counts only when there is none.
     */
    private class EnsureAudioRouteSet extends Command
    {
        public EnsureAudioRouteSet()
        {
            super("EnsureAudioRouteSet");
        }

        @Override
        public void run()
        {
            boolean start = false;
            boolean stop = false;
            
            CallInfo callInfo = getCallMng().getCurrentCallInfo();
            if (callInfo != null && callInfo.isAlive())
            {
                if (callInfo.isIncoming())
                {
                    // Incoming call: audio only once the call is confirmed
                    start = callInfo.getCallState().equals("confirmed");
                }
                else
                {
                    // Outgoing call: audio is needed right away
                    start = true;
                }
            }
            else
            {
                CallInfo conferenceCallInfo = getCallMng().getConferenceCallInfo();
                if (conferenceCallInfo != null && conferenceCallInfo.isAlive())
                {
                    start = true;
                }
                else
                {
                    stop = true;
                }
            }
            
            if (start)
            {
                MarketLog.i(TAG, "EnsureAudioRouteSet, start");
                mMediaManager.startAudio(AudioManager.MODE_IN_COMMUNICATION);
            }

            if (stop)
            {
                MarketLog.i(TAG, "EnsureAudioRouteSet, stop");
                mMediaManager.stopAudio();
            }
        }
    }

    /**
     * Queued wrappers, so ring start and stop run in order with the call commands.
     */
    private class StopRings extends Command
    {
        public StopRings()
        {
            super("StopRings");
        }

        @Override
        public void run()
        {
            ringStop("StopRingsCommand");
        }
    }

    private class StartRings extends Command
    {
        public StartRings()
        {
            super("StartRings");
        }

        @Override
        public void run()
        {
            ringStart("StartRingsCommand");
        }
    }

    /**
     * Runs on the worker after stackRun, restartStack or callMakeCallComplete. It needs login and
     * a connected (or absent) active network, initialises the stack if needed, marks it started,
     * sets 40, starts the keep-alive timer and takes the incoming-calls lock. Returns with state 1
     * when login or network is missing.
     */
    class StartPJSIPCommand extends Command
    {
        public StartPJSIPCommand()
        {
            super("PJSIP Start");
        }

        @Override
        public void run()
        {
            MarketLog.e(TAG, "StartPJSIPCommand: Start SIP: Current state: " + getState());
            // A state other than 2 is logged and corrected, so the checks below start from 2.
            if (getState().state() != 2)
            {
                MarketLog.e(TAG, "StartPJSIPCommand: State Error: " + getState());
                getState().set(2);
            }
            
            if (!isLoginDetected())
            {
                MarketLog.i(TAG, "StartPJSIPCommand: Login was not detected. Do nothing");
                getState().set(1);
                return;
            }
            
            // A null active network passes; only a known but disconnected network stops the start.
            if (mConnMng != null)
            {
                // Check network state
                android.net.NetworkInfo activeNet = mConnMng.getActiveNetworkInfo();
                if (activeNet != null && !activeNet.isConnected())
                {
                    MarketLog.i(TAG, "StartPJSIPCommand: Active network is not connected. Do nothing");
                    getState().set(1);
                    return;
                }
            }
            
            if (mWiFiWatcher != null)
                mWiFiWatcher.startWatching();
            
            // Success is judged from the detailed state rather than the return value; every
            // failure path in PJSIP_init and startPJSIPAllSetup goes through getState().set(1,
            // ...).
            PJSIP_init();
            
            if (getState().detailedState() == 1)
            {
                MarketLog.e(TAG, "StartPJSIPCommand: PJSIP_init failed");
            }
            else if (!PJSIP_start())
            {
                MarketLog.e(TAG, "StartPJSIPCommand: PJSIP_start failed");
                getState().set(1, EasiioSIP.SipCode.PJSIP_SC_SIP_STACK_CREATION_FAILED_EXTENDED);
            }
            else
            {
                // 40 is the value MakeCallCommand and callMakeCallComplete require before
                // dialling.
                getState().set(40);
                
                // The keep-alive timer starts here and is removed in PJSIP_stop.
                startKeepAliveFunction();
                
                // Lock for incoming calls; released at PJSIP_stop()
                if (mServicePJSIPIncomingCallsLock != null)
                {
                    if (mServicePJSIPIncomingCallsLock.isHeld())
                    {
                        MarketLog.e(TAG,
                                "StartPJSIPCommand: WakeLockForIncomingCalls is held (count=" + mServicePJSIPIncomingCallsLock.getLockCounter() + ")");
                    }
                    else
                    {
                        MarketLog.w(TAG,
                                "StartPJSIPCommand: WakeLockForIncomingCalls acquire");
                        mServicePJSIPIncomingCallsLock.acquire("StartPJSIP");
                    }
                }
            }
        }
    }
    
    /**
     * Command for PJSIP stack stopping
     */
    class StopPJSIP extends Command
    {
        /**
         * Queued by stackStop, restartStack and onDestroy, so the teardown runs on the worker in
         * order with other stack commands.
         */
        public StopPJSIP()
        {
            super("PJSIP_Stop");
        }

        @Override
        public void run()
        {
            PJSIP_stop();
        }
    }
    
    /**
     * Initialize PJSIP
     * 
     * @return true if the stack is initialized
     */
    protected boolean PJSIP_init()
    {
        MarketLog.i(TAG, "PJSIP_init Initialize PJSIP stack");

        // Set intermediate state
        getState().set(7);

        // Re-registering a created stack goes through restartPJSIPSetup or restartPJSIPAllSetup
        // instead of this path.
        if (!getState().isSipStackCreated())
        {
            MarketLog.i(TAG, "Loading PJSIP librarys...");
            if (!loadSipStackLibrary())
            {
                MarketLog.e(TAG, "PJSIP_init Failed. PJSIP stack is not detected");
                getState().set(1,
                        EasiioSIP.SipCode.PJSIP_SC_SIP_LIBS_LOADING_FAILED_EXTENDED);
                return false;
            }

            Context context = EasiioApp.getContextEasiio();
            if (context == null)
            {
                getState().set(1,
                        EasiioSIP.SipCode.PJSIP_SC_UNKNOWN_STATUS_CODE_EXTENDED);
                return false;
            }
            
            // startPJSIPAllSetup sets state 1 and its reason itself on failure, so only the return
            // is needed here.
            boolean startResult = this.startPJSIPAllSetup();
            if(!startResult)
            {
                return false;
            }
            
            // The flag is set under the same lock restartStack uses for its state decisions.
            synchronized (getState())
            {
                getState().setSipStackCreated(true);
            }
            MarketLog.w(TAG_DEV_DEBUG, "PJSIP_init. pjsip_init finished successfully");
        }
        else
        {
            MarketLog.w(TAG_DEV_DEBUG, "PJSIP_init. PJSIP stack is initilized already");
        }

        return true;
    }
    
    /**
     * Unlock events re-show the screen of a ringing or active VoIP call.
     */
    private class UserWakeupReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MarketLog.i(TAG, "UserActionReceiver ACTION_USER_PRESENT is received.");
            wakeVoIPCallActivity();
        }
    }

    // Receivers update network status
    private class WifiStateChangedReceiver extends BroadcastReceiver
    {
        /**
         * Got broadcast from Android about WI-FI state change
         * 
         * @param context
         *            application context
         * @param intent
         *            broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast's extra is replaced by the manager's current state when available, so
            // a stale broadcast does not decide the action.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (mWiFiManager != null)
            {
                state = mWiFiManager.getWifiState();
            }
            int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            if (mWiFiManager != null)
            {
                if (state == WifiManager.WIFI_STATE_ENABLED)
                {
                    mWiFiWatcher.startWatching();
                }
                else if (state == WifiManager.WIFI_STATE_DISABLED)
                {
                    mWiFiWatcher.stopWatching();
                }
            }

            MarketLog.i(TAG,
                    "WifiStateChangedReceiver: State: " + getWiFiState(state) + " Previous: " + getWiFiState(prevState));
        }
    }

    /**
     * Reads the live call state on each broadcast and ends a ringing native call while a VoIP call
     * or conference is active; idle and off-hook changes only log.
     */
    private class PhoneStateChangedReceiver extends BroadcastReceiver
    {
        private static final String sf_CALL_STATE_IDLE = "Idle";
        private static final String sf_CALL_STATE_OFFHOOK = "OffHook";
        private static final String sf_CALL_STATE_RINGING = "Ringing";

        /**
         * Set once in the constructor and used in its log line.
         */
        int                         m_prevState = -1;

        /**
         * Returns human representation of Android call state
         * 
         * @param state
         *            call state
         * @return state string description
         */
        private String getPhoneState(int state)
        {
            String sState;
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    sState = sf_CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    sState = sf_CALL_STATE_OFFHOOK;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    sState = sf_CALL_STATE_RINGING;
                    break;
                default:
                    sState = "Unknown";
            }

            return sState;
        }

        /**
         * Create the receiver
         */
        public PhoneStateChangedReceiver()
        {
            m_prevState = (mTelefMng != null) ? mTelefMng.getCallState() : -1;
            MarketLog.i(TAG, "PhoneStateChangedReceiver: Started state: " + getPhoneState(m_prevState));
        }

        /**
         * Got broadcast from Android about GSM state change.
         * Ends a ringing native call while a VoIP call or conference is active.
         * 
         * @param context
         *            application context
         * @param intent
         *            broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The live state from TelephonyManager is used rather than the broadcast's extras; -1
            // when no manager exists.
            int state = -1;
            if (mTelefMng != null)
            {
                state = mTelefMng.getCallState();
            }
            boolean hasActiveCalls = getCallMng().hasCallAlive() || getCallMng().isInConference() ? true : false;
            MarketLog.i(TAG,
                    "PhoneStateChangedReceiver: State: " + getPhoneState(state) + ", have active calls : " + hasActiveCalls);
            
            if (state == TelephonyManager.CALL_STATE_RINGING)
            {
                CallInfo callInfo = getCallMng().getCurrentCallInfo();
                // Uses the current call's alive flag plus the conference state; hasActiveCalls
                // above only feeds the log.
                if ((callInfo != null && callInfo.isAlive()) || getCallMng().isInConference())
                {
                	endNativeCall();
                }
            }
        }
    }
    
    /**
     * Handler for incoming messages
     * Process messages. Just put commands to queue
     */
    private class ServicePJSIPHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_MAKE_CALL_COMPLETE:
                {
                    callMakeCallComplete();
                }
                break;
            // arg1 is the call id, arg2 the video flag, and obj the number shown in the call
            // broadcast.
            case MSG_CALL_ANSWER:
                {
                    doCallAnswer(msg.arg1, msg.arg2);
                    updateCallsNotification((String) msg.obj);
                }
                break;
            case MSG_LOCKERS_CONSISTENCY_CHECK:
                {
                    lockersConsistencyCheck();
                }
                break;
            // Throwables are swallowed; the next check is scheduled inside
            // commandsConsistencyCheck, so an exception before that point ends the loop.
            case MSG_COMMANDS_CONSISTENCY_CHECK:
                {
                	try
                	{
                		commandsConsistencyCheck((CommandsConsistencyCheck) msg.obj);
                	}
                	catch (Throwable e)
                	{
                		
                	}
                }
                break;
            // Schedules the next tick before queuing this one's keep-alive.
            case MSG_KEEP_ALIVE_FUNCTION:
                {
                    startKeepAliveFunction();
                    keepAliveFunction();
                }
                break;
            // The delayed re-registration after failed register results re-registers from the
            // stored settings, not a full stack restart.
            case MSG_RESTART_STACK:
                {
                    restartPJSIPSetup();
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Runs the native transfer on the worker and keeps its result for transferCall.
     */
    private  class TransferCall extends Command
    {
        private  int callId;
        private  String callNumber;
        private  String domain;
        private  int result;
        
        public TransferCall(int callId, String callNumber, String domain)
        {
            super("PJSIP_transfer_call");
            this.callId = callId;
            this.callNumber  = callNumber;
            this.domain  = domain;
        }
        
        @Override
        public void run()
        {
            result  = getWrapper().PJSIP_transfer_call(callId, callNumber, domain);
        }
    }
    
    /**
     * Same codec rules as startPJSIPAllSetup: stored codecs in order, OPUS only if the switch for
     * the current network kind is on, SILK 240 and PCMU 220 when none were applied, and OPUS 255
     * last when preferred.
     */
    private class ResetCodecCmd extends Command
    {
        public ResetCodecCmd()
        {
            super("PJSIP_reset_codec_cmd");
        }
        
        @Override
        public void run()
        {
            PJSIP.resetcodec();
            List<SipCodec> codecList = UserInfoDAO.getSipCodecList(EasiioApp.getContextEasiio());
            
            int size = 0;
            if (codecList != null && codecList.size() > 0)
            {
                
                for (SipCodec codec : codecList)
                {
                    try
                    {
                        if(codec.codec.equals("OPUS"))
                        {
                            if(is3G4GNetwork(mConnMng.getActiveNetworkInfo()) && VoIPSettingsDAO.isOpenOPUS3G4G(ServicePJSIP.this))
                            {
                                MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                                PJSIP.setcodec(
                                        codec.codec, 
                                        Integer.valueOf(codec.priority));
                                size++;
                            }
                            else if(!is3G4GNetwork(mConnMng.getActiveNetworkInfo()) && VoIPSettingsDAO.isOpenOPUSWifi(ServicePJSIP.this))
                            {
                                MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                                PJSIP.setcodec(
                                        codec.codec, 
                                        Integer.valueOf(codec.priority));
                                size++;
                            }
                            continue;
                        }
                        
                        MarketLog.i(TAG, "PJSIP Set codec : " + codec.codec + "," + codec.priority);
                        PJSIP.setcodec(
                                codec.codec, 
                                Integer.valueOf(codec.priority));
                        size++;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            if(size <= 0)
            {
                MarketLog.e(TAG, "No codec in database, set codec by default.");
                // set SILK first
                MarketLog.w(TAG, "PJSIP Set codec : SILK, 240, PCMU, 220");
                PJSIP.setcodec("SILK", 240);
                
                // set PCMU second
                PJSIP.setcodec("PCMU", 220);
            }
            
            // Prefer Opus codec
            if(VoIPSettingsDAO.isPreferOpus(EasiioApp.getContextEasiio()))
            {
                MarketLog.w(TAG, "Prefer Opus is open, PJSIP Set codec : OPUS, 255");
                
                PJSIP.setcodec("OPUS", 255);
            }
        }
    }
    
    /**
     * Leaves PCMU at 250 as the only codec set after the reset.
     */
    private  class RefreshCodecForConferenceCmd extends Command
    {
        public RefreshCodecForConferenceCmd()
        {
            super("PJSIP_refresh_codec_for_conference_cmd");
        }
        
        @Override
        public void run()
        {
        	PJSIP.resetcodec();
        	PJSIP.setcodec("PCMU", 250);
        }
    }
    
    /**
     * Runs the DTMF digit on the worker and keeps the native result.
     */
    private  class CallDtmfCmd extends Command
    {
        private int callId;
        private String digit;
        
        private int result;
        
        public CallDtmfCmd(int callId, String digit)
        {
            super("PJSIP_call_dtmf");
            this.callId = callId;
            this.digit = digit;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_dial_dtmf(callId, digit);
        }
    }

    /**
     * The state is read when the command runs, not when it was queued, so a stop queued earlier
     * makes the level change a no-op.
     */
    private  class AdjustMicLevelCMD extends Command
    {
        private int level;
        private int result;
        
        public AdjustMicLevelCMD(int level)
        {
            super("PJSIP_adjust_mic_level");
            this.level = level;
        }
        
        @Override
        public void run()
        {
            int state = getState().state();
            // Skip while the stack is off or shutting down
            if (state != 1 && state != 50)
            {
                result = getWrapper().PJSIP_adjust_mic_level(level);
            }
        }
    }
    
    /**
     * Unlike the mic command, this one runs in every state.
     */
    private  class AdjustSpeakerLevelCMD extends Command
    {
        private int level;
        private int result;
        
        public AdjustSpeakerLevelCMD(int level)
        {
            super("PJSIP_adjust_speaker_level");
            this.level = level;
        }
        
        @Override
        public void run()
        {
            result  = getWrapper().PJSIP_adjust_speaker_level(level);
        }
    }
    
    /**
     * Sends an instant message on the worker; the sender number is formatted in the constructor,
     * on the submitting thread.
     */
    private  class SendMessageCommand extends Command
    {
        private int result;
        private String destUrl;
        private String fromNumber;
        private String mimeType;
        private String content;
        
        
        
        public SendMessageCommand(String sdesturl, String fromnumber, String smimetype, String scontent)
        {
            super("PJSIP_send_message");
            destUrl = sdesturl;
            mimeType = smimetype;
            content = scontent;
            fromNumber = NumberHelper.formatPhoneNumber(fromnumber);
        }
        
        @Override
        public void run()
        {
            result  = getWrapper().PJSIP_send_message(destUrl, fromNumber, mimeType, content);
        }
    }
    
    /**
     * Runs the native reject on the worker; rejectCall has already marked the call rejected in
     * CallManager.
     */
    private  class RejectCall extends Command
    {
        private int callId;
        
        private  int result;
        
        public RejectCall(int callId)
        {
            super("PJSIP_reject_call");
            this.callId  = callId;
        }
        
        @Override
        public void run()
        {
            result  = getWrapper().PJSIP_reject_call(callId);
        }
    }
    
    /**
     * Command objects for hang-up and hold; each keeps its native result in a field that the
     * submitting method returns.
     */
    private  class HangupCall extends Command
    {
        private int callId;
        
        private  int result;
        
        public HangupCall(int callId)
        {
            super("PJSIP_hangup_call");
            this.callId  = callId;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_hang_call(callId);
        }
    }

    /**
     * Shares the name "PJSIP_hangup_call" with HangupCall but passes the video flag and an extra
     * header.
     */
    private  class HangupCallWithHeader extends Command
    {
        private int callId;
        private int hasVideo;
        private String headerName;
        private String headerValue;
        
        private  int result;
        
        public HangupCallWithHeader(int callId, int hasVideo, String headerName, String headerValue)
        {
            super("PJSIP_hangup_call");
            this.callId  = callId;
            this.hasVideo = hasVideo;
            this.headerName = headerName;
            this.headerValue = headerValue;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_hang_call_with_head(callId, hasVideo, headerName, headerValue);
        }
    }
    
    /**
     * No result is kept; hangupConferenceCall reports 1 as soon as the command is queued.
     */
    private  class HangupConferenceCall extends Command
    {
        private int callId;
        
        public HangupConferenceCall(int callId)
        {
            super("PJSIP_hangup_conference_call");
            this.callId  = callId;
        }
        
        @Override
        public void run()
        {
            getWrapper().PJSIP_hang_call(callId);
        }
    }
    
    private  class HoldCall extends Command
    {
        private int callId;
        
        private int result;
        
        public HoldCall(int callId)
        {
            super("PJSIP_hold_call");
            this.callId  = callId;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_hold(callId);
        }
    }
    
    private  class UNHoldCall extends Command
    {
        private int callId;
        
        private int result;
        
        public UNHoldCall(int callId)
        {
            super("PJSIP_unhold_call");
            this.callId  = callId;
        }
        
        @Override
        public void run()
        {
            result = getWrapper().PJSIP_unhold(callId);
        }
    }
    
    /**
     * A completed login sets the flag and starts the stack.
     */
    private class LoginReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MarketLog.e(TAG, "ReGetProvisionReceiver Started");
            setLoginDetected(true);
            stackRun();
        }
    }
    
    /**
     * Relogin or re-provisioning sets the flag, then a full stop and start picks up the new
     * account data.
     */
    private class ReGetProvisionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MarketLog.e(TAG, "ReGetProvisionReceiver Started : " + intent.getAction());
            setLoginDetected(true);
            
            MarketLog.w(TAG_DEV_DEBUG, "Re get provision restart stack");
            restartStack(false);
        }
    }

    /**
     * Clearing the flag before stopping keeps receivers and timers from starting the stack again.
     */
    private class LogoutReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MarketLog.e(TAG, "Received LOGOUT notification");
            setLoginDetected(false);
            stackStop();  
        }
    }
    
    /**
     * A settings change only re-runs account setup on the running stack, so codecs and transport
     * choice are re-read.
     */
    private class VoipSettingsChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                MarketLog.e(TAG, "VoipSettingsChangedReceiver receiver start");
                
                MarketLog.w(TAG_DEV_DEBUG, "Voip settings changed restart stack");
                restartStack(true);
            }
        }
    }
    
    /**
     * Dials a number sent by another app through the binder, using the stored SIP realm as domain;
     * ignored during a call or conference, and any exception is swallowed.
     */
    private class ThirdAppCallReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            MarketLog.i(TAG, "ThirdAppCall ACTION_THRID_APP_CALL is received. context = " + context);
            if (getCallMng().hasCallAlive() || getCallMng().isInConference())
            {
                return;
            }
            
            try
            {
                String number = intent.getStringExtra("com.belbefen.android.extra.EXTRA_THIRD_APP_CALL_NUMBER");
                MarketLog.i(TAG, "ThirdAppCall number = " + number);
                
                String fromNumber = String.valueOf(EasiioProviderHelper.getCurrentUserId(ServicePJSIP.this));
                SipInfo sipInfo = UserInfoDAO.getSipInfo(ServicePJSIP.this);
                if (sipInfo != null)
                {
                    String domainStr = sipInfo.sip_realm;
                    // Goes through the same makecall path as bound clients, with null for the
                    // unused optional arguments and 0 as the final argument.
                    m_binder.makecall(number, null, fromNumber, null, domainStr, 0);
                }
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Declared after the other fields and initialised before the constructor body runs; onBind
     * hands out this same object to every client.
     */
    private ServicePJSIPbinder		m_binder		= new ServicePJSIPbinder(this);
	
	/**
	 * Runs on the worker after ringing was queued. It dials only when the current call is alive,
	 * outgoing and the state is 40; in every other case it stops ringing, and a state other than
	 * 40 also cancels the call record.
	 */
	private class MakeCallCommand extends Command
    {
        public MakeCallCommand()
        {
            super("MakeCall");
        }

        @Override
        public void run()
        {
            CallInfo callInfo = getCallMng().getCurrentCallInfo();
            if(callInfo == null)
            {
                MarketLog.i(TAG, "MakeCallCommand Ignored for call info is null");
                stopRings();
            }
            else
            {
                // The state may have changed while the command waited, so the checks in
                // callMakeCallComplete are repeated here.
                if (!callInfo.isAlive() || callInfo.isIncoming())
                {
                    MarketLog.i(TAG, "MakeCallCommand Ignored: " + callInfo.toString());
                    stopRings();
                }
                else if (getState().state() != 40)
                {
                    MarketLog.i(TAG, "MakeCallCommand state is off, remove callInfo = " + callInfo.toString());
                    synchronized (getCallMng())
                    {
                        getCallMng().cancelCallMng();
                    }
                    stopRings();
                }
                else
                {
                    // Everything is Ok to make a call.
                    MarketLog.i(TAG, "MakeCallCommand state is on, callInfo = " + callInfo.toString());
                    
                    int callId = 0;
                    String fromNumber = String.valueOf(EasiioProviderHelper.getCurrentUserId(ServicePJSIP.this));
                    // Calls with a custom header use the header variant; both take contact, caller
                    // id from the current user, domain and video flag.
                    if (callInfo.withHeader())
                    {
                        callId = getWrapper().PJSIP_make_call_with_header(callInfo.getPartnerContact(), 
                            fromNumber, 
                            callInfo.getCallDomain(),
                            callInfo.hasVideo(),
                            callInfo.getHeaderName(),
                            callInfo.getHeaderValue());
                    }
                    else
                    {
                        callId = getWrapper().PJSIP_make_call(callInfo.getPartnerContact(), 
                            fromNumber, 
                            callInfo.getCallDomain(),
                            callInfo.hasVideo());
                    }
                    // The native id replaces the record's id, so later call-state events can match
                    // it; on_update_call_info then tells callbacks.
                    getCallMng().updateCallId(callId);
                    on_update_call_info();
                }
            }
        }
    }
}
