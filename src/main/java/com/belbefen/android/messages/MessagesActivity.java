/*
 * Shows the current user's message conversations as a list, one summary row per conversation, and
 * lets the user open, call, link to contacts or delete them. Data flows from an asynchronous query
 * of the per-user summary table into a cursor adapter. The query is re-run on resume, when the
 * message table changes, on an update-list broadcast and after deletions. A completed,
 * non-empty-handled query also asks the bound sync service to sync. Edit mode is entered from the
 * popup menu and left via back, cancel or an empty result; it tracks checked rows in a map that a
 * background task deletes.
 */
package com.belbefen.android.messages;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.groupchat.GroupChatActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.whatsup.WhatsUpItemLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registers a content observer, a broadcast receiver and a service binding in onCreate, and
 * releases all three in onDestroy.
 */
public class MessagesActivity extends EasiioActivity{
	
	private static final String TAG = "[EASIIO] MessagesActivity";
	
	/**
	 * Token shared by every list query, so startAsyncMsgListQuery can drop a still-pending query
	 * before starting a new one.
	 */
	private static final int QUERY_TOKEN = 106;
	
	/**
	 * Delete confirmation kinds: TYPE_SINGLE and TYPE_MULTI choose the wording for one or several
	 * checked rows and delete only those, while TYPE_ALL clears every message of the current user.
	 */
	private static final int TYPE_SINGLE = 0;
	private static final int TYPE_MULTI = 1;
	private static final int TYPE_ALL = 2;
	
	private ImageButton mBackButton;
	private ImageButton mMenuMessageButton;
	private ListView mMessagesListView;
	/**
	 * The empty view, its text and the progress spinner are toggled together: the spinner shows
	 * during the first load, and the text shows when a query returns nothing.
	 */
	private View mEmptyView;
	private View mEmptyTextView;
	private View mProgressView;
	
	private View mEditBottomLayout;
	private Button mCancelButton;
	private Button mDeleteButton;
	
