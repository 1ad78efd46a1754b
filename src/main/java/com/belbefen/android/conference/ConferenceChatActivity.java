/*
 * Runs one conference group's screen: a two-page pager with a home page (conference numbers,
 * member list, host-only mute, deaf, lock and delete controls) and a message page (a cursor-backed
 * chat list plus text, image and file sending), under a bottom bar that starts, joins or ends a
 * conference call through the bound ServicePJSIP. Service callbacks arrive off the main thread and
 * are turned into what-codes posted to mUIHandler, which is where call status, audio controls and
 * member notices are changed on screen. Content observers on the conference, member and chat
 * tables reload the member adapter or the chat cursor when rows change. Outgoing messages are
 * first saved locally under a time-based local id, then their row state is updated as the upload
 * and group-send replies come back. onCreate finishes the activity unless the intent carries a
 * group id whose conference row exists; the binding, receivers and observers it sets up are
 * released in onDestroy.
 */
package com.belbefen.android.conference;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.sip.service.EasiioMessage;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;
import com.lanvazo.android.sip.service.ServicePJSIP;
import com.lanvazo.android.utils.media.AudioState;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.CallControlAPI;
import com.belbefen.android.api.CallControlAPI.OnMakeCallWithAllphoneCompleteListener;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.api.ConferenceNewAPI.OnAddConferenceMemberListener;
import com.belbefen.android.api.ConferenceNewAPI.OnConferenceGetProvisionListener;
import com.belbefen.android.api.ConferenceNewAPI.OnDeleteConferenceListener;
import com.belbefen.android.api.ConferenceNewAPI.OnDeleteConferenceWithTokenListener;
import com.belbefen.android.api.ConferenceNewAPI.OnGetConfDetailWithTokenListener;
import com.belbefen.android.api.ConferenceNewAPI.OnSendGroupMessageResponseListener;
import com.belbefen.android.api.ConferenceNewAPI.OnUpdateConferenceListener;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
import com.belbefen.android.conference.ConferenceChatAdapter.OnConferenceItemClickListener;
import com.belbefen.android.conference.ConferenceChatAdapter.OnConferenceItemLongClickListener;
import com.belbefen.android.conference.ConferenceChatAdapter.OnHeadImageClickListener;
import com.belbefen.android.conference.ConferenceMemberAdapter.OnClickPhotoViewListener;
import com.belbefen.android.conference.DoActionForConferenceOrMemberTask.OnCompleteDoActionListener;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.messages.MessageAttachment;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileSelectorActivity;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.messages.MessageFileViewActivity;
import com.belbefen.android.messages.MessageImageViewActivity;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.messages.StartToSendAttachTask;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.DialogUtils.OnClickCancelButtonListener;
import com.belbefen.android.utils.DialogUtils.OnClickConfirmButtonListener;
import com.belbefen.android.utils.EasiioAnimation;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.ProximityUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.utils.widgets.ScreenLockerLayout;
import com.belbefen.android.voip.VoipUtils;
import com.belbefen.android.whatsup.WhatsUpPushActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConferenceChatActivity extends EasiioActivity implements OnClickPhotoViewListener, OnSeekBarChangeListener{
	private static final String TAG = "[EASIIO]ConfercenceChatActivity";
	private static final String EASIIO_CALL_WAKE_LOCK = "Easiio Conference Call";
	private static final int SCREEN_HOME = 0;
	private static final int SCREEN_MESSAGE = 1;
	/**
	 * Page size for the chat list: the first load asks for 30 rows and each scroll to the top asks
	 * for the current count plus 30; getGroupChatContentCursor never asks for fewer than this.
	 */
	private static final int MAX_QUERY_COUNT_IN_DB = 30;
	/**
	 * Milliseconds to hold a cursor for older messages before handing it to the list, so the
	 * loading header is visible while the page is fetched.
	 */
	private static final int LOADING_DELAY_LENGTH = 500;
	/**
	 * Request codes that onActivityResult matches; the crop code comes back from the crop intent
	 * started by startImageAction.
	 */
	private static final int REQUEST_CODE_OF_ADD_IMAGE = 1900;
	private static final int REQUEST_CODE_OF_TAKE_PHOTO = 1901;
	private static final int REQUEST_CODE_OF_SEND_FILES = 1902;
	private static final int REQUEST_CODE_OF_CUT_IMAGE = 1903;
	/**
	 * Held only between a successful call start (acquireResources) and releaseResources; null
	 * otherwise.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Created by acquireResources after a call starts and destroyed by releaseResources, so it is
	 * null while no call is up.
	 */
	private ProximityUtils proximity;
	
	/**
	 * Microphone level sent to the service on mute changes and by the seek bar; its range is 0 to
	 * 20 because buildLayout sets that seek bar maximum.
	 */
	private int mMicLevelValue = 8;
	
	/**
	 * Static, so it is replaced each time onCreate builds a new screen; setNotifyView uses it to
	 * load a sender photo.
	 */
	public static ImageLoader mImageLoader;
	private UserInfo mUserInfo;
	private long mUserId;
	private String mGroupUUID = null;
	
	/**
	 * True once the service reports an early, connecting or confirmed state, false after
	 * disconnected or finishConference; the dial button hangs up instead of dialing while it is
	 * true, and onNewIntent reloads nothing while it is true.
	 */
	private boolean mIsInConference = false;
	private ConferenceBean mConferenceBean;
	private List<ConferenceMember> mConferenceMemberList;
	private ViewPager mViewPager;
	private PopupWindow mPopupWindow;
	private AudioState mAudioState = null;
	private AnimationDrawable mAnimationDrawable;
	/**
	 * Width of a 300dp centred box and its left edge, both computed in onCreate from the display
	 * width.
	 */
	private int mNotifyWidth = 0;
	private int mNotifyLeft = 0;
	/**
	 * Set from the intent action; a true join flag makes initView post a join, a true create flag
	 * makes it dial as soon as the view is built.
	 */
	private boolean mIsJoinConference = false;
	private boolean mIsCreateConference = false;
	/**
	 * Cleared before the provision or detail request and set when its reply arrives, so cancelling
	 * the progress dialog cancels the queued requests only while no reply has come.
	 */
	private boolean mHasGetDetailResponse = false;
	
	private MessagesCountersObserver mMessagesCountersObserver;
	private ConferenceAndMembersChangeObserver mConferenceAndMembersChangeObserver;
	private NetworkChangeBroadcast mNetworkChangeBroadcast;
	
	private ListView mMessageListView;
	private ListView mMemberListView;
	private Cursor mChatCursor;
	private ConferenceMemberAdapter mConferenceMemberAdapter;
	private ConferenceChatAdapter mConferenceChatAdapter;
	
	//title	
	private TextView mConferenceNameView;
	private TextView mGroupStatusView;
	private ImageButton mBackButton;
	private ImageButton mGroupButton;
	
	//bottom bar
	private ImageButton mDialButton;
	private ImageButton mEndCallButton;
	private ImageButton mMuteButton;
	private ImageButton mSpeakerButton;
	private ImageView mStartConferenceAniamtionView;
	private ImageButton mMessageButton;
	private ImageButton mHomeButton;
	private LinearLayout mVoipMuteLayout;
	private Button mVoipMuteButton;
	private SeekBar mVoipMuteSeekBar;
	
	//home
	private TextView mConferenceNumberView;
	private TextView mHostAccessView;
	private TextView mGuestAccessView;
	
	//manager
	private ImageView mButtonConfMuteAll;
	private ImageView mButtonConfDeafAll;
	private ImageView mButtonConfLock;
	private ImageView mButtonConfDelete;
	
	//message
	private View mLoadingProgressView;
	private TextView mLoadingTextView;
	private ImageButton mSendButton;
	private EditText mInputEdit;
	private ImageButton mAddButton;
	private View mAddImageButton;
	private View mAddTakePhotoButton;
	private View mAddFileButton;
	private LinearLayout mMessageAddLayout;
	
	//notify content
	private View mNotifyLayout;
	private View mNotifyContentLayout;
	private TextView mNotifyTextView;
	private ImageView mNotifyPhotoView;
	private TextView mNotifyNameView;
	private TextView mNotifyContentView;
	
	//screen locker
	private ScreenLockerLayout screenLocker;
	
	private Dialog mProcessDialog;
	/**
	 * Guards the phone invite: set by the dialog cancel, it makes a later API reply skip the toast
	 * and the member add.
	 */
	private boolean mHasResponse;
	private Toast mToast;
	/**
	 * Built on the main thread as a field, so handleMessage runs there even though startQuery
	 * posts from a worker thread; it swaps in the new chat cursor and keeps the row the user was
	 * looking at in place.
	 */
	private Handler mLimitQueryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Cursor newCursor = (Cursor) msg.obj;
			if (mConferenceChatAdapter != null 
					&& newCursor != null 
					&& newCursor.isClosed() == false) {
				// The position must be worked out before changeCursor, because
				// getPositionInNewCursor reads the old adapter count. Example: old count 30, new
				// cursor 60, one header, first visible 5 gives 60-30+5-1 = 34, and selection goes
				// to 34+1 with the old pixel offset, so the same message stays on screen after 30
				// older rows are added above it.
				int oldChildHeaderViewCount = mMessageListView.getHeaderViewsCount();
				int currentPos = getPositionInNewCursor(
						newCursor.getCount(), oldChildHeaderViewCount);
				int offsetY = getOffsetY(newCursor, currentPos);
				
				mConferenceChatAdapter.changeCursor(newCursor);
				
				mMessageListView.setSelectionFromTop(
						currentPos + oldChildHeaderViewCount, offsetY);

				// When the list now holds every stored row for this group, the header stops
				// spinning and says everything is loaded.
				if (mConferenceChatAdapter.getCount() >= ConferenceDAO.getConferneceChatContentCount(
						ConferenceChatActivity.this, mUserId, mGroupUUID)) {
					mLoadingTextView.setText(R.string.all_messages_content_loaded);
					mLoadingProgressView.setVisibility(View.GONE);
				}
			}
        }
    };
    
    /**
     * Dispatches a tap by chat_type: type 0 opens the file viewer only when its text is in the
     * shared-server-file format, type 2 opens the image viewer by attachment name, type 17 opens
     * the push screen by row id, type 3 opens the file viewer; any other type does nothing and any
     * exception is printed and dropped.
     */
    private OnConferenceItemClickListener mOnItemClickListener = new OnConferenceItemClickListener() {
    	
    	@Override
    	public void onItemClick(View view, int position) {
    		
    		if (mConferenceChatAdapter == null) {
    			MarketLog.e(TAG, "mOnItemClickListener mMessagesAdapter = null");
    			return;
    		}
    		
    		try {
    			Cursor cursor = (Cursor)mConferenceChatAdapter.getItem(position);
    			if (cursor != null) {
    				ConferenceChatBean bean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
					
					if (bean == null) {
						MarketLog.e(TAG, "show click bean is null.");
						return;
					}
					
					if (bean.chat_type == 0) {
						if (MessageFileUtils.isShareServerFileContent(bean.chat_content)) {//打开服务器分享文件
    						Intent intent = new Intent(ConferenceChatActivity.this, MessageFileViewActivity.class);
    						intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE", 1);
    						intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID", bean._id);
    						startActivity(intent);
    					}
					} else if (bean.chat_type == 2) {
						Intent intent = new Intent(ConferenceChatActivity.this, MessageImageViewActivity.class);
						intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME", bean.chat_attachment);
						startActivity(intent);
					} else if (bean.chat_type == 17) {
						Intent intent = new Intent(ConferenceChatActivity.this, WhatsUpPushActivity.class);
						intent.putExtra("com.belbefen.android.extra.EXTRA_PUSH_MESSAGE_ID", bean._id);
						startActivity(intent);
					} else if (bean.chat_type == 3) {//服务器分享文件
						Intent intent = new Intent(ConferenceChatActivity.this, MessageFileViewActivity.class);
						intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE", 1);
						intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID", bean._id);
						startActivity(intent);
					}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
    
    /**
     * Passes the tapped row's cursor to showLongClickDialog, which builds the options for that
     * row.
     */
    private OnConferenceItemLongClickListener mOnItemLongClickListener = new OnConferenceItemLongClickListener() {
		
		@Override
		public void onItemLongClick(View view, int position) {
			
			if (mConferenceChatAdapter == null) {
    			MarketLog.e(TAG, "onItemLongClickListener mGroupChatAdapter = null");
    		}
			
			try {
				Cursor cursor = (Cursor) mConferenceChatAdapter.getItem(position);
				
				showLongClickDialog(cursor);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens the contact screen for the message sender's id; rows without a sender id are only
	 * logged.
	 */
	private OnHeadImageClickListener mOnHeadImageClickListener = new OnHeadImageClickListener() {
		
		@Override
		public void onHeadImageClick(View view, int position) {
			if (mConferenceChatAdapter == null) {
				MarketLog.e(TAG, "mOnHeadImageClickListener mConferenceChatAdapter = null");
			} else {
				try {
					Cursor cursor = (Cursor) mConferenceChatAdapter.getItem(position);
					if (cursor != null) {
						ConferenceChatBean bean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
						if (bean != null && !TextUtils.isEmpty(bean.easiio_id)) {
							ContactsUtils.startContactInfoActivity(ConferenceChatActivity.this, bean.easiio_id, 1);
						} else {
							MarketLog.e(TAG, "mOnHeadImageClickListener easiio_id is null");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	//conference start
	private static final int conference_update_controls = 0;
	private static final int conference_update_status = 1;
	private static final int conference_update_audio = 2;
	private static final int conference_on_finish = 3;
	private static final int conference_update_duration = 4;
	private static final int conference_on_messaging = 5;
	private static final int conference_start_conference = 6;
	private static final int conference_join_conference = 7;
	private static final int conference_make_call_result = 8;
	private static final int conference_hide_notify = 9;
	private static final int conference_show_notify = 10;
	private static final int conference_update_notify = 11;
	private static final int conference_lock_screen = 12;
	private static final int conference_unlock_screen = 13;

	//PJSIP conference call state
	public static final int ROUTE_INTERNAL = 0;
	public static final int ROUTE_SPEAKER = 1;
	public static final int ROUTE_BLUETOOTH = 2;
	public static final int ROUTE_BLUETOOTH_INTERNAL = 3;
	
	private TelephonyManager mTelephonyManager = null;
    private PhoneStateChangedReceiver mPhoneStateChangedReceiver = null;
    private int mAudioRoute;
    /**
     * Created on the main thread at construction, so every post to it, including those from
     * service callback threads, is handled on the main thread.
     */
    private final UIUpdateHandler mUIHandler = new UIUpdateHandler();
    /**
     * Moment the call reached confirmed; updateCallDuration subtracts it from the current time for
     * the on-screen timer.
     */
    private long mAcceptTime = 0;
    private IServicePJSIP mService = null;
    /**
     * Once bound, registers the callback, asks for the audio state and refreshes the controls; the
     * registerCallback call in onCreate runs before this connection completes and does nothing
     * then because mService is still null.
     */
    private ServiceConnection m_serviceConn = new ServiceConnection() {

        /*
         * (non-Javadoc)
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MarketLog.w(TAG, "onServiceConnected is starting...");

            mService = IServicePJSIP.Stub.asInterface(service);
            if (mService == null) {
                MarketLog.e(TAG, "onServiceConnected(): Failed to get IServicePJSIP");
            } else {
                registerCallback();

				//update controls widgets state
                updateAudio();
				sendMessage(conference_update_controls);
                
				MarketLog.w(TAG, "onServiceConnected finished");
			}
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MarketLog.i(TAG, "onServiceDisconnected is starting...");
            // After a disconnect every service call is skipped by the mService null checks until a
            // new connection arrives.
            mService = null;
        }

    };

    //conference callback
    private final IServicePJSIPCallback m_callback = new IServicePJSIPCallback.Stub() {

        @Override
        public void on_notify_new_message(EasiioMessage msg)
                throws RemoteException {
        	
        	// The sender id is filled from remote_contact when the JSON lacks it; a body that does
        	// not parse posts a null object, which the handler ignores.
        	if (msg != null) {
        		MessageJSONBean json = MessageJSONUtils.readMessageJSON(msg.message_body);
        		if (json != null) {
        			if (TextUtils.isEmpty(json.from_user_id)) {
        				json.from_user_id = msg.remote_contact;
        			}
        		}
        		sendMessage(conference_update_notify, json);
        	}
        }

        @Override
        public void on_nofity_conference_state(int callId,
                String callstate, String callInfo) throws RemoteException {
        	// If no conference call info can be read, the call is treated as over: hang up (on the
        	// main thread, since it changes views) and finish. State changes are forwarded only for
        	// the current conference call id.
        	CallInfo call_info = getConferenceCallInfo();
            if (call_info == null) {
            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			hangupConferenceCall();
            		}
            	});
            	sendMessage(conference_on_finish);
            } else if (callId == call_info.getCallId()) {
            		sendMessage(conference_update_status, callstate);
            }
        }
        
        @Override
        public void on_audio_route_changed(AudioState audioState)
                throws RemoteException {
        	// The handler stores this as mAudioState and then recomputes the speaker and mute
        	// buttons.
        	sendMessage(conference_update_audio, audioState);
        }
        
        @Override
        public void on_update_call_control() throws RemoteException {
        }

        @Override
        public void on_hold_call()
                throws RemoteException {

        }

        @Override
        public void on_unhold_call()
                throws RemoteException {
        }

        @Override
        public void on_notify_call_state(int callId,
                String callstate, String callInfo) throws RemoteException {
            
        }

        @Override
        public void on_update_orientation(int newOrientation)
                throws RemoteException {
        }

        @Override
        public void on_update_call_info() throws RemoteException {
        }
        
    };

    /**
     * BIND_AUTO_CREATE starts the service if needed; the result is only logged by onCreate, and
     * with no connection mService stays null so the call controls stay disabled.
     */
    private boolean bindSipService(Context context) {
        boolean isBindSuc = false;
        Intent it = new Intent(context, ServicePJSIP.class);
        isBindSuc = context.bindService(it, m_serviceConn, Context.BIND_AUTO_CREATE);
        if (isBindSuc) {
            MarketLog.w(TAG, "ServicePJSIP was binded successfuly");
            isBindSuc = true;
        } else {
            MarketLog.e(TAG, "Failed to bind ServicePJSIP");
        }
        return isBindSuc;
    }
    

    /**
     * m_serviceConn is set to null in finally, so a second call skips unbindService; unbind errors
     * are only logged.
     */
    private void unBindSipService(Context context) {
        MarketLog.i(TAG, "unBindSipServiceRoutine():start... Valid context:"
                + (context != null) + " valid service:" + (m_serviceConn != null));

        if (context != null) {
            try {
                if (m_serviceConn != null) {
                    context.unbindService(m_serviceConn);
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "unBindSipServiceRoutine():unbindService:error:" + t.toString());
            } finally {
                m_serviceConn = null;
            }
        }

        MarketLog.i(TAG, "unBindSipService finished");
    }

    /**
     * The callback is keyed by its hash code, and unregisterCallback uses the same key, so both
     * must use this same m_callback object; both do nothing while mService is null.
     */
    private void registerCallback() {
        if (mService != null) {
            try {
                mService.registerCallback(m_callback.hashCode(), m_callback);
            } catch (Throwable t) {
                MarketLog.e(TAG, "registerCallback(): Failed to register calback: RemoteException", t);
            }
        }
    }
    
    private void unregisterCallback() {
        if (mService != null) {
            try {
            	mService.unregisterCallback(m_callback.hashCode());
            } catch (Throwable t) {
            	MarketLog.e(TAG, "unregisterCallback(): Failed to unregister calback: RemoteException", t);
            }
        }
    }

	/**
	 * Leaving goes through a confirmation: confirm hangs up and finishes; the null cancel listener
	 * leaves the screen open.
	 */
	private void exitConference() {
		DialogUtils.showEasiioAlertDialog(
				this, R.string.end_conference_title, R.string.end_conference_message, 
				new OnClickConfirmButtonListener() {

				@Override
				public void onClick() {
					hangupConferenceCall();
					finish();
				}
		}, null);
	}

	/**
	 * Asks the server for the online member list and, when it answers, syncs the stored conference
	 * and member rows with that list; the detail callback is ignored here.
	 */
	private void updateConfMember() {
		ConferenceNewAPI.getConferenceOnlineMemberWithToken(this, 
				mGroupUUID, mConferenceBean.server_conf_name, 
				new OnGetConfDetailWithTokenListener() {
			
			@Override
			public void onGetConfOnlineMember(List<String> list) {
				ConferenceNewAPI.syncConferenceInfoAndMember(
						ConferenceChatActivity.this, 
						false, 
						false, 
						mGroupUUID, list, null);
			}
			
			@Override
			public void onGetConfDetailWithToken(int responseCode) {
				
			}
		});
	}
	
	/**
	 * A non-zero detail response code resets the stored member states for this group.
	 */
	private void updateConfMemberState() {
		ConferenceNewAPI.getConferenceDetailWithToken(this, 
				mGroupUUID, mConferenceBean.server_conf_name, 
				new OnGetConfDetailWithTokenListener() {
			
			@Override
			public void onGetConfOnlineMember(List<String> list) {
			}
			
			@Override
			public void onGetConfDetailWithToken(int responseCode) {
				if (responseCode != 0) {
					ConferenceDAO.initConfMemberState(ConferenceChatActivity.this, mUserId, mGroupUUID);
				}
			}
		});
	}
	
	/**
	 * Compares the text form of the current user id with host_user_id. Example: user 42 and host
	 * "42" give true; a null bean or empty host gives false.
	 */
	private boolean isHostUserId() {
		return (mConferenceBean != null 
				&& !TextUtils.isEmpty(mConferenceBean.host_user_id) 
				&& String.valueOf(mUserId).equals(mConferenceBean.host_user_id));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Order matters below: buildLayout finds the bar views that initView uses, initView
		// creates the adapters that the observers refresh, and the service is bound only after the
		// views exist so the first control refresh has something to update.
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.conference_chat_layout);
        
        WindowManager wManager = this.getWindowManager();
		Display display = wManager.getDefaultDisplay();
		int width = display.getWidth();
		// Example: a 1080px display where 300dp is 900px gives a left edge of (1080-900)/2 = 90.
		mNotifyWidth =  DensityUtils.dp_px(300);
		mNotifyLeft = (width - mNotifyWidth)/2;
   		Intent intent = getIntent();
   		if (intent == null) {
   			MarketLog.e(TAG, "intent is null, finish...");
   			finish();
   		} else {
   			mUserId = EasiioProviderHelper.getCurrentUserId(this);
   			mUserInfo = UserInfoDAO.getUserInfo(this);
   			
   			// Any other action leaves both flags false, so initView shows the conference without
   			// dialing or joining.
   			if (!TextUtils.isEmpty(intent.getAction())) {
   				if (intent.getAction().equals("com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE")) {
   					MarketLog.d(TAG, "onCreate join conference");
   					mIsJoinConference = true;
   				} else if (intent.getAction().equals("com.belbefen.android.action.ACTION_CREATE_CONFERENCE")) {
   					MarketLog.d(TAG, "onCreate create conference");
   					mIsCreateConference = true;
   				}
   			}
   			
   			mGroupUUID = intent.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
   			if (TextUtils.isEmpty(mGroupUUID)) {
   				MarketLog.e(TAG, "group id is null, finish...");
   				finish();
   			} else {
   				mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(this, mGroupUUID);
   				if (mConferenceBean == null) {
   					MarketLog.e(TAG, "mConferenceBean is null, finish...");
   					finish();
   				} else {
   					mConferenceMemberList = ConferenceDAO.getConferenceMemberList(this, mConferenceBean);
   					
   					mImageLoader = new ImageLoader(this, 3);
   					
   					buildLayout();
   					initView();
   					initConferenceCall();
   					
   					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   					setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
   					
   					// Binds through the application context, and onDestroy unbinds through that
   					// same context; a failed bind is logged but the screen keeps running.
   					if (!bindSipService(getApplicationContext())) {
		                MarketLog.e(TAG, "onCreate(): Bind failed; FINISH");
		            }
   					
   					registerCallback();
   					
   					mNetworkChangeBroadcast = new NetworkChangeBroadcast();
   					IntentFilter filter = new IntentFilter("com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED");
   					registerReceiver(mNetworkChangeBroadcast, filter);
   					
   					mConferenceAndMembersChangeObserver = new ConferenceAndMembersChangeObserver();
   					// One observer watches both the conference table and the member table,
   					// including their child URIs.
   					getContentResolver().registerContentObserver(
   							UriHelper.getUri("comference_tab"), true, mConferenceAndMembersChangeObserver);
   					getContentResolver().registerContentObserver(
   							UriHelper.getUri("conference_member_tab"), true, mConferenceAndMembersChangeObserver);
   					
   					mMessagesCountersObserver = new MessagesCountersObserver();
   					//会议消息数据的更新(括 接收或发送)
   					getContentResolver().registerContentObserver(
   							UriHelper.getUri("conference_chats_tab"), true, mMessagesCountersObserver);
   					//单条会议消息数据状态的更新(消息重发功能)
   					getContentResolver().registerContentObserver(
   							UriHelper.getUri("conference_chats_tab", mUserId), false, mMessagesCountersObserver);
   					
   					// These flags let the screen show over the lock screen and keep it on for the
   					// call.
   					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
   					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
   				}
   			}
   		}
    }
   
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Hangs up first; the finish message it posts is handled later on the main queue, so the
    	// check below still sees mIsInConference from before the hangup, and a live call means the
    	// new intent's group is not loaded.
    	hangupConferenceCall();
    	
    	if (!mIsInConference) {
    		if (intent == null) {
	   			MarketLog.e(TAG, "intent is null, finish...");
	   			finish();
	   		} else {
	   			mUserId = EasiioProviderHelper.getCurrentUserId(this);
	   			
	   			if (!TextUtils.isEmpty(intent.getAction())) {
	   				
	   				if (intent.getAction().equals("com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE")) {
	   					MarketLog.d(TAG, "onCreate join conference");
	   					mIsJoinConference = true;
	   				} else if (intent.getAction().equals("com.belbefen.android.action.ACTION_CREATE_CONFERENCE")) {
	   					MarketLog.d(TAG, "onCreate create conference");
	   					mIsCreateConference = true;
	   				}
   				}
	   			
	   			mGroupUUID = intent.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
	   			if (TextUtils.isEmpty(mGroupUUID)) {
	   				MarketLog.e(TAG, "group id is null, finish...");
	   				finish();
	   			} else {
	   				mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(this, mGroupUUID);
	   				if (mConferenceBean == null) {
	   					MarketLog.e(TAG, "mConferenceBean is null, finish...");
	   					finish();
	   				} else {
	   					mConferenceMemberList = ConferenceDAO.getConferenceMemberList(this, mConferenceBean);
	   					initView();
	   				}
	   			}
	   		}
    	}
    }
   
    @Override
    public void onResume() {
    	super.onResume();
    	StatService.onResume(this);
    	// Each resume clears the conference and message notifications and marks this group's chats
    	// read.
    	MessagesNotification.cancelMissedConferenceNotification(this);
    	MessagesNotification.cancelMessageNotification(this);
    	ConferenceDAO.updateReadChats(this, mUserId, mGroupUUID);
    	
    	registerCallback();
    	
    	if (mPopupWindow != null) {
    		mPopupWindow=null;
    	}
		
    	// The popup is rebuilt on every resume, so its listeners always refer to the current
    	// mGroupUUID.
    	initPopupWindow();
    	
    	updateConfMember();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
    
    @Override
    public void onDestroy() {
    	// Observers and receivers are unregistered inside try blocks, since an unregistered or
    	// already removed one throws; each field is nulled after a successful unregister.
    	super.onDestroy(); 
    	MessagesNotification.cancelMissedConferenceNotification(this);
    	MessagesNotification.cancelMessageNotification(this);
    	ConferenceDAO.updateReadChats(this, mUserId, mGroupUUID);
    	
    	if (mMessagesCountersObserver != null) {
    		try {
    			getContentResolver().unregisterContentObserver(mMessagesCountersObserver);
        		mMessagesCountersObserver = null;
    		} catch (Exception e) {
    		}
    	}
    	
    	if (mConferenceAndMembersChangeObserver != null) {
    		try {
    			getContentResolver().unregisterContentObserver(mConferenceAndMembersChangeObserver);
    			mConferenceAndMembersChangeObserver = null;
    		} catch (Exception e) {
    		}
    	}
    	
    	if (mNetworkChangeBroadcast != null) {
    		try {
    			unregisterReceiver(mNetworkChangeBroadcast);
    			mNetworkChangeBroadcast = null;
    		} catch (Exception e) {
    		}
		}
    	
    	if (mTelephonyManager != null) {
			mTelephonyManager = null;
		}
    	
    	if (mPhoneStateChangedReceiver != null) {
    		try {
    			unregisterReceiver(mPhoneStateChangedReceiver);
    			mPhoneStateChangedReceiver = null;
    		} catch (Exception e) {
    		}
		}
    	
    	if (mConferenceMemberAdapter != null) {
    		mConferenceMemberAdapter = null;
		}
    	
    	if (mConferenceChatAdapter != null) {
    		mConferenceChatAdapter.clearCacheImage();
    		// Detaches the chat cursor from the adapter before the adapter reference is dropped.
    		mConferenceChatAdapter.changeCursor(null);
    		mConferenceChatAdapter = null;
		}
    	
    	releaseResources();
    	
    	// The callback is unregistered before the unbind, because unregistering needs mService and
    	// the binding still alive.
    	unregisterCallback();
        unBindSipService(getApplicationContext());
        
        try {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} catch (Exception e) {
			
		}
        leakCleanUpRootView();
    }
    
	/**
	 * Builds the host menu with edit, SMS invite, email invite and phone invite; each action
	 * closes the popup before acting.
	 */
	private void initPopupWindow() {
         //得到contentView
	   	 View contentView = LayoutInflater.from(this).inflate(R.layout.popup_of_conference_chat, null);
	   	 View editConference = contentView.findViewById(R.id.button_popup_edit_conference);
	   	 View inviteBySMS = contentView.findViewById(R.id.button_popup_invite_by_sms);
	   	 View inviteByEmail = contentView.findViewById(R.id.button_popup_invite_by_email);
	   	 View inviteByPhoneNumber = contentView.findViewById(R.id.button_popup_invite_by_phone_number);
	   	 editConference.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					MarketLog.i(TAG, "User click edit conference button.");
					Intent intent = new Intent(ConferenceChatActivity.this, CreateNewConferenceActivity.class);
					intent.putExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE", true);
					intent.putExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID", mGroupUUID);
					startActivity(intent);
				}
			});
	   	 inviteBySMS.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					MarketLog.i(TAG, "User click invite by sms button.");
					showSmsDialog();
				}
			});
	   	 inviteByEmail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					MarketLog.i(TAG, "User click invite by email button.");
					showEmailDialog();
				}
			});
	   	 inviteByPhoneNumber.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					MarketLog.i(TAG, "User click invite by phonenumber button.");
					showDilalpad();
				}
			});
         mPopupWindow = new PopupWindow(contentView,
               LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
         // A background drawable is set together with outside touch so that touching outside the
         // popup closes it.
         mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
         mPopupWindow.setOutsideTouchable(true);
         mPopupWindow.setFocusable(true);
	}
    
    private void buildLayout() {
    	mBackButton = (ImageButton)findViewById(R.id.button_back);
    	mBackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// mVoipMuteLayout is looked up further down in this method; that works because
				// these listeners only run on a click after buildLayout has finished.
				mVoipMuteLayout.setVisibility(View.GONE);
				exitConference();
			}
		});
    	
    	mGroupButton = (ImageButton)findViewById(R.id.button_group_info);
    	mGroupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MarketLog.d(TAG, "User click group button.");
				mVoipMuteLayout.setVisibility(View.GONE);
				if (mPopupWindow != null) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(view);
					}
			     }
			}
		});
    	mMessageButton = (ImageButton)findViewById(R.id.button_conference_message);
    	mMessageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				if (mViewPager != null) {
					mViewPager.setCurrentItem(1);
				}
			}
		});
    	mHomeButton = (ImageButton)findViewById(R.id.button_conference_home);
    	mHomeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				if (mViewPager != null) {
					mViewPager.setCurrentItem(0);
				}
			}
		});
    	mMuteButton = (ImageButton)findViewById(R.id.button_conference_mute);
    	// Mute and speaker start disabled; updateConferenceControl enables them only when the
    	// service reports a live conference call.
    	mMuteButton.setEnabled(false);
    	mMuteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// This bar button only shows or hides the mute panel; the actual mute is sent by
				// mVoipMuteButton inside that panel.
				if(mVoipMuteLayout.getVisibility() == View.VISIBLE){
					mVoipMuteLayout.setVisibility(View.GONE);
				} else {
					mVoipMuteLayout.setVisibility(View.VISIBLE);
				}
			}
		});
    	mSpeakerButton = (ImageButton)findViewById(R.id.button_conference_speaker);
    	mSpeakerButton.setEnabled(false);
    	mSpeakerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MarketLog.i(TAG, "User click speaker button.");
				mVoipMuteLayout.setVisibility(View.GONE);
				changeSpeaker();
			}
		});
    	mStartConferenceAniamtionView = (ImageView)findViewById(R.id.button_conference_call_animation);
    	mStartConferenceAniamtionView.setEnabled(false);
    	mAnimationDrawable = (AnimationDrawable)mStartConferenceAniamtionView.getDrawable();
    	mDialButton = (ImageButton)findViewById(R.id.button_conference_call);
    	mDialButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MarketLog.i(TAG, "User click dial button.");
				onClickDialButton();
			}
		});
    	mEndCallButton = (ImageButton)findViewById(R.id.button_conference_end_call);
    	mEndCallButton.setVisibility(View.GONE);
    	mEndCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MarketLog.i(TAG, "User click end call button.");
				hangupConferenceCall();
			}
		});
    	
    	//add voip mute layout
    	mVoipMuteLayout = (LinearLayout)findViewById(R.id.voip_mute_call_layout);
    	mVoipMuteButton = (Button)findViewById(R.id.mute_button);
    	mVoipMuteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				changeMute();
			}
		});
    	mVoipMuteSeekBar = (SeekBar)findViewById(R.id.mic_seekbar);
    	mVoipMuteLayout.setVisibility(View.GONE);
    	// setProgress runs before the listener is attached, so the starting level is not pushed to
    	// the service here.
    	mVoipMuteSeekBar.setMax(20);
    	mVoipMuteSeekBar.setProgress(mMicLevelValue);
    	mVoipMuteSeekBar.setOnSeekBarChangeListener(this);
    	
    	mViewPager = (ViewPager)findViewById(R.id.conference_chat_view_pager);
    	
    	mNotifyLayout = findViewById(R.id.conference_notify_layout);
    	mNotifyLayout.setVisibility(View.GONE);
    	mNotifyTextView = (TextView)findViewById(R.id.popup_notify_text_view);
    	mNotifyPhotoView = (ImageView)findViewById(R.id.popup_notify_from_photo_img);
    	mNotifyNameView = (TextView)findViewById(R.id.popup_notify_from_name_view);
    	mNotifyContentView = (TextView)findViewById(R.id.popup_notify_from_content_view);
    	mNotifyContentLayout = findViewById(R.id.popup_notify_from_content_layout);
    	mNotifyContentLayout.setVisibility(View.GONE);
    	
    	screenLocker = (ScreenLockerLayout)findViewById(R.id.lockerOverlay);
    	// proximity is normally still null on first layout; acquireResources attaches the locker
    	// when a call starts.
    	if(proximity != null){
        	proximity.setLockerLayout(screenLocker);
        }
    }
    
    private void initView() {
    	// initView also runs from onNewIntent, so old pages are removed before both pages are
    	// inflated again.
    	mViewPager.removeAllViews();
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	//create home view layout
    	View homeView = inflater.inflate(R.layout.conference_home_layout, null);
    	mConferenceNameView = (TextView)homeView.findViewById(R.id.group_name_text_view);
    	mGroupStatusView = (TextView)homeView.findViewById(R.id.group_status_text_view);
    	mConferenceNumberView = (TextView)homeView.findViewById(R.id.group_conference_number_view);
    	mHostAccessView = (TextView)homeView.findViewById(R.id.host_access_view);
    	
    	mButtonConfMuteAll = (ImageView)homeView.findViewById(R.id.button_conference_mute);
    	mButtonConfDeafAll = (ImageView)homeView.findViewById(R.id.button_conference_deaf);
    	mButtonConfLock = (ImageView)homeView.findViewById(R.id.button_conference_lock);
    	mButtonConfDelete = (ImageView)homeView.findViewById(R.id.button_conference_delete);

    	mMemberListView = (ListView)homeView.findViewById(R.id.members_expandable_listview);
    	
    	// The host access line and the control buttons are shown only to the host user.
    	if (mConferenceBean != null) {
    		boolean isHostUser = isHostUserId();
    		homeView.findViewById(R.id.host_access_layout).setVisibility(isHostUser ? View.VISIBLE : View.GONE);
    		homeView.findViewById(R.id.control_button_layout).setVisibility(isHostUser ? View.VISIBLE : View.GONE);
    	}
    	
    	mGuestAccessView = (TextView)homeView.findViewById(R.id.guest_access_view);
    	
    	if (mConferenceBean != null) {
    		if (mIsJoinConference) {
        		MarketLog.d(TAG, "initView start to join conference");
        		mConferenceNumberView.setText(mConferenceBean.dialin_number);
            	mGuestAccessView.setText(mConferenceBean.guest_access);
        		
            	try {
					// A join is posted 2000 ms later through mUIHandler, where it runs
					// startToJoinConference; a create dials through onClickDialButton(2000), which
					// delays the host start by the same amount.
					Message message = mUIHandler.obtainMessage(conference_join_conference);
					mUIHandler.sendMessageDelayed(message, 2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if (mIsCreateConference) {
            	onClickDialButton(2000);
            }
    	}
    	
    	// initManagerView fills the home views found above and builds the member adapter, so it
    	// must come after those lookups.
    	initManagerView();
    	
    	//create message view layout
    	View messageView = inflater.inflate(R.layout.conference_message_layout, null);
    	mMessageListView = (ListView)messageView.findViewById(R.id.messages_content_listview);
    	View header = LayoutInflater.from(this).inflate(R.layout.footer_loading_layout, null);
		mLoadingTextView = (TextView)header.findViewById(R.id.loading_text_view);
		mLoadingProgressView = header.findViewById(R.id.loading_progressbar);
    	// The loading header takes list position 0, which is why the position and offset helpers
    	// treat a first visible position of 0 as the header.
    	mMessageListView.addHeaderView(header);
    	
    	mInputEdit = (EditText)messageView.findViewById(R.id.input_message_edit);
    	mSendButton = (ImageButton)messageView.findViewById(R.id.button_send);
    	
    	mAddButton = (ImageButton)messageView.findViewById(R.id.button_add);
    	mMessageAddLayout = (LinearLayout)messageView.findViewById(R.id.message_add_layout);
    	mAddImageButton = messageView.findViewById(R.id.button_message_add_image);
    	mAddTakePhotoButton = messageView.findViewById(R.id.button_message_add_take_photo);
    	mAddFileButton = messageView.findViewById(R.id.button_message_add_file);
    	
    	// initMessageView creates mConferenceChatAdapter, which listenerButton then gives its
    	// click listeners, so this order is required.
    	initMessageView();
    	
    	listenerButton();
    	
    	// 将要分页显示的View装入数组中
    	ArrayList<View> views = new ArrayList<View>();
        views.add(homeView);
        views.add(messageView);
 
        // Adapter over the fixed two-view list: index 0 is SCREEN_HOME and index 1 is
        // SCREEN_MESSAGE; pages are added and removed from the pager as it asks.
        PagerAdapter mPagerAdapter = new PagerAdapter() {//设置ViewPager的适配器
 			
         	@Override
 			public boolean isViewFromObject(View view, Object object) {              
 				return view == object;
 			}
 			
 			@Override
 			public int getCount() {
 				return views.size();
 			}
 			
 			@Override
 			public void destroyItem(View container, int position, Object object) {
 				((ViewPager) container).removeView(views.get(position));
 			}
 			
 			@Override
 			public Object instantiateItem(View container, int position) {
 				((ViewPager) container).addView(views.get(position));
 				return views.get(position);
 			}
 		};
 		
 		// The pager starts on the home page, so only the button that switches to messages is
 		// shown.
 		mHomeButton.setVisibility(View.GONE);
 		mMessageButton.setVisibility(View.VISIBLE);
 		mViewPager.setAdapter(mPagerAdapter);
 		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
 			
 			@Override
 			public void onPageSelected(int position) {
 				// Switching pages hides the keyboard; leaving for the message page also hides the
 				// mute panel.
 				if (position == SCREEN_HOME) {
 					mHomeButton.setVisibility(View.GONE);
 					mMessageButton.setVisibility(View.VISIBLE);
 					hideSoftInputFromWindow();
				} else if (position == SCREEN_MESSAGE) {
					mVoipMuteLayout.setVisibility(View.GONE);
					mHomeButton.setVisibility(View.VISIBLE);
					mMessageButton.setVisibility(View.GONE);
					hideSoftInputFromWindow();
				}
 			}
 			
 			@Override
 			public void onPageScrolled(int position, float positionOffset,
 					int positionOffsetPixels) {
 			}
 			
 			@Override
 			public void onPageScrollStateChanged(int state) {
 			}
 		});
 		
 		// Same host test as isHostUserId written inline: only the host sees the menu button.
 		if (mConferenceBean != null && ("" + mUserId).equals(mConferenceBean.host_user_id)) {//主持会议的用户
 			mGroupButton.setVisibility(View.VISIBLE);
 		} else {
 			mGroupButton.setVisibility(View.INVISIBLE);//隐藏编辑button
 		}
    }
    
    /**
     * Wires the host controls and the message page; each toggle reads its own selected state as
     * the current conference state, sends the opposite command, and flips the selection only when
     * the task reports success.
     */
    private void listenerButton(){
    	MarketLog.i(TAG, "listenerButton()");
    	
    	mButtonConfMuteAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				// Example: not selected sends "muteall", and on success the button becomes
				// selected, so the next click sends "unmuteall"; a failure keeps the state and
				// shows the matching failure toast.
				final boolean isMute = mButtonConfMuteAll.isSelected();
				new DoActionForConferenceOrMemberTask(ConferenceChatActivity.this, true, mConferenceBean.server_conf_name, null, 
						isMute ? "unmuteall" : "muteall", 
								new OnCompleteDoActionListener() {
					
					@Override
					public void onCompleteDoAction(boolean isSuccess) {
						if (isSuccess) {
							mButtonConfMuteAll.setSelected(!isMute);
						} else {
							Toast.makeText(ConferenceChatActivity.this, isMute ? R.string.unmute_conference_failed : R.string.mute_conference_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}).execute();
			}
		});
    	
    	mButtonConfDeafAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				final boolean isDeaf = mButtonConfDeafAll.isSelected();
				new DoActionForConferenceOrMemberTask(ConferenceChatActivity.this, true, mConferenceBean.server_conf_name, null,
						isDeaf ? "undeafall" : "deafall", 
						new OnCompleteDoActionListener() {
					
					@Override
					public void onCompleteDoAction(boolean isSuccess) {
						if (isSuccess) {
							mButtonConfDeafAll.setSelected(!isDeaf);
						} else {
							Toast.makeText(ConferenceChatActivity.this, isDeaf ? R.string.undeaf_conference_failed : R.string.deaf_conference_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}).execute();
			}
		});
    	
    	mButtonConfLock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				final boolean isLock = mButtonConfLock.isSelected();
				new DoActionForConferenceOrMemberTask(ConferenceChatActivity.this, true, mConferenceBean.server_conf_name, null, 
						isLock ? "unlock" : "lock", 
						new OnCompleteDoActionListener() {
					
					@Override
					public void onCompleteDoAction(boolean isSuccess) {
						if (isSuccess) {
							mButtonConfLock.setSelected(!isLock);
						} else {
							Toast.makeText(ConferenceChatActivity.this, isLock ? R.string.unlock_conference_failed : R.string.lock_conference_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}).execute();
			}
		});
    	
    	
    	mButtonConfDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mVoipMuteLayout.setVisibility(View.GONE);
				DialogUtils.showEasiioAlertDialog(ConferenceChatActivity.this, 
						R.string.delete,
						R.string.delete_conference_msg, 
						R.string.dialog_delete,
						new DialogUtils.OnClickConfirmButtonListener() {
					
					@Override
					public void onClick() {
						// The deleting dialog is not cancelable. Neither reply flag is checked:
						// once the second request answers, the summary message and all conference
						// rows are removed locally and the screen finishes.
						final Dialog progressDialog = DialogUtils.showProgressDialog(
								ConferenceChatActivity.this, R.string.deleting, false, null);
						
						ConferenceNewAPI.deleteConference(ConferenceChatActivity.this, 
								mGroupUUID, new OnDeleteConferenceListener() {
							
							@Override
							public void onDeleteConferenceResponse(boolean isSuccess) {
								ConferenceNewAPI.deleteConferenceWithToken(
										ConferenceChatActivity.this, 
										mConferenceBean.server_conf_name, 
										new OnDeleteConferenceWithTokenListener() {
											
											@Override
											public void onDeleteConferenceWithToken(boolean result) {
												try {
													MessagesDAO.deleteSingleSummaryMessageByOppositeUUID(ConferenceChatActivity.this, mUserId, mGroupUUID);
													ConferenceDAO.deleteEntireConference(ConferenceChatActivity.this, mUserId, mGroupUUID);
													progressDialog.dismiss();
													finish();
												} catch (Exception e) {
												}
											}
								});
							}
						});
					}
				}, null);
			}
		});
    	
    	
    	
    	// Send is enabled only while the input holds text; the watcher below recomputes it after
    	// every edit.
    	mSendButton.setEnabled(isSendMessageButtonEnable());
    	mSendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MarketLog.i(TAG, "User click send button.");
				// Without a usable network an error dialog is shown and nothing is saved.
				if (!NetworkUtils.isEasiioAvailable(ConferenceChatActivity.this)) {
					DialogUtils.showEasiioAlertDialog(ConferenceChatActivity.this, 
							R.string.cannot_send_message_title, 
							R.string.cannot_send_message_network_error);
				} else {
					if (!TextUtils.isEmpty(mInputEdit.getEditableText().toString())) {
						startToSendMessage();
					}
				}
			}
		});
    	
    	mInputEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mMessageListView.setSelection(mMessageListView.getBottom());
				hideAddItemLayout();
			}
		});
    	
    	mInputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mSendButton.setEnabled(isSendMessageButtonEnable());
			}
		});
    	
    	mAddButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMessageAddLayout.getVisibility() == View.GONE) {
					mMessageAddLayout.setVisibility(View.VISIBLE);
					mAddButton.setImageResource(R.drawable.icon_message_hide);
				} else {
					mMessageAddLayout.setVisibility(View.GONE);
					mAddButton.setImageResource(R.drawable.icon_message_add);
				}
				
				hideSoftInputFromWindow();
			}
		});
    	
    	mAddImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型    
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, REQUEST_CODE_OF_ADD_IMAGE);
			}
		});
    	
    	mAddTakePhotoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera writes to the shared photo file, and onActivityResult reads that same
				// path back.
				if (!FileUtils.isStorageAccessible()) {
					showToast(R.string.cannot_take_photo_by_storage, Toast.LENGTH_SHORT);
				} else {
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtils.getBizCardPhotoFile()));
					startActivityForResult(intentFromCapture, REQUEST_CODE_OF_TAKE_PHOTO);
				}
			}
		});
    	
    	mAddFileButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConferenceChatActivity.this, MessageFileSelectorActivity.class);
				startActivityForResult(intent, REQUEST_CODE_OF_SEND_FILES);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
			}
		});
    	
    	mMessageListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	// On scroll stop near the top, loads one more page if the database holds more
            	// rows. Example: 30 shown and 75 stored queries 60; at 60 it queries 90 and
            	// receives 75, after which the header says everything is loaded.
            	switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					
					int maxCount = ConferenceDAO.getConferneceChatContentCount(ConferenceChatActivity.this, mUserId, mGroupUUID);
					if (view.getFirstVisiblePosition() <= 1 && mConferenceChatAdapter.getCount() < maxCount) {
						MarketLog.d(TAG, "onScrollStateChanged start query...");
						startQuery(mConferenceChatAdapter != null ? mConferenceChatAdapter.getCount() + MAX_QUERY_COUNT_IN_DB : MAX_QUERY_COUNT_IN_DB, true);
					} else if (mConferenceChatAdapter.getCount() >= maxCount) {
						mLoadingTextView.setText(R.string.all_messages_content_loaded);
						mLoadingProgressView.setVisibility(View.GONE);
					}
					
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				default:
					break;
				}
            }

		});
    	
    	mConferenceChatAdapter.setOnItemClickListener(mOnItemClickListener);
    	mConferenceChatAdapter.setOnItemLongClickListener(mOnItemLongClickListener);
    	mConferenceChatAdapter.setOnHeadImageClickListener(mOnHeadImageClickListener);
    }
    
    private void initManagerView() {
    	MarketLog.i(TAG, "initManagerView()");
		// The status line starts from the network state, before any call status replaces it.
		if (!NetworkUtils.isEasiioAvailable(this)) {
			mGroupStatusView.setText(R.string.conference_status_network_error);
		} else {
			mGroupStatusView.setText(R.string.conference_status_messaging);
		}
		mConferenceNameView.setText(mConferenceBean.conf_name);
		mConferenceNumberView.setText(mConferenceBean.dialin_number);
		mHostAccessView.setText(mConferenceBean.host_access);
		mGuestAccessView.setText(mConferenceBean.guest_access);
		
		mConferenceMemberAdapter = new ConferenceMemberAdapter(this, mConferenceBean, mConferenceMemberList, isHostUserId());
		mConferenceMemberAdapter.setOnClickPhotoViewListener(this);
    	mMemberListView.setAdapter(mConferenceMemberAdapter);
    }
    
    private void initMessageView() {
    	MarketLog.i(TAG, "initMessageView()");
    	// Starts with one page of 30 rows; if that already covers the stored count, the header is
    	// switched to the all-loaded text at once.
    	mChatCursor = getGroupChatContentCursor(MAX_QUERY_COUNT_IN_DB);
		mConferenceChatAdapter = new ConferenceChatAdapter(this, mChatCursor);
		mMessageListView.setAdapter(mConferenceChatAdapter);
		
		if (mConferenceChatAdapter != null && 
				mConferenceChatAdapter.getCount() >= ConferenceDAO.getConferneceChatContentCount(
						ConferenceChatActivity.this, mUserId, mGroupUUID)) {
			mLoadingTextView.setText(R.string.all_messages_content_loaded);
			mLoadingProgressView.setVisibility(View.GONE);
		}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// The camera result is used only on RESULT_OK; the gallery, file and crop results are used
    	// whenever data is not null.
    	if (requestCode == REQUEST_CODE_OF_TAKE_PHOTO) {//拍照返回
    		hideAddItemLayout();
    		try {
    			String filePath = FileUtils.getBizCardPhotoFilePath();
    			if (resultCode == RESULT_OK) {
    				showSendImageMessageDialog(filePath);
    			}
			} catch (Exception e) {
				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_TAKE_PHOTO failed : " + e.toString());
			}
    	} else if (requestCode == REQUEST_CODE_OF_ADD_IMAGE) {//相册返回
    		hideAddItemLayout();
    		
    		if (data != null) {
    			try {
    				String filePath = getImagePath(data);
        			showSendImageMessageDialog(filePath);
    			} catch (Exception e) {
    				e.printStackTrace();
    				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
    			}
    		}
    	} else if (requestCode == REQUEST_CODE_OF_SEND_FILES) {//发送文件返回
    		hideAddItemLayout();
    		
    		if (data != null) {
    			try {
        			ArrayList<MessageFileBean> files = data.getParcelableArrayListExtra("com.belbefen.android.EXTRA_SEND_FILES_LIST");
        			sendFiles(files);
    			} catch (Exception e) {
    				e.printStackTrace();
    				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_SEND_FILES failed : " + e.toString());
    			}
    		}
    	} else if (requestCode == REQUEST_CODE_OF_CUT_IMAGE) {
    		hideAddItemLayout();
    		
    		if (data != null) {
    			try {
    				// The crop result closes the earlier send-image dialog held in the dialog
    				// field, then opens a new one on the cropped photo, which the crop wrote to
    				// the same photo path.
    				dialog.dismiss();
    				dialog = null;
    				String filePath = FileUtils.getBizCardPhotoFilePath();
        			showSendImageMessageDialog(filePath);
    			} catch (Exception e) {
    				e.printStackTrace();
    				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
    			}
    		}
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Returns a file path for a picked image: first the DATA column of the media store row; if
     * that is empty, the bitmap is decoded from the URI and saved as a timestamped PNG in the
     * message image cache, with null when saving fails.
     */
    private String getImagePath(Intent data) {
    	String dataStr = null;
    	
    	if (data == null) return dataStr;
    	
    	Uri originalUri = data.getData();//获得图片uri
    	
    	try {
			String[] proj = {MediaStore.Images.Media.DATA};

			//好像是android多媒体数据库的封装接口，具体的看Android文档
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			//按我个人理解 这个是获得用户选择的图片的索引值
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			//将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			//最后根据索引值获取图片路径
			dataStr = cursor.getString(column_index);
		} catch (Exception e) {
		}
    	
    	// Any failure in the column lookup leaves the path empty, which sends it to this copy
    	// fallback.
    	try {
    		if (TextUtils.isEmpty(dataStr)) {
    			ContentResolver resolver = getContentResolver();
    			Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
    			dataStr = FileUtils.getMsgImageCachePath() + System.currentTimeMillis() + ".png";
    			boolean isSave = FileUtils.saveBizcardImageToSDCardByPath(this, bm, dataStr);
    			if (isSave) {
    				return dataStr;
    			} else {
    				return null;
    			}
    		}else{
    			return dataStr;
    		}
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Shows a preview dialog with crop, cancel and send; the dialog is kept in the dialog field so
     * a crop result can close it. An empty path shows nothing.
     */
    private void showSendImageMessageDialog(String filePath) {
    	if (!TextUtils.isEmpty(filePath)) {
    		View v = LayoutInflater.from(this).inflate(R.layout.dialog_message_out_image, null);
    		
    		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
    		builder.setIcon(R.drawable.icon_dialog_title_info);
			builder.setTitle(R.string.send_image);
			builder.setContentView(v);
			
			dialog = builder.create();
			
			TextView cut_view = (TextView) dialog.findViewById(R.id.cut_picture);
			cut_view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri uri = Uri.fromFile(new File(filePath));
					startImageAction(uri, REQUEST_CODE_OF_CUT_IMAGE, true);
				}
			});
			
			Button buttonCancel = (Button)dialog.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Cancel deletes the shared photo file, so a later send or crop cannot pick up
					// this picture.
					FileUtils.deleteBizCardPhotoFile();
				}
			});
			
			Button buttonSend = (Button)dialog.findViewById(R.id.button_send);
			buttonSend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						startToSendImage(filePath);
					} catch (Exception e) {
						MarketLog.e(TAG, "Send image failed, e : " + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			});
			
			final ImageView photoView = (ImageView)dialog.findViewById(R.id.message_out_imageview);
			final View progressView = dialog.findViewById(R.id.query_proLoading);
			progressView.setVisibility(View.VISIBLE);
			dialog.show();
			
			WindowManager wManager = getWindowManager();
			Display display = wManager.getDefaultDisplay();
			
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			
			// Sizes the dialog to 80 percent of the display width and 70 percent of its height,
			// e.g. 864 by 1344 on a 1080 by 1920 display, with 250dp by 400dp when the display
			// reports zero.
			int width = (int) (display.getWidth() * 0.8);
			int height = (int) (display.getHeight() * 0.7);
			
			if (width <= 0) {
				width = DensityUtils.dp_px(250);
			}
			
			if (height <= 0) {
				height = DensityUtils.dp_px(400);
			}
			
			p.width = width;
			p.height = height;
			dialog.getWindow().setAttributes(p);
			
			// The bitmap is decoded 100 ms after the dialog shows, so the spinner appears first;
			// without a display the decode target is 480 by 800.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					WindowManager wManager = getWindowManager();
					Display display = wManager.getDefaultDisplay();
					int width = 480;
					int height = 800;
					if(display != null){
						width = (int) (display.getWidth() * 0.7);
						height = (int) (display.getHeight() * 0.7);
					}
				
					Bitmap bitmap = BitmapUtils.getBigBitmapByPath(filePath, width, height);
					photoView.setVisibility(View.VISIBLE);
					photoView.setImageBitmap(bitmap);
					progressView.setVisibility(View.GONE);
				}
			}, 100);
    	}
    }
    
    private EasiioAlertDialog dialog;
    /**
     * Saves an image chat row, marks it state 1, then StartToSendAttachTask copies, encrypts and
     * uploads the file; after upload success a group message carrying the file name is sent, and
     * the reply sets state 3 on success or 2 on failure.
     */
    private void startToSendImage(String filePath) {
    	if (!NetworkUtils.isEasiioAvailable(this)) {
			DialogUtils.showEasiioAlertDialog(ConferenceChatActivity.this, 
					R.string.cannot_send_message_title, 
					R.string.cannot_send_message_network_error);
		} else {
    		String fileName = MessagesUtils.createMessageImageName();
    		
    		MessageAttachment attachment = new MessageAttachment();
    		attachment.type = 0;
    		attachment.bitmap_file = BitmapUtils.getSmallBitmap(filePath);
    		attachment.file_name = fileName;
    		attachment.file_path = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + fileName;
    		attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(String.valueOf(mUserId)) + fileName;
    		
    		// The current time doubles as the local id every later state update uses to find this
    		// row.
    		long localMsgId = System.currentTimeMillis();
    		ConferenceChatBean chat = new ConferenceChatBean();
    		chat.chat_type = 2;
        	chat.chat_state = 0;
        	chat.chat_local_id = localMsgId;
        	chat.chat_attachment = fileName;
        	chat.group_uuid = mGroupUUID;
        	chat.easiio_id = String.valueOf(mUserId);
        	chat.update_time = System.currentTimeMillis();
        	if (mUserInfo != null) {
        		chat.display_name = mUserInfo.user_display_name;
        		chat.head_image = mUserInfo.user_head_image;
        	}
        	chat.has_read = 1;
        	chat.is_group_chat = 0;
			
			boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
			if (isSave) {
				ConferenceDAO.updateConferenceChatState(this, 1, mUserId, localMsgId);
				
				new StartToSendAttachTask(this, attachment, 
						new StartToSendAttachTask.OnCompleteUploadListener() {
							
							@Override
							public void onCompleteUpload(int progressType) {
								// Both failure reports delete the shared photo file and mark the
								// row state 2, which is the state that shows the resend button.
								if (progressType == StartToSendAttachTask.PROGRESS_TYPE_FAILED) {
									FileUtils.deleteBizCardPhotoFile();
									try {
										if (localMsgId > 0) {
											ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
													2, mUserId, localMsgId);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (progressType == StartToSendAttachTask.PROGRESS_TYPE_COPY_SUCCESS) {
									// intermediate step, wait for the upload result
								} else if (progressType == StartToSendAttachTask.PROGRESS_TYPE_ENCRYPT_SUCCESS) {
									// intermediate step, wait for the upload result
								} else if (progressType == StartToSendAttachTask.PROGRESS_TYPE_UPLOAD_SUCCESS) {
									MessageJSONBean jsonBean = new MessageJSONBean();
					        		jsonBean.msg_type = 2;
					    			jsonBean.to_group_uuid = mConferenceBean.group_uuid;
					    			jsonBean.file_name = fileName;
					    			jsonBean.from_user_id = String.valueOf(mUserId);
					    			String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
					    			
					    			ConferenceNewAPI.sendMessageToGroup(ConferenceChatActivity.this, 
					    					mConferenceBean, String.valueOf(mUserId), msgStr, 
					    					new OnSendGroupMessageResponseListener() {
												
												@Override
												public void onSendGroupMessageResponse(boolean isSuccess) {
													if (isSuccess) {
														ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
																3, mUserId, localMsgId);
													} else {
														ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
																2, mUserId, localMsgId);
													}
												}
											});
								} else if (progressType == StartToSendAttachTask.PROGRESS_TYPE_FAILED_UPLOAD) {
									FileUtils.deleteBizCardPhotoFile();
									try {
										if (localMsgId > 0) {
											ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
													2, mUserId, localMsgId);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}	
							}
				}).execute();
				// The text input is cleared after an image is queued as well.
				mInputEdit.getEditableText().clear();
			}
    	}
    }
    
    private void hideAddItemLayout() {
    	if (mMessageAddLayout.getVisibility() == View.VISIBLE) {
			mMessageAddLayout.setVisibility(View.GONE);
			mAddButton.setImageResource(R.drawable.icon_message_add);
		}
    }

    /**
     * Checks the conference with the server before dialing: the host goes through the provision
     * check, a guest asks for the conference detail; responses 0 and 3 dial at once, any other
     * code resets stored member states and shows the invalid-conference toast.
     */
    private void onClickDialButton() {
    	mHasGetDetailResponse = false;
    	// The progress dialog is cancelable; cancelling before a reply cancels the queued
    	// provision and detail requests by tag.
    	final Dialog dialog = DialogUtils.showProgressDialog(ConferenceChatActivity.this, R.string.checking_conference, true, new OnProgressDialogCancelListener() {
			
			@Override
			public void onProgressDialogCancel() {
				if (!mHasGetDetailResponse) {
					EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.CONFERENCE_GET_PROVISION_TAG);
					EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.GET_CONFERENCE_DETAIL_TAG);
				}
			}
		});
    	
    	if (isHostUserId()) {
    		checkHostConferenceState(dialog);
    	} else {
    		ConferenceNewAPI.getConferenceDetailWithToken(this, 
        			mGroupUUID, mConferenceBean.server_conf_name, 
        			new OnGetConfDetailWithTokenListener() {
    			
    			@Override
    			public void onGetConfOnlineMember(List<String> online_list) {
    				
    			}
    			
    			@Override
    			public void onGetConfDetailWithToken(int responseCode) {
    				mHasGetDetailResponse = true;
    				dialog.dismiss();
    				if (responseCode == 0 || responseCode == 3) {
    					onClickDialButton(0);
    				} else {
    					ConferenceDAO.initConfMemberState(ConferenceChatActivity.this, mUserId, mGroupUUID);
    					showToast(R.string.conference_is_invalid, Toast.LENGTH_SHORT);
    				}
    			}
    		});
    	}
    }
    
    /**
     * Compares the server's provision with the stored conference. Missing conference data, a
     * missing dial-in, host or guest access, or a JSON error offers to call anyway; all four
     * values matching dials at once; otherwise the server values replace the stored ones, this
     * user becomes host, and a successful update refreshes the views, syncs members and dials.
     */
    private void checkHostConferenceState(final Dialog dialog) {
    	ConferenceNewAPI.getConferenceProvision(ConferenceChatActivity.this, new OnConferenceGetProvisionListener() {
			
			@Override
			public void onConferenceGetProvisionResponse(String jsonString) {
				try {
					mHasGetDetailResponse = true;
					
					JSONObject json = new JSONObject(jsonString);
					JSONObject conference = json.has("conference") ? 
							json.getJSONObject("conference") : null;
					
					if (conference == null) {
						MarketLog.e(TAG, "onConferenceGetProvisionResponse failed conference json is null.");
						dialog.dismiss();
						ConferenceDAO.initConfMemberState(ConferenceChatActivity.this, mUserId, mGroupUUID);
						checkFailedStillCallDialog();
					} else {
	    				String server_name = conference.has("name") ? conference.getString("name") : "";
	    				String dialin_number = conference.has("dialin_number") ? conference.getString("dialin_number") : "";
	    				String host_access = conference.has("host_access") ? conference.getString("host_access") : "";
	    				String guest_access = conference.has("guest_access") ? conference.getString("guest_access") : "";
	    				
	    				if (TextUtils.isEmpty(dialin_number) 
	    						|| TextUtils.isEmpty(host_access)
	    						|| TextUtils.isEmpty(guest_access)) {
	    					MarketLog.e(TAG, "onConferenceGetProvisionResponse dialin or host or guest access is null.");
	    					dialog.dismiss();
	    					checkFailedStillCallDialog();
	    				} else {
	    					// Example: the server returns a different dial-in number, so the
	    					// overtime toast is shown and the conference is updated before any
	    					// dialing.
	    					if (server_name.equals(mConferenceBean.server_conf_name) 
	    							&& dialin_number.equals(mConferenceBean.dialin_number) 
	    								&& host_access.equals(mConferenceBean.host_access) 
	    									&& guest_access.equals(mConferenceBean.guest_access)) {
	    						dialog.dismiss();
	    						onClickDialButton(0);
	    					} else {//update conference info
	    						showToast(R.string.conference_is_overtime, Toast.LENGTH_SHORT);
	    						
	    						mConferenceBean.host_user_id = String.valueOf(mUserId);
	    						mConferenceBean.dialin_number = dialin_number;
		    					mConferenceBean.server_conf_name = server_name;
		    					mConferenceBean.host_access = host_access;
		    					mConferenceBean.guest_access = guest_access;
		    					
		    					ConferenceNewAPI.updateConference(ConferenceChatActivity.this, mConferenceBean, new OnUpdateConferenceListener() {
									
									@Override
									public void onUpdateConferenceResponse(boolean isSuccess) {
										if (dialog != null) {
											dialog.dismiss();
										}
										
										if (!isSuccess) {
											showToast(R.string.refresh_conference_failed, Toast.LENGTH_SHORT);
										}
										
										if (isSuccess) {
											mConferenceNumberView.setText(mConferenceBean.dialin_number);
											mHostAccessView.setText(mConferenceBean.host_access);
											mGuestAccessView.setText(mConferenceBean.guest_access);
											//update conference member states
											ConferenceNewAPI.syncConferenceInfoAndMember(ConferenceChatActivity.this, 
													false,
													false,
													mGroupUUID, null);
											onClickDialButton(0);
										}
									}
								});
	    					}
	    				}
					}
				} catch (Exception e) {
					dialog.dismiss();
					ConferenceDAO.initConfMemberState(ConferenceChatActivity.this, mUserId, mGroupUUID);
					checkFailedStillCallDialog();
				}
			}
		});
    }
    
    /**
     * Confirm dials with no delay despite the failed check; cancel does nothing.
     */
    private void checkFailedStillCallDialog() {
    	DialogUtils.showEasiioAlertDialog(ConferenceChatActivity.this, 
    			R.string.get_conference_provision_failed_title, 
    			R.string.get_conference_provision_failed, 
    			R.string.dialog_call, 
    			new OnClickConfirmButtonListener() {
					
					@Override
					public void onClick() {
						onClickDialButton(0);
					}
		}, 
    	new OnClickCancelButtonListener() {
			
			@Override
			public void onClick() {

			}
		});
    }

    /**
     * Acts as a toggle: in a call it hangs up; otherwise it shows the connecting animation, starts
     * the conference after delay for the host, or posts a join at once for a guest, where delay is
     * not used.
     */
    private void onClickDialButton(long delay) {
    	// The group's time is updated before either branch, including a hangup.
    	MessagesDAO.updateGroupOrConferenceTime(this, mGroupUUID);
    	if (!mIsInConference) {
    		mDialButton.setVisibility(View.GONE);
    		mStartConferenceAniamtionView.setVisibility(View.VISIBLE);
    		if(mAnimationDrawable == null){
    			mAnimationDrawable = (AnimationDrawable)mStartConferenceAniamtionView.getDrawable();
    		}
    		mAnimationDrawable.start();
    		mGroupStatusView.setText(R.string.conference_status_connecting);
    		if (isHostUserId()) {
	        	startConference(delay);
	        } else {
	        	sendMessage(conference_join_conference);
	        }
    	} else {
    		hangupConferenceCall();
    	}
    }
    
    
    /**
     * Index in the new cursor of the row first visible now: the rows added in front are the new
     * count minus the old count. A first visible position of 0 is the header, so it is moved to 1,
     * the first real row.
     */
    private int getPositionInNewCursor(int newCursorCount, int childHeaderViewCount) {
		int firstVisiblePos = mMessageListView.getFirstVisiblePosition();
		if (firstVisiblePos == 0) {
			firstVisiblePos += 1;
		}
		int pos = newCursorCount 
				- mConferenceChatAdapter.getCount() + firstVisiblePos - childHeaderViewCount;
		return pos;
	}
    
    /**
     * Pixel top of the first visible message row; when the header is visible, child 1 is used
     * instead of the header at child 0, and 0 is returned when no child exists.
     */
    private int getOffsetY(Cursor newCursor, int pos) {
    	int offset = 0;
    	
    	View first = null;
    	int firstVisiblePos = mMessageListView.getFirstVisiblePosition();
		if (firstVisiblePos == 0) {
			first = mMessageListView.getChildAt(1);
		} else {
			first = mMessageListView.getChildAt(0);
		}
		
		if (first != null) {
			offset = first.getTop();
		}
		return offset;
    }
	
	private boolean isSendMessageButtonEnable() {
		return !TextUtils.isEmpty(mInputEdit.getText());
	}
	
	/**
	 * Clamps the limit to at least one page: 10 becomes 30, while 60 stays 60.
	 */
	private Cursor getGroupChatContentCursor(int queryCount) {
		int limit = queryCount < MAX_QUERY_COUNT_IN_DB ? MAX_QUERY_COUNT_IN_DB : queryCount;
		Cursor cursor = ConferenceDAO.getConferenceChatContentCursor(this, mUserId, mGroupUUID, limit);
		return cursor;
	}

	/**
	 * Runs the cursor query on a new thread and hands the cursor to mLimitQueryHandler on the main
	 * thread; with needDelay the header first shows loading and delivery waits
	 * LOADING_DELAY_LENGTH.
	 */
	private void startQuery(final int queryCount, final boolean needDelay) {

		if (needDelay) {
			mLoadingTextView.setText(R.string.loading_dot);
			mLoadingProgressView.setVisibility(View.VISIBLE);
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Cursor cursor = getGroupChatContentCursor(queryCount);

	            Message msg = mLimitQueryHandler.obtainMessage();
	            msg.obj = cursor;
	            
	            if (needDelay) {
	            	mLimitQueryHandler.sendMessageDelayed(msg, LOADING_DELAY_LENGTH);
				} else {
					mLimitQueryHandler.sendMessage(msg);
				}
	            
			}
		}, "[EASIIO]ConfercenceChatActivityQuery").start();
		
	}

	/**
	 * Saves a text row, marks it state 1, clears the input, then sends the message JSON to the
	 * group; the reply sets state 3 on success or 2 on failure. The input keeps its text if saving
	 * fails.
	 */
	private void startToSendMessage() {
		String message = mInputEdit.getEditableText().toString();
		if (!TextUtils.isEmpty(message)) {
			long localMsgId = System.currentTimeMillis();
			ConferenceChatBean chat = new ConferenceChatBean();
			chat.chat_type = 0;
			chat.chat_content = message;
			chat.chat_state = 0;
			chat.chat_local_id = localMsgId;
			chat.group_uuid = mGroupUUID;
			chat.easiio_id = String.valueOf(mUserId);
			chat.update_time = System.currentTimeMillis();
			if (mUserInfo != null) {
				chat.display_name = mUserInfo.user_display_name;
				chat.head_image = mUserInfo.user_head_image;
			}
			chat.has_read = 1;
    		chat.is_group_chat = 0;
			
			boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
			if (isSave) {
				ConferenceDAO.updateConferenceChatState(this, 1, mUserId, localMsgId);
				mInputEdit.getEditableText().clear();
				
				MessageJSONBean jsonBean = new MessageJSONBean();
        		jsonBean.msg_type = 0;
    			jsonBean.to_group_uuid = mConferenceBean.group_uuid;
    			jsonBean.msg_content = message;
    			jsonBean.from_user_id = String.valueOf(mUserId);
    			String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
    			
    			ConferenceNewAPI.sendMessageToGroup(this, mConferenceBean, 
    					String.valueOf(mUserId), msgStr, new OnSendGroupMessageResponseListener() {
							
							@Override
							public void onSendGroupMessageResponse(boolean isSuccess) {
								if (isSuccess) {
									ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
											3, mUserId, localMsgId);
								} else {
									ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
											2, mUserId, localMsgId);
								}
							}
						});
			}
		}
	}
	
	/**
	 * Options depend on the row: copy for type 0, download for type 2, resend for state 2, delete
	 * for every row; the image and voice save buttons stay hidden.
	 */
	private void showLongClickDialog(Cursor cursor) {
		MarketLog.d(TAG, "show long click dialog");
		if (cursor != null) {
			final ConferenceChatBean bean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
			
			if (bean == null) {
				MarketLog.e(TAG, "show long click dialog bean is null.");
				return;
			}
			
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_long_click_message_content_layout, null);
			
			EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon_dialog_title_for_menu);
			builder.setTitle(R.string.message_options);
			builder.setContentView(v);
			
			final EasiioAlertDialog dialog = builder.create();
			
			Button btnCopy = (Button)dialog.findViewById(R.id.button_message_copy);
			Button btnResend = (Button)dialog.findViewById(R.id.button_message_resend);
			Button btnImg = (Button)dialog.findViewById(R.id.button_message_save_img);
			Button btnVoice = (Button)dialog.findViewById(R.id.button_message_save_voice);
			Button btnDownload = (Button)dialog.findViewById(R.id.button_message_download);
			Button btnDelete = (Button)dialog.findViewById(R.id.button_message_delete);
			
			btnImg.setVisibility(View.GONE);//暂时不用添加图片
			btnVoice.setVisibility(View.GONE);//暂时不用添加语音
			
			btnCopy.setVisibility(bean.chat_type == 0 
					? View.VISIBLE : View.GONE);
			
			btnDownload.setVisibility(bean.chat_type == 2 
					? View.VISIBLE : View.GONE);
			
			btnCopy.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					copyText(bean.chat_content);
				}
			});
			
			btnResend.setVisibility(bean.chat_state == 2
					? View.VISIBLE : View.GONE);
			
			btnResend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					resendMessage(bean);
				}
			});
			
			btnDownload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Copies the stored image out to the download directory under the same name,
					// creating the directory first; a failed mkdirs shows the failure toast and
					// copies nothing.
					String originalFilePath = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + bean.chat_attachment;
					if (!FileUtils.isFileExist(FileUtils.DOWNLOAD_PATH)) {
						try {
							File f = new File(FileUtils.DOWNLOAD_PATH);
							if (!f.mkdirs()) {
								throw new IOException("Cannot create " + FileUtils.DOWNLOAD_PATH);
							}
						} catch (IOException e) {
							MarketLog.d(TAG, "Download image failed...", e);
							Toast.makeText(ConferenceChatActivity.this, R.string.long_click_message_download_failed, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					String newFilePath = FileUtils.DOWNLOAD_PATH + "/" + bean.chat_attachment;
					boolean isDownloadSuc = FileUtils.CopySdcardFile(originalFilePath, newFilePath);
					if (isDownloadSuc) {
						String successStr = getString(R.string.long_click_message_download_success) + newFilePath;
						Toast.makeText(ConferenceChatActivity.this, successStr, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ConferenceChatActivity.this, R.string.long_click_message_download_failed, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					ConferenceDAO.deleteSingleChat(ConferenceChatActivity.this, mUserId, bean._id);
				}
			});
			
			dialog.show();
			DialogUtils.setDialogWidth(this, dialog);
		}
	}
	
	private void copyText(String text) {
		ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the text with surrounding whitespace removed.
		cmb.setText(text.trim());
	}
	
	/**
	 * A failed image goes through the image send again, which creates a new row. Otherwise the
	 * failed row is deleted first, then the same bean is saved again under a new local id and
	 * time. The reply listener reads chat.chat_local_id, which now holds that new id.
	 */
	private void resendMessage(final ConferenceChatBean chat) {
		
		if (!NetworkUtils.isEasiioAvailable(this)) {
			DialogUtils.showEasiioAlertDialog(this, 
					R.string.cannot_send_message_title, 
					R.string.cannot_send_message_network_error);
		} else if (chat.chat_type == 2) {
			// The image path is rebuilt from the attachment name in the user's message image
			// directory.
			startToSendImage(FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + chat.chat_attachment);
		} else {//点击重发按钮先将失败记录删除，再新建一条记录并发送
			ConferenceDAO.deleteSingleChat(this, mUserId, chat._id);
			
			long localMsgId = System.currentTimeMillis();
			chat.update_time = System.currentTimeMillis();
			chat.chat_local_id = localMsgId;
			chat.has_read = 1;
    		chat.is_group_chat = 0;
			
			boolean isSave = ConferenceDAO.saveConferenceChat(this, chat ,mUserId);
			if (isSave) {
				ConferenceDAO.updateConferenceChatState(this, 1, mUserId, localMsgId);
				// The input is cleared here too, even though the resent text comes from the saved
				// row.
				mInputEdit.getEditableText().clear();
				
				MessageJSONBean jsonBean = new MessageJSONBean();
        		jsonBean.msg_type = chat.chat_type;
    			jsonBean.to_group_uuid = mConferenceBean.group_uuid;
    			jsonBean.msg_content = chat.chat_content;
    			jsonBean.file_name = chat.chat_attachment;
    			jsonBean.from_user_id = String.valueOf(mUserId);
    			String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);

				ConferenceNewAPI.sendMessageToGroup(this, mConferenceBean, 
						String.valueOf(mUserId), msgStr, new OnSendGroupMessageResponseListener() {
							
							@Override
							public void onSendGroupMessageResponse(boolean isSuccess) {

								if (isSuccess) {
									ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
											3, mUserId, chat.chat_local_id);
								} else {
									ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
											2, mUserId, chat.chat_local_id);
								}
							}
						});
			}
		}
	}
	
	private void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retval;
    	// For back, super.onKeyDown is not called, so closing goes through the confirmation dialog
    	// in exitConference.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		exitConference();
    		retval = false;
    	} else {
    		retval = super.onKeyDown(keyCode, event);
    	}
    	
    	return retval;
    }
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * 电话状态改变通知接收者
	 */
	private class PhoneStateChangedReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }

	}
	
	/**
	 * The phone state receiver is registered only when the telephony service is available.
	 */
	private void initConferenceCall() {

        // Check for call status changes
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (mTelephonyManager != null) {
            mPhoneStateChangedReceiver = new PhoneStateChangedReceiver();
            IntentFilter intentFilterPhoneState = new IntentFilter(
                    "android.intent.action.PHONE_STATE");
            registerReceiver(mPhoneStateChangedReceiver, intentFilterPhoneState);
        }
	}
	
	/**
	 * Host dial path: with a network and all four conference fields present, dials dialin_number +
	 * "#" + host_access, e.g. "800100#4321"; otherwise the status shows the network error.
	 */
	private void dialToConference() {
		if (!NetworkUtils.isEasiioAvailable(this)) {
			mGroupStatusView.setText(R.string.conference_status_network_error);
		} else {
			if (mConferenceBean == null 
					|| TextUtils.isEmpty(mConferenceBean.dialin_number) 
					|| TextUtils.isEmpty(mConferenceBean.host_access)
					|| TextUtils.isEmpty(mConferenceBean.guest_access) 
					|| TextUtils.isEmpty(mConferenceBean.conf_name)) {
				MarketLog.e(TAG, "dialToConference() failed, something is null.");
				mGroupStatusView.setText(R.string.conference_status_network_error);
				return;
			}
			
			String tonumber = mConferenceBean.dialin_number + "#" + mConferenceBean.host_access;
			makeConferenceCall(tonumber, String.valueOf(mUserId));
		}
	}
	
	/**
	 * Checks the stored conference before starting: a missing bean or any empty field restores the
	 * dial button and marks the fields as failed; otherwise the numbers are shown and
	 * conference_start_conference is posted after delay, which runs dialToConference.
	 */
	private void startConference(long delay) {
		if (mConferenceBean == null){
			mDialButton.setVisibility(View.VISIBLE);
			mStartConferenceAniamtionView.setVisibility(View.GONE);
			if(mAnimationDrawable != null){
				mAnimationDrawable.stop();
			}
			mConferenceBean = null;
			mConferenceNumberView.setText(R.string.conference_get_failed);
			mHostAccessView.setText(R.string.conference_get_failed);
			mGuestAccessView.setText(R.string.conference_get_failed);
			mGroupStatusView.setText(R.string.conference_status_network_error);
			
		} else if(mConferenceBean != null && (TextUtils.isEmpty(mConferenceBean.dialin_number) 
					|| TextUtils.isEmpty(mConferenceBean.host_access)
						|| TextUtils.isEmpty(mConferenceBean.guest_access) 
							|| TextUtils.isEmpty(mConferenceBean.conf_name))){
			mDialButton.setVisibility(View.VISIBLE);
			mStartConferenceAniamtionView.setVisibility(View.GONE);
			if(mAnimationDrawable != null){
				mAnimationDrawable.stop();
			}
			mConferenceNumberView.setText(R.string.conference_get_failed);
			mHostAccessView.setText(R.string.conference_get_failed);
			mGuestAccessView.setText(R.string.conference_get_failed);
			mGroupStatusView.setText(R.string.conference_status_network_error);
		} else {
			mConferenceNumberView.setText(mConferenceBean.dialin_number);
	        mHostAccessView.setText(mConferenceBean.host_access);
	        mGuestAccessView.setText(mConferenceBean.guest_access);
	        sendMessageDelayed(conference_start_conference, delay);
		}
	}
	
	/**
	 * Guest join path: dials dialin_number + "#" + guest_access; host_access is not required here.
	 */
	private void startToJoinConference() {
		if (mConferenceBean == null 
				|| TextUtils.isEmpty(mConferenceBean.dialin_number) 
				|| TextUtils.isEmpty(mConferenceBean.guest_access) 
				|| TextUtils.isEmpty(mConferenceBean.conf_name)) {
			MarketLog.e(TAG, "startToJoinConference() failed, something is null.");
			mGroupStatusView.setText(R.string.conference_status_network_error);
			return;
		}
        
        String tonumber = mConferenceBean.dialin_number + "#" + mConferenceBean.guest_access;
        makeConferenceCall(tonumber, String.valueOf(mUserId));
	}
	
	/**
	 * Handles the code from makeConferenceCall. 0 takes the wake lock and proximity lock, shows
	 * end call and sends invites; 2 and 1 show their own messages with a link to the VoIP
	 * settings; -1, also posted when SIP info is missing, and every other code show the generic
	 * failure; all failures restore the dial button.
	 */
	private void makeConferenceCallResult(int result) {
		MarketLog.d(TAG, "makeConferenceCallResult result : " + result);
		if (mConferenceBean != null) {
    		mDialButton.setEnabled(true);
    	}
		if (result == 0) {//success
			acquireResources();
			
			mEndCallButton.setVisibility(View.VISIBLE);
			mDialButton.setVisibility(View.GONE);
			mStartConferenceAniamtionView.setVisibility(View.GONE);
			if(mAnimationDrawable != null){
				mAnimationDrawable.stop();
			}
			startToSendInviteMessage();
		} else {//failed
			if (result == 2) {
				
				DialogUtils.showEasiioAlertDialog(
						ConferenceChatActivity.this, 
						isHostUserId() ? R.string.conference_start_call_failed : R.string.conference_join_call_failed, 
						isHostUserId() ? R.string.conference_start_call_failed_not_support_3g_4g_message
								: R.string.conference_join_call_failed_not_support_3g_4g_message, 
								new OnClickConfirmButtonListener() {
									@Override
									public void onClick() {
										VoipUtils.showVoipSettingDialog(ConferenceChatActivity.this, false);
									}
								}, 
	            		null);
				
			} else if (result == 1) {
				
				DialogUtils.showEasiioAlertDialog(
						ConferenceChatActivity.this, 
						isHostUserId() ? R.string.conference_start_call_failed : R.string.conference_join_call_failed, 
								isHostUserId() ? R.string.conference_start_call_failed_closed_message 
										: R.string.conference_join_call_failed_closed_message, 
								new OnClickConfirmButtonListener() {
									@Override
									public void onClick() {
										VoipUtils.showVoipSettingDialog(ConferenceChatActivity.this, false);
									}
								}, 
	            		null);
			
			} else if (result == -1) {
				DialogUtils.showEasiioAlertDialog(
						ConferenceChatActivity.this, 
						isHostUserId() ? R.string.conference_start_call_failed : R.string.conference_join_call_failed, 
								isHostUserId() ? R.string.conference_start_call_failed_message
										: R.string.conference_join_call_failed_message);
			} else {
				DialogUtils.showEasiioAlertDialog(
						ConferenceChatActivity.this, 
						isHostUserId() ? R.string.conference_start_call_failed : R.string.conference_join_call_failed, 
								isHostUserId() ? R.string.conference_start_call_failed_message
										: R.string.conference_join_call_failed_message);
			}
    		mDialButton.setVisibility(View.VISIBLE);
    		mStartConferenceAniamtionView.setVisibility(View.GONE);
    		if(mAnimationDrawable != null){
				mAnimationDrawable.stop();
			}
    	}
	}
	
	/**
	 * Result is posted to mUIHandler as arg1 rather than handled here; without SIP info -1 is
	 * posted, and nothing is posted when mService is null or the call throws.
	 */
	private void makeConferenceCall(String tonumber, String fromnumber) {
    	if (mService != null) {
	        try {
	        	SipInfo sipInfo = UserInfoDAO.getSipInfo(this);
				if (sipInfo == null) {
					sendMessage(conference_make_call_result, -1, 0);
					return;
				}
				int result = mService.makeconferencecall(tonumber, fromnumber, sipInfo.sip_realm);
				sendMessage(conference_make_call_result, result, 0);
	        } catch (Throwable t) {
            	MarketLog.e(TAG, "makeConferenceCall(): Failed", t);
	        }
        }
    }
    
    /**
     * Clears the members' speaking state, then: without a service, only the UI is reset; when not
     * in a conference and the service has no live call, the UI is reset without a hangup;
     * otherwise hangup_conference is called and the finish message is posted in finally even if it
     * throws.
     */
    private void hangupConferenceCall() {
    	mVoipMuteLayout.setVisibility(View.GONE);
    	if (mConferenceMemberAdapter != null) {
    		//不在会议界面时,退出会议,所有会议成员取消说话命令
    		mConferenceMemberAdapter.clearMemberState();
		}
    	
    	if (mService == null) {
    		sendMessage(conference_on_finish);
        } else {
        	CallInfo callInfo = getConferenceCallInfo();
        	if (!mIsInConference && (callInfo == null || callInfo.getCreateTime() == 0 || !callInfo.isAlive())) {
        		sendMessage(conference_on_finish);
        		return;
        	}
        	
        	try {
        		mService.hangup_conference();
        	} catch (Throwable t) {
        		MarketLog.e(TAG, "hangupConferenceCall(): Failed", t);
        	} finally {
        		sendMessage(conference_on_finish);
        	}
        }
    }
    
    /**
     * Returns null when the service is unbound or the remote call throws, which callers treat as
     * no live call.
     */
    private CallInfo getConferenceCallInfo() {
        CallInfo callInfo = null;

        if (mService != null) {
            try {
            	callInfo = mService.get_conference_call_info();
            } catch (Throwable t) {
            	MarketLog.e(TAG, "getConferenceCallInfo(): Failed", t);
            }
        }
        return callInfo;
    }
    
    /**
     * The state goes through mUIHandler; a null state is ignored there.
     */
    private void updateAudio() {
        if (mService != null) {
            try {
                AudioState audioState = mService.getAudioState();
                sendMessage(conference_update_audio, audioState);
            } catch (Throwable t) {
            	MarketLog.e(TAG, "updateAudio(): Failed", t);
            }
        }
    }

    /**
     * Sends the negation of the last reported mute state with the current mic level. Example: not
     * muted sets the label to voip_unmute and calls setMute(true); mAudioState itself changes only
     * when the service reports the new route.
     */
    private void changeMute() {
    	if (mAudioState != null) {
    		mVoipMuteButton.setText(!mAudioState.isMute() ? R.string.voip_unmute : R.string.voip_mute);
    		setMute(!mAudioState.isMute());
    	}
    }

    private void setMute(boolean mute) {
        if (mService != null) {
            try {
                mService.set_mute_state(mute, mMicLevelValue);
            } catch (Throwable t) {
            	MarketLog.e(TAG, "setMute(): Failed", t);
            }
        }
    }
    
    private void adjustMicLevel(int level) {
    	if (mService != null) {
    		try {
    			mService.adjustmiclevel(level);
    		} catch (Throwable t) {
    			MarketLog.e(TAG, "setMute(): Failed", t);
    		}
    	}
    }

    /**
     * ROUTE_BLUETOOTH does nothing; the internal and speaker routes toggle the speaker; the
     * Bluetooth-plus-internal route toggles Bluetooth.
     */
    private void changeSpeaker() {
    	if (mService != null && mAudioRoute != ROUTE_BLUETOOTH) {
			try {
				if (mAudioRoute == ROUTE_INTERNAL || mAudioRoute == ROUTE_SPEAKER) {
					mService.toggleSpeakerState();
				} else if (mAudioRoute == ROUTE_BLUETOOTH_INTERNAL) {
					mService.toggleBluetoothState();
				}
			} catch (Throwable t) {
				MarketLog.e(TAG, "changeSpeaker(): Failed", t);
			}
    	}
    }

	private final class UIUpdateHandler extends Handler {
        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped once the activity is finishing, so late service callbacks
            // do not touch the views.
            if (!isFinishing()) {
            	if (msg.what == conference_update_controls) {
					updateConferenceControl();
				} else if (msg.what == conference_update_status) {
					String callState = (String)msg.obj;
					updateConferenceStatus(callState);
				} else if (msg.what == conference_update_audio) {
					if (msg.obj != null) {
						AudioState newState = (AudioState)msg.obj;
						MarketLog.i(TAG, " UIMessageHandler conference_update_audio : " + newState.toString());
						mAudioState = newState;
						updateConferenceControl();
					}
				} else if (msg.what == conference_on_finish) {
					finishConference();
				} else if (msg.what == conference_update_duration) {
					updateCallDuration();
				} else if (msg.what == conference_on_messaging) {
					conferenceOnMessaging();
				} else if (msg.what == conference_start_conference) {
					dialToConference();
				} else if (msg.what == conference_join_conference) {
					startToJoinConference();
				} else if (msg.what == conference_make_call_result) {
					makeConferenceCallResult(msg.arg1);
				} else if (msg.what == conference_hide_notify) {
					EasiioAnimation.bottomInOrBottomOutAniamtion(mNotifyLayout, 500, false);
				} else if (msg.what == conference_show_notify) {
					showNotifyView();
				} else if (msg.what == conference_update_notify) {
					if (msg.obj != null) {
						MessageJSONBean json = (MessageJSONBean) msg.obj;
						if (json != null) {
							// Type 11 carries a member action, type 0 a chat line; other types are
							// ignored.
							if (json.msg_type == 11) {//会议成员动作通知
								ConferenceMemberAction memberAction = ConferenceUtils.getMemberActionByJson(json.msg_content);
								updateMemberAction(memberAction);
							} else if (json.msg_type == 0) {
								updateMemberChat(json);
							}
						}
					}
				}
            }
        }
    }
	
	private void conferenceOnMessaging() {
		mGroupStatusView.setText(R.string.conference_status_messaging);
	}
	
	/**
	 * Progress record for SendFilesTask: for TYPE_UPDATE_VIEW the value is the file index, for
	 * TYPE_UPDATE_PROGRESS a percent.
	 */
	private class SendFilesProgress {
		public int type;
		public int progress;
		
		public SendFilesProgress(int _type, int _progress) {
			this.type = _type;
			this.progress = _progress;
		}
	};
	
	/**
	 * Sends the chosen files one after another on a background thread behind a non-cancelable
	 * dialog. Files with file_kind 1 are encrypted, uploaded and announced as type 3; other files
	 * are sent as a type 0 text line. After each send the loop polls until the send reply clears
	 * isSendingFiles.
	 */
	private class SendFilesTask extends AsyncTask<Void, SendFilesProgress, Boolean> {
		private static final int TYPE_UPDATE_VIEW = 0;
		private static final int TYPE_UPDATE_PROGRESS = 1;
		private static final int TYPE_UPDATE_FAILED = 2;
		
		private TextView fileNameView, sendTitle;
		private ImageView fileTypeView;
		private ProgressBar sendProgressBar;
		private Context mContext;
		private List<MessageFileBean> filesList;
		private View contentView;
		private EasiioAlertDialog sendDialog;
		/**
		 * isSendingFiles is cleared by the send reply; isDoingTask is cleared by the dialog's
		 * Cancel button, which stops the loop before the next file while the current file
		 * continues.
		 */
		private boolean isSendingFiles = true;
		private boolean isDoingTask = false;
		
		public SendFilesTask(Context context, List<MessageFileBean> files) {
			this.mContext = context;
			this.filesList = files;
			
			contentView = LayoutInflater.from(mContext).inflate(R.layout.send_files_list_item_layout, null);
			fileTypeView = (ImageView)contentView.findViewById(R.id.send_files_type_img);
			fileNameView = (TextView)contentView.findViewById(R.id.send_files_name_view);
			sendProgressBar = (ProgressBar)contentView.findViewById(R.id.send_files_progressBar);
			sendTitle = (TextView)contentView.findViewById(R.id.send_files_title);
			
			sendTitle.setText(mContext.getString(R.string.title_sending_files, "1", "" + filesList.size()));
			
			// The dialog opens on the first file, so the list must hold at least one entry;
			// sendFiles only starts the task for a non-empty list.
			MessageFileBean bean = filesList.get(0);
			fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(bean.file_type_int));
			fileNameView.setText(bean.file_name);
			sendProgressBar.setMax(100);
			sendProgressBar.setProgress(0);
		}

		@Override
		protected void onPreExecute() {
			EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.icon_dialog_title_info);
			builder.setTitle(R.string.title_send_files);
			builder.setContentView(contentView);
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isDoingTask = false;
					dialog.dismiss();
				}
			});
			sendDialog = builder.create();
			sendDialog.setCancelable(false);
			sendDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					isDoingTask = false;
				}
				
			});
			sendDialog.show();
			DialogUtils.setDialogWidth(mContext, sendDialog);
		}

		@Override
		protected void onProgressUpdate(SendFilesProgress... values) {
			if (values != null && values.length > 0) {
				SendFilesProgress progress = values[0];
				
				switch (progress.type) {
				case TYPE_UPDATE_VIEW:
					// The index is zero-based, so index 0 shows as file 1 of N.
					sendTitle.setText(mContext.getString(R.string.title_sending_files, "" + (progress.progress + 1), "" + filesList.size()));
					
					MessageFileBean bean = filesList.get(progress.progress);
					fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(bean.file_type_int));
					fileNameView.setText(bean.file_name);
					sendProgressBar.setProgress(0);
					break;

				case TYPE_UPDATE_PROGRESS:
					sendProgressBar.setProgress(progress.progress);
					break;
					
				case TYPE_UPDATE_FAILED:
					showToast(R.string.send_failed, Toast.LENGTH_SHORT);
					break;
					
				default:
					break;
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			isDoingTask = true;
			
			for (int i=0;i<filesList.size() && isDoingTask;i++) {
				isSendingFiles = true;
				
				publishProgress(new SendFilesProgress(TYPE_UPDATE_VIEW, i));
				
				// Each file gets its own time-based local id that its row state updates use.
				final long localMsgId = System.currentTimeMillis();
				final MessageFileBean bean = filesList.get(i);
				if (bean != null) {
					if (bean.file_kind == 1) {
						//存储到服务器
						String fileName = MessagesUtils.createMessageFileName(bean.file_type);
						bean.file_server_name = fileName;
						
						final MessageAttachment attachment = new MessageAttachment();
						attachment.type = 3;
						attachment.file = new File(bean.file_path);
						attachment.file_name = fileName;
			    		attachment.file_path = bean.file_path;
			    		attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(String.valueOf(mUserId)) + fileName;
			    		publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 10));
						
			    		final String content = MessageFileUtils.formatShareServerFileContent(bean.file_name, bean.file_size);
			    					    		
			    		ConferenceChatBean chat = new ConferenceChatBean();
						chat.chat_type = 3;
						chat.chat_content = content;
						chat.chat_attachment = fileName;
						chat.chat_state = 0;
						chat.chat_local_id = localMsgId;
						chat.group_uuid = mGroupUUID;
						chat.easiio_id = String.valueOf(mUserId);
						chat.update_time = System.currentTimeMillis();
						if (mUserInfo != null) {
							chat.display_name = mUserInfo.user_display_name;
							chat.head_image = mUserInfo.user_head_image;
						}
						chat.has_read = 1;
						chat.is_group_chat = 0;
						
						final boolean isSave = ConferenceDAO.saveConferenceChat(
								ConferenceChatActivity.this, chat ,mUserId);
						if (isSave) {
							ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
									1, mUserId, localMsgId);
							
							//BEGIN加密文件
				    		try {
				    			AESUtils.encryptFile(String.valueOf(mUserId), attachment.file_name, new File(attachment.file_path), new File(attachment.encrypt_file_path));
							} catch (Exception e) {
								e.printStackTrace();
								publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
								// An encryption failure skips to the next file; the row keeps the
								// state 1 set above.
								continue;//加密失败
							}
				    		publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 20));
				    		
				    		//开始上传
				    		final boolean isUploadSuccess = UploadFilesUtils.uploadEncryptMsgFileToServer(
				    				mContext, String.valueOf(mUserId), attachment.file_name, attachment.type);
				    		// A failed upload marks the row state 2 and moves to the next file
				    		// without a group send.
				    		if (!isUploadSuccess) {
				    			ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
				    					2, mUserId, localMsgId);
				    			publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
				    			continue;
				    		}
						
							MessageJSONBean jsonBean = new MessageJSONBean();
			        		jsonBean.msg_type = 3;
			    			jsonBean.to_group_uuid = mConferenceBean.group_uuid;
			    			jsonBean.msg_content = content;
			    			jsonBean.file_name = fileName;
			    			jsonBean.from_user_id = String.valueOf(mUserId);
			    			final String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
			    			
			    			ConferenceNewAPI.sendMessageToGroup(ConferenceChatActivity.this, 
			    					mConferenceBean, String.valueOf(mUserId), msgStr, 
			    					new OnSendGroupMessageResponseListener() {
										
										@Override
										public void onSendGroupMessageResponse(boolean isSuccess) {
											isSendingFiles = false;
											
											if (isSuccess) {
												ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
														3, mUserId, localMsgId);
											} else {
												ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
														2, mUserId, localMsgId);
												publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
											}
										}
									});
						} else {
							// A row that fails to save skips this file; in the text branch below a
							// failed save ends the whole task instead.
							continue;
						}
					} else {
						//不存储到服务器
						final String content = MessageFileUtils.formatShareServerFileContent(bean.file_path, bean.file_size);
	    					    		
			    		ConferenceChatBean chat = new ConferenceChatBean();
						chat.chat_type = 0;
						chat.chat_content = content;
						chat.chat_state = 0;
						chat.chat_local_id = localMsgId;
						chat.group_uuid = mGroupUUID;
						chat.easiio_id = String.valueOf(mUserId);
						chat.update_time = System.currentTimeMillis();
						if (mUserInfo != null) {
							chat.display_name = mUserInfo.user_display_name;
							chat.head_image = mUserInfo.user_head_image;
						}
						chat.has_read = 1;
						chat.is_group_chat = 0;
						
						final boolean isSave = ConferenceDAO.saveConferenceChat(
								ConferenceChatActivity.this, chat , mUserId);
						if (isSave) {
							ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
									1, mUserId, localMsgId);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mInputEdit.getEditableText().clear();
								}
							});
							
							MessageJSONBean jsonBean = new MessageJSONBean();
			        		jsonBean.msg_type = 0;
			    			jsonBean.to_group_uuid = mConferenceBean.group_uuid;
			    			jsonBean.msg_content = content;
			    			jsonBean.from_user_id = String.valueOf(mUserId);
			    			final String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);

							ConferenceNewAPI.sendMessageToGroup(ConferenceChatActivity.this, mConferenceBean, 
									String.valueOf(mUserId), msgStr, new OnSendGroupMessageResponseListener() {
										
										@Override
										public void onSendGroupMessageResponse(boolean isSuccess) {
											isSendingFiles = false;
											
											if (isSuccess) {
												ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
														3, mUserId, localMsgId);
											} else {
												ConferenceDAO.updateConferenceChatState(ConferenceChatActivity.this, 
														2, mUserId, localMsgId);
												publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
											}
										}
									});
						} else {
							return false;
						}
					}
					
					// Polls every 200 ms while the reply is pending, showing min(j, 4) * 20
					// percent: 20, 40, 60, 80, then 80 thereafter. After 99 polls, about 20
					// seconds, it shows the failure toast and gives up on this file.
					int j=1;
					
					while (isSendingFiles) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, (j>4 ? 4 : j) * 20));
						
						j++;
						if (j >= 100) {
							publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
							break;
						}
					}
					
					// On a reply in time the bar is filled to 100 and held 200 ms before the next
					// file.
					if (j < 100) {
						publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 100));
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog closes whether the files were sent, skipped or cancelled.
			sendDialog.dismiss();
			isDoingTask = false;
		}

	}
	
	/**
	 * With no live call, mute and speaker are disabled. Otherwise the audio state picks the
	 * speaker icon and mAudioRoute: speaker available without Bluetooth and not on speaker gives
	 * ROUTE_INTERNAL; on speaker gives ROUTE_SPEAKER; neither available gives ROUTE_INTERNAL; both
	 * available gives ROUTE_BLUETOOTH; Bluetooth only gives ROUTE_BLUETOOTH_INTERNAL.
	 */
	private void updateConferenceControl() {
		CallInfo callInfo = getConferenceCallInfo();
    	if (callInfo == null || !callInfo.isAlive() || callInfo.getCreateTime() == 0 || this.isFinishing()) {
    		mMuteButton.setEnabled(false);
        	mSpeakerButton.setEnabled(false);
        	if(mAudioState != null && !mAudioState.isSpeaker()){
        		mSpeakerButton.setImageResource(R.drawable.icon_conference_speaker);
        		mAudioRoute = ROUTE_INTERNAL;
			}
    	} else {
    		mMuteButton.setEnabled(true);
        	mSpeakerButton.setEnabled(true);
        	
        	// Without a state yet, one is requested; its arrival posts conference_update_audio,
        	// which runs this method again.
        	if(mAudioState == null){
        		updateAudio();
        	}else{
        		mSpeakerButton.setEnabled(mAudioState != null && mAudioState.isSpeakerEnabled());
                if (mAudioState != null) {
                	//只有听筒模式时
                	if (!mAudioState.isSpeaker() && !mAudioState.isBluetoothEnabled() && mAudioState.isSpeakerEnabled()) {
                		mSpeakerButton.setImageResource(R.drawable.icon_conference_speaker);
                		mAudioRoute = ROUTE_INTERNAL;
                	} else if (mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
                		
                		mSpeakerButton.setSelected(mAudioState != null && mAudioState.isSpeaker());
                		mSpeakerButton.setImageResource(R.drawable.icon_conference_headset);
	                	mSpeakerButton.setEnabled(mAudioState.isSpeakerEnabled());
	                	mAudioRoute = ROUTE_SPEAKER;
					} else if (!mAudioState.isSpeakerEnabled() && !mAudioState.isBluetoothEnabled()) {
						mSpeakerButton.setImageResource(R.drawable.icon_conference_headset);
						mAudioRoute = ROUTE_INTERNAL;
                	} else if (mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
	                	int currentStateSelector;
	                	if (mAudioState.isBluetooth()) {
	                		currentStateSelector = R.drawable.icon_conference_bluetooth;
                        } else if (mAudioState.isSpeaker()) {
	                		currentStateSelector = R.drawable.icon_conference_headset;
                        } else {
                        	currentStateSelector = R.drawable.icon_conference_speaker;
                        }
	                	mSpeakerButton.setImageResource(currentStateSelector);
                		mSpeakerButton.setEnabled(true);
                		mAudioRoute = ROUTE_BLUETOOTH;//蓝牙模式
                    	
                	} else if (!mAudioState.isSpeakerEnabled() && mAudioState.isBluetoothEnabled()) {
                		int currentStateSelector;
	                	if (mAudioState.isBluetooth()) {
	                		currentStateSelector = R.drawable.icon_conference_bluetooth;
                        } else {
                        	currentStateSelector = R.drawable.icon_conference_speaker;
                        }
	                	mSpeakerButton.setImageResource(currentStateSelector);
                		mSpeakerButton.setEnabled(true);
                		mSpeakerButton.setSelected(true);
                		mAudioRoute = ROUTE_BLUETOOTH_INTERNAL;//蓝牙+听筒模式
                	} 
                	
                	mMuteButton.setSelected(mAudioState.isMute());
                }
                
                // Runs after the branches, so the speaker's selected state always ends up equal to
                // isSpeaker, including in the Bluetooth-only branch that set it true.
                mSpeakerButton.setSelected(mAudioState != null && mAudioState.isSpeaker());
        	}
    	}
	}
	
	/**
	 * 监听通话录入信息变化，UI显示
	 * 
	 * @param callState
	 */
	private void updateConferenceStatus(String callState) {
		MarketLog.d(TAG, "updateConferenceStatus : " + callState);
		if (!TextUtils.isEmpty(callState)) {
			// disconnected stops the duration ticker before finish is posted, so no further tick
			// is handled.
			if (callState.equals("disconnected")) {
				mIsInConference = false;
				mUIHandler.removeMessages(conference_update_duration);
				sendMessage(conference_on_finish);
			} else if (callState.equals("connecting")) {
				mIsInConference = true;
				mGroupStatusView.setText(R.string.conference_status_connecting);
			} else if (callState.equals("confirmed")) {
				// confirmed records the start time, begins the once-a-second duration tick and
				// refreshes the controls now that a live call exists.
				mIsInConference = true;
				mAcceptTime = System.currentTimeMillis();

	        	try {
					Message message = mUIHandler.obtainMessage(conference_update_duration, conference_update_duration, 0);
					mUIHandler.sendMessageDelayed(message, 0);
				} catch (Throwable th) {
					MarketLog.w(TAG, "finishConference() send msg error " + th.toString());
				}
				sendMessage(conference_update_controls);
			} else if (callState.equals("early")) {
				mIsInConference = true;
			}
		}
	}

	/**
	 * Resets the screen to the no-call state: releases the wake lock and proximity lock, stops the
	 * ticker, shows the dial button, disables mute and speaker, returns the status to messaging
	 * after one second, and refreshes the online members.
	 */
	private void finishConference() {
		MarketLog.d(TAG, "finishConference...");
		releaseResources();
		mIsInConference = false;
		mUIHandler.removeMessages(conference_update_duration);
		mGroupStatusView.setText(R.string.conference_status_conference_end);
		mEndCallButton.setVisibility(View.GONE);
		mDialButton.setVisibility(View.VISIBLE);
		if (mConferenceBean != null) {
    		mDialButton.setEnabled(true);
    	}
		mStartConferenceAniamtionView.setVisibility(View.GONE);
		if(mAnimationDrawable != null){
			mAnimationDrawable.stop();
		}
		
		mMuteButton.setEnabled(false);
    	mSpeakerButton.setEnabled(false);

		try {
			Message message = mUIHandler.obtainMessage(conference_on_messaging,
					conference_on_messaging, 0);
			mUIHandler.sendMessageDelayed(message, 1000);
		} catch (Throwable th) {
			MarketLog.w(TAG, "finishConference() send msg error " + th.toString());
		}
		
		updateConfMember();
	}
	
	/**
	 * Shows the time since mAcceptTime and re-posts itself every second while in a conference.
	 * Example: accepted 125 seconds ago shows 02:05.
	 */
	private void updateCallDuration() {
		if (mIsInConference == false) {
			MarketLog.d(TAG, "updateCallDuration conference finished, return.");
			return;
		}
		
		if (mAcceptTime <= 0) {
			mAcceptTime = System.currentTimeMillis();
        }

        if (mAcceptTime > 0) {
        	mGroupStatusView.setText(getString(R.string.conference_status_conferencing, DateUtils
                        .formatElapsedTime((System.currentTimeMillis() - mAcceptTime) / 1000)));
        }

        if (mUIHandler != null) {
        	Message message = mUIHandler.obtainMessage(conference_update_duration, conference_update_duration, 0);
        	mUIHandler.sendMessageDelayed(message, 1000);
        }
	}
	
	private class MessagesCountersObserver extends ContentObserver {
	    
	    public MessagesCountersObserver() {
	        // The Handler is created on the main thread in onCreate, so onChange runs there.
	        super(new Handler());
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	    	if (mConferenceChatAdapter != null) {
	    		int currentCount = mConferenceChatAdapter.getCount();
	    		// Reloads with the current count, so the number of rows already loaded is kept,
	    		// and with no delay, so the loading header does not show.
	    		startQuery(currentCount, false);
	    	}
	    }
	}
	
	private class ConferenceAndMembersChangeObserver extends ContentObserver {

		public ConferenceAndMembersChangeObserver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			
			// The conference is read again; if its row is gone, the exit confirmation is shown.
			mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(ConferenceChatActivity.this, 
					mGroupUUID);
			if (mConferenceBean == null) {
				exitConference();
			} else {
				mConferenceNameView.setText(mConferenceBean.conf_name);
				mConferenceNumberView.setText(mConferenceBean.dialin_number);
				mHostAccessView.setText(mConferenceBean.host_access);
				mGuestAccessView.setText(mConferenceBean.guest_access);
				
				mConferenceMemberList = ConferenceDAO.getConferenceMemberList(ConferenceChatActivity.this, 
						mConferenceBean);
				if (mConferenceMemberAdapter != null) {
					mConferenceMemberAdapter.notifyDataSetChanged();
				}
				
				// A new member adapter is built on each change so the host flag and the list match
				// the fresh bean.
				mConferenceMemberAdapter = new ConferenceMemberAdapter(ConferenceChatActivity.this, 
						mConferenceBean, mConferenceMemberList, isHostUserId());
				mConferenceMemberAdapter.setOnClickPhotoViewListener(ConferenceChatActivity.this);
		    	mMemberListView.setAdapter(mConferenceMemberAdapter);
			}
		}

	}
	
	private class NetworkChangeBroadcast extends BroadcastReceiver {
	    /*
	     * (non-Javadoc)
	     * @see
	     * android.content.BroadcastReceiver#onReceive(android.content.Context,
	     * android.content.Intent)
	     */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			
			String action = intent.getAction();
			// Only the status line changes with the network; a call in progress is not touched
			// here.
			if ("com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED".equals(action)) {
				if (!NetworkUtils.isEasiioAvailable(context)) {
					mGroupStatusView.setText(R.string.conference_status_network_error);
				} else {
					mGroupStatusView.setText(R.string.conference_status_messaging);
				}
			}
		}
	}
	
	/**
	 * 显示成员加入或离开的Notify
	 */
	private void showNotifyView(){
		// Member notices show only on the home page; each call postpones the hide by another two
		// seconds from now.
		if (mViewPager == null || mViewPager.getCurrentItem() == SCREEN_HOME) {
			try {
				if (mNotifyLayout.getVisibility() == View.GONE) {
					EasiioAnimation.bottomInOrBottomOutAniamtion(mNotifyLayout, 500, true);
				}
				
				mUIHandler.removeMessages(conference_hide_notify);
				Message msg = mUIHandler.obtainMessage(conference_hide_notify);
				mUIHandler.sendMessageDelayed(msg, 2 * 1000);
			} catch (Throwable th) {
				MarketLog.w(TAG, "showNotifyView() send msg error " + th.toString());
			}
		}
	}
	
	/**
	 * 更新Notify内容
	 * @param isTopNotify
	 * @param name
	 * @param content
	 */
	private void setNotifyView(boolean isTopNotify, String name, String content, String easiio_id){
		// true shows a single centred text line; false shows the name, content and the sender
		// photo loaded by id.
		if (isTopNotify) {
			mNotifyContentLayout.setVisibility(View.GONE);
			mNotifyTextView.setVisibility(View.VISIBLE);
			mNotifyTextView.setText(content);
		} else {
			mNotifyContentLayout.setVisibility(View.VISIBLE);
			mNotifyTextView.setVisibility(View.GONE);
			mNotifyNameView.setText(name);
			mNotifyContentView.setText(content);
			mImageLoader.displayImage(easiio_id, mNotifyPhotoView);
		}
	}
	
	/**
	 * For the host only, 100 ms after a call starts, each member other than the host with an id
	 * gets an invite message and a phone call to dialin_number + "x" + guest_access, e.g.
	 * "800100x4321"; every member with a phone number gets that call as well, so a member with
	 * both is called twice.
	 */
	private void startToSendInviteMessage() {
		if (isHostUserId()) {
			
        	final Handler mHandler = new Handler();
        	mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
        	        try {
        	        	EasiioApp app = (EasiioApp) getApplication();
        	        	
        	        	SipInfo sip_info = UserInfoDAO.getSipInfo(ConferenceChatActivity.this);
        	    		// Without SIP info no invites are sent.
        	    		if (sip_info == null) return;
        	    		
        	        	// 内部呼叫(app)
        	    		MessageJSONBean bean = new MessageJSONBean();
        				bean.msg_type = 10;
        				bean.from_user_id = String.valueOf(mUserId);
        				bean.msg_content = ConferenceUtils.createInviteJsonStr(mConferenceBean);
        				bean.to_group_uuid = mConferenceBean.group_uuid;
        	    		for (ConferenceMember item : mConferenceMemberList) {
        	    			if (item != null) {
        	    				if (!TextUtils.isEmpty(item.easiio_id) 
        	    						&& !item.easiio_id.equals(String.valueOf(mUserId))) {
        	    					
        	    					String desturl = MessagesUtils.getDestUrl(item.easiio_id, sip_info.sip_realm);
        	    					// 邀请消息
									app.sendMessage(desturl, String.valueOf(mUserId), 
											"text/html", 
											MessageJSONUtils.createMessageJSON(System.currentTimeMillis(), bean));
        	    					
        	    					//外部呼叫(硬件电话)
        	    					String conNumAndGuest = mConferenceBean.dialin_number + "x" + mConferenceBean.guest_access;
        	    					CallControlAPI.makeCallWhithAllphone(
    	    								ConferenceChatActivity.this, 
    	    								true, 
    	    								item.easiio_id, 
    	    								conNumAndGuest, 
    	    								mGroupUUID, new OnMakeCallWithAllphoneCompleteListener() {
								
												@Override
												public void onMakeCallWithAllphoneComplete(
														int reponseStatus) {
													
												}
											});
        	    				}
        	    				
        	    				if (!TextUtils.isEmpty(item.phone_number)) {
    	    						//外部呼叫(硬件电话)
        	    					String conNumAndGuest = mConferenceBean.dialin_number + "x" + mConferenceBean.guest_access;
    	    						CallControlAPI.makeCallWhithAllphone(
    	    								ConferenceChatActivity.this, 
    	    								true, 
    	    								item.phone_number, 
    	    								conNumAndGuest, 
    	    								mGroupUUID, new OnMakeCallWithAllphoneCompleteListener() {
								
												@Override
												public void onMakeCallWithAllphoneComplete(
														int reponseStatus) {
													
												}
											});
    	    					}
        	    			}
        	    		}
        	        } catch (Exception e) {
        				e.printStackTrace();
        			}
				}
			}, 100);
    	}
		
	}
	
    /**
     * 实时监听会议成员动作
     * @param action
     */
    private void updateMemberAction(ConferenceMemberAction action) {
    	if (action == null || TextUtils.isEmpty(action.member_action)
				|| TextUtils.isEmpty(action.member_easiio_id)) {
			return;
		}
		
		if (action.member_action.equals("start-talking")) {//说话
			updateMemberStartTalking(action.member_easiio_id);
		} else if (action.member_action.equals("stop-talking")) {//说话结束
			updateMemberStopTalking(action.member_easiio_id);
		} else if (action.member_action.equals("add-member") 
				|| action.member_action.equals("del-member")) {
    		// Joins and leaves refresh the stored member states and show a notice; speaking
    		// changes only animate the member row.
    		updateConfMemberState();
			showMemberActionNotify(action.member_easiio_id, action.member_action);

		}

    }
    
    /**
     * 动作通知
     * @param easiioId
     * @param action
     */
    private void showMemberActionNotify(String easiioId, String action) {
    	// Picks a display name in this order: company user by id, company user by contact number,
    	// device contact by number, and finally the raw id.
    	String notifyContent = "";
    	
    	String displayName = easiioId;
    	CompanyUser comp = CompanyDAO.getCompanyUserByEasiioId(ConferenceChatActivity.this, 
    			mUserId, easiioId);
    	if (comp == null) {
    		comp = CompanyDAO.getCompanyUserByContactNumber(ConferenceChatActivity.this, mUserId, easiioId);
    	}
		
		if (comp != null) {
			displayName = comp.display_name;
		} else {
			ContactBinding contact = ContactsUtils.bindContactByNumber(ConferenceChatActivity.this, easiioId);
			if (contact != null && !TextUtils.isEmpty(contact.displayName)) { 
				displayName = contact.displayName; 
			}
		}
		
    	if (action.equals("add-member")) {
    		notifyContent = getString(R.string.join_meeting);
		} else if (action.equals("del-member")) {
			notifyContent = getString(R.string.leave_meeting);
		}
		
		setNotifyView(false, displayName, notifyContent, easiioId);
		mUIHandler.removeMessages(conference_show_notify);
		Message message = mUIHandler.obtainMessage(conference_show_notify);
		mUIHandler.sendMessage(message);
    }
    
    /**
     * 获取说话成员的SpeakerImageView
     * @param easiio_id
     * @return
     */
    private ImageView getSpeakerView(String easiio_id) {
    	// Finds the member's index in mConferenceMemberList and returns the speaker icon of the
    	// list child at that index, or null when the member is absent or the list is empty.
    	if (mMemberListView == null || mConferenceMemberList == null || mConferenceMemberList.size() <= 0) {
			return null;
		}
		
		int index = -1;
		int count = mConferenceMemberList.size();
		ConferenceMember member;
		for (int i=0;i<count;i++) {
			member = mConferenceMemberList.get(i);
			if (member.easiio_id.equals(easiio_id)) {
				index = i;
				break;
			}
		}
		
		if (index < 0) {
			return null;
		}
		
		View view = mMemberListView.getChildAt(index);
		
		try {
			return (ImageView) view.findViewById(R.id.conference_item_speaker_imgview);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * 会议成员开始说话
     * @param easiio_id
     */
    private void updateMemberStartTalking(String easiio_id) {
    	ImageView view = getSpeakerView(easiio_id);
		if (view != null) {
			AnimationDrawable speakeAnimation = (AnimationDrawable)view.getDrawable();
			// One-shot, so the talking animation plays once per start-talking action.
			speakeAnimation.setOneShot(true);
			speakeAnimation.start();
		}
    }
    
    /**
     * 会议成员结束说话
     * @param easiio_id
     */
    private void updateMemberStopTalking(String easiio_id) {
    	ImageView view = getSpeakerView(easiio_id);
		if (view != null) {
			AnimationDrawable speakeAnimation = (AnimationDrawable)view.getDrawable();
			speakeAnimation.stop();
		}
    }
    
    /**
     * 实时更新消息通知
     * @param json
     */
    private void updateMemberChat(MessageJSONBean json) {
    	// Ignores messages for other groups and the user's own messages; others show the sender
    	// and text in the notice.
    	if (!json.to_group_uuid.equals(mConferenceBean.group_uuid)) {
			MarketLog.e(TAG, "updateMemberChat failed, not this conference group uuid");
			return;
		}
    	
    	if (!String.valueOf(json.from_user_id).equals(String.valueOf(mUserId))) {
    		CompanyUser comp = CompanyDAO.getCompanyUserByEasiioId(ConferenceChatActivity.this, mUserId, String.valueOf(json.from_user_id));
    		setNotifyView(false, comp != null ? comp.display_name : json.from_user_id, json.msg_content, json.from_user_id);
    		mUIHandler.removeMessages(conference_show_notify);
    		Message message = mUIHandler.obtainMessage(conference_show_notify);
    		mUIHandler.sendMessage(message);
		}
    }
    
    @Override
	public void onClickPhotoView(ConferenceMember member) {
    	// Opens the member info dialog for the tapped member's id.
    	ConferenceMemberInfoDialog dialog = new ConferenceMemberInfoDialog(ConferenceChatActivity.this, mUserId, member.easiio_id);
    	dialog.show();
	}
    
    public void showDilalpad() {
    	View v = LayoutInflater.from(this).inflate(R.layout.dialog_conference_dialpad, null);
    	final EditText editText = (EditText)v.findViewById(R.id.digits);
    	
    	EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
    	builder.setContentView(v);
    	builder.setTitle(R.string.popup_invite_by_phone_number);
    	builder.setIcon(R.drawable.icon_dialog_title_info);
    	// The OK label sits on the negative button and Cancel on the positive one; the OK handler
    	// calls dismiss only when callWithConferencePhone returns no error, so an empty number
    	// gets a toast instead.
    	builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String toNumber = editText.getText().toString();
				String errorMsg = callWithConferencePhone(toNumber);
				if (!TextUtils.isEmpty(errorMsg)) {
					showToast(errorMsg, Toast.LENGTH_SHORT);
				} else {
					dialog.dismiss();
				}
			}
		});
    	builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	EasiioAlertDialog dialog = builder.create();
    	dialog.show();
    	DialogUtils.setDialogWidth(this, dialog);
    }
    
    public void showSmsDialog() {
    	UserInfo userInfo = UserInfoDAO.getUserInfo(this);
    	
    	// Invite text: sender name, invite wording and app name, then the dial-in number and guest
    	// access on their own lines; the SMS composer opens with no recipient.
    	String content = userInfo.user_display_name + " " +
				getString(R.string.popup_email_content) + " " +
				getString(R.string.app_name) + "\n" + 
				getString(R.string.conference_number) + mConferenceBean.dialin_number + "\n" + 
				getString(R.string.guest_access) + mConferenceBean.guest_access;
    	Uri uri = Uri.parse("smsto:");
    	Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
    	intent.putExtra("sms_body",content);
		startActivity(intent);
    }
    
    public void showEmailDialog() {
    	String subject = getResources().getString(R.string.popup_email_title);
    	
    	UserInfo userInfo = UserInfoDAO.getUserInfo(this);
    	
    	String content = userInfo.user_display_name + " " +
				getString(R.string.popup_email_content) + " " +
    			getString(R.string.app_name) + "\n" + 
					getString(R.string.conference_number) + mConferenceBean.dialin_number + "\n" + 
						getString(R.string.guest_access) + mConferenceBean.guest_access;
    	
    	// Opens a share chooser with the same invite text and a subject.
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("plain/text");
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	intent.putExtra(Intent.EXTRA_TEXT, content);
    	startActivity(intent);
    }
    
    /**
     * Returns an error hint for an empty number; otherwise shows a cancelable progress dialog and
     * asks the call API to dial the number into the conference with dial-in + "x" + guest access,
     * returning null.
     */
    private String callWithConferencePhone(final String toNumber) {
		String errorHint= null;
		
		if (TextUtils.isEmpty(toNumber)) {
			errorHint = getString(R.string.toast_invite_phone_number_cannot_be_empty);
		} else {
			mProcessDialog = DialogUtils.showProgressDialog(this, 
					R.string.loading_dot, 
					true, 
					new OnProgressDialogCancelListener() {
						
						@Override
						public void onProgressDialogCancel() {
							if (!mHasResponse) {
								mHasResponse = true;
								try {
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.MAKE_CALL_WITH_ALLPHONE_TAG);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, false);
			// Reset after the dialog is made, since the dialog's cancel listener reads it to
			// decide whether to cancel the request.
			mHasResponse = false;
			mProcessDialog.show();
			DialogUtils.setDialogWidth(this, mProcessDialog);
			
			String mConNumAndGuest = mConferenceBean.dialin_number + "x" + mConferenceBean.guest_access;
			CallControlAPI.makeCallWhithAllphone(
					this, 
					true, 
					toNumber, 
					mConNumAndGuest, 
					mGroupUUID,
					new OnMakeCallWithAllphoneCompleteListener() {
						@Override
						public void onMakeCallWithAllphoneComplete(int reponseStatus) {
							if (!mHasResponse) {
								try {
									mProcessDialog.dismiss();
								} catch (Exception e) {
								}
								Toast.makeText(ConferenceChatActivity.this,
										reponseStatus == 0 ? R.string.call_with_hardphone_success
												: (reponseStatus == 2 
												? R.string.call_with_hardphone_failed_offline : R.string.call_with_hardphone_failed),
										Toast.LENGTH_SHORT)
										.show();
								
								// Only a 0 status adds the invited number as a member.
								if (reponseStatus == 0) {
									addNewMemberAfterInvite(toNumber);
								}
							}
						}
					});
		}
		return errorHint;
	}

    
    /**
     * Skips numbers that already match a member's id; otherwise adds the number as a member and
     * refreshes the online list when that succeeds.
     */
    private void addNewMemberAfterInvite(String inviteNumber) {
    	boolean hasExist = false;
    	
    	if (mConferenceMemberList != null && mConferenceMemberList.size() > 0) {
        	for (ConferenceMember member : mConferenceMemberList) {
            		if (member.easiio_id.equals(inviteNumber)) {
            			hasExist = true;
            			break;
            		}
            	}
    	}
    	
    	if (hasExist) {
			return ;
		}
		
		ConferenceNewAPI.addSingleConferenceMember(
				ConferenceChatActivity.this, mGroupUUID, inviteNumber, null, 
				inviteNumber, null, new OnAddConferenceMemberListener() {
			
			@Override
			public void onAddConferenceMemberResponse(boolean result) {
				if (result) {
					updateConfMember();
				}
			}
		});
    }
    
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
    	// Every change of the bar, by the user or not, is stored and sent to the service at once.
    	mMicLevelValue = progress;
    	try {
    		adjustMicLevel(mMicLevelValue);
		} catch (Exception e) {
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
     * Posting through Message.obtain sends to mUIHandler, so callers on any thread reach the main
     * thread.
     */
    private void sendMessage(int what) {
    	Message message = Message.obtain(mUIHandler, what);
    	message.sendToTarget();
    }
    
    private void sendMessage(int what, int arg1, int arg2) {
    	Message message = Message.obtain(mUIHandler, what, arg1, arg2);
    	message.sendToTarget();
    }
    
    private void sendMessage(int what, Object object){
    	Message message = Message.obtain(mUIHandler, what, object);
    	message.sendToTarget();
    }
    
    private void sendMessageDelayed(int what,long delay) {
    	Message message = mUIHandler.obtainMessage(what);
    	mUIHandler.sendMessageDelayed(message, delay);
    }
    
    /**
     * Null or empty lists start nothing.
     */
    private void sendFiles(List<MessageFileBean> files) {
    	if (files != null && files.size() > 0) {
    		SendFilesTask Task = new SendFilesTask(this, files);
    		Task.execute();
    	}
    }

    /**
     * Starts the crop activity on the given image with its output written to the shared photo
     * path, replacing the uncropped file; the result comes back under requestCode.
     */
    private void startImageAction(Uri uri, int requestCode, boolean isCrop) {
    	Intent intent;
    	if (isCrop) {
    		intent = new Intent("com.android.camera.action.CROP");
    	} else {
    		intent = new Intent(Intent.ACTION_GET_CONTENT, null);
    	}
    	intent.setDataAndType(uri, "image/*");
    	intent.putExtra("crop", "true");
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.getBizCardPhotoFilePath())));
    	intent.putExtra("return-data", false);
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	intent.putExtra("noFaceDetection", true);
    	startActivityForResult(intent, requestCode);
    }
    
    /**
	 * 开始启动屏幕感应器和屏幕以及键盘的唤醒
	 */
	private void acquireResources() {
		//屏幕和键盘的唤醒
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen-bright wake lock that also wakes the device and stays on briefly after release;
        // it is acquired only if not already held.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, EASIIO_CALL_WAKE_LOCK);

        if (mWakeLock != null && !mWakeLock.isHeld()) {
            MarketLog.i(TAG, "Acquire Wake Lock");
            mWakeLock.acquire();
        }
        
        //屏幕感应器初始化
        proximity = new ProximityUtils(this);
        proximity.setLockerLayout(screenLocker);
        lockScreen(4);
	}
	
	/**
	 * Called from finishConference and onDestroy; fields are set to null, so a second call does
	 * nothing.
	 */
	private void releaseResources() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            MarketLog.i(TAG, "Release Wake Lock");
            mWakeLock.release();
            mWakeLock = null;
        }
        
        if(proximity != null){
        	proximity.destroy();
        	proximity = null;
        }
    }
	
	/**
	 * Does nothing when no call has set up the proximity helper.
	 */
	private void lockScreen(int prMode) {
		if (proximity != null) {
			proximity.lockScreen(prMode);
		}
	}
	
	private void unlockScreen(int prMode){
		if(proximity != null){
			proximity.unlockScreen(prMode);
		}
	}
}
