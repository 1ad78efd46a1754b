/*
 * Lets the user pick contacts from one of three sources: the company directory, the device's phone
 * contacts, or the friends table. The pick either returns at once as a single value or builds up a
 * checked multi-selection that goes back through an Intent result. onCreate reads the select type
 * and any preselected members from the Intent, then builds the layout. The first onResume starts
 * an AsyncQueryHandler query, and its onQueryComplete builds the AlphabetIndexer and hands the
 * cursor to the adapter. Search text instead goes through the adapter's filter, whose background
 * query posts load states to mStopLoadHandler. Four selection lists are shared by bindView, the
 * checkbox listeners, the row click listener and the done button.
 */
package com.belbefen.android.conference;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsProjection;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsProjection;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.utils.widgets.ContactAlphaView;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.voip.VoipUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Implements OnAlphaChanged so that taps and drags on the side letter bar scroll the list to the
 * matching section.
 */
public class ConferenceContactSelectorActivity extends EasiioActivity implements
		ContactAlphaView.OnAlphaChangedListener {
	private static final String TAG = "[EASIIO]ConferenceContactSelectorActivity";

	/**
	 * Result code passed to setResult on all three return paths: the done button, a single-select
	 * row tap, and the dial pad dialog.
	 */
	public static final int RESULT_CODE_SELECT_CONTACT = 0xC8;

	/**
	 * Values of the select-type extra. With type 0 the checkboxes and the done button are hidden,
	 * and the first row tap returns. Types 1–3 show checkboxes and the done button, and type 3
	 * returns strings instead of ConferenceMember items. If the Intent is null, the field keeps
	 * its default of 0, which is single select.
	 */
	public static final int TYPE_SELECT_SINGLE_NUMBER = 0;
	public static final int TYPE_SELECT_FOR_CONFERENCE = 1;
	public static final int TYPE_SELECT_FOR_GROUP_CHAT = 2;
	public static final int TYPE_SELECT_FOR_NUMBER_LIST = 3;

	/**
	 * Default sort order, used for device phone contacts. The company and friends sources replace
	 * it with their own sort-key columns.
	 */
	private static final String SORT_KEY_ORDER = "sort_key COLLATE LOCALIZED ASC";

	/**
	 * Section alphabet for AlphabetIndexer, where section i is charAt(i). "#" is section 0, "A" is
	 * section 1, and section 3 maps to 'C'.
	 */
	private static final String ALPHABET_INDEXS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * The ^ anchor makes find() test only the first character, so "Zhang" matches but "3D" does
	 * not.
	 */
	private static final String FIRST_ENGLISH_LETTER_PATTERN = "^[A-Za-z]";
	private static final Pattern mPattern = Pattern
			.compile(FIRST_ENGLISH_LETTER_PATTERN);

	private ContactAlphaView mContactAlphaView;

	// show the first letter of first visible item
	private TextView mFirstAlphabetView;

	/**
	 * Starts at -1 so that the first onScroll call always refreshes the header letter.
	 */
	private int mLastFirstVisibleItem = -1;

	// 拼音中以#开头
	private static final String POUND_FOR_UNKNOWN = "#";

	private EditText mSearchEditView;

	private ListView mContactListView;
	private static final int QUERY_TOKEN = 800;

	private static final int QUERY_COMPLETE = 0;
	private static final int QUERY_NO_CONTACTS = 1;
	private static final int QUERY_NO_RESULTS = 2;

	// 保存所有的mKeyList的值
	private List<String> mKeyList = new ArrayList<String>();;

	private ContactsAdapter mContactsAdapter;
	private AlphabetIndexer mAlphabetIndexer;

	/**
	 * The large-letter overlay shown while the index bar is used; overlayThread hides it again
	 * after a delay.
	 */
	private OverlayThread overlayThread;
	private TextView mOverlayView;
	private Handler mOverlayHandler = new Handler();
	private WindowManager windowManager;

	private TextView mTitleView;
	private ImageButton mBackButton;
	private ImageButton mDoneButton;

	private View mEmptyView;
	private View mQueryProgressView;
	private TextView mEmptyTextView;

	private ImageButton mClearButton;

	/**
	 * Picks the data source. It drives the URI and projection in the queries, the column positions
	 * in getCustomContact and the sort-key index in onQueryComplete, so all of these must agree
	 * for each value.
	 */
	private int mScreenType;
	private long mUserId;

	public static final int SCREEN_TYPE_COMPANY = 1;
	public static final int SCREEN_TYPE_LOCAL = 2;

	/**
	 * Ensures the initial query runs only on the first onResume after onCreate; later resumes keep
	 * the existing list.
	 */
	private boolean isNewCreate = false;

	private QueryContactsHandler mQueryContactsHandler;

	private ImageLoader mImageLoader;

	private PopupWindow mPopupWindow;
	private Button mSelectLocalButton;
	private Button mSelectCompanyButton;
	private Button mSelectEasiioFriendButton;

	private int mTitleTextRes = R.string.main_tab_conference_select_contact;
	private int mSelectType;

	// 存储所有已经选中的会议成员
	private List<Long> mSelectCompanyMemberList;
	/**
	 * The three Long lists hold contact ids per source. mSelectNumberList holds strings: user_id
	 * on the company and friends screens, and the phone number with spaces removed on the local
	 * screen.
	 */
	private List<Long> mSelectNativeMemberList;
	private ArrayList<String> mSelectNumberList;
	private List<Long> mSelectEasiioFriendsList;

	/**
	 * When true, the friends tab replaces the company tab and becomes the default screen.
	 */
	private boolean mIsFreeOrg = false;

	public static final int SCREEN_TYPE_EASIIO_FRIENDS = 3;

	/**
	 * Runs on the main thread, so the filter's background query can change views by posting one of
	 * the three codes. COMPLETE hides the whole empty layout, while NO_CONTACTS and NO_RESULTS
	 * differ only in the text shown.
	 */
	private Handler mStopLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_COMPLETE:
				mEmptyView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
				break;
			case QUERY_NO_CONTACTS:
				mEmptyView.setVisibility(View.VISIBLE);
				mQueryProgressView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.VISIBLE);
				mEmptyTextView.setText(R.string.no_contacts);
				break;
			case QUERY_NO_RESULTS:
				mEmptyView.setVisibility(View.VISIBLE);
				mQueryProgressView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.VISIBLE);
				mEmptyTextView.setText(R.string.no_results_found);
				break;
			default:
				break;
			}
		}
	};

	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence start, int before, int count,
				int after) {
		}

		@Override
		public void beforeTextChanged(CharSequence start, int count, int after,
				int unused) {
		}

		// Empty text restores the index bar and reloads the full list. Any other text nulls the
		// indexer and hides the bar, and with the indexer null onScroll skips header updates and
		// letter jumps fail inside their try blocks.
		@Override
		public void afterTextChanged(Editable edit) {
			String search_text = edit.toString();
			if (TextUtils.isEmpty(search_text)) {
				mContactAlphaView.setVisibility(View.VISIBLE);
				mFirstAlphabetView.setVisibility(View.VISIBLE);
				startEmptyQuery();
			} else {
				mAlphabetIndexer = null;
				mContactAlphaView.setVisibility(View.GONE);
				mFirstAlphabetView.setVisibility(View.GONE);
				startSearchQuery(search_text);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conference_select_contacts_layout);
		mSelectEasiioFriendsList = new ArrayList<Long>();
		mSelectCompanyMemberList = new ArrayList<Long>();
		mSelectNativeMemberList = new ArrayList<Long>();
		mSelectNumberList = new ArrayList<String>();
		// A missing type extra (-1) finishes the activity and returns before buildLayout runs. A
		// missing Intent falls through with single select.
		Intent intent = getIntent();
		if (intent != null) {
			mTitleTextRes = intent
					.getIntExtra(
							"com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TITLE",
							mTitleTextRes);
			mSelectType = intent
					.getIntExtra(
							"com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE",
							-1);
			MarketLog.w(TAG, "Selecttype  = " + mSelectType);
			if (mSelectType == -1) {
				finish();
				return;
			} else if (mSelectType != TYPE_SELECT_SINGLE_NUMBER) {
				if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
					ArrayList<String> list = intent
							.getStringArrayListExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST");
					if (list != null && list.size() > 0) {
						mSelectNumberList = new ArrayList<String>(list);
					}
				} else {
					// Preselected members are sorted into lists by contact_type: 0 to company, 1
					// to native, 3 to friends. Other types are dropped. The done button writes the
					// same codes back, so a selection survives a round trip.
					ArrayList<ConferenceMember> list = intent
							.getParcelableArrayListExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST");
					if (list != null && list.size() > 0) {
						for (ConferenceMember item : list) {
							if (item.contact_type == 0) {
								mSelectCompanyMemberList.add(item.contact_id);
							} else if (item.contact_type == 1) {
								mSelectNativeMemberList.add(item.contact_id);
							} else if (item.contact_type == 3) {
								// 这里可以保存easiio好友的值
								mSelectEasiioFriendsList.add(item.contact_id);
							}
						}
					}
				}
			}
		}

		// Provisional only, because buildLayout overwrites it from mIsFreeOrg. mIsFreeOrg must
		// therefore be read before buildLayout, and mUserId before the first query.
		mScreenType = SCREEN_TYPE_COMPANY;
		mIsFreeOrg = EasiioProviderHelper.isFreeOrgMember(this);
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		buildLayout();
		isNewCreate = true;
		initPopupWindow();
		overlayThread = new OverlayThread();
		// Created after the layout is built; startEmptyQuery also recreates it if it is null.
		mQueryContactsHandler = new QueryContactsHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// A fresh overlay is added on every resume and removed in onPause. The empty catch there
		// swallows the failure when the view is not attached.
		initOverlay();
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		// The first resume after onCreate syncs the tab buttons and loads the list, then clears
		// the flag.
		if (isNewCreate) {
			updateSelectScreenButton();
			startQuery();
			isNewCreate = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		try {
			windowManager.removeView(mOverlayView);
		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.keep_position,
				R.anim.slide_out_bottom);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adapter's cursor. The catch also absorbs the case where onCreate finished
		// early and no adapter was ever created.
		try {
			Cursor cursor = mContactsAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		if (mImageLoader != null && mKeyList != null) {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}
		leakCleanUpRootView();
	}

	private void buildLayout() {
		mTitleView = (TextView) findViewById(R.id.title_text_view);
		mBackButton = (ImageButton) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mDoneButton = (ImageButton) findViewById(R.id.button_done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For the number-list type the result is the string list. Otherwise the ids are
				// rebuilt as ConferenceMember items in company, native, friends order with types
				// 0, 1, 3. For example, company [5] and native [9] give [(0,5), (1,9)].
				Intent intent = new Intent();
				if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
					if (mSelectNumberList == null) {
						mSelectNumberList = new ArrayList<String>();
					}
					intent.putStringArrayListExtra(
							"com.belbefen.android.EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST",
							mSelectNumberList);
				} else {
					ArrayList<ConferenceMember> selectedArrayList = new ArrayList<ConferenceMember>();
					if (mSelectCompanyMemberList != null
							&& mSelectCompanyMemberList.size() > 0) {
						// 选择的是企业通讯录成员
						for (long contactId : mSelectCompanyMemberList) {
							ConferenceMember member = new ConferenceMember(0,
									contactId);
							selectedArrayList.add(member);
						}
					}
					if (mSelectNativeMemberList != null
							&& mSelectNativeMemberList.size() > 0) {
						for (long contactId : mSelectNativeMemberList) {
							ConferenceMember member = new ConferenceMember(1,
									contactId);
							selectedArrayList.add(member);
						}
					}
					if (mSelectEasiioFriendsList != null
							&& mSelectEasiioFriendsList.size() > 0) {
						for (long contactId : mSelectEasiioFriendsList) {
							ConferenceMember member = new ConferenceMember(3,
									contactId);
							selectedArrayList.add(member);
						}
					}
					intent.putParcelableArrayListExtra(
							"com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST",
							selectedArrayList);
				}
				setResult(RESULT_CODE_SELECT_CONTACT, intent);
				finish();
			}
		});

		mEmptyView = findViewById(R.id.empty_layout);
		mQueryProgressView = findViewById(R.id.query_proLoading);
		mEmptyTextView = (TextView) findViewById(R.id.empty_textview);
		// The progress indicator stays visible until the first query posts a state message.
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		mEmptyTextView.setVisibility(View.GONE);

		mSearchEditView = (EditText) findViewById(R.id.search_edittext);
		mSearchEditView.addTextChangedListener(mSearchTextWatcher);

		mFirstAlphabetView = (TextView) findViewById(R.id.first_alpha_view);
		mFirstAlphabetView.setVisibility(View.GONE);

		mContactAlphaView = (ContactAlphaView) findViewById(R.id.contact_alpha_view);
		mContactAlphaView.setOnAlphaChangedListener(this);
		// 设置清除按钮
		mClearButton = (ImageButton) findViewById(R.id.button_search_clear);
		mClearButton.setVisibility(View.GONE);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with an empty string, which reloads the
				// full list.
				if (mSearchEditView != null) {
					mSearchEditView.getEditableText().clear();
				}
			}
		});

		mSelectEasiioFriendButton = (Button) findViewById(R.id.button_select_easiio_friends);
		mSelectCompanyButton = (Button) findViewById(R.id.button_select_company);
		mSelectLocalButton = (Button) findViewById(R.id.button_select_local);
		// Each tab sets the source and then requeries. Any search text is kept, because startQuery
		// checks isInSearching.
		mSelectEasiioFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreenType = SCREEN_TYPE_EASIIO_FRIENDS;
				onSelectScreenTypeButtonClick();
			}
		});
		mSelectCompanyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreenType = SCREEN_TYPE_COMPANY;
				onSelectScreenTypeButtonClick();
			}
		});
		mSelectLocalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreenType = SCREEN_TYPE_LOCAL;
				onSelectScreenTypeButtonClick();

			}
		});

		mContactListView = (ListView) findViewById(R.id.contacts_result_listview);
		mContactListView.setOnTouchListener(mOnTouchListener);
		mContactListView.setOnScrollListener(mOnScrollListener);
		mContactListView.setOnItemClickListener(mOnItemClickListener);
		mEmptyView.setOnTouchListener(mOnTouchListener);

		mTitleView.setText(mTitleTextRes);
		// This final choice of mScreenType is the one the first query uses.
		if (mIsFreeOrg) {
			mScreenType = SCREEN_TYPE_EASIIO_FRIENDS;
			// 这里需要显示 我的好友
			mSelectEasiioFriendButton.setVisibility(View.VISIBLE);
			mSelectCompanyButton.setVisibility(View.GONE);
			mSelectLocalButton.setVisibility(View.VISIBLE);
		} else {
			mScreenType = SCREEN_TYPE_COMPANY;
			mSelectEasiioFriendButton.setVisibility(View.GONE);
			mSelectCompanyButton.setVisibility(View.VISIBLE);
			mSelectLocalButton.setVisibility(View.VISIBLE);
		}

		// Type 2 also hides the call item switch layout. Any other value, which cannot reach here
		// past onCreate, leaves the done button as the layout declares it.
		if (mSelectType == TYPE_SELECT_SINGLE_NUMBER) {
			mDoneButton.setVisibility(View.GONE);
		} else if (mSelectType == TYPE_SELECT_FOR_CONFERENCE) {
			mDoneButton.setVisibility(View.VISIBLE);
		} else if (mSelectType == TYPE_SELECT_FOR_GROUP_CHAT) {
			findViewById(R.id.call_item_switch_layout).setVisibility(View.GONE);
			mDoneButton.setVisibility(View.VISIBLE);
		} else if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
			mDoneButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * startQuery replaces the adapter before the buttons are restyled for the new source.
	 */
	private void onSelectScreenTypeButtonClick() {
		startQuery();
		updateSelectScreenButton();
	}

	/**
	 * Marks exactly one of the three tab buttons as selected, matching mScreenType, and shows the
	 * index bar.
	 */
	private void updateSelectScreenButton() {
		mContactAlphaView.setVisibility(View.VISIBLE);
		if (mScreenType == SCREEN_TYPE_COMPANY) {
			mSelectEasiioFriendButton.setSelected(false);
			mSelectCompanyButton.setSelected(true);
			mSelectLocalButton.setSelected(false);
		} else if (mScreenType == SCREEN_TYPE_LOCAL) {
			mSelectEasiioFriendButton.setSelected(false);
			mSelectCompanyButton.setSelected(false);
			mSelectLocalButton.setSelected(true);
		} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
			mSelectEasiioFriendButton.setSelected(true);
			mSelectCompanyButton.setSelected(false);
			mSelectLocalButton.setSelected(false);
		}
	}

	// 初始化执行浮动层
	private void initOverlay() {
		// The overlay is a separate application window. It is not focusable and not touchable, so
		// it never takes input from the list or the search box, and it starts invisible.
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
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mOverlayView, lp);
	}

	/**
	 * changeCursor(null) releases the old adapter's cursor before a fresh adapter is attached.
	 * Non-empty search text then goes through the filter, and empty text goes through the async
	 * query.
	 */
	private void startQuery() {
		if (mContactsAdapter != null) {
			mContactsAdapter.changeCursor(null);
			mContactsAdapter = null;
		}
		mContactsAdapter = new ContactsAdapter(this);
		mContactListView.setAdapter(mContactsAdapter);
		if (isInSearching()) {
			startSearchQuery(getSearchText());
		} else {
			startEmptyQuery();
		}
	}

	/**
	 * Shows progress, then chooses the URI, projection and sort order for the current source. The
	 * ImageLoader is recreated with argument 1 for local and 2 otherwise.
	 */
	private void startEmptyQuery() {
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyTextView.setVisibility(View.GONE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		mClearButton.setVisibility(View.GONE);
		Uri baseUri = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String orderBy = SORT_KEY_ORDER;
		if (mScreenType == SCREEN_TYPE_LOCAL) {
			mImageLoader = new ImageLoader(this, 1);
			baseUri = ContactsUtils.getContactPhoneUri();
			projection = ContactsProjection.CONTACTS_PHONE_PROJECTION;
		} else if (mScreenType == SCREEN_TYPE_COMPANY) {
			mImageLoader = new ImageLoader(this, 2);
			baseUri = UriHelper.getUri("company_contact_tab", mUserId);
			projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
			orderBy = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
		} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
			mImageLoader = new ImageLoader(this, 2);
			baseUri = UriHelper.getUri("easiio_friends_table", mUserId);
			projection = EasiioFriendsProjection.SUMMARY_PROJECTION;
			orderBy = "Sort_Key COLLATE LOCALIZED ASC";
		}
		if (baseUri != null && projection != null) {
			if (mQueryContactsHandler == null) {
				mQueryContactsHandler = new QueryContactsHandler(this);
			}
			// Cancels any pending query with the same token, so an earlier tab's result cannot
			// arrive after a tab switch.
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
			mQueryContactsHandler.startQuery(QUERY_TOKEN, null, baseUri,
					projection, selection, selectionArgs, orderBy);
		} else {
			mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		}
	}

	/**
	 * Does nothing before an adapter exists. Filtering is asynchronous and ends in
	 * runQueryOnBackgroundThread; the jump to the top depends on the rows the adapter holds at
	 * call time.
	 */
	private void startSearchQuery(String input) {
		if (mContactsAdapter != null) {
			mClearButton.setVisibility(isInSearching() ? View.VISIBLE
					: View.GONE);
			mContactsAdapter.getFilter().filter(input);
			if (mContactsAdapter.getCount() > 0) {
				mContactListView.setSelection(0);
			}
		}
	}

	// 搜索框中是否有输入内容
	private boolean isInSearching() {
		return mSearchEditView != null
				&& !TextUtils.isEmpty(mSearchEditView.getEditableText()
						.toString());
	}

	private String getSearchText() {
		return mSearchEditView == null ? "" : mSearchEditView.getEditableText()
				.toString();
	}

	@Override
	public void OnAlphaChanged(String innerText, int pos) {
		if (innerText != null && innerText.trim().length() > 0) {
			hideSoftInputFromWindow();
			mOverlayView.setText(innerText);
			mOverlayView.setVisibility(View.VISIBLE);
			mOverlayHandler.removeCallbacks(overlayThread);
			mOverlayHandler.postDelayed(overlayThread, 700);
			try {
				int hit_pos = mAlphabetIndexer.getPositionForSection(pos);
				mContactListView.setSelection(hit_pos);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Clears focus from the search box and hides the keyboard using the focused view's window
	 * token. It always returns false.
	 */
	private boolean hideSoftInputFromWindow() {
		if (mSearchEditView != null) {
			mSearchEditView.clearFocus();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return false;
	}

	/**
	 * A Runnable posted on mOverlayHandler on the main thread, not a separate thread; it hides the
	 * overlay letter.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			mOverlayView.setVisibility(View.GONE);
		}
	}

	/**
	 * Examples: "zhang" gives "Z", and empty or null gives "#". A key whose first character is not
	 * an ASCII letter goes through PinYinUtils, and the result's first letter is used only if it
	 * starts with a letter; otherwise the result is "#". bindView passes the display name here.
	 */
	protected String getTitle(String sortKey) {
		String title;
		if (TextUtils.isEmpty(sortKey)) {
			title = POUND_FOR_UNKNOWN;
			return title;
		}
		Matcher matcher = mPattern.matcher(sortKey);
		if (matcher.find()) {
			title = sortKey.trim().substring(0, 1).toUpperCase();
		} else {
			char[] array = sortKey.toCharArray();
			String result = PinYinUtils.getPinYin(String.valueOf(array[0]));
			if (TextUtils.isEmpty(result)) {
				title = POUND_FOR_UNKNOWN;
			} else {
				matcher = mPattern.matcher(result);
				if (matcher.find()) {
					title = result.trim().substring(0, 1).toUpperCase();
				} else {
					title = POUND_FOR_UNKNOWN;
				}
			}
		}
		return title;
	}

	private String pinyin(char input_char) {
		String pinyin_array[] = PinyinHelper
				.toHanyuPinyinStringArray(input_char);
		if (pinyin_array == null) {
			return null;
		}
		return pinyin_array[0];
	}

	/**
	 * Row view holder, stored as the view tag in newView so bindView avoids repeated findViewById
	 * calls.
	 */
	private class ContactItemView {
		public TextView sectionView;
		public ImageView photoView;
		public TextView nameView;
		public TextView contentView;
		public CheckBox checkbox;
	}

	/**
	 * Starts with no cursor. onQueryComplete supplies one for the full list, and the filter
	 * supplies one for searches.
	 */
	protected class ContactsAdapter extends ResourceCursorAdapter {
		protected static final int FETCH_IMAGE_MSG = 1;
		private Context mContext;

		public ContactsAdapter(Context context) {
			super(context, R.layout.select_share_contact_list_item_layout, null);
			this.mContext = context;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence arg0) {
			MarketLog.d(TAG,
					"runQueryOnBackgroundThread(): start... constraint = "
							+ arg0);
			Cursor cursor = null;
			Uri baseUri = null;
			String[] projection = null;
			String selection = null;
			String[] selectionArgs = null;
			String orderBy = SORT_KEY_ORDER;
			String constraint = arg0.toString();
			String constraintForPhone;
			// 本地通讯录搜索时去掉号码中的 -、空格和 + 后再匹配,并兼容以 1 开头的号码
			if (mScreenType == SCREEN_TYPE_LOCAL) {
				mImageLoader = new ImageLoader(
						ConferenceContactSelectorActivity.this, 1);
				baseUri = ContactsUtils.getContactPhoneUri();
				projection = ContactsProjection.CONTACTS_PHONE_PROJECTION;
				String search_content = constraint;
				String search_content_for_phone_number = (new StringBuilder(
						"1")).append(search_content).toString();
				selection = (new StringBuilder(
						"display_name LIKE ? || '%' OR REPLACE(REPLACE(REPLACE(data1, \"-\", \"\"), \" \", \"\"), \"+\", \"\") LIKE ? || '%' OR REPLACE(REPLACE(REPLACE(data1, \"-\", \"\"), \" \", \"\"), \"+\", \"\") LIKE ? || '%' OR data1 LIKE ? || '%' OR data1 LIKE ? || '%'")).toString();
				selectionArgs = (new String[] { search_content, search_content,
						search_content, search_content_for_phone_number,
						search_content_for_phone_number });
				cursor = mContext.getContentResolver().query(baseUri,
						projection, selection, selectionArgs, orderBy);
			} else if (mScreenType == SCREEN_TYPE_COMPANY) {
				mImageLoader = new ImageLoader(
						ConferenceContactSelectorActivity.this, 2);
				baseUri = UriHelper.getUri("company_contact_tab", mUserId);
				projection = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
				orderBy = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
				constraintForPhone = constraint;
				// Matches a name prefix, a later word of the name (after a space), or the sort key
				// containing the input anywhere. For example, "li" finds "Wang Li".
				selection = "Company_Contact_Display_Name LIKE ? || '%' OR Company_Contact_Display_Name LIKE '%' || ' ' || ? || '%' OR Company_Contact_Sort_Key LIKE '%' || ? || '%' OR Company_Contact_Sort_Key LIKE '%' || ' ' || ? || '%'";
				selectionArgs = (new String[] { constraintForPhone,
						constraintForPhone, constraintForPhone,
						constraintForPhone });
				cursor = mContext.getContentResolver().query(baseUri,
						projection, selection, selectionArgs, orderBy);
			} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
				mImageLoader = new ImageLoader(
						ConferenceContactSelectorActivity.this, 2);
				baseUri = UriHelper.getUri("easiio_friends_table", mUserId);
				projection = EasiioFriendsProjection.SUMMARY_PROJECTION;
				orderBy = "Sort_Key COLLATE LOCALIZED ASC";
				constraintForPhone = constraint;
				selection = "Display_Name LIKE ? || '%' OR Display_Name LIKE '%' || ' ' || ? || '%' OR Sort_Key LIKE '%' || ? || '%' OR Sort_Key LIKE '%' || ' ' || ? || '%'";
				selectionArgs = (new String[] { constraintForPhone,
						constraintForPhone, constraintForPhone,
						constraintForPhone });
				cursor = mContext.getContentResolver().query(baseUri,
						projection, selection, selectionArgs, orderBy);
			}

			// An empty constraint with no rows means the source itself is empty; non-empty input
			// with no rows means no match.
			if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
				if (TextUtils.isEmpty(constraint)) {
					mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
				} else {
					mStopLoadHandler.sendEmptyMessage(QUERY_NO_RESULTS);
				}
			} else {
				mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
			}
			return cursor;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ContactItemView contact_item_view = new ContactItemView();
			contact_item_view.sectionView = (TextView) view
					.findViewById(R.id.first_alpha_text);
			contact_item_view.photoView = (ImageView) view
					.findViewById(R.id.photo_img);
			contact_item_view.nameView = (TextView) view
					.findViewById(R.id.display_name_view);
			contact_item_view.contentView = (TextView) view
					.findViewById(R.id.content_view);
			contact_item_view.checkbox = (CheckBox) view
					.findViewById(R.id.check_box);
			view.setTag(contact_item_view);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			final ContactItemView contact_item_view = (ContactItemView) view
					.getTag();
			final ContactShowInfo contact = getCustomContact(cursor);
			contact_item_view.nameView.setText(contact.display_name);
			contact_item_view.contentView.setVisibility(View.VISIBLE);
			if (mScreenType == SCREEN_TYPE_LOCAL) {
				// Shows "label : number". The checkbox is disabled when the row has no number.
				contact_item_view.contentView.setText((new StringBuilder(
						String.valueOf(contact.contact_label))).append(" : ")
						.append(contact.contact_content).toString());
				String content = contact.contact_content;
				if (!TextUtils.isEmpty(content)) {
					contact_item_view.checkbox.setEnabled(true);
				} else {
					contact_item_view.checkbox.setEnabled(false);
				}
			} else if (mScreenType == SCREEN_TYPE_COMPANY) {
				// Type 1 shows the group string and type 2 shows blank text. Other types show
				// department and title, treating the literal "null" as empty. "Sales" with no
				// title shows "Sales " with a trailing space, and no department with "Manager"
				// shows "Manager".
				if (contact.contact_type == 1) {
					contact_item_view.contentView.setText(R.string.group);
				} else if (contact.contact_type == 2) {
					String default_string = "";
					contact_item_view.contentView.setText(default_string);
				} else {
					String department = "";
					String title = "";
					if (!TextUtils.isEmpty(contact.contact_department)
							&& !contact.contact_department.equals("null")) {
						department = contact.contact_department;
					}
					if (!TextUtils.isEmpty(contact.contact_title)
							&& !contact.contact_title.equals("null")) {
						title = contact.contact_title;
					}
					contact_item_view.contentView.setText((new StringBuilder(
							String.valueOf(department)))
							.append(TextUtils.isEmpty(department) ? title
									: (new StringBuilder(" ")).append(title)
											.toString()).toString());
				}
			} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
				contact_item_view.contentView
						.setText(R.string.easiio_friends_tag);
			}

			if (isInSearching()) {
				contact_item_view.sectionView.setVisibility(View.GONE);
			} else {
				try {
					// A row gets a header only if it is the first row of its section. With rows A,
					// A, B, row 2 is the first of B's section and gets the header. The header text
					// comes from getTitle, not from the indexer. A null indexer ends in the catch,
					// leaving the header as it was.
					int pos = cursor.getPosition();
					int section = mAlphabetIndexer.getSectionForPosition(pos);
					int position = mAlphabetIndexer.getPositionForSection(section);
					if (pos == position) {
						contact_item_view.sectionView.setText(getTitle(contact.display_name));
						contact_item_view.sectionView.setVisibility(View.VISIBLE);
						contact_item_view.sectionView.setOnClickListener(null);
					} else {
						contact_item_view.sectionView.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (mSelectType == TYPE_SELECT_SINGLE_NUMBER) {
				contact_item_view.checkbox.setVisibility(View.GONE);
			} else {
				contact_item_view.checkbox.setVisibility(View.VISIBLE);
				// Recreates the lists if null. mSelectEasiioFriendsList is not checked here.
				if (mSelectCompanyMemberList == null) {
					mSelectCompanyMemberList = new ArrayList<Long>();
				}
				if (mSelectNativeMemberList == null) {
					mSelectNativeMemberList = new ArrayList<Long>();
				}
				if (mSelectNumberList == null) {
					mSelectNumberList = new ArrayList<String>();
				}
				// Types 1 and 2 and the user's own row are unchecked and locked. Others are
				// checked from the number list by user_id, or from the company list by contact_id.
				if (mScreenType == SCREEN_TYPE_COMPANY) {
					if (contact.contact_type == 1
							|| contact.contact_type == 2
							|| (!TextUtils.isEmpty(contact.user_id) && contact.user_id
									.equals(String.valueOf(mUserId)))) {
						// 不允许选择自己 和部门,设备
						contact_item_view.checkbox.setChecked(false);
						contact_item_view.checkbox.setEnabled(false);
						contact_item_view.checkbox.setClickable(false);
					} else {
						if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
							// 如果当前已经选择了,那么则将勾上
							contact_item_view.checkbox
									.setChecked(mSelectNumberList
											.contains(contact.user_id));
						} else {
							contact_item_view.checkbox
									.setChecked(mSelectCompanyMemberList
											.contains(contact.contact_id));
						}
						contact_item_view.checkbox.setEnabled(true);
						contact_item_view.checkbox.setClickable(true);
					}
				} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
					// 这里判断是否是我自己
					if (!TextUtils.isEmpty(contact.user_id)
							&& contact.user_id.equals(String.valueOf(mUserId))) {
						// 不允许选择自己
						contact_item_view.checkbox.setChecked(false);
						contact_item_view.checkbox.setEnabled(false);
						contact_item_view.checkbox.setClickable(false);
					} else {
						if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
							// 如果当前已经选择了,那么则将勾上
							contact_item_view.checkbox
									.setChecked(mSelectNumberList
											.contains(contact.user_id));
						} else {
							contact_item_view.checkbox
									.setChecked(mSelectEasiioFriendsList
											.contains(contact.contact_id));
						}
						contact_item_view.checkbox.setEnabled(true);
						contact_item_view.checkbox.setClickable(true);
					}
				} else {
					// Phone numbers are compared with spaces removed, so "138 0013" is stored and
					// looked up as "1380013". bindView and onClick must strip the same way.
					if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
						String phnumber = contact.contact_content == null ? ""
								: contact.contact_content.replace(" ", "");
						boolean isContain = mSelectNumberList.contains(phnumber);
						contact_item_view.checkbox.setChecked(isContain);
					} else {
						contact_item_view.checkbox
								.setChecked(mSelectNativeMemberList
										.contains(contact.contact_id));
					}
				}
				// A new listener is set on each bind because rows are recycled, and it must act on
				// this row's contact. The CheckBox toggles its own state; the listener keeps the
				// list in step by removing an entry that is present and adding one that is not, so
				// no duplicates arise. A long id boxes to Long, so remove works by value, never by
				// index.
				contact_item_view.checkbox
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mScreenType == SCREEN_TYPE_COMPANY) {
									// 分成群组和设备不进行操作
									if (contact.contact_type == 1
											|| contact.contact_type == 2) {
									} else {
										if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
											// 将这个号码内容选中
											if (mSelectNumberList
													.contains(contact.user_id)) {
												mSelectNumberList
														.remove(contact.user_id);
											} else {
												mSelectNumberList
														.add(contact.user_id);
											}
										} else {
											if (mSelectCompanyMemberList
													.contains(contact.contact_id)) {
												mSelectCompanyMemberList
														.remove(contact.contact_id);
											} else {
												mSelectCompanyMemberList
														.add(contact.contact_id);
											}
										}
									}
								} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
									if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
										// 将这个号码内容选中
										if (mSelectNumberList
												.contains(contact.user_id)) {
											mSelectNumberList
													.remove(contact.user_id);
										} else {
											mSelectNumberList
													.add(contact.user_id);
										}
									} else {
										if (mSelectEasiioFriendsList
												.contains(contact.contact_id)) {
											mSelectEasiioFriendsList
													.remove(contact.contact_id);
										} else {
											mSelectEasiioFriendsList
													.add(contact.contact_id);
										}
									}
								} else {
									if (mSelectType == TYPE_SELECT_FOR_NUMBER_LIST) {
										String phnumber = contact.contact_content == null ? ""
												: contact.contact_content
														.replace(" ", "");
										if (mSelectNumberList
												.contains(phnumber)) {
											mSelectNumberList.remove(phnumber);
										} else {
											mSelectNumberList.add(phnumber);
										}
									} else {
										if (mSelectNativeMemberList
												.contains(contact.contact_id)) {
											mSelectNativeMemberList
													.remove(contact.contact_id);
										} else {
											mSelectNativeMemberList
													.add(contact.contact_id);
										}
									}
								}
							}
						});
			}
			// Company type 1 loads through the boolean overload, type 2 gets a fixed device icon,
			// and other rows use the avatar. Local rows use photo_id as the key. Each loaded key
			// is appended to mKeyList, and any failure is caught so the row still shows.
			try {
				if (mScreenType == SCREEN_TYPE_COMPANY) {
					if (contact.contact_type == 1) {
						mImageLoader.displayImage(true, contact.avatar,
								contact_item_view.photoView);
						mKeyList.add(contact.avatar);
					} else if (contact.contact_type == 2) {
						contact_item_view.photoView
								.setImageResource(R.drawable.icon_company_devices);
					} else {
						mImageLoader.displayImage(contact.avatar,
								contact_item_view.photoView);
						mKeyList.add(contact.avatar);
					}
				} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
					mImageLoader.displayImage(contact.avatar,
							contact_item_view.photoView);
					mKeyList.add(contact.avatar);
				} else {
					mImageLoader.displayImage(
							String.valueOf(contact.photo_id),
							contact_item_view.photoView);
					mKeyList.add(String.valueOf(contact.photo_id));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理滑动事件
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		private int scrollState = 0;
		private int firstVisibleItem;
		private int visibleItemCount;
		private int totalItemCount;
		private static final long INTERVAL = 100;
		private long time = 0;
		private boolean scrollFlag = false;

		@Override
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {
			// On the move to idle, it sets scrollFlag and replays the last saved values so the
			// header catches up after skipped calls.
			if (scrollState == SCROLL_STATE_IDLE
					&& this.scrollState != SCROLL_STATE_IDLE) {
				scrollFlag = true;
				onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			this.totalItemCount = totalItemCount;
			long timeNow = System.currentTimeMillis();
			// Runs if more than 100 ms have passed, restarting the window, or once if scrollFlag
			// is set. Otherwise it returns early.
			if (timeNow - time > INTERVAL) {
				time = timeNow;
			} else if (scrollFlag) {
				scrollFlag = false;
			} else {
				return;
			}
			if (mAlphabetIndexer != null && !isInSearching()) {
				try {
					int section = mAlphabetIndexer
							.getSectionForPosition(firstVisibleItem);
					int nextSecPosition = mAlphabetIndexer
							.getPositionForSection(section + 1);
					if (firstVisibleItem != mLastFirstVisibleItem) {
						// The header letter is the section's character. Section 2 gives 'B'.
						final String text = String.valueOf(ALPHABET_INDEXS
								.charAt(section));
						if (!mFirstAlphabetView.getText().equals(text)) {
							mFirstAlphabetView.setText(String.valueOf(text));
						}
					}

					// When the next section starts right after the first visible row and that
					// row's bottom is above the header's height, the next section's letter is
					// shown. With a 40 px header and a bottom at 25 px, the next letter appears.
					if (nextSecPosition == firstVisibleItem + 1) {
						final View childView = view.getChildAt(0);
						if (childView != null) {
							// need scroll up
							int titleHeight = mFirstAlphabetView.getHeight();
							int bottom = childView.getBottom();
							if (bottom < titleHeight) {
								section = mAlphabetIndexer
										.getSectionForPosition(nextSecPosition);
							}
							final String text = String
									.valueOf(ALPHABET_INDEXS
											.charAt(section));
							if (!mFirstAlphabetView.getText().equals(text)) {
								mFirstAlphabetView
										.setText(String.valueOf(text));
							}
						}
					}
					mLastFirstVisibleItem = firstVisibleItem;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	/**
	 * 触摸屏幕则隐藏键盘
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSoftInputFromWindow();
			return false;
		}
	};

	/**
	 * getItem moves the adapter's cursor to the row. Groups, devices and the user's own row
	 * produce a toast and stop. In single select, the row's user_id (company or friends) or phone
	 * number (local) is returned. Otherwise the click is forwarded to the checkbox, so row taps
	 * and checkbox taps share one path.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Cursor cursor = (Cursor) mContactsAdapter.getItem(position);
				if (cursor != null) {

					ContactShowInfo contact = getCustomContact(cursor);

					// 保存了用户点击的时候的选择
					String selectNumber = "";
					if (mScreenType == SCREEN_TYPE_COMPANY) {
						// 选择的是群组和资源会有提示
						if (contact.contact_type == 1
								|| contact.contact_type == 2) {
							showToast(R.string.cannot_select_group_or_device,
									Toast.LENGTH_SHORT);
							return;
						} else if (!TextUtils.isEmpty(contact.user_id)
								&& contact.user_id.equals(String
										.valueOf(mUserId))) {
							showToast(R.string.cannot_select_myself,
									Toast.LENGTH_SHORT);
							return;
						} else {
							selectNumber = contact.user_id;
						}
					} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
						if (!TextUtils.isEmpty(contact.user_id)
								&& contact.user_id.equals(String
										.valueOf(mUserId))) {
							showToast(R.string.cannot_select_myself,
									Toast.LENGTH_SHORT);
							return;
						} else {
							selectNumber = contact.user_id;
						}
					} else if (mScreenType == SCREEN_TYPE_LOCAL) {
						selectNumber = contact.contact_content;
					}

					if (mSelectType == TYPE_SELECT_SINGLE_NUMBER) {
						// 返回事件的处理
						Intent intent = new Intent();
						intent.putExtra(
								"com.belbefen.android.EXTRA_SINGLE_SELECT_CONTACT",
								selectNumber);
						setResult(RESULT_CODE_SELECT_CONTACT, intent);
						finish();
					} else {
						// 执行勾选或是取消的操作
						View check = view.findViewById(R.id.check_box);
						check.performClick();
					}
				}
			} catch (Exception e) {
				// 有可能报错
				e.printStackTrace();
			}
		}
	};

	/**
	 * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the main
	 * thread. This is the path for the full, unfiltered list.
	 */
	private final class QueryContactsHandler extends AsyncQueryHandler {
		public QueryContactsHandler(final Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(final int token, final Object cookie,
				final Cursor cursor) {
			// Rows are shown only if the cursor has at least one row and the activity is not
			// finishing. In every other case the cursor is closed, here or in the branches below.
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				if (!isFinishing()) {
					mFirstAlphabetView.setVisibility(View.VISIBLE);
					int sort_key_index = -1;
					// Each index must be the position of the sort-key column in the projection
					// startEmptyQuery chose for the same source.
					if (mScreenType == SCREEN_TYPE_LOCAL) {
						sort_key_index = 6;
					} else if (mScreenType == SCREEN_TYPE_COMPANY) {
						sort_key_index = 13;
					} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
						sort_key_index = 10;
					}
					if (sort_key_index >= 0) {
						mAlphabetIndexer = new AlphabetIndexer(cursor,
								sort_key_index, ALPHABET_INDEXS);
						int count = cursor.getCount();
						if (count > 0) {
							mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
						} else {
							mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
						}
						// changeCursor closes the previous cursor. The header is then set to the
						// letter of row 0's section.
						mContactsAdapter.changeCursor(cursor);
						try {
							int section = mAlphabetIndexer
									.getSectionForPosition(0);
							final String text = String
									.valueOf(ALPHABET_INDEXS.charAt(section));
							mFirstAlphabetView.setText(String.valueOf(text));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
					}
				} else {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			} else {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			}
		}
	}

	/**
	 * Returns null for a null or closed cursor. Columns are read by fixed positions that must
	 * match each source's projection, and fields a source does not fill keep their defaults. For
	 * friends, contact_id is the row id, so friend selections store row ids.
	 */
	private ContactShowInfo getCustomContact(Cursor cursor) {
		if (cursor == null || cursor.isClosed()) {
			return null;
		}
		ContactShowInfo contact = new ContactShowInfo();
		if (mScreenType == SCREEN_TYPE_LOCAL) {
			contact.contact_id = cursor.getLong(0);
			contact.display_name = cursor.getString(4);
			long phone_number_label_tag = cursor.getLong(3);
			contact.contact_label = ContactsUtils.getPhoneNumberTag(this,
					phone_number_label_tag);
			contact.contact_content = cursor.getString(2);
			contact.photo_id = cursor.getLong(5);
		} else if (mScreenType == SCREEN_TYPE_COMPANY) {
			contact.id = cursor.getLong(0);
			contact.display_name = cursor.getString(6);
			contact.contact_id = cursor.getLong(2);
			contact.contact_title = cursor.getString(7);
			contact.contact_department = cursor.getString(8);
			contact.avatar = cursor.getString(9);
			contact.contact_type = cursor.getInt(1);
			contact.user_id = cursor.getString(5);
		} else if (mScreenType == SCREEN_TYPE_EASIIO_FRIENDS) {
			contact.id = cursor.getLong(0);
			contact.contact_id = contact.id;
			contact.display_name = cursor.getString(3);
			contact.user_id = cursor.getString(2);
			contact.avatar = cursor.getString(4);
			contact.contact_content = cursor.getString(1);
		}
		return contact;
	}

	/**
	 * Builds a popup with two buttons: one opens the VoIP settings dialog and the other starts
	 * RingOutActivity, each after dismissing the popup. The drawable background, together with
	 * outside-touchable, lets a touch outside dismiss it.
	 */
	private void initPopupWindow() {
		View content = LayoutInflater.from(this).inflate(
				R.layout.popup_of_ringout, null);
		View buttonVoipSetting = content
				.findViewById(R.id.button_popup_voip_setting);
		View buttonDialPad = content.findViewById(R.id.button_popup_dial_pad);
		buttonVoipSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				VoipUtils.showVoipSettingDialog(
						ConferenceContactSelectorActivity.this, false);
			}
		});

		buttonDialPad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(
						ConferenceContactSelectorActivity.this,
						RingOutActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom,
						R.anim.keep_position);
			}
		});
		mPopupWindow = new PopupWindow(content,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	/**
	 * Shows a dialog with a digits field. The transfer button returns the typed text as the
	 * single-select extra and finishes the activity; cancel only dismisses. The dialog width is
	 * set after show().
	 */
	public void showDilalpad() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_conference_dialpad, null);
		final EditText editText = (EditText) view.findViewById(R.id.digits);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setContentView(view);
		builder.setTitle(R.string.transfer_to);
		builder.setIcon(R.drawable.icon_dialog_title_info);
		builder.setNegativeButton(R.string.dialog_transfer,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String toNumber = editText.getText().toString();
						dialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra(
								"com.belbefen.android.EXTRA_SINGLE_SELECT_CONTACT",
								toNumber);
						setResult(RESULT_CODE_SELECT_CONTACT, intent);
						finish();
					}
				});
		builder.setPositiveButton(R.string.dialog_cancel,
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
}
