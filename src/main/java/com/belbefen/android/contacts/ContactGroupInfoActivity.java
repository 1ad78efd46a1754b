/*
 * Shows one company contact group and its members, and lets the group's admin change the group
 * photo. onCreate reads the group id from the intent and loads that record through CompanyDAO,
 * finishing unless it exists with contact_type 1; it then builds the popup menu and the list,
 * fills the group header and starts the member query. QueryContactsHandler queries
 * company_group_user_tab, a worker thread turns each row into a full CompanyUser, and
 * mStopLoadHandler puts the result into a new ContactsAdapter on the main thread. Item taps open a
 * member's info, long taps open an action dialog, and the photo flow goes from camera or gallery
 * through a crop activity to an upload. Adding members as friends broadcasts an update action, and
 * this activity's own receiver uses it to refresh the list.
 */
package com.belbefen.android.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.conference.CreateNewConferenceActivity;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.groupchat.CreateNewGroupChatActivity;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.search.SearchActivity;
import com.belbefen.android.settings.UploadUserHeadImageTask;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactGroupInfoActivity extends EasiioActivity {
	
	private static final String TAG = "[EASIIOPBX]ContactGroupInfoActivity";
	
	/**
	 * Message codes handled by mStopLoadHandler, sent by the query code once it knows whether the
	 * group has members.
	 */
	private static final int QUERY_NO_CONTACTS = 1;
	private static final int QUERY_NO_RESULTS = 2;
	private static final int QUERY_COMPLETE = 0;
	/**
	 * Token shared by every member query, so startEmptyQuery can cancel an earlier pending query
	 * before it starts a new one.
	 */
	private static final int QUERY_TOKEN = 800;
	
	/**
	 * Side length in pixels passed to the crop activity as outputX and outputY, so the cropped
	 * head image is 160 by 160.
	 */
	private static final int HEAD_IMG_WIDTH = 160;
	private static final int HEAD_IMG_HEIGHT = 160;
	
	private LayoutInflater mInflater;
	
	private ImageLoader mImageLoader;
	
	private View mEmptyView;
	private View mQueryProgressView;
	private PullToRefreshListView mContactListView;
	
	private View mUpdateHeadView;
	private TextView mGroupNameView;
	private TextView mGroupContentView;
	private ImageView mGroupHeadView;
	
	private ContactsAdapter mContactsAdapter;
	
	/**
	 * Built once in initPopupWindow and shown or dismissed by the menu button in the title bar.
	 */
	private PopupWindow mPopupWindow;
	
	private NewMessageAgent mNewMessageAgent;
	private RingOutAgent mRingOutAgent;
	private QueryContactsHandler mQueryContactsHandler;
	
	/**
	 * Members shown in the list, replaced as a whole by mStopLoadHandler; null until the first
	 * query reports, and null again when the group has no members. The item listeners index this
	 * list directly, so it has to match the list the current adapter holds.
	 */
	private List<CompanyUser> mCompanyUserList;
	/**
	 * Image cache keys of every head image bound by the adapter, cleared from mImageLoader in
	 * onDestroy. A key is added on every bind, so the same key can appear many times.
	 */
	private List<String> mKeyList = new ArrayList<String>();
	
	/**
	 * Current user's id; it scopes the DAO lookups and the provider uri of the member query.
	 */
	private long mUserId;
	/**
	 * Contact id of the shown group; once onCreate or onNewIntent gets past its checks it is never
	 * negative.
	 */
	private long mGroupId;
	/**
	 * Record of the group itself, with its name, description, head image and admin_id.
	 */
	private CompanyUser mCompanyUser;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. The zoom request
	 * always follows one of the other two.
	 */
	private static final int REQUEST_CODE_OF_CHOOSE_PHOTO = 0;
	private static final int REQUEST_CODE_OF_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_OF_ZOOM_PHOTO = 2;
	
	private Dialog mProcessDialog;
	/**
	 * Set by whichever comes first, the add-friends response or the user cancelling the progress
	 * dialog, so the request queue is cancelled only while no response has arrived.
	 */
	private boolean mHasResponse;
	
	private Toast mToast;

	/**
	 * Registered only at the end of onCreate, after all early finishes have been passed.
	 */
	private CompleteUpdateCompanyUserReceiver mCompleteUpdateCompanyUserReceiver;
	
	/**
	 * Created on the main thread, so messages posted from the query worker thread are handled
	 * there, where views and mCompanyUserList can be changed.
	 */
	private Handler mStopLoadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// A fresh adapter is built because the background query delivers a new list object
				// in msg.obj.
				case QUERY_COMPLETE:
					mEmptyView.setVisibility(View.GONE);
					mQueryProgressView.setVisibility(View.GONE);
					mCompanyUserList = (List<CompanyUser>)msg.obj;
					mContactsAdapter = new ContactsAdapter(ContactGroupInfoActivity.this, mCompanyUserList);
					mContactListView.setAdapter(mContactsAdapter);
					break;
				// Empty queries clear the member list. QUERY_NO_RESULTS only hides the progress
				// and empty views.
				case QUERY_NO_CONTACTS:
					mEmptyView.setVisibility(View.GONE);
					mQueryProgressView.setVisibility(View.GONE);
					mCompanyUserList = null;
					mContactsAdapter = new ContactsAdapter(ContactGroupInfoActivity.this, mCompanyUserList);
					mContactListView.setAdapter(mContactsAdapter);
					break;
				case QUERY_NO_RESULTS:
					mEmptyView.setVisibility(View.GONE);
					mQueryProgressView.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			
		}
	};
	
	/**
	 * Receives the group head bitmap from the LoadImageRunnable started in updateGroupHeadView,
	 * under the code 1003 given there, and shows it rounded. A null bitmap leaves the default icon
	 * in place, and a failure while rounding is only printed.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1003:
					try {
						Bitmap bitmap = (Bitmap)msg.obj;
						if (bitmap != null) {
							bitmap = BitmapUtils.toRoundBitmap(bitmap);
							mGroupHeadView.setImageBitmap(bitmap);
						}
					} catch (Exception error) {
						error.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MarketLog.i(TAG, "onCreateView...");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_group_info_layout);
		
		Intent intent = getIntent();
		// Each early finish returns before the receiver is registered, which is why onDestroy
		// wraps the unregister in a try.
		if (intent == null) {
			finish();
			MarketLog.e(TAG, "intent is null, finish...");
			return;
		} else {
			// -1 is the default when the extra is missing, and any negative id ends the activity.
			mGroupId = intent.getLongExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", -1);
			if (mGroupId < 0) {
				finish();
				MarketLog.e(TAG, "group id is -1, finish...");
				return;
			}
		}
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		mInflater = LayoutInflater.from(this);
		
		mImageLoader = new ImageLoader(this, 2);
		
		// The group is fetched as a company user whose contact id is the group id. Only a record
		// with contact_type 1 is taken as a group; any other result closes the screen.
		mCompanyUser = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(mGroupId));
		
		if (mCompanyUser == null || mCompanyUser.contact_type != 1) {
			finish();
			return;
		}
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		mRingOutAgent = new RingOutAgent(this);
		
		mNewMessageAgent = new NewMessageAgent(this);
		
		mQueryContactsHandler = new QueryContactsHandler(this);
		
		// initPopupWindow and buildLayout have to run before updateGroupHeadView and startQuery,
		// because those two write to the views and handlers created here.
		initPopupWindow();
		
		buildLayout();
		
		updateGroupHeadView();
		
		startQuery();
		
		mCompleteUpdateCompanyUserReceiver = new CompleteUpdateCompanyUserReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS");
		registerReceiver(mCompleteUpdateCompanyUserReceiver, intentFilter);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent == null) {
			finish();
			MarketLog.e(TAG, "intent is null, finish...");
			return;
		} else {
			mGroupId = intent.getLongExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", -1);
			if (mGroupId < 0) {
				finish();
				MarketLog.e(TAG, "group id is -1, finish...");
				return;
			}
		}
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		mCompanyUser = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(mGroupId));
		
		if (mCompanyUser == null || mCompanyUser.contact_type != 1) {
			finish();
			return;
		} else {
			updateGroupHeadView();
			startQuery();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Removes the head images bound by this screen's adapter from the image cache.
		if (mImageLoader != null && mKeyList != null) {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}
		
		// Unregistering throws when onCreate finished early and never registered the receiver, so
		// the exception is swallowed.
		try {
			unregisterReceiver(mCompleteUpdateCompanyUserReceiver);
			mCompleteUpdateCompanyUserReceiver = null;
		} catch (Exception e) {}
	}
	
	/**
	 * Wires the title buttons, creates the group header as the list's header row and sets an
	 * adapter over mCompanyUserList. On the first call that list is still null, so the list starts
	 * with no member rows.
	 */
	private void buildLayout() {
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ContactGroupInfoActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The conference entry is hidden again each time the menu opens, so it stays
				// hidden whatever else has changed the menu view.
				if (mPopupWindow != null) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						try {
							View menuView = mPopupWindow.getContentView();
							View viewBtn = menuView.findViewById(R.id.button_popup_conference);
							viewBtn.setVisibility(View.GONE);
						} catch (Exception error) {}
						
						mPopupWindow.showAsDropDown(view);
					}
				}
			}
		});
		
		mEmptyView = findViewById(R.id.empty_layout);
		
		mQueryProgressView = findViewById(R.id.query_proLoading);
		
		// Both views start visible; mStopLoadHandler hides them once the query reports any result.
		mEmptyView.setVisibility(View.VISIBLE);
		
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		View groupHeadView = LayoutInflater.from(this).inflate(R.layout.contact_group_head_layout, null);
		
		mGroupNameView = (TextView)groupHeadView.findViewById(R.id.name_view);
		
		mGroupContentView = (TextView)groupHeadView.findViewById(R.id.content_view);
		
		mGroupHeadView = (ImageView)groupHeadView.findViewById(R.id.photo_view);
		
		mUpdateHeadView = groupHeadView.findViewById(R.id.update_photo_view);
		// Stays hidden until updateGroupHeadView finds that the current user is the group's admin.
		mUpdateHeadView.setVisibility(View.GONE);
		mUpdateHeadView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showSelectPhotoDialog();
			}
		});
		
		mContactListView = (PullToRefreshListView)findViewById(R.id.contacts_result_listview);
		
		// Pull-to-refresh is turned off here, and the refresh listener below does nothing.
		mContactListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		// The group header sits above the member rows, and the item listeners take 2 off the list
		// position to reach the member index.
		mContactListView.getRefreshableView().addHeaderView(groupHeadView);
		
		mContactListView.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
		
		mContactListView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		
		mContactListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		mContactsAdapter = new ContactsAdapter(this, mCompanyUserList);
		mContactListView.setAdapter(mContactsAdapter);		
	}
	
	/**
	 * Builds the menu popup once. The conference and add-to-friends entries are hidden, so group
	 * chat is the only entry shown, although listeners are set on all three.
	 */
	private void initPopupWindow() {
		View menuView = LayoutInflater.from(this).inflate(R.layout.popup_of_contact_group_info_menu, null);
		
		View conferenceBtn = menuView.findViewById(R.id.button_popup_conference);
		View groupChatBtn = menuView.findViewById(R.id.button_popup_group_chat);
		View addToFavoritesBtn = menuView.findViewById(R.id.button_popup_add_to_friends);
		
		conferenceBtn.setVisibility(View.GONE);
		addToFavoritesBtn.setVisibility(View.GONE);
		
		conferenceBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				
				try {
					Intent intent = new Intent(ContactGroupInfoActivity.this,
							   CreateNewConferenceActivity.class);
					// The conference and group-chat screens both receive the group id as a string
					// under the same extra key.
					intent.putExtra("com.belbefen.android.EXTRA_CREATE_CONF_GROUP_ID", String.valueOf(mGroupId));
					startActivity(intent);
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
		});
		
		groupChatBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				
				try {
					Intent intent = new Intent(ContactGroupInfoActivity.this,
							   CreateNewGroupChatActivity.class);
					intent.putExtra("com.belbefen.android.EXTRA_CREATE_CONF_GROUP_ID", String.valueOf(mGroupId));
					startActivity(intent);
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
		});
		
		addToFavoritesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				
				addAllToFriends();
			}
		});
		
		// Set contact group menu popup
		mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so that, together with outside-touchable, a touch outside
		// the popup dismisses it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}
	
	/**
	 * Fills the header from mCompanyUser and shows the default group icon at once. When a head
	 * image is set, a new thread loads it and reports back through mHandler, which replaces the
	 * icon.
	 */
	private void updateGroupHeadView() {
		mGroupNameView.setText(mCompanyUser.display_name);
		
		mGroupContentView.setText(mCompanyUser.description);
		
		mGroupHeadView.setImageResource(R.drawable.icon_bizcard_top_group_cards_round);
		
		if (!TextUtils.isEmpty(mCompanyUser.head_image)) {
			new Thread(new LoadImageRunnable(mHandler,
					1003,
					mCompanyUser.head_image)).start();
		}
		
		// The user's own contact id comes from the provider. When it is negative, it falls back to
		// the company user whose easiio id equals the current user id, and it stays negative if no
		// such user is found.
		long userContactId = EasiioProviderHelper.getUserContactId(this);
		if (userContactId < 0) {
			CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this,
					mUserId, String.valueOf(mUserId));
			if (user != null) {
				userContactId = user.contact_id;
			}
		}
		// The photo-change control appears only when that id equals the group's admin_id; for
		// example, id 42 with admin_id 42 shows it, and 42 with 7 hides it.
		if (mCompanyUser.contact_type == 1
				&& userContactId == mCompanyUser.admin_id) {
			mUpdateHeadView.setVisibility(View.VISIBLE);
		} else {
			mUpdateHeadView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Drops the adapter reference, so the long-click listener logs and ignores presses until new
	 * results arrive. It then shows the loading views and starts the query.
	 */
	private void startQuery() {
		
		if (mContactsAdapter != null) {
			mContactsAdapter = null;
		}
		
		mEmptyView.setVisibility(View.VISIBLE);
		
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		startEmptyQuery();
		
	}
	
	/**
	 * Queries the current user's company_group_user_tab for rows of this group; the cursor arrives
	 * in QueryContactsHandler.onQueryComplete.
	 */
	private void startEmptyQuery() {
		
		Uri uri = UriHelper.getUri("company_group_user_tab",
				mUserId);
		String[] projection = CompanyProjection.CompanyGroupUserProjection.SUMMARY_PROJECTION;
		// mGroupId is a non-negative long, so the quoted value holds only digits; for example,
		// group 15 gives Company_Group_ID = '15'.
		String selection = "Company_Group_ID = '"
				+ mGroupId + "'";
		
		// A missing uri or projection reports an empty group at once instead of querying.
		if (uri == null || projection == null) {
			mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			return;
		}
		
		if (mQueryContactsHandler == null) {
			mQueryContactsHandler = new QueryContactsHandler(this);
		}
		// Cancelling the shared token first drops an earlier query that has not started yet, so
		// its rows do not follow the new request.
		mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
		mQueryContactsHandler.startQuery(QUERY_TOKEN, null, uri, projection,
				selection, null, null);
	}
	
	/**
	 * Maps a list position to a member by taking 2 off it; for example, position 2 opens
	 * mCompanyUserList.get(0). Header rows give a negative index and a null list throws; both end
	 * in the catch and do nothing.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			try {
				CompanyUser user = mCompanyUserList.get(position-2);
				if (user != null) {
					switchCompanyContactInfo(user.contact_id);
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns true in every case, so the long press is consumed and no item click follows it.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mContactsAdapter == null) {
				MarketLog.e(TAG, "onItemLongClickListener mContactsAdapter = null");
			} else {

				try {
					CompanyUser user = mCompanyUserList.get(position-2);
					if (user != null) {
						showCompanyContactLongClickDialog(String.valueOf(user.contact_id));
					}
				} catch (Exception error) {}
			}
			return true;
		}
	};
	
	/**
	 * Reloads the contact with the extra flag set to true and returns early for a missing contact
	 * or a group. Its info entries are split into phones (type 0, empty numbers dropped) and
	 * emails (type 1, kept as they are), and each action button is shown only when its list or the
	 * easiio id is there.
	 */
	private void showCompanyContactLongClickDialog(String contactId) {
		final CompanyUser user = CompanyDAO.getCompanyUserByContactId(
				this, mUserId, contactId, true);
		if (user == null || user.contact_type == 1) {
			return;
		}
		
		// Just for company phones and emails
		List<EmailContact> mailList = new ArrayList<EmailContact>();
		List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
		
		TaggedContactPhoneNumber phone;
		EmailContact mail;
		if (user.contact_info_list != null
				&& user.contact_info_list.size() > 0) {
			for (CompanyUserInfo userInfo : user.contact_info_list) {
				
				if (userInfo.contact_type == 0) {
					phone = new TaggedContactPhoneNumber();
					phone.displayName = user.display_name;
					phone.originalNumber = userInfo.content;
					phone.numberTag = userInfo.label;
					if (!TextUtils.isEmpty(phone.originalNumber)) {
						phoneList.add(phone);
					}
				} else if (userInfo.contact_type == 1) {
					mail = new EmailContact();
					mail.displayName = user.display_name;
					mail.emailAddress = userInfo.content;
					mail.emailTag = userInfo.label;
					mailList.add(mail);
				}
			}
		}
		
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_long_click_contact_layout, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setTitle(user.display_name);
        builder.setContentView(v);
        final EasiioAlertDialog dialog = builder.create();
		
        // The buttons are looked up on the created dialog, which holds the inflated layout v.
        Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
        Button sendMessageBtn = (Button)dialog.findViewById(R.id.button_send_message);
        Button viewContactBtn = (Button)dialog.findViewById(R.id.button_view_contact);
        Button sendEmailBtn = (Button)dialog.findViewById(R.id.button_send_email);
        Button editBtn = (Button)dialog.findViewById(R.id.button_edit_contact);
        Button deleteBtn = (Button)dialog.findViewById(R.id.button_delete_contact);
        
        if (!TextUtils.isEmpty(user.contact_easiio_id)) {
        	sendMessageBtn.setVisibility(View.VISIBLE);
        	sendMessageBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					mNewMessageAgent.sendMessage(user.contact_easiio_id);
				}
			});
        } else {
        	sendMessageBtn.setVisibility(View.GONE);
        }
        
        final List<TaggedContactPhoneNumber> f_phoneList = phoneList;
        if (phoneList != null
        		&& phoneList.size() > 0) {
        	callBtn.setVisibility(View.VISIBLE);
        	callBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					callContact(f_phoneList, user.display_name);
				}
			});
        } else {
        	callBtn.setVisibility(View.GONE);
        }
        
        final List<EmailContact> f_mailList = mailList;
        if (mailList.size() > 0) {
        	sendEmailBtn.setVisibility(View.VISIBLE);
        	sendEmailBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					sendPersonalEmail(f_mailList);
				}
			});
        } else {
        	sendEmailBtn.setVisibility(View.GONE);
        }
        
        viewContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				switchCompanyContactInfo(user.contact_id);
			}
		});
        
        // Edit and delete are always hidden for contacts opened from this screen.
        editBtn.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
        
        dialog.show();
        
        DialogUtils.setDialogWidth(this, dialog);
	}
	
	/**
	 * Returns false for a null or empty list. One address opens the mail sender directly, and two
	 * or more open EmailSelectorDialog so the user can pick one.
	 */
	private boolean sendPersonalEmail(List<EmailContact> email) {
		
		boolean isHandled = false;
		if (email == null) {
        	isHandled = false;
        } else if (email.size() == 0) {
        	isHandled = false;
        } else if(email.size() == 1) {
        	EmailSender.sendEmail(this, new String[] {email.get(0).emailAddress}, null, null);
            isHandled = true;
        } else {
        	isHandled = true;
        	EmailSelectorDialog emailDialog = new EmailSelectorDialog(this, email);
        	emailDialog.show();
        }
		return isHandled;
	}
	
	private void switchCompanyContactInfo(long contactId) {
		ContactsUtils.startContactInfoActivity(ContactGroupInfoActivity.this,
				contactId, 1);
	}
	
	/**
	 * With no numbers this shows a no-phone alert, with one it dials that number through
	 * makeRingOut, and with several it opens PhoneSelectorDialog to choose.
	 */
	private void callContact(List<TaggedContactPhoneNumber> phones, String name) {
		if (phones == null || phones.isEmpty()) {
			DialogUtils.showEasiioAlertDialog(this, R.string.bizcard_no_phone_title,
					R.string.bizcard_no_phone_message);
            return;
        } else if (phones.size() == 1) {
        	makeRingOut(phones.get(0).originalNumber, name);
        } else {
        	PhoneSelectorDialog phoneDialog = new PhoneSelectorDialog(this, phones, name, 0, true);
        	phoneDialog.show();
        }
	}
	
	/**
	 * Any Throwable from the ring-out agent is only logged, so a failed call leaves the screen as
	 * it is.
	 */
	private void makeRingOut(String num, String displayName)
	{
		try {
			mRingOutAgent.call(num, displayName, 0);
		} catch (Throwable e) {
			MarketLog.e(TAG, " makeRingOut error: " + e.getMessage());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		
        // resultCode is checked only for the camera. A cancelled gallery still passes through here,
        // and a null chooser result is ignored.
        if(requestCode == REQUEST_CODE_OF_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
        	 try {
       		 // The camera wrote its picture to the file named in the capture intent's output
       		 // extra, so the crop reads that same file.
       		 Uri originalUri = Uri.fromFile(FileUtils.getBizCardPhotoFile());
         	 startPhotoZoom(originalUri);
            } catch (Exception error) {
           	 MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + error.toString());
            }
         } else if(requestCode == REQUEST_CODE_OF_CHOOSE_PHOTO) {
            if (data != null) {
             	// The gallery returns the picked image's uri, which goes straight to the crop.
             	Uri originalUri = data.getData();
				startPhotoZoom(originalUri);
            }
         } else if (requestCode == REQUEST_CODE_OF_ZOOM_PHOTO) {
        	 try {
                 // With "return-data" set, the cropped bitmap comes back in the "data" extra. The
                 // temporary photo file is removed afterwards, also after a cancelled crop.
                 if (data != null) {
                     setPhotoImageToView(data);
                 }
                 FileUtils.deleteBizCardPhotoFile();
             } catch (Exception error) {
            	 MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + error.toString());
             }
         }
        super.onActivityResult(requestCode, resultCode, data);   
    } 
	
	/**
	 * Offers camera or gallery as the source of a new group photo. The camera is used only when
	 * storage is accessible, since its picture goes to a file; otherwise a toast is shown and the
	 * dialog stays open.
	 */
	private void showSelectPhotoDialog() {
        
        View v = LayoutInflater.from(this).inflate(
        		R.layout.dialog_select_photo, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setTitle(R.string.select_photo);
        builder.setContentView(v);
        final EasiioAlertDialog dialog = builder.create();
        
        Button takePhotoButton = (Button)dialog.findViewById(R.id.button_take_photo);
        Button choosePhotoButton = (Button)dialog.findViewById(R.id.button_choose_photo);
        
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FileUtils.isStorageAccessible()) {
					Toast.makeText(ContactGroupInfoActivity.this, 
							R.string.cannot_take_photo_by_storage, Toast.LENGTH_SHORT).show();
				} else {
					Intent intentFromCapture = new Intent("android.media.action.IMAGE_CAPTURE");
					intentFromCapture.putExtra("output",  
					Uri.fromFile(FileUtils.getBizCardPhotoFile()));
					startActivityForResult(intentFromCapture, REQUEST_CODE_OF_TAKE_PHOTO);
					dialog.dismiss();
				}
			}
		});
        
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*");
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, REQUEST_CODE_OF_CHOOSE_PHOTO);
				dialog.dismiss();
			}
		});
        
        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
    }
	
	/**
	 * Asks for a square crop (aspect 1 to 1), scaled to HEAD_IMG_WIDTH by HEAD_IMG_HEIGHT and
	 * returned inside the result intent instead of a file. A null uri starts nothing.
	 */
	private void startPhotoZoom(Uri uri) {   
        if (uri != null) {
        	Intent intent = new Intent("com.android.camera.action.CROP");   
            intent.setDataAndType(uri, "image/*");    
            intent.putExtra("crop", "true");   
            intent.putExtra("aspectX", 1);    
            intent.putExtra("aspectY", 1);  
            intent.putExtra("outputX", HEAD_IMG_WIDTH);    
            intent.putExtra("outputY", HEAD_IMG_HEIGHT);    
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_OF_ZOOM_PHOTO);
        }
    } 
	
	/**
	 * The cropped bitmap is read from the data extra; a missing extra or bitmap ends the flow
	 * without a dialog.
	 */
	private void setPhotoImageToView(Intent picdata) {  
        Bundle extras = picdata.getExtras();   
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");   
            if (photo != null) {
            	showModifyPhotoDialog(photo);
            }
        }   
    }
	
	/**
	 * Previews the cropped bitmap with rounded corners. OK shows it in the header at once, saves
	 * it to the head image path and uploads it for the group's contact id.
	 */
	private void showModifyPhotoDialog(final Bitmap bitmap) {
		
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_modify_photo, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(R.string.select_photo);
		builder.setContentView(v);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (bitmap != null) {
					try {
						mGroupHeadView.setImageBitmap(BitmapUtils
								.getRoundedCornerBitmap(bitmap,
										EasiioConstants.AVATAR_ROUND_LENGTH));
						String path = FileUtils.getHeadImagePhotoFilePath();
						boolean isSaved = FileUtils
								.saveBizcardImageToSDCardByPath(
										ContactGroupInfoActivity.this, bitmap,
										path);
						// The upload starts only when the save succeeded, because the task sends
						// the saved file.
						if (isSaved) {
							File file = new File(path);
							new UploadUserHeadImageTask(
									ContactGroupInfoActivity.this,
									String.valueOf(mUserId),
									String.valueOf(mCompanyUser.contact_id),
									file,
									new UploadUserHeadImageTask.OnCompleteUploadHeadImageListener() {
										@Override
										public void onCompleteUploadHeadImage(
												boolean isSuccess) {
											showToast(
													isSuccess ? R.string.upload_success
															: R.string.upload_failed,
													Toast.LENGTH_SHORT);
											// On success, user info and company users are synced.
											// On failure, the header is reloaded from
											// mCompanyUser, which undoes the preview.
											if (isSuccess) {
												UserInfoAPI
														.syncUserInfo(ContactGroupInfoActivity.this);
												CompanyAPI
														.syncCompanyUser2(
																ContactGroupInfoActivity.this,
																null);
											} else {
												updateGroupHeadView();
											}
										}
									}).execute();
						} else {
							showToast(R.string.upload_failed,
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		final EasiioAlertDialog dialog = builder.create();
		ImageView photoView = (ImageView)dialog.findViewById(R.id.photo_image_view);
		
		if (bitmap != null) {
			try {
				Bitmap bm = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
				photoView.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		dialog.show();
		
		DialogUtils.setDialogWidth(this, dialog);
		
	}
	
	/**
	 * Shows a cancellable progress dialog, then sends one request that adds every listed member
	 * who is not yet a friend.
	 */
	private void addAllToFriends() {
		mProcessDialog = DialogUtils.showProgressDialog(
				this,
				R.string.submitting_dot,
				true, new OnProgressDialogCancelListener() {

					@Override
					public void onProgressDialogCancel() {
						if (!mHasResponse) {
							mHasResponse = true;
							try {
								EasiioApp
										.getQueue()
										.cancelAll(
												APIConstants.REQUES_TAG.ADD_COMPANY_CONTACTS_FRIEND_TAG);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, false);
		// Reset after the dialog is built and before the request, so a cancel or a response is
		// tracked fresh for this call.
		mHasResponse = false;
		mProcessDialog.show();
		DialogUtils.setDialogWidth(this, mProcessDialog);
		
		String easiioId = "";
		String name = "";
		if (mCompanyUserList != null && mCompanyUserList.size() > 0) {
			CompanyUser user;
			for (int i = 0; i < mCompanyUserList.size(); i++) {
				user = mCompanyUserList.get(i);
				if (user != null) {
					if (!FriendsDAO.isFriend(this, mUserId, user.contact_easiio_id)) {
						easiioId += user.contact_easiio_id + ",";
						if (TextUtils.isEmpty(user.display_name)) {
							name += user.contact_easiio_id + ",";
						} else {
							// Commas inside names become spaces so the name list splits the same
							// way as the id list. For example, member 11 named "Li, Wei" and
							// member 12 with no name give ids "11,12" and names "Li  Wei,12" once
							// the trailing comma is cut.
							name += user.display_name.replaceAll(",", " ") + ",";
						}
					}
				}
			}
		}
		
		// Cuts the trailing comma; an empty string, when no member qualifies, stays empty.
		if (easiioId.length() > 0) {
			easiioId = easiioId.substring(0, easiioId.length()-1);
		}
		
		if (name.length() > 0) {
			name = name.substring(0, name.length()-1);
		}
		
		CompanyAPI.addNewFriendUser(this, easiioId, name, new CompanyAPI.OnControlFriendUserListener() {
			
			@Override
			public void onControlFriendUserResult(boolean isAdd, boolean isSuccess) {
				// Marks the response so that a later cancel of the progress dialog does not cancel
				// the queue.
				mHasResponse = true;
				
				if (isSuccess) {
					showToast(R.string.add_success,
							Toast.LENGTH_SHORT);
					
					// The same members are added locally only after the server has accepted the
					// request.
					addToFav();
					
				} else {
					showToast(R.string.submitting_failed,
							Toast.LENGTH_SHORT);
				}
				
				try {
	            	mProcessDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Stores each listed member who is not yet a friend in the local friends table, copying id,
	 * ext, head image, name and contact id with friend_type 0. It then broadcasts the friends
	 * update, which this activity's receiver also picks up to refresh the favourite marks.
	 */
	private void addToFav() {
		
		if (mCompanyUserList != null && mCompanyUserList.size() > 0) {
			CompanyUser user;
			FriendBean contact;
			for (int i = 0; i < mCompanyUserList.size(); i++) {
				user = mCompanyUserList.get(i);
				if (user != null) {
					if (!FriendsDAO.isFriend(this, mUserId, user.contact_easiio_id)) {
						contact = new FriendBean();
						contact.friend_easiio_id = user.contact_easiio_id;
						contact.friend_ext_number = user.ext;
						contact.friend_head_image = user.head_image;
						contact.friend_name = user.display_name;
						contact.friend_type = 0;
						contact.friend_user_id = user.contact_id;
						FriendsDAO.addFriend(this, mUserId, contact);
					}
				}
			}
		}
		
		sendBroadcast(new Intent("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS"));
	}
	
	/**
	 * Binds members to contact_list_item_layout rows. A null list counts as zero rows, and
	 * getItemId is just the position.
	 */
	private class ContactsAdapter extends BaseAdapter {

		private Context mContext;
		
		private List<CompanyUser> mUserList;
		
		public ContactsAdapter(Context context, List<CompanyUser> list) {
			mContext = context;
			mUserList = list;
		}
		
		@Override
		public int getCount() {
			return mUserList == null ? 0 : mUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserList == null ? null : mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ContactItemView holder = null;
			
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.contact_list_item_layout, null);

	            holder = new ContactItemView();

	            holder.sectionView = (TextView)convertView.findViewById(R.id.first_alpha_text);
	            
	            holder.photoView = (ImageView)convertView.findViewById(R.id.photo_img);

	            holder.statusView = (ImageView)convertView.findViewById(R.id.status_img);

	            holder.nameView = (TextView)convertView.findViewById(R.id.display_name_view);

	            holder.contentView = (TextView)convertView.findViewById(R.id.content_view);

	            holder.coverView = (ImageView)convertView.findViewById(R.id.cover_photo_img);
	            
	            holder.favView = (ImageView)convertView.findViewById(R.id.favorite_view);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ContactItemView)convertView.getTag();
	        }
			
			// Holder views are reused through the convertView tag, so every field the branches
			// below change is set again for each row.
			CompanyUser user = mUserList.get(position);
			
			// A null member or a group entry returns null instead of a row; the query worker
			// already leaves groups out of the list.
			if (user == null) {
				return null;
			}
			
			holder.coverView.setVisibility(View.GONE);
			
			holder.nameView.setText(user.display_name);
			
			holder.contentView.setVisibility(View.VISIBLE);
			
			holder.statusView.setVisibility(View.VISIBLE);
			
			// The status is looked up by easiio id and drives the status text, the icon and the
			// offline cover.
			int status = CompanyUserStatus.getCompanyUserStatusByEasiioId(user.contact_easiio_id);
			
			if (user.contact_type == 1) {
				return null;
			} else if (user.contact_type == 2) {
				holder.contentView.setText(R.string.device);
				holder.statusView.setVisibility(View.GONE);
			} else {
				holder.contentView.setText(mContext.getString(CompanyUtils.getCompanyContactStatusStrRes(status)));
			}
			
			holder.statusView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));
			
			// Set cover image
			if (user.contact_type == 0) {
				// Only ordinary users (type 0) get the cover, and only when their status is not
				// online.
				if (!CompanyUtils.isCompanyOnline(status)) {
					holder.coverView.setVisibility(View.VISIBLE);
				}
			}
			
			holder.sectionView.setVisibility(View.GONE);
			
			// The favourite mark is read from FriendsDAO on every bind, so notifyDataSetChanged
			// after a friends update refreshes it.
			holder.favView.setVisibility(FriendsDAO.isFriend(mContext, mUserId, user.contact_easiio_id) ? View.VISIBLE : View.GONE);
			
			if (user.contact_type == 2) {
				// Devices (type 2) get a fixed icon instead of a loaded head image and so add no
				// cache key.
				holder.photoView.setImageResource(R.drawable.icon_company_devices);
			} else {
				mImageLoader.displayImage(user.head_image, holder.photoView);
				// Each bound key is kept so that onDestroy can clear it from the cache.
				mKeyList.add(user.head_image);
			}
			
			return convertView;
		}
	}
	
    /**
     * View holder kept as each row's tag so getView looks up the child views only when it inflates
     * a new row.
     */
    private class ContactItemView {
        public TextView sectionView;
        public ImageView statusView;
        public ImageView photoView;
        public TextView nameView;
        public TextView contentView;
        public ImageView coverView;
        public ImageView favView;
    }
    
	 /**
	  * Gets the member query result on the thread that created it and hands reading the cursor to
	  * a worker thread, because each row needs a further CompanyDAO lookup.
	  */
	 private final class QueryContactsHandler extends AsyncQueryHandler {
 		
 		public QueryContactsHandler(Context context) {
 			super(context.getContentResolver());
 		}
 		
 		@Override
 		protected void onQueryComplete(int token, Object cookie, final  Cursor cursor) {
 			if (cursor != null && !cursor.isClosed()) {
 				
 				// An empty cursor is closed here and reported as no contacts.
 				if (cursor.moveToFirst()) {
 				} else {
 					cursor.close();
 					mStopLoadHandler
 							.sendEmptyMessage(ContactGroupInfoActivity.QUERY_NO_CONTACTS);
 					return;
 				}
 				
 				// If the activity is finishing, the cursor is closed and nothing is posted.
 				if (ContactGroupInfoActivity.this.isFinishing()) {
 					if (cursor != null && !cursor.isClosed()) {
 						cursor.close();
 					}
 					return;
 				}
 				
 				if (cursor.getCount() > 0) {
 					// From here the worker thread owns the cursor and closes it after the last
 					// row; the finished list is posted back to mStopLoadHandler as QUERY_COMPLETE.
 					Thread thread = new Thread(new Runnable() {
 						
 						@Override
 						public void run() {
 							
 							List<CompanyUser> userList = new ArrayList<CompanyUser>();
 							
 							if (cursor.moveToFirst()) {
 							} else {
 								mStopLoadHandler
 										.sendEmptyMessage(ContactGroupInfoActivity.QUERY_NO_CONTACTS);
 								return;
 							}
 							
 							CompanyUser contact;
 							while (!cursor.isAfterLast()) {
 								// The value in column 1 of each row is used as the member's
 								// contact id. Each member is then loaded in full through
 								// CompanyDAO, and ids with no matching company user are dropped
 								// from the list, as are groups (type 1), which get no row.
 								int userContactId = cursor.getInt(1);
 								contact = CompanyDAO.getCompanyUserByContactId(
 										ContactGroupInfoActivity.this, mUserId,
 										String.valueOf(userContactId));
 								if (contact != null && contact.contact_type != 1) {
 									userList.add(contact);
 								}
 								cursor.moveToNext();
 							}
 							
 							if (cursor != null && !cursor.isClosed()) {
 								cursor.close();
 							}
 							
 							mStopLoadHandler.obtainMessage(QUERY_COMPLETE, userList).sendToTarget();
 						}
 					});
 					thread.start();
 				} else {
 					mStopLoadHandler
 							.sendEmptyMessage(ContactGroupInfoActivity.QUERY_NO_CONTACTS);
 					
 				}
 			} else {
 				// A null or already closed cursor is also reported as a group with no contacts.
 				mStopLoadHandler
 						.sendEmptyMessage(ContactGroupInfoActivity.QUERY_NO_CONTACTS);
 			}
 		}
 	}
	 
     /**
      * Listens for the friends update action, which addToFav sends, and redraws the current rows
      * so the favourite marks match FriendsDAO.
      */
     private class CompleteUpdateCompanyUserReceiver extends BroadcastReceiver {

    	 @Override
    	 public void onReceive(Context context, Intent intent) {
    		 MarketLog.e(TAG, "Received complete sync company user notification");
    		 
    		 if (intent != null) {
    			 String action = intent.getAction();
    			 if (!TextUtils.isEmpty(action)) {
    				 if (action.equals("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS")) {
    					 if (mContactsAdapter != null) {
    						 mContactsAdapter.notifyDataSetChanged();
    					 }
    				 }
    			 }
    		 }
    	 }
     };

}
