/*
 * Shows one contact's detail screen and its actions for five kinds of record: the company profile,
 * a company directory user, a phone-book contact, a friend from the app's own friend store, and a
 * friend known only from the friends table. The kind and the id come from intent extras. onCreate
 * or onNewIntent load the record through initContactInfo, and onResume draws it with the matching
 * refresh method. Call, message, video, email, map, shortcut, favourite and remove-from-org
 * actions all read the same loaded record fields. The favourite and remove flows share one
 * progress dialog and the mHasResponse flag, so that cancelling and a late server reply do not
 * both act.
 */
package com.belbefen.android.contacts;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.InvitationUtils;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.OrgMemberAPI;
import com.belbefen.android.contacts.company.CompanyBean;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.ShortCut;
import com.belbefen.android.utils.widgets.ContactInfoItem;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Which record fields are set depends on mContactType. mCompanyUser, mContactInfo,
 * mEasiioFriendBean and mFriendBean are each filled only for their own kind, and every click
 * handler checks the kind before touching one of them.
 */
public class ContactInfoActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO] ContactInfoActivity";

	/**
	 * The values of the EXTRA_CONTACT_INFO_TYPE extra. A missing extra reads as -1, which matches
	 * none of them, so nothing is loaded or drawn for it.
	 */
	public static final int CONTACT_TYPE_COMPANY_INFO = 0;
	public static final int CONTACT_TYPE_COMPANY_USER = 1;
	public static final int CONTACT_TYPE_LOCAL_CONTACT = 2;
	public static final int CONTACT_TYPE_EASIIO_FRIEND = 3;
	public static final int CONTACT_TYPE_UNKNOWN_FRIEND = 4;

	/**
	 * Request code passed with the external contact editor. The edited contact is picked up again
	 * because onResume re-reads the phone-book record each time the screen returns.
	 */
	protected static final int EDIT_CONTACT_REQUEST = 79;

	/**
	 * Set from the intent in onCreate and onNewIntent. It selects the loader branch in
	 * initContactInfo, the refresh method in onResume, and the record used by every action button.
	 */
	protected int mContactType;
	protected CompanyUser mCompanyUser;
	protected ContactInfo mContactInfo;
	protected EasiioFriendBean mEasiioFriendBean;
	protected FriendBean mFriendBean;
	/**
	 * Mirrors whether FriendsDAO holds this contact for the current user. It drives the star
	 * button's selected state and decides whether refreshFavState adds or removes, and whether
	 * removal from the org first deletes the friendship.
	 */
	protected boolean mIsFriend;
	/**
	 * Its meaning depends on the kind. For a company user it is either an app user id or a
	 * directory contact id, and initContactInfo tells them apart with UserInfoUtils.isUserId. For
	 * a phone-book contact it must parse as a long. The company profile needs none.
	 */
	protected String mContactId;
	/**
	 * The signed-in user's id. Every DAO lookup here is scoped by it, and refreshCompanyUser
	 * compares it with the viewed contact so that a manager cannot be offered removal of
	 * themselves.
	 */
	protected long mUserId;

	protected View mContactInfoView;
	protected View mNoContactView;
	protected View mCompanyInfoView;
	protected View mShortcutView;
	protected View mRemoveContactView;
	protected ScrollView mSvContactInfo;

	protected TextView mTitleView;
	protected TextView mNameView;
	protected TextView mCompanyView;

	// company info
	protected TextView mPhoneView;
	protected TextView mFaxView;
	protected TextView mConferenceView;
	protected TextView mStreetView;
	protected TextView mCityView;
	protected TextView mStateView;
	protected TextView mCountryView;
	protected TextView mZipcodeView;

	// contact status
	protected View mStatusLayout;
	protected ImageView mStatusImageView;
	protected TextView mStatusTextView;

	protected ImageButton mBackButton;
	protected ImageButton mEditButton;
	protected ImageButton mStarButton;
	protected ImageButton mLocationButton;
	protected ImageButton mMenuButton;
	protected ImageView mPhotoView;
	/**
	 * Directory contact ids listed under a company user. MemberListAdapter reads this field
	 * directly, so every reassignment must be followed by notifyDataSetChanged.
	 */
	protected List<Long> mMemberIdList;

	protected ListView mContactInfoUserListView;
	protected LinearLayout mContactInfoUserTitleView;

	protected TextView mTvGroup;

	protected LinearLayout mContactInfoPhoneTitleView;
	protected LinearLayout mContactInfoPhoneLayout;

	protected LinearLayout mContactInfoMailTitleView;
	protected LinearLayout mContactInfoMailLayout;

	protected View mBottomCallMessageView;
	protected Button mBottomMessageButton;
	protected Button mBottomCallButton;
	protected Button mBottomVideoButton;

	protected LayoutInflater mInflater;
	protected ImageLoader mImageLoader;
	protected MemberListAdapter mMemberListAdapter;

	/**
	 * The rounded avatar currently shown, or null while the default drawable is in place. The
	 * shortcut button hands it to ShortCut as the icon.
	 */
	protected Bitmap mPhotoBitmap;

	protected RingOutAgent mRingOutAgent;
	protected NewMessageAgent mNewMessageAgent;

	/**
	 * Image-cache keys that MemberListAdapter loaded through mImageLoader. onNewIntent and
	 * onDestroy pass them to clearCache so that only this screen's entries are dropped.
	 */
	protected List<String> mKeyList;

	/**
	 * Shared by the more-info, favourite and remove flows. Each flow replaces it before starting
	 * its request, and its callbacks dismiss whichever dialog is current.
	 */
	protected Dialog mProcessDialog;
	/**
	 * Cleared when a request starts and set by either a cancel or a response. The cancel listeners
	 * check it, so a request that has already answered is not cancelled again.
	 */
	protected boolean mHasResponse;
	
	protected Toast mToast;

	/**
	 * Receives avatars that LoadImageRunnable threads post with what = 1003. Because the handler
	 * is created with the activity, handleMessage runs on the UI thread, where touching mPhotoView
	 * is allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1003:
				try {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						// Keeps the rounded copy in mPhotoBitmap as well, so a shortcut created
						// afterwards uses the downloaded avatar instead of null.
						mPhotoBitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
						mPhotoView.setImageBitmap(mPhotoBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sets up the screen and loads the record. Every view is looked up and every listener is wired
	 * once in buildLayout, before initContactInfo loads data. Without an intent, nothing is loaded
	 * and onResume has no record to draw.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_info_layout);

		if (getIntent() != null) {
			// The extra keys here must match the ones the member-list click handler writes when it
			// opens another member on this same screen.
			mContactType = getIntent().getIntExtra("com.belbefen.android.extra.EXTRA_CONTACT_INFO_TYPE", -1);
			mContactId = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_CONTACT_PERSON_ID");

			mUserId = EasiioProviderHelper.getCurrentUserId(this);

			mInflater = LayoutInflater.from(this);

			buildLayout();

			mUserId = EasiioProviderHelper.getCurrentUserId(this);

			mRingOutAgent = new RingOutAgent(this);
			mNewMessageAgent = new NewMessageAgent(this);

			// Runs after the agents are created. If the record is missing, it calls finish, and
			// onResume can still run once before the activity is torn down.
			initContactInfo();
		}
	}

	/**
	 * Reuses this screen for a different contact. Android pauses the activity before this call and
	 * resumes it afterwards, so the new record is drawn by onResume and not here.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			finish();
		} else {
			mContactType = intent.getIntExtra("com.belbefen.android.extra.EXTRA_CONTACT_INFO_TYPE", -1);
			mContactId = intent.getStringExtra("com.belbefen.android.extra.EXTRA_CONTACT_PERSON_ID");

			// The old loader and its cached member avatars belong to the previous contact.
			// initContactInfo creates a fresh loader and a fresh key list below.
			try {
				if (mImageLoader != null) {
					mImageLoader.clearCache(mKeyList);
					mImageLoader = null;
				}
			} catch (Exception e) {
			}

			initContactInfo();
		}
	}

	/**
	 * Loads the record named by mContactType and mContactId, closes the screen when it cannot be
	 * found, and then creates the image loader whose default picture depends on the kind. For a
	 * company user, for example, contact_type 0 switches that default to the group-cards drawable.
	 * The early returns leave mImageLoader unset, which is why onDestroy wraps its cleanup in a
	 * try.
	 */
	private void initContactInfo() {
		// The company profile is read from stored JSON in refreshCompanyInfo, so it is the only
		// kind allowed without an id.
		if (mContactType != CONTACT_TYPE_COMPANY_INFO && TextUtils.isEmpty(mContactId)) {
			finish();
		} else {
			int defPhotoId = R.drawable.icon_contact_list_default_photo;

			if (mContactType == CONTACT_TYPE_COMPANY_USER) {
				// The same extra can carry either id form. The form decides whether the record is
				// looked up by app user id or by directory contact id.
				if (UserInfoUtils.isUserId(mContactId)) {
					mCompanyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, String.valueOf(mContactId), true);
				} else {
					mCompanyUser = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(mContactId), true);
				}

				if (mCompanyUser == null) {
					MarketLog.e(TAG, "initContactInfo -> finish, mCompanyUser is null.");
					finish();
					return;
				}

				if (mCompanyUser.contact_type == 1) {
					// company groups are not shown on this screen
					MarketLog.e(TAG, "initContactInfo -> finish, contact is group.");
					finish();
					return;
				}

				// refresh whether the user is friend
				mIsFriend = FriendsDAO.isFriend(this, mUserId, mCompanyUser.contact_easiio_id);

				if (mCompanyUser.contact_type == 0) {
					defPhotoId = R.drawable.icon_bizcard_top_group_cards;
				}
			} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
				// load the easiio friend
				mEasiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, mContactId);

				if (mEasiioFriendBean == null) {
					MarketLog.e(TAG, "initContactInfo -> finish, mEasiioFriendBean is null.");
					finish();
					return;
				}
				mIsFriend = FriendsDAO.isFriend(this, mUserId, mEasiioFriendBean.easiio_id);
			} else if (mContactType == CONTACT_TYPE_LOCAL_CONTACT) {
				// refresh contact info
				mContactInfo = ContactsUtils.getContactInfoByContactId(this, Long.valueOf(mContactId));
				// A phone-book contact deleted outside the app yields null here, which closes the
				// screen.
				if (mContactInfo == null) {
					MarketLog.e(TAG, "initContactInfo -> finish, contact info is null.");
					finish();
					return;
				}
			} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
				// load the friend
				mFriendBean = FriendsDAO.getFriendBeanByEasiioId(this, mUserId, mContactId);

				if (mFriendBean == null) {
					MarketLog.e(TAG, "initContactInfo -> finish, friend bean is null.");
					finish();
					return;
				}
				mIsFriend = FriendsDAO.isFriend(this, mUserId, mFriendBean.friend_easiio_id);
			}

			// Created here, after the loader branches, so that the default photo chosen above is
			// the one the member list falls back to.
			mImageLoader = new ImageLoader(ContactInfoActivity.this, 2, defPhotoId);
			mKeyList = new ArrayList<String>();
		}
	}

	/**
	 * Redraws on every return to the screen. Data changed elsewhere, such as an edited phone-book
	 * contact, shows without reopening. The phone-book branch re-queries and closes if the contact
	 * has since been deleted.
	 */
	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(this);

		if (mContactType == CONTACT_TYPE_COMPANY_INFO) {
			refreshCompanyInfo();
		} else if (mContactType == CONTACT_TYPE_COMPANY_USER) {
			refreshCompanyUser();
		} else if (mContactType == CONTACT_TYPE_LOCAL_CONTACT) {
			mContactInfo = ContactsUtils.getContactInfoByContactId(this, Long.valueOf(mContactId));
			if (mContactInfo == null) {
				MarketLog.e(TAG, "initContactInfo -> finish, contact info is null.");
				finish();
			} else {
				refreshContact();
			}
		} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
			refreshEasiioFriend();
		} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
			refreshUnknownFriend();
		}
	}

	/**
	 * Looks up the views and wires listeners that read the current fields when clicked, not when
	 * wired. That lets one set of listeners serve any contact that onNewIntent loads later. Most
	 * optional controls start hidden, and each refresh method shows the ones its kind needs.
	 */
	private void buildLayout() {
		mBackButton = (ImageButton) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mEditButton = (ImageButton) findViewById(R.id.button_contact_info_edit);
		mEditButton.setVisibility(View.GONE);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only refreshContact makes this button visible, and that method runs only for
				// phone-book contacts, so mContactInfo is loaded whenever this can be clicked.
				Uri personUri = ContentUris.withAppendedId(ContactsUtils.Uri_People, mContactInfo.contactId);
				editContact(personUri);
			}
		});

		mStarButton = (ImageButton) findViewById(R.id.button_contact_info_star);
		mStarButton.setVisibility(View.GONE);
		mStarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFavState();
			}
		});

		mLocationButton = (ImageButton) findViewById(R.id.button_contact_info_location);
		mLocationButton.setVisibility(View.GONE);

		mTitleView = (TextView) findViewById(R.id.title_view);

		mNameView = (TextView) findViewById(R.id.name_view);
		mCompanyView = (TextView) findViewById(R.id.company_view);

		mPhotoView = (ImageView) findViewById(R.id.photo_view);

		// Opens the server-side detail dialog through getContactMoreInfo, which reads
		// mCompanyUser.contact_id.
		mMenuButton = (ImageButton) findViewById(R.id.button_item_menu);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContactMoreInfo();
			}
		});
		mMenuButton.setVisibility(View.GONE);

		mShortcutView = findViewById(R.id.add_shortcut_layout);
		mShortcutView.setVisibility(View.VISIBLE);
		mShortcutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The displayed name is the shortcut's identity. Two contacts with the same name
				// count as an existing shortcut, and the toast reports it instead of adding a
				// second one.
				if (mContactType != CONTACT_TYPE_COMPANY_INFO) {
					String contactName = mNameView.getText().toString();

					if (ShortCut.isShortCutExist(ContactInfoActivity.this, contactName)) {
						showToast(R.string.toast_the_shortcut_exist, Toast.LENGTH_SHORT);
					} else {
						ShortCut.createDeskShortCut(ContactInfoActivity.this, contactName, mPhotoBitmap,
								mUserId, mContactId, mContactType);
						showToast(R.string.add_shortcut_success, Toast.LENGTH_SHORT);
					}
				}
			}

		});

		// remove from org
		mRemoveContactView = findViewById(R.id.remove_from_org_layout);
		// Hidden until refreshCompanyUser confirms that the viewer may remove this member.
		mRemoveContactView.setVisibility(View.GONE);
		mRemoveContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeContact();
			}
		});

		mSvContactInfo = (ScrollView) findViewById(R.id.sv_contact_info);

		// Starts the scroll view at the top.
		mSvContactInfo.smoothScrollTo(0, 0);

		mContactInfoUserTitleView = (LinearLayout) findViewById(R.id.contact_info_user_title);
		mTvGroup = (TextView) findViewById(R.id.contact_tv_group);
		mContactInfoUserListView = (ListView) findViewById(R.id.group_member_listview);

		mContactInfoPhoneTitleView = (LinearLayout) findViewById(R.id.contact_info_phone_title);
		mContactInfoPhoneLayout = (LinearLayout) findViewById(R.id.contact_info_phone_layout);

		mContactInfoMailTitleView = (LinearLayout) findViewById(R.id.contact_info_mail_title);
		mContactInfoMailLayout = (LinearLayout) findViewById(R.id.contact_info_mail_layout);

		mNoContactView = findViewById(R.id.no_contact_info_view);
		mNoContactView.setVisibility(View.GONE);

		mCompanyInfoView = findViewById(R.id.company_info_layout);
		mCompanyInfoView.setVisibility(View.GONE);

		mContactInfoView = findViewById(R.id.contact_info_layout);

		mPhoneView = (TextView) findViewById(R.id.company_info_phone_view);
		mFaxView = (TextView) findViewById(R.id.company_info_fax_view);
		mConferenceView = (TextView) findViewById(R.id.company_info_conference_view);
		mStreetView = (TextView) findViewById(R.id.company_info_street_view);
		mCityView = (TextView) findViewById(R.id.company_info_city_view);
		mStateView = (TextView) findViewById(R.id.company_info_province_view);
		mCountryView = (TextView) findViewById(R.id.company_info_country_view);
		mZipcodeView = (TextView) findViewById(R.id.company_info_zipcode_view);

		mStatusLayout = findViewById(R.id.contact_status_layout);
		mStatusImageView = (ImageView) findViewById(R.id.status_img);
		mStatusTextView = (TextView) findViewById(R.id.status_content_view);
		mStatusLayout.setVisibility(View.GONE);

		mBottomCallMessageView = findViewById(R.id.bottom_layout);
		mBottomCallMessageView.setVisibility(View.GONE);
		mBottomCallButton = (Button) findViewById(R.id.button_contact_info_call_contact);
		mBottomMessageButton = (Button) findViewById(R.id.button_contact_info_send_message);
		mBottomVideoButton = (Button) findViewById(R.id.button_contact_info_video_contact);

		// The last argument to RingOutAgent.call is 0 here and 1 on the video button. Phone-book
		// contacts and the company profile match no branch, so the click does nothing for them.
		mBottomCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRingOutAgent != null) {
					if (mContactType == CONTACT_TYPE_COMPANY_USER && mCompanyUser != null) {
						mRingOutAgent.call(mCompanyUser.contact_easiio_id, mCompanyUser.display_name, 0);
					} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND && mEasiioFriendBean != null) {
						mRingOutAgent.call(mEasiioFriendBean.easiio_id, mEasiioFriendBean.display_name, 0);
					} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND && mFriendBean != null) {
						mRingOutAgent.call(mFriendBean.friend_easiio_id, mFriendBean.friend_name, 0);
					}
				}
			}
		});

		mBottomVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRingOutAgent != null) {
					if (mContactType == CONTACT_TYPE_COMPANY_USER && mCompanyUser != null) {
						mRingOutAgent.call(mCompanyUser.contact_easiio_id, mCompanyUser.display_name, 1);
					} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND && mEasiioFriendBean != null) {
						mRingOutAgent.call(mEasiioFriendBean.easiio_id, mEasiioFriendBean.display_name, 1);
					} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND && mFriendBean != null) {
						mRingOutAgent.call(mFriendBean.friend_easiio_id, mFriendBean.friend_name, 1);
					}
				}
			}
		});

		// Messages go to the contact's app id from whichever record the kind selects.
		mBottomMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewMessageAgent != null) {
					if (mContactType == CONTACT_TYPE_COMPANY_USER && mCompanyUser != null) {
						mNewMessageAgent.sendMessage(mCompanyUser.contact_easiio_id);
					} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND && mEasiioFriendBean != null) {
						mNewMessageAgent.sendMessage(mEasiioFriendBean.easiio_id);
					} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND && mFriendBean != null) {
						mNewMessageAgent.sendMessage(mFriendBean.friend_easiio_id);
					}
				}
			}
		});

		// The adapter is attached once here. Later refreshes only change mMemberIdList and call
		// notifyDataSetChanged.
		mMemberListAdapter = new MemberListAdapter(this);
		mContactInfoUserListView.setAdapter(mMemberListAdapter);
		mContactInfoUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mMemberListAdapter != null) {
					// getItem returns the boxed contact id from mMemberIdList. Negative ids are
					// skipped, the same ids that getView hides.
					long memberId = mMemberListAdapter.getItem(position);
					if (memberId >= 0) {
						CompanyUser companyUser = CompanyDAO.getCompanyUserByContactId(ContactInfoActivity.this, mUserId, String.valueOf(memberId));
						if (companyUser == null) {
							return;
						} else if (companyUser.contact_type == 1) {
							Intent intent = new Intent(ContactInfoActivity.this, ContactGroupInfoActivity.class);
							intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", memberId);
							startActivity(intent);
						} else {
							Intent intent = new Intent(ContactInfoActivity.this, ContactInfoActivity.class);
							intent.putExtra("com.belbefen.android.extra.EXTRA_CONTACT_PERSON_ID", String.valueOf(memberId));
							intent.putExtra("com.belbefen.android.extra.EXTRA_CONTACT_INFO_TYPE", CONTACT_TYPE_COMPANY_USER);
							startActivity(intent);
						}
					}
				}

			}
		});
	}

	/**
	 * Fills the company panel from the company JSON stored by EasiioProviderHelper and switches
	 * off every person-only control. A parse failure or a null bean leaves the panel with whatever
	 * text it already had, because the exception is swallowed.
	 */
	private void refreshCompanyInfo() {
		mContactInfoView.setVisibility(View.GONE);
		mCompanyInfoView.setVisibility(View.VISIBLE);
		mNameView.setVisibility(View.VISIBLE);
		mCompanyView.setVisibility(View.VISIBLE);
		mShortcutView.setVisibility(View.GONE);
		// No avatar is downloaded for the company, so clearing the bitmap keeps a stale person
		// avatar out of any later shortcut.
		mPhotoBitmap = null;
		mPhotoView.setImageResource(R.drawable.icon_contact_company_info);

		mEditButton.setVisibility(View.GONE);
		mStarButton.setVisibility(View.GONE);
		mBottomCallMessageView.setVisibility(View.GONE);
		mLocationButton.setVisibility(View.VISIBLE);

		try {
			String json = EasiioProviderHelper.getCompanyInfoStr(this);
			final CompanyBean bean = CompanyUtils.getCompanyByJson(json);

			if (bean != null) {
				mTitleView.setText(getString(R.string.title_company_info, bean.name));

				mNameView.setText(bean.name);
				mCompanyView.setText(bean.description);
				mPhoneView.setText(bean.phone);
				mFaxView.setText(bean.fax);
				mConferenceView.setText(bean.conference);
				mStreetView.setText(bean.street);
				mCityView.setText(bean.city);
				mStateView.setText(bean.province);
				mCountryView.setText(bean.country);
				mZipcodeView.setText(bean.zipcode);

				// Captures the parsed bean, so the map query uses the address from the latest
				// refresh. For example, street "1 Main St" and city "Springfield" give
				// "geo:0,0?q=1 Main St+Springfield+" followed by province and country. If no map
				// app can handle the intent, the exception is ignored.
				mLocationButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mContactType == CONTACT_TYPE_COMPANY_INFO) {

							try {
								Uri mUri = Uri.parse("geo:0,0?q=" + bean.street + "+" + bean.city + "+" + bean.province + "+" + bean.country);
								Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
								startActivity(mIntent);
							} catch (Exception e) {
							}
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a company directory user. It builds the header, shows the removal option, starts an
	 * avatar download, and for contact_type 0 shows status and the group list. It then splits
	 * contact_info_list into phone and email rows and shows the empty-state view when all three
	 * sections are empty.
	 */
	private void refreshCompanyUser() {
		mEditButton.setVisibility(View.GONE);
		mBottomCallMessageView.setVisibility(View.GONE);
		mStarButton.setVisibility(View.VISIBLE);
		mStarButton.setSelected(mIsFriend);
		mLocationButton.setVisibility(View.GONE);

		// Only a viewer whose manager level is 1 sees the remove option, and never on their own
		// entry.
		if ((!mCompanyUser.contact_easiio_id.equals(String.valueOf(mUserId))) && EasiioProviderHelper.getManagerLevel(this) == 1) {
			mRemoveContactView.setVisibility(View.VISIBLE);
		} else {
			mRemoveContactView.setVisibility(View.GONE);
		}

		mNameView.setText(mCompanyUser.display_name);
		// Title and department are joined when both are present. For example, "Engineer" and "R&D"
		// give "Engineer, R&D". A title that is empty or the literal text "null" falls back to the
		// department alone. If the result is still empty, the description is shown, and the line
		// is hidden when there is none.
		String title = mCompanyUser.title;
		if (TextUtils.isEmpty(title) || title.equals("null")) {
			title = mCompanyUser.department;
		} else if (!TextUtils.isEmpty(mCompanyUser.department) && !mCompanyUser.department.equals("null")) {
			title = title + ", " + mCompanyUser.department;
		}

		if (!TextUtils.isEmpty(title) && !title.equals("null")) {
			mCompanyView.setVisibility(View.VISIBLE);
			mCompanyView.setText(title);
		} else if (TextUtils.isEmpty(mCompanyUser.description)) {
			mCompanyView.setVisibility(View.GONE);
		} else {
			mCompanyView.setVisibility(View.VISIBLE);
			mCompanyView.setText(mCompanyUser.description);
		}

		long ownerId = EasiioProviderHelper.getUserContactId(this);
		if (ownerId < 0) {
			CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, String.valueOf(mUserId));
			if (companyUser != null) {
				ownerId = companyUser.contact_id;
			}
		}

		try {
			if (!TextUtils.isEmpty(mCompanyUser.head_image)) {
				new Thread(new LoadImageRunnable(mHandler, 1003, mCompanyUser.head_image)).start();
			}

			// This runs before the download thread's message can be handled. The handler runs on
			// this same UI thread only after this method returns, so the default image shows first
			// and the avatar replaces it when it arrives.
			mPhotoBitmap = null;
			mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
		} catch (Exception e) {
			MarketLog.e(TAG, "set photo failed : " + e.toString());
		}

		// Rows from an earlier refresh are removed first, or each onResume would append
		// duplicates.
		mContactInfoPhoneLayout.removeAllViews();
		mContactInfoMailLayout.removeAllViews();

		if (mCompanyUser.contact_type == 1) {
			finish();
		} else {
			// Cleared and announced to the adapter before the lookup, so a contact without groups
			// never shows the previous contact's list.
			mMemberIdList = null;
			mMemberListAdapter.notifyDataSetChanged();
			// Only contact_type 0 shows presence status and the group section. Status comes from
			// CompanyUserStatus, keyed by the app id.
			if (mCompanyUser.contact_type == 0) {
				// the status of the org user
				int status = CompanyUserStatus.getCompanyUserStatusByEasiioId(mCompanyUser.contact_easiio_id);

				mContactInfoUserListView.setVisibility(View.VISIBLE);
				mContactInfoUserTitleView.setVisibility(View.VISIBLE);

				mStatusLayout.setVisibility(View.VISIBLE);
				mStatusImageView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));
				mStatusTextView.setText(CompanyUtils.getCompanyContactStatusStrRes(status));
				mTvGroup.setText(R.string.group_title);
				// The lookup uses the loaded contact id, whichever id opened this screen.
				mMemberIdList = CompanyDAO.getCompanyGroupListById(this, mUserId, Long.valueOf(mCompanyUser.contact_id));

				if (mMemberListAdapter == null) {
					mMemberListAdapter = new MemberListAdapter(this);
					mContactInfoUserListView.setAdapter(mMemberListAdapter);
				} else {
					mMemberListAdapter.notifyDataSetChanged();
				}
				setListViewHeightBasedOnChildren(mContactInfoUserListView);
			}

			// An empty or absent group list hides both the list and its title, whichever branch
			// ran above.
			if (mMemberIdList == null || mMemberIdList.size() <= 0) {
				mContactInfoUserListView.setVisibility(View.GONE);
				mContactInfoUserTitleView.setVisibility(View.GONE);
			}

			List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
			List<EmailContact> mailList = new ArrayList<EmailContact>();

			boolean empty_phone = true;
			boolean empty_mail = true;

			boolean empty_user = (mMemberIdList == null || mMemberIdList.size() <= 0) ? true : false;

			if (mCompanyUser.contact_info_list != null) {
				for (CompanyUserInfo info : mCompanyUser.contact_info_list) {
					// Entries with empty content or the literal text "null" are dropped.
					// contact_type 0 becomes a phone row and 1 an email row, and any other value
					// is ignored.
					if (info != null && !TextUtils.isEmpty(info.content) && !info.content.equals("null")) {
						if (info.contact_type == 0) {
							TaggedContactPhoneNumber temp = new TaggedContactPhoneNumber();
							temp.displayName = mCompanyUser.display_name;
							temp.numberTag = info.label;
							temp.originalNumber = info.content;
							phoneList.add(temp);
						} else if (info.contact_type == 1) {
							EmailContact temp = new EmailContact();
							temp.displayName = mCompanyUser.display_name;
							temp.emailTag = info.label;
							temp.emailAddress = info.content;
							mailList.add(temp);
						}
					}
				}
			}

			if (phoneList != null && phoneList.size() > 0) {
				empty_phone = false;
				mContactInfoPhoneLayout.setVisibility(View.VISIBLE);
				mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
				for (final TaggedContactPhoneNumber phone : phoneList) {
					if (phone == null || TextUtils.isEmpty(phone.originalNumber) || phone.originalNumber.equals("null")) {
						continue;
					} else {
						ContactInfoItem item = null;
						// Values that are app user ids get row mode 0 and ordinary numbers mode 1.
						// Both modes use the same call, video and message actions.
						if (UserInfoUtils.isUserId(phone.originalNumber)) {
							item = new ContactInfoItem(this, 0,
									new ContactInfoItem.OnClickItemButtonListener() {
										@Override
										public void onClickMessageButton() {
											if (mNewMessageAgent != null) {
												mNewMessageAgent.sendMessage(phone.originalNumber);
											}
										}

										@Override
										public void onClickCallButton() {
											if (mRingOutAgent != null) {
												mRingOutAgent.call(phone.originalNumber, phone.displayName, 0);
											}
										}

										@Override
										public void onClickVideoButton() {
											if (mRingOutAgent != null) {
												mRingOutAgent.call(phone.originalNumber, phone.displayName, 1);
											}
										}
									});
						} else {
							item = new ContactInfoItem(this, 1,
									new ContactInfoItem.OnClickItemButtonListener() {
										@Override
										public void onClickMessageButton() {
											if (mNewMessageAgent != null) {
												mNewMessageAgent.sendMessage(phone.originalNumber);
											}
										}

										@Override
										public void onClickCallButton() {
											if (mRingOutAgent != null) {
												mRingOutAgent.call(phone.originalNumber, phone.displayName, 0);
											}
										}

										@Override
										public void onClickVideoButton() {
											if (mRingOutAgent != null) {
												mRingOutAgent.call(phone.originalNumber, phone.displayName, 1);
											}
										}
									});
						}
						item.setTypeText(phone.numberTag);
						item.setContentText(phone.originalNumber);
						mContactInfoPhoneLayout.addView(item);
					}
				}
			} else {
				empty_phone = true;
				mContactInfoPhoneLayout.setVisibility(View.GONE);
				mContactInfoPhoneTitleView.setVisibility(View.GONE);
				mMenuButton.setVisibility(View.GONE);
			}
			if (mailList != null && mailList.size() > 0) {
				empty_mail = false;
				mContactInfoMailLayout.setVisibility(View.VISIBLE);
				mContactInfoMailTitleView.setVisibility(View.VISIBLE);
				for (final EmailContact mail : mailList) {
					if (mail == null || TextUtils.isEmpty(mail.emailAddress) || mail.emailAddress.equals("null")) {
						continue;
					} else {
						// Email rows use mode 2 with no button listener. Tapping the whole row
						// hands the single address to EmailSender.
						ContactInfoItem item = new ContactInfoItem(this, 2, null);
						item.setTypeText(mail.emailTag);
						item.setContentText(mail.emailAddress);
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								EmailSender.sendEmail(ContactInfoActivity.this, new String[] { mail.emailAddress }, null, null);
							}
						});
						mContactInfoMailLayout.addView(item);
					}
				}
			} else {
				empty_mail = true;
				mContactInfoMailLayout.setVisibility(View.GONE);
				mContactInfoMailTitleView.setVisibility(View.GONE);
				mMenuButton.setVisibility(View.GONE);
			}

			// The empty-state view appears only when phones, emails and group members are all
			// absent.
			if (empty_phone && empty_mail && empty_user) {
				mNoContactView.setVisibility(View.VISIBLE);
			} else {
				mNoContactView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Draws a phone-book contact from ContactsUtils. The edit button is the only toolbar action
	 * shown, no group list is shown, and phones and emails are listed from the system contact.
	 */
	private void refreshContact() {
		mEditButton.setVisibility(View.VISIBLE);
		mStarButton.setVisibility(View.GONE);
		mBottomCallMessageView.setVisibility(View.GONE);
		mLocationButton.setVisibility(View.GONE);

		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);

		mNameView.setText(mContactInfo.displayName);

		// A non-empty job title is prefixed to the company name with ", ". An empty title leaves
		// only the company name, and an empty result hides the line.
		String title = mContactInfo.jobTitle;
		if (TextUtils.isEmpty(title)) {
			title = mContactInfo.companyName;
		} else {
			title = title + ", " + mContactInfo.companyName;
		}

		if (!TextUtils.isEmpty(title)) {
			mCompanyView.setVisibility(View.VISIBLE);
			mCompanyView.setText(title);
		} else {
			mCompanyView.setVisibility(View.GONE);
			mCompanyView.setText("");
		}

		// The phone-book photo is read synchronously, so unlike the other kinds no handler message
		// is involved. A null photo falls back to the default drawable.
		try {
			Bitmap bmap = ContactsUtils.getContactInfoPhoto(this, mContactInfo.photoId);

			if (bmap != null) {
				mPhotoBitmap = BitmapUtils.getRoundedCornerBitmap(bmap, EasiioConstants.AVATAR_ROUND_LENGTH);
				mPhotoView.setImageBitmap(mPhotoBitmap);
			} else {
				mPhotoBitmap = null;
				mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "set photo failed : " + e.toString());
		}

		mContactInfoPhoneLayout.removeAllViews();
		mContactInfoMailLayout.removeAllViews();

		List<TaggedContactPhoneNumber> phoneList = ContactsUtils.getPersonalContactPhoneNumbers(this,
				mContactInfo.contactId);

		boolean empty_phone = true;
		boolean empty_mail = true;

		if (phoneList != null && phoneList.size() > 0) {
			empty_phone = false;
			mContactInfoPhoneLayout.setVisibility(View.VISIBLE);

			mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
		} else {
			empty_phone = true;
			mContactInfoPhoneLayout.setVisibility(View.GONE);

			mContactInfoPhoneTitleView.setVisibility(View.GONE);
			// An empty list is substituted so the loop below can run unconditionally. It then adds
			// no rows.
			phoneList = new ArrayList<TaggedContactPhoneNumber>();
		}
		for (final TaggedContactPhoneNumber phone : phoneList) {
			if (phone == null || TextUtils.isEmpty(phone.originalNumber) || phone.originalNumber.equals("null")) {
				continue;
			} else {
				ContactInfoItem item = new ContactInfoItem(this, 1,
						new ContactInfoItem.OnClickItemButtonListener() {
							@Override
							public void onClickMessageButton() {
								if (mNewMessageAgent != null) {
									mNewMessageAgent.sendMessage(phone.originalNumber);
								}
							}

							@Override
							public void onClickCallButton() {
								if (mRingOutAgent != null) {
									mRingOutAgent.call(phone.originalNumber, phone.displayName, 0);
								}
							}

							@Override
							public void onClickVideoButton() {
								if (mRingOutAgent != null) {
									mRingOutAgent.call(phone.originalNumber, phone.displayName, 1);
								}
							}
						});
				item.setTypeText(phone.numberTag);
				item.setContentText(phone.originalNumber);
				mContactInfoPhoneLayout.addView(item);
			}
		}

		// Same handling as the phone rows. A missing list leaves the email section hidden with no
		// rows.
		List<EmailContact> mailList = ContactsUtils.getEmailAddresses(this, mContactInfo.contactId);

		if (mailList != null && mailList.size() > 0) {
			empty_mail = false;
			mContactInfoMailLayout.setVisibility(View.VISIBLE);

			mContactInfoMailTitleView.setVisibility(View.VISIBLE);
		} else {
			empty_mail = true;
			mContactInfoMailLayout.setVisibility(View.GONE);

			mContactInfoMailTitleView.setVisibility(View.GONE);
			mailList = new ArrayList<EmailContact>();
		}
		for (final EmailContact mail : mailList) {
			if (mail == null || TextUtils.isEmpty(mail.emailAddress) || mail.emailAddress.equals("null")) {
				continue;
			} else {
				ContactInfoItem item = new ContactInfoItem(this, 2, null);
				item.setTypeText(mail.emailTag);
				item.setContentText(mail.emailAddress);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EmailSender.sendEmail(ContactInfoActivity.this, new String[] { mail.emailAddress }, null,
								null);
					}
				});
				mContactInfoMailLayout.addView(item);
			}
		}

		if (empty_phone && empty_mail) {
			mNoContactView.setVisibility(View.VISIBLE);
		} else {
			mNoContactView.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws an app friend with two phone rows: the app id tagged "userid" and the local number.
	 * Both rows are added whatever their values, and each row's mode depends on whether its value
	 * is a user id. Email and group sections are always hidden for this kind.
	 */
	private void refreshEasiioFriend() {
		mEditButton.setVisibility(View.GONE);
		mBottomCallMessageView.setVisibility(View.GONE);
		mStarButton.setVisibility(View.VISIBLE);
		mStarButton.setSelected(mIsFriend);
		mLocationButton.setVisibility(View.GONE);

		mNameView.setText(mEasiioFriendBean.display_name);

		try {
			if (!TextUtils.isEmpty(mEasiioFriendBean.head_image)) {
				new Thread(
						new LoadImageRunnable(mHandler, 1003,
								mEasiioFriendBean.head_image)).start();
			}

			mPhotoBitmap = null;
			mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
		} catch (Exception e) {
			MarketLog.e(TAG, "set photo failed : " + e.toString());
		}

		mContactInfoPhoneLayout.removeAllViews();

		List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();

		TaggedContactPhoneNumber number_userid = new TaggedContactPhoneNumber();
		number_userid.displayName = mEasiioFriendBean.display_name;
		number_userid.numberTag = "userid";
		number_userid.originalNumber = mEasiioFriendBean.easiio_id;

		phoneList.add(number_userid);

		TaggedContactPhoneNumber number_easiio_phone = new TaggedContactPhoneNumber();
		number_easiio_phone.displayName = mEasiioFriendBean.display_name;
		number_easiio_phone.numberTag = getString(R.string.easiio_phone_tag);
		number_easiio_phone.originalNumber = mEasiioFriendBean.local_number;

		phoneList.add(number_easiio_phone);
		for (final TaggedContactPhoneNumber number : phoneList) {
			ContactInfoItem item = new ContactInfoItem(this,
					UserInfoUtils.isUserId(number.originalNumber) ? 0 : 1, new ContactInfoItem.OnClickItemButtonListener() {
						@Override
						public void onClickMessageButton() {
							if (mNewMessageAgent != null) {
								mNewMessageAgent.sendMessage(number.originalNumber);
							}
						}

						@Override
						public void onClickCallButton() {
							if (mRingOutAgent != null) {
								mRingOutAgent.call(number.originalNumber, number.displayName, 0);
							}
						}

						@Override
						public void onClickVideoButton() {
							if (mRingOutAgent != null) {
								mRingOutAgent.call(number.originalNumber, number.displayName, 1);
							}
						}
					});
			item.setTypeText(number.numberTag);
			item.setContentText(number.originalNumber);
			mContactInfoPhoneLayout.addView(item);
		}

		mContactInfoPhoneLayout.invalidate();

		mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
		mContactInfoPhoneLayout.setVisibility(View.VISIBLE);

		// No email data exists for this kind, and the mail layout is not cleared here, so it is
		// hidden instead.
		mContactInfoMailLayout.setVisibility(View.GONE);
		mContactInfoMailTitleView.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.GONE);

		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);
	}

	/**
	 * Same layout as refreshEasiioFriend, but with only the app-id row, because a friend from the
	 * friends table carries no local number.
	 */
	private void refreshUnknownFriend() {
		mEditButton.setVisibility(View.GONE);
		mBottomCallMessageView.setVisibility(View.GONE);
		mStarButton.setVisibility(View.VISIBLE);
		mStarButton.setSelected(mIsFriend);
		mLocationButton.setVisibility(View.GONE);

		mNameView.setText(mFriendBean.friend_name);

		try {
			if (!TextUtils.isEmpty(mFriendBean.friend_head_image)) {
				new Thread(
						new LoadImageRunnable(mHandler, 1003,
								mFriendBean.friend_head_image)).start();
			}

			mPhotoBitmap = null;
			mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
		} catch (Exception e) {
			MarketLog.e(TAG, "set photo failed : " + e.toString());
		}

		mContactInfoPhoneLayout.removeAllViews();

		final TaggedContactPhoneNumber number_userid = new TaggedContactPhoneNumber();
		number_userid.displayName = mFriendBean.friend_name;
		number_userid.numberTag = "userid";
		number_userid.originalNumber = mFriendBean.friend_easiio_id;
		ContactInfoItem item = new ContactInfoItem(this,
				UserInfoUtils.isUserId(number_userid.originalNumber) ? 0 : 1, new ContactInfoItem.OnClickItemButtonListener() {
					@Override
					public void onClickMessageButton() {
						if (mNewMessageAgent != null) {
							mNewMessageAgent.sendMessage(number_userid.originalNumber);
						}
					}

					@Override
					public void onClickCallButton() {
						if (mRingOutAgent != null) {
							mRingOutAgent.call(number_userid.originalNumber, number_userid.displayName, 0);
						}
					}

					@Override
					public void onClickVideoButton() {
						if (mRingOutAgent != null) {
							mRingOutAgent.call(number_userid.originalNumber, number_userid.displayName, 1);
						}
					}
				});
		item.setTypeText(number_userid.numberTag);
		item.setContentText(number_userid.originalNumber);
		mContactInfoPhoneLayout.addView(item);
		mContactInfoPhoneLayout.invalidate();

		mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
		mContactInfoPhoneLayout.setVisibility(View.VISIBLE);

		mContactInfoMailLayout.setVisibility(View.GONE);
		mContactInfoMailTitleView.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.GONE);

		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);
	}

	/**
	 * Offers a chooser for the system edit action on the contact URI. If no app can edit it, the
	 * error is only logged.
	 */
	private void editContact(Uri personUri) {
		Intent intent = new Intent(Intent.ACTION_EDIT, personUri);
		try {
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.menu_editContact)), EDIT_CONTACT_REQUEST);
		} catch (ActivityNotFoundException e) {
			MarketLog.e(TAG, "editItem(): " + e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		MarketLog.d(TAG, "onPause...");

		StatService.onPause(this);
	}

	/**
	 * Clears the member-avatar cache entries this screen added. The try covers a loader that was
	 * never created because initContactInfo finished early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MarketLog.d(TAG, "onDestroy...");

		try {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		} catch (Exception e) {
		}

		leakCleanUpRootView();
	}

	/**
	 * Builds the extra-details dialog from the server reply, whose fields sit at response.contact.
	 * Each of nine optional fields starts as "", a missing key keeps it empty, and an empty value
	 * hides its row. Only when all nine are empty does the no-info text appear. Malformed JSON
	 * throws into the empty catch, so no dialog is shown.
	 */
	public void showMoreInfo(String response) {
		try {
			if (!TextUtils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				JSONObject responseJsonObject = json.getJSONObject("response");
				JSONObject contact = responseJsonObject.getJSONObject("contact");

				String street = "";
				String city = "";
				String province = "";
				String country = "";
				String zipcode = "";
				String webpage = "";
				String qq = "";
				String icq = "";
				String skype = "";

				if (contact.has("street")) {
					street = contact.getString("street");
				}

				if (contact.has("city")) {
					city = contact.getString("city");
				}

				if (contact.has("province")) {
					province = contact.getString("province");
				}

				if (contact.has("country")) {
					country = contact.getString("country");
				}

				if (contact.has("zipcode")) {
					zipcode = contact.getString("zipcode");
				}

				if (contact.has("webpage")) {
					webpage = contact.getString("webpage");
				}

				if (contact.has("qq")) {
					qq = contact.getString("qq");
				}

				if (contact.has("icq")) {
					icq = contact.getString("icq");
				}

				if (contact.has("skype")) {
					skype = contact.getString("skype");
				}

				// Any non-empty field clears this flag.
				boolean noContactInfo = true;

				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.dialog_contact_more_info, null);

				TextView noContactInfoTextView = (TextView) view.findViewById(R.id.no_contact_info_view);
				LinearLayout streetLayout = (LinearLayout) view.findViewById(R.id.contact_info_street_layout);
				LinearLayout cityLayout = (LinearLayout) view.findViewById(R.id.contact_info_city_layout);
				LinearLayout provinceLayout = (LinearLayout) view.findViewById(R.id.contact_info_province_layout);
				LinearLayout countryLayout = (LinearLayout) view.findViewById(R.id.contact_info_country_layout);
				LinearLayout zipcodeLayout = (LinearLayout) view.findViewById(R.id.contact_info_zipcode_layout);
				LinearLayout webPageLayout = (LinearLayout) view.findViewById(R.id.contact_info_web_page_layout);
				LinearLayout qqLayout = (LinearLayout) view.findViewById(R.id.contact_info_qq_layout);
				LinearLayout icqLayout = (LinearLayout) view.findViewById(R.id.contact_info_icq_layout);
				LinearLayout skypeLayout = (LinearLayout) view.findViewById(R.id.contact_info_skype_layout);

				TextView streetTextView = (TextView) view.findViewById(R.id.street_textview);
				TextView cityTextView = (TextView) view.findViewById(R.id.city_textview);
				TextView provinceTextView = (TextView) view.findViewById(R.id.province_textview);
				TextView countryTextView = (TextView) view.findViewById(R.id.country_textview);
				TextView zipcodeTextView = (TextView) view.findViewById(R.id.zipcode_textview);
				TextView web_pageTextView = (TextView) view.findViewById(R.id.web_page_textview);
				TextView qqTextView = (TextView) view.findViewById(R.id.qq_textview);
				TextView icqTextView = (TextView) view.findViewById(R.id.icq_textview);
				TextView skypeTextView = (TextView) view.findViewById(R.id.skype_textview);

				if (TextUtils.isEmpty(street)) {
					streetLayout.setVisibility(View.GONE);
				} else {
					streetTextView.setText(street);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(city)) {
					cityLayout.setVisibility(View.GONE);
				} else {
					cityTextView.setText(city);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(province)) {
					provinceLayout.setVisibility(View.GONE);
				} else {
					provinceTextView.setText(province);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(country)) {
					countryLayout.setVisibility(View.GONE);
				} else {
					countryTextView.setText(country);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(zipcode)) {
					zipcodeLayout.setVisibility(View.GONE);
				} else {
					zipcodeTextView.setText(zipcode);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(webpage)) {
					webPageLayout.setVisibility(View.GONE);
				} else {
					web_pageTextView.setText(webpage);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(qq)) {
					qqLayout.setVisibility(View.GONE);
				} else {
					qqTextView.setText(qq);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(icq)) {
					icqLayout.setVisibility(View.GONE);
				} else {
					icqTextView.setText(icq);
					noContactInfo = false;
				}

				if (TextUtils.isEmpty(skype)) {
					skypeLayout.setVisibility(View.GONE);
				} else {
					skypeTextView.setText(skype);
					noContactInfo = false;
				}

				if (noContactInfo) {
					noContactInfoTextView.setVisibility(View.VISIBLE);
				}

				// Only the four address fields are passed on, for the dialog's map button.
				showInfoDialog(view, street, city, province, country);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a cancellable progress dialog and requests the user's details from CompanyAPI. The
	 * reply goes to showMoreInfo. Cancelling cancels queued requests tagged 10009, and only if no
	 * reply has been recorded yet.
	 */
	private void getContactMoreInfo() {
		mProcessDialog = DialogUtils.showProgressDialog(this, R.string.loading_dot, true,
				new OnProgressDialogCancelListener() {
					@Override
					public void onProgressDialogCancel() {
						if (!mHasResponse) {
							mHasResponse = true;
							try {
								EasiioApp.getQueue().cancelAll(Integer.valueOf(10009));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, false);
		// Reset after the dialog is built and before the request is sent, so a cancel from this
		// dialog is honoured.
		mHasResponse = false;
		mProcessDialog.show();
		DialogUtils.setDialogWidth(this, mProcessDialog);

		// The reply callback does not set mHasResponse, so a later cancel still issues cancelAll,
		// which has nothing left to cancel.
		CompanyAPI.getCompanyUserInfo(this, mUserId, mCompanyUser.contact_id,
				new CompanyAPI.OnGetCompanyUserInfoListener() {
					@Override
					public void onGetCompanyUserInfo(String info) {
						showMoreInfo(info);
						try {
							mProcessDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Wraps the inflated details view in an app alert dialog. The positive button closes it and
	 * opens a map with the same "+"-joined geo query as the company location button.
	 */
	private void showInfoDialog(View view, final String street, final String city, final String province,
			final String country) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setContentView(view);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		builder.setTitle(R.string.popup_contact_info);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.dialog_location, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					Uri mUri = Uri.parse("geo:0,0?q=" + street + "+" + city + "+" + province + "+" + country);
					Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
					startActivity(mIntent);
				} catch (Exception e) {
				}
			}
		});
		EasiioAlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}

	// sizes the list to all its rows so it can sit inside the scroll view
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// Without an adapter there is nothing to measure.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Row heights are summed, plus one divider between each pair of rows. For example, three
		// 60 px rows with a 1 px divider give 180 + 2 = 182 px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	// ----------------------------start to build fav company user------------------------
	private void refreshFavState() {
		// For each of the three person kinds, the star flips the current state. It asks the server
		// to add when not a friend and to remove when already one. The local change waits for the
		// server's answer.
		if (mContactType == CONTACT_TYPE_COMPANY_USER) {
			if (!mIsFriend) {
				updateCompanyUserFavStateOnServer(true);
			} else {
				updateCompanyUserFavStateOnServer(false);
			}
		} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
			if (!mIsFriend) {
				updateCompanyUserFavStateOnServer(true);
			} else {
				updateCompanyUserFavStateOnServer(false);
			}
		} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
			if (!mIsFriend) {
				updateCompanyUserFavStateOnServer(true);
			} else {
				updateCompanyUserFavStateOnServer(false);
			}
		}
	}

	/**
	 * Records the contact in the local friends table after the server accepted the add.
	 * friend_type is 0, 1 or 2 for company user, app friend and table friend. Only the company
	 * user carries a directory contact id; the others use -1. The broadcast lets friend lists
	 * elsewhere reload.
	 */
	private void addToFav() {
		FriendBean friend = new FriendBean();
		if (mContactType == CONTACT_TYPE_COMPANY_USER) {
			if (mCompanyUser == null) {
				return;
			}

			friend.friend_easiio_id = mCompanyUser.contact_easiio_id;
			friend.friend_ext_number = mCompanyUser.ext;
			friend.friend_head_image = mCompanyUser.head_image;
			friend.friend_name = mCompanyUser.display_name;
			friend.friend_type = 0;
			friend.friend_user_id = mCompanyUser.contact_id;
		} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
			if (mEasiioFriendBean == null) {
				return;
			}

			friend.friend_easiio_id = mEasiioFriendBean.easiio_id;
			friend.friend_ext_number = "";
			friend.friend_head_image = mEasiioFriendBean.head_image;
			friend.friend_name = mEasiioFriendBean.display_name;
			friend.friend_type = 1;
			friend.friend_user_id = -1;
		} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
			if (mFriendBean == null) {
				return;
			}

			friend.friend_easiio_id = mFriendBean.friend_easiio_id;
			friend.friend_ext_number = "";
			friend.friend_head_image = mFriendBean.friend_head_image;
			friend.friend_name = mFriendBean.friend_name;
			friend.friend_type = 2;
			friend.friend_user_id = -1;
		}

		// The local flag and star are updated only after the DAO call, so the screen matches the
		// stored table.
		FriendsDAO.addFriend(this, mUserId, friend);
		mIsFriend = true;
		mStarButton.setSelected(true);
		sendBroadcast(new Intent("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS"));
	}

	/**
	 * Deletes the local friend row by app id after the server accepted the removal, then updates
	 * the star and notifies other lists.
	 */
	private void removeFromFav() {
		if (mContactType == CONTACT_TYPE_COMPANY_USER) {
			if (mCompanyUser == null) {
				return;
			}
			FriendsDAO.removeFriend(this, mUserId, mCompanyUser.contact_easiio_id);
		} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
			if (mEasiioFriendBean == null) {
				return;
			}
			FriendsDAO.removeFriend(this, mUserId, mEasiioFriendBean.easiio_id);
		} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
			if (mFriendBean == null) {
				return;
			}
			FriendsDAO.removeFriend(this, mUserId, mFriendBean.friend_easiio_id);
		}
		mIsFriend = false;
		mStarButton.setSelected(false);
		sendBroadcast(new Intent("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS"));
	}

	/**
	 * Shared by all three favourite paths. It closes the progress dialog and applies the local add
	 * or remove only when the server reports success. Otherwise local state stays unchanged and a
	 * failure toast is shown.
	 */
	private CompanyAPI.OnControlFriendUserListener mOnControlFriendUserListener = new CompanyAPI.OnControlFriendUserListener() {
		@Override
		public void onControlFriendUserResult(boolean add,
				boolean result) {
			try {
				mProcessDialog.dismiss();
			} catch (Exception e) {
			}

			if (result) {
				if (add) {
					showToast(R.string.add_success, Toast.LENGTH_SHORT);
					addToFav();
				} else {
					showToast(R.string.remove_success, Toast.LENGTH_SHORT);
					removeFromFav();
				}
			} else {
				showToast(R.string.submitting_failed, Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * Shows a cancellable progress dialog and sends the add or delete friend request for the
	 * current kind. Cancelling cancels the queue tag matching the requested direction.
	 * mHasResponse is not set by mOnControlFriendUserListener, so cancelling after a reply only
	 * issues a cancelAll that finds nothing.
	 */
	private void updateCompanyUserFavStateOnServer(final boolean add) {
		mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, true,
				new OnProgressDialogCancelListener() {
					@Override
					public void onProgressDialogCancel() {
						if (!mHasResponse) {
							mHasResponse = true;
							try {
								if (add) {
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.ADD_COMPANY_CONTACTS_FRIEND_TAG);
								} else {
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.DELETE_COMPANY_CONTACTS_FRIEND_TAG);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, false);
		mHasResponse = false;
		mProcessDialog.show();
		DialogUtils.setDialogWidth(this, mProcessDialog);

		// The branches mirror refreshFavState, so only the three person kinds send a request. For
		// any other kind the progress dialog stays open until cancelled.
		if (mContactType == CONTACT_TYPE_COMPANY_USER) {
			if (add) {
				CompanyAPI.addNewFriendUser(this, mCompanyUser.contact_easiio_id,
						mCompanyUser.display_name, mOnControlFriendUserListener);
			} else {
				CompanyAPI.deleteFriendUser(this, mCompanyUser.contact_easiio_id,
						mCompanyUser.display_name, mOnControlFriendUserListener);
			}
		} else if (mContactType == CONTACT_TYPE_EASIIO_FRIEND) {
			if (add) {
				CompanyAPI.addNewFriendUser(this, mEasiioFriendBean.easiio_id,
						mEasiioFriendBean.display_name, mOnControlFriendUserListener);
			} else {
				CompanyAPI.deleteFriendUser(this, mEasiioFriendBean.easiio_id,
						mEasiioFriendBean.display_name  , mOnControlFriendUserListener);
			}
		} else if (mContactType == CONTACT_TYPE_UNKNOWN_FRIEND) {
			if (add) {
				CompanyAPI.addNewFriendUser(this, mFriendBean.friend_easiio_id,
						mFriendBean.friend_name, mOnControlFriendUserListener);
			} else {
				CompanyAPI.deleteFriendUser(this, mFriendBean.friend_easiio_id,
						mFriendBean.friend_name, mOnControlFriendUserListener);
			}
		}
	}

	// ----------------------------end to build fav company user------------------------
	private void removeContact() {
		// Asks for confirmation first. Only the confirm button starts the removal, and a null
		// second listener means dismissing does nothing more.
		DialogUtils.showEasiioAlertDialog(this, R.string.dialog_title_remove_from_org,
				R.string.dialog_msg_remove_from_org, new DialogUtils.OnClickConfirmButtonListener() {
					@Override
					public void onClick() {
						startToRemoveContact();
					}
				}, null);

	}

	/**
	 * Removes a member from the organisation in up to two server steps. If the member is a friend,
	 * the friendship is deleted first and the local table updated. Only then is the member removal
	 * sent. A failed first step stops the chain with a toast, so the member is never removed while
	 * still a friend.
	 */
	private void startToRemoveContact() {
		if (mCompanyUser != null) {
			mProcessDialog = DialogUtils.showProgressDialog(this, R.string.removing, true,
					new OnProgressDialogCancelListener() {
						@Override
						public void onProgressDialogCancel() {
							if (!mHasResponse) {
								mHasResponse = true;
								// Either step may be in flight, so both tags are cancelled.
								EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.DELETE_COMPANY_CONTACTS_FRIEND_TAG);
								EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.ORG_REMOVE_MEMBER_TAG);
							}
						}
					}, false);
			mHasResponse = false;
			mProcessDialog.show();
			DialogUtils.setDialogWidth(this, mProcessDialog);

			if (mIsFriend) {
				CompanyAPI.deleteFriendUser(this, mCompanyUser.contact_easiio_id, mCompanyUser.display_name,
						new CompanyAPI.OnControlFriendUserListener() {
							@Override
							public void onControlFriendUserResult(boolean add, boolean result) {
								// The local friend cleanup repeats removeFromFav's steps without
								// its toast, then chains to the second request.
								if (result) {
									FriendsDAO.removeFriend(ContactInfoActivity.this, mUserId, mCompanyUser.contact_easiio_id);
									mIsFriend = false;
									mStarButton.setSelected(false);
									sendBroadcast(new Intent("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS"));

									callRemoveContactAPI();
								} else {
									mHasResponse = true;
									try {
										mProcessDialog.dismiss();
									} catch (Exception e) {
									}

									showToast(R.string.remove_from_org_failed, Toast.LENGTH_SHORT);
								}
							}
						});
			} else {
				callRemoveContactAPI();
			}
		}
	}

	/**
	 * Sends the org member removal. On success it notifies the removed user through
	 * InvitationUtils, deletes the local directory row, starts a directory sync and closes the
	 * screen, since the record is gone. On failure only a toast is shown and the screen stays.
	 */
	private void callRemoveContactAPI() {
		if (mCompanyUser == null) {
			mHasResponse = true;
			try {
				mProcessDialog.dismiss();
			} catch (Exception e) {
			}
		} else {
			OrgMemberAPI.removeMember(this, mCompanyUser.contact_easiio_id, new IResponseListener() {
				@Override
				public void onResponseResult(boolean success, int statusCode, String response) {
					// Recorded before dismissing, so a cancel arriving after this reply is
					// ignored.
					mHasResponse = true;
					try {
						mProcessDialog.dismiss();
					} catch (Exception e) {
					}

					if (success) {
						InvitationUtils.startToSendRemoveFromOrgMessage(EasiioApp.getContextEasiio(),
								mCompanyUser.contact_easiio_id);
						showToast(R.string.remove_from_org_success, Toast.LENGTH_SHORT);
						// The local row is deleted right away, so lists redraw without it before
						// the background sync finishes.
						CompanyDAO.deleteSingleCompanyUser(ContactInfoActivity.this, mCompanyUser.contact_id);
						CompanyAPI.syncCompanyUser2(EasiioApp.getContextEasiio(), null);
						finish();
					} else {
						showToast(R.string.remove_from_org_failed, Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Caches a member row's four child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public ImageView photoView;
		public ImageView statusImageView;
		public TextView nameView;
		public TextView statusTextView;
	}

	/**
	 * Lists the members of mMemberIdList. Each row's directory record is loaded with CompanyDAO at
	 * bind time and its avatar is loaded through the activity's mImageLoader.
	 */
	private class MemberListAdapter extends BaseAdapter {
		private Context mContext;

		public MemberListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// An unset list counts as empty, which is how refreshCompanyUser clears the rows
			// before loading a new list.
			return mMemberIdList != null ? mMemberIdList.size() : 0;
		}

		@Override
		public Long getItem(int position) {
			return mMemberIdList != null ? mMemberIdList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids. The click handler reads the contact id through getItem
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contact_info_member_list_item_layout, null);
				holder = new ViewHolder();
				holder.photoView = (ImageView) convertView.findViewById(R.id.image_view);
				holder.nameView = (TextView) convertView.findViewById(R.id.display_name_view);
				holder.statusImageView = (ImageView) convertView.findViewById(R.id.status_img);
				holder.statusTextView = (TextView) convertView.findViewById(R.id.status_content_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A negative id, or an id with no directory record, keeps its slot in getCount but the
			// row is hidden with GONE. setListViewHeightBasedOnChildren still counts that row's
			// measured height.
			long id = mMemberIdList.get(position);

			if (id < 0) {
				convertView.setVisibility(View.GONE);
			} else {
				CompanyUser contact = CompanyDAO.getCompanyUserByContactId(mContext, mUserId, String.valueOf(id));
				if (contact == null) {
					convertView.setVisibility(View.GONE);
				} else {
					convertView.setVisibility(View.VISIBLE);
					int status = CompanyUserStatus
							.getCompanyUserStatusByEasiioId(contact.contact_easiio_id);
					// groups have no status
					if (contact.contact_type == 1) {
						holder.statusImageView.setVisibility(View.GONE);
						holder.statusTextView.setVisibility(View.GONE);
					} else {
						holder.statusImageView.setVisibility(View.VISIBLE);
						holder.statusTextView.setVisibility(View.VISIBLE);
						holder.statusImageView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));
						holder.statusTextView.setText(CompanyUtils.getCompanyContactStatusStrRes(status));
					}

					holder.nameView.setText(contact.display_name);
					// Each non-empty avatar URL is remembered once in mKeyList, so onDestroy and
					// onNewIntent can clear exactly those cache entries. The list is created here
					// if a row binds before initContactInfo has made it.
					mImageLoader.displayImage(contact.head_image, holder.photoView);
					if (mKeyList == null) {
						mKeyList = new ArrayList<String>();
					}
					if (!TextUtils.isEmpty(contact.head_image) && !mKeyList.contains(contact.head_image)) {
						mKeyList.add(contact.head_image);
					}
				}
			}
			return convertView;
		}
	}
}