	/**
	 * Re-read on each resume and used to scope the summary URI, unread counts, contact lookups,
	 * sync and deletes.
	 */
	private long mUserId;
	private MessagesListAdapter mAdapter;
	private NativeSyncService.LocalSyncBinder syncService;
	private QueryHandler mQueryHandler;
	private MessagesCountersObserver mMessagesCountersObserver;
	private MessageListChangeReceiver mMessageListChangeReceiver;
	private RingOutAgent mRingOutAgent;
	private NewMessageAgent mNewMessageAgent;
	private WhatsUpItemLoader mWhatsUpItemLoader;
	/**
	 * True only between onCreate and the first onResume, so the loading spinner is shown once
	 * rather than on every return to the screen.
	 */
	private boolean isNewCreate = false;
	private Toast mToast;
	/**
	 * Created empty in onCreate and on each entry to edit mode, and set to null on leaving it; its
	 * size drives the delete button label and the single-or-multi dialog choice.
	 */
	private HashMap<Long, MessageBean> mSelectMap; //key=message _id, value=MessageBean
	/**
	 * Read by bindView to show checkboxes, by row taps to toggle them instead of opening a chat,
	 * and by back handling to leave edit mode instead of finishing.
	 */
	private boolean isInEditMode = false;
	private PopupWindow mPopupWindow;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_layout);
		
		// The popup is built before buildLayout wires the menu button that shows it.
		initPopupWindow();
		buildLayout();
		
		mSelectMap = new HashMap<Long, MessageBean>();
		
		mQueryHandler = new QueryHandler(this);	
		// The adapter starts with a cursor from a synchronous summary query; onQueryComplete later
		// swaps in the asynchronous result.
		mAdapter = new MessagesListAdapter(this);
		//show message list after adapter init
		mMessagesListView.setAdapter(mAdapter);
		mMessagesListView.setOnItemClickListener(onItemClickListener);
		mMessagesListView.setOnItemLongClickListener(onItemLongClickListener);
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		mMessagesCountersObserver = new MessagesCountersObserver();
        // Watches the whole message table including descendant URIs, plus the current user's URI
        // without descendants; any change re-runs the list query.
        getContentResolver().registerContentObserver(UriHelper.getUri("message_tab"), true, mMessagesCountersObserver);
        getContentResolver().registerContentObserver(UriHelper.getUri("message_tab", mUserId), false, mMessagesCountersObserver);
        
        // The call and new-message agents serve the long-press dialog, and the item loader fills
        // contact photos in bindView.
        mRingOutAgent = new RingOutAgent(this);
        mNewMessageAgent = new NewMessageAgent(this);
        mWhatsUpItemLoader = new WhatsUpItemLoader(this);
        
        //bind NativeSyncService
        getApplicationContext().bindService(new Intent(this, NativeSyncService.class), syncSvcConn,
                  Context.BIND_AUTO_CREATE);
        
        // update message list receiver
        mMessageListChangeReceiver = new MessageListChangeReceiver();
        // Any broadcast with this action re-runs the list query.
        IntentFilter intentFilter = new IntentFilter("com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
        registerReceiver(mMessageListChangeReceiver, intentFilter);
        
        isNewCreate = true;
       
	}
	
	public void onResume() {		
		super.onResume();
		StatService.onResume(this);
		// Opening the list clears the pending message notification.
		MessagesNotification.cancelMessageNotification(this);
		
		if(isNewCreate){
			isNewCreate = false;
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}
		
		// Re-read before querying, since both the summary URI and the sync are scoped by this id.
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		// Does nothing until the service is bound; on first launch onServiceConnected requests the
		// sync instead.
		syncMessages(this);
		startQuery();	
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	public void finish() {
		super.finish();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		MessagesNotification.cancelMessageNotification(this);
		
		if(mMessagesCountersObserver != null) {
			getContentResolver().unregisterContentObserver(mMessagesCountersObserver);
			mMessagesCountersObserver = null;
		}
		
		if(mMessageListChangeReceiver != null) {
			unregisterReceiver(mMessageListChangeReceiver);
			mMessageListChangeReceiver = null;
		}				
		
		// unbind NativeSyncService
		try {
			if (syncSvcConn != null) {
				// Unbinds through the application context, matching the context used to bind. The
				// try block keeps a failing unbind from stopping the rest of the cleanup, and
				// nulling syncSvcConn prevents a second unbind.
				getApplicationContext().unbindService(syncSvcConn);
				syncService = null;
				syncSvcConn = null;
			}
		} catch (Throwable e) {
			MarketLog.e(MessagesActivity.TAG, "onDestroy() error: "+e.getMessage());
		}
		
		if(mRingOutAgent != null) {
			mRingOutAgent = null;
		}
		
		if(mNewMessageAgent != null) {
			mNewMessageAgent = null;
		}
		
		if(mAdapter != null) {
			// Passing null to changeCursor closes the adapter's current cursor.
			mAdapter.changeCursor(null);
		}
		
		
		leakCleanUpRootView();
	}
	
	/**
	 * Looks up the views and wires the header and edit-bar buttons; the empty view and the edit
	 * bar start hidden.
	 */
	private void buildLayout(){
		mBackButton = (ImageButton)this.findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断当前是否处于编辑状态
				if(isInEditMode) {
					outEditMode();
				} else {
					finish();
				}
			}
		});
		
		mMenuMessageButton = (ImageButton)this.findViewById(R.id.button_little_edit);
		mMenuMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLog.d(TAG, "User click menu message button.");
				// 显示右上角的菜单选项, 删除和清空消息
				if(mPopupWindow != null) {
					if(mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(v);
					}
				}
			}
		});
		
		mMessagesListView = (ListView)this.findViewById(R.id.messages_listview);
		mEmptyView = findViewById(R.id.empty_layout);
		mEmptyTextView = findViewById(R.id.empty_textview);
		mProgressView = findViewById(R.id.query_proLoading);
		mEmptyView.setVisibility(View.GONE);
		
		mEditBottomLayout = findViewById(R.id.message_edit_bottom_layout);
		mEditBottomLayout.setVisibility(View.GONE);
		
		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				outEditMode();
			}
		});
		
		mDeleteButton = (Button) findViewById(R.id.button_delete_message);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This checks only that the list has rows; showEditDeleteDialog() then does
				// nothing unless at least one row is checked.
				if(mAdapter != null && mAdapter.getCount() > 0) {
					// 显示删除选中消息的提示对话框
					showEditDeleteDialog();
				} else {
					Toast.makeText(MessagesActivity.this, R.string.toast_no_messages, Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	
	
	/**
	 * AsyncQueryHandler delivers onQueryComplete on the thread that created it, the main thread
	 * from onCreate, so views can be touched directly here.
	 */
	private class QueryHandler extends AsyncQueryHandler{

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		
		@Override 
		protected void onQueryComplete (int token, Object cookie, Cursor cursor){
			MarketLog.d(TAG, "onQueryComplete(token = " + token + ")");
			
			// A null cursor is treated as an empty list: edit mode is left and the empty text
			// replaces the spinner.
			if (cursor == null) {
				MarketLog.d(TAG, "onQueryComplete(): cursor==null; return");
				outEditMode();
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyTextView.setVisibility(View.VISIBLE);
				mProgressView.setVisibility(View.GONE);
				return;
			}
			
			// When the activity is finishing, no adapter takes the cursor, so it is closed here.
			if (isFinishing()) {
				// finish() has been called already!
				if (cursor != null && !cursor.isClosed()){
					cursor.close();	
				}
			} else {
				//sync messages after query local messages finished
				syncMessages(MessagesActivity.this);
				
				// An empty result also drops edit mode, since nothing is left to select.
				if(cursor.getCount() <= 0){
					outEditMode();
					mEmptyView.setVisibility(View.VISIBLE);
					mEmptyTextView.setVisibility(View.VISIBLE);
					mProgressView.setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}
				
				if(mAdapter != null) {
					// The adapter takes ownership of the new cursor and closes the previous one.
					mAdapter.changeCursor(cursor);
				}
			}	
		}
	}
	
	private void startQuery(){
		startAsyncMsgListQuery(mQueryHandler, QUERY_TOKEN);
	}
	
	/**
	 * Cancels any pending query with the same token, then queries the current user's summary URI
	 * for the listed message types, newest Create_Time first.
	 */
	private void startAsyncMsgListQuery(AsyncQueryHandler queryHandler, int token) {
		MarketLog.i(TAG, "startAsyncMsgListQuery()");
		
		queryHandler.cancelOperation(token);
		
		Uri uri = UriHelper.getUri("message_summary_tab", mUserId);
		// text, image, voice, file and group chat summaries
		final String whereClause = "Message_Type IN (0, 2, 1, 3, 20 )";
		
		queryHandler.startQuery(token, null, uri,
				MessagesSummaryProjection.SUMMARY_PROJECTION, whereClause, null,
				"Create_Time DESC");
	}
	
	/**
	 *	bind contact bind
	 * */	
	private ContactsUtils.BindSync bindSync(Cursor cursor){
		// Reads the contact binding from the row and resolves it for the current user; any
		// exception is printed and yields null, which the long-press dialog treats as no linked
		// contact.
		ContactsUtils.BindSync bs = null;
		try{
			ContactBinding bind = MessagesSync.readSyncBind(this, cursor);
			bs = ContactsUtils.syncBind(this, mUserId, bind);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return bs;
	}
	
	/**
	 * newView caches each row's child views in the view tag, so bindView can fill recycled rows
	 * without repeated lookups.
	 */
	private class MessagesListAdapter extends ResourceCursorAdapter{
		
		
		private Context mContext; 

		public MessagesListAdapter(Context context) {
			super(context, R.layout.message_item_layout, 
					MessagesUtils.queryMessageSummary(context, mUserId));
			mContext = context;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);		

			MessageListItemCache itemCache = new MessageListItemCache();
			itemCache.nameView = (TextView) view.findViewById(R.id.contact_view);
			itemCache.timeView = (TextView) view.findViewById(R.id.time_view);
			itemCache.contentView = (TextView) view.findViewById(R.id.content_view);
			itemCache.photoView = (ImageView) view.findViewById(R.id.photo_img);
			itemCache.checkbox = (CheckBox) view.findViewById(R.id.check_box);
			itemCache.unreadView = (TextView) view.findViewById(R.id.unread_message_view);
			view.setTag(itemCache);
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			try {
				MessageListItemCache itemView = (MessageListItemCache)view.getTag();
				final MessageBean mi = MessagesUtils.readMessageSummaryItem(cursor);
				if(mi != null){
					int unreadCount = 0;
					// 显示未读消息的个数
					if(mi.message_type == 0 
							|| mi.message_type == 1
							|| mi.message_type == 2
							|| mi.message_type == 3) {
						// Types 0 to 3 count unread one-to-one messages by opposite user id, and
						// type 20 counts unread group chat entries by the group uuid; any other
						// type keeps zero and hides the badge.
						unreadCount = MessagesUtils.getUnreadMessagesCount(context, mUserId, mi.opposite_userid);
					} else if(mi.message_type == 20) {
						unreadCount = ConferenceDAO.getUnreadChatCount(context, mUserId, mi.opposite_uuid);
					}
					// The badge shows only for positive counts; for example 42 displays "42",
					// while 120 exceeds 99 and displays the unread_max string.
					if(unreadCount > 0) {
						itemView.unreadView.setVisibility(View.VISIBLE);
						// 格式化未读消息的个数
						itemView.unreadView.setText(unreadCount > 99 ? context.getString(R.string.unread_max): String.valueOf(unreadCount));
					} else {
						itemView.unreadView.setVisibility(View.GONE);
					}
					
					// A null or empty name falls back to the unknown string.
					itemView.nameView.setText(TextUtils.isEmpty(mi.opposite_name) ? getString(R.string.unknown) : mi.opposite_name);					
					itemView.timeView.setText(DateTimeUtils.getRelativeDateLabel(mi.create_time));
					
					// Type 0 content may hold a shared server file or a screen share marker, and
					// these show a label instead of the raw text; file content that yields no bean
					// shows an empty string.
					if(mi.message_type == 0){
						if(MessageFileUtils.isShareServerFileContent(mi.message_content)) {
							MessageFileBean fileBean = MessageFileUtils.getServerFileByContent(mi.message_content);
							itemView.contentView.setText(fileBean != null ? context.getString(R.string.whatsup_file, fileBean.file_name) : "");
							
						} else if(MessagesUtils.isScreenShare(mi.message_content)) {
							itemView.contentView.setText(R.string.whats_up_screen_share);
						} else {
							itemView.contentView.setText(mi.message_content);
						}
					} else if(mi.message_type == 1) {
						itemView.contentView.setText(R.string.whatsup_voice);
					} else if(mi.message_type == 2) {
						itemView.contentView.setText(R.string.whatsup_image);
					} else if(mi.message_type == 3) {
						itemView.contentView.setText(R.string.whatsup_file_1);
					} else if(mi.message_type == 20) {
						itemView.contentView.setText(R.string.group_chat);
					}
					
					// 更新checkbox状态,默认隐藏
					if(!isInEditMode) {
						// Rows are recycled, so checkbox visibility and state are set on every
						// bind from mSelectMap rather than left over from the previous row.
						itemView.checkbox.setVisibility(View.GONE);
					}else {
						itemView.checkbox.setVisibility(View.VISIBLE);
						if(mSelectMap != null) {
							if(mSelectMap.containsKey(mi._id)) {
								itemView.checkbox.setChecked(true);
							} else {
								itemView.checkbox.setChecked(false);
							}
						} else {
							itemView.checkbox.setChecked(false);
						}
					}
					// 处理checkbox点击事件
					itemView.checkbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mSelectMap == null) {
								mSelectMap = new HashMap<Long, MessageBean>();
							}
							if(!mSelectMap.containsKey(mi._id)) {
								mSelectMap.put(mi._id, mi);
							} else {
								mSelectMap.remove(mi._id);
							}
							updateDeleteButton();
						}	
					});
					
					//set user icon
					if(mi.message_type == 20) {
						itemView.photoView.setImageResource(R.drawable.icon_default_group_chat);
					} else {
						mWhatsUpItemLoader.displayItem(mi, itemView.photoView);
					}
				}
			} catch (Throwable e) {
				// An error binding one row is logged, so the rest of the list still renders.
				MarketLog.e(TAG, "bindView() error", e);
			}
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// In edit mode a tap clicks the row's checkbox, so taps and checkbox clicks share the
			// toggle logic set in bindView.
			if(isInEditMode) {
				CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
				mCheckBox.performClick();
			} else {
				try {
					Cursor cursor = (Cursor)mAdapter.getItem(position);
					if(cursor != null) {
						MessageBean mi = MessagesUtils.readMessageSummaryItem(cursor);
						if(mi != null) {
							// Group chats open GroupChatActivity by uuid; other rows open the
							// conversation by the string in cursor column 2, and nothing opens
							// when it is empty.
							if(mi.message_type == 20) {
								Intent intent = new Intent(MessagesActivity.this, GroupChatActivity.class);
								intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", mi.opposite_uuid);
								startActivity(intent);
							} else {
								String oppositeUserId = cursor.getString(2);
								if(TextUtils.isEmpty(oppositeUserId)) {
									MarketLog.e(TAG, "onItemClick opposite_user_id is null");
								} else {
									Intent intent = new Intent(MessagesActivity.this, MessagesContentActivity.class);
									intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID", oppositeUserId);
									startActivity(intent);
								}
							}
						}
					}
				} catch (Exception e) {
					MarketLog.e(TAG, "onItemClick FAILED : " + e.toString());
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(mAdapter == null) {
				MarketLog.e(TAG, "onItemLongClickListener mContactsAdapter = null");
			} else {
				Cursor cursor = (Cursor)mAdapter.getItem(position);
				if(cursor != null){
					showLongClickDialog(cursor);
				}
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};
	
	/**
	 * Builds a per-row action dialog. Call and send-message first require network availability,
	 * and delete asks for confirmation. The contact buttons depend on whether the opposite user is
	 * a company user, has a linked contact, or neither.
	 */
	private void showLongClickDialog(Cursor cursor){
		// 获取 MessageBean
		final MessageBean messageBean = MessagesUtils.readMessageItem(cursor);
		final ContactsUtils.BindSync bindSync = bindSync(cursor);
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_long_click_message_layout, null);

		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(R.string.main_tab_messages);
		builder.setContentView(view);
				
        final EasiioAlertDialog dialog = builder.create();
        
        Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
        Button sendMessageBtn = (Button)dialog.findViewById(R.id.button_send_message);
        Button viewContactBtn = (Button)dialog.findViewById(R.id.button_view_contact);
        Button createContactBtn = (Button)dialog.findViewById(R.id.button_create_new_contact);
        Button addContactBtn = (Button)dialog.findViewById(R.id.button_add_to_existing_contact);
        Button deleteMessageBtn = (Button)dialog.findViewById(R.id.button_delete_message);
        
        // A company user found for the opposite id takes precedence over a phone-contact binding
        // in the branches below.
        final CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, messageBean.opposite_userid);
        
        callBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// 网络连接不可用,Toast提示
				if(NetworkUtils.isEasiioAvailable(MessagesActivity.this) == false) {
					showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
					return;
				}
				
				dialog.dismiss();
				if (mRingOutAgent != null){
					// Passes the bound contact's display name when a binding was resolved,
					// otherwise null.
					mRingOutAgent.call(messageBean.opposite_userid, 
							(bindSync != null ? bindSync.bind.displayName : null), 0);
				}
			}
		});
        
        sendMessageBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// 网络连接不可用,Toast提示
				if(NetworkUtils.isEasiioAvailable(MessagesActivity.this) == false) {
					showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
					return;
				}
				
				dialog.dismiss();
				if (mNewMessageAgent != null){
					mNewMessageAgent.sendMessage(String.valueOf(messageBean.opposite_userid));
				}
			}
		});
        
        
        deleteMessageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 确认是否要删除消息
				showDeleteMessageDialog(messageBean);
			}
		});
        
        if (user != null){
        	// For company users the send button is made visible only when the opposite id passes
        	// UserInfoUtils.isUserId; otherwise it keeps its layout visibility.
        	if (UserInfoUtils.isUserId(String.valueOf(messageBean.opposite_userid))){
        		sendMessageBtn.setVisibility(View.VISIBLE);
        	}
        	viewContactBtn.setVisibility(View.VISIBLE);
        	createContactBtn.setVisibility(View.GONE);
        	addContactBtn.setVisibility(View.GONE);
        	
        	viewContactBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
					// true opens the entry as a company contact.
					openContactInfo(user.contact_id, true);

				}
			});
        }else if (bindSync != null && bindSync.bind.hasContact){
        	// A linked phone contact opens as a personal contact, and the create and add buttons
        	// are hidden.
        	viewContactBtn.setVisibility(View.VISIBLE);
        	
        	final long personId = bindSync.bind.contact_id;
        	viewContactBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
					openContactInfo(personId, false);
				}
			});
        	
        	createContactBtn.setVisibility(View.GONE);
        	addContactBtn.setVisibility(View.GONE);
        }else{
        	// With no company user and no linked contact, the user can create a new contact or add
        	// the id to an existing one; view is hidden.
        	createContactBtn.setVisibility(View.VISIBLE);
        	createContactBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
					// Dismiss first; if no activity handles the intent, the error is only logged.
					try {
						Intent intentCreate = ContactsUtils.getCreateNewContactIntent(
								MessagesActivity.this, null, String.valueOf(messageBean.opposite_userid));
						startActivity(intentCreate);
					} catch (ActivityNotFoundException exc) {
						MarketLog.e(MessagesActivity.TAG, 
							"create new contact start activity error: " + exc.toString());
					}
				}
			});
        	
        	addContactBtn.setVisibility(View.VISIBLE);
        	addContactBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
					try {
						Intent intentAdd = ContactsUtils.getAddToContactIntent(
								MessagesActivity.this, String.valueOf(messageBean.opposite_userid));
						startActivity(intentAdd);
					} catch (ActivityNotFoundException exc) {
						MarketLog.e(MessagesActivity.TAG, 
							"add to exsiting contact start activity error: " + exc.toString());
					}
				}
			});
        	
        	viewContactBtn.setVisibility(View.GONE);
        }
        
        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
       
	}

	private void openContactInfo(long psersonId, boolean isCompanyUser){
		// 1: company contact, 2: personal contact
		ContactsUtils.startContactInfoActivity(this, 
				psersonId, isCompanyUser ? 1 : 2);
	}
	
	/**
	 * Deletes the whole conversation with one opposite user after confirmation; a bean without an
	 * opposite id is only logged. The delete runs on the main thread, and an SQLiteException shows
	 * a failure alert instead of refreshing the list.
	 */
	private void showDeleteMessageDialog(final MessageBean bean) {
		if(bean != null && !TextUtils.isEmpty(bean.opposite_userid)) {
			EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon_dialog_title);
			builder.setTitle(R.string.delete_message);
			builder.setMessage(R.string.delete_message_message);
			builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						// delete message from local database
						MessagesDAO.deleteEntireMessage(MessagesActivity.this, mUserId, bean.opposite_userid);
						// refresh messages list
						startQuery();
					} catch(SQLiteException e) {
						MarketLog.e(TAG, "Cannot delete message : " + e.toString());
						DialogUtils.showEasiioAlertDialog(MessagesActivity.this, R.string.delete_message_failed_title, R.string.delete_message_failed);
					}
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			EasiioAlertDialog dialog = builder.create();
			dialog.show();
			DialogUtils.setDialogWidth(this, dialog);
		} else {
			MarketLog.e(MessagesActivity.TAG, "Show delete dialog failed, bean is null or opposite_userid is empty.");
		}
	}
	
	private ServiceConnection syncSvcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {                
			// Keeps the binder for later syncMessages calls and requests one sync as soon as the
			// connection is made.
			syncService = (NativeSyncService.LocalSyncBinder)rawBinder;
			syncMessages(syncService.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			MarketLog.d(MessagesActivity.TAG, "Sync service disconnected.");
		}
	};
	
	/**
	 * Does nothing until the service is bound; a failing sync is logged and not rethrown, so
	 * callers in onResume and onQueryComplete are not interrupted.
	 */
	private void syncMessages(Context context) {
		if (syncService != null){
			try{
				syncService.syncMessages(mUserId);
			}catch (Throwable e){
				MarketLog.e(MessagesActivity.TAG, "syncMessages() call sync failed: ", e);
			}
		}
	}
	
	
	/**
	 * The Handler created in the constructor delivers onChange on the main thread, where
	 * startQuery runs.
	 */
	private class MessagesCountersObserver extends ContentObserver {

        private MessagesCountersObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
        	startQuery();
        }
    }
	
	private class MessageListChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();		
		}
	}
	
	/**
	 * Holder stored in each row view's tag by newView and read back in bindView.
	 */
	private class MessageListItemCache{
		
		public TextView nameView;
		public TextView timeView;
		public TextView contentView;
		public TextView unreadView;
		public ImageView photoView;
		public CheckBox checkbox;
	}
	
	/**
	 * In edit mode, back leaves edit mode and returns false without calling super, so the activity
	 * is not finished; other keys, and back outside edit mode, get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if(isInEditMode) {
					outEditMode();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds the top-right menu with a delete action that enters edit mode and a clear-all action;
	 * both show a toast instead when the list is empty.
	 */
	private void initPopupWindow() {
		LayoutInflater inflater = LayoutInflater.from(this);  
        View view = inflater.inflate(R.layout.popup_of_message, null);  
        
        // [BEGIN] 设置各个按钮的点击事件
        View buttonEdit = view.findViewById(R.id.button_popup_delete);
        View buttonClear = view.findViewById(R.id.button_popup_clear_all);
        
        buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				if(mAdapter != null && mAdapter.getCount() > 0) {
					// 进入编辑模式
					inEditMode();
				} else {
					Toast.makeText(MessagesActivity.this, R.string.toast_no_messages, Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				if(mAdapter != null && mAdapter.getCount() > 0) {
					// 显示确认清空dialog
					showEditDeleteDialog(MessagesActivity.TYPE_ALL);
				} else {
					Toast.makeText(MessagesActivity.this, R.string.toast_no_messages, Toast.LENGTH_SHORT).show();
				}				
			}
		});
        // [END] 
        
        // create a pop-up window
        mPopupWindow = new PopupWindow(view,  
                ViewGroup.LayoutParams.WRAP_CONTENT,   
                ViewGroup.LayoutParams.WRAP_CONTENT, false); 
 
        // 点击其他地方消失
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());   
        // The background drawable together with outside-touchable and focusable lets a touch
        // outside the popup, or back, dismiss it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
	}
	
	/**
	 * 进入编辑模式
	 */
	private void inEditMode() {
		// Outside edit mode the map is null or empty, so the delete button starts disabled with
		// the plain label. A fresh map is then installed, and the list rebinds to show checkboxes.
		isInEditMode = true;
		updateDeleteButton();
		
		mEditBottomLayout.setVisibility(View.VISIBLE);
		mMenuMessageButton.setVisibility(View.INVISIBLE);
		
		mSelectMap = new HashMap<Long, MessageBean>();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 退出编辑模式
	 */
	private void outEditMode() {
		// Also called on empty or null query results. It nulls the selection map and rebinds the
		// list to hide checkboxes.
		isInEditMode = false;
				
		mEditBottomLayout.setVisibility(View.GONE);
		mMenuMessageButton.setVisibility(View.VISIBLE);
		
		if(mSelectMap != null) {
			mSelectMap.clear();
			mSelectMap = null;
		}

		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Enabled only with at least one checked row; for example 3 checked rows format delete_text
	 * with "3", while none shows the plain delete label.
	 */
	private void updateDeleteButton() {
		if(mSelectMap == null) {
			mDeleteButton.setEnabled(false);
			mDeleteButton.setText(R.string.delete);
		} else {
			// 获取选中item的个数
			int selectCount = mSelectMap.entrySet().size();
			if(selectCount > 0) {
				mDeleteButton.setEnabled(true);
				mDeleteButton.setText(getResources().getString(R.string.delete_text, String.valueOf(selectCount)));
			} else {
				mDeleteButton.setEnabled(false);
				mDeleteButton.setText(R.string.delete);
			}
		}
	}
	
	/**
	 * Picks TYPE_SINGLE for exactly one checked row and TYPE_MULTI for more; with no map or no
	 * checked rows, no dialog appears.
	 */
	private void showEditDeleteDialog() {
		if(mSelectMap != null) {
			int selectCount = mSelectMap.entrySet().size();
			if(selectCount > 0) {
				if(selectCount == 1) {
					showEditDeleteDialog(MessagesActivity.TYPE_SINGLE);
				} else {
					showEditDeleteDialog(MessagesActivity.TYPE_MULTI);
				}
			}
		}
	}
	
	/**
	 * The positive button reads clear for TYPE_ALL and delete otherwise; confirming starts
	 * DeleteMessagesTask, which clears everything only for TYPE_ALL.
	 */
	private void showEditDeleteDialog(final int type) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_message);
		int message;
		if(type == TYPE_SINGLE) {
			message = R.string.delete_single_message;
		} else if(type == TYPE_MULTI) {
			message = R.string.delete_multi_message;
		} else {
			message = R.string.delete_all_message;
		}
		builder.setMessage(message);
		
		builder.setPositiveButton(type == TYPE_ALL ? R.string.clear : R.string.dialog_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DeleteMessagesTask(type == TYPE_ALL).execute();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		EasiioAlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}
	
	// 删除消息的异步任务
	private class DeleteMessagesTask extends AsyncTask<Object, Integer, Void> {
		/**
		 * Shows a non-cancelable progress dialog and deletes on a worker thread. Back on the main
		 * thread, it dismisses the dialog, leaves edit mode, re-queries and reports a failure
		 * recorded in mFailed.
		 */
		private Dialog mDeleteDialog;
		private boolean mIsClear = false;
		private boolean mFailed = false;
		
		public DeleteMessagesTask(boolean isClearAll) {
			mIsClear = isClearAll;
		}
		
		@Override
		protected void onPreExecute() {
			// show dialog
			View view = LayoutInflater.from(MessagesActivity.this).inflate(R.layout.dialog_progressing, null);
			mDeleteDialog = new Dialog(MessagesActivity.this, R.style.loading_dialog);
			mDeleteDialog.setCancelable(false);
			mDeleteDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			mDeleteDialog.show(); 
			
			// 设置屏幕显示大小
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = mDeleteDialog.getWindow().getAttributes();
			// Width is 80% of the display width, so a 720 px display gives 576; a non-positive
			// result falls back to 250 dp converted to pixels.
			int width = (int)(display.getWidth() * 0.8);
			if(width <= 0) {
				width = DensityUtils.dp_px(250.0F);
			}
			lp.width = width;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			mDeleteDialog.getWindow().setAttributes(lp);
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				// Each checked conversation is deleted by its opposite user id; the first
				// exception stops the loop and marks the task failed, leaving earlier deletes in
				// place.
				if(!mIsClear) {
					// 选取多条消息中的指令删除
					Iterator<Map.Entry<Long, MessageBean>> iter = mSelectMap.entrySet().iterator();
					
					while (iter.hasNext()) {
						Map.Entry<Long, MessageBean> entry = iter.next();
						MessageBean value = entry.getValue();
						
						MessagesDAO.deleteEntireMessage(MessagesActivity.this, mUserId, value.opposite_userid);
					}
				} else {
					// 清空所有与联系人的消息
					MessagesDAO.deleteAllMessages(MessagesActivity.this, mUserId);
				}
			} catch(Exception e) {
				e.printStackTrace();
				mFailed = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Runs on the main thread after doInBackground returns, so the view changes and
				// the re-query see the finished deletes.
				mDeleteDialog.dismiss();			
				outEditMode();
				startQuery();
				if(mFailed) {
					DialogUtils.showEasiioAlertDialog(MessagesActivity.this, R.string.delete_message_failed_title, R.string.delete_message_failed);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
