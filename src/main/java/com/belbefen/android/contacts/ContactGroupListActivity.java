/*
 * Shows a company's contacts as a drill-down of groups. A strip of tabs across the top records the
 * path from the root, a list header holds tiles for sub-groups, and the list below shows the
 * members of the current level. startQuery updates the tab strip, swaps in an empty adapter and
 * hands a provider query to an AsyncQueryHandler. onQueryComplete then builds the group tiles,
 * gives the cursor to ContactsAdapter and posts a message that replaces the loading view with the
 * list or with the empty text. mCurrentParentId holds the level being shown, a broadcast receiver
 * rebinds rows when contact status or friends change, and a long press opens a dialog to call,
 * message, video-call, email or view the contact.
 */
package com.belbefen.android.contacts;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.R;
import com.belbefen.android.contacts.company.CompanyBean;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.search.SearchActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.widgets.ContactGroupTopLayout;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.utils.widgets.MyGroupItemLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is group Activity
 */
public class ContactGroupListActivity extends EasiioActivity {
	private static final String TAG = "[EASIIOPBX]ContactGroupListActivity";

	/**
	 * Level ids passed to startQuery: 0 is the root, -1 holds contacts outside any group, and -2
	 * is a flat list used when the company has no groups. Any other value is a group's contact id.
	 */
	private static final int TAB_TOP = 0;
	private static final int TAB_OTHER = -1;
	private static final int TAB_NO_GROUPS = -2;

	/**
	 * Messages for mStopLoadHandler once a load ends: show the list, or show the empty text.
	 */
	private static final int QUERY_COMPLETE = 0;
	private static final int QUERY_NO_CONTACTS = 1;

	/**
	 * One token per kind of level. startEmptyQuery cancels all four before starting a load, and
	 * onQueryComplete reads the token to choose which layout to build.
	 */
	private static final int QUERY_TOKEN_TOP = 110;
	private static final int QUERY_TOKEN_NEXT = 111;
	private static final int QUERY_TOKEN_OTHER = 112;
	private static final int QUERY_TOKEN_NO_GROUPS = 113;

	/**
	 * The level now shown. startQuery returns early when asked for this same value, so it starts
	 * at -100, which matches no level id and lets the first call through.
	 */
	private long mCurrentParentId;

	/**
	 * Account id of the current user; it selects the provider Uri and is passed to every DAO call
	 * and group tile.
	 */
	private long mUserId;

	private QueryContactsHandler mQueryContactsHandler;
	private View mQueryProgressView;

	private ImageButton mContactsHomeButton;
	private PullToRefreshListView mContactListView;
	private ContactsAdapter mContactsAdapter;

	private View mEmptyView;
	private View mEmptyTextView;

	private CompleteUpdateCompanyUserReceiver mCompleteUpdateCompanyUserReceiver;
	private ImageLoader mImageLoader;
	/**
	 * Avatar keys collected while binding rows and building group tiles; onDestroy hands the list
	 * to the image loader to clear those cache entries.
	 */
	private List<String> mKeyList;
	private LinearLayout mTopTabLayout;
	private HorizontalScrollView mTopTabScrollView;
	/**
	 * Label for the root tab, set in onCreate before buildLayout creates that tab.
	 */
	private String mTopGroupName;
	private View mGroupsTitleView;
	private LinearLayout mGroupsLayout;

	private RingOutAgent mRingOutAgent;
	private NewMessageAgent mNewMessageAgent;

	/**
	 * Both read once in onCreate. mHasGroups chooses between the root level and the flat list and
	 * controls the tab strip; mHasGroupOthers adds the -1 tile at the root.
	 */
	private boolean mHasGroups;
	private boolean mHasGroupOthers;

	/**
	 * True when the company type read in onCreate equals 2. It changes the sort of the flat list
	 * and prefixes admin names in rows.
	 */
	private boolean mIsFamily;

	/**
	 * Set in onCreate and cleared by the first onResume, so the first load runs once and not again
	 * each time the activity returns to the foreground.
	 */
	private boolean isNewCreate;

	/**
	 * Looked up by a row's contact id to decide whether the favorite icon shows; only its keys are
	 * used. It is reloaded when the friends broadcast arrives.
	 */
	private Map<Long, String> mFriendsMap;

	public ContactGroupListActivity() {
		mHasGroups = false;
		mHasGroupOthers = false;
		mIsFamily = false;

		isNewCreate = false;
		mKeyList = new ArrayList<String>();
		mFriendsMap = null;
	}

