/*
 * Runs one group chat screen. It loads the newest 30 rows of the group's chat history into a list,
 * loads older rows when the user scrolls to the top, and queries again whenever a content observer
 * or a broadcast reports a change. Outgoing text, images, voice notes and files all follow one
 * pattern: save a local row keyed by a millisecond local id, mark it state 1, upload any
 * attachment, post a JSON message through ConferenceNewAPI, then write state 3 or 2 from the reply
 * callback. A timer-driven progress bar in the title bar animates each send. Voice notes are
 * recorded with MediaRecorder and played with MediaPlayer through the earpiece or the speaker.
 */
package com.belbefen.android.groupchat;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceChatBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.messages.DownloadGroupVoiceMessageTask;
import com.belbefen.android.messages.MessageAttachment;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileSelectorActivity;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.messages.MessageFileViewActivity;
import com.belbefen.android.messages.MessageImageViewActivity;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.messages.StartToSendAttachTask;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.whatsup.WhatsUpPushActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one group at a time, named by mGroupUUID. onCreate, onNewIntent and onResume each finish
 * the activity when that group's ConferenceBean cannot be read, so the send paths read
 * mConferenceBean.group_uuid without a null check.
 */
public class GroupChatActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]GroupChatActivity";
	private ImageButton mBackButton;
	private TextView mTitleView;
	private ImageButton mGroupButton;
	private View mSendProgressView;
	private ProgressBar mSendProgressBar;
	private Toast mToast;
	private ListView mMessageListView;
	private EditText mInputEdit;
	private ImageButton mSendButton;
	private ImageButton mAddButton;
	private ImageButton mVoiceButton;
	private LinearLayout mMessageAddLayout;
	private View mAddImageButton;
	private View mAddTakePhotoButton;
	private View mAddFileButton;
	private Button mRecordButton;
	private LinearLayout mBottomLayout;
	private LinearLayout mMessageBottomLayout;
	private LinearLayout mMessageVoiceLayout;
	private View mRecordingLayout;
	private ImageView mRecordingImageView;
	private Chronometer mRecordingChronometer;
	private TextView mRecordingTextView;
	private TextView mLoadingTextView;
	private View mLoadingProgressView;
	private GroupChatAdapter mGroupChatAdapter;
	private MessagesCountersObserver mMessagesCountersObserver;
	private MediaPlayer mMediaPlayer;
	private MediaRecorder mMediaRecorder;
	private String mVoicePath;
	private ImageView mPlayingImageView;
	private View mPlayingProgressView;
	private TextView mPlayingDurationView;
	private long mPlayingDuration;
	private Timer mUpdateDurationTimer;
	private Timer mTimer;
	private Cursor mChatCursor;
	private DownloadGroupVoiceMessageTask mDownloadVoiceMessageTask;
	private LeaveReceiver mLeaveReceiver;
	private NewMessageAgent mNewMessageAgent;
	private ConferenceBean mConferenceBean;
	private String mGroupUUID = null;
	private UserInfo mUserInfo;
	private long mUserId;
	/**
	 * Public and static, so every instance of this activity shares it; each successful onCreate
	 * replaces it.
	 */
	public static ImageLoader mImageLoader;
	private View voice_play_mode_layout;
	private ImageView voice_image;
	private TextView voice_text;
	private EasiioAlertDialog dialog;
	private GroupChatsChangeReceiver mGroupChatsChangeReceiver;
	/**
	 * Progress percentage for the title bar. timeHandler adds 5 to it every 100 ms, attachment
	 * uploads jump it to 60, and endSendingMessage sets it to 95.
	 */
	private int mCount;
	/**
	 * While false, timeHandler holds mCount at 95 so the bar waits for the server reply. Once
	 * true, the count can pass 100, and finishSendingMessage then hides the bar.
	 */
	private boolean isEndSending;
	/**
	 * True from the start of a send until it ends or fails; isSendMessageButtonEnable keeps the
	 * send button disabled during that time.
	 */
	private boolean mIsInSendingState;
	/**
	 * onCreate routes audio to the earpiece (speaker off, MODE_IN_CALL), and onDestroy restores
	 * MODE_NORMAL. The play-mode toggle switches between the two routes.
	 */
	private AudioManager am;
	/**
	 * True when voice playback goes through the speaker, false when it goes through the earpiece.
	 */
	private boolean is_voice_outside_model = false;
	/**
	 * Makes the earpiece-mode toast appear only on the first voice play in this activity instance.
	 */
	private boolean isFirstVoice = true;
	
	/**
	 * Set when the sync service binds; cleared on disconnect and in onDestroy.
	 */
	private NativeSyncService.LocalSyncBinder syncService;

	/**
	 * Request codes that onActivityResult branches on. The cut code comes back from the crop
	 * intent started by startImageAction.
	 */
	private static final int REQUEST_CODE_OF_ADD_IMAGE = 1900;
	private static final int REQUEST_CODE_OF_TAKE_PHOTO = 1901;
	private static final int REQUEST_CODE_OF_SEND_FILES = 1902;
	private static final int REQUEST_CODE_OF_CUT_IMAGE = 1903;

	/**
	 * Page size. The first load reads this many rows, each scroll to the top asks for this many
	 * more, and getGroupChatContentCursor never asks for fewer.
	 */
	private static final int MAX_QUERY_COUNT_IN_DB = 30;

	/**
	 * The what codes for timeHandler. startSendingMessage posts the literal 1, which equals
	 * SENDING_MODE.
	 */
	private static final int SEND_INIT = 0;
	private static final int SENDING_MODE = 1;
	/**
	 * The what codes for mUpdateDurationHandler. RESET restarts the one-second countdown;
	 * COUNTDOWN takes one second off the displayed time.
	 */
	private static final int UPDATE_DURATION_RESET = 0;
	private static final int UPDATE_DURATION_COUNTDOWN = 1;
	/**
	 * Delay in ms before a scroll-triggered page is applied, so the loading header stays visible
	 * briefly. Observer-driven queries skip this delay.
	 */
	private static final int LOADING_DELAY_LENGTH = 500;

	/**
	 * Binding starts in onCreate. When the service connects, the binder is kept and the current
	 * user's group chats are synced right away.
	 */
	private ServiceConnection syncSvcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			syncService = (NativeSyncService.LocalSyncBinder) rawBinder;
			syncGroupChats(syncService.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			MarketLog.d(TAG, "Sync service disconnected.");
		}
	};

	/**
	 * Asks the bound service to sync group chats for the current user id. Before the service
	 * connects this does nothing, and any failure is only logged.
	 */
	@SuppressLint("HandlerLeak")
	private void syncGroupChats(Context context) {
		if (syncService != null) {
			try {
				syncService.syncGroupsChat(EasiioProviderHelper.getCurrentUserId(this));
			} catch (Throwable error) {
				MarketLog.e(TAG, "syncHistory() call sync failed: ", error);
			}
		}
	}
	
	/**
	 * Runs on the main thread and swaps in a cursor built on startQuery's worker thread while
	 * keeping the user's place in the list. It drops the cursor if it is null or already closed,
	 * or if onDestroy has cleared the adapter.
	 */
	private Handler mLimitQueryHandler = new Handler() {
		public void handleMessage(Message msg) {
			Cursor cursor = (Cursor) msg.obj;
			if ((mGroupChatAdapter == null) || (cursor == null)
					|| (cursor.isClosed())) {
				return;
			}
			// Position and offset are read before changeCursor, while the list still reflects the
			// old cursor.
			int headerCount = mMessageListView.getHeaderViewsCount();
			int newCursorPosition = getPositionInNewCursor(cursor.getCount(),
					headerCount);
			int offsetY = getOffsetY(cursor, newCursorPosition);

			mGroupChatAdapter.changeCursor(cursor);
			// The header takes list position 0, so the cursor position is shifted by the header
			// count. Example: 30 rows grow to 60 with the first message row visible; the cursor
			// position is 30 and the list position is 31.
			mMessageListView.setSelectionFromTop(newCursorPosition
					+ headerCount, offsetY);

			// When the adapter holds every stored row for this group, the header shows the
			// all-loaded text and hides its spinner.
			if (mGroupChatAdapter.getCount() >= ConferenceDAO
					.getGroupChatContentCount(GroupChatActivity.this,
							mUserId, mGroupUUID)) {
				mLoadingTextView
						.setText(R.string.all_messages_content_loaded);
				mLoadingProgressView.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * Handles a tap on a row according to chat_type. Type 0 opens the file viewer only when its
	 * content is a shared server file; 2 opens the image viewer by attachment name; 1 toggles
	 * voice playback; 17 opens the push message screen by row id; 3 opens the file viewer. Any
	 * other type does nothing.
	 */
	private GroupChatAdapter.OnGroupChatItemClickListener mOnItemClickListener = new GroupChatAdapter.OnGroupChatItemClickListener() {
		@Override
		public void onItemClick(View view, final int position) {
			if (mGroupChatAdapter == null) {
				MarketLog.e(TAG,
						"mOnItemClickListener mMessagesAdapter = null");
				return;
			}
			try {
				Cursor cursor = (Cursor) mGroupChatAdapter.getItem(position);
				if (cursor != null) {
					ConferenceChatBean bean = ConferenceDAO
							.readConferenceChatBeanByCursor(cursor);
					if (bean == null) {
						MarketLog.e(TAG, "show click bean is null.");
					} else if (bean.chat_type == 0) {
						if (MessageFileUtils
								.isShareServerFileContent(bean.chat_content)) {
							Intent intent = new Intent(GroupChatActivity.this,
									MessageFileViewActivity.class);
							// The file viewer receives from-type 1 and the row _id, not a file
							// path.
							intent.putExtra(
									"com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE",
									1);
							intent.putExtra(
									"com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID",
									bean._id);
							startActivity(intent);
						}
					} else if (bean.chat_type == 2) {
						Intent intent = new Intent(GroupChatActivity.this,
								MessageImageViewActivity.class);
						intent.putExtra(
								"com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME",
								bean.chat_attachment);
						startActivity(intent);
					} else if (bean.chat_type == 1) {
						// Tapping the row that is already playing only stops it. Tapping another
						// row stops the current one first, so only one voice plays at a time.
						if (mGroupChatAdapter.getPlayingId() == bean._id) {
							stopPlaying();
						} else {
							stopPlaying();
							// Row layouts have separate from_ and to_ widgets. chat_state 4
							// selects the from_ set and any other state selects the to_ set; the
							// chosen views then receive the playback animation and the countdown.
							if (bean.chat_state == 4) {
								mPlayingImageView = (ImageView) view
										.findViewById(R.id.from_image_voice);
								mPlayingProgressView = view
										.findViewById(R.id.from_progress_view);
								mPlayingDurationView = (TextView) view
										.findViewById(R.id.from_duration_view);
							} else {
								mPlayingImageView = (ImageView) view
										.findViewById(R.id.to_image_voice);
								mPlayingProgressView = view
										.findViewById(R.id.to_progress_view);
								mPlayingDurationView = (TextView) view
										.findViewById(R.id.to_duration_view);
							}
							// If the row has no matching image view, nothing is played.
							if (mPlayingImageView != null) {
								if (isFirstVoice) {
									isFirstVoice = false;
									Toast t = Toast
											.makeText(
													GroupChatActivity.this,
													getString(R.string.voice_play_mode_receiver),
													Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.show();
								}
								startPlaying(bean);
							}
						}
					} else if (bean.chat_type == 17) {
						Intent intent = new Intent(GroupChatActivity.this,
								WhatsUpPushActivity.class);
						intent.putExtra(
								"com.belbefen.android.extra.EXTRA_PUSH_MESSAGE_ID",
								bean._id);
						startActivity(intent);
					} else if (bean.chat_type == 3) {
						Intent intent = new Intent(GroupChatActivity.this,
								MessageFileViewActivity.class);
						intent.putExtra(
								"com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE",
								1);
						intent.putExtra(
								"com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID",
								bean._id);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens the options dialog for the long-pressed row. Exceptions while reading the row are
	 * printed and otherwise ignored.
	 */
	private GroupChatAdapter.OnGroupChatItemLongClickListener mOnItemLongClickListener = new GroupChatAdapter.OnGroupChatItemLongClickListener() {
		@Override
		public void onItemLongClick(View view, int position) {
			if (mGroupChatAdapter == null) {
				MarketLog.e(TAG,
						"mOnItemLongClickListener mGroupChatAdapter = null");
				return;
			}
			try {
				Cursor cursor = (Cursor) mGroupChatAdapter.getItem(position);
				if (cursor != null) {
					showLongClickDialog(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Tapping an avatar on one of the current user's own messages opens that user's contact info
	 * screen. For any other sender, the id goes to NewMessageAgent.sendMessage.
	 */
	private GroupChatAdapter.OnHeadImageClickListener mOnHeadImageClickListener = new GroupChatAdapter.OnHeadImageClickListener() {
		@Override
		public void onHeadImageClick(View view, int position) {
			if (mGroupChatAdapter == null) {
				MarketLog.e(TAG,
						"mOnHeadImageClickListener mGroupChatAdapter = null");
				return;
			}
			try {
				Cursor cursor = (Cursor) mGroupChatAdapter.getItem(position);
				if (cursor != null) {
					ConferenceChatBean bean = ConferenceDAO
							.readConferenceChatBeanByCursor(cursor);
					if ((bean == null) || (TextUtils.isEmpty(bean.easiio_id))) {
						MarketLog.e(TAG,
								"mOnHeadImageClickListener easiio_id is null");
					} else {
						if (bean.easiio_id.equals(String.valueOf(mUserId))) {
							ContactsUtils.startContactInfoActivity(
									GroupChatActivity.this, bean.easiio_id,
									1);
						} else {
							mNewMessageAgent.sendMessage(bean.easiio_id);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Checks the intent, then the group id, then the stored conference, and finishes early if any
	 * check fails; in that case nothing below runs and onDestroy finds its fields still null. On
	 * success it switches to earpiece audio, builds the views, then registers two content
	 * observers, two receivers and the sync service binding.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_layout);
		Intent intent = getIntent();
		if (intent == null) {
			MarketLog.e(TAG,"intent is null, finish...");
			finish();
		} else {
			mUserId = EasiioProviderHelper.getCurrentUserId(this);
			mUserInfo = UserInfoDAO.getUserInfo(this);
			mGroupUUID = intent
					.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
			if (TextUtils.isEmpty(mGroupUUID)) {
				MarketLog.e(TAG, "group id is null, finish...");
				finish();
			} else {
				mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(
						GroupChatActivity.this, mGroupUUID);
				if (mConferenceBean == null) {
					MarketLog.e(TAG, "mConferenceBean is null, finish...");
					finish();
				} else {
					// Created again on every create because the field is static.
					mImageLoader = new ImageLoader(GroupChatActivity.this,
							2);
					am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Voice notes start on the earpiece; the play-mode toggle can move them to the
                    // speaker.
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_IN_CALL);
					// buildLayout must run first, because initView sets text on mTitleView, which
					// buildLayout looks up.
					buildLayout();
					initView();
					
					mMessagesCountersObserver = new MessagesCountersObserver();
					// The first registration also fires for URIs below the chat table; the second
					// watches only the user-specific URI. Both trigger a query at the list's
					// current size.
					getContentResolver().registerContentObserver(UriHelper.getUri("conference_chats_tab"), true, mMessagesCountersObserver);
					getContentResolver().registerContentObserver(UriHelper.getUri("conference_chats_tab",mUserId), false, mMessagesCountersObserver);
					
					mLeaveReceiver = new LeaveReceiver();
					IntentFilter filter = new IntentFilter("com.belbefen.android.action.ACTION_LEAVE_GROUP_CHAT");
					registerReceiver(mLeaveReceiver, filter);
					mNewMessageAgent = new NewMessageAgent(GroupChatActivity.this);
					// BIND_AUTO_CREATE starts the service if it is not running; once connected,
					// syncGroupChats runs.
					bindService(new Intent(this, NativeSyncService.class), syncSvcConn, Context.BIND_AUTO_CREATE);
					mGroupChatsChangeReceiver = new GroupChatsChangeReceiver();
					IntentFilter intentFilter = new IntentFilter("com.belbefen.android.action.ACTION_UPDATE_GROUP_CHAT");
					registerReceiver(mGroupChatsChangeReceiver, intentFilter);
				}
			}
		}
	}
	
	/**
	 * Reuses this instance for the group named in the new intent, with the same checks as
	 * onCreate. The observers, receivers and service binding from onCreate stay registered, and
	 * mUserInfo is not reloaded.
	 */
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
			MarketLog.e(TAG, "intent is null, finish...");
			finish();
		} else {
			mUserId = EasiioProviderHelper.getCurrentUserId(this);
			mGroupUUID = intent
					.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID");
			if (TextUtils.isEmpty(mGroupUUID)) {
				MarketLog.e(TAG, "group id is null, finish...");
				finish();
			} else {
				mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(
						GroupChatActivity.this, mGroupUUID);
				if (mConferenceBean == null) {
					MarketLog.e(TAG, "mConferenceBean is null, finish...");
					finish();
				} else {
					// The old group's header and cursor go before initView adds its own.
					mMessageListView.removeHeaderView((View) mLoadingTextView.getParent());
					mGroupChatAdapter.changeCursor(null);
					initView();
				}
			}
		}
	}

	/**
	 * Reads the conference again on every resume, so if the group was left or lost while the
	 * screen was away, the screen finishes. Otherwise it refreshes the title, clears message
	 * notifications, marks the group's chats read and syncs group info and members.
	 */
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(
				GroupChatActivity.this, mGroupUUID);
		if (mConferenceBean == null) {
			MarketLog.e(TAG, "mConferenceBean is null, finish...");
			finish();
		} else {
			mTitleView.setText(mConferenceBean.conf_name);
			MessagesNotification.cancelMessageNotification(GroupChatActivity.this);
			ConferenceDAO.updateReadChats(this, mUserId, mGroupUUID);
			ConferenceNewAPI.syncConferenceInfoAndMember(this, false, true, mGroupUUID, new ConferenceNewAPI.OnConferenceSyncResponseListener() {
				@Override
				public void onConferenceSyncResponse(boolean result) {
					// The input bar stays hidden until the sync reports success; initView starts
					// it hidden.
					mBottomLayout.setVisibility(result ? View.VISIBLE : View.GONE);
				}
			});
		}
	}
	
	/**
	 * True only when the stored host_user_id is non-empty and equals the current user id written
	 * as a decimal string.
	 */
	private boolean isHostUserId() {
		return ((mConferenceBean != null)
				&& !TextUtils.isEmpty(mConferenceBean.host_user_id)
				&& (String.valueOf(mUserId)
						.equals(mConferenceBean.host_user_id)));
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this); 
	}

	/**
	 * Stops playback, gives the audio mode back and unregisters what onCreate registered. Chats
	 * are marked read again so messages that arrived while open are not counted as unread.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		stopPlaying();
		// am is null when onCreate finished early.
		if (am != null) {
			am.setMode(AudioManager.MODE_NORMAL);
		}
		
		MessagesNotification.cancelMessageNotification(GroupChatActivity.this);
		if (mMessagesCountersObserver != null) {
			try {
				GroupChatActivity.this.getContentResolver().unregisterContentObserver(mMessagesCountersObserver);
				mMessagesCountersObserver = null;
			} catch (Exception e) {
				
			}
		}
		if (mGroupChatsChangeReceiver != null) {
			unregisterReceiver(mGroupChatsChangeReceiver);
			mGroupChatsChangeReceiver = null;
		}
		// With the adapter cleared, query handler messages and observer callbacks that arrive
		// later return without touching the list.
		if (mGroupChatAdapter != null) {
			mGroupChatAdapter.clearCacheImage();
			mGroupChatAdapter = null;
		}
		if(mLeaveReceiver != null){
			unregisterReceiver(mLeaveReceiver);
			mLeaveReceiver = null;
		}
		try {
			// The connection is unbound whether or not the service has connected yet.
			if (syncSvcConn != null) {
				unbindService(syncSvcConn);
				syncService = null;
				syncSvcConn = null;
			}
		} catch (Throwable error) {
			MarketLog.e(TAG, "onDestroy() error: " + error.getMessage());
		}
		ConferenceDAO.updateReadChats(this, mUserId, mGroupUUID);
		leakCleanUpRootView();
	}

	/**
	 * Looks up the views that do not depend on the group (title bar, back and group-info buttons,
	 * play-mode toggle). The send progress view starts hidden.
	 */
	private void buildLayout() {
		voice_play_mode_layout = findViewById(R.id.voice_play_mode_layout);
		voice_image = (ImageView) findViewById(R.id.image);
		voice_text = (TextView) findViewById(R.id.text);
		mBackButton = (ImageButton) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GroupChatActivity.this.finish();
			}
		});
		mTitleView = (TextView) findViewById(R.id.title_view);
		mSendProgressView = findViewById(R.id.message_send_title);
		mSendProgressBar = (ProgressBar) findViewById(R.id.send_progressBar);
		mSendProgressView.setVisibility(View.GONE);
		mGroupButton = (ImageButton) findViewById(R.id.button_group_info);
		// Group info opens for the value of mGroupUUID at click time, so it follows any change
		// made in onNewIntent.
		mGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLog.d(TAG, "User click group button.");
				Intent intent = new Intent(GroupChatActivity.this,
						GroupInfoActivity.class);
				intent.putExtra(
						"com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID",
						mGroupUUID);
				startActivity(intent);
			}
		});
	}

	/**
	 * Binds the chat list and the input area and builds a new adapter. It runs on create and again
	 * for each new intent. The header inflated here holds the loading text and spinner that paging
	 * updates.
	 */
	private void initView() {
		mTitleView.setText(mConferenceBean.conf_name);
		mMessageListView = (ListView) findViewById(R.id.messages_content_listview);
		View header = LayoutInflater.from(this).inflate(
				R.layout.footer_loading_layout, null);
		mLoadingTextView = (TextView) header
				.findViewById(R.id.loading_text_view);
		mLoadingProgressView = header.findViewById(R.id.loading_progressbar);
		// The header sits above all rows, so a list position is the cursor position plus one; the
		// paging math depends on this.
		mMessageListView.addHeaderView(header);
		mInputEdit = (EditText) findViewById(R.id.input_message_edit);
		mSendButton = (ImageButton) findViewById(R.id.button_send);
		mAddButton = (ImageButton) findViewById(R.id.button_add);
		mVoiceButton = (ImageButton) findViewById(R.id.button_voice);
		// With empty text the send button is disabled and hidden and the voice button is shown;
		// the text watcher swaps them as text changes.
		mSendButton.setEnabled(isSendMessageButtonEnable());
		mSendButton.setVisibility(View.GONE);
		mVoiceButton.setVisibility(View.VISIBLE);
		mMessageAddLayout = (LinearLayout) findViewById(R.id.message_add_layout);
		mAddImageButton = findViewById(R.id.button_message_add_image);
		mAddTakePhotoButton = findViewById(R.id.button_message_add_take_photo);
		mAddFileButton = findViewById(R.id.button_message_add_file);
		mRecordButton = (Button) findViewById(R.id.button_record);
		mRecordButton.setOnTouchListener(mRecordTouchListener);
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		// Hidden until the sync callback in onResume shows it.
		mBottomLayout.setVisibility(View.GONE);
		mMessageBottomLayout = (LinearLayout) findViewById(R.id.message_bottom_layout);
		mMessageBottomLayout.setVisibility(View.GONE);
		mMessageVoiceLayout = (LinearLayout) findViewById(R.id.message_voice_layout);
		mMessageVoiceLayout.setVisibility(View.GONE);
		mRecordingLayout = findViewById(R.id.message_recording_show_layout);
		mRecordingImageView = (ImageView) findViewById(R.id.message_recording_show_image_view);
		mRecordingChronometer = (Chronometer) findViewById(R.id.message_recording_chronometer);
		mRecordingTextView = (TextView) findViewById(R.id.message_recording_textview);
		mRecordingLayout.setVisibility(View.GONE);
		// initMessageView creates mGroupChatAdapter, and listenerButton then attaches its
		// listeners to it, so this order is required.
		initMessageView();
		listenerButton();
		
		if (mConferenceBean == null) {
			mGroupButton.setVisibility(View.INVISIBLE);
		} else {
			mGroupButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attaches every click, touch, text and scroll handler to the views found in initView,
	 * including the adapter's row, long-press and avatar callbacks.
	 */
	private void listenerButton() {
		MarketLog.i(TAG, "listenerButton()");
		// Touching the list hides the keyboard. Returning false leaves scrolling and clicks to the
		// list itself.
		mMessageListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				hideSoftInputFromWindow();
				return false;
			}
		});
		mGroupChatAdapter.setOnItemClickListener(mOnItemClickListener);
		mGroupChatAdapter.setOnItemLongClickListener(mOnItemLongClickListener);
		mGroupChatAdapter
				.setOnHeadImageClickListener(mOnHeadImageClickListener);
		mSendButton.setEnabled(isSendMessageButtonEnable());
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLog.i(TAG, "User click send button.");
				// When offline, an alert is shown and the text stays in the box; otherwise
				// non-empty text goes to startToSendMessage.
				if (!NetworkUtils.isEasiioAvailable(GroupChatActivity.this)) {
					DialogUtils.showEasiioAlertDialog(
							GroupChatActivity.this,
							R.string.cannot_send_message_title,
							R.string.cannot_send_message_network_error);
				} else {
					if (!TextUtils.isEmpty(mInputEdit.getEditableText()
							.toString())) {
						startToSendMessage();
					}
				}
			}
		});
		mInputEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mMessageListView.setSelection(mMessageListView.getBottom());
				// Tapping the input closes any open add or voice panel.
				hideAddItemLayout();
			}
		});
		mInputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSendButton.setEnabled(isSendMessageButtonEnable());
				if (TextUtils.isEmpty(s.toString())) {
					mSendButton.setVisibility(View.GONE);
					mVoiceButton.setVisibility(View.VISIBLE);
				} else {
					mSendButton.setVisibility(View.VISIBLE);
					mVoiceButton.setVisibility(View.GONE);
				}
			}
		});
		// The bottom panel shows either the add grid or the voice panel. If the panel is closed,
		// this opens it on the add grid; if the voice panel is showing, it switches to the add
		// grid; if the add grid is already showing, it closes the panel. The icons change to
		// match.
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMessageBottomLayout.getVisibility() == View.VISIBLE) {
					if (mMessageAddLayout.getVisibility() == View.GONE) {
						mMessageAddLayout.setVisibility(View.VISIBLE);
						mMessageVoiceLayout.setVisibility(View.GONE);
						mAddButton.setImageResource(R.drawable.icon_message_hide);
						mVoiceButton.setImageResource(R.drawable.icon_message_send_voice);
					} else {
						mMessageBottomLayout.setVisibility(View.GONE);
						mAddButton.setImageResource(R.drawable.icon_message_add);
					}
				} else {
					mMessageBottomLayout.setVisibility(View.VISIBLE);
					mMessageAddLayout.setVisibility(View.VISIBLE);
					mMessageVoiceLayout.setVisibility(View.GONE);
					mAddButton.setImageResource(R.drawable.icon_message_hide);
				}
				hideKeyboard();
			}
		});
		// Does for the voice panel what the add button does for the add grid: opens the panel,
		// switches away from the add grid, or closes the panel when the voice panel is already
		// showing.
		mVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMessageBottomLayout.getVisibility() == View.VISIBLE) {
					if (mMessageVoiceLayout.getVisibility() == View.GONE) {
						mMessageVoiceLayout.setVisibility(View.VISIBLE);
						mMessageAddLayout.setVisibility(View.GONE);
						mVoiceButton.setImageResource(R.drawable.icon_message_hide);
						mAddButton.setImageResource(R.drawable.icon_message_add);
					} else {
						mMessageBottomLayout.setVisibility(View.GONE);
						mVoiceButton.setImageResource(R.drawable.icon_message_send_voice);
					}
				} else {
					mMessageBottomLayout.setVisibility(View.VISIBLE);
					mMessageAddLayout.setVisibility(View.GONE);
					mMessageVoiceLayout.setVisibility(View.VISIBLE);
					mVoiceButton.setImageResource(R.drawable.icon_message_hide);
				}
				hideKeyboard();
			}
		});
		// Picks any image through GET_CONTENT; getImagePath turns the result into a file path.
		mAddImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*");
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				GroupChatActivity.this.startActivityForResult(intentFromGallery,
						REQUEST_CODE_OF_ADD_IMAGE);
			}
		});
		mAddTakePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is not started when storage is not accessible.
				if (!FileUtils.isStorageAccessible()) {
					showToast(R.string.cannot_take_photo_by_storage,
							Toast.LENGTH_SHORT);
				} else {
					try {
						File file = FileUtils.getBizCardPhotoFile();
						// Any leftover photo is deleted first. The preview dialog skips missing
						// files, so it only shows what the camera wrote this time.
						if (file != null && file.exists()) {
							file.delete();
						}
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full image to the file passed as output instead of
						// returning it in the result intent.
						intentFromCapture.putExtra("output",  
							    android.net.Uri.fromFile(file));
						GroupChatActivity.this.startActivityForResult(
								intentFromCapture, REQUEST_CODE_OF_TAKE_PHOTO);
					} catch (Exception e) {
					}
				}
			}
		});
		mAddFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupChatActivity.this,
						MessageFileSelectorActivity.class);
				GroupChatActivity.this.startActivityForResult(intent,
						REQUEST_CODE_OF_SEND_FILES);
				overridePendingTransition(R.anim.slide_in_bottom,
						R.anim.keep_position);
			}
		});
		// Paging happens only when scrolling stops with the header or the first row in view and
		// the database holds more rows than the adapter. The query asks for the current count plus
		// 30, for example 30 becomes 60.
		mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int count = ConferenceDAO
							.getGroupChatContentCount(GroupChatActivity.this,
									mUserId, mGroupUUID);
					if (view.getFirstVisiblePosition() <= 1
							&& mGroupChatAdapter.getCount() < count) {
						MarketLog.d(TAG, "onScrollStateChanged start query...");
						startQuery(
								mGroupChatAdapter != null ? mGroupChatAdapter
										.getCount() + MAX_QUERY_COUNT_IN_DB
										: MAX_QUERY_COUNT_IN_DB, true);
					} else if (mGroupChatAdapter.getCount() >= count) {
						mLoadingTextView
								.setText(R.string.all_messages_content_loaded);
						mLoadingProgressView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Switches between speaker and earpiece. If a note is playing, it restarts from 0 and the
		// countdown resets to the full duration, so the displayed time stays in step with the
		// audio.
		voice_play_mode_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (is_voice_outside_model) {
					setVoiceMode(GroupChatActivity.this, R.drawable.icon_message_voice_ear, R.string.voice_play_mode_receiver_label, R.string.voice_play_mode_receiver);
					is_voice_outside_model = false;
					am.setSpeakerphoneOn(false);
					am.setMode(AudioManager.MODE_IN_CALL);
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.seekTo(0);
						mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
					}
				} else {
					setVoiceMode(GroupChatActivity.this, R.drawable.icon_message_voice_3, R.string.voice_play_mode_outside_label, R.string.voice_play_mode_outside);
					is_voice_outside_model = true;
					am.setSpeakerphoneOn(true);
					am.setMode(AudioManager.MODE_NORMAL);
					if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.seekTo(0);
                        mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
                    }
				}
			}
		});
	}
	
	/**
	 * Updates the toggle's icon and label and shows a long toast in the center of the screen; all
	 * three arguments are resource ids.
	 */
	private void setVoiceMode(Context context, int drawable_res, int text, int toast) {
        voice_image.setImageResource(drawable_res);
        voice_text.setText(context.getResources().getString(text));
        Toast t = Toast.makeText(context, context.getString(toast),
                Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

	/**
	 * Loads the first page of 30 rows on the calling thread and sets a new adapter. If that page
	 * already covers the group's stored total, the header shows the all-loaded text at once.
	 */
	private void initMessageView() {
		MarketLog.i(TAG, "initMessageView()");
		mChatCursor = getGroupChatContentCursor(MAX_QUERY_COUNT_IN_DB);
		mGroupChatAdapter = new GroupChatAdapter(this, mChatCursor);
		mMessageListView.setAdapter(mGroupChatAdapter);
		if ((mGroupChatAdapter != null)
				&& (mGroupChatAdapter.getCount() >= ConferenceDAO
						.getGroupChatContentCount(GroupChatActivity.this,
								mUserId, mGroupUUID))) {
			mLoadingTextView.setText(R.string.all_messages_content_loaded);
			mLoadingProgressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Every handled request first closes the bottom panel. A camera result is used only on
	 * RESULT_OK and is read from the fixed photo path. Gallery and file results need non-null
	 * data. A crop result closes the current preview dialog and opens a new one on the cropped
	 * image, which the crop intent wrote to that same photo path.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_OF_TAKE_PHOTO) {
			hideAddItemLayout();
			try {
				String path = FileUtils.getBizCardPhotoFilePath();
				if (resultCode == RESULT_OK) {
					showSendImageMessageDialog(path);
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_TAKE_PHOTO failed : " + e.toString());
			}
		} else if (requestCode == REQUEST_CODE_OF_ADD_IMAGE) {
			hideAddItemLayout();
			if (data != null) {
				try {
					String path = getImagePath(data);
					showSendImageMessageDialog(path);
				} catch (Exception e) {
					e.printStackTrace();
					MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
				}
			}
		} else if (requestCode == REQUEST_CODE_OF_SEND_FILES) {
			hideAddItemLayout();
			if (data != null) {
				try {
					ArrayList<MessageFileBean> list = data.getParcelableArrayListExtra("com.belbefen.android.EXTRA_SEND_FILES_LIST");
					sendFiles(list);
				} catch (Exception e) {
					e.printStackTrace();
					MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_SEND_FILES failed : " + e.toString());
				}
			}
		} else if (requestCode == REQUEST_CODE_OF_CUT_IMAGE) {
			hideAddItemLayout();
			if (data != null) {
				try {
					// dialog is the preview from showSendImageMessageDialog. It stays open during
					// cropping and is replaced here.
					dialog.dismiss();
					dialog = null;
					String path = FileUtils.getBizCardPhotoFilePath();
					showSendImageMessageDialog(path);
				} catch (Exception e) {
					e.printStackTrace();
					MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
				}
			}
		} else {
			// Request codes not handled here go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resolves the file path of an image picked with
	 * android.intent.action.GET_CONTENT and type image/*.
	 */
	private String getImagePath(Intent data) {
		// Tries the MediaStore DATA column first. If that gives nothing, it decodes the picked
		// image and saves it as a PNG, named by the current time, in the message image cache.
		// Returns null if both attempts fail.
		String path = null;
		if (data == null) {
			return path;
		}
		Uri originalUri = data.getData();
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to this activity's lifecycle. Any failure here, such as
			// a missing column, falls through to the bitmap copy.
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch (Exception e) {

		}
		try {
			if (!TextUtils.isEmpty(path)) {
				return path;
			}
			ContentResolver resolver = getContentResolver();
			Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
					originalUri);
			String filePath = FileUtils.getMsgImageCachePath() + System.currentTimeMillis() + ".png";
			boolean isSave = FileUtils.saveBizcardImageToSDCardByPath(GroupChatActivity.this, photo, filePath);
			if (isSave) {
				path = filePath;
				return path;
			 }
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Shows a preview with cut, cancel and send buttons. It returns without a dialog when the path
	 * is empty or the file is missing. The dialog is kept in the dialog field so that a crop
	 * result can close it.
	 */
	private void showSendImageMessageDialog(final String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		try {
			File file = new File(path);
			if ((file == null) || (!file.exists())) {
				return;
			}
		} catch (Exception e) {
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.dialog_message_out_image, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		builder.setTitle(R.string.send_image);
		builder.setContentView(v);
		dialog = builder.create();
		TextView cut_view = (TextView) dialog.findViewById(R.id.cut_picture);
		cut_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.fromFile(new File(path));
				startImageAction(uri, REQUEST_CODE_OF_CUT_IMAGE, true);
			}
		});
		Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FileUtils.deleteBizCardPhotoFile();
			}
		});
		Button buttonSend = (Button) dialog.findViewById(R.id.button_send);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					startToSendImage(path);
				} catch (Exception e) {
					MarketLog.e(TAG, "Send image failed, e : " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		});
		final ImageView photoView = (ImageView) dialog
				.findViewById(R.id.message_out_imageview);
		final View progressView = dialog.findViewById(R.id.query_proLoading);
		progressView.setVisibility(View.VISIBLE);
		dialog.show();
		Display display = GroupChatActivity.this.getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The window is sized to 80% of the display width and 70% of its height, for example 576
		// by 896 on a 720 by 1280 display. Fixed dp sizes are used if either value comes out zero
		// or negative.
		int screenWidth = (int) (display.getWidth() * 0.8);
		int screenHeight = (int) (display.getHeight() * 0.7);
		if (screenWidth <= 0) {
			screenWidth = DensityUtils.dp_px(250.0F);
		}
		if (screenHeight <= 0) {
			screenHeight = DensityUtils.dp_px(400.0F);
		}
		lp.width = screenWidth;
		lp.height = screenHeight;
		dialog.getWindow().setAttributes(lp);
		// Decoding is posted 100 ms later so the dialog first appears with its spinner. The bitmap
		// is scaled to 70% of each display side, or to 480 by 800 when there is no display. If
		// decoding fails, the spinner stays.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = GroupChatActivity.this.getWindowManager();
				Display display = wm.getDefaultDisplay();
				int screenWidth = 480;
				int screenHeight = 800;
				if (display != null) {
					screenWidth = (int) (display.getWidth() * 0.7);
					screenHeight = (int) (display.getHeight() * 0.7);
				}
				Bitmap photo = BitmapUtils.getBigBitmapByPath(path, screenWidth, screenHeight);
				if (photo != null) {
					photoView.setVisibility(View.VISIBLE);
					photoView.setImageBitmap(photo);
					progressView.setVisibility(View.GONE);
				}
			}
		}, 100);
	 }

	 /**
	  * Sends an image in stages that StartToSendAttachTask reports. Copy, encrypt and upload move
	  * the title progress bar to 10, 30 and 60; then the chat message naming the file is posted
	  * and its callback sets the final state. Both failure types fill the bar, hide it, delete the
	  * capture photo file and mark the row failed with state 2.
	  */
	 private void startToSendImage(String path) {
		if (!NetworkUtils.isEasiioAvailable(this)) {
			DialogUtils
					.showEasiioAlertDialog(
							this,
							R.string.cannot_send_message_title,
							R.string.cannot_send_message_network_error);
		} else {
			// The generated name is used for both the stored copy and the encrypted copy under the
			// user's directories, and it is the name the message carries.
			final String fileName = MessagesUtils.createMessageImageName();
			MessageAttachment attachment = new MessageAttachment();
			attachment.type = 0;
			// Only the reduced bitmap from getSmallBitmap is attached, not the original file.
			attachment.bitmap_file = BitmapUtils.getSmallBitmap(path);
			attachment.file_name = fileName;
			attachment.file_path = FileUtils
					.getBizCardsMsgImagePath(String.valueOf(mUserId)) + fileName;
			attachment.encrypt_file_path = FileUtils
					.getBizCardsEncryptPath(String.valueOf(mUserId))
					+ fileName;
			// The title progress bar is set up here directly instead of through newSendingMessage,
			// so no timer runs until the upload succeeds.
			mIsInSendingState = true;
			isEndSending = false;
			cancelTimer();
			mTitleView.setVisibility(View.GONE);
			mSendProgressView.setVisibility(View.VISIBLE);
			mSendProgressBar.setMax(100);
			mSendProgressBar.setProgress(0);
			// The current time in ms also serves as the local id that every later state update
			// uses to find this row.
			final long localMsgId = System.currentTimeMillis();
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
			chat.is_group_chat = 1;
			// The row is saved with state 0 and moved to state 1 right away. If saving fails,
			// nothing is uploaded.
			boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
			if (isSave) {
				ConferenceDAO.updateConferenceChatState(this,
						1,
						mUserId, localMsgId);
				StartToSendAttachTask task = new StartToSendAttachTask(this,
						attachment, new StartToSendAttachTask.OnCompleteUploadListener() {
							@Override
							public void onCompleteUpload(int type) {
								// A failure before the upload and a failed upload are handled the
								// same way.
								if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED) {
									mSendProgressBar.setProgress(100);
									finishSendingMessage();
									FileUtils.deleteBizCardPhotoFile();
									try {
										if (localMsgId > 0) {
											ConferenceDAO.updateConferenceChatState(GroupChatActivity.this,
											2,
											mUserId, localMsgId);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (type == StartToSendAttachTask.PROGRESS_TYPE_COPY_SUCCESS) {
									mSendProgressBar.setProgress(10);
								} else if (type == StartToSendAttachTask.PROGRESS_TYPE_ENCRYPT_SUCCESS) {
									mSendProgressBar.setProgress(30);
								} else if (type == StartToSendAttachTask.PROGRESS_TYPE_UPLOAD_SUCCESS) {
									// From here the timer animates from 60 up to 95 and waits.
									// endSendingMessage in the reply callback lets it pass 100 and
									// hide the bar.
									mSendProgressBar.setProgress(60);
									mCount = 60;
									startSendingMessage();
									mSendButton.setEnabled(isSendMessageButtonEnable());
									MessageJSONBean jsonBean = new MessageJSONBean();
									jsonBean.msg_type = 2;
									jsonBean.to_group_uuid = mConferenceBean.group_uuid;
									jsonBean.file_name = fileName;
									jsonBean.from_user_id = String.valueOf(mUserId);
									jsonBean.is_group_chat = true;
									String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
									ConferenceNewAPI
											.sendMessageToGroup(
													GroupChatActivity.this,
													mConferenceBean,
													String.valueOf(mUserId),
													msgStr,
													new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
										@Override
										public void onSendGroupMessageResponse(
												boolean result) {
											endSendingMessage();
											mSendButton
													.setEnabled(isSendMessageButtonEnable());
											if (result) {
												ConferenceDAO
														.updateConferenceChatState(
																GroupChatActivity.this,
																3,
																mUserId,
																localMsgId);
											} else {
												ConferenceDAO
														.updateConferenceChatState(
																GroupChatActivity.this,
																2,
																mUserId,
																localMsgId);
									 }
								}
							});
							} else if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED_UPLOAD) {
								mSendProgressBar.setProgress(100);
								finishSendingMessage();
								FileUtils.deleteBizCardPhotoFile();
								try {
									if (localMsgId > 0) {
										ConferenceDAO.updateConferenceChatState(GroupChatActivity.this,
												2,
												mUserId, localMsgId);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					}
				});
				task.execute();
				mInputEdit.getEditableText().clear();
		 }
	 }
  }

	/**
	 * Closes the add grid and the whole bottom panel if they are showing, and resets both button
	 * icons. Does nothing when no panel is open.
	 */
	private void hideAddItemLayout() {
		if (mMessageAddLayout.getVisibility() == View.VISIBLE) {
			mMessageAddLayout.setVisibility(View.GONE);
			mAddButton.setImageResource(R.drawable.icon_message_add);
		}
		if (mMessageBottomLayout.getVisibility() == View.VISIBLE) {
			mMessageBottomLayout.setVisibility(View.GONE);
			mAddButton.setImageResource(R.drawable.icon_message_add);
			mVoiceButton.setImageResource(R.drawable.icon_message_send_voice);
		}
	}

	/**
	 * Its Handler is created on the main thread, so onChange runs there. Each change triggers a
	 * query at the adapter's current row count, so pages already loaded are kept.
	 */
	private class MessagesCountersObserver extends ContentObserver {
		private MessagesCountersObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mGroupChatAdapter != null) {
				int adapterCount = mGroupChatAdapter.getCount();
				startQuery(adapterCount, false);
			}
		}
	}

	/**
	 * Maps the first visible row to its index in a larger cursor: new count minus old count plus
	 * the first visible list position, minus the headers. Position 0 is the header itself, so it
	 * is treated as 1. Example: 30 rows to 60, first visible 0, one header gives 60 − 30 + 1 − 1 =
	 * 30.
	 */
	private int getPositionInNewCursor(int newCursorCount, int headerCount) {
		int firstVisiblePos = mMessageListView.getFirstVisiblePosition();
		if (firstVisiblePos == 0) {
			firstVisiblePos += 1;
		}
		int newCursorPos = newCursorCount - mGroupChatAdapter.getCount()
				+ firstVisiblePos - headerCount;
		return newCursorPos;
	}

	/**
	 * Returns the top pixel of the first visible message row, skipping child 0 when that child is
	 * the header. Returns 0 when there is no such child.
	 */
	private int getOffsetY(Cursor cursor, int newCursorPosition) {
		int i = 0;
		int firstVisiblePos = mMessageListView.getFirstVisiblePosition();
		View firstVisibleItem;
		if (firstVisiblePos == 0) {
			firstVisibleItem = mMessageListView.getChildAt(1);
		} else {
			firstVisibleItem = mMessageListView.getChildAt(0);
		}
		return firstVisibleItem != null ? firstVisibleItem.getTop() : i;
	}

	/**
	 * Applies a floor of 30 rows; for example, a query from an empty adapter (count 0) still asks
	 * for 30.
	 */
	private Cursor getGroupChatContentCursor(int queryCount) {
		int i = queryCount < MAX_QUERY_COUNT_IN_DB ? MAX_QUERY_COUNT_IN_DB
				: queryCount;
		return ConferenceDAO.getGroupChatContentCursor(GroupChatActivity.this, mUserId, mGroupUUID, i);
	}

	/**
	 * Runs the cursor query on a new worker thread and passes the cursor to mLimitQueryHandler on
	 * the main thread. Scroll paging sets needDelay: the header shows the loading text and
	 * spinner, and the result is applied 500 ms later. Observer and broadcast queries are applied
	 * at once.
	 */
	private void startQuery(final int queryCount, final boolean needDelay) {
		if (needDelay) {
			mLoadingTextView.setText(R.string.loading_dot);
			mLoadingProgressView.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			public void run() {
				Cursor cursor = getGroupChatContentCursor(queryCount);
				Message msg = mLimitQueryHandler.obtainMessage();
				msg.obj = cursor;
				if (needDelay) {
					mLimitQueryHandler.sendMessageDelayed(msg,
							LOADING_DELAY_LENGTH);
				} else {
					mLimitQueryHandler.sendMessage(msg);
				}
			}
		}, "[EASIIO]GroupChatActivityQuery").start();
	}

	/**
	 * Sends the input text. The progress bar starts at 0, a local row is saved and marked state 1,
	 * the input is cleared, then the JSON message goes out and its callback sets state 3 or 2. If
	 * the row cannot be saved, the bar is hidden and the text stays in the box.
	 */
	private void startToSendMessage() {
		final String msgContent = mInputEdit.getEditableText().toString();
		if (!TextUtils.isEmpty(msgContent)) {
			newSendingMessage();
			mSendButton.setEnabled(isSendMessageButtonEnable());
			final long localMsgId = System.currentTimeMillis();
			ConferenceChatBean chat = new ConferenceChatBean();
			chat.chat_type = 0;
			chat.chat_content = msgContent;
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
			chat.is_group_chat = 1;
			boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
			if (!isSave) {
				hideProgress();
				mSendButton.setEnabled(true);
			} else {
				// The row goes from state 0 at save to 1 just after. The callback later writes 3
				// on success or 2 on failure, the same values the other send paths use.
				ConferenceDAO.updateConferenceChatState(this, 1, mUserId, localMsgId);
				mInputEdit.getEditableText().clear();
				MessageJSONBean jsonBean = new MessageJSONBean();
				jsonBean.msg_type = 0;
				jsonBean.to_group_uuid = mConferenceBean.group_uuid;
				jsonBean.msg_content = msgContent;
				jsonBean.from_user_id = String.valueOf(mUserId);
				jsonBean.is_group_chat = true;
				String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
				ConferenceNewAPI.sendMessageToGroup(this, mConferenceBean, String.valueOf(mUserId), msgStr, new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
							@Override
							public void onSendGroupMessageResponse(boolean result) {
								endSendingMessage();
								mSendButton.setEnabled(isSendMessageButtonEnable());
								if (result) {
									ConferenceDAO.updateConferenceChatState(GroupChatActivity.this, 3, mUserId,
													localMsgId);
								} else {
									ConferenceDAO
											.updateConferenceChatState(
													GroupChatActivity.this,
													2,
													mUserId, localMsgId);
								}
							}
						});
			}
		}
	}

	/**
	 * Copy appears only for type 0, download only for type 2, and resend only for rows in state 2.
	 * Delete always appears, and the two save buttons never do.
	 */
	private void showLongClickDialog(Cursor cursor) {
		MarketLog.d(TAG, "show long click dialog");
		if (cursor != null) {
			final ConferenceChatBean bean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
			if (bean == null) {
				MarketLog.e(TAG, "show long click dialog bean is null.");
			} else {
				LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(
						R.layout.dialog_long_click_message_content_layout, null);
				final EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(
						this);
				builder.setIcon(R.drawable.icon_dialog_title_for_menu);
				builder.setTitle(R.string.message_options);
				builder.setContentView(v);
				final EasiioAlertDialog dialog = builder.create();
				Button btnCopy = (Button) dialog
						.findViewById(R.id.button_message_copy);
				Button btnResend = (Button) dialog
						.findViewById(R.id.button_message_resend);
				Button btnImg = (Button) dialog
						.findViewById(R.id.button_message_save_img);
				Button btnVoice = (Button) dialog
						.findViewById(R.id.button_message_save_voice);
				Button btnDownload = (Button) dialog
						.findViewById(R.id.button_message_download);
				Button btnDelete = (Button) dialog
						.findViewById(R.id.button_message_delete);
				
				btnImg.setVisibility(View.GONE);
				btnVoice.setVisibility(View.GONE);

				btnCopy.setVisibility(bean.chat_type == 0 ? View.VISIBLE: View.GONE);
				btnDownload.setVisibility(bean.chat_type == 2 ? View.VISIBLE : View.GONE);
				
				btnCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						copyText(bean.chat_content);
					}
				});
				// Resend is offered only for state 2, the value every send path writes on failure.
				btnResend.setVisibility(bean.chat_state == 2 ? View.VISIBLE
								: View.GONE);
				btnResend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						resendMessage(bean);
					}
				});
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Download copies the stored image from the user's message image directory
						// into DOWNLOAD_PATH, creating that directory first if needed. On success
						// the toast shows the destination path.
						String fromPath = FileUtils.getBizCardsMsgImagePath(String
								.valueOf(mUserId)	) + bean.chat_attachment;
						if (!FileUtils.isFileExist(FileUtils.DOWNLOAD_PATH)) {
							try {
								File f = new File(FileUtils.DOWNLOAD_PATH);
								if (!f.mkdirs()) {
									throw new IOException("Cannot create " + FileUtils.DOWNLOAD_PATH);
								}
							} catch (IOException e) {
								MarketLog.d(TAG, "Download image failed...", e);
								Toast.makeText(GroupChatActivity.this, R.string.long_click_message_download_failed, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						String toPath = FileUtils.DOWNLOAD_PATH + "/" + bean.chat_attachment;
						if (FileUtils.CopySdcardFile(fromPath, toPath)) {
							String toastStr = getString(R.string.long_click_message_download_success) + toPath;
							Toast.makeText(GroupChatActivity.this, toastStr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(GroupChatActivity.this, R.string.long_click_message_download_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Deletes only the local row, by _id.
						ConferenceDAO.deleteSingleChat(GroupChatActivity.this, mUserId, bean._id);
					}
				});
				dialog.show();
				DialogUtils.setDialogWidth(this, dialog);
			}
		}
	}

	/**
	 * Copies the trimmed text through the older android.text ClipboardManager API.
	 */
	@SuppressWarnings("deprecation")
	private void copyText(String content) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
	}

	/**
	 * Images and voice notes are resent through startToSendImage and startToSendVoice, with the
	 * path rebuilt from the stored attachment name; those methods save a new row. Every other
	 * type, including 3, is resent below without uploading anything again.
	 */
	private void resendMessage(final ConferenceChatBean chat) {
		if (!NetworkUtils.isEasiioAvailable(this)) {
			DialogUtils.showEasiioAlertDialog(this,R.string.cannot_send_message_title,R.string.cannot_send_message_network_error);
		} else {
			// A null row does nothing.
			if (chat == null) {

			} else if (chat.chat_type == 2) {
				String path = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + chat.chat_attachment;
				startToSendImage(path);
			} else if (chat.chat_type == 1) {
				String path = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + chat.chat_attachment;
				startToSendVoice(path);
			} else {
				newSendingMessage();
				mSendButton.setEnabled(isSendMessageButtonEnable());
				// A text or file resend deletes the failed row and saves it again with a new local
				// id and time, so it moves to the end of the list. The callback reads
				// chat.chat_local_id, which equals localMsgId by then.
				ConferenceDAO.deleteSingleChat(this, mUserId, chat._id);
				final long localMsgId = System.currentTimeMillis();
				chat.update_time = System.currentTimeMillis();
				chat.chat_local_id = localMsgId;
				chat.has_read = 1;
				chat.is_group_chat = 1;
				boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
				if (!isSave) {
					hideProgress();
					mSendButton.setEnabled(true);
				} else {
					ConferenceDAO.updateConferenceChatState(this, 1, mUserId, localMsgId);
					mInputEdit.getEditableText().clear();
					MessageJSONBean jsonBean = new MessageJSONBean();
					// The message type and file name come from the row itself, so a type 3 row
					// resends the same server file name without a new upload.
					jsonBean.msg_type = chat.chat_type;
					jsonBean.to_group_uuid = mConferenceBean.group_uuid;
					jsonBean.msg_content = chat.chat_content;
					jsonBean.file_name = chat.chat_attachment;
					jsonBean.from_user_id = String.valueOf(mUserId);
					jsonBean.is_group_chat = true;
					String msgStr = MessageJSONUtils.createMessageJSON(localMsgId, jsonBean);
					ConferenceNewAPI.sendMessageToGroup(this, mConferenceBean, String.valueOf(mUserId), msgStr, new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
								@Override
								public void onSendGroupMessageResponse(boolean result) {
									endSendingMessage();
									mSendButton.setEnabled(isSendMessageButtonEnable());
									if (result) {
										ConferenceDAO.updateConferenceChatState(GroupChatActivity.this, 3, mUserId, chat.chat_local_id);
									} else {
										ConferenceDAO.updateConferenceChatState(GroupChatActivity.this, 2, mUserId, chat.chat_local_id);
									}
								}
					});
				}
			}
		}
	}

	/**
	 * Hides the keyboard for whichever view has focus; does nothing when no view has focus.
	 */
	private void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
		}
	}

	/**
	 * Back with the bottom panel open only closes the panel and returns false without calling the
	 * superclass. Every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (mMessageBottomLayout.getVisibility() == View.VISIBLE)) {
			hideAddItemLayout();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Same body as hideSoftInputFromWindow; the panel buttons call this one.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
		}
	}

	/**
	 * Last raw screen coordinates of the record gesture, compared with mRecordButtonRect to decide
	 * whether to send or cancel.
	 */
	private int mLastX;
	private int mLastY;
	/**
	 * On-screen bounds of the record button. Created on the first touch and read again on each
	 * move and release.
	 */
	private Rect mRecordButtonRect;
	/**
	 * Set when ACTION_DOWN starts a recording successfully.
	 */
	private boolean mIsRecording = false;

	/**
	 * Press and hold to record. Down starts a new recording; each move updates the hint depending
	 * on whether the finger is still over the button; release stops the recording and sends the
	 * file only when the finger is over the button and stop succeeded, otherwise it deletes the
	 * file. Returning false leaves the button's own touch handling in place.
	 */
	private View.OnTouchListener mRecordTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mRecordButtonRect == null) {
				mRecordButtonRect = new Rect();
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMediaRecorder = null;
				mRecordButton
						.setBackgroundResource(R.drawable.bg_button_orange_pressed);
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();
				mVoicePath = startRecording();
				// An empty path means prepare or start failed, and startRecording has already
				// released the recorder.
				if (TextUtils.isEmpty(mVoicePath)) {
					Toast.makeText(GroupChatActivity.this,
							R.string.recording_failed, Toast.LENGTH_SHORT)
							.show();
					hideRecordingView();
				} else {
					mIsRecording = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				mRecordButton
						.setBackgroundResource(R.drawable.bg_button_orange_nor);
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();
				hideRecordingView();
				boolean stopSuccess = stopRecording();
				// The bounds are read again at release so the test uses the button's current
				// position.
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
				if (withinRange(mLastX, mLastY, mRecordButton, mRecordButtonRect) && stopSuccess) {
					startToSendVoice(mVoicePath);
				} else {
					// A cancelled or failed recording leaves no file behind.
					try {
						File file = new File(mVoicePath);
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Only the hint text and color change while moving; the recording keeps running either
			// way.
			case MotionEvent.ACTION_MOVE:
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
				if (!withinRange(mLastX, mLastY, mRecordButton,
						mRecordButtonRect)) {
					mRecordingTextView.setTextColor(getResources().getColor(
							R.color.orange_color));
					mRecordingTextView.setText(R.string.release_to_cancel);
				} else {
					mRecordingTextView.setTextColor(Color.WHITE);
					mRecordingTextView.setText(R.string.slide_up_to_cancel);
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Inclusive bounds test of raw coordinates against an on-screen rect; for example, x 100
	 * counts as inside when left is 100 and right is 300. A null view always gives false.
	 */
	private boolean withinRange(int x, int y, View view, Rect rect) {
		if ((view != null) 
				&& (x >= rect.left && x <= rect.right)
				&& (y >= rect.top && y <= rect.bottom)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records AAC audio from the microphone into the user's voice directory under a generated name
	 * and returns that path. If prepare or start throws, it returns null after the recorder is
	 * stopped, released and cleared. The recording overlay is shown only on success.
	 */
	private String startRecording() {
		mMediaRecorder = null;
		mMediaRecorder = new MediaRecorder();
		String filePath = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId))
				+ MessagesUtils.createMessageVoiceName();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT); 
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setOutputFile(filePath);

		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			MarketLog.e(TAG, "Start record failed, e = " + e.toString());
			hideRecordingView();
			stopRecording();
			return null;
		}
		showRecordingView();
		return filePath;
	}

	/**
	 * Sets the chronometer base to now so it counts the recording from zero, and starts the
	 * animation drawable on the image view. A null format uses the chronometer's default display.
	 */
	private void showRecordingView() {
		mRecordingLayout.setVisibility(View.VISIBLE);
		mRecordingTextView.setTextColor(Color.WHITE);
		mRecordingTextView.setText(R.string.slide_up_to_cancel);
		mRecordingChronometer.setFormat(null);
		mRecordingChronometer.setBase(SystemClock.elapsedRealtime());
		mRecordingChronometer.start();
		AnimationDrawable drawable = (AnimationDrawable) mRecordingImageView
				.getDrawable();
		drawable.start();
	}

	/**
	 * Errors are logged, not thrown, so callers on the failure paths keep going.
	 */
	private void hideRecordingView() {
		try {
			mRecordingLayout.setVisibility(View.GONE);
			mRecordingChronometer.stop();
			AnimationDrawable drawable = (AnimationDrawable) mRecordingImageView
					.getDrawable();
			if (drawable.isRunning()) {
				drawable.stop();
			}
			mRecordingImageView.clearAnimation();
		} catch (Exception e) {
			MarketLog.e(TAG, "hideRecordingView... failed, e = " + e.toString());
		}
	}

	/**
	 * Returns false whenever stop throws, including when no recorder exists. The recorder is
	 * released and its field cleared either way.
	 */
	private boolean stopRecording() {
		boolean result = false;
		try {
			mMediaRecorder.stop();
			result = true;
		} catch (Exception e) {
			MarketLog.e(TAG, "stop recording failed, e = " + e.getLocalizedMessage());
			result = false;
		} finally {
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
		return result;
	}

	/**
	 * Marks the row as playing in the adapter, then plays the local voice file, downloading it
	 * first if it is missing. When offline with no local file, it only shows a toast. The download
	 * callback clears the downloading flag and spinner, then plays on success or shows a toast and
	 * stops on failure.
	 */
	private void startPlaying(final ConferenceChatBean bean) {
		if (mGroupChatAdapter == null) {
			MarketLog.e(TAG, "Start playing mGroupChatAdapter is null.");
		} else {
			// The downloading flag is cleared before any new download can start.
			mGroupChatAdapter.setDownloading(false);
			if (bean == null) {
				MarketLog.e(TAG, "Start playing bean or imageview is null.");
			} else {
				mGroupChatAdapter.setPlayingId(bean._id);
				// The obverse flag is true for rows in state 3; resetLastItem reads it back to
				// choose the matching static icon.
				mGroupChatAdapter.setPlayingImageObverse((bean.chat_state == 3));
				final String path = FileUtils.getBizCardsMsgVoicePath(String
						.valueOf(mUserId)) + bean.chat_attachment;
				File file = new File(path);
				if (!file.exists()) {
					if (!NetworkUtils.isEasiioAvailable(GroupChatActivity.this)) {
						showToast(R.string.network_unavailable,
								Toast.LENGTH_SHORT);
					} else {
						if (mPlayingProgressView != null) {
							mPlayingProgressView.setVisibility(View.VISIBLE);
						}
						mGroupChatAdapter.setDownloading(true);
						mPlayingDurationView.setText(R.string.download_dots);
						mDownloadVoiceMessageTask = new DownloadGroupVoiceMessageTask(
								GroupChatActivity.this, bean,
								new DownloadGroupVoiceMessageTask.OnCompleteDownloadVoiceListener() {
									@Override
									public void onCompleteDownloadVoice(boolean result) {
										mGroupChatAdapter
												.setDownloading(false);
										if (mPlayingProgressView != null) {
											mPlayingProgressView.setVisibility(View.GONE);
									}
									if (result) {
										startPlaying(path, bean);
									} else {
										showToast(R.string.playing_failed, Toast.LENGTH_SHORT);
										stopPlaying();
								 }
							 }
						});
						mDownloadVoiceMessageTask.execute();
					 }
					} else {
						startPlaying(path, bean);
				 }
			 }
		 }
	 }

  /**
   * Creates a new player; completion and errors both go to stopPlaying, which releases it.
   * Playback starts right after a synchronous prepare. Then the play-mode toggle appears, the
   * countdown starts from the real duration, that duration is saved back to the row, and the row's
   * icon switches to its animation.
   */
  private void startPlaying(String path, final ConferenceChatBean bean) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopPlaying();
				return false;
       }
     });
		try {
			File file = new File(path); 
	        FileInputStream fis = new FileInputStream(file);
	        try {
	        	mMediaPlayer.setDataSource(fis.getFD());
	        } finally {
	        	// MediaPlayer allows closing the stream once setDataSource has returned.
	        	fis.close();
	        }
	        mMediaPlayer.prepare();
	        mMediaPlayer.start();
	        voice_play_mode_layout.setVisibility(View.VISIBLE);
	        mPlayingDuration = mMediaPlayer.getDuration();
	        mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
			ConferenceDAO.updateGroupChatAttachSize(
					GroupChatActivity.this, mUserId, bean._id, mPlayingDuration);
			mPlayingImageView.setEnabled(false);
			mPlayingImageView.setImageResource(mGroupChatAdapter
					.getPlayingImageObverse()
					? R.drawable.message_voice_obverse_anim
					: R.drawable.message_voice_anim);
			AnimationDrawable animation_drawable = (AnimationDrawable) mPlayingImageView
					.getDrawable();
			animation_drawable.start();
		} catch (IOException e) {
			MarketLog.e(TAG, "Start playing failed, e = " + e.toString());
			stopPlaying();
		}
	}

	/**
	 * Can be called with nothing playing: a null player makes the release step throw, and that is
	 * caught and logged. It hides the play-mode toggle, restores the row, releases the player and
	 * cancels any voice download that is running.
	 */
	private void stopPlaying() {
		if (voice_play_mode_layout != null) {
			voice_play_mode_layout.setVisibility(View.GONE);
		}
		resetLastItem();
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		} catch (Exception e) {
			MarketLog.e(TAG, "Release media player failed, e = "
					+ e.getLocalizedMessage());
		}
		try {
			if ((mDownloadVoiceMessageTask != null)
					&& (!mDownloadVoiceMessageTask.isCancelled())) {
				mDownloadVoiceMessageTask.cancel(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Undoes what startPlaying set on the row. It sets the playing id to -1, stops the animation
	 * and restores the static icon, hides the spinner, cancels the countdown timer and puts the
	 * full duration back in the text. Each view reference is then cleared, so a second call leaves
	 * those views alone.
	 */
	private void resetLastItem() {
		if (mGroupChatAdapter != null) {
			mGroupChatAdapter.setPlayingId(-1);
		}
		if (mPlayingImageView != null) {
			mPlayingImageView.setEnabled(true);
			mPlayingImageView.clearAnimation();
			mPlayingImageView
					.setImageResource(mGroupChatAdapter.getPlayingImageObverse()
							? R.drawable.icon_message_voice_obverse
							: R.drawable.icon_message_voice);
			mPlayingImageView = null;
		}
		if (mPlayingProgressView != null) {
			mPlayingProgressView.setVisibility(View.GONE);
			mPlayingProgressView = null;
		}
		if (mUpdateDurationTimer != null) {
			mUpdateDurationTimer.cancel();
			mUpdateDurationTimer = null;
		}
		if (mPlayingDurationView != null) {
			mPlayingDurationView.setText(formatDuration(mPlayingDuration));
			mPlayingDurationView = null;
		}
	}

	/**
	 * Rounds ms to the nearest second and formats the result as two-digit minutes and seconds:
	 * 65,400 becomes 65,900, which is 1 min and 5 s, so 01:05. Minutes above 99 print in full. A
	 * small negative such as −1000 gives 00:00 because integer division truncates toward zero.
	 */
	@SuppressLint("DefaultLocale")
	private String formatDuration(long time) {
		long min = (time + 500) / 60000;
		long sec = (time + 500 - 60000 * min) / 1000;
		String smin;
		if (min < 10) {
			smin = "0" + min;
		} else {
			smin = min + "";
		}
		String ssec;
		if (sec < 10) {
			ssec = "0" + sec;
		} else {
			ssec = sec + "";
		}
		return smin + ":" + ssec;
	}

	/**
	 * Reverses formatDuration for MM:SS text; for example, 01:05 gives 65,000. Text without
	 * exactly one colon gives 0, and non-numeric parts throw NumberFormatException.
	 */
	private long parseDuration(String duration) {
		if (!TextUtils.isEmpty(duration)) {
			String[] time = duration.split(":");
			if (time.length == 2) {
				int min = Integer.parseInt(time[0]);
				int sec = Integer.parseInt(time[1]);
				return (min * 60 + sec) * 1000L;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Runs the countdown on the playing row. RESET replaces any timer with one that posts
	 * COUNTDOWN every second, starting after one second, and shows the full duration. Each
	 * COUNTDOWN reads the shown text, subtracts a second and writes it back, for example 00:05 to
	 * 00:04; at 00:00 the text stays at 00:00.
	 */
	private Handler mUpdateDurationHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DURATION_RESET:
				if (mUpdateDurationTimer != null) {
					mUpdateDurationTimer.cancel();
					mUpdateDurationTimer = null;
				}
				// The Timer runs on its own thread and only posts messages, so the text view is
				// updated on the main thread.
				mUpdateDurationTimer = new Timer();
				mUpdateDurationTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_COUNTDOWN);
					}
				}, 1000L, 1000L);
				if (mPlayingDurationView != null) {
					mPlayingDurationView
							.setText(formatDuration(mPlayingDuration));
				}
				break;
			case UPDATE_DURATION_COUNTDOWN:
				if (mPlayingDurationView != null) {
					mPlayingDurationView.setText(formatDuration(parseDuration(mPlayingDurationView
							.getText().toString()) - 1000));
				}
				break;
			}
		}
	};

	/**
	 * Sends a recorded voice file the same way as an image, with attachment type 2 and message
	 * type 1, and also stores the clip length in chat_attachment_size.
	 */
	private void startToSendVoice(final String path) {
		if (!TextUtils.isEmpty(path)) {
			if (!NetworkUtils.isEasiioAvailable(this)) {
				DialogUtils.showEasiioAlertDialog(this,
						R.string.cannot_send_message_title,
						R.string.cannot_send_message_network_error);
			} else {
				final File voiceFile = new File(path);
				// The duration comes from a temporary MediaPlayer. A zero or negative result
				// becomes 1000; an exception, for example when create returns null, leaves it at
				// 0.
				long duration = 0;
				try {
					MediaPlayer mp = MediaPlayer.create(this,
							Uri.parse(path));
					duration = mp.getDuration();
					if (duration <= 0) {
						duration = 1000;
					}
					mp.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A missing file stops here, before any row is saved.
				if (voiceFile == null || !voiceFile.exists()) {
					MarketLog.e(TAG,
							"startToSendVoice voice file is null or not exist.");
					showToast(R.string.file_not_exits, Toast.LENGTH_SHORT);
				} else {
					final String file_name = voiceFile.getName();
					MessageAttachment attachment = new MessageAttachment();
					attachment.type = 2;
					attachment.voice_file = voiceFile;
					attachment.file_name = file_name;
					attachment.file_path = path;
					attachment.encrypt_file_path = FileUtils
							.getBizCardsEncryptPath(String.valueOf(mUserId))
							+ file_name;
					mIsInSendingState = true;
					isEndSending = false;
					cancelTimer();
					mTitleView.setVisibility(View.GONE);
					mSendProgressView.setVisibility(View.VISIBLE);
					mSendProgressBar.setMax(100);
					mSendProgressBar.setProgress(0);
					final long localMsgId = System.currentTimeMillis();
					ConferenceChatBean chat = new ConferenceChatBean();
					chat.chat_type = 1;
					chat.chat_state = 0;
					chat.chat_local_id = localMsgId;
					chat.chat_attachment = file_name;
					chat.chat_attachment_size = duration;
					chat.group_uuid = mGroupUUID;
					chat.easiio_id = String.valueOf(mUserId);
					chat.update_time = System.currentTimeMillis();
					if (mUserInfo != null) {
						chat.display_name = mUserInfo.user_display_name;
						chat.head_image = mUserInfo.user_head_image;
					}
					chat.has_read = 1;
					chat.is_group_chat = 1;
					boolean isSave = ConferenceDAO.saveConferenceChat(this, chat, mUserId);
					if (isSave) {
						ConferenceDAO.updateConferenceChatState(this,
										1,
										mUserId, localMsgId);
						StartToSendAttachTask task = new StartToSendAttachTask(
								this, attachment,
								new StartToSendAttachTask.OnCompleteUploadListener() {
									@Override
									public void onCompleteUpload(int type) {
										if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED) {
											mSendProgressBar.setProgress(100);
											finishSendingMessage();
											FileUtils.deleteBizCardPhotoFile();
											try {
												if (localMsgId > 0) {
													ConferenceDAO
															.updateConferenceChatState(
																	GroupChatActivity.this,
																	2,
																	mUserId,
																	localMsgId);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else if (type == StartToSendAttachTask.PROGRESS_TYPE_COPY_SUCCESS) {
											mSendProgressBar.setProgress(10);
										} else if (type == StartToSendAttachTask.PROGRESS_TYPE_ENCRYPT_SUCCESS) {
											mSendProgressBar.setProgress(30);
										} else if (type == StartToSendAttachTask.PROGRESS_TYPE_UPLOAD_SUCCESS) {
											mSendProgressBar.setProgress(60);
											mCount = 60;
											startSendingMessage();
											mSendButton
													.setEnabled(isSendMessageButtonEnable());
											MessageJSONBean jsonBean = new MessageJSONBean();
											jsonBean.msg_type = 1;
											jsonBean.to_group_uuid = mConferenceBean.group_uuid;
											jsonBean.file_name = file_name;
											jsonBean.from_user_id = String.valueOf(mUserId);
											jsonBean.is_group_chat = true;
											String msgStr = MessageJSONUtils
													.createMessageJSON(
															localMsgId, jsonBean);
											ConferenceNewAPI
													.sendMessageToGroup(
															GroupChatActivity.this,
															mConferenceBean,
															String.valueOf(mUserId),
															msgStr,
															new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
																@Override
																public void onSendGroupMessageResponse(
																		boolean result) {
																	endSendingMessage();
																	mSendButton
																			.setEnabled(isSendMessageButtonEnable());
																	if (result) {
																		ConferenceDAO
																				.updateConferenceChatState(
																						GroupChatActivity.this,
																						3,
																						mUserId,
																						localMsgId);
																	} else {
																		ConferenceDAO
																				.updateConferenceChatState(
																						GroupChatActivity.this,
																						2,
																						mUserId,
																						localMsgId);
																	}
																}
															});
										} else if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED_UPLOAD) {
											mSendProgressBar.setProgress(100);
											finishSendingMessage();
											FileUtils.deleteBizCardPhotoFile();
											try {
												if (localMsgId > 0) {
													ConferenceDAO
															.updateConferenceChatState(
																	GroupChatActivity.this,
																	2,
																	mUserId,
																	localMsgId);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
						task.execute();
						mInputEdit.getEditableText().clear();
					}
				}
			}
		}
	}

	/**
	 * The timer is a daemon and posts to timeHandler, so views are only touched on the main
	 * thread. Any previous timer is cancelled first so only one feeds mCount.
	 */
	@SuppressLint("HandlerLeak")
	private void startSendingMessage() {
		cancelTimer();
		TimerTask taskMessage = new TimerTask() {
			public void run() {
				Message message = timeHandler.obtainMessage();
				message.what = 1;
				timeHandler.sendMessage(message);
			}
		};
		mTimer = new Timer(true);
		mTimer.schedule(taskMessage, 100, 100);
	}

	/**
	 * Ends the progress display: stops the timer, shows the title again, resets the count to 0 and
	 * marks the send as ended.
	 */
	private void finishSendingMessage() {
		mIsInSendingState = false;
		cancelTimer();
		mTitleView.setVisibility(View.VISIBLE);
		mSendProgressView.setVisibility(View.GONE);
		mCount = 0;
		isEndSending = true;
	}

	/**
	 * Starts the progress animation for a text send. It marks the send as running, resets the bar
	 * to 0 both directly and through a SEND_INIT message, then starts the 100 ms timer. At 5 per
	 * tick the bar reaches its cap of 95 after 1.9 s and stays there until endSendingMessage.
	 */
	@SuppressLint("HandlerLeak")
	private void newSendingMessage() {
		mIsInSendingState = true;
		isEndSending = false;
		cancelTimer();
		Message message = timeHandler.obtainMessage();
		message.what = SEND_INIT;
		timeHandler.sendMessage(message);
		mTitleView.setVisibility(View.GONE);
		mSendProgressView.setVisibility(View.VISIBLE);
		mSendProgressBar.setMax(100);
		mSendProgressBar.setProgress(0);
		mCount = 0;
		startSendingMessage();
	}

	/**
	 * Called from the send callbacks. It jumps the count to 95 and lifts the cap, so the running
	 * timer shows 100 on the next tick and calls finishSendingMessage on the tick after, when the
	 * count reaches 105.
	 */
	private void endSendingMessage() {
		mIsInSendingState = false;
		mCount = 95;
		isEndSending = true;
	}

	/**
	 * Starts the timer at 95 with the cap active, so the bar stays at 95 until something sets
	 * isEndSending.
	 */
	@SuppressWarnings("unused")
	@SuppressLint("HandlerLeak")
	private void sendingMessage() {
		mIsInSendingState = true;
		isEndSending = false;
		mCount = 95;
		mTitleView.setVisibility(View.GONE);
		mSendProgressView.setVisibility(View.VISIBLE);
		TimerTask taskMessage = new TimerTask() {
			public void run() {
				Message message = timeHandler.obtainMessage();
				message.what = SENDING_MODE;
				timeHandler.sendMessage(message);
			}
		};
		mTimer = new Timer(true);
		mTimer.schedule(taskMessage, 100, 100);
	}

	/**
	 * Hides the bar and stops the timer without setting isEndSending; used when the local row
	 * cannot be saved.
	 */
	private void hideProgress() {
		mIsInSendingState = false;
		cancelTimer();
		mTitleView.setVisibility(View.VISIBLE);
		mSendProgressView.setVisibility(View.GONE);
	}

	/**
	 * Cancelling the timer stops new ticks; ticks already posted to timeHandler still run.
	 */
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Bound to the main thread when it is created. Each SENDING_MODE tick adds 5, holds the count
	 * at 95 until the send has ended, and ends the display once the count passes 100.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message message_) {
			switch (message_.what) {
			case SEND_INIT:
				mCount = 0;
				mSendProgressBar.setProgress(mCount);
				break;
			case SENDING_MODE:
				mCount = mCount + 5;
				if (mCount >= 95 && !isEndSending) {
					mCount = 95;
				}
				if (mCount > 100) {
					finishSendingMessage();
				}
				mSendProgressBar.setProgress(mCount);
				break;
			default:
				break;
			}
			super.handleMessage(message_);
		}
	};

	/**
	 * Enabled only when the input is non-empty and no send is in progress.
	 */
	private boolean isSendMessageButtonEnable() {
		return !TextUtils.isEmpty(mInputEdit.getText()) && !mIsInSendingState;
	}

	/**
	 * Closes the screen when the leave-group broadcast arrives; the intent's extras are not read.
	 */
	private class LeaveReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			MarketLog.e(TAG, "Received LeaveReceiver notification");
			finish();
		}
	}

	/**
	 * SendFilesTask's constructor reads element 0, so a task is started only for a non-empty list.
	 */
	private void sendFiles(List<MessageFileBean> list) {
		if ((list != null) && (list.size() > 0)) {
			SendFilesTask sendFilesTask = new SendFilesTask(this, list);
			sendFilesTask.execute();
		}
	}

	/**
	 * One progress report. type is one of SendFilesTask's TYPE_ codes; for a view update, progress
	 * holds the zero-based file index, otherwise it holds a percentage.
	 */
	private static class SendFilesProgress {
		public int type;
		public int progress;

		public SendFilesProgress(int _type, int _progress) {
			type = _type;
			progress = _progress;
		}
	}

	/**
	 * Sends the picked files one after another in the background, behind a dialog that shows the
	 * current file and its progress. Each file waits for its send callback before the next one
	 * starts.
	 */
	private class SendFilesTask extends
			AsyncTask<Void, SendFilesProgress, Boolean> {
		/**
		 * The kinds of progress report that onProgressUpdate handles.
		 */
		private static final int TYPE_UPDATE_VIEW = 0;
		private static final int TYPE_UPDATE_PROGRESS = 1;
		private static final int TYPE_UPDATE_FAILED = 2;
		/**
		 * Cleared by the send callback; the wait loop in doInBackground checks it.
		 */
		private boolean isSendingFiles = true;
		private Context mContext;
		private List<MessageFileBean> filesList;
		/**
		 * Checked before each file. The Cancel button clears it, which stops the loop before the
		 * next file but not during the current one.
		 */
		private boolean isDoingTask = false;
		private View contentView;
		private ImageView fileTypeView;
		private TextView fileNameView;
		private ProgressBar sendProgressBar;
		private TextView sendTitle;
		private EasiioAlertDialog sendDialog;

		/**
		 * Fills the dialog with file 1 of n (for example 1 of 3) so it is correct before the first
		 * progress update arrives.
		 */
		public SendFilesTask(Context context, List<MessageFileBean> list) {
			mContext = context;
			filesList = list;
			contentView = LayoutInflater.from(mContext).inflate(R.layout.send_files_list_item_layout, null);
			fileTypeView = (ImageView) contentView.findViewById(R.id.send_files_type_img);
			fileNameView = (TextView) contentView.findViewById(R.id.send_files_name_view);
			sendProgressBar = (ProgressBar) contentView.findViewById(R.id.send_files_progressBar);
			sendTitle = (TextView) contentView.findViewById(R.id.send_files_title);
			sendTitle.setText(mContext.getString(R.string.title_sending_files, "1", "" + filesList.size()));
			MessageFileBean file = filesList.get(0);
			fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(file.file_type_int));
			fileNameView.setText(file.file_name);
			sendProgressBar.setMax(100);
			sendProgressBar.setProgress(0);
		}

		/**
		 * Shows the dialog on the main thread before the work begins. setCancelable(false) keeps
		 * back presses from closing it, so only the Cancel button closes it early, and
		 * onPostExecute dismisses it when the task ends.
		 */
		@Override
		protected void onPreExecute() {
			EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.icon_dialog_title_info);
			builder.setTitle(R.string.title_send_files);
			builder.setContentView(contentView);
			builder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					isDoingTask = false;
					dialog.dismiss();
				}
			});
			sendDialog = builder.create();
			sendDialog.setCancelable(false);
			sendDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isDoingTask = false;
						}
					});
			sendDialog.show();
			DialogUtils.setDialogWidth(mContext, sendDialog);
		}

		/**
		 * Runs on the main thread. A view update shows file index + 1 out of the total and resets
		 * the bar; a progress update sets the bar; a failure shows a toast while the loop goes on.
		 */
		@Override
		protected void onProgressUpdate(SendFilesProgress... values) {
			if ((values != null) && (values.length > 0)) {
				SendFilesProgress progress = values[0];
				switch (progress.type) {
				case TYPE_UPDATE_VIEW:
					sendTitle.setText(mContext.getString(R.string.title_sending_files, "" + (progress.progress + 1), "" + filesList.size()));
					MessageFileBean file = filesList.get(progress.progress);
					fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(file.file_type_int));
					fileNameView.setText(file.file_name);
					sendProgressBar.setProgress(0);
					break;
				case TYPE_UPDATE_PROGRESS:
					sendProgressBar.setProgress(progress.progress);
					break;
				case TYPE_UPDATE_FAILED:
					GroupChatActivity.this.showToast(R.string.send_failed, Toast.LENGTH_SHORT);
					break;
				default:
					break;
				}
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected Boolean doInBackground(Void... params) {
			isDoingTask = true;
			for (int i = 0; (i < filesList.size()) && isDoingTask; i++) {
				isSendingFiles = true;
				// count drives the progress animation while the task waits for the send callback.
				int count = 1;
				publishProgress(new SendFilesProgress[] { new SendFilesProgress(
						TYPE_UPDATE_VIEW, i) });
				final long localMsgId = System.currentTimeMillis();
				MessageFileBean file = filesList.get(i);
				if (file != null) {
					// file_kind 1 uploads a local file: encrypt, upload, then post a type 3
					// message naming the uploaded file. Any other kind posts a type 0 message
					// whose content refers to an existing server file by path; the row tap handler
					// checks such content with isShareServerFileContent.
					if (file.file_kind == 1) {
						// A new server-side name is generated from the file type and stored back
						// on the bean as file_server_name.
						String fileName = MessagesUtils.createMessageFileName(file.file_type);
						file.file_server_name = fileName;
						MessageAttachment attachment = new MessageAttachment();
						attachment.type = 3;
						attachment.file = new File(file.file_path);
						attachment.file_name = fileName;
						attachment.file_path = file.file_path;
						attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(
								String.valueOf(mUserId))+ fileName;
						publishProgress(new SendFilesProgress[] { new SendFilesProgress(
								TYPE_UPDATE_PROGRESS, 10) });
						String content = MessageFileUtils
								.formatShareServerFileContent(file.file_name,
										file.file_size);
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
						chat.is_group_chat = 1;
						boolean isSave = ConferenceDAO.saveConferenceChat(
								GroupChatActivity.this, chat, mUserId);
						if (!isSave) {
							// A file whose row cannot be saved is skipped. Encrypt and upload
							// failures also skip to the next file after a failure toast, and none
							// of these cases reach the wait loop.
							continue;
						} else {
							ConferenceDAO
									.updateConferenceChatState(
											GroupChatActivity.this,
											1,
											mUserId, localMsgId);
						}
						try {
							// The local file is encrypted into the user's encrypt directory under
							// the generated name before the upload call, which receives that name.
							AESUtils.encryptFile(String.valueOf(mUserId),
									attachment.file_name, new File(
											attachment.file_path), new File(
											attachment.encrypt_file_path));
						} catch (Exception e) {
							e.printStackTrace();
							publishProgress(new SendFilesProgress[] { new SendFilesProgress(
									TYPE_UPDATE_FAILED, 0) });
							continue;
						}
						publishProgress(new SendFilesProgress[] { new SendFilesProgress(
								TYPE_UPDATE_PROGRESS, 20) });
						boolean isUploadSuccess = UploadFilesUtils
								.uploadEncryptMsgFileToServer(mContext,
										String.valueOf(mUserId),
										attachment.file_name, attachment.type);
						if (!isUploadSuccess) {
							ConferenceDAO
									.updateConferenceChatState(
											GroupChatActivity.this,
											2,
											mUserId, localMsgId);
							publishProgress(new SendFilesProgress[] { new SendFilesProgress(
									TYPE_UPDATE_FAILED, 0) });
							continue;
						} else {
							final String msgContent = content;
							MessageJSONBean jsonBean = new MessageJSONBean();
							jsonBean.msg_type = 3;
							jsonBean.to_group_uuid = mConferenceBean.group_uuid;
							jsonBean.msg_content = msgContent;
							jsonBean.file_name = fileName;
							jsonBean.from_user_id = String.valueOf(mUserId);
							jsonBean.is_group_chat = true;
							String msgStr = MessageJSONUtils
									.createMessageJSON(localMsgId, jsonBean);
							ConferenceNewAPI
									.sendMessageToGroup(
											GroupChatActivity.this,
											mConferenceBean,
											String.valueOf(mUserId),
											msgStr,
											new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
												@Override
												public void onSendGroupMessageResponse(
														boolean result) {
													isSendingFiles = false;
													if (result) {
														ConferenceDAO
																.updateConferenceChatState(
																		GroupChatActivity.this,
																		3,
																		mUserId,
																		localMsgId);
													} else {
														ConferenceDAO
																.updateConferenceChatState(
																		GroupChatActivity.this,
																		2,
																		mUserId,
																		localMsgId);
														publishProgress(new SendFilesProgress[] { new SendFilesProgress(
																TYPE_UPDATE_FAILED,
																0) });
													}
												}
											});
						}
					} else {
						String content = MessageFileUtils
								.formatShareServerFileContent(file.file_path,
										file.file_size);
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
						chat.is_group_chat = 1;
						boolean isSave = ConferenceDAO.saveConferenceChat(
								GroupChatActivity.this, chat, mUserId);
						if (!isSave) {
							// For a shared server file, failing to save the row ends the whole
							// task, not just this file.
							return false;
						} else {
							ConferenceDAO
									.updateConferenceChatState(
											GroupChatActivity.this,
											1,
											mUserId, localMsgId);
							// The input is cleared through runOnUiThread because this code runs on
							// the worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mInputEdit.getEditableText().clear();
								}
							});
							final String msgContent = content;
							MessageJSONBean jsonBean = new MessageJSONBean();
							jsonBean.msg_type = 0;
							jsonBean.to_group_uuid = mConferenceBean.group_uuid;
							jsonBean.msg_content = msgContent;
							jsonBean.from_user_id = String.valueOf(mUserId);
							jsonBean.is_group_chat = true;
							String msgStr = MessageJSONUtils
									.createMessageJSON(localMsgId, jsonBean);
							ConferenceNewAPI
									.sendMessageToGroup(
											GroupChatActivity.this,
											mConferenceBean,
											String.valueOf(mUserId),
											msgStr,
											new ConferenceNewAPI.OnSendGroupMessageResponseListener() {
												@Override
												public void onSendGroupMessageResponse(
														boolean result) {
													isSendingFiles = false;
													if (result) {
														ConferenceDAO
																.updateConferenceChatState(
																		GroupChatActivity.this,
																		3,
																		mUserId,
																		localMsgId);
													} else {
														ConferenceDAO
																.updateConferenceChatState(
																		GroupChatActivity.this,
																		2,
																		mUserId,
																		localMsgId);
														publishProgress(new SendFilesProgress[] { new SendFilesProgress(
																TYPE_UPDATE_FAILED,
																0) });
													}
												}
											});
						}
					}
					// Checks every 200 ms until the send callback clears isSendingFiles, showing
					// 20, 40, 60, then 80% for counts 1, 2, 3 and 4 or more. When count reaches
					// 100, after about 20 s, the wait gives up with a failure toast.
					while (isSendingFiles) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						publishProgress(new SendFilesProgress[] { new SendFilesProgress(
								TYPE_UPDATE_PROGRESS, (count > 4 ? 4 : count)*20) });
						count++;
						if (count >= 100) {
							publishProgress(new SendFilesProgress[] { new SendFilesProgress(
									TYPE_UPDATE_FAILED, 0) });
							break;
						}
					}
					// After a completed wait, the bar is shown full for 200 ms before the next
					// file.
					if (count < 100) {
						publishProgress(new SendFilesProgress[] { new SendFilesProgress(
								TYPE_UPDATE_PROGRESS, 100) });
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Returns null on normal completion; only the save failure above returns false, and
			// onPostExecute does not read the value.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses the dialog however the loop ended: all files done, Cancel pressed, or a
			// failed save.
			sendDialog.dismiss();
			isDoingTask = false;
		}
	}
	
	/**
	 * Queries at the current size when the update broadcast arrives, the same as
	 * MessagesCountersObserver.
	 */
	private class GroupChatsChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (mGroupChatAdapter != null) {
				int adapterCount = mGroupChatAdapter.getCount();
				startQuery(adapterCount, false);
			}
		}
	}
	
	/**
	 * Starts a crop intent, or GET_CONTENT when isCrop is false. The extras ask for a JPEG written
	 * to the fixed photo path instead of data returned in the intent, and the result comes back
	 * under requestCode.
	 */
	private void startImageAction(Uri uri, int requestCode, boolean isCrop) {
		Intent intent = null;
		if (isCrop) {
			intent = new Intent("com.android.camera.action.CROP");
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		}
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("output", Uri.fromFile(new File(FileUtils.getBizCardPhotoFilePath())));
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}
}
