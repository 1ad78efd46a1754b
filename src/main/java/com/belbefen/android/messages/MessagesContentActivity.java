/*
 * Shows one conversation with a single opposite user as a scrolling list of stored messages, and
 * lets the user send text, images, voice clips and files into it. Rows are loaded in pages by
 * startQuery on a worker thread and swapped into MessagesAdapter on the main thread by
 * mLimitQueryHandler, which keeps the same message at the top when a larger cursor replaces a
 * smaller one. Every send path shares mIsInSendingState, mLocalMsgId, mCount and the timers: a
 * send starts the progress bar, and mIResponseListener or the send-complete broadcast finds the
 * row by mLocalMsgId and lets the bar finish. Names and avatars come from RefreshContactInfoTask,
 * voice is recorded by a press-and-hold touch listener and played with MediaPlayer, and onCreate
 * must run buildLayout before the adapter and send setup because those steps read the views it
 * finds.
 */
package com.belbefen.android.messages;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.MessageAPI;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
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
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DateTimeUtils;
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

public class MessagesContentActivity extends EasiioActivity implements OnScrollListener {

	/**
	 * Prefix for every log line here, and part of the query thread's name.
	 */
	private static final String TAG = "[EASIIO] MessagesContentActivity";

	/**
	 * Extra delay in milliseconds between the end of a scroll-triggered query and the swap of its
	 * cursor, so the loading header stays on screen meanwhile.
	 */
	private static final int LOADING_DELAY_LENGTH = 500;
	/**
	 * Page size: getMessageContentCursor never asks for fewer rows than this, and each scroll to
	 * the top asks for this many more than are loaded.
	 */
	private static final int MAX_QUERY_COUNT_IN_DB = 30;
	private static final int SEND_INIT = 0;

	/**
	 * Id of the other party and the key of every conversation query here; it is read from the
	 * intent extra in onCreate and onNewIntent, and an empty value makes the activity finish.
	 */
	private String mOppositeUserId = null;
	/**
	 * Id of a message to forward when the screen opens; -1 when the extra is absent, and any value
	 * of 0 or more makes initSendMessage send that row's content again.
	 */
	private long mMessageId = -1;
	/**
	 * Current account id, read in onCreate and again in each onResume; it scopes every DAO call
	 * and every per-user file path.
	 */
	private long mUserId = 0;
	/**
	 * True when a stored message of this conversation has type 17 (push); it picks the adapter row
	 * layout, hides the input bar, trims the popup and changes the list styling.
	 */
	private boolean mIsWhatsUpPush = false;

	private TextView mTitleView;
	private ListView mContentListView;
	private View mLoadingProgressView;
	private TextView mLoadingTextView;
	private ImageButton mBackButton;
	private ImageButton mMenuButton;
	private EditText mInputEdit;
	private ImageButton mSendButton;
	private ImageButton mAddButton;
	private ImageButton mVoiceButton;
	/**
	 * Made invisible in buildLayout and given no listener here.
	 */
	private View mShareScreenButton;
	private Button mRecordButton;

	/**
	 * Progress header that takes the title's place while a send is in flight.
	 */
	private View mSendProgressView;
	private ProgressBar mSendProgressBar;

	/**
	 * Bottom panel and its two pages; the add and voice buttons keep at most one page visible at a
	 * time.
	 */
	private LinearLayout mMessageBottomLayout;
	private LinearLayout mMessageAddLayout;
	private LinearLayout mMessageVoiceLayout;
	private View mAddImageButton;
	private View mAddTakePhotoButton;
	private View mAddFileButton;

	private PopupWindow mPopupWindow;

	/**
	 * Adapter over the current page; its row count is the size passed to each re-query, so a
	 * refresh keeps every page already loaded.
	 */
	private MessagesAdapter mMessagesAdapter;

	/**
	 * Rounded avatars set by RefreshContactInfoTask on its worker thread and read by bindView; a
	 * null value falls back to the default contact drawable.
	 */
	private Bitmap mMyPhoto;
	private Bitmap mOppositePhoto;

	private ImageLoader mMessageImageLoader;
	/**
	 * Display name found by RefreshContactInfoTask; copied into each outgoing bean as displayname
	 * when not empty.
	 */
	private String mTitleStr;

	/**
	 * First cursor given to each new adapter; later pages are swapped in with changeCursor and are
	 * not stored in this field.
	 */
	private Cursor mCursor;

	/**
	 * Registered in onCreate and unregistered in onDestroy; its changes trigger a re-query at the
	 * current row count.
	 */
	private MessagesCountersObserver mMessagesCountersObserver;
	private GetMessageReceiver mGetMessageReceiver;

	private Resources mResources;

	/**
	 * True while one send is in flight; it blocks the add and voice panels, disables the send
	 * button, and makes a forwarded message be stored as failed instead of sent.
	 */
	private boolean mIsInSendingState;
	/**
	 * Local row id of the message being sent; the response listener and the send-complete
	 * broadcast use it to choose which row to update, so only one send is tracked at a time.
	 */
	private long mLocalMsgId;

	/**
	 * Used by the popup's Call button to call mOppositeUserId.
	 */
	private RingOutAgent mRingOutAgent;

	private Toast mToast;

	/**
	 * Change header information using AsyncTask
	 * */
	public class RefreshContactInfoTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Every return path of doInBackground sets REFRESH_RESULT_SUCCESS, and onPostExecute does
		 * not read the value.
		 */
		private static final int REFRESH_RESULT_SUCCESS = 0;
		private static final int REFRESH_RESULT_FAILED = 1;

		private Context mContext;

		public RefreshContactInfoTask(Context context) {
			mContext = context;
		}