	/**
	 * With no intent the activity finishes and nothing else is set up. Otherwise account and
	 * company details are read before buildLayout, because the root tab's label and the tab
	 * strip's visibility depend on them. The first query waits for onResume, and the receiver
	 * registered here is unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MarketLog.i(TAG, "onCreateView...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_layout_for_starnet);

		Intent intent = getIntent();

		if (intent == null) {
			finish();
			MarketLog.e(TAG, "intent is null, finish...");
		} else {

			mCurrentParentId = -100;

			mUserId = EasiioProviderHelper.getCurrentUserId(this);
			mIsFamily = (EasiioProviderHelper.getCompanyType(this) == 2);
			

			mHasGroups = CompanyDAO.hasCompanyGroup(this, mUserId);
			mHasGroupOthers = CompanyDAO.hasOtherContacts(this, mUserId);
			
			mFriendsMap = FriendsDAO.getFriendsContactIdMap(this, mUserId);

			// Root tab label is the org_name from the stored company JSON; the string resource is
			// used when the JSON gives no bean or the name is empty.
			String company = EasiioProviderHelper.getCompanyInfoStr(this);
			CompanyBean companyBean = CompanyUtils.getCompanyByJson(company);
			if (companyBean != null) {
				mTopGroupName = companyBean.org_name;
			}
			if (TextUtils.isEmpty(mTopGroupName)) {
				mTopGroupName = getString(R.string.title_cloud_contacts);
			}

			isNewCreate = true;
			mRingOutAgent = new RingOutAgent(this);
			mNewMessageAgent = new NewMessageAgent(this);
			mImageLoader = new ImageLoader(this, 2);
			mQueryContactsHandler = new QueryContactsHandler(this);

			buildLayout();

			mCompleteUpdateCompanyUserReceiver = new CompleteUpdateCompanyUserReceiver();
			IntentFilter contactsUpdateFilter = new IntentFilter();
			contactsUpdateFilter
				.addAction("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS");
			contactsUpdateFilter
				.addAction("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS");
			registerReceiver(mCompleteUpdateCompanyUserReceiver,
					contactsUpdateFilter);
		}

	}

	/**
	 * Status sync runs only while the activity is in the foreground; onPause turns it off. The
	 * first resume after creation loads the root level, or the -2 flat list when the company has
	 * no groups.
	 */
	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(this);

		CompanyUserStatus.enableSyncCompanyUserStatus();

		if (isNewCreate) {
			int topGroup = 0;
			if (mHasGroups) {
				topGroup = TAB_TOP;
			} else {
				topGroup = TAB_NO_GROUPS;
			}
			startQuery(topGroup, null);
			isNewCreate = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		CompanyUserStatus.disableSyncCompanyUserStatus();

		StatService.onPause(this);

	}

