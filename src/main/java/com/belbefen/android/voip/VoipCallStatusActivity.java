/*
 * Runs the in-call screen for one VoIP call. It binds a SipClient to the SIP service, shows the
 * partner's name, photo and call timer, and offers hold, mute with a mic-level slider, speaker or
 * Bluetooth routing, a DTMF dialpad, chat, conference, transfer, camera switch and video toggle.
 * The client reports back by posting messages to UIUpdateHandler, which redraws state and controls
 * and passes completions to onCompletion; onCompletion tears the client down and schedules the
 * close through FinishActivityHandler. Between onResume and onPause, a one-second duration tick
 * and a 15-second consistency check repeat; the check closes the screen once no live call remains.
 * For video calls, an orientation listener and updateOrigentation size the received surface to the
 * stream's aspect ratio and the current orientations.
 */
package com.belbefen.android.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.client.CompletionInfo;
import com.lanvazo.android.sip.client.SipClient;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.utils.media.AudioState;
import com.belbefen.android.R;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.conference.CreateNewConferenceActivity;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.ProximityUtils;
import com.belbefen.android.utils.ScreenUtils;
import com.belbefen.android.utils.ToneGeneratorUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.utils.widgets.ScreenLockerLayout;

import org.pjsip.PjCamera;

/**
 * Implements the seek bar listener itself, so the mic-level slider in the mute panel reports
 * straight to onProgressChanged.
 */
public class VoipCallStatusActivity  extends EasiioActivity implements SeekBar.OnSeekBarChangeListener{
	private static final String TAG = "[EASIIO] VoipCallStatusActivity";
	/**
	 * Close delay for a successful completion whose ending reason is not 1, which covers reasons
	 * 2, 5 and any other value.
	 */
	private static final long SCREEN_CLOSE_DELAY_OK = 200;
	/**
	 * Close delay used when the ending reason is 1, so the ended text stays up longer than in the
	 * other success cases.
	 */
	private static final long SCREEN_CLOSE_DELAY_OK_USER_ENDED = 500;
	/**
	 * Close delay for a completion that reports failure; that path also sets result code 2 instead
	 * of 1.
	 */
	private static final long SCREEN_CLOSE_DELAY_ERROR = 300;
	/**
	 * Period of the consistency check: onResume posts the first MSG_UPDATE_CALL_CC after this
	 * delay, and checkConsistency posts it again while a live call exists.
	 */
	private static final long CONSISTENCY_CHECK_TIMEOUT = 15000; // 15 sec
	/**
	 * Handled only by FinishActivityHandler, so it does not clash with the codes that
	 * UIUpdateHandler reads.
	 */
	private static final int MSG_FINISH_CALL_SCREEN = 2;
	private static final String EASIIO_CALL_WAKE_LOCK = "Easiio VoIP Call";
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_CODE_OF_CHOOSE_CONTACT.
	 */
	private static final int REQUEST_CODE_OF_CHOOSE_CONTACT = 1002;
	private static final int CREATE_CONFERENCE_REQUEST_CODE = 1001;

	// Messages handled by UIUpdateHandler
	private static final int MSG_UPDATE_CALL_CONTROLS = 1000;
	/**
	 * obj carries a CompletionInfo; the handler ignores the message when obj is null.
	 */
	private static final int MSG_CALL_COMPLETION = 1001;
	/**
	 * Re-reads the current call's state string in updateCallState.
	 */
	private static final int MSG_CALL_STATE = 1002;
	/**
	 * Asks the client to resync its call list first; if it reports no active calls, a completion
	 * is posted before the screen is refreshed.
	 */
	private static final int MSG_CALL_SYNC = 1003;
	private static final int MSG_UPDATE_CALL_DURATION = 1004;
	/**
	 * obj carries the new AudioState. Its value equals LOAD_IMAGE_MSG, but the two never meet
	 * because that code is posted to mHandler, not UIUpdateHandler.
	 */
	private static final int MSG_UPDATE_CALL_AUDIO = 1005;
	private static final int MSG_UPDATE_CALL_CC = 1006;
	/**
	 * Both this and MSG_FORCE_UNLOCK_SCREEN go to the proximity helper with mode 4.
	 */
	private static final int MSG_FORCE_LOCK_SCREEN = 1007;
	private static final int MSG_FORCE_UNLOCK_SCREEN = 1008;
	/**
	 * arg1 carries the remote side's orientation, which updateOrigentation reads as 0 or 1.
	 */
	private static final int MSG_UPDATE_ORIENTATION = 1011;
	/**
	 * Posted when updateOrigentation first measures the receive surface; it hides the controls,
	 * photo and names so the video fills the screen.
	 */
	private static final int MSG_UPDATE_LAYOUT_WITH_VIDEO = 1012;
	/**
	 * arg1 is 0 when the local screen orientation is 0 and 1 otherwise; the orientation listener
	 * sends it with a 500 ms debounce.
	 */
	private static final int MSG_NOTIFY_ORIENTATION_CHANGE = 1013;
	/**
	 * Re-runs syncCallState without the service resync that MSG_CALL_SYNC performs first.
	 */
	private static final int MSG_UPDATE_CALL_SYNC = 1014;

	// Message handled by mHandler when a contact photo is loaded
	private static final int LOAD_IMAGE_MSG = 1005;

	private TextView mVoipCallStatusTextView;
	private TextView mVoipNameView;
	private TextView mVoipContactView;
	private ImageView mPhotoView;

	/**
	 * Call control buttons; updateCallControls enables, selects and reskins them from the current
	 * CallInfo and mAudioState.
	 */
	private ImageButton mButtonHold;
	private ImageButton mButtonMute;
	private ImageButton mButtonSpeaker;
	private ImageButton mButtonDial;
	private ImageButton mButtonChat;
	private ImageButton mButtonConference;
	private ImageButton mButtonTransfer;
	private ImageButton mButtonEnd;
	private ImageButton mButtonSwitchCall;
	private ImageButton mButtonSwitchCamera;
	private ImageButton mButtonVideo;


	/**
	 * Mute panel: mButtonMute shows and hides it, most other buttons hide it, and it holds the
	 * mute toggle and a 0 to 20 mic-level slider.
	 */
	private Button mVoipMuteButton;
	private LinearLayout mVoipMuteLayout;
	private SeekBar mVoipMuteSeekBar;

	/**
	 * Unread-message badge over the chat button, shown by refreshUnreadView when the count is
	 * above zero.
	 */
	private ImageView mUnreadView;

	/**
	 * mReceiveSurfaceView shows the remote video; mSendSurfaceView is the local camera preview
	 * handed to PjCamera in initVideo.
	 */
	private View   mVideoLayout;
	private SurfaceView mReceiveSurfaceView;
	private SurfaceView mSendSurfaceView;
	
	/**
	 * The dialpad popup is built once in onCreate; a new tone generator is created each time the
	 * popup is opened.
	 */
	private PopupWindow mDialPopupWindow;
	private ToneGeneratorUtils mToneGenerator;

	/**
	 * mUpdateHandler must exist before the SipClient is built, because getSipClient passes it to
	 * the client as its message target.
	 */
	private UIUpdateHandler mUpdateHandler;
	private FinishActivityHandler mFinishHandler;
	private GetMessageReceiver mGetMessageReceiver;
	private HandupReceiver mHandupReceiver;

	/**
	 * Held from acquireResources until releaseResources in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	private ProximityUtils proximity;
	private ScreenLockerLayout screenLocker;
	/**
	 * Enabled in onResume and disabled in onPause, so orientation events only arrive while the
	 * screen is in front.
	 */
	private MyOrientationDetector mMyOrientationDetector;

	/**
	 * Route category set by updateCallControls from mAudioState. The speaker button reads it to
	 * choose which route switch to request, and does nothing when it is ROUTE_BLUETOOTH.
	 */
	private int mAudioRoute;

	public static final int ROUTE_INTERNAL = 0;
	public static final int ROUTE_SPEAKER = 1;
	public static final int ROUTE_BLUETOOTH = 2;
	public static final int ROUTE_BLUETOOTH_INTERNAL = 3;

	/**
	 * Starts with only originalNumber from the intent; refreshContactInfo may replace it with a
	 * binding found in the phone contacts.
	 */
	private ContactBinding mContactBinding;

	/**
	 * Digit field inside the dialpad popup; key presses are fed to it through its key listener.
	 */
	private EditText mDigitEdit;

	/**
	 * Display width, read in initDialPopuWindow and used to center the dialpad horizontally.
	 */
	private int mScreenWidth;
	/**
	 * Mic level on the slider's 0 to 20 scale, starting at 8; it is applied on each slider change,
	 * when the call is confirmed, and with the mute toggle.
	 */
	private int mMicLevelValue = 8;
	/**
	 * Current account ID, read again on each onResume; the contact and unread lookups are scoped
	 * to it.
	 */
	private long mUserId;
	
	/**
	 * Set from the intent and switched on later by refreshContactInfo when the call reports video;
	 * nothing here turns it back off.
	 */
	private boolean mHasVideo = false;