		/**
		 * Resolves the header name and both avatars on a worker thread in priority order: push
		 * sender, company directory by id then by number, friends, contacts, and finally the phone
		 * book. The first source that matches ends the search, and results are written to the
		 * activity fields rather than returned.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			int result = REFRESH_RESULT_FAILED;
			// A message of this conversation decides the path; type 17 marks a push conversation
			// whose avatar is fetched from the address stored in the message.
			MessageBean bean = MessagesUtils.getMessageByOppositeUserId(MessagesContentActivity.this, mUserId,
					mOppositeUserId);
			if (bean != null && bean.message_type == 17) {// push message
				// load opposite avatar
				String filePath = FileUtils.getBizCardsAvatarPath(String.valueOf(mUserId))
						+ new String(Base64.encode(bean.opposite_avatar.getBytes(), Base64.NO_WRAP)) + ".jpg";
				// The cache file name above is the avatar address Base64-encoded without line
				// wraps plus .jpg, so one address always reuses one file; the cached thumbnail at
				// avatar size is tried before any download.
				mOppositePhoto = BitmapUtils
						.getBitmapThumbnail(filePath, EasiioConstants.AVATAR_WIDTH_HEIGHT,
								EasiioConstants.AVATAR_WIDTH_HEIGHT);
				// On a cache miss the avatar is downloaded, and only a non-null bitmap is written
				// to disk, so a failed fetch leaves no cache file.
				if (mOppositePhoto == null) {
					mOppositePhoto = DownloadFilesUtils.getBitmapByHttpGetSimply(bean.opposite_avatar);
					if (mOppositePhoto != null) {
						FileUtils.saveBizcardImageToSDCardByPath(mContext, mOppositePhoto, filePath);
					}
				}
				// Rounded once here so bindView can draw the bitmap as is.
				if (mOppositePhoto != null) {
					mOppositePhoto = BitmapUtils.getRoundedCornerBitmap(mOppositePhoto,
							EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				// Push conversations stop here, so mMyPhoto and mTitleStr are not resolved for
				// them and the header keeps the opposite_name set in buildLayout.
				result = REFRESH_RESULT_SUCCESS;
				return result;
			}
			// Own avatar: first from the stored profile's head image, then from the company
			// directory entry whose id equals mUserId; a profile that cannot be read leaves
			// mMyPhoto untouched.
			UserInfo userInfo = UserInfoDAO.getUserInfo(mContext);
			if (userInfo != null) {
				mMyPhoto = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId,
						userInfo.user_head_image);
				if (mMyPhoto == null) {
					CompanyUser myUser = CompanyDAO.getCompanyUserByEasiioId(mContext, mUserId,
							String.valueOf(mUserId));
					if (myUser != null) {
						mMyPhoto = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId,
								myUser.head_image);
					}
				}
				if (mMyPhoto != null) {
					mMyPhoto = BitmapUtils.getRoundedCornerBitmap(mMyPhoto, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			}

			// get from company's contact
			CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(MessagesContentActivity.this, mUserId,
					mOppositeUserId);
			// mOppositeUserId is also matched against company contact numbers, as it is matched
			// against the phone book below, so a conversation keyed by a number can still find its
			// company user.
			if (user == null) {
				user = CompanyDAO.getCompanyUserByContactNumber(mContext, mUserId, mOppositeUserId);
			}
			if (user != null) {
				// A missing name becomes an empty string, which onPostExecute skips, so the old
				// title stays.
				mTitleStr = TextUtils.isEmpty(user.display_name) ? "" : user.display_name;
				// No second source is tried for the opposite avatar; a missing head image leaves
				// mOppositePhoto null and the default drawable is drawn.
				mOppositePhoto = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, user.head_image);
				if (mOppositePhoto != null) {
					mOppositePhoto = BitmapUtils
							.getRoundedCornerBitmap(mOppositePhoto, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				result = REFRESH_RESULT_SUCCESS;
				return result;
			}

			// get from easiio friends
			EasiioFriendBean easiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(MessagesContentActivity.this,
					mUserId, mOppositeUserId);
			// Second source: the friends list, matched by account id only.
			if (easiioFriendBean != null) {
				mTitleStr = TextUtils.isEmpty(easiioFriendBean.display_name) ? "" : easiioFriendBean.display_name;
				mOppositePhoto = DownloadFilesUtils.getEasiioFriendHeadImage(mContext, mUserId,
						easiioFriendBean.head_image);
				if (mOppositePhoto != null) {
					mOppositePhoto = BitmapUtils.getRoundedCornerBitmap(mOppositePhoto,
							EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				result = REFRESH_RESULT_SUCCESS;
				return result;
			}

			// get from easiio contacts
			FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(MessagesContentActivity.this, mUserId,
					mOppositeUserId);
			// Third source: the friend contacts list, again matched by account id.
			if (friendBean != null) {
				mTitleStr = TextUtils.isEmpty(friendBean.friend_name) ? "" : friendBean.friend_name;
				mOppositePhoto = DownloadFilesUtils.getEasiioFriendHeadImage(mContext, mUserId,
						friendBean.friend_head_image);
				if (mOppositePhoto != null) {
					mOppositePhoto = BitmapUtils.getRoundedCornerBitmap(mOppositePhoto,
							EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				result = REFRESH_RESULT_SUCCESS;
				return result;
			}

			// get contact info from phone book
			ContactBinding binding = ContactsUtils.bindContactByNumber(MessagesContentActivity.this,
					mOppositeUserId);
			// The phone book is the last source; when it has no match, the title and photo fields
			// keep whatever earlier runs set, and the task still reports success.
			if (binding != null && binding.hasContact) {
				mTitleStr = binding.displayName;
				// A photo lookup failure is only logged; the phone book name set above stays.
				try {
					Bitmap photo = ContactsUtils.getContactInfoPhoto(MessagesContentActivity.this, binding.photoId);
					if (photo != null) {
						mOppositePhoto = BitmapUtils.getRoundedCornerBitmap(photo,
								EasiioConstants.AVATAR_ROUND_LENGTH);
					} else {
						mOppositePhoto = null;
					}
				} catch (Exception e) {
					MarketLog.e(TAG, "set photo failed : " + e.toString());
				}
			}
			result = REFRESH_RESULT_SUCCESS;
			return result;
		}

		/**
		 * Runs on the main thread: the title is updated only for a non-empty name, and all rows
		 * are redrawn so bindView picks up the new avatars; any exception while touching views is
		 * printed and dropped.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (!TextUtils.isEmpty(mTitleStr)) {
					mTitleView.setText(mTitleStr);
				}
				if (mMessagesAdapter != null) {
					mMessagesAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * to get messages from database and display them
	 */
	private void startQuery(final int queryCount, final boolean needDelay) {
		// Only scroll-triggered loads pass needDelay: they show the loading header and hold the
		// result back LOADING_DELAY_LENGTH ms. Refreshes after sends, deletes and data changes
		// swap in without the header.
		if (needDelay) {
			mLoadingTextView.setText(R.string.loading_dot);
			mLoadingProgressView.setVisibility(View.VISIBLE);
		}
		// The database query runs off the main thread; the cursor is handed to mLimitQueryHandler,
		// which was created on the main thread with the activity, so every adapter change happens
		// there.
		Thread queryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = getMessageContentCursor(queryCount);
				Message msg = mLimitQueryHandler.obtainMessage();
				msg.obj = cursor;
				if (needDelay) {
					mLimitQueryHandler.sendMessageDelayed(msg, LOADING_DELAY_LENGTH);
				} else {
					mLimitQueryHandler.sendMessage(msg);
				}
			}
		}, TAG + "Query");

		queryThread.start();
	}

	/*
	 * We need to save the position of listview because that will facilate us to show message since last time user leave
	 * it.
	 */
	private Handler mLimitQueryHandler = new Handler() {

		// Swaps in a freshly queried cursor while keeping the same message at the same height on
		// screen, then hides the loading header once every row of the conversation is loaded.
		@Override
		public void handleMessage(Message msg) {
			Cursor cursor = (Cursor) msg.obj;
			// A cursor that arrives after onDestroy (adapter null) or is already closed is closed
			// here instead of being kept.
			if (mMessagesAdapter != null && cursor != null && !cursor.isClosed()) {
				int headerCount = mContentListView.getHeaderViewsCount();
				// Position and pixel offset are measured before changeCursor, while the list still
				// shows the old rows; afterwards the old first visible row could no longer be
				// found.
				int newCursorPosition = getPositionInNewCursor(cursor.getCount(), headerCount);
				int offsetY = getOffsetY(cursor, newCursorPosition);
				mMessagesAdapter.changeCursor(cursor);
				// Header rows come before the adapter rows, so the header count is added back to
				// turn a cursor index into a list position.
				mContentListView.setSelectionFromTop(newCursorPosition + headerCount, offsetY);
				// Compares loaded rows with the total count in the database; equal or more means
				// no older rows remain.
				if (mMessagesAdapter.getCount() >= MessagesDAO.getMessageContentCountInDB(MessagesContentActivity.this,
						mUserId, mOppositeUserId)) {
					mLoadingTextView.setText(R.string.all_messages_content_loaded);
					mLoadingProgressView.setVisibility(View.GONE);
				}
			} else if (cursor != null) {
				cursor.close();
			}
		};
	};

	/**
	 * Maps the first visible list row to its index in the new cursor, assuming the extra rows were
	 * added before the old ones. Position 0 is the loading header, so it is treated as 1, the
	 * first message row. Example: old adapter 30 rows, new cursor 60, first visible position 3,
	 * one header: 60 - 30 + 3 - 1 = 32.
	 */
	private int getPositionInNewCursor(int newCursorCount, int headerCount) {
		int firstVisiblePos = mContentListView.getFirstVisiblePosition();
		if (firstVisiblePos == 0) {
			firstVisiblePos++;
		}
		int newCursorPos = newCursorCount - mMessagesAdapter.getCount() + firstVisiblePos - headerCount;
		return newCursorPos;
	}

	/**
	 * Returns the top pixel of the first visible message row so setSelectionFromTop can put it
	 * back at the same height; when the header is the first visible child, child 1 is the first
	 * message row.
	 */
	private int getOffsetY(Cursor cursor, int newCursorPosition) {
		int offsetY = 0;
		int firstVisiblePos = mContentListView.getFirstVisiblePosition();

		View firstVisibleItem;
		if (firstVisiblePos == 0) {
			firstVisibleItem = mContentListView.getChildAt(1);
		} else {
			firstVisibleItem = mContentListView.getChildAt(0);
		}

		// With no such child, as in an empty list, the offset is 0.
		if (firstVisibleItem != null) {
			offsetY = firstVisibleItem.getTop();
		}

		return offsetY;
	}

	/**
	 * Reads the conversation from the intent, builds the views, loads the first page synchronously
	 * and registers the observer and receiver that drive later refreshes. It finishes at once when
	 * the intent or its opposite user id is missing; in that case no view, adapter or listener is
	 * set up, and onDestroy then runs with those fields still null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			// The forward id extra is optional; without it mMessageId stays -1 and no forward
			// happens.
			mOppositeUserId = intent.getStringExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID");
			mMessageId = intent.getLongExtra("com.belbefen.android.extra.EXTRA_FORWARD_MESSAGE_ID", -1);
			if (TextUtils.isEmpty(mOppositeUserId)) {
				MarketLog.e(TAG, "mOppositeUserId is null, finish.");
				finish();
			} else {
				MarketLog.i(TAG, "OnCreate partner mOppositeUserId = " + mOppositeUserId + ", mMessageId = "
						+ mMessageId);
				setContentView(R.layout.messages_content_layout);
				// mUserId must be set before the DAO lookups below, all of which are keyed by it.
				mUserId = EasiioProviderHelper.getCurrentUserId(this);
				mRingOutAgent = new RingOutAgent(this);

				// get instance
				mMediaRecorder = new MediaRecorder();
				// Image loader for picture rows; recycleBitmapCaches clears its entries in
				// onDestroy.
				mMessageImageLoader = new ImageLoader(this, 0);

				// analyse push message and build layout
				MessageBean bean = MessagesUtils.getMessageByOppositeUserId(MessagesContentActivity.this, mUserId,
						mOppositeUserId);
				// The push flag must be known before buildLayout and before the adapter is
				// created, because both pick layouts from it.
				if (bean == null) {
					mIsWhatsUpPush = false;
				} else {
					mIsWhatsUpPush = (bean.message_type == 17);
				}

				// The play-mode bar starts from the current speakerphone state, so the first tap
				// switches away from it.
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mIsOutsideMode = mAudioManager.isSpeakerphoneOn();

				// The popup is built before the layout; it is rebuilt again on every onResume.
				initPopupWindow();
				// buildLayout finds mContentListView and the input views, which the adapter and
				// initSendMessage below need.
				buildLayout(bean);
				mResources = getResources();

				// The first page is queried on the main thread so the list is filled when the
				// activity first draws.
				mCursor = getMessageContentCursor(MAX_QUERY_COUNT_IN_DB);
				mMessagesAdapter = new MessagesAdapter(this, mCursor);
				mContentListView.setAdapter(mMessagesAdapter);

				// Both the whole message table URI with its descendants and the per-user URI are
				// observed; any change re-queries at the current row count.
				mMessagesCountersObserver = new MessagesCountersObserver();
				getContentResolver().registerContentObserver(UriHelper.getUri("message_tab"),
						true, mMessagesCountersObserver);
				getContentResolver().registerContentObserver(
						UriHelper.getUri("message_tab", mUserId), false,
						mMessagesCountersObserver);

				// Listens for new-message and send-complete broadcasts; unregistered in onDestroy.
				mGetMessageReceiver = new GetMessageReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.belbefen.android.action.ACTION_GET_NEW_MESSAGE");
				filter.addAction("com.belbefen.android.action.ACTION_SEND_MESSAGE_COMPLETE");
				registerReceiver(mGetMessageReceiver, filter);

				// init send message
				initSendMessage();

				// display draft message
				showDraft();
			}
		}
	}

	/**
	 * Reuses this activity for another conversation, or the same one: the current input is saved
	 * as a draft for the old user first, then the cursor, adapter, send state and draft are
	 * rebuilt for the new id. Title and avatars are refreshed by onResume, which the platform
	 * calls after onNewIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MarketLog.d(TAG, "onNewIntent...");
		if (intent != null) {
			// The draft must be saved before mOppositeUserId changes, or the text would be stored
			// under the new conversation.
			updateDraft();
			mOppositeUserId = intent.getStringExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID");
			mMessageId = intent.getLongExtra("com.belbefen.android.extra.EXTRA_FORWARD_MESSAGE_ID", -1);
			if (TextUtils.isEmpty(mOppositeUserId)) {
				MarketLog.e(TAG, "onNewIntent mOppositeUserId is null, finish.");
				finish();
			} else {
				MarketLog.i(TAG, "OnCreate partner mOppositeUserId = " + mOppositeUserId + ", mMessageId = "
						+ mMessageId);

				// re-init cursor and adapter
				try {
					// The previous conversation's first cursor is closed before the new adapter is
					// built.
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// analyse push message and build layout
				MessageBean bean = MessagesUtils.getMessageByOppositeUserId(MessagesContentActivity.this, mUserId,
						mOppositeUserId);
				if (bean == null) {
					mIsWhatsUpPush = false;
				} else {
					mIsWhatsUpPush = (bean.message_type == 17);
				}
				// The input bar is hidden for push conversations and shown again for normal ones.
				if (mIsWhatsUpPush) {
					findViewById(R.id.bottom_layout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
				}

				// A new adapter is created instead of changing the cursor because MessagesAdapter
				// fixes its row layout in the constructor from mIsWhatsUpPush, which may have
				// changed above.
				mCursor = getMessageContentCursor(MAX_QUERY_COUNT_IN_DB);
				mMessagesAdapter = new MessagesAdapter(this, mCursor);
				mContentListView.setAdapter(mMessagesAdapter);

				initSendMessage();

				// The old text is cleared before the new draft is shown, since showDraft writes
				// nothing when the new conversation has no text draft.
				mInputEdit.getEditableText().clear();
				showDraft();
			}
		}
	}

	/**
	 * Restores the sending indicator if the database still holds an in-flight message of this
	 * conversation, then handles a forward request. Images and voice are sent again from their
	 * local files; other types are sent as a new bean with the same type and content.
	 */
	private void initSendMessage() {
		// analyse is in sending
		mIsInSendingState = MessagesUtils.isInSendingMessage(MessagesContentActivity.this, mUserId, mOppositeUserId);
		// A send left pending from earlier resumes the progress bar and starts the timeout
		// watchdog.
		if (mIsInSendingState) {
			showSendingInOnCreate();
		}

		// forward message
		if (mMessageId >= 0) {
			// Forwarding begins as soon as the screen opens, before the user does anything.
			MarketLog.d(TAG, "From forward, start to send message.");

			// parse send message
			MessageBean message = MessagesUtils.getMessageByID(MessagesContentActivity.this, mUserId, mMessageId);
			// Type 2 attachments are read from the image folder and type 1 from the voice folder,
			// both by attach_name.
			if (message.message_type == 2) {
				String path = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + message.attach_name;
				startToSendImage(path);

			} else if (message.message_type == 1) {
				String path = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + message.attach_name;
				startToSendVoice(path);

			} else {
				MessageJSONBean bean = new MessageJSONBean();
				bean.msg_type = message.message_type;
				bean.msg_content = message.message_content;
				bean.to_user_id = mOppositeUserId;
				bean.from_user_id = String.valueOf(mUserId);
				if (!TextUtils.isEmpty(mTitleStr)) {
					bean.displayname = mTitleStr;
				}

				// save in db
				if (mIsInSendingState) {
					// While another send is in flight the forward is not sent: the user is told,
					// and the message is stored with a time-based local id and put straight into
					// state 4, one of the states the long-press menu offers for resend.
					DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this, R.string.send_failed,
							R.string.exist_message_in_sending);

					// save into db
					mLocalMsgId = System.currentTimeMillis();
					MessagesDAO.saveSendMessage(MessagesContentActivity.this, mUserId, mLocalMsgId, bean);
					MessagesDAO.updateSendMessageState(MessagesContentActivity.this, mUserId, mLocalMsgId, 4);

				} else {
					// The progress and mIsInSendingState are set before the button state is
					// computed, so the button is disabled for the whole send.
					newSendingMessage();
					mSendButton.setEnabled(isSendMessageButtonEnable());
					mLocalMsgId = MessagesUtils.sendMessage(MessagesContentActivity.this, mUserId, mOppositeUserId,
							bean, mIResponseListener);
					// A non-positive local id means the send did not start, so the progress is
					// removed and the button is re-evaluated.
					if (mLocalMsgId <= 0) {
						hideProgress();
						mSendButton.setEnabled(isSendMessageButtonEnable());
					}
				}
			}
		}
	}

	/**
	 * Clears message notifications, marks this conversation read, and refreshes whatever may have
	 * changed while away: the account, header info, popup actions and rows. The list selector and
	 * divider then follow the push flag.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		MessagesNotification.cancelMessageNotification(this);
		MessagesDAO.updateMessageAsRead(this, mUserId, mOppositeUserId);

		// reset mResources
		mResources = getResources();

		// notify content data is changed
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		// Header info is resolved asynchronously; the title and avatars change when the task posts
		// its result.
		refreshContactInfo();
		initPopupWindow();
		MarketLog.d(TAG, "onResume start query...");
		if (mMessagesAdapter != null) {
			// Re-queries with the number already loaded, so older pages the user scrolled to stay
			// loaded.
			startQuery(mMessagesAdapter.getCount(), false);

		}
		// The same all-loaded check runs here synchronously, since the re-query above delivers its
		// cursor later.
		if (mMessagesAdapter != null
				&& mMessagesAdapter.getCount() >= MessagesDAO.getMessageContentCountInDB(MessagesContentActivity.this,
						mUserId, mOppositeUserId)) {
			mLoadingTextView.setText(R.string.all_messages_content_loaded);
			mLoadingProgressView.setVisibility(View.GONE);
		}

		if (mIsWhatsUpPush) {
			mContentListView.setSelector(R.drawable.bg_home_whats_up_item);
			mContentListView.setDivider(getResources().getDrawable(R.drawable.bg_gray_line));
		} else {
			mContentListView.setSelector(R.color.transparentColor);
			mContentListView.setDivider(null);
			mContentListView.setDividerHeight(0);
		}

	}

	private ImageView mVoiceImageView;
	private TextView mVoiceTextView;
	private View mVoicePlayModeLayout;

	private AudioManager mAudioManager;
	/**
	 * True while playback goes to the speaker; toggled by the play-mode bar together with the
	 * audio route.
	 */
	private boolean mIsOutsideMode = false;

	/**
	 * The earpiece hint toast is shown only on the first clip played in this activity instance.
	 */
	private boolean isFirstVoice = true;

	/**
	 * Finds every view the activity uses, sets the collapsed input state (send hidden, voice
	 * shown, all panels gone) and wires the listeners; callers must run it before anything else
	 * reads these fields.
	 */
	private void buildLayout(MessageBean bean) {
		mVoicePlayModeLayout = findViewById(R.id.voice_play_mode_layout);
		mVoiceImageView = (ImageView) findViewById(R.id.image);
		mVoiceTextView = (TextView) findViewById(R.id.text);
		mTitleView = (TextView) findViewById(R.id.title_view);
		// Without a stored message the title keeps the layout's text until RefreshContactInfoTask
		// sets one.
		if (bean != null) {
			mTitleView.setText(TextUtils.isEmpty(bean.opposite_name) ? getString(R.string.main_tab_messages)
					: bean.opposite_name);
		}
		mSendProgressView = findViewById(R.id.message_send_title);
		mSendProgressBar = (ProgressBar) findViewById(R.id.send_progressBar);
		mSendProgressView.setVisibility(View.GONE);

		mMenuButton = (ImageButton) findViewById(R.id.button_little_menu);
		mContentListView = (ListView) findViewById(R.id.messages_content_listview);

		// The loading indicator is added as a list header, so list position 0 is that header and
		// message rows start at 1; the paging and position code relies on this.
		View header = LayoutInflater.from(this).inflate(R.layout.footer_loading_layout, null);
		mLoadingTextView = (TextView) header.findViewById(R.id.loading_text_view);
		mLoadingProgressView = header.findViewById(R.id.loading_progressbar);
		mContentListView.addHeaderView(header);
		mContentListView.setOnScrollListener(this);

		mInputEdit = (EditText) findViewById(R.id.input_message_edit);
		mSendButton = (ImageButton) findViewById(R.id.button_send);
		mAddButton = (ImageButton) findViewById(R.id.button_add);
		mVoiceButton = (ImageButton) findViewById(R.id.button_voice);
		mRecordButton = (Button) findViewById(R.id.button_record);
		// The record button works by press and hold, so it gets a touch listener instead of a
		// click listener.
		mRecordButton.setOnTouchListener(mRecordTouchListener);

		mMessageBottomLayout = (LinearLayout) findViewById(R.id.message_bottom_layout);
		mMessageBottomLayout.setVisibility(View.GONE);
		mMessageAddLayout = (LinearLayout) findViewById(R.id.message_add_layout);
		mMessageAddLayout.setVisibility(View.GONE);
		mMessageVoiceLayout = (LinearLayout) findViewById(R.id.message_voice_layout);
		mMessageVoiceLayout.setVisibility(View.GONE);

		mAddImageButton = findViewById(R.id.button_message_add_image);
		mAddTakePhotoButton = findViewById(R.id.button_message_add_take_photo);
		mAddFileButton = findViewById(R.id.button_message_add_file);
		mShareScreenButton = findViewById(R.id.button_message_screen_share);
		mShareScreenButton.setVisibility(View.INVISIBLE);

		// mInputEdit is found above, so the enable check can read its text here.
		mSendButton.setEnabled(isSendMessageButtonEnable());
		mSendButton.setVisibility(View.GONE);
		mVoiceButton.setVisibility(View.VISIBLE);

		mRecordingLayout = findViewById(R.id.message_recording_show_layout);
		mRecordingImageView = (ImageView) findViewById(R.id.message_recording_show_image_view);
		mRecordingChronometer = (Chronometer) findViewById(R.id.message_recording_chronometer);
		mRecordingTextView = (TextView) findViewById(R.id.message_recording_textview);
		mRecordingLayout.setVisibility(View.GONE);

		mBackButton = (ImageButton) findViewById(R.id.button_back);
		// Push conversations get no input bar.
		if (mIsWhatsUpPush) {
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		}
		onActionListner();
	}

	/**
	 * Attaches every click, touch and text listener; the add and voice buttons toggle one shared
	 * bottom panel in which at most one of their two pages is visible.
	 */
	private void onActionListner() {
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLog.d(TAG, "User click menu message content button.");
				if (mPopupWindow != null) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(v);
					}
				}
			}
		});

		// Returning false lets the list keep its normal scrolling after the keyboard is hidden.
		mContentListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		// Sends the typed text as a type 0 message, then clears the input and re-queries so the
		// pending row appears.
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLog.i(TAG, "User click send button.");
				// Without network nothing is sent and the typed text stays in the input.
				if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
					DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this,
							R.string.cannot_send_message_title, R.string.cannot_send_message_network_error);
				} else if (!TextUtils.isEmpty(mInputEdit.getEditableText().toString())) {
					// Progress starts before the send call so the response listener can end it.
					newSendingMessage();
					mSendButton.setEnabled(isSendMessageButtonEnable());
					MessageJSONBean bean = new MessageJSONBean();
					bean.msg_type = 0;
					bean.msg_content = mInputEdit.getEditableText().toString();
					bean.to_user_id = mOppositeUserId;
					if (!TextUtils.isEmpty(mTitleStr)) {
						bean.displayname = mTitleStr;
					}
					mLocalMsgId = MessagesUtils.sendMessage(MessagesContentActivity.this, mUserId, mOppositeUserId,
							bean, mIResponseListener);
					if (mLocalMsgId <= 0) {
						hideProgress();
						mSendButton.setEnabled(isSendMessageButtonEnable());
					}
					// The input is cleared only after its content has been copied into the bean.
					mInputEdit.getEditableText().clear();

					MarketLog.d(TAG, "user send message start query...");
					if (mMessagesAdapter != null) {
						// Re-query at the current size so the new pending row is drawn.
						startQuery(mMessagesAdapter.getCount(), false);
					}

				}
			}
		});

		mInputEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Moves the list toward its newest rows and closes the bottom panel when the user
				// taps into the input.
				mContentListView.setSelection(mContentListView.getBottom());
				hideAddItemLayout();
			}
		});

		mInputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send and voice buttons swap places: empty input shows voice, any text shows
				// send.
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

		// Three cases: panel closed opens it on the add page; panel open on the voice page
		// switches to the add page; panel open on the add page closes it. The icons follow the
		// open page, and nothing opens while a send is in flight.
		mAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsInSendingState) {
					showToast(R.string.message_in_sending, Toast.LENGTH_SHORT);
				} else {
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
			}
		});

		mAddImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a picker for any image type; the result arrives in onActivityResult under
				// REQUEST_CODE_OF_ADD_IMAGE.
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, REQUEST_CODE_OF_ADD_IMAGE);
			}
		});

		mAddTakePhotoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without accessible storage there is nowhere for the camera to write, so the user
				// is told and nothing starts.
				if (!FileUtils.isStorageAccessible()) {
					showToast(R.string.cannot_take_photo_by_storage, Toast.LENGTH_SHORT);
					return;
				}
				try {
					// The previous capture file is deleted first, so the existence check in
					// showSendImageMessageDialog passes only for a new capture.
					File file = FileUtils.getBizCardPhotoFile();
					if (file != null && file.exists()) {
						file.delete();
					}

					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to the fixed photo file; onActivityResult reads it back
					// from the same path.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intentFromCapture, REQUEST_CODE_OF_TAKE_PHOTO);
				} catch (Exception e) {
				}
			}
		});

		mAddFileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file selector returns a list of chosen files, which onActivityResult passes
				// to sendFiles.
				Intent intent = new Intent(MessagesContentActivity.this, MessageFileSelectorActivity.class);
				startActivityForResult(intent, REQUEST_CODE_OF_SEND_FILES);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
			}
		});

		// Mirror of the add button for the voice page, using the same three cases.
		mVoiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsInSendingState) {
					showToast(R.string.message_in_sending, Toast.LENGTH_SHORT);
				} else {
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
			}
		});

		// Switches playback between earpiece (speaker off, in-call mode) and speaker (speaker on,
		// normal mode). A clip that is playing restarts from 0 and its countdown is reset, so it
		// is heard whole on the new route.
		mVoicePlayModeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsOutsideMode) {
					setVoiceMode(MessagesContentActivity.this, R.drawable.icon_message_voice_ear,
							R.string.voice_play_mode_receiver_label, R.string.voice_play_mode_receiver);
					mIsOutsideMode = false;
					mAudioManager.setSpeakerphoneOn(false);
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.seekTo(0);
						mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
					}
				} else {
					setVoiceMode(MessagesContentActivity.this, R.drawable.icon_message_voice_3,
							R.string.voice_play_mode_outside_label, R.string.voice_play_mode_outside);
					mIsOutsideMode = true;
					mAudioManager.setSpeakerphoneOn(true);
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.seekTo(0);
						mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
					}
				}
			}
		});

	}

	/**
	 * Updates the mode bar's icon and label and shows a long toast in the middle of the screen
	 * naming the new mode.
	 */
	private void setVoiceMode(Context context, int drawable_res, int text, int toast) {
		mVoiceImageView.setImageResource(drawable_res);
		mVoiceTextView.setText(context.getResources().getString(text));
		Toast t = Toast.makeText(context, context.getString(toast), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	/**
	 * Closes the bottom panel and resets both icons; does nothing when the panel is already
	 * closed.
	 */
	private void hideAddItemLayout() {
		if (mMessageBottomLayout.getVisibility() == View.VISIBLE) {
			mMessageBottomLayout.setVisibility(View.GONE);
			mAddButton.setImageResource(R.drawable.icon_message_add);
			mVoiceButton.setImageResource(R.drawable.icon_message_send_voice);
		}
	}

	/**
	 * Marks the conversation read again, covering messages that arrived while it was on screen,
	 * and stops any clip that is playing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MessagesDAO.updateMessageAsRead(this, mUserId, mOppositeUserId);
		stopPlaying();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Releases what onCreate set up: playback, notifications, the draft, the observer, image
	 * caches, the adapter cursor, the receiver and the send timers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlaying();

		MessagesNotification.cancelMessageNotification(MessagesContentActivity.this);
		mLocalMsgId = -1;

		// save draft message while destroyed
		updateDraft();

		// unregister database change receiver
		if (mMessagesCountersObserver != null) {
			MessagesContentActivity.this.getContentResolver().unregisterContentObserver(mMessagesCountersObserver);
			mMessagesCountersObserver = null;
		}

		// recycle all bitmaps from head images
		recycleAllBitmapCaches();

		// release system resources
		if (mMessagesAdapter != null) {
			// The cursor is detached only after recycleAllBitmapCaches has read attach names from
			// it; CursorAdapter.changeCursor(null) also closes the old cursor.
			mMessagesAdapter.changeCursor(null);
			mMessagesAdapter = null;
		}
		if (mGetMessageReceiver != null) {
			unregisterReceiver(mGetMessageReceiver);
			mGetMessageReceiver = null;
		}
		if (mOppositePhoto != null) {
			mOppositePhoto = null;
		}
		if (mMyPhoto != null) {
			mMyPhoto = null;
		}

		// release other resources
		try {
			// cancelSending(false) stops the timers without touching the database, so a send still
			// in flight keeps its stored state.
			cancelSending(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// clean up for leak
		leakCleanUpRootView();
	}

	/**
	 * Starts a new header task on each call; onResume is its only caller here.
	 */
	private void refreshContactInfo() {
		new RefreshContactInfoTask(this).execute();
	}

	/**
	 * Clears the image loader entries of every loaded row.
	 */
	private void recycleAllBitmapCaches() {
		if (mMessagesAdapter != null) {
			recycleBitmapCaches(0, mMessagesAdapter.getCount());
		}
	}

	/**
	 * recycle bitmaps from mMessageImageLoader cache
	 */
	private void recycleBitmapCaches(final int position_from, final int position_to) {
		// Collects keys for rows in the half-open range position_from..position_to, skipping
		// positions past the adapter's end, and clears them in one call; cursor column 12 holds
		// the attach name.
		List<String> keyList = new ArrayList<String>();
		for (int position = position_from; position < position_to; position++) {
			if (mMessagesAdapter != null && position < mMessagesAdapter.getCount()) {
				Cursor cursor = (Cursor) mMessagesAdapter.getItem(position);

				// image loader caches by attach name
				String attachname = cursor.getString(12);
				if (!TextUtils.isEmpty(attachname)) {
					keyList.add(attachname);
				}
			}
		}

		if (keyList != null && keyList.size() > 0) {
			mMessageImageLoader.clearCache(keyList);
		}
	}

	/**
	 * Never asks for fewer than MAX_QUERY_COUNT_IN_DB rows: 0 or 12 become 30, while 45 stays 45.
	 */
	private Cursor getMessageContentCursor(int queryCount) {
		int count = queryCount < MAX_QUERY_COUNT_IN_DB ? MAX_QUERY_COUNT_IN_DB : queryCount;
		return MessagesDAO.getMessagesContentCursor(this, mUserId, mOppositeUserId, count);
	}

	/**
	 * Uses the focused view's window token; with nothing focused it does nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/*
	 * new message sending tasks
	 */
	private void startSendingMessage() {
		// Posts a tick to timeHandler every 100 ms from a daemon timer, each adding 5 to the bar;
		// any earlier timer is cancelled first so two never tick at once.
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

	private Timer mTimer;
	/**
	 * Fake progress value driven by the ticks; held at 95 until isEndSending is set.
	 */
	private int mCount;
	/**
	 * Set once a result is known; it lifts the 95 cap so the bar can run to the end.
	 */
	private boolean isEndSending;

	/**
	 * what 0 resets the bar and what 1 is one tick. Example: from 0, 19 ticks reach 95 in about
	 * 1.9 s and hold there while the send is pending; after endSendingMessage the next tick
	 * reaches 100 and the one after gives 105, which calls finishSendingMessage, and that resets
	 * mCount to 0 before the bar is set.
	 */
	private Handler timeHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				mCount = 0;
				mSendProgressBar.setProgress(0);
				break;
			case 1:
				mCount += 5;
				// keep this percentage when not finish sending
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

			super.handleMessage(msg);
		}

	};

	/**
	 * Hides the progress and puts the title back; isEndSending stays true until the next send
	 * starts.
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
	 * Begins a send of unknown length: marks the state, posts a reset (what 0) and restarts the
	 * tick timer from 0.
	 */
	private void newSendingMessage() {
		mIsInSendingState = true;
		isEndSending = false;
		cancelTimer();
		Message message = timeHandler.obtainMessage();
		message.what = 0;
		timeHandler.sendMessage(message);

		// update send title
		mTitleView.setVisibility(View.GONE);
		mSendProgressView.setVisibility(View.VISIBLE);
		mSendProgressBar.setMax(100);
		mSendProgressBar.setProgress(0);

		// start timer counter
		mCount = 0;
		startSendingMessage();
	}

	/**
	 * Called when a result arrives; it does not stop the timer but jumps to 95 and lifts the cap,
	 * so the running ticks finish the bar within two more ticks.
	 */
	private void endSendingMessage() {
		mIsInSendingState = false;
		mCount = 95;
		isEndSending = true;
	}

	/**
	 * Used when the screen opens with a send already pending: the bar resumes at 95, held by the
	 * cap, until a result arrives.
	 */
	private void sendingMessage() {
		mIsInSendingState = true;
		isEndSending = false;
		mCount = 95;

		// update send title
		mTitleView.setVisibility(View.GONE);
		mSendProgressView.setVisibility(View.VISIBLE);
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
	 * Stops the bar at once without the finishing ticks; used when a send could not start or is
	 * cancelled.
	 */
	private void hideProgress() {
		mIsInSendingState = false;
		cancelTimer();
		mTitleView.setVisibility(View.VISIBLE);
		mSendProgressView.setVisibility(View.GONE);
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Request codes matched in onActivityResult; the cut code is for the crop step started from
	 * the send-image dialog.
	 */
	private static final int REQUEST_CODE_OF_ADD_IMAGE = 1900;
	private static final int REQUEST_CODE_OF_TAKE_PHOTO = 1901;
	private static final int REQUEST_CODE_OF_SEND_FILES = 1902;
	private static final int REQUEST_CODE_OF_CUT_IMAGE = 1903;

	/**
	 * Compared with timeCount, which grows by one each second, so a pending send is given up on
	 * the 11th tick.
	 */
	private static final long SENDING_TIMEOUT = 10; // seconds
	/**
	 * Message code of the once-per-second watchdog tick.
	 */
	private static final int SENDING_MODE = 1;

	/**
	 * Seconds counted by the watchdog since showSendingInOnCreate started it.
	 */
	private int timeCount;
	private Timer mSendingTimer;

	/*
	 * do following working while onCreate() new intent is comming
	 */
	private void showSendingInOnCreate() {
		// Shows the held progress for a send left pending and starts a once-per-second watchdog;
		// the watchdog stops quietly once the state clears, and after SENDING_TIMEOUT seconds it
		// cancels and moves the row named by mLocalMsgId into error.
		sendingMessage();
		mSendButton.setEnabled(isSendMessageButtonEnable());

		// send over timer mode
		Handler timeHandler = new Handler() {
			// This local handler shadows the timeHandler field; it runs on the main thread and
			// only counts watchdog ticks.
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SENDING_MODE:
					timeCount++;
					if (!mIsInSendingState) {
						cancelSending(false);
						break;
					}
					if (timeCount > SENDING_TIMEOUT) {
						cancelSending(true);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		TimerTask taskMessage = new TimerTask() {
			public void run() {
				Message message = timeHandler.obtainMessage();
				message.what = SENDING_MODE;
				timeHandler.sendMessage(message);
			}
		};
		// The counter is reset before the timer starts so each watchdog gets the full timeout.
		timeCount = 0;
		mSendingTimer = new Timer(true);
		mSendingTimer.schedule(taskMessage, 1000, 1000);
	}

	/**
	 * Stops the progress and the watchdog; with isChangeData it also moves the row named by
	 * mLocalMsgId from its initial state into error.
	 */
	private void cancelSending(boolean isChangeData) {
		hideProgress();
		if (mSendingTimer != null) {
			mSendingTimer.cancel();
		}
		mIsInSendingState = false;

		if (isChangeData) {
			MessagesDAO.updateMessageInitToError(MessagesContentActivity.this, mLocalMsgId, mUserId);
		}
	}

	/**
	 * Enabled only for non-empty input while no send is in flight; each change of
	 * mIsInSendingState is followed by a call to this.
	 */
	private boolean isSendMessageButtonEnable() {
		return !TextUtils.isEmpty(mInputEdit.getText()) && !mIsInSendingState;
	}

	/**
	 * Builds the overflow menu again on each call (onCreate and onResume), so it reflects contact
	 * changes made while away. Known contacts get a View button, unknown numbers get Create and
	 * Add-to-contact instead, and push conversations lose Call and View.
	 */
	private void initPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_of_message_info, null);
		View buttonCall = view.findViewById(R.id.button_popup_call);
		View buttonView = view.findViewById(R.id.button_popup_view);
		View buttonClear = view.findViewById(R.id.button_popup_delete);
		View buttonCreate = view.findViewById(R.id.button_popup_create);
		View buttonAdd = view.findViewById(R.id.button_popup_add);

		buttonView.setVisibility(View.GONE);
		buttonCreate.setVisibility(View.GONE);
		buttonAdd.setVisibility(View.GONE);

		// while opposite number is not your contact, enable create new
		// contact or add to exsiting contact button
		final CompanyUser f_user = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, mOppositeUserId);
		// Same company lookup order as the header task: by account id, then by contact number.
		final CompanyUser user = f_user == null ? CompanyDAO.getCompanyUserByContactNumber(this, mUserId,
				mOppositeUserId) : f_user;
		final EasiioFriendBean bean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, mOppositeUserId);
		// The phone book is consulted only when no company user matched.
		final ContactBinding f_binding = user == null ? ContactsUtils.bindContactByNumber(this, mOppositeUserId)
				: null;

		if (user != null || bean != null || (f_binding != null && f_binding.hasContact)) {
			buttonView.setVisibility(View.VISIBLE);
		} else {
			buttonCreate.setVisibility(View.VISIBLE);
			buttonAdd.setVisibility(View.VISIBLE);
		}

		// while user enter whats up push messages, hide some buttons
		if (mIsWhatsUpPush) {
			buttonCall.setVisibility(View.GONE);
			buttonView.setVisibility(View.GONE);
		}

		buttonCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					if (mRingOutAgent != null) {
						mRingOutAgent.call(mOppositeUserId, null, 0);
					}
				} catch (Exception e) {
					MarketLog.e(TAG, "Popup window click call button to call failed : " + e.toString());
				}
			}
		});

		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// Opens the first matching source in the same order as the visibility check:
				// company contact (kind 1), friend by account id (kind 3), then phone book contact
				// (kind 2).
				if (user != null) {
					openContactInfo(user.contact_id, true);
				} else if (bean != null) {
					ContactsUtils.startContactInfoActivity(MessagesContentActivity.this, bean.easiio_id, 3);
				} else if (null != f_binding) {
					openContactInfo(f_binding.contact_id, false);
				}
			}
		});

		buttonCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					startActivity(ContactsUtils.getCreateNewContactIntent(MessagesContentActivity.this, null,
							mOppositeUserId));
				} catch (ActivityNotFoundException e) {
					MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
				}
			}
		});

		buttonAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					startActivity(ContactsUtils.getAddToContactIntent(MessagesContentActivity.this, mOppositeUserId));
				} catch (ActivityNotFoundException e) {
					MarketLog.e(TAG, "add to exsiting contact start activity error: " + e.toString());
				}
			}
		});

		buttonClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				showDeleteMessageDialog();
			}
		});
		// An empty BitmapDrawable background together with outside touch lets a tap outside close
		// the popup.
		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	/**
	 * Kind 1 opens a company contact and kind 2 a phone book contact; friends are opened with kind
	 * 3 directly.
	 */
	private void openContactInfo(long psersonId, boolean isCompany) {
		ContactsUtils.startContactInfoActivity(this, psersonId, isCompany ? 1 : 2);
	}

	/**
	 * Confirms and deletes the whole conversation; on success the activity closes, and an SQLite
	 * failure shows an error dialog instead.
	 */
	private void showDeleteMessageDialog() {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_message);
		builder.setMessage(R.string.delete_message_message);
		builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				try {
					MessagesDAO.deleteEntireMessage(MessagesContentActivity.this, mUserId, mOppositeUserId);
					finish();
				} catch (SQLiteException e) {
					MarketLog.e(TAG, "Cannot delete message : " + e.toString());
					DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this,
							R.string.delete_message_failed_title, R.string.delete_message_failed);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		EasiioAlertDialog dialog = builder.create();

		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}

	/***
	 * message draft function
	 */
	private void showDraft() {
		// Only a non-empty text draft (type 0) is restored; the text watcher then swaps in the
		// send button.
		MessageBean bean = MessagesDAO.readMessageDraft(this, mUserId, mOppositeUserId);
		if (bean != null && !TextUtils.isEmpty(bean.message_content)
				&& bean.message_type == 0) {
			mInputEdit.setText(bean.message_content);
		}
	}

	/**
	 * Saves the input as a type 0 draft whenever the input view exists; an empty input is passed
	 * as an empty string.
	 */
	private void updateDraft() {
		if (mInputEdit != null) {
			String content = mInputEdit.getEditableText().toString();
			content = TextUtils.isEmpty(content) ? "" : content;
			MessagesDAO.updateMessageDraft(this, mUserId, 0, mOppositeUserId, content,
					null);
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	/**
	 * Paging trigger: when scrolling stops with the header or first message row visible (position
	 * 1 or less) and the database holds more rows than loaded, the next page is requested as
	 * loaded + 30 with the loading delay. Example: 30 loaded of 75 asks for 60, then 90, which
	 * returns all 75.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// The total is counted on every idle scroll, on the main thread.
			int count = MessagesDAO.getMessageContentCountInDB(this, mUserId, mOppositeUserId);
			if (view.getFirstVisiblePosition() <= 1 && mMessagesAdapter.getCount() < count) {
				MarketLog.d(TAG, "onScrollStateChanged start query...");
				startQuery(mMessagesAdapter != null ? mMessagesAdapter.getCount() + MAX_QUERY_COUNT_IN_DB
						: MAX_QUERY_COUNT_IN_DB, true);
			} else if (mMessagesAdapter.getCount() >= count) {
				mLoadingTextView.setText(R.string.all_messages_content_loaded);
				mLoadingProgressView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Handles a tap by message type: a shared server file in a text message opens the file viewer,
	 * an image opens the picture viewer, a voice clip toggles playback, a push item opens its
	 * detail, and a local file opens the file viewer. Exceptions are printed, not rethrown.
	 */
	public void onItemClick(View view, int position) {
		if (mMessagesAdapter == null) {
			MarketLog.e(TAG, "mOnItemClickListener mMessagesAdapter = null");
		} else {
			try {
				// position comes from bindView's cursor position, not a list position, so no
				// header adjustment is needed.
				Cursor cursor = (Cursor) mMessagesAdapter.getItem(position);
				if (cursor != null) {
					MessageBean bean = MessagesUtils.readMessageItem(cursor);
					// operate click event
					if (bean == null) {
						MarketLog.e(TAG, "show click bean is null.");
					} else {
						if (bean.message_type == 0) {
							if (MessageFileUtils.isShareServerFileContent(bean.message_content)) {
								MessageFileBean file = MessageFileUtils.getServerFileByContent(bean.message_content);
								if (file != null) {
									Intent intent = new Intent(this, MessageFileViewActivity.class);
									intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE", 0);
									intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID", bean._id);
									startActivity(intent);
								}
							}
						} else if (bean.message_type == 2) {
							// add for picture detail
							Intent intent = new Intent(this, MessageImageViewActivity.class);
							intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME", bean.attach_name);
							startActivity(intent);

						} else if (bean.message_type == 1) {
							// add for voice playing
							if (mPlayingId == bean._id) {
								stopPlaying();
							} else {
								stopPlaying();

								// State 3 rows are drawn on the 'from' side, so their voice views
								// are taken from there; other states use the 'to' views.
								if (bean.message_state == 3) {
									mPlayingImageView = (ImageView) view.findViewById(R.id.from_image_voice);
									mPlayingProgressView = view.findViewById(R.id.from_progress_view);
									mPlayingDurationView = (TextView) view.findViewById(R.id.from_duration_view);
								} else {
									mPlayingImageView = (ImageView) view.findViewById(R.id.to_image_voice);
									mPlayingProgressView = view.findViewById(R.id.to_progress_view);
									mPlayingDurationView = (TextView) view.findViewById(R.id.to_duration_view);
								}
								// Playback starts only if the row's voice icon was found; these
								// views are what stopPlaying later resets.
								if (mPlayingImageView != null) {

									if (isFirstVoice) {
										isFirstVoice = false;
										Toast t = Toast.makeText(this,
												getString(R.string.voice_play_mode_receiver), Toast.LENGTH_LONG);
										t.setGravity(Gravity.CENTER, 0, 0);
										t.show();
									}
									startPlaying(bean);
								}
							}

						} else if (bean.message_type == 17) {
							// add for show push whats up message detail
							Intent intent = new Intent(MessagesContentActivity.this, WhatsUpPushActivity.class);
							intent.putExtra("com.belbefen.android.extra.EXTRA_PUSH_MESSAGE_ID", bean._id);
							startActivity(intent);
						} else if (bean.message_type == 3) {
							MessageFileBean file = MessageFileUtils.getLocalFileByContent(bean.message_content);
							if (file != null) {
								Intent intent = new Intent(this, MessageFileViewActivity.class);
								intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE", 0);
								intent.putExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID", bean._id);
								startActivity(intent);
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always consumes the long press; the last cursor row is flagged so deleting it also updates
	 * the conversation summary.
	 */
	public boolean onItemLongClick(View view, int position) {
		if (mMessagesAdapter == null) {
			MarketLog.e(TAG, "onItemLongClickListener mMessagesAdapter = null");
		} else {
			try {
				Cursor cursor = (Cursor) mMessagesAdapter.getItem(position);
				if (cursor != null) {
					showLongClickDialog(cursor, position == mMessagesAdapter.getCount() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/*
	 * show long click event
	 */
	private void showLongClickDialog(Cursor cursor, final boolean isLastItem) {
		MarketLog.d(TAG, "show long click dialog");
		if (cursor != null) {
			final MessageBean bean = MessagesUtils.readMessageItem(cursor);
			if (bean == null) {
				MarketLog.e(TAG, "show long click dialog bean is null.");
			} else {

				View v = LayoutInflater.from(MessagesContentActivity.this).inflate(
						R.layout.dialog_long_click_message_content_layout, null);
				EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon_dialog_title_for_menu);
				builder.setTitle(R.string.message_options);
				builder.setContentView(v);
				final EasiioAlertDialog dialog = builder.create();

				// The buttons are looked up on the created dialog, which holds the inflated
				// content view.
				Button btnCopy = (Button) dialog.findViewById(R.id.button_message_copy);
				Button btnResend = (Button) dialog.findViewById(R.id.button_message_resend);
				Button btnImg = (Button) dialog.findViewById(R.id.button_message_save_img);
				Button btnVoice = (Button) dialog.findViewById(R.id.button_message_save_voice);
				Button btnDownload = (Button) dialog.findViewById(R.id.button_message_download);
				Button btnDelete = (Button) dialog.findViewById(R.id.button_message_delete);

				btnImg.setVisibility(View.GONE);
				btnVoice.setVisibility(View.GONE);

				// while message type is text, copy enable
				btnCopy.setVisibility(bean.message_type == 0 ? View.VISIBLE
						: View.GONE);

				// while message type is img or voice, download enable
				btnDownload
						.setVisibility((bean.message_type == 2
								|| bean.message_type == 1) ? View.VISIBLE : View.GONE);

				// copy content
				btnCopy.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						copyText(bean.message_content);
					}
				});

				// resend is only offered for failed messages
				btnResend
						.setVisibility((bean.message_state == 4 || bean.message_state == 5) ? View.VISIBLE
								: View.GONE);
				btnResend.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
							MessagesContentActivity.this.showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
						} else {
							resendMessage(bean);
						}
					}
				});

				btnDownload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						String fromPath;
						// Only image and voice rows have local files to copy; anything else
						// returns without a toast.
						if (bean.message_type == 2) {
							fromPath = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + bean.attach_name;
						} else if (bean.message_type == 1) {
							fromPath = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + bean.attach_name;
						} else {
							return;
						}

						// create folder
						if (!FileUtils.isFileExist(FileUtils.DOWNLOAD_PATH)) {
							// The download folder is created on demand; a mkdirs failure is turned
							// into an IOException so one catch reports it.
							try {
								File f = new File(FileUtils.DOWNLOAD_PATH);
								if (!f.mkdirs()) {
									throw new IOException("Cannot create " + FileUtils.DOWNLOAD_PATH);
								}
							} catch (IOException e) {
								MarketLog.d(TAG, "Download image failed...", e);
								Toast.makeText(MessagesContentActivity.this,
										R.string.long_click_message_download_failed, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// The copy is named by attach_name inside the download folder, and the
						// success toast shows that full path.
						String toPath = FileUtils.DOWNLOAD_PATH + "/" + bean.attach_name;
						if (FileUtils.CopySdcardFile(fromPath, toPath)) {
							String toastStr = getString(R.string.long_click_message_download_success) + toPath;
							Toast.makeText(MessagesContentActivity.this, toastStr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MessagesContentActivity.this, R.string.long_click_message_download_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				btnDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// After a successful delete, the last item also refreshes the conversation
						// summary, then the rows are re-queried at the current count.
						final boolean isDelete = MessagesDAO.deleteSingleMessage(MessagesContentActivity.this, mUserId,
								bean._id);
						if (isDelete) {
							if (isLastItem) {
								MessagesDAO.updateMessageSummaryItem(MessagesContentActivity.this, mUserId,
										mOppositeUserId);
							}
							if (mMessagesAdapter != null) {
								startQuery(mMessagesAdapter.getCount(), false);
							}
						}
					}
				});
				dialog.show();
				DialogUtils.setDialogWidth(this, dialog);
			}
		}
	}

	/**
	 * Trims surrounding whitespace before putting the text on the clipboard.
	 */
	private void copyText(String content) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
	}

	/**
	 * Deletes the failed row first, then sends its content as a new message through the same path
	 * as a fresh send, so the copy gets a new local id and row.
	 */
	private void resendMessage(MessageBean bean) {
		if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
			DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this, R.string.cannot_send_message_title,
					R.string.cannot_send_message_network_error);
		} else {
			// delete failed message
			MessagesDAO.deleteSingleMessage(MessagesContentActivity.this, mUserId, bean._id);

			// handle send message
			if (bean.message_type == 2) {
				String path = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + bean.attach_name;
				startToSendImage(path);

			} else if (bean.message_type == 1) {
				String path = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + bean.attach_name;
				startToSendVoice(path);

			} else {
				newSendingMessage();
				mSendButton.setEnabled(isSendMessageButtonEnable());
				MessageJSONBean jsonBean = new MessageJSONBean();
				jsonBean.msg_type = bean.message_type;
				jsonBean.msg_content = bean.message_content;
				// Images and voice are handled above by file path; here the attach name is copied
				// along with type and content.
				jsonBean.file_name = bean.attach_name;
				jsonBean.to_user_id = mOppositeUserId;
				if (!TextUtils.isEmpty(mTitleStr)) {
					jsonBean.displayname = mTitleStr;
				}
				mLocalMsgId = MessagesUtils.sendMessage(MessagesContentActivity.this, mUserId, mOppositeUserId,
						jsonBean, mIResponseListener);
				if (mLocalMsgId <= 0) {
					hideProgress();
					mSendButton.setEnabled(isSendMessageButtonEnable());
				}
				mInputEdit.getEditableText().clear();

				MarketLog.d(TAG, "user send message start query...");
				if (mMessagesAdapter != null) {
					startQuery(mMessagesAdapter.getCount(), false);
				}
			}
		}
	}

	/**
	 * Back first closes an open bottom panel, returning false without calling super so the
	 * activity stays open; other keys, or Back with the panel closed, get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& mMessageBottomLayout.getVisibility() == View.VISIBLE) {
			hideAddItemLayout();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Each known request first closes the bottom panel. Camera and crop results are read from the
	 * fixed photo file; a gallery result is turned into a path by getImagePath. Every image path
	 * ends in showSendImageMessageDialog, and a file selection goes to sendFiles.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_OF_TAKE_PHOTO) {// take a photo
			hideAddItemLayout();
			try {
				String path = FileUtils.getBizCardPhotoFilePath();
				// Only a confirmed capture opens the dialog.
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
					// The selector returns its chosen files as a Parcelable list extra.
					ArrayList<MessageFileBean> list = data
							.<MessageFileBean> getParcelableArrayListExtra("com.belbefen.android.EXTRA_SEND_FILES_LIST");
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
					// The earlier preview dialog is dismissed and rebuilt from the cropped file at
					// the fixed photo path.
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
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The send-image preview dialog, kept as a field so the crop result can dismiss it.
	 */
	private EasiioAlertDialog dialog;

	/**
	 * Previews an image and lets the user send it, crop it first, or cancel. It returns without
	 * showing anything for an empty path or a missing file. The bitmap is decoded 100 ms after
	 * show, so the progress view appears before the decode runs on the main thread.
	 */
	private void showSendImageMessageDialog(final String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		try {
			File file = new File(path);
			if (file == null) {
				return;
			}
			if (!file.exists()) {
				return;
			}
		} catch (Exception e) {
		}
		View v = LayoutInflater.from(MessagesContentActivity.this).inflate(R.layout.dialog_message_out_image, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		builder.setTitle(R.string.send_image);
		builder.setContentView(v);
		dialog = builder.create();

		TextView cut_view = (TextView) dialog.findViewById(R.id.cut_picture);
		cut_view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.fromFile(new File(path));
				startImageAction(uri, REQUEST_CODE_OF_CUT_IMAGE, true);
			}
		});

		Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancelling deletes the fixed capture file, whatever the image's source.
				FileUtils.deleteBizCardPhotoFile();
			}
		});
		Button buttonSend = (Button) dialog.findViewById(R.id.button_send);
		buttonSend.setOnClickListener(new OnClickListener() {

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
		final ImageView photoView = (ImageView) dialog.findViewById(R.id.message_out_imageview);
		final View progressView = dialog.findViewById(R.id.query_proLoading);
		progressView.setVisibility(View.VISIBLE);
		dialog.show();
		Display display = getWindowManager().getDefaultDisplay();
		LayoutParams lp = dialog.getWindow().getAttributes();
		// The dialog takes 80% of the display width and 70% of its height; for example a 720x1280
		// display gives 576x896, and the dp fallbacks apply only when a product is 0 or less.
		int width = (int) (display.getWidth() * 0.8);
		int height = (int) (display.getHeight() * 0.7);
		width = width > 0 ? width : DensityUtils.dp_px(250);
		height = height > 0 ? height : DensityUtils.dp_px(400);
		lp.width = width;
		lp.height = height;
		dialog.getWindow().setAttributes(lp);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();

				// set width and height
				int width = 480;
				// 480x800 is used only without a display; otherwise the bitmap is decoded at 70%
				// of the screen in each direction.
				int height = 800;
				if (display != null) {
					width = (int) (display.getWidth() * 0.7);
					height = (int) (display.getHeight() * 0.7);
				}

				Bitmap photo = BitmapUtils.getBigBitmapByPath(path, width, height);
				// A failed decode dismisses the dialog; the null bitmap is still assigned to the
				// image view.
				if (photo == null) {
					dialog.dismiss();
				}
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageBitmap(photo);
				progressView.setVisibility(View.GONE);
			}
		}, 100);
	}

	/**
	 * Builds a crop intent, or a content-picker intent when isCrop is false, that writes JPEG
	 * output to the fixed photo file instead of returning bitmap data, so onActivityResult reads
	 * the result from that path.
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
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Turns a gallery result into a readable file path. It first asks the media store for the DATA
	 * column; if that yields nothing, it decodes the bitmap through the content resolver and saves
	 * it as a PNG named by the current time in the message image cache. Null data or any failure
	 * returns null.
	 */
	private String getImagePath(Intent data) {
		String path = null;
		if (data == null) {
			return path;
		}
		Uri originalUri = data.getData();
		// 语句描述：转换为了String真实路径
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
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
			// no file path available, save the bitmap into the cache folder
			ContentResolver resolver = getContentResolver();
			Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
			path = FileUtils.getMsgImageCachePath() + System.currentTimeMillis() + ".png";
			boolean isSave = FileUtils.saveBizcardImageToSDCardByPath(this, photo, path);
			if (!isSave) {
				path = null;
			}
		} catch (Exception e) {
			path = null;
		}
		return path;
	}

	/**
	 * send smesage by path
	 * 
	 * @param path
	 */
	private void startToSendImage(String path) {
		// Sends an image in stages: StartToSendAttachTask reports each stage and this listener
		// moves the bar to 10, 30 and 60, then sends the message JSON. The row is saved when the
		// copy succeeds; a FAILED report marks the tracked row 4 and a FAILED_UPLOAD report marks
		// it 5.
		if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
			DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this, R.string.cannot_send_message_title,
					R.string.cannot_send_message_network_error);
		} else {
			// The attachment carries a reduced bitmap of the picked image and the plain and
			// encrypted target paths under a newly generated name.
			final String file_name = MessagesUtils.createMessageImageName();
			MessageAttachment attachment = new MessageAttachment();
			attachment.type = 0;
			attachment.bitmap_file = BitmapUtils.getSmallBitmap(path);
			attachment.file_name = file_name;
			attachment.file_path = FileUtils.getBizCardsMsgImagePath(String.valueOf(mUserId)) + file_name;
			attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(String.valueOf(mUserId)) + file_name;
			// The send state is set by hand without starting the tick timer; the bar moves only
			// with the stage callbacks until sendAttachmentMessage starts ticking from 60.
			mIsInSendingState = true;
			isEndSending = false;
			cancelTimer();
			mTitleView.setVisibility(View.GONE);
			mSendProgressView.setVisibility(View.VISIBLE);
			mSendProgressBar.setMax(100);
			mSendProgressBar.setProgress(0);

			// start to send
			final MessageJSONBean bean = new MessageJSONBean();
			bean.msg_type = 2;
			bean.to_user_id = mOppositeUserId;
			bean.file_name = file_name;
			if (!TextUtils.isEmpty(mTitleStr)) {
				bean.displayname = mTitleStr;
			}

			// start to prepare sending image task
			StartToSendAttachTask task = new StartToSendAttachTask(this, attachment,
					new StartToSendAttachTask.OnCompleteUploadListener() {

						@Override
						public void onCompleteUpload(int type) {
							if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED) {
								mSendProgressBar.setProgress(100);
								finishSendingMessage();
								// The fixed capture file is removed on failure as well as on
								// cancel.
								FileUtils.deleteBizCardPhotoFile();
								try {
									if (mLocalMsgId > 0) {
										MessagesDAO.updateSendMessageState(MessagesContentActivity.this, mUserId,
												mLocalMsgId, 4);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								// mLocalMsgId is reset to 0 so later results update no row, and
								// sendAttachmentMessage sends nothing while it is 0.
								mLocalMsgId = 0;
							} else if (type == StartToSendAttachTask.PROGRESS_TYPE_COPY_SUCCESS) {
								mSendProgressBar.setProgress(10);
								// The saved row's id becomes mLocalMsgId for the JSON send and its
								// response.
								mLocalMsgId = MessagesUtils.saveSendMessage(MessagesContentActivity.this, mUserId, bean);
							} else if (type == StartToSendAttachTask.PROGRESS_TYPE_ENCRYPT_SUCCESS) {
								mSendProgressBar.setProgress(30);
							} else if (type == StartToSendAttachTask.PROGRESS_TYPE_UPLOAD_SUCCESS) {
								mSendProgressBar.setProgress(60);

								// send json data to server
								sendAttachmentMessage(2, file_name, bean);
							} else if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED_UPLOAD) {
								mSendProgressBar.setProgress(100);
								finishSendingMessage();
								FileUtils.deleteBizCardPhotoFile();
								try {
									if (mLocalMsgId > 0) {
										MessagesDAO.updateSendMessageState(MessagesContentActivity.this, mUserId,
												mLocalMsgId, 5);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								mLocalMsgId = 0;
							}
						}
					});
			task.execute();
		}
	}

	/**
	 * Final stage of an image or voice send; it needs a file name and a saved row (mLocalMsgId
	 * above 0). It resumes the ticks and posts the message JSON built with mLocalMsgId, and the
	 * response listener then finishes the bar.
	 */
	private void sendAttachmentMessage(int type, String fileName, MessageJSONBean bean) {
		if (!TextUtils.isEmpty(fileName) && mLocalMsgId > 0) {
			// Setting mCount before startSendingMessage makes the ticks continue from 60: 7 ticks
			// reach 95, and the cap holds there until the result.
			mCount = 60;
			startSendingMessage();
			mSendButton.setEnabled(isSendMessageButtonEnable());
			MessageAPI.sendMessage(MessagesContentActivity.this, mOppositeUserId,
					MessageJSONUtils.createMessageJSON(mLocalMsgId, bean), mLocalMsgId, mIResponseListener);
			mInputEdit.getEditableText().clear();
			MarketLog.d(TAG, "user send message start query...");
			if (mMessagesAdapter != null) {
				startQuery(mMessagesAdapter.getCount(), false);
			}
		}
	}

	/*************** following are modification for record voice ****************/
	// voice send variables
	private int mLastX;
	/**
	 * With mLastX, the last raw touch position, compared with the record button's screen rectangle
	 * to decide between send and cancel.
	 */
	private int mLastY;
	/**
	 * Screen rectangle of the record button, measured again on each move and on release.
	 */
	private Rect mRecordButtonRect;
	/**
	 * A new recorder is built for each recording and released in stopRecording.
	 */
	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;
	private View mRecordingLayout;
	private ImageView mRecordingImageView;
	private TextView mRecordingTextView;
	private Chronometer mRecordingChronometer;
	private boolean mIsRecording = false;
	private String mVoicePath;

	// voice play variables
	private boolean mIsDownloading = false;
	/**
	 * Downloads a missing voice file before playback; stopPlaying cancels it.
	 */
	private DownloadVoiceMessageTask mDownloadVoiceMessageTask;
	/**
	 * Row id of the clip that is playing or downloading, -1 when none; bindView compares it with
	 * each row to restore the playing look.
	 */
	private long mPlayingId = -1;
	private ImageView mPlayingImageView;
	/**
	 * True when the playing row is in state 2; it picks the obverse icon set for the animation and
	 * for the reset.
	 */
	private boolean mPlayingImageObverse = false;
	private View mPlayingProgressView;
	/**
	 * Length of the playing clip in milliseconds, as reported by the player.
	 */
	private long mPlayingDuration;
	private TextView mPlayingDurationView;
	/**
	 * Message codes for mUpdateDurationHandler: restart the countdown, or count down one second.
	 */
	private static final int UPDATE_DURATION_RESET = 0;
	private static final int UPDATE_DURATION_COUNTDOWN = 1;

	private Timer mUpdateDurationTimer;
	/**
	 * Drives the countdown shown on the playing row. RESET restarts a one-second fixed-rate timer
	 * and shows the full length; each COUNTDOWN parses the shown mm:ss, subtracts one second and
	 * shows it again. Example: a 7400 ms clip shows 00:07, then 00:06 a second later.
	 */
	private Handler mUpdateDurationHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_DURATION_RESET:
				// The previous countdown timer is cancelled so restarts after a mode switch do not
				// stack.
				if (mUpdateDurationTimer != null) {
					mUpdateDurationTimer.cancel();
					mUpdateDurationTimer = null;
				}
				mUpdateDurationTimer = new Timer();
				mUpdateDurationTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_COUNTDOWN);
					}

				}, 1000L, 1000L);
				if (mPlayingDurationView != null) {
					mPlayingDurationView.setText(formatDuration(mPlayingDuration));
				}
				break;
			case UPDATE_DURATION_COUNTDOWN:
				if (mPlayingDurationView != null) {
					mPlayingDurationView.setText(formatDuration(parseDuration(mPlayingDurationView.getText()
							.toString()) - 1000L));
				}
				break;
			}
		}
	};

	/**
	 * Press-and-hold recording: down starts recording, move updates the hint depending on whether
	 * the finger is still over the button, and up stops recording and either sends the file or
	 * deletes it. Returning false leaves the button's normal touch handling in place.
	 */
	private OnTouchListener mRecordTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The rectangle is created and measured on the first touch.
			if (mRecordButtonRect == null) {
				mRecordButtonRect = new Rect();
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 用户按下
				// The field is cleared because startRecording builds a new recorder.
				mMediaRecorder = null;

				// change button background
				mRecordButton.setBackgroundResource(R.drawable.bg_button_orange_pressed);

				// save position
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();

				// start recording
				mVoicePath = startRecording();
				// An empty path means prepare or start failed; recording is not marked as running.
				if (TextUtils.isEmpty(mVoicePath)) {
					Toast.makeText(MessagesContentActivity.this, R.string.recording_failed, Toast.LENGTH_SHORT).show();
					hideRecordingView();
				} else {
					mIsRecording = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// 获取移动的位置
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();

				// judge location
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
				// Leaving the button's rectangle arms cancel; moving back restores the normal
				// hint.
				if (!withinRange(mLastX, mLastY, mRecordButton, mRecordButtonRect)) {
					mRecordingTextView.setTextColor(getResources().getColor(R.color.orange_color));
					mRecordingTextView.setText(R.string.release_to_cancel);
				} else {
					mRecordingTextView.setTextColor(Color.WHITE);
					mRecordingTextView.setText(R.string.slide_up_to_cancel);
				}
				break;

			case MotionEvent.ACTION_UP:// 按键被释放
				// 获取移动的位置
				mRecordButton.setBackgroundResource(R.drawable.bg_button_orange_nor);
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();

				// hide recording layout
				hideRecordingView();

				// stop recording
				boolean stopSuccess = stopRecording();

				// judge location
				mRecordButton.getGlobalVisibleRect(mRecordButtonRect);
				// The clip is sent only when released over the button and the recorder stopped
				// cleanly; otherwise the partial file is deleted.
				if (withinRange(mLastX, mLastY, mRecordButton, mRecordButtonRect) && stopSuccess) {
					startToSendVoice(mVoicePath);
				} else {
					// delete file while user cancel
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
			}

			return false;
		}
	};

	/**
	 * Inclusive bounds check of a raw screen point against rect; a null view gives false.
	 */
	private boolean withinRange(int x, int y, View view, Rect rect) {
		boolean within = false;
		if (view != null) {
			if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
				within = true;
			}
		}
		return within;
	}

	/**
	 * Records microphone audio as AAC in the default container into a new file in the user's voice
	 * folder. It returns that path, or null when prepare or start throws, after hiding the
	 * recording view and releasing the recorder.
	 */
	private String startRecording() {
		mMediaRecorder = null;
		mMediaRecorder = new MediaRecorder();
		String filePath = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + MessagesUtils.createMessageVoiceName();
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
		// show recording view
		showRecordingView();
		return filePath;
	}

	/**
	 * Resets the chronometer base to now so it counts from 00:00, and starts the microphone
	 * animation, which requires the image view's drawable to be an AnimationDrawable.
	 */
	private void showRecordingView() {
		mRecordingLayout.setVisibility(View.VISIBLE);
		mRecordingTextView.setTextColor(Color.WHITE);
		mRecordingTextView.setText(R.string.slide_up_to_cancel);

		// recording duration view
		mRecordingChronometer.setFormat(null);
		mRecordingChronometer.setBase(SystemClock.elapsedRealtime());
		mRecordingChronometer.start();

		// voice
		AnimationDrawable drawable = (AnimationDrawable) mRecordingImageView.getDrawable();
		drawable.start();
	}

	/**
	 * Any exception is logged, so hiding never interrupts the stop or failure path that calls it.
	 */
	private void hideRecordingView() {
		try {
			mRecordingLayout.setVisibility(View.GONE);
			mRecordingChronometer.stop();
			AnimationDrawable drawable = (AnimationDrawable) mRecordingImageView.getDrawable();
			if (drawable.isRunning()) {
				drawable.stop();
			}
			mRecordingImageView.clearAnimation();
		} catch (Exception e) {
			MarketLog.e(TAG, "hideRecordingView... failed, e = " + e.toString());
		}
	}

	/**
	 * Returns false when stop throws, which MediaRecorder does when no valid audio was captured;
	 * the recorder is released and cleared in either case.
	 */
	private boolean stopRecording() {
		boolean success = true;
		try {
			mMediaRecorder.stop();
		} catch (Exception e) {
			MarketLog.e(TAG, "stop recording failed, e = " + e.getLocalizedMessage());
			success = false;
		} finally {
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
		return success;
	}

	// start playing voice
	private void startPlaying(final MessageBean bean) {
		// Plays a voice row's local file, downloading it first when missing. The row id and icon
		// side are recorded first so stopPlaying and bindView can find the row even while a
		// download runs; without network nothing starts.
		mIsDownloading = false;
		if (bean == null) {
			MarketLog.e(TAG, "Start playing bean or imageview is null.");
		} else {
			mPlayingId = bean._id;
			mPlayingImageObverse = bean.message_state == 2;
			final String path = FileUtils.getBizCardsMsgVoicePath(String.valueOf(mUserId)) + bean.attach_name;
			// judge whether is exists
			File file = new File(path);
			if (!file.exists()) {
				if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
					showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
				} else {
					mIsDownloading = true;
					if (mPlayingProgressView != null) {
						mPlayingProgressView.setVisibility(View.VISIBLE);
					}
					// The duration view shows a download hint until the task finishes.
					mPlayingDurationView.setText(R.string.download_dots);
					mDownloadVoiceMessageTask = new DownloadVoiceMessageTask(MessagesContentActivity.this, bean,
							new DownloadVoiceMessageTask.OnCompleteDownloadVoiceListener() {

								@Override
								public void onCompleteDownloadVoice(boolean result) {
									mIsDownloading = false;
									if (mPlayingProgressView != null) {
										mPlayingProgressView.setVisibility(View.GONE);
									}
									if (result) {
										// After a successful download, playback starts from the
										// same path.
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

	/**
	 * Opens the file through a file descriptor, prepares synchronously and starts. The length read
	 * here is written to the row's attach_size, so later binds show it instead of the download
	 * hint; completion and errors both run stopPlaying.
	 */
	private void startPlaying(String path, final MessageBean bean) {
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
			// 使用MediaPlayer播放声音文件
			File file = new File(path);
			// The stream is closed once the player has the descriptor, which MediaPlayer allows as
			// soon as setDataSource returns.
			FileInputStream fis = new FileInputStream(file);
			try {
				mMediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mVoicePlayModeLayout.setVisibility(View.VISIBLE);
			mPlayingDuration = mMediaPlayer.getDuration();
			mUpdateDurationHandler.sendEmptyMessage(UPDATE_DURATION_RESET);
			MessagesDAO.updateMessageAttachSize(MessagesContentActivity.this, mUserId, bean._id, mPlayingDuration);
			mPlayingImageView.setEnabled(false);
			mPlayingImageView
					.setImageResource(mPlayingImageObverse ? R.drawable.message_voice_obverse_anim
							: R.drawable.message_voice_anim);
			AnimationDrawable animation_drawable = (AnimationDrawable) mPlayingImageView.getDrawable();
			animation_drawable.start();
		} catch (IOException e) {
			MarketLog.e(TAG, "Start playing failed, e = " + e.toString());
			stopPlaying();
		}
	}

	/**
	 * Called whether or not a clip is playing: the row views are reset first, a missing player
	 * only reaches the logging catch, and any running download task is cancelled.
	 */
	private void stopPlaying() {
		if (mVoicePlayModeLayout != null) {
			mVoicePlayModeLayout.setVisibility(View.GONE);
		}

		// reset last item displayer
		resetLastItem();

		// stop playing
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		} catch (Exception e) {
			MarketLog.e(TAG, "Release media player failed, e = " + e.getLocalizedMessage());
		}

		// stop downloader
		try {
			if (mDownloadVoiceMessageTask != null && !mDownloadVoiceMessageTask.isCancelled()) {
				mDownloadVoiceMessageTask.cancel(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the playing row's icon and duration text, stops the countdown, and drops the view
	 * references so a later stop leaves these views alone.
	 */
	private void resetLastItem() {
		mPlayingId = -1;
		if (mPlayingImageView != null) {
			mPlayingImageView.setEnabled(true);
			mPlayingImageView.clearAnimation();
			mPlayingImageView
					.setImageResource(mPlayingImageObverse ? R.drawable.icon_message_voice_obverse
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
	 * Rounds milliseconds to the nearest second and formats mm:ss. Example: 65400 ms gives min =
	 * 65900 / 60000 = 1 and sec = (65900 - 60000) / 1000 = 5, so 01:05; minutes above 99 take more
	 * digits.
	 */
	private String formatDuration(long time) {
		long min = (time + 500) / (60 * 1000);
		long sec = (time + 500 - 60 * 1000 * min) / 1000;
		String smin;
		if (min < 10) {
			smin = "0" + min;
		} else {
			smin = "" + min;
		}
		String ssec;
		if (sec < 10) {
			ssec = "0" + sec;
		} else {
			ssec = "" + sec;
		}
		return smin + ":" + ssec;
	}

	/**
	 * Inverse of formatDuration for mm:ss text; text that does not split into two parts gives 0.
	 * Example: 01:05 gives (1 * 60 + 5) * 1000 = 65000.
	 */
	private long parseDuration(String duration) {
		long result = 0;
		if (!TextUtils.isEmpty(duration)) {
			String[] time = duration.split(":");
			if (time.length == 2) {
				int min = Integer.parseInt(time[0]);
				int sec = Integer.parseInt(time[1]);
				result = (min * 60 + sec) * 1000L;
			}
		}
		return result;
	}

	// start to send voice
	private void startToSendVoice(String path) {
		// Like startToSendImage but for a voice file: the clip length is measured first with a
		// throwaway MediaPlayer and sent as file_size, and the stage callbacks follow the same 10,
		// 30, 60 progression.
		if (!TextUtils.isEmpty(path)) {
			if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
				DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this, R.string.cannot_send_message_title,
						R.string.cannot_send_message_network_error);
			} else {
				// first time to play and get file's duration
				File voiceFile = new File(path);
				long duration = 0;
				try {
					MediaPlayer mp = MediaPlayer.create(MessagesContentActivity.this, Uri.parse(path));
					duration = mp.getDuration();
					// A reported length of 0 or less becomes 1000 ms; if measuring throws, the
					// length stays 0.
					duration = duration <= 0 ? 1000L : duration;
					mp.release();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The existence check comes after the measurement, so a missing file shows a toast
				// instead of being sent.
				if (voiceFile != null && voiceFile.exists()) {
					final String file_name = voiceFile.getName();
					MessageAttachment attachment = new MessageAttachment();
					attachment.type = 2;
					attachment.voice_file = voiceFile;
					attachment.file_name = file_name;
					attachment.file_path = path;
					attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(String.valueOf(mUserId))
							+ file_name;

					mIsInSendingState = true;
					isEndSending = false;
					cancelTimer();
					mTitleView.setVisibility(View.GONE);
					mSendProgressView.setVisibility(View.VISIBLE);
					mSendProgressBar.setMax(100);
					mSendProgressBar.setProgress(0);

					// start to send
					final MessageJSONBean bean = new MessageJSONBean();
					bean.msg_type = 1;
					bean.to_user_id = mOppositeUserId;
					bean.file_name = file_name;
					bean.file_size = duration;
					if (!TextUtils.isEmpty(mTitleStr)) {
						bean.displayname = mTitleStr;
					}

					// start to prepare sending voice task
					StartToSendAttachTask task = new StartToSendAttachTask(MessagesContentActivity.this, attachment,
							new StartToSendAttachTask.OnCompleteUploadListener() {

								@Override
								public void onCompleteUpload(int type) {
									if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED) {
										mSendProgressBar.setProgress(100);
										finishSendingMessage();
										try {
											if (mLocalMsgId > 0) {
												MessagesDAO.updateSendMessageState(MessagesContentActivity.this,
														mUserId, mLocalMsgId, 4);
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										mLocalMsgId = 0;
									} else if (type == StartToSendAttachTask.PROGRESS_TYPE_COPY_SUCCESS) {
										mSendProgressBar.setProgress(10);
										mLocalMsgId = MessagesUtils.saveSendMessage(MessagesContentActivity.this,
												mUserId, bean);
									} else if (type == StartToSendAttachTask.PROGRESS_TYPE_ENCRYPT_SUCCESS) {
										mSendProgressBar.setProgress(30);
									} else if (type == StartToSendAttachTask.PROGRESS_TYPE_UPLOAD_SUCCESS) {
										mSendProgressBar.setProgress(60);

										// send json data to server
										sendAttachmentMessage(1, file_name, bean);
									} else if (type == StartToSendAttachTask.PROGRESS_TYPE_FAILED_UPLOAD) {
										mSendProgressBar.setProgress(100);
										finishSendingMessage();
										try {
											if (mLocalMsgId > 0) {
												MessagesDAO.updateSendMessageState(MessagesContentActivity.this,
														mUserId, mLocalMsgId, 5);
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										mLocalMsgId = 0;
									}
								}
							});
					task.execute();
				} else {
					MarketLog.e(TAG, "startToSendVoice voice file is null or not exist.");
					showToast(R.string.file_not_exits, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * send the selected files
	 * 
	 * @param list
	 */
	private void sendFiles(List<MessageFileBean> list) {
		// A null or empty list does nothing; otherwise the whole list is sent in one background
		// task.
		if (list != null && list.size() > 0) {
			if (!NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
				DialogUtils.showEasiioAlertDialog(MessagesContentActivity.this, R.string.cannot_send_message_title,
						R.string.cannot_send_message_network_error);
			} else {
				SendFilesTask task = new SendFilesTask(this, list);
				task.execute();
			}
		}
	}

	/**
	 * Sends a list of files one by one in the background behind a dialog with a per-file bar. A
	 * local file (file_kind 1) is encrypted, saved as a type 3 row, uploaded and announced; any
	 * other entry is sent as a text message describing a server file. Each item waits up to about
	 * 20 s for a send result to clear mIsSendingFiles before it is marked failed.
	 */
	private class SendFilesTask extends AsyncTask<Void, SendFilesProgress, Boolean> {

		/**
		 * Kinds of progress record: switch to a file, set the bar, or show a failure toast.
		 */
		private static final int TYPE_UPDATE_VIEW = 0;
		private static final int TYPE_UPDATE_PROGRESS = 1;
		private static final int TYPE_UPDATE_FAILED = 2;

		private List<MessageFileBean> filesList;
		private EasiioAlertDialog sendDialog;
		/**
		 * Cleared by the dialog's Cancel button; the loop checks it before each file, so
		 * cancelling stops after the current file.
		 */
		private boolean isDoingTask = false;

		private Context mContext;
		private View contentView;

		private ImageView fileTypeView;
		private TextView fileNameView;
		private ProgressBar sendProgressBar;
		private TextView sendTitle;

		/**
		 * Inflates the dialog content and shows the first file, so the list must hold at least one
		 * entry, which sendFiles ensures.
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
		 * The dialog is made non-cancelable, so Back does not close it; only its Cancel button
		 * ends the run early.
		 */
		@Override
		protected void onPreExecute() {
			EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.icon_dialog_title_info);
			builder.setTitle(R.string.title_send_files);
			builder.setContentView(contentView);
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isDoingTask = false;
					dialog.dismiss();
				}
			});
			sendDialog = builder.create();
			sendDialog.setCancelable(false);
			sendDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isDoingTask = false;
				}
			});
			sendDialog.show();
			DialogUtils.setDialogWidth(mContext, sendDialog);
		}

		/**
		 * For TYPE_UPDATE_VIEW the progress field is the file index, shown one-based: index 0 of 3
		 * files displays 1 of 3.
		 */
		@Override
		protected void onProgressUpdate(SendFilesProgress... values) {
			if (values != null && values.length > 0) {
				SendFilesProgress progress = values[0];
				switch (progress.type) {
				case TYPE_UPDATE_VIEW:
					sendTitle.setText(mContext.getString(R.string.title_sending_files, "" + (progress.progress + 1), ""
							+ filesList.size()));
					MessageFileBean file = filesList.get(progress.progress);
					fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(file.file_type_int));
					fileNameView.setText(file.file_name);
					sendProgressBar.setProgress(0);
					break;
				case TYPE_UPDATE_PROGRESS:
					sendProgressBar.setProgress(progress.progress);
					break;
				case TYPE_UPDATE_FAILED:
					showToast(R.string.send_failed, Toast.LENGTH_SHORT);
					break;
				}
			}
		}

		/**
		 * Runs each file on the background thread and returns null; onPostExecute does not read
		 * the result.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			isDoingTask = true;
			for (int i = 0; i < filesList.size() && isDoingTask; i++) {
				// mIsSendingFiles is set before each item's send; the response listener or the
				// send-complete broadcast clears it, ending the wait below.
				mIsSendingFiles = true;
				publishProgress(new SendFilesProgress(TYPE_UPDATE_VIEW, i));
				MessageFileBean file = filesList.get(i);
				if (file == null) {
					return false;
				}

				// file_kind 1 entries are local files that must be encrypted and uploaded.
				if (file.file_kind == 1) {
					String fileName = MessagesUtils.createMessageFileName(file.file_type);
					MessageAttachment attachment = new MessageAttachment();
					attachment.type = 3;
					attachment.file = new File(file.file_path);
					attachment.file_name = fileName;
					attachment.file_path = file.file_path;
					attachment.encrypt_file_path = FileUtils.getBizCardsEncryptPath(String.valueOf(mUserId))
							+ fileName;
					publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 10));

					// A time-based local id is made here and stored in the bean, so the row and
					// the server JSON share it.
					mLocalMsgId = System.currentTimeMillis();
					final MessageJSONBean bean = new MessageJSONBean();
					bean.local_msg_id = mLocalMsgId;
					bean.msg_type = 3;
					bean.to_user_id = mOppositeUserId;
					bean.file_name = fileName;
					bean.msg_content = MessageFileUtils.formatShareServerFileContent(file.file_name, file.file_size);
					if (!TextUtils.isEmpty(mTitleStr)) {
						bean.displayname = mTitleStr;
					}
					publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 20));

					// encrypt file
					try {
						// An encryption failure reports a failed item and moves on to the next
						// file; no row has been saved yet.
						AESUtils.encryptFile(String.valueOf(mUserId), attachment.file_name, new File(
								attachment.file_path), new File(attachment.encrypt_file_path));
					} catch (Exception e) {
						e.printStackTrace();
						publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
						continue;
					}
					publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 30));

					// save in db
					MessagesDAO.saveSendMessage(mContext, mUserId, mLocalMsgId, bean);
					// The row is saved before the upload so a failed upload can be marked on it.
					publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 40));

					// upload file
					boolean isUploadSuccess = UploadFilesUtils.uploadEncryptMsgFileToServer(mContext,
							String.valueOf(mUserId), attachment.file_name, attachment.type);
					publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 90));
					if (isUploadSuccess) {
						MessageAPI.sendMessage(MessagesContentActivity.this, mOppositeUserId,
								MessageJSONUtils.createMessageJSON(mLocalMsgId, bean), mLocalMsgId,
								mIResponseListener);
						// Waits for the result as server-file shares do, so that mLocalMsgId still
						// names this file's row when the response arrives.
						int tick = 1;
						// Polls every 200 ms for at most 99 rounds, about 20 s.
						while (mIsSendingFiles && tick < 100) {
							try {
								Thread.sleep(200L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							tick++;
						}
						// Still set after the wait means no result arrived, so the row is marked
						// 4.
						if (mIsSendingFiles) {
							MessagesDAO.updateSendMessageState(mContext, mUserId, mLocalMsgId, 4);
							publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
						} else {
							publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 100));
						}
					} else {
						MessagesDAO.updateSendMessageState(MessagesContentActivity.this, mUserId, mLocalMsgId, 4);
						publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
					}
				} else {
					MessageJSONBean bean = new MessageJSONBean();
					bean.msg_type = 0;
					// Server-side files go out as a type 0 message whose content describes the
					// file path and size; bindView and onItemClick recognise that content and show
					// it as a file.
					bean.msg_content = MessageFileUtils.formatShareServerFileContent(file.file_path, file.file_size);
					bean.to_user_id = mOppositeUserId;
					if (!TextUtils.isEmpty(mTitleStr)) {
						bean.displayname = mTitleStr;
					}
					mLocalMsgId = MessagesUtils.sendMessage(MessagesContentActivity.this, mUserId, mOppositeUserId,
							bean, mIResponseListener);

					// send message and detect send message result
					if (NetworkUtils.isEasiioAvailable(MessagesContentActivity.this)) {
						int tick = 1;
						while (mIsSendingFiles) {
							try {
								Thread.sleep(200L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Fake progress: ticks 1 to 4 show 20 to 80, then the bar holds at 80
							// while waiting; for example the third poll shows 60.
							publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, (tick > 4 ? 4 : tick) * 20));
							tick++;
							// Timeout after the 99th poll, about 20 s, marks the row 4.
							if (tick >= 100) {
								MessagesDAO.updateSendMessageState(mContext, mUserId, mLocalMsgId, 4);
								publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
								break;
							}
						}
						// The short sleep after the full bar lets it be seen before the next file.
						if (tick < 100) {
							publishProgress(new SendFilesProgress(TYPE_UPDATE_PROGRESS, 100));
							try {
								Thread.sleep(200L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						MessagesDAO.updateSendMessageState(mContext, mUserId, mLocalMsgId, 4);
						publishProgress(new SendFilesProgress(TYPE_UPDATE_FAILED, 0));
						try {
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		/**
		 * Re-queries so the new rows appear, then closes the dialog.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// notify adapter
			if (mMessagesAdapter != null) {
				startQuery(mMessagesAdapter.getCount(), false);
			}
			sendDialog.dismiss();
			isDoingTask = false;
		}

	}

	/**
	 * Value passed through publishProgress: a type constant and either a file index or a bar
	 * percentage.
	 */
	private class SendFilesProgress {
		public int type;
		public int progress;

		public SendFilesProgress(int _type, int _progress) {
			type = _type;
			progress = _progress;
		}
	}

	/**
	 * Wait flag for SendFilesTask; it starts true and each send result sets it false.
	 */
	private boolean mIsSendingFiles = true;
	/**
	 * Result of a send started here: marks the row named by mLocalMsgId as state 2 on success or 4
	 * on failure, releases the file task's wait, lets the bar finish and re-queries, then 500 ms
	 * later moves the list toward its end unless the activity is finishing.
	 */
	private IResponseListener mIResponseListener = new IResponseListener() {

		@Override
		public void onResponseResult(boolean isSuccess, int code, String msg) {
			MessagesDAO.updateSendMessageState(MessagesContentActivity.this, mUserId, mLocalMsgId,
					(isSuccess ? 2 : 4));
			mIsSendingFiles = false;
			endSendingMessage();
			mSendButton.setEnabled(isSendMessageButtonEnable());
			MarketLog.d(TAG, "GetMessageReceiver start query...");
			if (mMessagesAdapter != null) {
				startQuery(mMessagesAdapter.getCount(), false);
			}
			Handler timerHandler = new Handler();
			timerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						mContentListView.setSelection(mContentListView.getBottom());
					}
				}
			}, 500L);
		}
	};

	/*************** following are inner classes ********************/

	private class MessagesAdapter extends ResourceCursorAdapter {

		/**
		 * The row layout is fixed at construction from mIsWhatsUpPush, which is why the activity
		 * builds a new adapter when that flag may change.
		 */
		public MessagesAdapter(Context context, Cursor c) {
			super(context, mIsWhatsUpPush ? R.layout.push_message_content_item_layout
					: R.layout.message_content_item_layout, c);
		}

		/**
		 * Stores the row's child views in a holder set as the view tag; bindView casts the tag
		 * back to the same holder type, so layout and holder both follow the push flag.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			if (mIsWhatsUpPush) {
				PushMessageItem cache = new PushMessageItem();
				cache.push_title_view = (TextView) view.findViewById(R.id.push_title_view);
				cache.push_content_view = (TextView) view.findViewById(R.id.push_content_view);
				cache.push_time_view = (TextView) view.findViewById(R.id.push_time_view);
				cache.push_photoView = (ImageView) view.findViewById(R.id.push_photo_imageview);
				view.setTag(cache);
			} else {
				MessageItem cache = new MessageItem();
				cache.from_layout = view.findViewById(R.id.from_content_layout);
				cache.from_detail_layout = view.findViewById(R.id.from_content_detail_layout);
				cache.from_contentView = (TextView) view.findViewById(R.id.from_content_view);
				cache.from_timeView = (TextView) view.findViewById(R.id.from_time_view);
				cache.from_photoView = (ImageView) view.findViewById(R.id.from_photo_img);
				cache.to_layout = view.findViewById(R.id.to_content_layout);
				cache.to_detail_layout = view.findViewById(R.id.to_content_detail_layout);
				cache.to_contentView = (TextView) view.findViewById(R.id.to_content_view);
				cache.to_timeView = (TextView) view.findViewById(R.id.to_time_view);
				cache.to_photoView = (ImageView) view.findViewById(R.id.to_photo_img);
				cache.from_content_imageView = (ImageView) view.findViewById(R.id.from_content_imageview);
				cache.to_content_imageView = (ImageView) view.findViewById(R.id.to_content_imageview);
				cache.from_voice_layout = view.findViewById(R.id.from_voice_layout);
				cache.from_voice_progress_view = view.findViewById(R.id.from_progress_view);
				cache.from_voice_duration_view = (TextView) view.findViewById(R.id.from_duration_view);
				cache.from_voice_imageView = (ImageView) view.findViewById(R.id.from_image_voice);
				cache.to_voice_layout = view.findViewById(R.id.to_voice_layout);
				cache.to_voice_progress_view = view.findViewById(R.id.to_progress_view);
				cache.to_voice_duration_view = (TextView) view.findViewById(R.id.to_duration_view);
				cache.to_voice_imageView = (ImageView) view.findViewById(R.id.to_image_voice);

				cache.from_file_layout = view.findViewById(R.id.from_file_view);
				cache.from_file_name_view = (TextView) view.findViewById(R.id.from_file_name_view);
				cache.from_file_size_view = (TextView) view.findViewById(R.id.from_file_size_view);
				cache.from_file_type_view = (ImageView) view.findViewById(R.id.from_file_type_img);
				cache.to_file_layout = view.findViewById(R.id.to_file_view);
				cache.to_file_name_view = (TextView) view.findViewById(R.id.to_file_name_view);
				cache.to_file_size_view = (TextView) view.findViewById(R.id.to_file_size_view);
				cache.to_file_type_view = (ImageView) view.findViewById(R.id.to_file_type_img);

				cache.from_join_button = (Button) view.findViewById(R.id.from_join_button);

				view.setTag(cache);
			}

			return view;
		}

		/**
		 * Fills one row from the cursor. Push rows show the title, time, plain text of the HTML
		 * content cut to 100 characters, and the sender avatar. Chat rows pick the received or
		 * sent side from message_state, then show the body for the message type; every optional
		 * body is hidden first because views are reused between rows.
		 */
		@Override
		public void bindView(final View view, Context context, Cursor cursor) {
			try {
				final MessageBean mi = MessagesUtils.readMessageItem(cursor);
				if (mi != null) {

					// push tiem is from whats up server
					if (mIsWhatsUpPush) {
						PushMessageItem pushItemView = (PushMessageItem) view.getTag();
						pushItemView.push_title_view.setText(mi.push_title);
						pushItemView.push_time_view.setText(DateTimeUtils.getDateTimeLabel(mi.create_time));

						// change html string to text
						String content = Html.fromHtml(mi.message_content).toString();
						// Example: a 250-character text keeps only its first 100 characters.
						if (content.length() > 100) {
							content = content.substring(0, 100);
						}
						pushItemView.push_content_view.setText(content);

						if (mOppositePhoto != null) {
							pushItemView.push_photoView.setImageBitmap(mOppositePhoto);
						} else {
							pushItemView.push_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
						}
						// The position is captured now because the cursor moves on as other rows
						// bind.
						final int position = cursor.getPosition();
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onItemClick(view, position);
							}
						});
					} else {
						MessageItem itemView = (MessageItem) view.getTag();

						if (mi.message_state == 0) {
							// init messages are not shown
							itemView.to_layout.setVisibility(View.GONE);
							itemView.from_layout.setVisibility(View.GONE);
							return;
						} else if (mi.message_state == 3) {
							// State 3 rows go on the 'from' side with the opposite avatar and the
							// received_text colours.
							itemView.to_layout.setVisibility(View.GONE);
							itemView.from_layout.setVisibility(View.VISIBLE);
							itemView.from_contentView.setVisibility(View.VISIBLE);
							// from whats up push is type message
							if (mi.message_type == 17) {
								itemView.from_contentView.setText(mi.push_title);
							} else {
								itemView.from_contentView.setText(mi.message_content);
							}
							itemView.from_contentView.setTextColor(mResources.getColor(R.color.received_text_color));
							itemView.from_timeView.setTextColor(mResources.getColor(R.color.received_text_time_color));
							itemView.from_timeView.setText(DateTimeUtils.getDateTimeLabel(mi.create_time));
							if (mOppositePhoto != null) {
								itemView.from_photoView.setImageBitmap(mOppositePhoto);
							} else {
								itemView.from_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
							}
						} else if (mi.message_state == 2) {
							// State 2 rows go on the 'to' side with the own avatar and the
							// sent_text colours.
							itemView.to_layout.setVisibility(View.VISIBLE);
							itemView.from_layout.setVisibility(View.GONE);
							itemView.to_contentView.setVisibility(View.VISIBLE);
							itemView.to_contentView.setText(mi.message_content);
							itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
							itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
							itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(mi.create_time));
							if (mMyPhoto != null) {
								itemView.to_photoView.setImageBitmap(mMyPhoto);
							} else {
								itemView.to_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
							}
						} else if (mi.message_state == 5
								|| mi.message_state == 4) {
							// States 4 and 5, the ones offered for resend, use the error colour.
							itemView.to_layout.setVisibility(View.VISIBLE);
							itemView.from_layout.setVisibility(View.GONE);
							itemView.to_layout.setVisibility(View.VISIBLE);
							itemView.from_layout.setVisibility(View.GONE);
							itemView.to_contentView.setVisibility(View.VISIBLE);
							itemView.to_contentView.setText(mi.message_content);
							itemView.to_contentView.setTextColor(mResources.getColor(R.color.error_color));
							itemView.to_timeView.setTextColor(mResources.getColor(R.color.error_color));
							itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(mi.create_time));
							if (mMyPhoto != null) {
								itemView.to_photoView.setImageBitmap(mMyPhoto);
							} else {
								itemView.to_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
							}
						} else if (mi.message_state == 1) {
							// State 1 shows the sending label in place of the time.
							itemView.to_layout.setVisibility(View.VISIBLE);
							itemView.from_layout.setVisibility(View.GONE);
							itemView.to_contentView.setVisibility(View.VISIBLE);
							itemView.to_contentView.setText(mi.message_content);
							itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
							itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
							itemView.to_timeView.setText(R.string.sending);
							if (mMyPhoto != null) {
								itemView.to_photoView.setImageBitmap(mMyPhoto);
							} else {
								itemView.to_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
							}
						}

						final int position = cursor.getPosition();
						// Listeners are set only on the visible side; the hidden side cannot be
						// tapped while gone.
						if (itemView.to_layout.getVisibility() == View.VISIBLE) {
							itemView.to_detail_layout.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									onItemClick(view, position);
								}
							});
							itemView.to_detail_layout.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									onItemLongClick(view, position);
									return true;
								}
							});
						}
						if (itemView.from_layout.getVisibility() == View.VISIBLE) {
							itemView.from_detail_layout.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									onItemClick(view, position);
								}
							});
							itemView.from_detail_layout.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									onItemLongClick(view, position);
									return true;
								}
							});
							itemView.from_photoView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Tapping the sender avatar opens the same contact source as
									// the popup's View button, looked up again on each tap.
									final CompanyUser f_user = CompanyDAO.getCompanyUserByEasiioId(
											MessagesContentActivity.this, mUserId, mOppositeUserId);
									final CompanyUser user = f_user == null ? CompanyDAO.getCompanyUserByContactNumber(
											MessagesContentActivity.this, mUserId, mOppositeUserId) : f_user;
									if (user != null) {
										openContactInfo(user.contact_id, true);
									} else {
										final EasiioFriendBean bean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(
												MessagesContentActivity.this, mUserId, mOppositeUserId);
										if (bean != null) {
											ContactsUtils.startContactInfoActivity(MessagesContentActivity.this,
													bean.easiio_id, 3);
										} else {
											final ContactBinding f_binding = ContactsUtils.bindContactByNumber(
													MessagesContentActivity.this, mOppositeUserId);
											if (f_binding != null && f_binding.hasContact) {
												openContactInfo(f_binding.contact_id, false);
											}
										}
									}
								}
							});
						}

						// Every optional body view is hidden before the type-specific branch shows
						// the one it needs.
						itemView.to_content_imageView.setVisibility(View.GONE);
						itemView.from_content_imageView.setVisibility(View.GONE);
						itemView.to_voice_layout.setVisibility(View.GONE);
						itemView.from_voice_layout.setVisibility(View.GONE);
						itemView.to_file_layout.setVisibility(View.GONE);
						itemView.from_file_layout.setVisibility(View.GONE);

						itemView.from_join_button.setVisibility(View.GONE);

						if (mi.message_type == 0) {
							// analyse a message
							if (MessageFileUtils.isShareServerFileContent(mi.message_content)) {
								// A text message that carries a server file description is drawn
								// as a file card on the matching side.
								MessageFileBean file = MessageFileUtils.getServerFileByContent(mi.message_content);
								if (file != null) {
									itemView.to_contentView.setVisibility(View.GONE);
									itemView.from_contentView.setVisibility(View.GONE);
									if (mi.message_state == 3) {
										itemView.from_file_layout.setVisibility(View.VISIBLE);
										itemView.from_file_type_view.setImageResource(MessageFileUtils
												.getFileTypeImageResId(file.file_type_int));
										itemView.from_file_name_view.setText(file.file_name);
										itemView.from_file_size_view.setText(file.file_size);
									} else {
										itemView.to_file_layout.setVisibility(View.VISIBLE);
										itemView.to_file_type_view.setImageResource(MessageFileUtils
												.getFileTypeImageResId(file.file_type_int));
										itemView.to_file_name_view.setText(file.file_name);
										itemView.to_file_size_view.setText(file.file_size);
									}
								}
							}
						} else if (mi.message_type == 2) {
							if (!TextUtils.isEmpty(mi.attach_name)) {
								itemView.to_contentView.setVisibility(View.GONE);
								itemView.from_contentView.setVisibility(View.GONE);
								ImageView imageView;
								// Received images are loaded under the sender's id and sent ones
								// under the own id; the view is tagged with the attach name before
								// displayImage is called.
								String ownerUserId = String.valueOf(mUserId);
								if (mi.message_state == 3) {
									imageView = itemView.from_content_imageView;
									ownerUserId = mi.opposite_userid;
								} else {
									imageView = itemView.to_content_imageView;
								}
								imageView.setVisibility(View.VISIBLE);
								imageView.setTag(mi.attach_name);
								mMessageImageLoader.displayImage(ownerUserId, mi.attach_name, imageView);
							}
						} else if (mi.message_type == 1) {
							// add for play voice
							itemView.to_contentView.setVisibility(View.GONE);
							itemView.from_contentView.setVisibility(View.GONE);
							View voice_layout;
							ImageView imageView;
							View progressView;
							TextView durationView;
							if (mi.message_state == 3) {
								voice_layout = itemView.from_voice_layout;
								imageView = itemView.from_voice_imageView;
								progressView = itemView.from_voice_progress_view;
								durationView = itemView.from_voice_duration_view;
							} else {
								voice_layout = itemView.to_voice_layout;
								imageView = itemView.to_voice_imageView;
								progressView = itemView.to_voice_progress_view;
								durationView = itemView.to_voice_duration_view;
							}
							voice_layout.setVisibility(View.VISIBLE);
							imageView.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
							// attach_size holds the clip length in milliseconds once known; 0
							// shows the download hint instead.
							durationView
									.setText(mi.attach_size > 0 ? formatDuration(mi.attach_size)
											: getString(R.string.download_first));
							// Rebinding the playing row points the playback fields at its current
							// views, so the animation and countdown follow the row across list
							// refreshes.
							if (mPlayingId == mi._id) {
								if (mi.message_state == 3) {
									mPlayingImageView = (ImageView) view.findViewById(R.id.from_image_voice);
									mPlayingProgressView = view.findViewById(R.id.from_progress_view);
									mPlayingDurationView = (TextView) view.findViewById(R.id.from_duration_view);
								} else {
									mPlayingImageView = (ImageView) view.findViewById(R.id.to_image_voice);
									mPlayingProgressView = view.findViewById(R.id.to_progress_view);
									mPlayingDurationView = (TextView) view.findViewById(R.id.to_duration_view);
								}
								if (mIsDownloading) {
									progressView.setVisibility(View.VISIBLE);
									durationView.setText(R.string.download_dots);
								} else {
									imageView.setEnabled(false);
									imageView.setImageResource(mi.message_state == 3 ? R.drawable.message_voice_anim
											: R.drawable.message_voice_obverse_anim);
									AnimationDrawable animation_drawable = (AnimationDrawable) imageView.getDrawable();
									animation_drawable.start();
								}
							} else {
								imageView.setEnabled(true);
								imageView
										.setImageResource(mi.message_state == 3 ? R.drawable.icon_message_voice
												: R.drawable.icon_message_voice_obverse);
							}

						} else if (mi.message_type == 3) {
							MessageFileBean file = MessageFileUtils.getLocalFileByContent(mi.message_content);
							if (file != null) {
								itemView.to_contentView.setVisibility(View.GONE);
								itemView.from_contentView.setVisibility(View.GONE);
								if (mi.message_state == 3) {
									itemView.from_file_layout.setVisibility(View.VISIBLE);
									itemView.from_file_type_view.setImageResource(MessageFileUtils
											.getFileTypeImageResId(file.file_type_int));
									itemView.from_file_name_view.setText(file.file_name);
									itemView.from_file_size_view.setText(file.file_size);
								} else {
									itemView.to_file_layout.setVisibility(View.VISIBLE);
									itemView.to_file_type_view.setImageResource(MessageFileUtils
											.getFileTypeImageResId(file.file_type_int));
									itemView.to_file_name_view.setText(file.file_name);
									itemView.to_file_size_view.setText(file.file_size);
								}
							}
						}
					}
				}
			} catch (Throwable error) {
				// An error in one row is logged so the rest of the list still draws.
				MarketLog.e(TAG, "bindView() error", error);
			}
		}
	};

	/**
	 * Re-queries on any change under the observed message URIs; the Handler given to super is
	 * created on the main thread in onCreate, so onChange runs there.
	 */
	private class MessagesCountersObserver extends ContentObserver {
		private MessagesCountersObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mMessagesAdapter != null) {
				startQuery(mMessagesAdapter.getCount(), false);
			}
		}
	}

	/**
	 * Holder for a chat row's views: each from_ view belongs to the received side and each to_
	 * view to the sent side.
	 */
	private class MessageItem {
		public View from_layout;
		public View from_detail_layout;
		public TextView from_contentView;
		public TextView from_timeView;
		public ImageView from_photoView;
		public View to_layout;
		public View to_detail_layout;
		public TextView to_contentView;
		public TextView to_timeView;
		public ImageView to_photoView;
		public ImageView from_content_imageView;
		public ImageView to_content_imageView;
		public View from_voice_layout;
		public ImageView from_voice_imageView;
		public View from_voice_progress_view;
		public TextView from_voice_duration_view;
		public View to_voice_layout;
		public ImageView to_voice_imageView;
		public View to_voice_progress_view;
		public TextView to_voice_duration_view;

		public View from_file_layout;
		public TextView from_file_name_view;
		public TextView from_file_size_view;
		public ImageView from_file_type_view;
		public View to_file_layout;
		public TextView to_file_name_view;
		public TextView to_file_size_view;
		public ImageView to_file_type_view;
		public Button from_join_button;
	}

	/**
	 * Handles two broadcasts: a new message for this conversation moves the list toward its end,
	 * and a send-complete whose local id equals mLocalMsgId ends the send like the response
	 * listener does, without writing the row state.
	 */
	private class GetMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals("com.belbefen.android.action.ACTION_GET_NEW_MESSAGE")) {
					if (mMessagesAdapter != null) {
						// Messages for other conversations are ignored here; their rows arrive
						// through the content observer.
						if (intent.getStringExtra("com.belbefen.android.extra.EXTRA_GET_NEW_MESSAGE_OPPOSITE_USER_ID").equals(
								mOppositeUserId)) {
							try {
								mContentListView.setSelection(mContentListView.getBottom());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// send message completed
				if (intent.getAction().equals("com.belbefen.android.action.ACTION_SEND_MESSAGE_COMPLETE")) {
					if (mMessagesAdapter != null) {
						long localMsgId = intent.getLongExtra("com.belbefen.android.extra.EXTRA_SEND_MESSAGE_LOCAL_MSG_ID", -1);

						// check the message's id
						if (localMsgId == mLocalMsgId) {
							mIsSendingFiles = false;
							endSendingMessage();
							mSendButton.setEnabled(isSendMessageButtonEnable());
							MarketLog.d(TAG, "GetMessageReceiver start query...");
							if (mMessagesAdapter != null) {
								startQuery(mMessagesAdapter.getCount(), false);
							}
							Handler timerHandler = new Handler();
							timerHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (!isFinishing()) {
										mContentListView.setSelection(mContentListView.getBottom());
									}
								}
							}, 500L);
						}
					}
				}
			}
		}
	}

	/**
	 * Holder for a push row's views, set as the tag in newView.
	 */
	private class PushMessageItem {
		public ImageView push_photoView;
		public TextView push_title_view;
		public TextView push_time_view;
		public TextView push_content_view;
	}
}
