/*
 * Shows one of three contact lists, chosen by an intent extra: phone-book contacts, company users
 * and devices, or company groups. Each list is read from a content provider with its own query,
 * column layout and sort column. On the first resume an AsyncQueryHandler runs the query. When it
 * completes, the cursor is indexed by an AlphabetIndexer over the sort-key column and handed to
 * ContactsAdapter, which binds rows and draws a letter header above the first row of each section.
 * Touching a letter in the side bar scrolls to that section and briefly shows the letter in a
 * floating overlay window, which is added on resume and removed on pause. Taps open the contact or
 * group, long presses open a screen-specific action dialog, and broadcasts about status or friend
 * changes refresh the bound rows.
 */
package com.belbefen.android.contacts;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.R;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.search.SearchActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.utils.widgets.ContactAlphaView;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactListActivity extends EasiioActivity implements
		ContactAlphaView.OnAlphaChangedListener {
	private static final String TAG = "[EASIIOPBX]ContactGroupInfoActivity";

	/**
	 * Section letters for the AlphabetIndexer: section 0 is '#' and sections 1 to 26 are A to Z.
	 * The side bar's key is passed straight to getPositionForSection as an index into this string.
	 */
	private static final String ALPHABET_INDEXS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Matches text whose first character is a Latin letter; getTitle applies it both to the raw
	 * name and to its pinyin.
	 */
	private static final String FIRST_ENGLISH_LETTER_PATTERN = "^[A-Za-z]";
	private static final String POUND_FOR_UNKNOWN = "#";
	/**
	 * Ascending by sort_key with the device's localized collation; used for the phone-book query,
	 * while both company screens sort by their own sort-key column.
	 */
	private static final String SORT_KEY_ORDER = "sort_key COLLATE LOCALIZED ASC";
	
	/**
	 * Screen types read from the intent extra in onCreate. Every query, column mapping, row layout
	 * and dialog branches on them, and any other value results in no query at all.
	 */
	public static final int SCREEN_TYPE_NATIVE = 0;
	public static final int SCREEN_TYPE_COMPANY = 1;
	public static final int SCREEN_TYPE_ALL_GROUPS = 2;
	
	private static final Pattern mPattern = Pattern.compile(FIRST_ENGLISH_LETTER_PATTERN);

	private static final int EDIT_CONTACT_REQUEST = 88;
	public static final int RESULT_CODE_SELECT_CONTACT = 200; 

	/**
	 * True from onCreate until the first onResume, so the contact query starts once per instance
	 * rather than on every return to the screen.
	 */
	private boolean isNewCreate = false;

	private int mScreenType;
	private long mUserId;
	
	private AlphabetIndexer mAlphabetIndexer;
	private View mEmptyView;
	private View mQueryProgressView;
	private ContactAlphaView mContactAlphaView;
	private PullToRefreshListView mContactListView;
	private ContactsAdapter mContactsAdapter;
	private QueryContactsHandler mQueryContactsHandler;
	private RingOutAgent mRingOutAgent;
	private NewMessageAgent mNewMessageAgent;
	private ImageLoader mImageLoader;
	/**
	 * Image cache keys for every photo or avatar bound. bindView appends on each bind, so keys
	 * repeat, and onDestroy hands the whole list to the loader to clear.
	 */
	private List<String> mKeyList = new ArrayList<String>();
	private CompleteUpdateCompanyUserReceiver mCompleteUpdateCompanyUserReceiver;
	/**
	 * Friend contact ids, loaded for the company screen in onCreate and reloaded by the friends
	 * broadcast; while null, every favorite star stays hidden.
	 */
	private Map<Long, String> mFriendsMap = null;
	/**
	 * Friend beans keyed by phone-book contact id, loaded only for the native screen; a row shows
	 * its call button only when its id is a key here.
	 */
	private Map<Long, EasiioFriendBean> mEasiioFriendBeanMap = null;
	
	private TextView mOverlayView;
	private WindowManager windowManager;
	/**
	 * Runnable that hides the overlay; posted 700 ms after each letter change.
	 */
	private OverlayThread overlayThread;
	
	/**
	 * Receives the query outcome on the main thread. Each of the three results hides both the
	 * loading layout and the progress view, after which the list's own empty view appears if the
	 * adapter holds no rows.
	 */
	private Handler mStopLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_COMPLETE:
				mEmptyView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);
				break;

			case QUERY_NO_CONTACTS:
				mEmptyView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);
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
	 * Schedules the overlay-hiding runnable; removing it before each post lets every new letter
	 * restart the delay.
	 */
	private Handler mOverlayHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MarketLog.i(TAG, "onCreateView...");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_list_layout);
		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			MarketLog.e(TAG, "intent is null, finish...");
			return;
		}
		
		// An absent extra falls back to the native phone-book screen.
		mScreenType = intent.getIntExtra("com.belbefen.android.EXTRA_CONTACTS_SCREEN_TYPE", SCREEN_TYPE_NATIVE);
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		isNewCreate = true;
		
		mRingOutAgent = new RingOutAgent(this);
		mNewMessageAgent = new NewMessageAgent(this);
		
		// The native screen needs the friend-bean map for its call buttons and the company screen
		// needs the friends map for favorite stars; the groups screen loads neither.
		if (mScreenType == SCREEN_TYPE_NATIVE) {
			mEasiioFriendBeanMap = EasiioFriendsDAO.getEasiioFriendMap(this, mUserId);
			mImageLoader = new ImageLoader(this, 1);
		} else if (mScreenType == SCREEN_TYPE_COMPANY) {
			mFriendsMap = FriendsDAO.getFriendsContactIdMap(this, mUserId);
			mImageLoader = new ImageLoader(this, 2);
		} else if (mScreenType == SCREEN_TYPE_ALL_GROUPS) {
			mImageLoader = new ImageLoader(this, 2);	
		}

		overlayThread = new OverlayThread();
		// Created before buildLayout so that startQuery on the first resume finds both the handler
		// and the list view ready.
		mQueryContactsHandler = new QueryContactsHandler(this);
		buildLayout();

		// Registered here and unregistered in onDestroy, so status and friend updates are applied
		// even while the activity is paused.
		mCompleteUpdateCompanyUserReceiver = new CompleteUpdateCompanyUserReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS");
		filter.addAction("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS");
		registerReceiver(mCompleteUpdateCompanyUserReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The overlay window is re-added on every resume because onPause removes it.
		initOverlay();
		// Refreshed on each resume because the company query URI and the own-entry check in the
		// long-press dialog both use it.
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		// query contacts only on the first resume after creation
		if (isNewCreate) {
			startQuery();
			isNewCreate = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Removing a view that was never added, for example when initOverlay failed, throws;
			// the exception is swallowed so pausing always proceeds.
			windowManager.removeView(mOverlayView);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears every cached image key collected by bindView before dropping the loader.
		if (mImageLoader != null && mKeyList != null) {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}
		try {
			// Unregistering throws if the receiver is not registered; the catch lets teardown
			// continue.
			unregisterReceiver(mCompleteUpdateCompanyUserReceiver);
			mCompleteUpdateCompanyUserReceiver = null;
		} catch (Exception e) {
		}
		if (mContactsAdapter != null) {
			// changeCursor(null) closes the adapter's current cursor.
			mContactsAdapter.changeCursor(null);
			mContactsAdapter = null;
		}
	}

	private void buildLayout() {
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ContactListActivity.this, SearchActivity.class);
						startActivity(intent);
					}
				});
		
		// The title follows the screen type; an unknown type leaves the layout's default text.
		final TextView titleView = (TextView) findViewById(R.id.contacts_title_view);
		if (mScreenType == SCREEN_TYPE_NATIVE) {
			titleView.setText(R.string.title_native_contacts);
		} else if (mScreenType == SCREEN_TYPE_COMPANY) {
			titleView.setText(R.string.title_company_contacts);
		} else if (mScreenType == SCREEN_TYPE_ALL_GROUPS) {
			titleView.setText(R.string.title_groups);
		}

		// Set up empty view
		mEmptyView = (View) findViewById(R.id.empty_layout);
		mQueryProgressView = (View) findViewById(R.id.query_proLoading);

		// Both loading views start visible and stay so until mStopLoadHandler receives a query
		// outcome.
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);

		mContactAlphaView = (ContactAlphaView) findViewById(R.id.contact_alpha_view);
		mContactAlphaView.setOnAlphaChangedListener(this);

		// Set up empty view for contacts.
		final View emptyView = LayoutInflater.from(this).inflate(
				R.layout.empty_layout, null);
		((TextView) emptyView.findViewById(R.id.empty_textview))
				.setText(R.string.no_contacts);

		mContactListView = (PullToRefreshListView) findViewById(R.id.contacts_result_listview);
		// Pull-to-refresh is disabled, so the empty refresh listener below never fires. The
		// refreshable ListView still carries the library's header row, which is why item positions
		// are shifted by one in the click handlers and in OnAlphaChanged.
		mContactListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// The inflated no-contacts view shows whenever the adapter is empty. It is separate from
		// mEmptyView, which is only shown and hidden together with the progress view.
		mContactListView.setEmptyView(emptyView);
		mContactListView.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
		mContactListView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		mContactListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
	}
	
	/**
	 * Adds a wrap-content, translucent window that can be neither focused nor touched, so the
	 * current index letter floats above the list without taking input. It starts invisible, each
	 * resume creates a fresh one, and failures are only printed.
	 */
	private void initOverlay() {
		try {
			mOverlayView = (TextView) LayoutInflater.from(this).inflate(
					R.layout.overlay, null);
			mOverlayView.setVisibility(View.INVISIBLE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(mOverlayView, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			mOverlayView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Token shared by startQuery and cancelOperation, so a new query cancels any still-pending one
	 * instead of letting its late result replace the cursor.
	 */
	private static final int QUERY_TOKEN = 800;
	/**
	 * Outcome codes sent to mStopLoadHandler.
	 */
	private static final int QUERY_COMPLETE = 0;
	private static final int QUERY_NO_CONTACTS = 1;
	private static final int QUERY_NO_RESULTS = 2;
	/**
	 * Binds a fresh, empty adapter to the list and shows the loading views; the cursor arrives
	 * later through onQueryComplete.
	 */
	private void startQuery() {
		if (mContactsAdapter != null) {
			mContactsAdapter = null;
		}
		mContactsAdapter = new ContactsAdapter(this);
		mContactListView.setAdapter(mContactsAdapter);

		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);

		startEmptyQuery();
	}

	/**
	 * Re-runs the query into the adapter already bound to the list, without showing the loading
	 * views. It is used after a delete and by the broadcast receiver.
	 */
	private void updateQuery() {
		if (mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter(this);
		}

		startEmptyQuery();
	}

	/**
	 * Builds the query for the current screen. Both company screens read the same table and differ
	 * only in the contact-type filter, which matches the row types that bindView distinguishes.
	 */
	private void startEmptyQuery() {
		Uri uri = null;
		String[] projection = null;
		String sortKey = SORT_KEY_ORDER;
		String selection = null;
		if (mScreenType == SCREEN_TYPE_NATIVE) {
			uri = ContactsUtils.getPeopleUri();
			projection = ContactsProjection.PersonalContacts.PERSONAL_CONTACTS_SUMMARY_PROJECTION;
		} else if (mScreenType == SCREEN_TYPE_COMPANY) {
			uri = UriHelper.getUri("company_contact_tab", mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			sortKey = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
			selection = "Company_Contact_Type IN(0,2)"; //users and devices
		} else if (mScreenType == SCREEN_TYPE_ALL_GROUPS) {
			uri = UriHelper.getUri("company_contact_tab", mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			sortKey = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
			selection = "Company_Contact_Type = '1'"; //groups
		}

		// Reached only for an unknown screen type; the loading views are hidden and no query runs.
		if (uri == null || projection == null) {
			mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			return;
		}

		if (mQueryContactsHandler == null) {
			mQueryContactsHandler = new QueryContactsHandler(this);
		}
		mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
		mQueryContactsHandler.startQuery(QUERY_TOKEN, null, uri, projection,
				selection, null, sortKey);
	}

	/**
	 * On a tap, getItem moves the adapter's cursor to the row and returns it; position - 1 skips
	 * the list's header row.
	 */
	private ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				final Cursor cursor = (Cursor) mContactsAdapter
						.getItem(position - 1);
				final ContactShowInfo contact = getCustomContact(cursor);
				// getCustomContact returns null for a closed cursor or a failed column read, and
				// the tap then does nothing.
				if (contact != null) {
					// Phone-book rows open by their row id. Company rows open by contact_id:
					// groups in the group screen, and users or devices as company cards.
					if (mScreenType == SCREEN_TYPE_NATIVE) {
						switchContactInfo(contact.id, false);
					} else if (mScreenType == SCREEN_TYPE_COMPANY || mScreenType == SCREEN_TYPE_ALL_GROUPS) {
						// contact type 1: group
						if (contact.contact_type == 1) {
							switchContactGroupInfo(contact.contact_id);
						} else {
							switchContactInfo(contact.contact_id, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns true in every case, including errors, so the long press is consumed and no click
	 * follows.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (mContactsAdapter == null) {
				MarketLog.e(TAG, "onItemLongClickListener mContactsAdapter = null");
				return true;
			}
			try {
				final Cursor cursor = (Cursor) mContactsAdapter.getItem(position - 1);
				if (cursor == null) {
					return true;
				}
				if (mScreenType == SCREEN_TYPE_NATIVE) {
					showLocalContactLongClickDialog(cursor);
				} else if (mScreenType == SCREEN_TYPE_COMPANY || mScreenType == SCREEN_TYPE_ALL_GROUPS) {
					showCompanyContactLongClickDialog(cursor);
				}
			} catch (Exception e) {
			}
			return true;
		}
	};
	
	/**
	 * Runs the provider query off the main thread and delivers the cursor on the thread that
	 * created the handler, here the main thread.
	 */
	private final class QueryContactsHandler extends AsyncQueryHandler {

		public QueryContactsHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or closed cursor means there is nothing to show; the adapter keeps whatever
			// cursor it already had.
			if (cursor == null || cursor.isClosed()) {
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
				return;
			}
			// An empty result is closed here because it never reaches the adapter, which would
			// otherwise own and close it.
			if (!cursor.moveToFirst()) {
				cursor.close();
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
				return;
			}

			// The activity is closing, so the cursor is closed instead of being bound.
			if (isFinishing()) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return;
			}
			// Column of the sort key in each projection, matching the sort_key reads in
			// getCustomContact: 6 for phone-book rows and 13 for company rows.
			int sortKeyIndex = -1;
			
			if (mScreenType == SCREEN_TYPE_NATIVE) {
				sortKeyIndex = 6;
			} else if (mScreenType == SCREEN_TYPE_COMPANY) {
				sortKeyIndex = 13;
			} else if (mScreenType == SCREEN_TYPE_ALL_GROUPS) {
				sortKeyIndex = 13;
			}
			if (sortKeyIndex < 0) {
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
				return;
			}
			//index the contacts by sort key
			mAlphabetIndexer = new AlphabetIndexer(cursor, sortKeyIndex, ALPHABET_INDEXS);
			if (cursor.getCount() > 0) {
				mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
			} else {
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			}
			
			// changeCursor closes the previously bound cursor. The indexer is replaced before the
			// swap, so bindView reads sections from the new cursor.
			mContactsAdapter.changeCursor(cursor);
		}
	}

	/**
	 * Called by the side bar with the touched letter and its section index; blank letters are
	 * ignored. Example: key 1 is 'A', and if the first A row is cursor row 3,
	 * getPositionForSection returns 3 and the list selects position 4, with the header row
	 * counting as 0. Before any query has completed, mAlphabetIndexer is null and the caught
	 * exception leaves the list where it is.
	 */
	@Override
	public void OnAlphaChanged(String s, int key) {
		if (s != null && s.trim().length() > 0) {
			mOverlayView.setText(s);
			mOverlayView.setVisibility(View.VISIBLE);
			mOverlayHandler.removeCallbacks(overlayThread);
			// 延迟700毫秒后执行，让overlay为不可见
			mOverlayHandler.postDelayed(overlayThread, 700);
			
			try {
				int position = mAlphabetIndexer.getPositionForSection(key);
				position++;
				mContactListView.getRefreshableView().setSelection(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cursor adapter for the rows; it starts with no cursor and receives one only through
	 * changeCursor in onQueryComplete.
	 */
	protected class ContactsAdapter extends ResourceCursorAdapter {
		private Context mContext;

		public ContactsAdapter(Context context) {
			super(context, R.layout.contact_list_item_layout, null);
			mContext = context;
		}

		/**
		 * Caches the row's child views in a ContactItemView tag so that bindView avoids repeated
		 * lookups on recycled rows.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ContactItemView cache = new ContactItemView();
			cache.sectionView = (TextView) view.findViewById(R.id.first_alpha_text);
			cache.photoView = (ImageView) view.findViewById(R.id.photo_img);
			cache.statusView = (ImageView) view.findViewById(R.id.status_img);
			cache.nameView = (TextView) view.findViewById(R.id.display_name_view);
			cache.contentView = (TextView) view.findViewById(R.id.content_view);		
			cache.coverView = (ImageView) view.findViewById(R.id.cover_photo_img);
			cache.favoriteView = (ImageView) view.findViewById(R.id.favorite_view);

			cache.callButton = (ImageButton) view.findViewById(R.id.call_view);
	
			
			view.setTag(cache);
			return view;
		}

		/**
		 * Rows are recycled, so the call button, favorite star and cover are reset to hidden
		 * before being turned on for this row.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			final ContactItemView cache = (ContactItemView) view.getTag();
			final ContactShowInfo contact = getCustomContact(cursor);

			if (contact == null) 
				return;

			cache.callButton.setVisibility(View.GONE);
			cache.favoriteView.setVisibility(View.GONE);
			cache.coverView.setVisibility(View.GONE);
			cache.nameView.setText(contact.display_name);
			if (mScreenType == SCREEN_TYPE_NATIVE) {
				cache.contentView.setVisibility(View.GONE);
				cache.statusView.setVisibility(View.GONE);
				// The call button's listener captures this row's contact and looks up its friend
				// bean at click time; a missing bean makes the tap a no-op.
				cache.callButton.setVisibility(contact.is_easiio_friend ? View.VISIBLE : View.GONE);
				cache.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (contact.is_easiio_friend) {
							final EasiioFriendBean easiioFriendBean = mEasiioFriendBeanMap
									.get(contact.id);
							if (easiioFriendBean != null) {
								makeRingOut(easiioFriendBean.easiio_id,
										easiioFriendBean.display_name);
							}
						}
						
					}
				});	
			} else if (mScreenType == SCREEN_TYPE_COMPANY || mScreenType == SCREEN_TYPE_ALL_GROUPS) {
				// Status is looked up by the row's user id at bind time, which is why
				// notifyDataSetChanged after a status broadcast is enough to refresh it.
				int status = CompanyUserStatus.getCompanyUserStatusByEasiioId(contact.user_id);
				cache.contentView.setVisibility(View.VISIBLE);
				cache.statusView.setVisibility(View.VISIBLE);
				// contact type 1: group, 2: device, otherwise user
				if (contact.contact_type == 1) {
					cache.contentView.setText(R.string.group);
					cache.statusView.setVisibility(View.GONE);
				} else if(contact.contact_type == 2) {
					cache.contentView.setText(R.string.device);
					cache.statusView.setVisibility(View.GONE);
				} else {
					String extension = "";
					if (!TextUtils.isEmpty(contact.ext)) {
						extension = context.getString(R.string.user_info_ext_number, contact.ext);
					}
					// Users show the status text, a space and the formatted extension when one
					// exists; without an extension the text still ends with that space.
					cache.contentView.setText(context.getString(CompanyUtils.getCompanyContactStatusStrRes(status)) + " " 
							+ (TextUtils.isEmpty(extension) ? "" : extension));
				}
				// The status image is set for every type but stays hidden for groups and devices.
				cache.statusView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));

				// The cover image is shown only over users (type 0) whose status is not online.
				if (contact.contact_type == 0 && !CompanyUtils.isCompanyOnline(status)) {
					cache.coverView.setVisibility(View.VISIBLE);
				}
				cache.favoriteView.setVisibility(contact.is_favorite ? View.VISIBLE : View.GONE);
			}

			// The letter header appears only on the first row of its section, where the row's
			// section maps back to its own position. Example: rows Adam, Alice, Bob give Bob
			// position 2 in section B, whose first position is 2, so Bob shows header B. Alice at
			// 1 differs from A's first position 0 and hides it. The header text comes from
			// getTitle on the display name, not from the sort key.
			try {
				int position = cursor.getPosition();
				int key = mAlphabetIndexer.getSectionForPosition(position);
				int count = mAlphabetIndexer.getPositionForSection(key);
				if (position == count) {
					String title = getTitle(contact.display_name);
					cache.sectionView.setText(title);
					cache.sectionView.setVisibility(View.VISIBLE);
					cache.sectionView.setOnClickListener(null);
				} else {
					cache.sectionView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Group avatars go through the loader's boolean overload and user avatars through the
			// plain one. Devices use a fixed drawable and add no cache key, and phone-book rows
			// use the photo id as text.
			if (mScreenType == SCREEN_TYPE_COMPANY || mScreenType == SCREEN_TYPE_ALL_GROUPS) {
				if (contact.contact_type == 1) {
					mImageLoader.displayImage(true, contact.avatar, cache.photoView);
					mKeyList.add(contact.avatar);
				} else if (contact.contact_type == 2) {
					cache.photoView.setImageResource(R.drawable.icon_company_devices);
				} else {
					mImageLoader.displayImage(contact.avatar, cache.photoView);
					mKeyList.add(contact.avatar);
				}
			} else {
				mImageLoader.displayImage(String.valueOf(contact.photo_id),
						cache.photoView);
				mKeyList.add(String.valueOf(contact.photo_id));
			}
		}

	}

	/**
	 * Maps the current cursor row to a ContactShowInfo using fixed column indexes per screen.
	 * These must stay in step with the projections chosen in startEmptyQuery and the sort-key
	 * index in onQueryComplete. Any read failure, such as a missing column, returns null.
	 */
	private ContactShowInfo getCustomContact(Cursor cursor) {
		try {
			if (cursor == null || cursor.isClosed()) {
				return null;
			}
			final ContactShowInfo contact = new ContactShowInfo();
			
			if (mScreenType == SCREEN_TYPE_NATIVE) {
				contact.id = cursor.getLong(0);
				contact.display_name = cursor.getString(1);
				contact.photo_id = cursor.getLong(4);
				contact.sort_key = cursor.getString(6);
				// True only when the friend-bean map was loaded and contains this row id.
				contact.is_easiio_friend = mEasiioFriendBeanMap == null ? false 
										: mEasiioFriendBeanMap.containsKey(Long.valueOf(contact.id));
			} else if (mScreenType == SCREEN_TYPE_COMPANY || mScreenType == SCREEN_TYPE_ALL_GROUPS) {
				contact.id = cursor.getLong(0);
				contact.contact_id = cursor.getInt(2);
				contact.contact_type = cursor.getInt(1);
				contact.display_name = cursor.getString(6);
				contact.avatar = cursor.getString(9);
				contact.user_id = cursor.getString(5);
				contact.sort_key = cursor.getString(13);
				contact.ext = cursor.getString(14);
				// The favorite lookup is keyed by contact_id, not by the row id in column 0.
				contact.is_favorite = mFriendsMap == null ? false
						            : mFriendsMap.containsKey(Long.valueOf(contact.contact_id));
			}
			return contact;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Builds the dialog from the stored company user for the row's contact id in column 2, not
	 * from the cursor fields, so the buttons reflect that record's contact info.
	 */
	private void showCompanyContactLongClickDialog(final Cursor cursor) {
		int contactId = cursor.getInt(2);
		final CompanyUser user = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(contactId), true);
		getCustomContact(cursor);
		
		// groups (contact type 1) get no dialog
		if (user == null || user.contact_type == 1) {
			return;
		}
		
		String displayName = user.display_name;
		final List<EmailContact> mailList = new ArrayList<EmailContact>();
		final List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
		// Type 0 entries become phone numbers and are skipped when empty; type 1 entries become
		// email addresses even when empty; other types are ignored.
		if (user.contact_info_list != null && user.contact_info_list.size() > 0) {
			for (CompanyUserInfo userInfo : user.contact_info_list) {
				// info type 0: phone number, 1: email
				if (userInfo.contact_type == 0) {
					TaggedContactPhoneNumber number = new TaggedContactPhoneNumber();
					number.displayName = displayName;
					number.originalNumber = userInfo.content;
					number.numberTag = userInfo.label;
					if (!TextUtils.isEmpty(number.originalNumber)) {
						phoneList.add(number);
					}
				} else if (userInfo.contact_type == 1) {
					EmailContact mail = new EmailContact();
					mail.displayName = displayName;
					mail.emailAddress = userInfo.content;
					mail.emailTag = userInfo.label;
					mailList.add(mail);
				}
			}
		}

		View v = LayoutInflater.from(this).inflate(
				R.layout.dialog_long_click_contact_layout, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(displayName);
		builder.setContentView(v);
		final EasiioAlertDialog dialog = builder.create();
		final Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
		final Button sendMessageBtn = (Button) dialog.findViewById(R.id.button_send_message);
		final Button viewContactBtn = (Button) dialog.findViewById(R.id.button_view_contact);
		final Button sendEmailBtn = (Button) dialog.findViewById(R.id.button_send_email);
		final Button editBtn = (Button) dialog.findViewById(R.id.button_edit_contact);
		final Button deleteBtn = (Button) dialog.findViewById(R.id.button_delete_contact);
		final Button videoBtn = (Button) dialog.findViewById(R.id.button_video_contact);
		
		// Messaging and video both need the contact's account id; without it both buttons are
		// hidden.
		if (!TextUtils.isEmpty(user.contact_easiio_id)) {
			sendMessageBtn.setVisibility(View.VISIBLE);
			sendMessageBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mNewMessageAgent.sendMessage(user.contact_easiio_id);
				}
			});
			videoBtn.setVisibility(View.VISIBLE);
			videoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// call type 1: video
					mRingOutAgent.call(user.contact_easiio_id, user.display_name, 1);
				}
			});
				
		} else {
			sendMessageBtn.setVisibility(View.GONE);
			videoBtn.setVisibility(View.GONE);
		}
		
		if (phoneList != null && phoneList.size() > 0) {
			callBtn.setVisibility(View.VISIBLE);
			callBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					callContact(phoneList, user.display_name);
				}
			});
		} else {
			callBtn.setVisibility(View.GONE);
		}
		
		if (mailList.size() > 0) {
			sendEmailBtn.setVisibility(View.VISIBLE);
			sendEmailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					sendPersonalEmail(mailList);
				}
			});
		} else {
			sendEmailBtn.setVisibility(View.GONE);
		}

		viewContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (user.contact_type == 1) {
					switchContactGroupInfo(user.contact_id);
				} else {
					switchContactInfo(user.contact_id, true);
				}
			}
		});

		editBtn.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		
		// When the entry is the current user, calling and messaging are hidden after the earlier
		// checks, while video keeps the visibility set above.
		if (("" + mUserId).equals(user.contact_easiio_id)) {
			callBtn.setVisibility(View.GONE);
			sendMessageBtn.setVisibility(View.GONE);
		}

		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}
	
	/**
	 * Reads the phone-book row directly: column 0 is the id, 1 the name and 3 the phone flag.
	 * Email addresses are fetched now only to decide whether the email button shows; the email
	 * click fetches them again by id.
	 */
	private void showLocalContactLongClickDialog(final Cursor cursor) {
		getCustomContact(cursor);
		final String displayName = cursor.getString(1);
		
		final long peopleId = cursor.getLong(0);
		final int hasPhone = cursor.getInt(3);
		final List<EmailContact> mailList = ContactsUtils.getEmailAddresses(this, peopleId);

		final Uri personUri = ContentUris.withAppendedId(ContactsUtils.Uri_People, peopleId);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_long_click_contact_layout, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(displayName);
		builder.setContentView(v);
		final EasiioAlertDialog dialog = builder.create();
		final Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
		final Button sendMessageBtn = (Button) dialog.findViewById(R.id.button_send_message);
		final Button viewContactBtn = (Button) dialog.findViewById(R.id.button_view_contact);
		final Button sendEmailBtn = (Button) dialog.findViewById(R.id.button_send_email);
		final Button editBtn = (Button) dialog.findViewById(R.id.button_edit_contact);
		final Button deleteBtn = (Button) dialog.findViewById(R.id.button_delete_contact);
		
		sendMessageBtn.setVisibility(View.GONE);
		// A nonzero phone flag shows the call button; the numbers themselves are fetched only when
		// it is tapped.
		if (hasPhone != 0) {
			callBtn.setVisibility(View.VISIBLE);
			callBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					callContact(peopleId, displayName);
				}
			});
		} else {
			callBtn.setVisibility(View.GONE);
		}
		
		if (mailList.size() > 0) {
			sendEmailBtn.setVisibility(View.VISIBLE);
			sendEmailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					sendPersonalEmail(cursor, peopleId);
				}
			});
		} else {
			sendEmailBtn.setVisibility(View.GONE);
		}
		
		viewContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switchContactInfo(peopleId, false);
			}
		});
		
		// Edit and delete both act on the contact URI built from the people URI and the row id.
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				editContact(personUri);
			}
		});
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showDeleteDialog(personUri);
			}
		});
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}
	
	/**
	 * Looks up the contact's numbers at call time and defers to the list-based overload for the
	 * empty, single and multiple cases.
	 */
	private void callContact(long peopleId, String displayName) {
		List<TaggedContactPhoneNumber> phoneList = ContactsUtils.getPersonalContactPhoneNumbers(this, peopleId);
		callContact(phoneList, displayName);
	}
	
	/**
	 * An id of -1 means no contact; otherwise the addresses are fetched fresh and passed on.
	 */
	private boolean sendPersonalEmail(Cursor cursor, long peopleId) {
		if (peopleId == -1) {
			return false;
		}
		List<EmailContact> mailList = ContactsUtils.getEmailAddresses(this, peopleId);
		return sendPersonalEmail(mailList);
	}
	
	/**
	 * Returns false for a null or empty list. One address opens the email sender directly and
	 * several open a selector dialog; both cases return true.
	 */
	private boolean sendPersonalEmail(List<EmailContact> mailList) {
		if (mailList == null) {
			return false;
		}
		if (mailList.size() == 0) {
			return false;
		}
		if (mailList.size() == 1) {
			EmailSender.sendEmail(this, new String[] { mailList.get(0).emailAddress },null, null);
		} else {
			EmailSelectorDialog emailDialog = new EmailSelectorDialog(this, mailList);
			emailDialog.show();
		}
		return true;
	}
	
	/**
	 * Wraps the edit intent in a chooser started with EDIT_CONTACT_REQUEST; if nothing can handle
	 * it, the failure is only logged.
	 */
	private void editContact(final Uri personUri) {
		final Intent intent = new Intent(Intent.ACTION_EDIT, personUri);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.menu_editContact)), EDIT_CONTACT_REQUEST);
		} catch (ActivityNotFoundException activityException) {
			MarketLog.e(TAG, "editItem(): " + activityException.getMessage());
		}
	}

	/**
	 * Asks for confirmation before deleting. On OK the contact is deleted through the content
	 * resolver and updateQuery reloads the list into the existing adapter. An SQLiteException
	 * shows an alert instead and leaves the list as it was.
	 */
	private void showDeleteDialog(final Uri personUri) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_contact);
		builder.setMessage(R.string.delete_contact_message);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							getContentResolver().delete(personUri, null, null);
							updateQuery();
						} catch (final SQLiteException exception) {
							MarketLog.e(TAG, "Cannot delete contact: SQLite error.");
							DialogUtils.showEasiioAlertDialog(ContactListActivity.this, R.string.delete_contact_failed_title, R.string.delete_contact_failed);
						}
					}

				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		EasiioAlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}
	
	private void switchContactInfo(final long contactId, boolean isCompany) {
		// contact info type 1: company card, 2: personal
		ContactsUtils.startContactInfoActivity(this, contactId, isCompany ? 1 : 2);
	}
	
	/**
	 * Opens the group screen with the group id as a long extra; callers pass the int contact_id,
	 * which is widened.
	 */
	private void switchContactGroupInfo(long groupId) {
		final Intent intent = new Intent(this, ContactGroupInfoActivity.class);
		intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", groupId);
		startActivity(intent);
	}
	
	/**
	 * 单击后拨打电话
	 * 
	 * @param phoneList
	 *            ：拨打的电话
	 * @param displayName
	 *            :拨打电话的人的名字
	 */
	private void callContact(List<TaggedContactPhoneNumber> phoneList,
			String displayName) {
		
		// With no numbers an alert is shown, one number is dialed at once, and several open a
		// selector whose last flag is true on both company screens.
		if (phoneList == null || phoneList.isEmpty()) {
			DialogUtils.showEasiioAlertDialog(this,
					R.string.bizcard_no_phone_title,
					R.string.bizcard_no_phone_message);
			return;
		}
		if (phoneList.size() == 1) {
			TaggedContactPhoneNumber number = phoneList.get(0);
			makeRingOut(number.originalNumber, displayName);
		} else {
			new PhoneSelectorDialog(this, phoneList, displayName,
					0, mScreenType == SCREEN_TYPE_NATIVE ? false : true).show();
		}
	}

	/**
	 * 拨打电话
	 * 
	 * @param number
	 * @param displayName
	 */
	private void makeRingOut(final String number, final String displayName) {
		try {
			// Uses call type 0 here, as opposed to 1 for the dialog's video button; any Throwable,
			// errors included, is only logged.
			mRingOutAgent.call(number, displayName, 0);
		} catch (Throwable error) {
			MarketLog.e(TAG, " makeRingOut error: " + error.getMessage());
		}
	}
	
	/**
	 * Header letter for a name; an empty name gives '#'. A name starting with a Latin letter gives
	 * that letter upper-cased, so 'alice' gives 'A'. Otherwise the first character is converted to
	 * pinyin, whose first letter is used if it is Latin, else '#'; a name starting with a space
	 * also takes this path.
	 */
	protected String getTitle(String displayName) {
		String title;
		if (TextUtils.isEmpty(displayName)) {
			title = POUND_FOR_UNKNOWN;
		} else {
			Matcher matcher = mPattern.matcher(displayName);
			if (!matcher.find()) {
				//如果首字符不是以英文字母开头，则首先将其转换为拼音，再取拼音的首字符
				char[] sortKeyArray = displayName.toCharArray();
				String pinYin = PinYinUtils.getPinYin(String.valueOf(sortKeyArray[0]));
				if (TextUtils.isEmpty(pinYin)) {
					title = POUND_FOR_UNKNOWN;
				} else {
					matcher = mPattern.matcher(pinYin);
					if (matcher.find()) {
						title = pinYin.trim().substring(0, 1).toUpperCase();
					} else {
						title = POUND_FOR_UNKNOWN;
					}
				}
				
			} else {
				title = displayName.trim().substring(0, 1).toUpperCase();
			}
		}
		return title;
	}

	/**
	 * View holder stored as each row's tag by newView and read back in bindView.
	 */
	private class ContactItemView {
		 public TextView nameView;
		 public TextView contentView;
		 public ImageView photoView;
		 public ImageView statusView;
		 public TextView sectionView;
		 public ImageView coverView;
		 public ImageView favoriteView;
		 public ImageButton callButton;
	}

	/**
	 * Both actions refresh the bound rows through notifyDataSetChanged, which re-runs bindView;
	 * the friends action first reloads the friends map so favorite stars change. With no adapter
	 * yet, the query is rerun instead.
	 */
	private class CompleteUpdateCompanyUserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MarketLog.e(TAG, "Received complete sync company user notification");
			if (intent != null) {
				final String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					return;
				}
				if (action.equals("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS")) {
					if (mContactsAdapter != null) {
						mContactsAdapter.notifyDataSetChanged();
					} else {
						updateQuery();
					}
				} else if (action.equals("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS")) {
					mFriendsMap = FriendsDAO.getFriendsContactIdMap(ContactListActivity.this, mUserId);
					if (mContactsAdapter != null) {
						mContactsAdapter.notifyDataSetChanged();
					} else {
						updateQuery();
					}
				}
			}
		}
	}
}
