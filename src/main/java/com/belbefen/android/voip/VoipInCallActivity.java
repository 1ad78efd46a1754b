/*
 * Shows the ringing screen for an incoming VoIP call and turns the user's choice into calls on the
 * bound ServicePJSIP. onCreate accepts only an intent CallInfo that is incoming and alive, binds
 * the service, registers phone-state and screen-off receivers and builds the layout. Button
 * clicks, both receivers and the service callback post integer codes to UIUpdateHandler, which
 * runs answer, reject, ringtone-off and button updates on the UI thread. Answering starts
 * VoipCallStatusActivity, calls answercall and finishes. The m_processed flag lets only the first
 * button press act, and m_anwserEnabled tracks whether a cellular call is off-hook.
 */
package com.belbefen.android.voip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.sip.service.EasiioMessage;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;
import com.lanvazo.android.sip.service.ServicePJSIP;
import com.lanvazo.android.utils.media.AudioState;
import com.belbefen.android.R;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.LoadImageRunnable;

public class VoipInCallActivity extends EasiioActivity {
    private static final String              TAG = "[EASIIO]VoipInCallActivity";
    
    /**
     * Message codes for mUIHandler: callers post these instead of acting directly. Code 2 (back
     * pressed) is handled the same way as 3 (reject).
     */
    private static final int voip_incall_finish          = 1;
    private static final int voip_incall_back_pressed	 = 2;
    private static final int voip_incall_reject			 = 3;
    private static final int voip_incall_answer          = 4;
    private static final int voip_incall_ringtone_off	 = 5;
    private static final int voip_incall_update_buttons	 = 6;
    private static final int voip_incall_sync_call_info  = 7;
    private static final int voip_incall_answer_video	 = 8;
    
    private final UIUpdateHandler	mUIHandler = new UIUpdateHandler();

    private TextView mDisplayNameView;
    private TextView mContactView;
    private ImageView mPhotoView;
    private Button mAnswerButton;
    private Button mRejectButton;
    private Button mVideoButton;
    
    private CallInfo mCallInfo;  
    private long mUserId;	//current user id
    
    private TelephonyManager 	mTelephonyManager = null;
    private PhoneStateChangedReceiver mPhoneStateChangedReceiver = null;
    private BroadcastReceiver   mBatInfoReceiver = null; 
    
    /**
     * False while the cellular phone reports CALL_STATE_OFFHOOK. It is written in onCreate and
     * PhoneStateChangedReceiver and read by updateControlsButtons and the video click handler,
     * always through the synchronized accessors below.
     */
    boolean   m_anwserEnabled = true;
    protected synchronized boolean isAnwserEnabled() {
    	return m_anwserEnabled;
    }
    protected synchronized void setAnwserEnabled(boolean anwserEnabled){
    	m_anwserEnabled = anwserEnabled;
    }
    /**
     * Receives caller photos decoded by LoadImageRunnable threads under code 1004, the code
     * refreshContactInfo passes, and sets them on mPhotoView in round form. Errors are printed
     * rather than thrown, so a bad image leaves the current photo in place.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1004:
            	try {
            		Bitmap img = (Bitmap) msg.obj;
                    if (img != null) {
                    	img = BitmapUtils.toRoundBitmap(img);
                    	mPhotoView.setImageBitmap(img);
                    }
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
            	
            	break;
            
            default:
            	break;
            }
        };
    };
    
    /*********** PJSIP service related varialbes *****************/
    private IServicePJSIP           mService = null; 
    /**
     * On connect the binder is wrapped as IServicePJSIP and m_callback is registered, so
     * call-state changes reach this screen; a sync message is then posted to the UI thread.
     */
    private ServiceConnection   	m_serviceConn = new ServiceConnection() {            
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	MarketLog.w(TAG, "onServiceConnected is starting...");
            mService = IServicePJSIP.Stub.asInterface(service);
            if (mService == null) {
            	MarketLog.e(TAG, "onServiceConnected(): Failed to get IServicePJSIP");
            
            }
            else {
                // Register service level callbacks!
            	registerCallback();
            	//sync call info in ui thread
            	sendMessage(voip_incall_sync_call_info);
            	MarketLog.w(TAG, "onServiceConnected finished");
            }
        }