	/**
	 * Partner number last passed to refreshContactInfo. It keys the unread count, the chat target,
	 * conference creation and the new-message filter.
	 */
	private String mCompanyUserNumber;

    private View mCallControlView;
	
	private	SipClient m_sipClient = null;
	/**
	 * Latest state from MSG_UPDATE_CALL_AUDIO. It stays null until the first one arrives;
	 * updateCallControls then leaves the route icons alone and the mute button does nothing.
	 */
	private	AudioState mAudioState = null;
	/**
	 * Set by finish(int, long) so the close-delay window already counts as finishing before the
	 * platform finish() runs.
	 */
	private boolean mIsFinishing = false;
	/**
	 * True until the first onResume ends; it keeps that first resume from restarting the video
	 * send.
	 */
	private boolean mIsFirstCreate= true;

	/**
	 * Creates the client lazily with mUpdateHandler as its target. It is synchronized because the
	 * consistency-check and speaker threads call it as well as the main thread.
	 */
	private synchronized SipClient getSipClient()
	{
		if( m_sipClient == null )
			m_sipClient = new SipClient(mUpdateHandler, getApplicationContext());
		return m_sipClient;
	}

	
	/**
	 * Ends the call screen. It first stops video rendering, ringing and the callbacks and unbinds
	 * from the service, then, if not already finishing, picks the close delay and the ended text
	 * from the completion. finish(int, long) only posts a delayed message, so the text set after
	 * it stays visible during that delay.
	 */
	private void onCompletion( CompletionInfo compInfo )
	{
		MarketLog.i(TAG, "onCompletion :" + compInfo + " isFinishing:" + isFinishing()); 
		// Any teardown failure is logged and skipped, so the screen still closes even if the
		// service is already gone.
		try{ 
			if (mHasVideo == true) {
				getSipClient().destroyVideoRenderer();
			}
			getSipClient().ringOff();
			getSipClient().unregisterCallback();
            getSipClient().unBindSipServiceRoutine(getApplicationContext());
		}catch(Exception e ){
			MarketLog.e(TAG, "unbind service failed.");
		}
		
		// A second completion after the close is scheduled is ignored here, because finish(int,
		// long) has already set mIsFinishing.
		if (!isActivityFinishing()) {
			if ((compInfo != null)) {
				if (compInfo.isSuccess()) {
					// Example: reason 1 closes after 500 ms with the plain ended text, reason 5
					// closes after 200 ms with the rejected-by-party text, and every other
					// successful reason closes after 200 ms.
					if (compInfo.getEndingReason() == 1) {
						finish(1, SCREEN_CLOSE_DELAY_OK_USER_ENDED);
						mVoipCallStatusTextView.setText(R.string.voip_call_call_ended);
					} else if (compInfo.getEndingReason() == 5) {
						finish(1, SCREEN_CLOSE_DELAY_OK);
						mVoipCallStatusTextView.setText(R.string.voip_call_call_ended_reject_by_party);
					} else if (compInfo.getEndingReason() == 2) {
						finish(1, SCREEN_CLOSE_DELAY_OK);
						mVoipCallStatusTextView.setText(R.string.voip_call_call_ended);						
					} else {
						finish(1, SCREEN_CLOSE_DELAY_OK);
						mVoipCallStatusTextView.setText(R.string.voip_call_call_ended);
					}  

				} else {
					// Failure path: result code 2 and a 300 ms delay, with the same ended text.
					finish(2, SCREEN_CLOSE_DELAY_ERROR);
					mVoipCallStatusTextView.setText(R.string.voip_call_call_ended);
				} 
			}
			MarketLog.i(TAG, "onCompletion(end)");
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate(): starting..."); 
        
		// A saved state means the platform is re-creating a destroyed call screen; it is closed at
		// once without binding, registering receivers or building the layout.
		if (savedInstanceState != null) {
			// Disallow re-creation of activity after it was destroyed before.
			MarketLog.i(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
			finish();
		} else {// if (savedInstanceState == null)
			mIsFirstCreate = true;

			// The target number and name come from the launching intent. The name may be empty, in
			// which case buildLayout shows the number as the name.
			String to_number = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER");
			String to_name = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NAME");
			// Video is on only when the extra is exactly 1; a missing extra reads as 0.
			mHasVideo = getIntent().getIntExtra("com.belbefen.android.extra.EXTRA_VOIP_HAS_VIDEO", 0) ==1;

			mContactBinding = new ContactBinding();
			// syncCallState falls back to this number when the client has no current call.
			mContactBinding.originalNumber = to_number;
			MarketLog.i(TAG, "onCreate(): to_number: " + to_number + " ,to_name: " + to_name);

			// Must come before buildLayout, because the platform rejects window features requested
			// after setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			buildLayout(to_number, to_name);

			// Also records mScreenWidth, which showDilalpad later uses to center the popup.
			initDialPopuWindow();

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

			mUserId = EasiioProviderHelper.getCurrentUserId(this);

			// Both handlers are created before getSipClient, so the client is built with a
			// non-null target for its messages.
			mFinishHandler = new FinishActivityHandler();
			mUpdateHandler = new UIUpdateHandler();

			m_sipClient = getSipClient();
			mAudioRoute = ROUTE_INTERNAL;
			// The wake lock and proximity locking are taken only when the bind succeeds.
			boolean binded = getSipClient().bind(getApplicationContext());
			if (binded == true) {
				acquireResources();
			}

	        // These flags let the call screen show over the lock screen, dismiss the keyguard and
	        // keep the display on; onDestroy clears them.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	        
			mGetMessageReceiver = new GetMessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belbefen.android.action.ACTION_GET_NEW_MESSAGE");
			// Refreshes the unread badge when a new message arrives for the current partner.
			registerAppReceiver(mGetMessageReceiver, filter);
			
			mHandupReceiver = new HandupReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belbefen.android.action.ACTION_HANDUP");
			// A hang-up broadcast is routed to the End button's own click handler.
			registerAppReceiver(mHandupReceiver, intentFilter);
			
			mMyOrientationDetector = new MyOrientationDetector(this);

		}

    }
    
    /**
     * From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to it; older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override  
    public void onPause() { 
    	super.onPause();
    	MarketLog.i(TAG, "onPause is starting... ");
		// Stops orientation events while the screen is in the background.
		if(mMyOrientationDetector != null){
			mMyOrientationDetector.disable();
		}
    	/// BaiduStat SDK
		StatService.onPause(this);
		
		// Cancels the pending duration tick and consistency check; onResume schedules both again.
		// Errors are swallowed so a pause never fails here.
		if(mUpdateHandler != null){
			try{
				mUpdateHandler.removeMessages(MSG_UPDATE_CALL_DURATION);
			}catch (Throwable t) {
			}
			
			try{
				mUpdateHandler.removeMessages(MSG_UPDATE_CALL_CC);
			}catch (Throwable t) {
			}
		}
		// Stops sending local video while in the background; any error, such as no current call,
		// is ignored.
		if (mHasVideo == true) {
			try {
				getSipClient().stopSendVideo(getSipClient().getCurrentCallInfo().getCallId());
			}catch (Exception e) {
			}
		}
    }
      
    @Override  
    public void onResume() {   	
    	super.onResume();
    	MarketLog.i(TAG, "onResume is starting... ");
    	/// BaiduStat SDK
		StatService.onResume(this);
		
		if(mMyOrientationDetector != null){
			mMyOrientationDetector.enable();
		}
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		refreshUnreadView();
		
		// Callbacks are registered again on every resume. A failure is only logged, and the screen
		// keeps its last state until the next timer tick.
		if (!getSipClient().registerCallback()) {
			MarketLog.i(TAG, "onResume Register Callback failed. ");
		}
		
		// Restarts the one-second duration tick and the 15-second consistency check that onPause
		// removed.
		if(mUpdateHandler != null){
			try{
				Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_CALL_DURATION, MSG_UPDATE_CALL_DURATION , 0);
				mUpdateHandler.sendMessageDelayed(msg, 1000);
			}catch (Throwable t) {
				MarketLog.w(TAG, "onResume() send msg error " + t.toString());
			}

			try{
				Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_CALL_CC, MSG_UPDATE_CALL_CC , 0);
				mUpdateHandler.sendMessageDelayed(msg, CONSISTENCY_CHECK_TIMEOUT);
			}catch (Throwable t) {
				MarketLog.w(TAG, "onResume() send cc msg error " + t.toString());
			}
		}

		// Only later resumes restart the video send, because on the first resume onPause has not
		// yet stopped it.
		if ((mHasVideo == true) && (mIsFirstCreate != true)) {
			try {
				getSipClient().startSendVideo(getSipClient().getCurrentCallInfo().getCallId());     	// 视频通话发送我的视频
			}catch (Exception e) {
			}
		}
		mIsFirstCreate = false;
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		MarketLog.i(TAG, "onDestroy is starting...");  
		// Rendering is torn down first, while the client is still bound.
		if (mHasVideo == true) {
			getSipClient().destroyVideoRenderer();
		}
		
		// Receivers are unregistered and their fields cleared. An exception here, such as a
		// receiver that was never registered, is ignored so the rest of the cleanup still runs.
		try {
			if (mGetMessageReceiver != null) {
				unregisterReceiver(mGetMessageReceiver);
				mGetMessageReceiver = null;
			}
			if (mHandupReceiver != null) {
				unregisterReceiver(mHandupReceiver);
				mHandupReceiver = null;
			}
		} catch (Exception e) {
		}
		// The same teardown as in onCompletion; if that already ran, the exception is caught and
		// only logged.
		try{ 
			getSipClient().ringOff();
			getSipClient().unregisterCallback();
			getSipClient().unBindSipServiceRoutine(getApplicationContext());
		}catch(Exception e ){
			MarketLog.e(TAG, "unbind service failed.");
		} 
		// Releases the wake lock and destroys the proximity helper.
		releaseResources();
		
		try{
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}catch(Exception e ){}
		
		leakCleanUpRootView();
	}

	/**
	 * Switches the screen into video mode the first time the call reports video. mHasVideo is set
	 * before initVideo, so later calls do not run initVideo again. Then it resolves the partner's
	 * display data.
	 */
	private void refreshContactInfo(CallInfo contact) {
		MarketLog.d(TAG, "refreshContactInfo, contact = " + contact.toString());
		if (mHasVideo != true && contact.hasVideo() == 1) {
			mHasVideo = true;
			initVideo();
		}
		refreshContactInfo(contact.getPartnerContact(), contact.getCreateTime());
	}
	
	/**
	 * Resolves the partner in order: company user by user ID, company user by contact number,
	 * friend from EasiioFriendsDAO, friend from FriendsDAO, and last the phone contacts. The first
	 * match sets the name, the label under it and the photo. An empty number is logged and
	 * ignored.
	 */
	private void refreshContactInfo(String number,long createTime) {
		MarketLog.d(TAG, "refreshContactInfo, numer = " + number);
		if (TextUtils.isEmpty(number)) {
			MarketLog.e(TAG, "refreshContactInfo, numer is null");
			return;
		}
		// Stored before any lookup so every branch's refreshUnreadView call sees the new partner.
		mCompanyUserNumber = number;
		CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, number);
		if (user == null) {
			user = CompanyDAO.getCompanyUserByContactNumber(this, mUserId, number);
		}
		if (user != null) {
			refreshUnreadView();
			mVoipNameView.setText(TextUtils.isEmpty(user.display_name) ? "" : user.display_name);
			// During video the label stays hidden, but its text is still updated.
			if (!mHasVideo)
			mVoipContactView.setVisibility(View.VISIBLE);
			// User IDs are not shown as numbers; the label reads the cloud-contacts title instead.
			if(UserInfoUtils.isUserId(number)){
				mVoipContactView.setText(R.string.title_cloud_contacts);
			}else {
				mVoipContactView.setText(number);
			}

			if (!TextUtils.isEmpty(user.head_image)) {
				// The head image is loaded on a new thread; LoadImageRunnable posts LOAD_IMAGE_MSG
				// to mHandler, which rounds and shows it.
				new Thread(new LoadImageRunnable(mHandler, LOAD_IMAGE_MSG, user.head_image)).start();
			}
		
		}else {
			EasiioFriendBean bean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, number);
			if (bean != null) {
				refreshUnreadView();
				mVoipNameView.setText(TextUtils.isEmpty(bean.display_name) ? "" : bean.display_name);
				if (!mHasVideo)
					mVoipContactView.setVisibility(View.VISIBLE);
				// Matches in this source are labeled with the friends title rather than a number.
				mVoipContactView.setText(R.string.title_easiio_friends);
				
				if (!TextUtils.isEmpty(bean.head_image)) {
					new Thread(new LoadImageRunnable(mHandler, LOAD_IMAGE_MSG, bean.head_image)).start();
				}
				
			} else {
				FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(this, mUserId, number);
				if (friendBean != null) {
					refreshUnreadView();
					mVoipNameView.setText(TextUtils.isEmpty(friendBean.friend_name) ? "" : friendBean.friend_name);
					if (!mHasVideo)
						mVoipContactView.setVisibility(View.VISIBLE);
					// Matches in this source get the unknown-user label.
					mVoipContactView.setText(R.string.title_unknown_user);
					
					if (!TextUtils.isEmpty(friendBean.friend_head_image)) {
						new Thread(new LoadImageRunnable(mHandler, LOAD_IMAGE_MSG, friendBean.friend_head_image)).start();
					}
				}else {
					refreshUnreadView();
					// A found binding replaces mContactBinding, so later use of originalNumber
					// reflects the lookup result.
					ContactBinding binding = ContactsUtils.bindContactByNumber(this, number);
					if (binding != null) {
						mContactBinding = binding;
					}
					// Only a binding that found a real contact shows a name and number; its photo
					// is loaded synchronously and rounded, with the default round icon when there
					// is none.
					if (binding != null && mContactBinding.hasContact == true) {
						if (!mHasVideo)
							mVoipContactView.setVisibility(View.VISIBLE);
						mVoipNameView.setText(mContactBinding.displayName);
						if(UserInfoUtils.isUserId(mContactBinding.originalNumber)){
							mVoipContactView.setText(R.string.title_cloud_contacts);
						}else {
							mVoipContactView.setText(mContactBinding.originalNumber);
						}
						try {
							Bitmap photo = ContactsUtils.getContactInfoPhoto(this, mContactBinding.photoId);
							if (photo != null) {
								photo = BitmapUtils.toRoundBitmap(photo);
								mPhotoView.setImageBitmap(photo);
							}else {
								mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);
							}
						}catch(Exception e){
							MarketLog.e(TAG, "set photo failed : " + e.toString());
						}
						
					}else {
						// No contact: the label is hidden and the name field shows the number,
						// taken from the binding when one was returned.
						mVoipContactView.setVisibility(View.INVISIBLE);
						mVoipNameView.setText(binding != null ? mContactBinding.originalNumber : number);
					}
				}
			}
		}
	}
	
	/**
	 * Takes a wake lock that turns the screen on and keeps it bright, with no timeout, until
	 * releaseResources. It then starts proximity handling with the locker overlay built in
	 * buildLayout.
	 */
	private void acquireResources() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				EASIIO_CALL_WAKE_LOCK);
		if (mWakeLock != null) {
			if (!mWakeLock.isHeld()) {

				MarketLog.i(TAG, "Acquire Wake Lock");
				mWakeLock.acquire();
			}
		}

		proximity = new ProximityUtils(this);
		// screenLocker already exists because onCreate runs buildLayout before the bind;
		// buildLayout also links it when proximity is created first.
		proximity.setLockerLayout(screenLocker);

		lockScreen(4);
	}

	/**
	 * Releases the wake lock only when it is held and drops the proximity helper, so a second call
	 * does nothing.
	 */
	private void releaseResources() {

		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {

				MarketLog.i(TAG, "Release Wake Lock");
				mWakeLock.release();
				mWakeLock = null;
			}
		}
		if(proximity != null){
			proximity.destroy();
			proximity = null;
		}
	}

	/**
	 * Receives photos loaded on worker threads and shows them rounded on the main thread; a null
	 * bitmap leaves the current photo in place.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMAGE_MSG:
				try{
					Bitmap bitmap = (Bitmap) msg.obj;
					if( bitmap != null ){
						bitmap = BitmapUtils.toRoundBitmap(bitmap);
						mPhotoView.setImageBitmap(bitmap);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles each dialpad key: KeypressHandler maps the view ID to a keycode, a DTMF tone and a
	 * local tone. The keycode is typed into the digit field, the DTMF tone is sent only while a
	 * call exists, and the local tone plays only once the tone generator has been created.
	 */
	private View.OnClickListener digitClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			KeypressHandler keyHandler = KeypressHandler.getHandler(v.getId());
			
			if( mDigitEdit != null)
			{
				// Feeding a synthetic key-down through the field's key listener appends the digit
				// just as a hardware key would.
				mDigitEdit.getKeyListener().onKeyDown(mDigitEdit, mDigitEdit.getEditableText(), keyHandler.keycodeId,
						new KeyEvent(KeyEvent.ACTION_DOWN, keyHandler.keycodeId));
			}

			if(getSipClient().getCurrentCallInfo() != null){
				getSipClient().dialDTMF(getSipClient().getCurrentCallInfo().getCallId(), keyHandler.dtmfTone);
			}
			if (mToneGenerator != null) {
				mToneGenerator.playTone(keyHandler.toneId, 100);
			}
		} 

	};
	
	/**
	 * Ties the receive surface to the client's renderer: the surface is handed over when created,
	 * and rendering is destroyed when the surface goes away.
	 */
	private SurfaceHolder.Callback mReceiveCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "receive surfaceCreated...");
			getSipClient().setVideoSurface(holder.getSurface());
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i(TAG, "receive surfaceChanged... format = " + format + ", width = " + width + ", height = " + height);
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "receive surfaceDestroyed...");
			getSipClient().destroyVideoRenderer();
		}
	};
	
	/**
	 * Inflates the call layout, finds the views, sets their starting visibility from the video
	 * flag, account features and intent values, and wires every button. It must run before
	 * acquireResources so screenLocker exists for the proximity helper.
	 */
	private void buildLayout(String to_number, String to_name) {

		setContentView(R.layout.voip_call_status_layout);

		mVoipCallStatusTextView = (TextView) findViewById(R.id.voip_call_status_textview);
		mVoipNameView = (TextView) findViewById(R.id.voip_call_name_textview);
		mVoipContactView = (TextView) findViewById(R.id.voip_call_number_textview);
		mPhotoView = (ImageView) findViewById(R.id.voip_call_photo_img);

		mButtonHold = (ImageButton) findViewById(R.id.voip_call_button_hold);
		mButtonMute = (ImageButton) findViewById(R.id.voip_call_button_mute);
		mButtonSpeaker = (ImageButton) findViewById(R.id.voip_call_button_speaker);
		mButtonDial = (ImageButton) findViewById(R.id.voip_call_button_dial);
		mButtonEnd = (ImageButton) findViewById(R.id.voip_call_button_endcall);
		mButtonChat = (ImageButton) findViewById(R.id.voip_call_button_chat);
		mUnreadView = (ImageView) findViewById(R.id.voip_call_unread_view);
		mButtonConference = (ImageButton) findViewById(R.id.voip_call_button_conference);
		mButtonTransfer = (ImageButton) findViewById(R.id.voip_call_button_transfercall);
		mButtonSwitchCall = (ImageButton) findViewById(R.id.voip_call_button_switch);
		mButtonSwitchCamera = (ImageButton) findViewById(R.id.voip_call_button_switch_camera);
		mButtonVideo = (ImageButton) findViewById(R.id.voip_call_button_video);
		

		mVideoLayout = (View)findViewById(R.id.video_layout);
		mReceiveSurfaceView = (SurfaceView)findViewById(R.id.receive_surfaceview);
		mSendSurfaceView = (SurfaceView)findViewById(R.id.send_surfaceview);
		// The video area starts hidden; initVideo shows it now for video calls, or later when
		// refreshContactInfo sees video.
		mVideoLayout.setVisibility(View.GONE);
		if (mHasVideo == true) {
			initVideo();
		}
		

		// The call-switch button is shown only when a device binding exists.
		if (EasiioProviderHelper.hasDevBind(this)) {
			mButtonSwitchCall.setVisibility(View.VISIBLE);
		} else {
			mButtonSwitchCall.setVisibility(View.GONE);
		}
 
		mVoipMuteLayout = (LinearLayout) findViewById(R.id.voip_mute_call_layout);
		mVoipMuteButton = (Button) findViewById(R.id.mute_button);
		mVoipMuteSeekBar = (SeekBar) findViewById(R.id.mic_seekbar);
		mVoipMuteLayout.setVisibility(View.GONE);
		
		// The conference button and its spacer are shown only when the account has conference
		// rights.
		if(UserInfoUtils.hasConferenceAuth(this)){
			mButtonConference.setVisibility(View.VISIBLE);
			findViewById(R.id.voip_call_weight_view).setVisibility(View.VISIBLE);
		}else {
			mButtonConference.setVisibility(View.GONE);
			findViewById(R.id.voip_call_weight_view).setVisibility(View.GONE);
		}
		// setProgress runs before the listener is attached, so this starting value does not
		// trigger onProgressChanged or change the mic level.
		mVoipMuteSeekBar.setMax(20);
		mVoipMuteSeekBar.setProgress(mMicLevelValue);
		mVoipMuteSeekBar.setOnSeekBarChangeListener(this);

		// With a name, the name is shown over the number, or over the cloud-contacts title for a
		// user ID; without a name, the number becomes the name and the label is hidden.
		if (!TextUtils.isEmpty(to_name)) {
			mVoipNameView.setText(to_name);
			mVoipContactView.setVisibility(View.VISIBLE);
			if(UserInfoUtils.isUserId(to_number)){
				mVoipContactView.setText(R.string.title_cloud_contacts);
			}else {
				mVoipContactView.setText(to_number);
			}
		} else {
			mVoipNameView.setText(to_number);
			mVoipContactView.setVisibility(View.GONE);
		}

		// Toggles hold from the CallInfo's current hold flag. The button's selected look updates
		// later through updateCallControls.
		mButtonHold.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVoipMuteLayout.setVisibility(View.GONE);
				CallInfo callInfo = getSipClient().getCurrentCallInfo();
				if (callInfo == null) {
					MarketLog.e(TAG, "mButtonHold click error, callInfo is null");
					return;
				}
				
				if (!callInfo.isHold()) {
					getSipClient().hold(callInfo.getCallId());					
				}
				else
				{
					getSipClient().unhold(callInfo.getCallId());		
				}
				lockScreen(4);
			}
		});
		
		mVoipMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAudioState != null) {
					// Inverts the last known mute state and passes the current mic level; before
					// any AudioState arrives, the tap does nothing.
					getSipClient().setMuteState(!mAudioState.isMute(), mMicLevelValue);
				}
			}
		});

		// Only shows or hides the mute panel; muting itself is on mVoipMuteButton inside it.
		mButtonMute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mVoipMuteLayout.getVisibility() == View.VISIBLE) {
					mVoipMuteLayout.setVisibility(View.GONE);
				} else {
					mVoipMuteLayout.setVisibility(View.VISIBLE);
				}
				lockScreen(4);
			}
		});

		mButtonSpeaker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mVoipMuteLayout.setVisibility(View.GONE);
				// With both speaker and Bluetooth available, updateCallControls sets
				// ROUTE_BLUETOOTH, and the button does nothing.
				if (mAudioRoute == ROUTE_BLUETOOTH) {
					return;
				}
				
				// The route change runs on its own thread. Internal or speaker routes toggle the
				// speaker, and the Bluetooth-only route toggles Bluetooth.
				Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						
						if (mAudioRoute == ROUTE_INTERNAL || mAudioRoute == ROUTE_SPEAKER) {
							getSipClient().changeSpeakerRoute();
						} 
						else
						{
							if (mAudioRoute == ROUTE_BLUETOOTH_INTERNAL) {							
								getSipClient().changeBluetoothRoute();							
							}
						}
					} catch (Exception e) {
						MarketLog.e(TAG, " btnSpeaker listener: ", e);
					}
				}
				}, "VCSactv:mBtnSpeaker:onClick");
				thread.start();
				
				lockScreen(4);
			}
		});

		mButtonDial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVoipMuteLayout.setVisibility(View.GONE);
				// Opens the dialpad popup above this button, or closes it if it is already open.
				showDilalpad(mButtonDial);
				lockScreen(4);
			}
		});

		// Placeholder listener; refreshUnreadView replaces it with the chat-opening listener when
		// the partner is a user ID.
		mButtonChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVoipMuteLayout.setVisibility(View.GONE);
					
			}
		});
		
		mButtonConference.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mVoipMuteLayout.setVisibility(View.GONE);
				// A conference can be started only once refreshContactInfo has recorded a partner
				// number; the number is passed to the create screen.
				if(!TextUtils.isEmpty(mCompanyUserNumber)){						
					Intent intent = new Intent(VoipCallStatusActivity.this, CreateNewConferenceActivity.class);
					intent.putExtra("com.belbefen.android.EXTRA_CREATE_CONF_CONTACT", mCompanyUserNumber);
					startActivityForResult(intent, CREATE_CONFERENCE_REQUEST_CODE);
				}
			}
		});
		
		mButtonTransfer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVoipMuteLayout.setVisibility(View.GONE);
				transferCall();
			}
		});

		// Hangs up the current call and posts a completion through the client. With no current
		// call, the completion is still posted, so the no-call case is reported the same way as a
		// normal hang-up.
		mButtonEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    CallInfo currentCallInfo = getSipClient().getCurrentCallInfo(); 
                    if ( currentCallInfo == null) {
                        MarketLog.e(TAG, "hangup call error, currentCallInfo is null");
                        getSipClient().sendMessage(new CompletionInfo(true, true, 1, 0, 0, null, false));
                        return;
                    }
                    getSipClient().hangup(currentCallInfo.getCallId()); 
                    getSipClient().sendMessage(new CompletionInfo(true, true, 1, 0, 0, null, false));
                } catch (Exception e) {
                    e.printStackTrace();
                    MarketLog.e(TAG, "hangup call error:" + e.toString());
                }
                lockScreen(4);
            }
		});

		// Asks the client to switch the current call, passing 1 for a video call and 0 otherwise.
		mButtonSwitchCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
                    CallInfo currentCallInfo = getSipClient().getCurrentCallInfo(); 
                    if ( currentCallInfo == null) {
                        MarketLog.e(TAG, "switch call error, currentCallInfo is null");
                        return;
                    }
                    getSipClient().switchCall(currentCallInfo.getCallId(), (mHasVideo?1:0));
                } catch (Exception e) {
                    e.printStackTrace();
                    MarketLog.e(TAG, "switch call error:" + e.toString());
                }
                lockScreen(4);
			}
		});
		
		// Flips between camera index 0 and 1, only on a video call with sending enabled and more
		// than one camera; any index other than 0 flips to 0.
		mButtonSwitchCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallInfo callInfo = getSipClient().getCurrentCallInfo();
                if (callInfo == null) {
                    MarketLog.e(TAG, "mButtonSwitchCamera click error, callInfo is null");
                    return;
                }
                int count = Camera.getNumberOfCameras();
                if (callInfo.hasVideo() == 1 && count > 1 && callInfo.isVideoEnable()) {
                    if (callInfo.getCameraIndex() == 0) {
                        getSipClient().switchCamera(callInfo.getCallId(), 1);
                    } else {
                        getSipClient().switchCamera(callInfo.getCallId(), 0);
                    }
                }
				lockScreen(4);
			}
		});
		
		// Toggles sending of local video on a video call; the selected look follows in
		// updateCallControls.
		mButtonVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                CallInfo callInfo = getSipClient().getCurrentCallInfo();
                if (callInfo == null) {
                    MarketLog.e(TAG, "mButtonVideo click error, callInfo is null");
                    return;
                }
                if (callInfo.hasVideo() == 1 ) {

					if (callInfo.isVideoEnable())
					{
						getSipClient().stopSendVideo(callInfo.getCallId());
					}
					else
					{
						getSipClient().startSendVideo(callInfo.getCallId());
					}
				}
			}
		});
		

		// The overlay the proximity helper shows while the screen is locked.
		screenLocker = ((ScreenLockerLayout) findViewById(R.id.lockerOverlay));
		if (proximity != null)
			proximity.setLockerLayout(screenLocker);
        
        mCallControlView = findViewById(R.id.call_control_layout);
        mCallControlView.setVisibility(View.VISIBLE);

        // The camera-switch button is enabled only with two or more cameras; updateCallControls
        // disables it again while there is no call.
        int count = android.hardware.Camera.getNumberOfCameras();
        if (count <= 1) {
            mButtonSwitchCamera.setEnabled(false);
        } else {
            mButtonSwitchCamera.setEnabled(true);
        }
	}

	/**
	 * Refreshes the partner display from the current CallInfo, or from the intent number when
	 * there is none, then redraws the controls.
	 */
	private void syncCallState()
	{
		MarketLog.d(TAG, "syncCallState...");

		CallInfo callInfo = getSipClient().getCurrentCallInfo();
		if (callInfo != null)
		{
			refreshContactInfo(callInfo);
		}
		else
		{
			refreshContactInfo(mContactBinding.originalNumber, 0);
		}
		
		updateCallControls(null);
	}
	

    /**
     * Maps the client's call-state string to the status text and proximity lock. Example:
     * connecting and early show the connecting text, confirmed applies the mic level, and
     * disconnected shows the ended text and posts a completion. Any other state changes nothing.
     */
    private void updateCallState() {
        MarketLog.i(TAG, "updateCallState()");
        CallInfo currentCallInfo = getSipClient().getCurrentCallInfo();
        if (currentCallInfo == null) {
            MarketLog.e(TAG, "updateCallState error, currentCallInfo is null");
            return;
        }
        String state = currentCallInfo.getCallState();
        if( state.equals("connecting"))
        {
            mVoipCallStatusTextView.setText(R.string.voip_call_connecting_dot);
            updateCallControls(null);
            // The screen is locked through the handler, so the lock happens after the current
            // message finishes.
            sendMessage(MSG_FORCE_LOCK_SCREEN, 0, 0);

        }else if(state.equals("confirmed"))
        {
            updateCallControls(null);
            sendMessage(MSG_FORCE_LOCK_SCREEN, 0, 0);
            try{
                getSipClient().adjustMicLevel(mMicLevelValue); 
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }else if(state.equals("disconnected"))
        {
            mVoipCallStatusTextView.setText(R.string.voip_call_call_ended);
            // The completion is posted through the client, which leads back to onCompletion and
            // closes the screen.
            getSipClient().sendMessage(new CompletionInfo(true, true, 2, 0, 0, null, true));
            updateCallControls(null);
            // Unlocked once the call has ended, so the user can see the ended screen.
            sendMessage(MSG_FORCE_UNLOCK_SCREEN, 0, 0);
        }else if(state.equals("early"))
        {
            mVoipCallStatusTextView.setText(R.string.voip_call_connecting_dot);
            updateCallControls(null);
            sendMessage(MSG_FORCE_LOCK_SCREEN, 0, 0);
        }
    }
	
	/**
	 * Redraws every control from the current CallInfo and mAudioState. With no call, it disables
	 * the main buttons and returns; End, transfer, conference and call-switch stay as they are.
	 */
	private void updateCallControls(CompletionInfo completion)
	{
		CallInfo callInfo = getSipClient().getCurrentCallInfo();
		if (callInfo == null) {
			mButtonHold.setEnabled(false);
			mButtonMute.setEnabled(false);
			mButtonSpeaker.setEnabled(false);
			mButtonDial.setEnabled(false);
			mButtonChat.setEnabled(false);
			mButtonVideo.setEnabled(false);
			mButtonSwitchCamera.setEnabled(false);
			return; 
		}
		
		// An accept time of 0 or less means the call is not answered yet, so the status text keeps
		// its connecting or other wording.
		long t = callInfo.getAcceptTime();
		if (t > 0) {
			long duration = (System.currentTimeMillis() - t);
			mVoipCallStatusTextView.setText(DateUtils.formatElapsedTime((duration / 1000L)));
			mVoipCallStatusTextView.setVisibility(View.VISIBLE);

		}

		mButtonHold.setSelected(callInfo.isHold());
		
		// The speaker button starts enabled only when the audio state allows the speaker; the
		// branches below may change it.
		mButtonSpeaker.setEnabled( mAudioState != null && mAudioState.isSpeakerEnabled());
		if (mAudioState != null) {
			if (!mAudioState.isSpeaker() && !mAudioState.isBluetoothEnabled() && mAudioState.isSpeakerEnabled() ) {
				// Speaker available, no Bluetooth, audio on the earpiece: show the speaker icon
				// and record ROUTE_INTERNAL.
				mButtonSpeaker.setImageResource(R.drawable.btn_voip_speaker);
				mAudioRoute = ROUTE_INTERNAL;
			} else if (mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {				
				// Speaker available, no Bluetooth, audio on the speaker: show the audio icon and
				// record ROUTE_SPEAKER.
				mButtonSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());			
				mButtonSpeaker.setImageResource(R.drawable.btn_voip_audio);
				mButtonSpeaker.setEnabled(mAudioState.isSpeakerEnabled());
				mAudioRoute = ROUTE_SPEAKER;
			} else if (!mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
				// Neither speaker nor Bluetooth available: the button is disabled.
				mButtonSpeaker.setImageResource(R.drawable.btn_voip_audio);
				mButtonSpeaker.setEnabled(false);
				mAudioRoute = ROUTE_INTERNAL;
			} else if (mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
				// Both available: the icon shows the route in use (Bluetooth, speaker or
				// earpiece), and ROUTE_BLUETOOTH makes the button do nothing on tap.
				int currentStateSelector = mAudioState.isBluetooth() ? R.drawable.btn_voip_bluetooth :
					mAudioState.isSpeaker() ? R.drawable.btn_voip_audio: R.drawable.btn_voip_speaker;
				mButtonSpeaker.setImageResource(currentStateSelector);
				mButtonSpeaker.setEnabled(true);
				mButtonSpeaker.setSelected(true);

				mAudioRoute = ROUTE_BLUETOOTH;// 优先蓝牙设备					
			} else if (!mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
				// Bluetooth only: the icon shows Bluetooth or the speaker icon, and
				// ROUTE_BLUETOOTH_INTERNAL makes a tap toggle the Bluetooth route.
				int currentStateSelector = mAudioState.isBluetooth() ?
						R.drawable.btn_voip_bluetooth : R.drawable.btn_voip_speaker;
				mButtonSpeaker.setImageResource(currentStateSelector);
				mButtonSpeaker.setEnabled(true);
				mAudioRoute = ROUTE_BLUETOOTH_INTERNAL;
				
			}
			
			mButtonMute.setSelected(mAudioState.isMute());
			mVoipMuteButton.setSelected(mAudioState.isMute());
			mVoipMuteButton.setText(mAudioState.isMute() ? R.string.voip_unmute : R.string.voip_mute);
		}
		// The final selected state follows only whether the speaker is in use, overriding the
		// selection set in the branches above.
		mButtonSpeaker.setSelected(mAudioState != null && mAudioState.isSpeaker());
		// On a video call the video button shows selected while sending is disabled.
		if (callInfo.hasVideo() == 1) {
			if (callInfo.isVideoEnable()) {
				mButtonVideo.setSelected(false);
			}
			else
			{
				mButtonVideo.setSelected(true);
			}
		}
	}

	/**
	 * Shows the time since the call was accepted and schedules itself again in one second.
	 * Example: an accept time 65,000 ms ago gives 65 seconds, shown as one minute and five
	 * seconds. On video calls it also asks for a key frame each tick and retries the surface
	 * layout until updateOrigentation has measured the view.
	 */
	private void updateCallDuration() {
		CallInfo callInfo = getSipClient().getCurrentCallInfo();
		if (callInfo != null) {
			long t = callInfo.getAcceptTime();
			if (t > 0) {
				long duration = (System.currentTimeMillis() - t);
				mVoipCallStatusTextView.setText(DateUtils.formatElapsedTime((duration / 1000L)));
				mVoipCallStatusTextView.setVisibility(View.VISIBLE);
				
				if (mHasVideo) {
					getSipClient().startSendKeyFrame(callInfo.getCallId());
					if (mSurfaceViewInitLong == 0 && mSurfaceViewInitShort == 0) {
						updateOrigentation();
					}
				}
			}
		}
		// The tick re-arms even with no call, so the timer runs until onPause removes it.
		if (mUpdateHandler != null) {
			Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_CALL_DURATION, MSG_UPDATE_CALL_DURATION, 0);
			mUpdateHandler.sendMessageDelayed(msg, 1000L );
		}
	}
	
	
	/**
	 * True from the moment a delayed close is scheduled, not only after the platform finish()
	 * starts.
	 */
	private boolean isActivityFinishing() {
		return isFinishing() || mIsFinishing;
	}
	
	/**
	 * Records the result code and closes after the delay through FinishActivityHandler; a delay of
	 * 0 or less closes at once.
	 */
	private void finish(int resultCode, long delay) {
		MarketLog.i(TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
		mIsFinishing = true;
		setResult(resultCode);
		if (delay > 0) {
			mFinishHandler.sendEmptyMessageDelayed(MSG_FINISH_CALL_SCREEN, delay);
		} else {
			finish();
		}
	}

	/**
	 * Runs on its own thread. It checks whether the client still has a live current call; if so,
	 * it schedules the next check in 15 seconds, and if not, it stops ringing and closes the
	 * screen.
	 */
	private void checkConsistency() {
		new Thread(new Runnable() {
			public void run() {
				try{
					// Removes any check that is already queued, so only one stays pending.
					mUpdateHandler.removeMessages(MSG_UPDATE_CALL_CC);
				}catch (Throwable t) {
				}
				if (!isActivityFinishing()) {
					int calls = 0;
					// The call count is only ever 0 or 1, taken from the current CallInfo's
					// isAlive flag.
					if (getSipClient().getCurrentCallInfo() != null && getSipClient().getCurrentCallInfo().isAlive()) {
						calls = 1;
					}
					// Checked again because the screen may have started closing while the client
					// was being queried.
					if (!isActivityFinishing()) {
						if (calls > 0) {
							if (mUpdateHandler != null) {
								try{
									mUpdateHandler.removeMessages(MSG_UPDATE_CALL_CC);
								}catch (Throwable t) {
								}
								try{
									Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_CALL_CC, MSG_UPDATE_CALL_CC, 0);
									mUpdateHandler.sendMessageDelayed(msg, CONSISTENCY_CHECK_TIMEOUT);
								}catch (Throwable t) {
									MarketLog.w(TAG, "checkConsistency() send cc msg error " + t.toString());
								}
							}
						} else {
							getSipClient().ringOff();
							MarketLog.e(TAG, "checkConsistency: calls " + calls + " TERMINATE");
							finish();
						}
					}
				}
			}
		}, "VCSactv:checkConsistency").start();
	}


    /**
     * Builds the dialpad popup once and wires all twelve keys to digitClickListener. The popup is
     * a square whose side is the smaller of 80 % of the display width and 70 % of its height.
     */
    private void initDialPopuWindow(){
        
    	LayoutInflater inFlater = LayoutInflater.from(this);
        View view = inFlater.inflate(R.layout.dialog_dialpad, null, false);
        
        mDigitEdit = (EditText)view.findViewById(R.id.digits);
        view.findViewById(R.id.one).setOnClickListener(digitClickListener);
        view.findViewById(R.id.two).setOnClickListener(digitClickListener);
        view.findViewById(R.id.three).setOnClickListener(digitClickListener);
        view.findViewById(R.id.four).setOnClickListener(digitClickListener);
        view.findViewById(R.id.five).setOnClickListener(digitClickListener);
        view.findViewById(R.id.six).setOnClickListener(digitClickListener);
        view.findViewById(R.id.seven).setOnClickListener(digitClickListener);
        view.findViewById(R.id.eight).setOnClickListener(digitClickListener);
        view.findViewById(R.id.nine).setOnClickListener(digitClickListener);
        view.findViewById(R.id.zero).setOnClickListener(digitClickListener);
        view.findViewById(R.id.pound).setOnClickListener(digitClickListener);
        view.findViewById(R.id.star).setOnClickListener(digitClickListener);
        
        WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		
		// Example: a 1080 by 1920 display gives 864 by 1344, which becomes an 864 square.
		int width = (int)(display.getWidth() * 0.8);
		int height = (int)(display.getHeight() * 0.7);
		
		// If the display reports a zero or negative size, a 300 dp square is used instead.
		if(width <= 0 || height <= 0){
			width = DensityUtils.dp_px(300);
			height = width;
		}
		if(width != height){
			width = width > height ? height : width;
			height = width;
		}
		
        mDialPopupWindow = new PopupWindow(view, width, height, false);
        // A background drawable is set so outside touches can dismiss the popup.
        mDialPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDialPopupWindow.setOutsideTouchable(true);
        mDialPopupWindow.setFocusable(true);
    }
	
    /**
     * Toggles the dialpad. When opening, it creates the tone generator and places the popup
     * centered horizontally, just above the anchor view.
     */
    private void showDilalpad(View v){
    	if(mDialPopupWindow != null){
			if (mDialPopupWindow.isShowing()) {
				mDialPopupWindow.dismiss();
			} else {
				mToneGenerator = new ToneGeneratorUtils(this, 0, 50);
				
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int xLeft = 0;
				// Example: a 1080 px screen and an 864 px popup give x = 108.
				xLeft = (mScreenWidth - mDialPopupWindow.getWidth()) / 2;
				
				// The popup's top sits its own height plus 17 dp above the anchor's top. Example:
				// anchor at 1500 px, height 864 and 17 dp equal to 51 px give y = 585.
				mDialPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, xLeft, location[1]
						- mDialPopupWindow.getHeight() - DensityUtils.dp_px(17) );
			}
		}
    }

	/**
	 * Both helpers do nothing until acquireResources has created the proximity helper, or after
	 * releaseResources has cleared it.
	 */
	private void lockScreen(int prMode){
		if(proximity != null)
			proximity.lockScreen(prMode);
	}
	

	private void unlockScreen(int prMode){
		if(proximity != null)
			proximity.unlockScreen(prMode);
	}

	/**
	 * Posts a message to UIUpdateHandler at once; obj is boxed as a Long and none of the handled
	 * codes read it. Failures are swallowed.
	 */
	private void sendMessage(int what, int arg1, long obj){
		if(mUpdateHandler != null){
			try{
				Message msg = Message.obtain(mUpdateHandler, what);
				msg.arg1 = arg1;
				msg.obj = obj;
				msg.sendToTarget();
			}catch(Throwable t){}
			
		}
	}
	/**
	 * The same as the method above, but delivered after the given delay.
	 */
	private void sendMessage(int what, int arg1, long obj, long delay){
		if(mUpdateHandler != null){
			try{
				Message msg = Message.obtain(mUpdateHandler, what);
				msg.arg1 = arg1;
				msg.obj = obj;
				mUpdateHandler.sendMessageDelayed(msg, delay);
			}catch(Throwable t){}
		}
	}
	
	/**
	 * Drops any pending message with the same code before posting, so a quick series of calls
	 * delivers only the last one after the delay.
	 */
	private void sendMessageAndRemoveLastOne(int what, int arg1, long delay) {
		if (mUpdateHandler != null) {
			mUpdateHandler.removeMessages(what);

			try {
				Message msg = Message.obtain(mUpdateHandler, what);
				msg.arg1 = arg1;
				mUpdateHandler.sendMessageDelayed(msg, delay);
			} catch (Throwable t) {
			}
		}
	}


	/**
	 * Main-thread dispatcher for all client and internal messages; each code maps to one refresh
	 * or action.
	 */
	private final class UIUpdateHandler extends Handler {
		public UIUpdateHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) { 

			// Once finishing is flagged, every message is dropped, so no refresh runs during the
			// close delay.
			if (!isActivityFinishing()) {  
				if (msg.what == MSG_CALL_COMPLETION) {
					CompletionInfo info = (CompletionInfo) msg.obj;
					MarketLog.i(TAG, " UIMessageHandler voip_call_completion info : " + info); 
					if( info != null )
						onCompletion(info);
				}else if (msg.what == 	MSG_CALL_STATE) {
                    updateCallState();       
                }else if (msg.what == 	MSG_CALL_SYNC) {
					MarketLog.i(TAG, " UIMessageHandler voip_call_sync_state"); 
                	// Asks the client to resync its call list. A count of 0 posts a completion
                	// with no active call, and the screen is still refreshed after that.
                	int activeCount = getSipClient().syncCallInfo();
					if (activeCount == 0) {
						MarketLog.w(TAG, " UIMessageHandler voip_call_sync_state syncCallInfo No active calls");
                        getSipClient().sendMessage(new CompletionInfo(true, true, 3, 0, 0, null, true));
                    }
                    syncCallState();
                   
                }else if (msg.what == 	MSG_UPDATE_CALL_DURATION) {
                	updateCallDuration();  
                }else if (msg.what == 	MSG_UPDATE_CALL_CONTROLS) {
                    updateCallControls(null);
                }else if (msg.what == 	MSG_UPDATE_CALL_AUDIO) {
                    if (msg.obj != null){
                        AudioState newState = (AudioState) msg.obj;
                        MarketLog.i(TAG, " UIMessageHandler voip_call_update_audio : " + newState.toString());
                        mAudioState = newState;
                        updateCallControls(null);
                    }
                    
                }else if (msg.what == 	MSG_UPDATE_CALL_CC) {
                    checkConsistency();
                }else if( msg.what == MSG_FORCE_LOCK_SCREEN){
                	MarketLog.d(TAG, " UIMessageHandler sf_lock_screen");
                    lockScreen(4);
                }else if( msg.what == MSG_FORCE_UNLOCK_SCREEN){
                    MarketLog.d(TAG, " UIMessageHandler sf_unlock_screen"); 
                    unlockScreen(4);
                } else if (msg.what == MSG_UPDATE_ORIENTATION) {
                	// Stores the remote orientation before re-laying out the surface, which reads
                	// it.
                	mReceiveOrientation = msg.arg1;
					MarketLog.w(TAG, "voip_call_update_orientation orientation = " + mReceiveOrientation);
					updateOrigentation();
				} else if (msg.what == MSG_UPDATE_LAYOUT_WITH_VIDEO) {

					// Leaves only the video and the End controls visible; tapping the receive
					// surface brings the call controls back.
					mCallControlView.setVisibility(View.GONE);
					mButtonSwitchCamera.setVisibility(View.GONE);
					mButtonVideo.setVisibility(View.GONE);
					mPhotoView.setVisibility(View.GONE);
					mVoipContactView.setVisibility(View.GONE);
					mVoipNameView.setVisibility(View.GONE);
					
				} else if (msg.what == MSG_NOTIFY_ORIENTATION_CHANGE) {
					// Forwards the debounced local orientation to the client for the current call;
					// with no call, nothing is sent.
					int orientation = msg.arg1;
					if (getSipClient() != null && getSipClient().getCurrentCallInfo() != null) {
						getSipClient().notifyScreenOrientationChanged(getSipClient().getCurrentCallInfo().getCallId(), orientation);
					}
				} else if (msg.what == MSG_UPDATE_CALL_SYNC) {
					syncCallState();

                }
			}
		}
	} 


	/**
	 * Performs the delayed close; skipped when the activity is already finishing.
	 */
	private class FinishActivityHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH_CALL_SCREEN:
				if (!isFinishing()) {
					finish();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Applies every slider change to the mic at once and stores it, so the mute toggle and the
	 * confirmed state reuse the same level.
	 */
	@Override
	public void onProgressChanged(SeekBar arg0, int value, boolean arg2) {
		mMicLevelValue = value;
		try { 
			getSipClient().adjustMicLevel(mMicLevelValue);
		}catch (Exception e) { 
			e.printStackTrace();
		}
		
	}
 
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}
	
	/**
	 * Listens for new-message broadcasts and refreshes the badge only when the message's other
	 * user equals the current partner.
	 */
	private class GetMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.belbefen.android.action.ACTION_GET_NEW_MESSAGE".equals(action)) {
					String sendTo = intent.getStringExtra("com.belbefen.android.extra.EXTRA_GET_NEW_MESSAGE_OPPOSITE_USER_ID");
					if(sendTo != null && sendTo.equals(mCompanyUserNumber)){
						refreshUnreadView();
					}
				}
			} 
		}

	}
	
    private class HandupReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
             // Reuses the End button's hang-up path, so a broadcast ends the call exactly like a
             // tap.
             mButtonEnd.performClick();
        }
    }
	
	/**
	 * Resets the chat button to disabled and hides the badge, then re-enables them only when the
	 * partner is a user ID. Enabling also installs the listener that opens a message to that user.
	 */
	private void refreshUnreadView() {
		
		mButtonChat.setEnabled(false);
		mUnreadView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mCompanyUserNumber) && UserInfoUtils.isUserId(mCompanyUserNumber)) {
			mButtonChat.setEnabled(true);
			mButtonChat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mVoipMuteLayout.setVisibility(View.GONE);
					NewMessageAgent agent = new NewMessageAgent(VoipCallStatusActivity.this);
					agent.sendMessage(mCompanyUserNumber);
				}
			});

			// The badge shows when the partner has at least one unread message for the current
			// account.
			int count = MessagesUtils.getUnreadMessagesCount(this, mUserId, mCompanyUserNumber);
			mUnreadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shows a dialog offering transfer by contact picker or by typed number; each choice dismisses
	 * the dialog before continuing.
	 */
	private void transferCall(){
		LayoutInflater inFlater = LayoutInflater.from(VoipCallStatusActivity.this);
		View conentView = inFlater.inflate(R.layout.dialog_transfer_call_layout, null, false);

		final EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(VoipCallStatusActivity.this);
		builder.setContentView(conentView);
		builder.setTitle(R.string.transfer_call_title);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		final EasiioAlertDialog dialog = builder.create();
		
		Button btnAddFromContact = (Button)dialog.findViewById(R.id.button_transfer_to_contacts);
		btnAddFromContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				transferCallBySelect();
			}
		});
		
		Button btnAddNumber = (Button)dialog.findViewById(R.id.button_transfer_by_input);
		btnAddNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				transferCallByInput();
			}
		});
		
		Button btnCancel = (Button)dialog.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		DialogUtils.setDialogWidth(VoipCallStatusActivity.this,dialog);
		
	}
	
	/**
	 * Opens the contact selector in single-select mode (type 0). Its answer arrives in
	 * onActivityResult under REQUEST_CODE_OF_CHOOSE_CONTACT.
	 */
	private void transferCallBySelect(){
		Intent singleSelect = new Intent(this , ConferenceContactSelectorActivity.class);
	        singleSelect.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE", 0);
	        startActivityForResult(singleSelect, REQUEST_CODE_OF_CHOOSE_CONTACT);
	        overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
	}
	
	/**
	 * Asks for a number on a phone-type keypad; OK passes the raw text on, and startToTransferCall
	 * ignores it when empty.
	 */
	private void transferCallByInput(){
		LayoutInflater inFlater = LayoutInflater.from(VoipCallStatusActivity.this);
		View conentView = inFlater.inflate(R.layout.dialog_conference_dialpad, null, false);
		final EditText editText = (EditText) conentView.findViewById(R.id.digits);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		
		final EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(VoipCallStatusActivity.this);
		builder.setContentView(conentView);
		builder.setTitle(R.string.transfer_call_title);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String number = editText.getEditableText().toString();
				startToTransferCall(number);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final EasiioAlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.setDialogWidth(VoipCallStatusActivity.this,dialog);
	}
	
	/**
	 * Only a contact chosen in the selector is handled; the chosen number starts the transfer, and
	 * any error is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_OF_CHOOSE_CONTACT && resultCode == ConferenceContactSelectorActivity.RESULT_CODE_SELECT_CONTACT){
			if(data  != null){
				try{
					String callNumber = data.getStringExtra("com.belbefen.android.EXTRA_SINGLE_SELECT_CONTACT");
					startToTransferCall(callNumber);
				}catch (Exception e) {
				}
			}
		}
	}	
	
	/**
	 * Transfers the current call to the number, using the account's SIP realm as the domain. It
	 * does nothing when the number is empty, there is no call or no SIP info is stored.
	 */
	private void startToTransferCall(String callNumber){
		if (!TextUtils.isEmpty(callNumber)) {
			CallInfo callInfo = getSipClient().getCurrentCallInfo();
			if (callInfo == null) {
				MarketLog.e(TAG, "mButtonHold click error, callInfo is null");
				return;
			}
			SipInfo sipInfo = UserInfoDAO.getSipInfo(this);
			if(sipInfo != null){
				String domainStr = sipInfo.sip_realm;
				getSipClient().transferCall(callInfo.getCallId(), callNumber, domainStr);
			}
		}
	}
	
	/**
	 * Tracks device rotation for video. It passes raw degrees to PjCamera, pushes a new receive
	 * rotation to the client only when the derived value changes, and on a local orientation
	 * change sends a debounced notice and re-lays out the surface.
	 */
	public class MyOrientationDetector extends OrientationEventListener {

		public MyOrientationDetector(Context context) {
			super(context);

		}
		
		@Override
		public void onOrientationChanged(int rotation) {
			// Called on every sensor update, including the unknown orientation value the platform
			// reports when the device lies flat.
			PjCamera.setScreenOrientation(rotation);

			int surfaceOrientation = ScreenUtils.getFormatReceivedOrientation(rotation);

			// Comparing with the last value means the client gets a rotation only when it actually
			// changes.
			if (mSurfaceOrientation != surfaceOrientation) {
				MarketLog.w(TAG, "Set receive rotation = " + surfaceOrientation);
				mSurfaceOrientation = surfaceOrientation;
				if (getSipClient() != null) {
					getSipClient().setReceiveRotation(surfaceOrientation);
				}
			}
			
			int myOrientation = ScreenUtils.getScreenOrientation(rotation);
			if (mMyOrientation != myOrientation) {
				mMyOrientation = myOrientation;
				// Local orientation 0 is sent as 0, any other value as 1; the 500 ms debounce
				// keeps only the last change of a quick turn.
				if (mMyOrientation == 0) {
					sendMessageAndRemoveLastOne(MSG_NOTIFY_ORIENTATION_CHANGE, 0, 500);
				} else {
					sendMessageAndRemoveLastOne(MSG_NOTIFY_ORIENTATION_CHANGE, 1, 500);
				}
				updateOrigentation();
			}
			
		
		}
	
	}
	
	/**
	 * Starts at the value for rotation 0, so the first callback at 0 degrees does not push a
	 * rotation.
	 */
	private int mSurfaceOrientation = ScreenUtils.getFormatReceivedOrientation(0);
	private int mReceiveOrientation = 0;
	private int mMyOrientation = 0;
	
	/**
	 * The receive surface's first measured long and short sides, in pixels; both stay 0 until
	 * updateOrigentation can measure the view.
	 */
	private int mSurfaceViewInitLong = 0;
	private int mSurfaceViewInitShort = 0;
	
	/**
	 * Sets up video: gives PjCamera the display rotation and the local preview surface, shows the
	 * video area, makes taps on the remote video toggle the controls, and links the remote surface
	 * to the renderer callback.
	 */
	private void initVideo() {
		
		PjCamera.setScreenRotation(getDisplayRotation(this));
		// The local preview is drawn as a media overlay so it stays on top of the remote surface.
		mSendSurfaceView.setZOrderMediaOverlay(true);
		PjCamera.setLocalSurfaceView(mSendSurfaceView);
		mVideoLayout.setVisibility(View.VISIBLE);
		
		mReceiveSurfaceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCallControlView.getVisibility() == View.VISIBLE) {
					mCallControlView.setVisibility(View.GONE);
					mButtonSwitchCamera.setVisibility(View.GONE);
					mButtonVideo.setVisibility(View.GONE);
				} else {
					mCallControlView.setVisibility(View.VISIBLE);
					mButtonSwitchCamera.setVisibility(View.VISIBLE);
					mButtonVideo.setVisibility(View.VISIBLE);
				}
			}
		});
		mReceiveSurfaceView.getHolder().addCallback(mReceiveCallback);
		
	}
	
	
	/**
	 * Sizes the receive surface to the stream's aspect ratio. It returns early until the stream
	 * size is known and, on the first pass, until the view has been measured. The result is
	 * centered in the parent.
	 */
	private void updateOrigentation() {
		Log.i(TAG, "updateOrigentation mReceiveOrientation = " + mReceiveOrientation
				+ ", mMyOrientation = " + mMyOrientation );
		int streamWidth = getSipClient().getVideoStreamWidth();
		int streamHeight = getSipClient().getVideoStreamHeight();
		
		MarketLog.w(TAG, "updateOrigentation : video stream width = " + streamWidth + ", height = " + streamHeight);
		
		if (streamWidth ==0 || streamHeight ==0) {
			return;
		}
		
		// First successful pass only: it records the measured long and short sides, reports
		// orientation 0, hides the call UI and places the local preview.
		if (mSurfaceViewInitLong == 0 || mSurfaceViewInitShort == 0) {
			int mReceiveSurfaceViewInitWidth = mReceiveSurfaceView.getMeasuredWidth();
			int mReceiveSurfaceViewInitHeight = mReceiveSurfaceView.getMeasuredHeight();	
			
			if (mReceiveSurfaceViewInitWidth == 0 || mReceiveSurfaceViewInitHeight == 0) {
				return;
			}

			// Example: a measured 1080 by 1920 view gives long 1920 and short 1080.
			mSurfaceViewInitLong = (mReceiveSurfaceViewInitWidth > mReceiveSurfaceViewInitHeight) ?
					mReceiveSurfaceViewInitWidth:mReceiveSurfaceViewInitHeight;
			mSurfaceViewInitShort = (mSurfaceViewInitLong == mReceiveSurfaceViewInitWidth) ?mReceiveSurfaceViewInitHeight :mReceiveSurfaceViewInitWidth;
			MarketLog.w(TAG, "updateReceiveSurfaceView : mSurfaceViewInitLong = " + mSurfaceViewInitLong
					+ ", mSurfaceViewInitShort = " + mSurfaceViewInitShort);
			try {
				getSipClient().notifyScreenOrientationChanged(getSipClient().getCurrentCallInfo().getCallId(), 0);
			}catch(Exception e) {
				
			}
			
			sendMessage(MSG_UPDATE_LAYOUT_WITH_VIDEO, 0 , 0);
			
			refreshSendSurfaceView();
		}
		
		int miniLong = mSurfaceViewInitLong;
		int miniShort = mSurfaceViewInitShort;
		
		RelativeLayout.LayoutParams lp ;
		
		// Stream ratio, width over height. Example: 640 by 480 gives about 1.333.
		float mR = (float)(streamWidth * 1.0 / streamHeight);
		int tempW = miniLong;
		int tempH = miniShort;
		// Remote and local both portrait: fit to whichever side limits. Example: 1.333 is below
		// 1920/1080, about 1.778, so width 1080 and height 1080 × 1.333 = 1440.
		if (mReceiveOrientation == 0 ) {
			if (mMyOrientation == 0) {
				MarketLog.w(TAG, "updateOrigentation receive is portrait, mine is portrait.");
				float r = (float) (miniLong * 1.0 / miniShort);
				
				if (mR > r) { 
					tempH = mSurfaceViewInitLong;
					tempW = (int) (tempH / mR);
					
				} else {
					
					tempW = mSurfaceViewInitShort;
					tempH = (int) (tempW * mR);
				}
			} else {
				MarketLog.w(TAG, "updateOrigentation receive is portrait, mine is landscape.");
				// Remote portrait, local landscape: width is the short side and height is width
				// divided by the ratio. Example: 1080 / 1.333 = 810.
				tempW = mSurfaceViewInitShort;
				tempH = (int) (tempW / mR);
			}
			
		}else if (mReceiveOrientation == 1) {
			if (mMyOrientation == 0) {
				MarketLog.w(TAG, "updateOrigentation receive is landscape, mine is portrait.");
				// Remote landscape, local portrait uses the same short-side rule; landscape on
				// both uses the same fit as portrait on both. Any other remote value keeps the
				// full long by short size.
				tempW = miniShort;
				tempH = (int)(tempW / mR);
			}else {
				MarketLog.w(TAG, "updateOrigentation receive is landscape, mine is landscape.");
				float r = (float) (miniLong * 1.0 / miniShort);
				if (mR > r) {
					tempH = mSurfaceViewInitLong; 
					tempW = (int) (tempH / mR);
				} else {
					tempW = mSurfaceViewInitShort;
					tempH = (int) (tempW * mR);
				}
			}
		}
		
		MarketLog.w(TAG, "updateOrigentation viewWidth = " + tempW + ", viewHeight = " + tempH);
		lp = new RelativeLayout.LayoutParams(tempW, tempH);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mReceiveSurfaceView.setLayoutParams(lp);
		
		mReceiveSurfaceView.invalidate();
	}
	
	/**
	 * Places the local preview as a 72 by 102 dp box in the top-right corner with 17 dp margins.
	 */
	private void refreshSendSurfaceView() {
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dp_px(72), DensityUtils.dp_px(102));	
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		lp.setMargins(0, DensityUtils.dp_px(17), DensityUtils.dp_px(17), 0); 
			
		mSendSurfaceView.setLayoutParams(lp);
		mSendSurfaceView.invalidate();
	}
	
	/**
	 * Converts the display's rotation constant to degrees, such as ROTATION_90 to 90; any other
	 * value, including ROTATION_0, gives 0.
	 */
	private int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}
	
 

}
