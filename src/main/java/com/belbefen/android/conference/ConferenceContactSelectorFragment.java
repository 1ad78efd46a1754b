/*
 * Lets the user pick conference participants from either the company directory or the phone's
 * local contacts, and hands the picks back through the hosting activity. A full list is loaded
 * asynchronously by QueryContactsHandler into ContactsAdapter, and an AlphabetIndexer drives the
 * section headers, the floating first-letter title and the side letter bar. Typed text instead
 * runs the adapter's filter, which queries on a background thread. Selected ids are kept in two
 * lists, one per source, seeded from the fragment arguments and toggled by row taps or checkboxes;
 * the done button packs both into a Bundle. The first query runs in onResume right after the view
 * is created, and the letter overlay window is added in onResume and removed in onPause.
 */
package com.belbefen.android.conference;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.lanvazo.android.utils.Compatibility;
import com.belbefen.android.R;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsProjection;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutActivity;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.utils.widgets.ContactAlphaView;
import com.belbefen.android.voip.VoipUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Letters arrive from ContactAlphaView through OnAlphaChanged. The attached activity must
 * implement OnClickConferenceViewListener, or the done button reports nothing.
 */
public class ConferenceContactSelectorFragment extends Fragment implements
	ContactAlphaView.OnAlphaChangedListener {
    public static final String TAG = "[PBXAPP]ConferenceContactSelectorFragment";

    /**
     * Section alphabet for AlphabetIndexer: section n maps to ALPHABET_INDEXS.charAt(n), so
     * section 0 is '#' and section 1 is 'A'.
     */
    private static final String ALPHABET_INDEXS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Used by getTitle to test whether a name, or its pinyin, starts with an ASCII letter.
     */
    private static final String FIRST_ENGLISH_LETTER_PATTERN = "^[A-Za-z]";
    private static final String POUND_FOR_UNKNOWN = "#";
    /**
     * Message codes for mStopLoadHandler; each one picks which progress or empty-state views are
     * shown.
     */
    private static final int QUERY_COMPLETE = 0;
    private static final int QUERY_NO_CONTACTS = 1;
    /**
     * Returned in the done Bundle under RESULT_CODE, next to the caller's REQUEST_CODE.
     */
    public static final int RESULT_CODE_SELECT_CONTACT = 200;
    /**
     * Values of mScreenType; they pick the content URI, projection, column layout and selection
     * list used throughout.
     */
    public static final int SCREEN_TYPE_COMPANY = 0;
    public static final int SCREEN_TYPE_LOCAL = 1;

    private static final int QUERY_NO_RESULTS = 2;
    /**
     * Token for the AsyncQueryHandler; startEmptyQuery cancels a pending query with this token
     * before starting a new one.
     */
    private static final int QUERY_TOKEN = 800;

    /**
     * Sort order for local contacts; company lists sort on their own sort key column instead.
     */
    private static final String SORT_KEY_ORDER = "sort_key COLLATE LOCALIZED ASC";
    private static final Pattern mPattern = Pattern
	    .compile(FIRST_ENGLISH_LETTER_PATTERN);

    private TextView mTitleView;
    private ImageButton mDoneButton;
    private View mEmptyView;
    private TextView mEmptyTextView;
    private View mQueryProgressView;
    private EditText mSearchEditView;
    private TextView mFirstAlphabetView;
    private ContactAlphaView mContactAlphaView;
    private ListView mContactListView;
    private ImageButton mClearButton;
    private Button mSelectCompanyButton;
    private Button mSelectLocalButton;
    private ImageLoader mImageLoader;
    private ContactsAdapter mContactsAdapter;
    private PopupWindow mPopupWindow;
    private OnClickConferenceViewListener mOnClickConferenceViewListener;
    private TextView mOverlayView;
    private WindowManager windowManager;
    private OverlayThread overlayThread;
    /**
     * Built from the full-list cursor in onQueryComplete and set to null when a search starts;
     * section headers, the floating title and letter jumps all read it.
     */
    private AlphabetIndexer mAlphabetIndexer;
    private QueryContactsHandler mQueryContactsHandler;

    /**
     * 当前Activity取联系人来源，一般为nativeContacts或companyContacts
     */
    private int mScreenType;
    /**
     * Selected company contact ids, reported with contact type 0 when done is pressed.
     */
    private List<Long> mSelectCompanyMemberList;
    /**
     * Selected local contact ids, reported with contact type 1.
     */
    private List<Long> mSelectNativeMemberList;
    /** 调用方传入的requestCode，完成选择时原样返回 **/
    private int requestCode = -1;
    /**
     * Top row seen by the last onScroll that got past the throttle; the title letter is only
     * recomputed when the top row changes.
     */
    private int mLastFirstVisibleItem = -1;
    private Toast mToast;
    /**
     * Current user's id, used to build the company contacts URI; it is refreshed in onResume.
     */
    private long mUserId;
    /**
     * Image keys given to mImageLoader while binding rows; onDestroy clears exactly these keys
     * from the loader's cache.
     */
    private List<String> mKeyList;
    /**
     * Set in onViewCreated and cleared by onResume after the first query, so a plain resume keeps
     * the existing list instead of querying again.
     */
    private boolean isNewCreate = false;

    public ConferenceContactSelectorFragment() {
	mKeyList = new ArrayList<String>();
    }

    /**
     * Per-row holder stored as the view tag in newView, so bindView does not repeat findViewById.
     */
    private class ContactItemView {
	public TextView sectionView;
	public TextView contentView;
	public TextView nameView;
	public ImageView photoView;
	public CheckBox checkbox;
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// If the activity does not implement the listener, the cast fails, the error is logged, and
	// the done button does nothing.
	try {
	    mOnClickConferenceViewListener = (OnClickConferenceViewListener) activity;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mSelectCompanyMemberList = new ArrayList<Long>();
	mSelectNativeMemberList = new ArrayList<Long>();

	// Arguments carry the caller's request code and the members already chosen. Type 0 members go
	// to the company list and all others to the local list, so reopening the selector keeps
	// earlier picks checked.
	Bundle args = getArguments();
	if (args != null) {
	    requestCode = args.getInt("REQUEST_CODE");

	    ArrayList<ConferenceMember> list = args
		    .getParcelableArrayList("com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST");
	    if (list != null && list.size() > 0) {
		for (ConferenceMember member : list) {
		    if (member.contact_type == 0) {
			mSelectCompanyMemberList.add(member.contact_id);
		    } else {
			mSelectNativeMemberList.add(member.contact_id);
		    }
		}
	    }
	}
	// The company directory is always the first source shown.
	mScreenType = SCREEN_TYPE_COMPANY;
	mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.conference_select_contacts_layout,
		container, false);
	return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		buildLayout(view);
		// The first query waits for onResume, by which point the overlay and user id are in place.
		isNewCreate = true;

		initPopupWindow();
		overlayThread = new OverlayThread();
		mQueryContactsHandler = new QueryContactsHandler(getActivity());
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onResume() {
	super.onResume();
	StatService.onResume(this);
    // The overlay is added on every resume because onPause removes it, and OnAlphaChanged needs it
    // attached.
    initOverlay();
	mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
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
	// Balances the addView in initOverlay, so each resume adds exactly one overlay.
	if (windowManager != null && mOverlayView != null) {
	    windowManager.removeView(mOverlayView);
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    // Drops every image cached for rows shown in this fragment.
    if(mImageLoader != null && mKeyList != null){
        mImageLoader.clearCache(mKeyList);
        mImageLoader = null;
        }
    }

    private void buildLayout(View view) {
	mTitleView = (TextView) view.findViewById(R.id.title_text_view);
	mDoneButton = (ImageButton) view.findViewById(R.id.button_done);
	mDoneButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Company picks come first with type 0, then local picks with type 1; the caller gets both
		// in one list.
		if (mOnClickConferenceViewListener != null) {
		    Bundle args = new Bundle();
		    ArrayList<ConferenceMember> list = new ArrayList<ConferenceMember>();
		    if (mSelectCompanyMemberList != null
			    && mSelectCompanyMemberList.size() > 0) {
			for (long contactId : mSelectCompanyMemberList) {
			    list.add(new ConferenceMember(
				    0,
				    contactId));
			}
		    }

		    if (mSelectNativeMemberList != null
			    && mSelectNativeMemberList.size() > 0) {
			for (long contactId : mSelectNativeMemberList) {
			    list.add(new ConferenceMember(
				    1,
				    contactId));
			}
		    }
		    args.putParcelableArrayList(
			    "com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST",
			    list);
		    args.putInt("REQUEST_CODE", requestCode);
		    args.putInt("RESULT_CODE", RESULT_CODE_SELECT_CONTACT);

		    mOnClickConferenceViewListener
			    .onClickDoneSelectContacts(args);
		}
	    }
	});

	// Until a query reports back, the empty area shows only the progress indicator.
	mEmptyView = (View) view.findViewById(R.id.empty_layout);
	mQueryProgressView = (View) view.findViewById(R.id.query_proLoading);
	mEmptyTextView = (TextView) view.findViewById(R.id.empty_textview);
	mEmptyView.setVisibility(View.VISIBLE);
	mQueryProgressView.setVisibility(View.VISIBLE);
	mEmptyTextView.setVisibility(View.GONE);

	mSearchEditView = (EditText) view
		.findViewById(R.id.search_edittext);
	mSearchEditView.addTextChangedListener(mSearchTextWatcher);

	mFirstAlphabetView = (TextView) view.findViewById(R.id.first_alpha_view);
	mFirstAlphabetView.setVisibility(View.GONE);

	mContactAlphaView = (ContactAlphaView) view
		.findViewById(R.id.contact_alpha_view);
	mContactAlphaView.setOnAlphaChangedListener(this);
	mClearButton = (ImageButton) view
		.findViewById(R.id.button_search_clear);
	// The clear button is visible only while there is search text; startSearchQuery and
	// startEmptyQuery keep it in step with the text.
	mClearButton.setVisibility(View.GONE);
	mClearButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (mSearchEditView != null) {
		    // Clearing the text fires afterTextChanged with empty input, which reloads the full
		    // list.
		    mSearchEditView.getEditableText().clear();
		}
	    }
	});

	mSelectCompanyButton = (Button) view.findViewById(R.id.button_select_company);
	mSelectLocalButton = (Button) view.findViewById(R.id.button_select_local);
	mSelectCompanyButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// The type is set before onSelectScreenTypeButtonClick so that startQuery picks up the
	    	// new source.
	    	mScreenType = SCREEN_TYPE_COMPANY;
		onSelectScreenTypeButtonClick();
	    }
	});
	mSelectLocalButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	mScreenType = SCREEN_TYPE_LOCAL;
		onSelectScreenTypeButtonClick();
	    }
	});

	mContactListView = (ListView) view
		.findViewById(R.id.contacts_result_listview);
	// Touching the list or the empty area hides the keyboard without consuming the touch.
	mContactListView.setOnTouchListener(mOnTouchListener);
	mContactListView.setOnScrollListener(mOnScrollListener);
	mContactListView.setOnItemClickListener(mOnItemClickListener);
	mEmptyView.setOnTouchListener(mOnTouchListener);
	
	mTitleView.setText(R.string.main_tab_conference_select_contact);
    }
    
    /**
     * Reloads the current source, keeping any search text as a filter, then marks the chosen tab.
     */
    private void onSelectScreenTypeButtonClick() {
	    startQuery();
	    updateSelectScreenButton();
    }
    
    private void updateSelectScreenButton() {
	mContactAlphaView.setVisibility(View.VISIBLE);
		if(mScreenType == SCREEN_TYPE_COMPANY){
		    mSelectCompanyButton.setSelected(true);
		    mSelectLocalButton.setSelected(false);
		} else if (mScreenType == SCREEN_TYPE_LOCAL ){
		    mSelectCompanyButton.setSelected(false);
		    mSelectLocalButton.setSelected(true);
		}
    }

    private void initOverlay() {
	mOverlayView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.overlay, null);
	mOverlayView.setVisibility(View.INVISIBLE);
	// The window is neither focusable nor touchable, so the letter bubble floats over the list
	// without taking input.
	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
	windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	windowManager.addView(mOverlayView, lp);
    }
    
    /**
     * changeCursor(null) releases the old adapter's cursor, and a fresh adapter replaces it, so
     * rows from the previous source never mix with the new one.
     */
    private void startQuery() {
	if (mContactsAdapter != null) {
	    mContactsAdapter.changeCursor(null);
	    mContactsAdapter = null;
	}
	mContactsAdapter = new ContactsAdapter(getActivity());
	mContactListView.setAdapter(mContactsAdapter);
	// With search text present, the new adapter is filled by its filter; otherwise a full
	// asynchronous query runs.
	if (isInSearching()) {
	    startSearchQuery(getSearchText());
	} else {
	    startEmptyQuery();
	}
    }

    private void startEmptyQuery() {
	mEmptyView.setVisibility(View.VISIBLE);
	mEmptyTextView.setVisibility(View.GONE);
	mQueryProgressView.setVisibility(View.VISIBLE);
	mClearButton.setVisibility(View.GONE);

    Uri contactsUri = null;
	String[] prjs = null;
	String where = null;
	String sortOrder = SORT_KEY_ORDER;
	// Each source picks its own image loader, URI and projection; the column positions in
	// getCustomContact and onQueryComplete depend on these projections.
	if (mScreenType == SCREEN_TYPE_LOCAL) {
	    mImageLoader = new ImageLoader(getActivity(),
		    1);
	    contactsUri = ContactsUtils.getContactPhoneUri();
	    prjs = ContactsProjection.CONTACTS_PHONE_PROJECTION;
	} else if (mScreenType == SCREEN_TYPE_COMPANY) {
	    mImageLoader = new ImageLoader(getActivity(),
		    2);
	    contactsUri = UriHelper.getUri(
		    "company_contact_tab", mUserId);
	    prjs = CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION;
	    sortOrder = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
	}
	// A missing URI or projection goes straight to the no-contacts state without querying.
	if (contactsUri == null || prjs == null) {
	    mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
	    return;
	}
	if (mQueryContactsHandler == null) {
	    mQueryContactsHandler = new QueryContactsHandler(getActivity());
	}
	mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
	// No selection is passed, so every row of the source comes back, sorted for the alphabet
	// index.
	mQueryContactsHandler.startQuery(QUERY_TOKEN, null, contactsUri, prjs,
		where, null, sortOrder);
    }

    /**
     * Filtering calls runQueryOnBackgroundThread on a worker thread and applies the result later,
     * so getCount here may still reflect the cursor from before filtering.
     */
    private void startSearchQuery(String query) {
	if (mContactsAdapter != null) {
	    mClearButton
		    .setVisibility(isInSearching() ? View.VISIBLE : View.GONE);
	    mContactsAdapter.getFilter().filter(query);
	    if (mContactsAdapter.getCount() > 0)
		mContactListView.setSelection(0);
	}
    }

    private final class QueryContactsHandler extends AsyncQueryHandler {

	public QueryContactsHandler(Context context) {
	    super(context.getContentResolver());
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    // A missing, closed or empty result has its cursor closed and shows the no-contacts
	    // message.
	    if (cursor == null || cursor.isClosed() || cursor.moveToFirst()==false ) {
		if (cursor != null && !cursor.isClosed()) {
		    cursor.close();
		}
		mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		return;
	    }

	    if (getActivity() == null || getActivity().isFinishing()) {
		if (cursor != null && !cursor.isClosed()) {
		    cursor.close();
		    return;
		}
	    }
	    mFirstAlphabetView.setVisibility(View.VISIBLE);

	    // column index of the sort key in the projection
	    int position = -1;
	    // Index 6 pairs with the local phone projection and 13 with the company summary
	    // projection; any other screen type stops here.
	    if (mScreenType == SCREEN_TYPE_LOCAL) {
		position = 6;
	    } else if (mScreenType == SCREEN_TYPE_COMPANY) {
		position = 13;
	    }
	    if (position < 0) {
        	mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		return;
	    }
	    // The indexer reads each row's sort key from that column and groups rows into the sections
	    // of ALPHABET_INDEXS.
	    mAlphabetIndexer = new AlphabetIndexer(cursor, position, ALPHABET_INDEXS);
	    if (cursor.getCount() > 0) {
	        mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
	    } else {
	        mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
	    }
	    // The adapter takes over the cursor and closes it on the next changeCursor.
	    mContactsAdapter.changeCursor(cursor);

	    // show the section letter of the first contact
	    try {
		// Row 0's section seeds the floating title before any scrolling; for example, section 1
		// gives 'A'.
		int section = mAlphabetIndexer.getSectionForPosition(0);
		String firstTitle = String.valueOf(ALPHABET_INDEXS.charAt(section));
		mFirstAlphabetView.setText(firstTitle);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * check searching state
     * 
     * @return true or false
     */
    private boolean isInSearching() {
	// Only emptiness is tested, so text of just spaces still counts as searching.
	return (mSearchEditView != null && !TextUtils
		.isEmpty(mSearchEditView.getEditableText().toString())) ? true
		: false;
    }

    /**
     * get the search text you have inputed in the edit.
     */
    private String getSearchText() {
	return mSearchEditView == null ? "" : mSearchEditView
		.getEditableText().toString();
    }

    /**
     * Changes views on the thread that created the fragment, so runQueryOnBackgroundThread can
     * report its outcome from a worker thread.
     */
    private final Handler mStopLoadHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case QUERY_COMPLETE:
		mEmptyView.setVisibility(View.GONE);
		mQueryProgressView.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.GONE);
		break;

	    case QUERY_NO_CONTACTS: // no contact at all
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.VISIBLE);
		mEmptyTextView.setText(R.string.no_contacts);
		break;

	    case QUERY_NO_RESULTS: // no search results.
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

    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {

	}

	@Override
	public void afterTextChanged(Editable edit) {
	    // Empty text restores the alphabet bar, the floating title and the full list. Non-empty
	    // text drops the indexer, because filtered rows no longer match its sections, and hides
	    // both alphabet views.
	    String input = edit.toString();
	    if (TextUtils.isEmpty(input)) {
		mContactAlphaView.setVisibility(View.VISIBLE);
		mFirstAlphabetView.setVisibility(View.VISIBLE);
		// startEmptyQuery reuses the current adapter, which receives the new cursor in
		// onQueryComplete.
		startEmptyQuery();
	    } else {
		mAlphabetIndexer = null;
		mContactAlphaView.setVisibility(View.GONE);
		mFirstAlphabetView.setVisibility(View.GONE);
		startSearchQuery(input);
	    }
	}
    };

    private Handler mOverlayHandler = new Handler();

    /**
     * Hides the letter overlay; OnAlphaChanged posts it with a delay.
     */
    private class OverlayThread implements Runnable {
	@Override
	public void run() {
	    mOverlayView.setVisibility(View.GONE);
	}
    }

    @Override
    public void OnAlphaChanged(String name, int index) {
	// Blank letters are ignored.
	if (name == null || name.trim().length() <= 0) {
	    return;
	}

	hideSoftInputFromWindow();

	mOverlayView.setText(name);
	mOverlayView.setVisibility(View.VISIBLE);
	// Removing the pending hide first restarts the 700 ms timer, so sliding across letters keeps
	// the bubble up until 700 ms after the last one.
	mOverlayHandler.removeCallbacks(overlayThread);
	mOverlayHandler.postDelayed(overlayThread, 700);
	try {
	    // index is the section in ALPHABET_INDEXS, for example 1 for 'A', and the list jumps to
	    // the first row of that section. Any failure, such as having no indexer during a search,
	    // is only logged.
	    int position = mAlphabetIndexer.getPositionForSection(index);
	    mContactListView.setSelection(position);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Drops focus from the search box and hides the keyboard. It returns false on every path, so
     * touch listeners that return its result never consume the event.
     */
    private boolean hideSoftInputFromWindow() {

	if (mSearchEditView != null) {
	    mSearchEditView.clearFocus();
	}

	InputMethodManager imm = (InputMethodManager) getActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);

	if (imm == null || getActivity().getCurrentFocus() == null) {
	    return false;
	}

	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
		.getWindowToken(), 0);
	return false;
    }

    /**
     * 该监听器是用于调整列表滚动过程中悬浮字符的变化 避免滑动过程中高频率的刷新导致界面效果不好
     */
    private OnScrollListener mOnScrollListener = new OnScrollListener() {

	// These fields hold the last values from onScroll, which are replayed when scrolling stops.
	private int scrollState = 0;
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	private long time = 0;
	// Minimum gap in milliseconds between title updates while scrolling.
	private static final long INTERVAL = 100L;
	private boolean scrollFlag = false;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    // When scrolling comes to rest, the last position is replayed with scrollFlag set, so the
	    // final title is right even if that last onScroll was throttled.
	    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
		    && this.scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
		scrollFlag = true;
		onScroll(view, firstVisibleItem, visibleItemCount,
			totalItemCount);
	    }
	    this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	    this.firstVisibleItem = firstVisibleItem;
	    this.visibleItemCount = visibleItemCount;
	    this.totalItemCount = totalItemCount;

	    long timeNow = System.currentTimeMillis();
	    // For example, with calls at 1000 ms and 1050 ms, the first updates the title and the
	    // second returns, unless it is the forced call made after scrolling stopped.
	    if (timeNow - time > INTERVAL) {
		time = timeNow;
	    } else {
		if (!scrollFlag) {
		    return;
		} else {
		    scrollFlag = false;
		}
	    }
	    // The indexer only exists for the full (non-search) list.
	    if (mAlphabetIndexer == null || isInSearching()) {
		return;
	    }
	    try {
		int section = mAlphabetIndexer.getSectionForPosition(firstVisibleItem);
		int nextSecPosition = mAlphabetIndexer.getPositionForSection(section + 1);

		// Only a change in the top row can change the title letter.
		if (firstVisibleItem != mLastFirstVisibleItem) {
		    String alphabet = String.valueOf(ALPHABET_INDEXS.charAt(section));
		    if (!mFirstAlphabetView.getText().equals(alphabet)) {
			mFirstAlphabetView.setText(String.valueOf(alphabet));
		    }
		}
		// The next section starts on the second visible row. Once the top row's bottom edge rises
		// above the title's height, the title switches to the next letter: with a 40 px title and
		// the top row's bottom at 30 px, the next section's letter is shown.
		if (nextSecPosition == firstVisibleItem + 1) {
		    View childView = view.getChildAt(0);
		    if (childView != null) {
			int titleHeight = mFirstAlphabetView.getHeight();
			int bottom = childView.getBottom();
			if (bottom < titleHeight) {
			    section = mAlphabetIndexer.getSectionForPosition(nextSecPosition);
			}
			String alphabet = String.valueOf(ALPHABET_INDEXS.charAt(section));
			if (!mFirstAlphabetView.getText().equals(alphabet)) {
			    mFirstAlphabetView.setText(String.valueOf(alphabet));
			}
		    }
		}
		mLastFirstVisibleItem = firstVisibleItem;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View view, MotionEvent event) {

	    return hideSoftInputFromWindow();
	}
    };

    /**
     * Binds contact rows and, through the adapter's filter, runs search queries.
     */
    protected class ContactsAdapter extends ResourceCursorAdapter {
	protected static final int FETCH_IMAGE_MSG = 1;
	private Context mContext;

	public ContactsAdapter(Context context) {
	    super(context, R.layout.select_share_contact_list_item_layout, null);
	    mContext = context;
	}

	/**
	 * Runs on the filter's worker thread and matches the text as a prefix. It posts the outcome to
	 * mStopLoadHandler: no contacts when the text is empty, no results otherwise.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    String query = constraint.toString();
	    Cursor cursor = null;

	    Uri contactsUri = null;
	    // Local search matches a name prefix, a number prefix with dashes, spaces and plus signs
	    // stripped, or a raw number starting with 1 followed by the text. For example, with text
	    // 5550, a stored 555-0100 matches as 5550100, and a stored 15550100 matches the 1-prefixed
	    // form.
	    if (mScreenType == SCREEN_TYPE_LOCAL) {
		mImageLoader = new ImageLoader(getActivity(),
			1);
		contactsUri = ContactsUtils.getContactPhoneUri();
		cursor = mContext.getContentResolver().query(contactsUri,
		        ContactsProjection.CONTACTS_PHONE_PROJECTION,
			"display_name LIKE ? || '%' OR REPLACE(REPLACE(REPLACE(data1, \"-\", \"\"), \" \", \"\"), \"+\", \"\") LIKE ? || '%' OR REPLACE(REPLACE(REPLACE(data1, \"-\", \"\"), \" \", \"\"), \"+\", \"\") LIKE ? || '%' OR data1 LIKE ? || '%' OR data1 LIKE ? || '%'",
			new String[] { query, query, query, "1" + query,
				"1" + query }, SORT_KEY_ORDER);
	    } else if (mScreenType == SCREEN_TYPE_COMPANY) {
		// Company search matches a name prefix, any word in the name that starts with the text, or
		// the text anywhere in the sort key.
		mImageLoader = new ImageLoader(getActivity(),
			2);
		contactsUri = UriHelper.getUri("company_contact_tab", mUserId);
		cursor = mContext.getContentResolver().query(contactsUri,
		        CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION,
			"Company_Contact_Display_Name LIKE ? || '%' OR Company_Contact_Display_Name LIKE '%' || ' ' || ? || '%' OR Company_Contact_Sort_Key LIKE '%' || ? || '%' OR Company_Contact_Sort_Key LIKE '%' || ' ' || ? || '%'",
			new String[] { query, query, query, query },
			"Company_Contact_Sort_Key COLLATE LOCALIZED ASC");
	    }

	    if (cursor == null || cursor.isClosed() ||cursor.getCount() == 0) {
		if (TextUtils.isEmpty(query)) {
		    mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		} else {
		    mStopLoadHandler.sendEmptyMessage(QUERY_NO_RESULTS);
		}
	    } else {
		mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
	    }
	    // The filter hands this cursor to the adapter in place of the previous one.
	    return cursor;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

	    View v = super.newView(context, cursor, parent);
	    ContactItemView itemView = new ContactItemView();
	    itemView.sectionView = (TextView) v
		    .findViewById(R.id.first_alpha_text);
	    itemView.photoView = (ImageView) v.findViewById(R.id.photo_img);
	    itemView.nameView = (TextView) v.findViewById(R.id.display_name_view);
	    itemView.contentView = (TextView) v.findViewById(R.id.content_view);
	    itemView.checkbox = (CheckBox) v.findViewById(R.id.check_box);
	    v.setTag(itemView);
	    return v;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
	    if (cursor == null || cursor.isClosed()) {
		return;
	    }

	    ContactItemView viewHolder = (ContactItemView) view.getTag();
	    final ContactShowInfo contact = getCustomContact(cursor);
	    viewHolder.nameView.setText(contact.display_name);
	    viewHolder.contentView.setVisibility(View.VISIBLE);
	    // Local rows show the number type and number. Company rows show the group label for type
	    // 1; otherwise they show department and title, treating the literal string null as absent,
	    // so an empty department with title Manager gives just Manager.
	    if (mScreenType == SCREEN_TYPE_LOCAL) {
		viewHolder.contentView.setText(contact.contact_label + " : "
			+ contact.contact_content);
	    } else if (mScreenType == SCREEN_TYPE_COMPANY) {
	        if (contact.contact_type == 1) {
	            viewHolder.contentView.setText(R.string.group);
	        } else {
		    String department = "";
		    if (!TextUtils.isEmpty(contact.contact_department) && !contact.contact_department.equals("null")) {
			department = contact.contact_department;
		    }
		    String title = "";
		    if (!TextUtils.isEmpty(contact.contact_title) && !contact.contact_title.equals("null")) {
			title = contact.contact_title;
		    }
		    viewHolder.contentView.setText(department
			    + (TextUtils.isEmpty(department) ? "" : " ") + title);
		}
	    }

	    // Section headers depend on the indexer, so they are hidden during a search.
	    if (isInSearching()) {
		viewHolder.sectionView.setVisibility(View.GONE);
	    } else { // hide or unhide the sectionView
		try {
		    int position = cursor.getPosition();
		    int section = mAlphabetIndexer.getSectionForPosition(position);
		    // The header shows only on the row that starts its section: if section A begins at row
		    // 3, row 3 shows the letter and rows 4 onward hide it. The letter itself comes from
		    // getTitle on the name, not from the indexer.
		    if (position == mAlphabetIndexer.getPositionForSection(section)) {
			viewHolder.sectionView.setText(getTitle(contact.display_name));
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			viewHolder.sectionView.setOnClickListener(null);
		    } else {
			viewHolder.sectionView.setVisibility(View.GONE);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
        viewHolder.checkbox.setVisibility(View.VISIBLE);
		if (mSelectCompanyMemberList == null) {
		    mSelectCompanyMemberList = new ArrayList<Long>();
		}
		if (mSelectNativeMemberList == null) {
		    mSelectNativeMemberList = new ArrayList<Long>();
		}
		// The checkbox reflects the selection list of the current source, so ids from the two
		// sources never collide.
		if (mScreenType == SCREEN_TYPE_COMPANY) {
		    viewHolder.checkbox.setChecked(mSelectCompanyMemberList
			    .contains(contact.contact_id));
		} else {
		    viewHolder.checkbox.setChecked(mSelectNativeMemberList
			    .contains(contact.contact_id));
		}
		// A new listener is made on each bind and captures this row's contact; a click toggles its
		// id in the list of the source active at click time.
		viewHolder.checkbox.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			if (mScreenType == SCREEN_TYPE_COMPANY) {
			    if (mSelectCompanyMemberList
				    .contains(contact.contact_id)){
				// Boxing to Long makes remove delete by value rather than by index.
				mSelectCompanyMemberList.remove(Long.valueOf(contact.contact_id));
			    }else {
					mSelectCompanyMemberList.add(contact.contact_id);

				}
			}else {
			    if (mSelectNativeMemberList.contains(contact.contact_id)){
				mSelectNativeMemberList.remove(Long.valueOf(contact.contact_id));
			    } else {
				mSelectNativeMemberList.add(contact.contact_id);
			    }
			}
		    }
		});

	    try {
		// 对联系人头像进行处理
		if (mScreenType == SCREEN_TYPE_COMPANY) {
			// Type 1 and type 2 company rows use fixed icons, other company rows load their
			// avatar, and local rows load by photo id; each loaded key is recorded for cache
			// clearing in onDestroy.
			if (contact.contact_type == 1 ) {
				viewHolder.photoView.setImageResource(R.drawable.icon_bizcard_top_group_cards);
			} else if (contact.contact_type == 2) {
				viewHolder.photoView.setImageResource(R.drawable.icon_company_devices);
			} else {
				mImageLoader.displayImage(contact.avatar, viewHolder.photoView);
				mKeyList.add(contact.avatar);
			}
		} else {
		    mImageLoader.displayImage(String.valueOf(contact.photo_id),
			    viewHolder.photoView);
		    mKeyList.add(String.valueOf(contact.photo_id));
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Reads the current cursor row into a ContactShowInfo, using fixed column positions that match
     * the active source's projection; returns null for a null or closed cursor.
     */
    private ContactShowInfo getCustomContact(Cursor cursor) {
	if (cursor == null || cursor.isClosed()) {
	    return null;
	}
	ContactShowInfo contact = new ContactShowInfo();
	if (mScreenType == SCREEN_TYPE_LOCAL) {
	    contact.contact_id = cursor.getLong(0);
	    contact.display_name = cursor
		    .getString(4);

	    long labelId = cursor.getLong(3);
	    contact.contact_label = ContactsUtils.getPhoneNumberTag(
		    getActivity(), labelId);
	    contact.contact_content = cursor
		    .getString(2);
	    contact.photo_id = cursor
		    .getLong(5);
	} else if (mScreenType == SCREEN_TYPE_COMPANY) {
	    // For company rows, the id used for selection is column 2, not the row id in column 0.
	    contact.id = cursor.getLong(0);
	    contact.display_name = cursor
		    .getString(6);
	    contact.contact_id = cursor
		    .getLong(2);
	    contact.contact_title = cursor
		    .getString(7);
	    contact.contact_department = cursor
		    .getString(8);
	    contact.avatar = cursor
		    .getString(9);
	    contact.contact_type = cursor.getInt(1);
	}
	return contact;
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
		int position, long id) {
	    try {
		// getItem moves the adapter's cursor to the clicked row before it is read.
		Cursor cursor = (Cursor) mContactsAdapter.getItem(position);
		if (cursor != null) {
		    ContactShowInfo contact = getCustomContact(cursor);
		    // groups and devices cannot join a conference
		    if (mScreenType == SCREEN_TYPE_COMPANY
			    && (contact.contact_type == 1
					|| contact.contact_type == 2)) {
				showToast(R.string.cannot_select_group_or_device, Toast.LENGTH_SHORT);
			return;
		    }
		}

		// Other rows toggle through the checkbox's own listener, so row taps and checkbox taps
		// share one selection path.
		View checkbox = (View) view.findViewById(R.id.check_box);
		checkbox.performClick();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    };

    /**
     * Reuses a single Toast, so repeated taps update the message instead of stacking toasts; on
     * API levels below 14 it is cancelled before being shown again.
     */
    private void showToast(int id, int duration) {
	if (mToast == null) {
	    mToast = Toast.makeText(getActivity(), id, duration);
	} else {
	    mToast.setText(id);
	    mToast.setDuration(duration);
	}
	if (Compatibility.getApiLevel() < 14) {
	    mToast.cancel();
	}
	mToast.show();
    }

    /**
     * Builds a popup with voice settings and dial pad actions, each of which dismisses the popup
     * first. The background drawable, together with outside-touchable, lets a touch outside the
     * popup close it.
     */
    private void initPopupWindow() {
	View popupWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_of_ringout, null);
	View voipSettingsView = popupWindowView.findViewById(R.id.button_popup_voip_setting);
	View dialPadView = popupWindowView.findViewById(R.id.button_popup_dial_pad);

	voipSettingsView.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		mPopupWindow.dismiss();
		VoipUtils.showVoipSettingDialog(getActivity(), false);
	    }
	});
	dialPadView.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		mPopupWindow.dismiss();
		Intent intent = new Intent(getActivity(), RingOutActivity.class);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
	    }
	});
	mPopupWindow = new PopupWindow(popupWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
	mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	mPopupWindow.setOutsideTouchable(true);
	mPopupWindow.setFocusable(true);
    }

    /**
     * Returns the uppercase first letter of a name that starts with an ASCII letter, so alice
     * gives A. Otherwise the pinyin of the first character decides, so a pinyin of zhang gives Z.
     * Empty names, or pinyin without a leading letter, give '#'.
     */
    protected String getTitle(String name) {
	if (TextUtils.isEmpty(name)) {
	    return POUND_FOR_UNKNOWN;
	}

	Matcher matcher = mPattern.matcher(name);

	if (!matcher.find()) {
	    char[] pinyinArray = name.toCharArray();
	    String pinyinFirst = PinYinUtils.getPinYin(String.valueOf(pinyinArray[0]));

	    if (TextUtils.isEmpty(pinyinFirst)) {
		return POUND_FOR_UNKNOWN;
	    } else {
		Matcher m = mPattern.matcher(pinyinFirst);
		return m.find() ? pinyinFirst.trim().substring(0, 1)
			.toUpperCase() : POUND_FOR_UNKNOWN;
	    }
	} else {
	    return name.trim().substring(0, 1).toUpperCase();
	}
    }

    /**
     * Returns the first Hanyu Pinyin reading of c from pinyin4j, or null when the library returns
     * no readings.
     */
    private String pinyin(char c) {
	String[] array = PinyinHelper.toHanyuPinyinStringArray(c);

	String[] stringArray = array;

	if (stringArray == null) {
	    return null;
	}

	return stringArray[0];
    }
}