        // Clearing mService turns the null-checked service calls (ringtone stop, callback register
        // and unregister) into no-ops.
        public void onServiceDisconnected(ComponentName className) {
        	MarketLog.i(TAG, "onServiceDisconnected is starting...");
            mService = null;
        }
    };
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not running. A false return makes onCreate
     * finish the activity.
     */
    private boolean bindSipService(Context context) { 
        Intent intent = new Intent(context, ServicePJSIP.class);
        boolean status = context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE);
        if (status) {
        	MarketLog.w(TAG, "ServicePJSIP was binded successfuly");
        }
        else {
        	MarketLog.e(TAG, "Failed to bind ServicePJSIP");
        }
        return status;
    }

    
    /**
     * Errors from unbindService are logged, not thrown. m_serviceConn is nulled in finally, so a
     * second call skips the unbind.
     */
    private void unBindSipService(Context context) { 
    	MarketLog.i(TAG, "unBindSipServiceRoutine():start... Valid context:" + (context != null) +
    					" valid service:" + (m_serviceConn != null));
        if (context != null) {
            try {
                if (m_serviceConn != null) {
                    context.unbindService(m_serviceConn);
                }
            }
            catch(Throwable aTx) {
            	MarketLog.e(TAG, "unBindSipServiceRoutine():unbindService:error:" + aTx.toString());
            }
            finally {
            	m_serviceConn = null;
            }
        }
        MarketLog.i(TAG, "unBindSipService finished");
    }
    
    /**
     * Service callback, registered under its own hashCode. Only on_notify_call_state acts; it runs
     * on a binder thread, so it posts voip_incall_finish instead of touching the UI.
     */
    private final IServicePJSIPCallback        m_callback = new IServicePJSIPCallback.Stub() {       
        @Override
        public void on_notify_call_state(int callId, String state, String to) throws RemoteException {
            // Matching on call id keeps a disconnect of some other call from closing this screen;
            // for example, the caller hanging up before an answer ends it.
            if (state.equals("disconnected") && callId == mCallInfo.getCallId()) {
                sendMessage(voip_incall_finish);
            }
        }
		@Override
		public void on_audio_route_changed(AudioState arg0)
				throws RemoteException {
		}
		@Override
		public void on_notify_new_message(EasiioMessage message)
				throws RemoteException {
		}
		@Override
		public void on_update_call_control() throws RemoteException {
		}
		@Override
		public void on_nofity_conference_state(int callid, String action,
				String result) throws RemoteException {
		}
		@Override
		public void on_hold_call() throws RemoteException {
		}
		@Override
		public void on_unhold_call() throws RemoteException {
		}
		@Override
		public void on_update_orientation(int degree) throws RemoteException {
			
		}
		@Override
		public void on_update_call_info() throws RemoteException {
			
		}   
    };
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	MarketLog.i(TAG, "onCreate(): Started");
    	// A non-null saved state means the system is recreating the activity, and it finishes
    	// instead of rebuilding the ringing screen.
    	if (savedInstanceState != null) {
    		MarketLog.w(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
    		finish();
    	}
    	else {
        	mCallInfo = getIntent().getParcelableExtra("com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO");
        	if (mCallInfo == null) {
        		MarketLog.e(TAG, "onCreate(): Invalid CallInfo; FINISH");
        		finish();
        	}
        	else if (!mCallInfo.isIncoming() || !mCallInfo.isAlive()) {
        		MarketLog.e(TAG, "onCreate(): Invalid call state");
        		finish();
         	}
        	else if (bindSipService(getApplicationContext()) == false) {
        		MarketLog.e(TAG, "onCreate(): Bind failed; FINISH");
        		finish();
        	
        	}
        	else {
        		mUserId = EasiioProviderHelper.getCurrentUserId(this);

    			// The answer state starts from the current cellular call state and
    			// PhoneStateChangedReceiver keeps it current afterwards. Without a
    			// TelephonyManager it stays true and no phone receiver is registered.
    			if (mTelephonyManager == null) {
    				mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    			}
    			if (mTelephonyManager != null) {
    				setAnwserEnabled(TelephonyManager.CALL_STATE_OFFHOOK != mTelephonyManager.getCallState());
    	        	mPhoneStateChangedReceiver = new PhoneStateChangedReceiver();
    	        	IntentFilter intentFilterPhoneState = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);  
    	        	registerReceiver(mPhoneStateChangedReceiver, intentFilterPhoneState);
    			}
    			
                // The screen-off broadcast is used only to silence the ringtone, not to reject the
                // call.
                mBatInfoReceiver = new BatInfoReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);  
                registerReceiver(mBatInfoReceiver, filter);
                
	            // requestWindowFeature must come before setContentView, which buildLayout calls.
	            requestWindowFeature(Window.FEATURE_NO_TITLE);
	            
	            buildLayout();	   

	            // Lets the ringing screen show and stay lit over the lock screen; onDestroy clears
	            // these flags.
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	}
    	}  
    }
    
    /**
     * When onCreate finished early, mCallInfo can be null; refreshContactInfo then returns at
     * once. registerCallback stays a no-op until the service connects.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	MarketLog.i(TAG, "onResume(): Started");
    	
        StatService.onResume(this);
        
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
		registerCallback();
		refreshContactInfo(mCallInfo) ;
    }
    
    private void buildLayout() {
    	setContentView(R.layout.voip_in_call_layout);
    	
        mDisplayNameView = (TextView)findViewById(R.id.voip_call_name_textview);
        mContactView = (TextView)findViewById(R.id.voip_call_number_textview);
        mPhotoView = (ImageView)findViewById(R.id.voip_call_photo_img);
        
        mAnswerButton = (Button)findViewById(R.id.voip_call_button_answer);
        mRejectButton = (Button)findViewById(R.id.voip_call_button_reject);
        mVideoButton = (Button) findViewById(R.id.voip_call_button_answer_video);
        
    	// The video button is shown only when hasVideo() returns exactly 1.
    	if(mCallInfo.hasVideo() == 1) {
    		mVideoButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		mVideoButton.setVisibility(View.GONE);
    	}
    	
		// The first press on any button sets the processed flag, so later presses on any button
		// are ignored. The button update is posted before the action; the handler runs messages in
		// order, so the buttons are disabled first.
		mAnswerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(isProcessed()) {
            		MarketLog.i(TAG, "answering Listener : Processed already");
            		return;
            	}
            	
            	setProcessed(true);            	
            	
            	sendMessage(voip_incall_update_buttons);
        		sendMessage(voip_incall_answer);
            }
        });
		
        mRejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(isProcessed()) {
            		MarketLog.i(TAG, "reject Listener : Processed already");
            		return;
            	}
            	setProcessed(true);            	
            	
            	sendMessage(voip_incall_update_buttons);
            	sendMessage(voip_incall_reject);
            }
        });
        
        mVideoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	// The video button honours the processed flag and the answer-enabled state.
            	if(isProcessed() || !isAnwserEnabled()) {
            		MarketLog.i(TAG, "video answering Listener : Processed already or answer disabled");
            		return;
            	}
            	// Same order as the other buttons: mark processed, disable the buttons, then post
            	// the video answer.
            	setProcessed(true);
            	sendMessage(voip_incall_update_buttons);
				sendMessage(voip_incall_answer_video);				
			}
		});
    }
    
    /**
     * Fills the name, label and photo from the first source that matches the partner contact:
     * company user by Easiio id, company user by contact number, Easiio friend, unknown-user
     * friend, local contact by number, else the bare number. Remote head images load on a new
     * thread and arrive through mHandler. A local contact photo is read on the calling thread.
     */
    private void refreshContactInfo(CallInfo contact) {
    	MarketLog.d(TAG, "refreshContactInfo...");
    	
    	// With no partner contact the layout's default text and photo stay unchanged.
    	if(contact == null || (TextUtils.isEmpty(contact.getPartnerContact()))) {
    		return ;
    	}
    	
    	MarketLog.d(TAG, "refreshContactInfo, contact = " + contact.toString());
    	
    	CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, contact.getPartnerContact()) ;
    	if(companyUser == null) {
			//check if contact is a company number
			companyUser = CompanyDAO.getCompanyUserByContactNumber(this, mUserId, contact.getPartnerContact()) ;
    	}
    	
		if(companyUser != null) {
			// A null or empty directory name is shown as an empty string rather than falling
			// through to the next source.
			mDisplayNameView.setText(TextUtils.isEmpty(companyUser.display_name) ? "" : companyUser.display_name) ;
			mContactView.setText(R.string.title_cloud_contacts);
			
			if(!TextUtils.isEmpty(companyUser.head_image)) {
				new Thread(new LoadImageRunnable(mHandler, 1004, companyUser.head_image)).start() ;
			}
		}
		else {
			//check the User if Easiio Friends
			EasiioFriendBean easiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, contact.getPartnerContact()) ;
			if(easiioFriendBean != null) {
				mDisplayNameView.setText(TextUtils.isEmpty(easiioFriendBean.display_name) ? "" : easiioFriendBean.display_name) ;
				mContactView.setText(R.string.title_easiio_friends);
				
				if(!TextUtils.isEmpty(easiioFriendBean.head_image)) {
					new Thread(new LoadImageRunnable(mHandler, 1004, easiioFriendBean.head_image)).start() ;
				}
			}
			else {
				//check the User in unknown users
				FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(this, mUserId, contact.getPartnerContact()) ;
				if(friendBean != null) {
					mDisplayNameView.setText(TextUtils.isEmpty(friendBean.friend_name) ? "" : friendBean.friend_name) ;
					mContactView.setText(R.string.title_unknown_user);
					
					if(!TextUtils.isEmpty(friendBean.friend_head_image)) {
						new Thread(new LoadImageRunnable(mHandler, 1004, friendBean.friend_head_image)).start() ;
					}
				}
				else {					
					//local contacts
					ContactBinding bindedContact = ContactsUtils.bindContactByNumber(this, contact.getPartnerContact());
					// A binding counts only when hasContact is set; the dialled number then goes
					// in the second line.
					if (bindedContact != null && bindedContact.hasContact) {
			            mDisplayNameView.setText(bindedContact.displayName);
						mContactView.setVisibility(View.VISIBLE);
						mContactView.setText(mCallInfo.getPartnerContact());
			            try {
			            	Bitmap bitmap = ContactsUtils.getContactInfoPhoto(this, bindedContact.photoId);
			            	if (bitmap != null) {
			                    //set round photo
			                    bitmap = BitmapUtils.toRoundBitmap(bitmap);
			                    mPhotoView.setImageBitmap(bitmap);
			                }
			                else {
			                	// A local contact without a photo gets the default round photo.
			                	mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);	                 
			                }
			            }
			            catch(Exception e) {
			                MarketLog.e(TAG, "set photo failed : " + e.toString());
			            }
					}
					else {
						// With no match the number becomes the name, and the second line is hidden
						// with INVISIBLE, so it keeps its space in the layout.
						mDisplayNameView.setText(mCallInfo.getPartnerContact());
						mContactView.setVisibility(View.INVISIBLE);						
					}
				}
			}
		}
    }
    
    /**
     * Uses the same hashCode key as registerCallback, so the service can match the callback. Any
     * Throwable is logged and swallowed.
     */
    private void unregisterCallback() {
    	if (mService != null) {
        	try {
                mService.unregisterCallback(m_callback.hashCode());
            }
            catch(Throwable aTx) {
            	MarketLog.e(TAG, "unregisterCallback(): Failed to unregister calback: RemoteException", aTx);
            }
        }
    }
    
    /**
     * Called from onServiceConnected and from every onResume; each call uses the same key.
     */
    private void registerCallback() {
    	if (mService != null) {
        	try {
                mService.registerCallback(m_callback.hashCode(), m_callback);
            }
            catch(Throwable aTx) {
            	MarketLog.e(TAG, "registerCallback(): Failed to register calback: RemoteException", aTx);
            }
        }
    }

 
    /** Receiving the events and post them as the message to UI */
    private final class UIUpdateHandler extends Handler {
		public UIUpdateHandler() {
		}

		/**
		 * Every message is dropped once the activity is finishing, so a late disconnect or a
		 * queued action after finish() does nothing.
		 */
		public void handleMessage(Message msg) {
   			if (!isFinishing()) {
   				if (msg.what == voip_incall_finish) {
   					MarketLog.w(TAG, "Activity is finished");
   					// The ringtone is stopped before finishing when the remote side ends the call.
   					inCallRingtoneOff();
   					finish();
   				}
   				else if (msg.what == voip_incall_update_buttons) {   			
   					updateControlsButtons();               
   				}
				else if(msg.what == voip_incall_ringtone_off) {
					inCallRingtoneOff();
 		    	}
				else if(msg.what == voip_incall_back_pressed || msg.what == voip_incall_reject) {
					inCallRejectCall();
				}
				else if(msg.what == voip_incall_answer) {
					inCallAnswer();
				}
				else if(msg.what == voip_incall_answer_video) {
					inCallAnswerVideo();
				}
				else if(msg.what == voip_incall_sync_call_info) {
					syncCallInfo();
				}
   			}
		}
	}
    
    /**
     * Takes a pooled Message aimed at mUIHandler with no payload; only the what code is passed.
     */
    private void sendMessage(int aWhat) {
        Message m = Message.obtain(mUIHandler, aWhat);
        m.sendToTarget();
    }

    /**
     * On each phone-state broadcast the state is read from TelephonyManager, not from the intent,
     * and the buttons are refreshed. For example, OFFHOOK disables answering and IDLE re-enables
     * it, unless a button was already pressed.
     */
    private class PhoneStateChangedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {    
        	if (mTelephonyManager != null) {
        		setAnwserEnabled(TelephonyManager.CALL_STATE_OFFHOOK != mTelephonyManager.getCallState());
            	sendMessage(voip_incall_update_buttons);
        	}
        }
    }
    
    /**
     * No-op until the service is bound; a RemoteException is logged.
     */
    private void inCallRingtoneOff() {
    	if (mService != null) {
    		try {
    			mService.ringtone_stop();
    		}
    		catch(RemoteException aTx) {
    	    	MarketLog.e(TAG, "RejectListener ringtone_stop Failed", aTx);
    	    }
    	}
    }
    
    /**
     * finish() runs whether or not the reject call succeeded.
     */
    private void inCallRejectCall() {
    	try {
    		if (mCallInfo != null) {
    			mService.rejectcall(mCallInfo.getCallId());
    		}
    	}    	
    	catch (Exception ignored) {
    		MarketLog.e(TAG, "inCallRejectCall failed: " + ignored.toString());
    	}
    	
    	finish();
    }

    /**
     * The call status screen is started before answercall is made. The displayed name, which may
     * be a contact name or the bare number, is passed as the call-to name.
     */
    private void inCallAnswer() {
    	switchToVoipCall(0);
    	
    	try {
    		if (mCallInfo != null) {
    			String callToName = null;
    			if(mDisplayNameView != null) {
    				callToName = mDisplayNameView.getText().toString();
    			}
    			mService.answercall(mCallInfo.getCallId(), callToName, 0, 0);
    		}
    	}    	
    	catch (Exception ignored) {
    		MarketLog.e(TAG, "inCallAnswer failed: " + ignored.toString());
    	}
    	
    	finish();
    }
    
    /**
     * Same flow as the voice answer, but it passes hasVideo 1 to the status screen and 500 and 1
     * to answercall instead of 0 and 0.
     */
    private void inCallAnswerVideo() {
    	switchToVoipCall(1);
    	
    	try {
    		if (mCallInfo != null) {		
    			String callToName = null;
    			if(mDisplayNameView != null) {
    				callToName = mDisplayNameView.getText().toString();
    			}
    			mService.answercall(mCallInfo.getCallId(), callToName, 500, 1);
    		}
    	}    	
    	catch (Exception ignored) {
    		MarketLog.e(TAG, "inCallAnswer failed: " + ignored.toString());
    	}
    	
    	finish();
    }
    
    /**
     * Called from onDestroy; any failure is logged and the method still calls finish().
     */
    private void inCallReleaseWakeLock() {
    	try {
    		mService.releaseWakeLock();
    	}    	
    	catch (Exception ignored) {
    		MarketLog.e(TAG, "inCallReleaseWakeLock failed: " + ignored.toString());
    	}
    	
    	finish();
    }
   
    /**
     * After a press both buttons are disabled. Otherwise only the answer button follows the
     * cellular state; the video button is not touched here, and its click handler checks
     * isAnwserEnabled instead.
     */
    private void updateControlsButtons() {
    	if(isProcessed()) {
    		if(mAnswerButton != null) {
    			mAnswerButton.setEnabled(false);
    		}
    		
    		if(mRejectButton != null) {
    			mRejectButton.setEnabled(false);
    		}
    	}
    	else if(mAnswerButton != null) {
    		mAnswerButton.setEnabled(isAnwserEnabled());
    	}
    }
    
    private void syncCallInfo() {
    }
    
    /**
     * hasVideo (0 or 1) passes to the status screen as an extra. The new activity runs in a new
     * task and is left out of recents.
     */
    private void switchToVoipCall(int hasVideo) {
    	if (mCallInfo != null) {
    		//launch the call activity
    		Intent newIntent = new Intent(this, VoipCallStatusActivity.class);  
    		
    		newIntent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER", mCallInfo.getPartnerContact());
    		newIntent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NAME", mCallInfo.getPartnerName());
    		newIntent.putExtra("com.belbefen.android.extra.EXTRA_VOIP_HAS_VIDEO", hasVideo);
    		
    		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  

    		startActivity(newIntent); 
    	}
    }
    @Override
    public void onPause() {
        super.onPause();
        
        StatService.onPause(this);
    }
    @Override
    public void onDestroy() {
    	// Teardown order: ringtone off, receivers unregistered, wake lock released, callback
    	// unregistered while mService is still set, service unbound, then window flags cleared.
    	super.onDestroy();
    	MarketLog.w(TAG, "onDestroy is starting...");
    	inCallRingtoneOff();
    	
    	if(mTelephonyManager != null) {
    		mTelephonyManager = null;
    	}
    	
    	// The receivers stay null when onCreate finished early, so these checks skip unregistering
    	// receivers that were never registered.
    	if(mPhoneStateChangedReceiver != null) {
    		unregisterReceiver(mPhoneStateChangedReceiver);
    		mPhoneStateChangedReceiver = null;
    	}
    	
 		if(mBatInfoReceiver != null) {
 			unregisterReceiver(mBatInfoReceiver);
 			mBatInfoReceiver = null;
 		}
 		
    	inCallReleaseWakeLock();
    	unregisterCallback();
        unBindSipService(getApplicationContext());
    	try {
			// Errors while clearing window flags are ignored, so the final log and root-view
			// cleanup still run.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}
		catch(Exception ign) {
		}                
		
    	MarketLog.i(TAG, "onDestroy: finished...");
    	
        leakCleanUpRootView() ;
    }
    
    /**
     * Reacts only to ACTION_SCREEN_OFF and posts ringtone-off, so pressing power silences the ring
     * without answering or rejecting.
     */
    private class BatInfoReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {  
        	String action = intent.getAction();
        	if(Intent.ACTION_SCREEN_OFF.equals(action)){
        		sendMessage(voip_incall_ringtone_off);              
        	}             
        }
    }
    
    /**
     * Set by the first button press and never reset in this class. updateControlsButtons reads it
     * to disable both buttons.
     */
    boolean   m_processed = false;
    protected boolean isProcessed() {
    	return m_processed;
    }
    protected void setProcessed(boolean processed){
    	m_processed = processed;
    }
}