	/**
	 * Releases the avatar cache entries, the receiver and the adapter's cursor. Any exception from
	 * unregisterReceiver is swallowed so that the adapter is still released after it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mImageLoader != null && mKeyList != null) {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}

		try {
			unregisterReceiver(mCompleteUpdateCompanyUserReceiver);
			mCompleteUpdateCompanyUserReceiver = null;
		} catch (Exception e) {

		}

		if (mContactsAdapter != null) {
			mContactsAdapter.changeCursor(null);
			mContactsAdapter = null;
		}

	}

	/**
	 * Only a key-down Back is handled here, and below the root it climbs one level. Any other
	 * key-down returns false without reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept special keys...
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// At the root, or when the company has no groups, Back falls through to the default
			// handling; anywhere deeper it climbs one level instead of leaving.
			if (mContactsHomeButton.isSelected() || !mHasGroups) {
				return super.onKeyDown(keyCode, event);
			}
			pressBackParent();
			result = true;
			break;
		}
		default:
			break;
		}

		return result;
	}

	/**
	 * Climbs one level by clicking the second-to-last tab, whose listener reruns startQuery for
	 * that level; with only the root tab left it clicks the home button. Example: tabs [root, A,
	 * B] give a count of 3, so index 1 (A) is clicked, and startQuery then removes B.
	 */
	private void pressBackParent() {
		int groupNum = mTopTabLayout.getChildCount();
		if (groupNum <= 1) {
			mContactsHomeButton.performClick();
		} else {
			try {
				ContactGroupTopLayout mainGroup = (ContactGroupTopLayout) mTopTabLayout
						.getChildAt(groupNum - 2);
				mainGroup.performClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wires the title buttons, creates the fixed root tab at index 0 with id 0, and sets up the
	 * list. The inflated head view holds the sub-group title and the tile container, and it is
	 * added as a list header so the tiles scroll with the members. Pull-to-refresh is disabled, so
	 * the widget serves only as a list. The progress view stays visible until the first load
	 * completes.
	 */
	private void buildLayout() {
		findViewById(R.id.button_back).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactGroupListActivity.this.finish();
					}
				});

		findViewById(R.id.button_search).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ContactGroupListActivity.this, SearchActivity.class);
						startActivity(intent);
					}
				});
		
		mTopTabScrollView = (HorizontalScrollView)findViewById(R.id.top_tab_scroll_view);
		
		mTopTabLayout = (LinearLayout)findViewById(R.id.top_tab_scroll_layout);
		
		ContactGroupTopLayout topGroup = new ContactGroupTopLayout(this,
				mUserId,
				0,
				mTopGroupName,
				true);
		topGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startQuery(0, null);
			}
		});
		mTopTabLayout.addView(topGroup);
		mTopTabLayout.invalidate();
		
		// With no groups only the flat list is ever shown, so the tab strip is hidden entirely.
		if (mHasGroups) {
			findViewById(R.id.top_tab_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.top_tab_layout).setVisibility(View.GONE);
		}
		
		mContactsHomeButton = (ImageButton) findViewById(R.id.button_contacts_home);
		mContactsHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQuery(0, null);
			}
		});

		mEmptyView = findViewById(R.id.empty_layout);
		mEmptyTextView = findViewById(R.id.empty_textview);
		mQueryProgressView = findViewById(R.id.query_proLoading);

		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyTextView.setVisibility(View.GONE);
		mQueryProgressView.setVisibility(View.VISIBLE);

		View headView = LayoutInflater.from(this).inflate(
				R.layout.contact_list_head_layout, null);

		mGroupsTitleView = headView.findViewById(R.id.groups_title_view);

		mGroupsLayout = (LinearLayout) headView.findViewById(R.id.groups_layout);

		mContactListView = (PullToRefreshListView) findViewById(R.id.contacts_result_listview);
		mContactListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mContactListView.getRefreshableView().addHeaderView(headView);

		mContactListView.getRefreshableView().setOnItemClickListener(
				mOnItemClickListener);
		mContactListView.getRefreshableView().setOnItemLongClickListener(
				onItemLongClickListener);
	}

	/**
	 * Switches the level on screen. It adjusts the tab strip, replaces the adapter with an empty
	 * one, shows the progress view and starts the load. A request for the level already shown does
	 * nothing, so clicking the selected tab is harmless. The tab strip is updated for one of three
	 * cases: the root, the -1 level, or a group id.
	 */
	private void startQuery(final long parentId, final String name) {
		if (mCurrentParentId == parentId) {
			return;
		}

		if (parentId == 0) {

			// Root: the strip is cut back to the root tab alone, which is selected. The home
			// button is marked selected, and onKeyDown reads that as being at the root.
			mContactsHomeButton.setSelected(true);
			int groupNum = mTopTabLayout.getChildCount();
			mTopTabLayout.removeViews(1, groupNum - 1);

			try {
				ContactGroupTopLayout mainGroup = (ContactGroupTopLayout) mTopTabLayout
						.getChildAt(0);
				mainGroup.updateSelected(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (parentId == TAB_OTHER) {
			// others

			mContactsHomeButton.setSelected(false);
			// The -1 level hangs only off the root, so every tab after the root is removed before
			// its tab is appended. The loop below clears selection on every tab before that new
			// last one.
			int groupNum = mTopTabLayout.getChildCount();
			if (groupNum > 1) {
				mTopTabLayout.removeViews(1, groupNum - 1);
			}
			String groupName = getString(R.string.group_others);
			ContactGroupTopLayout subGroup = new ContactGroupTopLayout(this,
				mUserId,
				parentId,
				groupName,
				true);
			subGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startQuery(parentId, name);
				}
			});
			mTopTabLayout.addView(subGroup);

			mTopTabLayout.invalidate();
			groupNum = mTopTabLayout.getChildCount();

			// reset other all selected
			for (int i = 0; i < groupNum - 1; i++) {
				try {
					ContactGroupTopLayout reset = (ContactGroupTopLayout) mTopTabLayout
							.getChildAt(i);
					reset.updateSelected(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mContactsHomeButton.setSelected(false);
			// A group id already in the strip means the user went back to an ancestor: that tab is
			// selected and every tab after it is removed. Example: strip [root, A, B, C] and a
			// request for A at index 1 gives removeViews(2, 4 - 1 - 1 = 2), which drops B and C.
			// Otherwise a new tab for this group is appended and the earlier tabs are deselected.
			boolean hasParent = false;
			int parentIndex = 0;
			// Find Parent ID
			int groupNum = mTopTabLayout.getChildCount();
			// The search runs only when the strip holds more than the root tab. The root's id is
			// 0, and this branch never receives 0.
			if (groupNum > 1) {
				for (int i = 0; i < groupNum; i++) {
					try {
						ContactGroupTopLayout subGroup = (ContactGroupTopLayout) mTopTabLayout
								.getChildAt(i);
						subGroup.updateSelected(false);
						long groupId = subGroup.getGroupId();
						if (groupId == parentId) {
							hasParent = true;
							parentIndex = i;
							subGroup.updateSelected(true);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (hasParent) {
				mTopTabLayout.removeViews(parentIndex + 1, groupNum
						- parentIndex - 1);
				mTopTabLayout.invalidate();
			} else {
				// add top layout
				ContactGroupTopLayout subGroup = new ContactGroupTopLayout(this,
						mUserId,
						parentId,
						name,
						true);
				subGroup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startQuery(parentId, name);
					}
				});
				mTopTabLayout.addView(subGroup);
				mTopTabLayout.invalidate();
				groupNum = mTopTabLayout.getChildCount();
				for (int i = 0; i < groupNum - 1; i++) {
					try {
						ContactGroupTopLayout reset = (ContactGroupTopLayout) mTopTabLayout
								.getChildAt(i);
						reset.updateSelected(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Posted so the scroll runs after the pending layout of the changed strip, which lets it
		// reach the newest tab.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				mTopTabScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
		

		// The old cursor is released and an empty adapter set before the query starts, so the
		// previous level's rows disappear while the new level loads. onQueryComplete later gives
		// this adapter its cursor.
		mCurrentParentId = parentId;
		if (mContactsAdapter != null) {
			mContactsAdapter.changeCursor(null);
			mContactsAdapter = null;
		}
		mContactsAdapter = new ContactsAdapter(this);

		mContactListView.setAdapter(mContactsAdapter);

		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyTextView.setVisibility(View.GONE);
		mQueryProgressView.setVisibility(View.VISIBLE);

		startEmptyQuery(parentId);

	}

	/**
	 * Reloads the current level without touching the tab strip or the adapter; the receiver uses
	 * it when no adapter exists.
	 */
	private void updateQuery() {
		startEmptyQuery(mCurrentParentId);
	}

	/**
	 * Builds the provider query for a level. Every case reads the same table Uri and projection
	 * and differs only in selection and token. Rows are ordered by contact weight, except the flat
	 * list for a family company, which orders by manager level.
	 */
	private void startEmptyQuery(final long parentId) {
		String sortkey = "Company_Contact_Weight ASC";
		int queryToken = QUERY_TOKEN_TOP;
		Uri uri = null;
		String[] projection = null;
		String section = null;
		// Root: only rows of contact type 1, which bindView labels as groups, whose parent id is
		// 0.
		if (parentId == 0) {
			queryToken = QUERY_TOKEN_TOP;
			uri = UriHelper.getUri("company_contact_tab",
					mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			section = "Company_Contact_Type = '1' AND Company_Parent_ID = '"
					+ parentId + "'";
		} else if (parentId == TAB_OTHER) {
			queryToken = QUERY_TOKEN_OTHER;
			// others
			uri = UriHelper.getUri("company_contact_tab",
					mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			section = "Company_Contact_Type IN (0, 2) AND Company_Contact_Group_ID = '-1'";
		} else if (parentId == TAB_NO_GROUPS) {
			// No groups: the selection is null, so every row of the table is listed.
			queryToken = QUERY_TOKEN_NO_GROUPS;
			// no any groups
			uri = UriHelper.getUri("company_contact_tab",
					mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			section = null;
			if (mIsFamily) {
				sortkey = "Company_Manager_Level ASC";
			}
		} else {
			// Inside a group: rows of types 0 and 2 whose group id is this level. Sub-groups are
			// not in this result; initNextGroups fetches them in onQueryComplete.
			queryToken = QUERY_TOKEN_NEXT;
			uri = UriHelper.getUri("company_contact_tab",
					mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			section = "Company_Contact_Type IN (0, 2) AND Company_Contact_Group_ID = '"
					+ parentId + "'";
		}

		if (uri != null && projection != null) {
			if (mQueryContactsHandler == null)
				mQueryContactsHandler = new QueryContactsHandler(this);

			// All tokens are cancelled, not just this one, so a pending load for a level the user
			// has left does not fill the new level's list.
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN_TOP);
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN_NEXT);
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN_OTHER);
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN_NO_GROUPS);
			mQueryContactsHandler.startQuery(queryToken, null, uri, projection,
					section, null, sortkey);
		}
	}

	/**
	 * For either action, rows are redrawn through notifyDataSetChanged, which rebinds them with
	 * current status and the friends map; a friends update reloads the map first. When no adapter
	 * exists, the current level is queried again instead.
	 */
	private class CompleteUpdateCompanyUserReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent paramIntent) {
			MarketLog.e(TAG, "Received complete sync company user notification");
			if (paramIntent != null) {
				String action = paramIntent.getAction();
				if (!TextUtils.isEmpty(action)) {

					if (action
							.equals("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS")) {

						if (mContactsAdapter != null) {
							mContactsAdapter.notifyDataSetChanged();
						} else {
							updateQuery();
						}
						
					} else if (action.equals("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS")) {
						mFriendsMap = FriendsDAO.getFriendsContactIdMap(ContactGroupListActivity.this, mUserId);
						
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

	/**
	 * Callbacks run on the thread that created this handler, the main thread here, so
	 * onQueryComplete changes views directly.
	 */
	private final class QueryContactsHandler extends AsyncQueryHandler {

		public QueryContactsHandler(Context values) {
			super(values.getContentResolver());
		}

		/**
		 * Old group tiles are cleared first. The root token builds tiles from the cursor and
		 * closes it. The other tokens give the cursor to the adapter, and the group token also
		 * adds sub-group tiles from the DAO. Those tiles count as content, so a group with
		 * sub-groups but no direct members still hides the empty text. When the activity is
		 * finishing or the result is empty, the cursor is closed instead of being given to the
		 * adapter.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			mGroupsLayout.removeAllViews();
			mGroupsLayout.setVisibility(View.GONE);
			mGroupsTitleView.setVisibility(View.GONE);

			boolean hasGroups = false;
			if (token == QUERY_TOKEN_TOP) {				
				
				initTopGroups(cursor);
			} else {
				if (token == QUERY_TOKEN_NEXT) {
					hasGroups = initNextGroups();
				}
				// moveToFirst fails on an empty result, and the else branch then picks the empty
				// text or the list from hasGroups alone.
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					
					if (!isFinishing()) {
						if (cursor.getCount() <= 0 && !hasGroups) {
							mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
						} else {
							mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
						}
						
						// Created again if the field was cleared, so that changeCursor has an
						// adapter to take the cursor.
						if (mContactsAdapter == null) {
							mContactsAdapter = new ContactsAdapter(ContactGroupListActivity.this);
						}
						mContactsAdapter.changeCursor(cursor);
					} else {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				} else {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (!hasGroups) {
						mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
					} else {
						mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
					}
				}
			}
		}
		
		/**
		 * Adds a tile for each child group of mCurrentParentId; a tap on one calls startQuery with
		 * that group's id and name. The section title shows when at least one tile was added, and
		 * the return value reports that. The DAO returns its list directly, so the read runs on
		 * this callback's thread.
		 */
		private boolean initNextGroups() {
			List<CompanyUser> groups = CompanyDAO
					.getCompanyGroupListByParentId(ContactGroupListActivity.this,
							mUserId, mCurrentParentId);
			
			boolean hasGroups = false;
			
			if (groups != null && groups.size() > 0) {
				hasGroups = true;
				for (final CompanyUser group : groups) {
					MyGroupItemLayout subLayout = new MyGroupItemLayout(
							ContactGroupListActivity.this,
							mUserId,
							group.contact_id,
							mImageLoader,
							mKeyList);
					mGroupsLayout.addView(subLayout);
					subLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ContactGroupListActivity.this.startQuery(group.contact_id,
											group.display_name);
								}
							});
				}
				mGroupsLayout.invalidate();
			}
			
			// has groups
			if (hasGroups) {
				mGroupsLayout.setVisibility(View.VISIBLE);
				mGroupsTitleView.setVisibility(View.VISIBLE);
			} else {
				mGroupsLayout.setVisibility(View.GONE);
				mGroupsTitleView.setVisibility(View.GONE);
			}
			return hasGroups;
		}
		
		/**
		 * Builds one tile per root group row, taking the id from column 2 and the name from column
		 * 6. It then appends a tile for the -1 level when contacts outside groups exist. The
		 * cursor is closed here and never reaches the adapter, so at the root only tiles are
		 * shown. This method sends the completion message itself and chooses the empty text when
		 * there are neither group rows nor ungrouped contacts.
		 */
		private void initTopGroups(Cursor cursor) {
			boolean hasGroups = false;
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					hasGroups = true;
					while (!cursor.isAfterLast()) {
						final long groupId = cursor.getLong(2);
						final String groupName = cursor.getString(6);
						MyGroupItemLayout subLayout = new MyGroupItemLayout(
								ContactGroupListActivity.this,
								mUserId,
								groupId,
								mImageLoader,
								mKeyList);
						mGroupsLayout.addView(subLayout);

						subLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										ContactGroupListActivity.this.startQuery(groupId, groupName);

									}
								});

						cursor.moveToNext();
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// This tile calls startQuery(-1), which adds the tab for the -1 level.
			if (mHasGroupOthers) {
				hasGroups = true;
				// null group
				MyGroupItemLayout subLayout = new MyGroupItemLayout(
						ContactGroupListActivity.this,
						mUserId,
						-1,
						mImageLoader,
						mKeyList);
				mGroupsLayout.addView(subLayout);

				subLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContactGroupListActivity.this.startQuery(-1, null);
					}
				});

			}

			mGroupsLayout.invalidate();

			// has groups
			if (hasGroups) {
				mGroupsLayout.setVisibility(View.VISIBLE);
				mGroupsTitleView.setVisibility(View.VISIBLE);

				mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
			} else {
				mGroupsLayout.setVisibility(View.GONE);
				mGroupsTitleView.setVisibility(View.GONE);

				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			}
		}
	}

	/**
	 * Swaps the loading views. QUERY_COMPLETE hides the whole empty area; QUERY_NO_CONTACTS keeps
	 * the area and shows its text. Both hide the progress view. It is created with the activity,
	 * so messages are handled on the main thread.
	 */
	private Handler mStopLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case QUERY_COMPLETE:
				mEmptyView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);

				break;
			case QUERY_NO_CONTACTS:
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyTextView.setVisibility(View.VISIBLE);
				mQueryProgressView.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Maps the cursor's current row to a ContactShowInfo using fixed column positions: 0 row id, 1
	 * type, 2 contact id, 5 user id, 6 name, 9 avatar, 13 sort key, 14 ext, and 17 admin flag,
	 * where 1 means admin. Any exception while reading returns null, and callers then skip the
	 * row.
	 */
	private ContactShowInfo getCustomContact(Cursor cursor) {
		ContactShowInfo contactShow = null;
		if (cursor != null && !cursor.isClosed()) {
			try {
				contactShow = new ContactShowInfo();
				contactShow.id = cursor.getLong(0);
				contactShow.contact_id = cursor.getInt(2);
				contactShow.contact_type = cursor.getInt(1);
				contactShow.display_name = cursor.getString(6);
				contactShow.avatar = cursor.getString(9);
				contactShow.user_id = cursor.getString(5);
				contactShow.sort_key = cursor.getString(13);
				contactShow.ext = cursor.getString(14);

				contactShow.is_favorite = mFriendsMap.containsKey(contactShow.contact_id);
				
				contactShow.is_admin = (cursor.getInt(17) == 1);
			} catch (Exception e) {
				contactShow = null;
			}
		}
		return contactShow;
	}

	/**
	 * Starts with no cursor; onQueryComplete supplies one through changeCursor, which closes the
	 * cursor it replaces.
	 */
	protected class ContactsAdapter extends ResourceCursorAdapter {
		public ContactsAdapter(Context context) {
			super(context, R.layout.contact_list_item_layout, null);
		}

		/**
		 * Stores the row's child views in a ContactItemView tag so that bindView does not search
		 * the layout on every bind.
		 */
		@Override
		public View newView(Context context, Cursor paramCursor,
				ViewGroup paramViewGroup) {
			View view = super.newView(context, paramCursor, paramViewGroup);

			ContactItemView cache = new ContactItemView();
			cache.sectionView = (TextView) view
					.findViewById(R.id.first_alpha_text);
			cache.photoView = (ImageView) view.findViewById(R.id.photo_img);
			cache.statusView = (ImageView) view.findViewById(R.id.status_img);
			cache.nameView = (TextView) view
					.findViewById(R.id.display_name_view);
			cache.contentView = (TextView) view
					.findViewById(R.id.content_view);
			cache.coverView = (ImageView) view
					.findViewById(R.id.cover_photo_img);
			cache.favoriteView = (ImageView) view.findViewById(R.id.favorite_view);
			view.setTag(cache);
			return view;
		}

		/**
		 * Row views are recycled, so the section, favorite and cover views are hidden first and
		 * shown again only when this row needs them. Type 1 rows show a group label and no status,
		 * type 2 rows a device label and a fixed icon, and other types their presence text.
		 * Example: a type 0 contact whose status fails isCompanyOnline gets the cover overlay.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			final ContactItemView cache = (ContactItemView) view.getTag();
			final ContactShowInfo contactShow = getCustomContact(cursor);

			if (contactShow != null) {
				cache.sectionView.setVisibility(View.GONE);
				cache.favoriteView.setVisibility(View.GONE);
				cache.coverView.setVisibility(View.GONE);
				
				if (mIsFamily && contactShow.is_admin) {
					StringBuilder name = new StringBuilder();
					name.append(context.getString(R.string.family_admin)).append(contactShow.display_name);
					cache.nameView.setText(name.toString());
				} else {
					cache.nameView.setText(contactShow.display_name);
				}


				cache.contentView.setVisibility(View.VISIBLE);
				cache.statusView.setVisibility(View.VISIBLE);
				// Status is looked up by the row's user id on every bind, and the receiver's
				// notifyDataSetChanged reruns this code to show changes.
				int status = CompanyUserStatus
						.getCompanyUserStatusByEasiioId(contactShow.user_id);
				if (contactShow.contact_type == 1) {
					cache.contentView.setText(R.string.group);
					cache.statusView.setVisibility(View.GONE);
				} else if (contactShow.contact_type == 2) {
					cache.contentView.setText(R.string.device);
					cache.statusView.setVisibility(View.GONE);
				} else {
					cache.contentView
							.setText(CompanyUtils
									.getCompanyContactStatusStrRes(status));
				}

				cache.statusView
						.setImageResource(CompanyUtils
								.getCompanyContactStatusImgRes(status));
				if (contactShow.contact_type == 0) {
					if (!CompanyUtils.isCompanyOnline(status)) {
						cache.coverView.setVisibility(View.VISIBLE);
					}
				}

				cache.favoriteView.setVisibility(contactShow.is_favorite ? View.VISIBLE : View.GONE);
				
				// Avatar keys are added to mKeyList so that onDestroy can clear them; group
				// avatars go through the overload whose first argument is true.
				if (contactShow.contact_type == 1) {
					mImageLoader.displayImage(true,
							contactShow.avatar,
							cache.photoView);
					mKeyList.add(contactShow.avatar);
				} else if (contactShow.contact_type == 2) {
					cache.photoView.setImageResource(R.drawable.icon_company_devices);
				} else {
					mImageLoader.displayImage(contactShow.avatar,
							cache.photoView);
					mKeyList.add(contactShow.avatar);
				}
			}
		}

	}

	/**
	 * Holder for a row's child views, stored as the row view's tag.
	 */
	private class ContactItemView {
		public TextView nameView;
		public TextView contentView;
		public ImageView photoView;
		public ImageView statusView;
		public TextView sectionView;
		public ImageView coverView;
		public ImageView favoriteView;
	}

	/**
	 * A group row opens as a new level, and any other row opens its detail screen. The list
	 * position also counts header rows placed before the adapter's items, so two is subtracted to
	 * reach the cursor row.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Cursor cursor = (Cursor) mContactsAdapter
						.getItem(position - 2);
				
				ContactShowInfo contact = getCustomContact(cursor);
				if (contact != null) {
					// groups open their members, other contacts open their details
					if (contact.contact_type == 1) {
						startQuery(contact.contact_id, contact.display_name);
					} else {
						switchCompanyContactInfo(contact.contact_id);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Always returns true, which consumes the long press so no item click follows; the dialog
	 * opens only when a row cursor is returned.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mContactsAdapter == null) {
				MarketLog.e(TAG, "onItemLongClickListener mContactsAdapter = null");
			} else {
				try {
					Cursor cursor = (Cursor) mContactsAdapter.getItem(position - 2);
					if (cursor != null) {
						showCompanyContactLongClickDialog(cursor);
					}
				} catch (Exception e) {
					
				}				
			}
			return true;
		}
	};
	
	/**
	 * Loads the full record for the pressed row's contact id. For rows other than type 1, it
	 * splits the info entries into phone numbers (type 0, with empty numbers dropped) and emails
	 * (type 1). Message and video need the contact's own account id, call needs a number, and
	 * email needs an address. View always gets a listener but keeps the layout's visibility, while
	 * edit and delete are always hidden.
	 */
	private void showCompanyContactLongClickDialog(final Cursor cursor) {
		int contactId = cursor.getInt(2);
		final CompanyUser user = CompanyDAO
				.getCompanyUserByContactId(this, mUserId, String
						.valueOf(contactId), true);
		if (user != null) {
			if (user.contact_type != 1) {
				final List<EmailContact> emailList = new ArrayList<EmailContact>();
				final List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
				if (user.contact_info_list != null && user.contact_info_list.size() > 0) {
					for (CompanyUserInfo info : user.contact_info_list) {
						if (info.contact_type == 0) {
							TaggedContactPhoneNumber tagPhone = new TaggedContactPhoneNumber();
							tagPhone.displayName = user.display_name;
							tagPhone.originalNumber = info.content;
							tagPhone.numberTag = info.label;

							if (!TextUtils.isEmpty(tagPhone.originalNumber)) {
								phoneList.add(tagPhone);
							}
						} else if (info.contact_type == 1) {
							EmailContact email = new EmailContact();
							email.displayName = user.display_name;
							email.emailAddress = info.content;
							email.emailTag = info.label;
							
							emailList.add(email);
						}
					}
				}
				

				
				View v = LayoutInflater
						.from(this)
						.inflate(
								R.layout.dialog_long_click_contact_layout,
								null);
				EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(
						this);
				builder.setIcon(R.drawable.icon_dialog_title_for_menu);

				builder.setTitle(user.display_name);
				builder.setContentView(v);

				final EasiioAlertDialog dialog = builder.create();

				Button callBtn = (Button) dialog
						.findViewById(R.id.button_call_contact);
				Button sendMessageBtn = (Button) dialog
						.findViewById(R.id.button_send_message);

				Button viewContactBtn = (Button) dialog
						.findViewById(R.id.button_view_contact);

				Button sendEmailBtn = (Button) dialog
						.findViewById(R.id.button_send_email);

				Button editBtn = (Button) dialog
						.findViewById(R.id.button_edit_contact);

				Button deleteBtn = (Button) dialog
						.findViewById(R.id.button_delete_contact);
				
				Button videoBtn = (Button) dialog
						.findViewById(R.id.button_video_contact);
				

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
							mRingOutAgent.call(user.contact_easiio_id, user.display_name, 
									1);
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

				if (emailList.size() > 0) {
					sendEmailBtn.setVisibility(View.VISIBLE);
					sendEmailBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							sendPersonalEmail(emailList);
						}
					});
				} else {
					sendEmailBtn.setVisibility(View.GONE);
				}

				viewContactBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						switchCompanyContactInfo(user.contact_id);
					}
				});
				editBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);

				// When the contact is the current user, call and message are hidden; the video
				// button keeps the visibility set above.
				if ((mUserId+"").equals(user.contact_easiio_id)) {
					callBtn.setVisibility(View.GONE);
					sendMessageBtn.setVisibility(View.GONE);
				}
				
				dialog.show();
				DialogUtils.setDialogWidth(this, dialog);
			}
		}
	}
	
	/**
	 * A single address opens the mail composer directly, and several open a chooser dialog.
	 * Returns false only for a null or empty list.
	 */
	private boolean sendPersonalEmail(List<EmailContact> personalEmail) {
		if (personalEmail == null) {
			return false;
		}

		if (personalEmail.size() == 0) {
			return false;
		} else if (personalEmail.size() == 1) {
			EmailSender.sendEmail(ContactGroupListActivity.this, new String[] {
					personalEmail.get(0).emailAddress }, null, null);
		} else {
			EmailSelectorDialog dialog = new EmailSelectorDialog(
					ContactGroupListActivity.this, personalEmail);
			dialog.show();
		}
		return true;
	}

	/**
	 * Shared by row clicks and the dialog's view button; the trailing 1 is passed to the launcher
	 * unchanged.
	 */
	private void switchCompanyContactInfo(long contactId) {
		ContactsUtils.startContactInfoActivity(this, contactId, 1);
	}
	
	/**
	 * No numbers shows an alert, one number is dialled at once, and several open a selector.
	 */
	private void callContact(List<TaggedContactPhoneNumber> phoneList, String displayName) {
		if (phoneList == null || phoneList.isEmpty()) {
			DialogUtils.showEasiioAlertDialog(this, R.string.bizcard_no_phone_title,
					R.string.bizcard_no_phone_message);
		} else if (phoneList.size() == 1) {
			TaggedContactPhoneNumber taggedNumber = phoneList.get(0);
			makeRingOut(taggedNumber.originalNumber, displayName);
		} else if (phoneList.size() > 1) {
			PhoneSelectorDialog dialog = new PhoneSelectorDialog(this,
					phoneList, displayName, 0, true);
			dialog.show();
		}
	}

	/**
	 * Any Throwable from the call agent is logged and dropped, so a failed dial does not reach the
	 * calling click handler.
	 */
	private void makeRingOut(String phoneNumber, String displayName) {
		try {
			mRingOutAgent.call(phoneNumber, displayName, 0);
		} catch (Throwable error) {
			MarketLog.e(TAG, " makeRingOut error: " + error.getMessage());
		}
	}

}
