/*
 * Runs a dial pad screen: keypad presses and hardware keys go through RingOutKeyListener into
 * mDigits, and each text change drives a T9 and number search plus a toggle between the history
 * list and the search results list. Three in-memory contact lists (company users, friends and
 * device contacts) are rebuilt on worker threads while holding `lock`. Searches run on the
 * Filter's worker thread and hand their results to mStopLoadHandler, which alone replaces
 * mResultList. History merges VoIP summary rows from QueryHandler with device call-log rows from
 * UpdateLocalCallLogTask. onCreate registers the receivers and starts loading before onViewCreated
 * builds the views that onResume and every callback touch.
 */
package com.belbefen.android.ringout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.GetAppLogTASK;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.ClearHistoryService;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsProjection;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsProjection;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.history.HistoryDetailActivity;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesSummaryProjection;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.search.SearchItem;
import com.belbefen.android.search.SearchItemLoader;
import com.belbefen.android.search.SearchUtils;
import com.belbefen.android.settings.SettingsUtils;
import com.belbefen.android.settings.speeddial.SpeedDialDAO;
import com.belbefen.android.threadmng.ThreadManager;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EasiioAnimation;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.utils.ToneGeneratorUtils;
import com.belbefen.android.utils.widgets.ContactInfoItem;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.voip.VoIPSettingsDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RingOutFragment extends Fragment implements TextWatcher,
        View.OnClickListener, View.OnLongClickListener, RingOutHistoryAdapter.OnSelectListener {

    /**
     * Token for the message-summary query; startQueryVoipCall cancels any pending query with this
     * token before starting a new one, so only the newest result reaches onQueryComplete.
     */
    private static final int							QUERY_TOKEN						= 10521;
    private static final int							QUERY_CALL_LOG_TOKEN			= 10522;
    private static final int							QUERY_CALL_LOG_COMPLETE			= 10;

    private View 										mDigitsLayout;
    private TextView									mEmptyTextView;
    /**
     * Holds the dialed string; the key listener edits it and the TextWatcher callbacks read it,
     * even while it is hidden behind mDigitsNameView.
     */
    private EditText									mDigits;
    /**
     * Shown instead of mDigits when the input is empty or matches a company user's id; while it is
     * visible, DEL clears the whole input instead of one character.
     */
    private TextView									mDigitsNameView;
    private ImageButton									mBtnCall;
    private ImageButton									mBtnVideo;
    private ImageButton									mBtnUser;
    private ImageButton									mBtnBackspace;
    
    /**
     * Created in buildLayout, so startQuery (from onResume, the receivers and the observer)
     * depends on onViewCreated having run first.
     */
    private QueryHandler 								mQueryHandler;

    private RingOutHistoryAdapter						mHistoryAdapter;
    private ListView 									mHistoryListView;
    private View 										mRingOutKeypadLayout;

    /**
     * Exists only between onResume and onPause, and only when key tones are enabled; playTone
     * checks it for null.
     */
    private ToneGeneratorUtils							mToneGenerator;
    private boolean 									mKeyTonesEnabled;
    /**
     * Characters the DialerKeyListener lets into mDigits; the '+' entry is what lets the
     * KEYCODE_PLUS injected by a long press on zero reach the text.
     */
    private static final char[] 						DIAL_CHARS						= new char[] { '+', '0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', '*', '#' };
    private RingOutAgent 								mRingOutAgent;

    /**
     * Each of the three contact lists is replaced as a whole by its init method under `lock`; a
     * search that is running keeps iterating the reference it already read.
     */
    private List<SearchItem>							mCompanyContactList;
    /**
     * Keeps the server friend lookup to a single run per fragment instance; onCreate resets it,
     * and startToSyncEasiioFriendsFromServer sets it before submitting the task.
     */
    private boolean										mHasSyncEasiioFriendsFromServer	= false;
    /**
     * Static, so every instance shares it; a non-empty search sets it at its start and clears it
     * at its end, and QUERY_SEARCH_COMPLETE drops results while it is set.
     */
    private static boolean								mIsSearching					= false;
    /**
     * What values for mStopLoadHandler; QUERY_NO_WHATS_UP and QUERY_COMPLETE come from
     * QueryHandler, QUERY_SEARCH_COMPLETE from the filter and QUERY_EASIIO_FRIENDS from
     * initSearchData.
     */
    private static final int 							QUERY_NO_WHATS_UP				= 1;
    private static final int 							QUERY_COMPLETE					= 0;
    private static final int 							QUERY_SEARCH_COMPLETE			= 2;
    
	private static final int 							QUERY_EASIIO_FRIENDS 			= 3;
    
    /**
     * Read in onCreate before initSearchData, because the loaders, the searches and
     * startQueryVoipCall all build provider URIs or DAO lookups from it.
     */
    private long										mUserId							= 0;

    private SearchAdapter 								mSearchAdapter;
    private ListView 									mSearchListView;
    private RelativeLayout								mLayoutRingoutHistory;
    private View										mEmptyView;
    private static final String							SORT_KEY_ORDER					= "sort_key COLLATE LOCALIZED ASC";
    /**
     * Last number called; it makes the call buttons clickable on empty input, and pressing call
     * with empty input copies it into mDigits.
     */
    private String                                     mLastSuccessNumber;
    
    private LayoutInflater								mInflater;
    private SearchItemLoader 							mImageLoader;
    
    private CallLogChangeReceiver 						mCallLogChangeReceiver;
    private CompleteSyncCompanyUserReceiver				mCompleteSyncCompanyUserReceiver;
    private MessageListChangeReceiver					mMessageListChangeReceiver;

    /**
     * Holds the return value of RingOutAgent.call; while true, KEYCODE_CALL is ignored. onPause
     * and onActivityResult clear it.
     */
    private boolean                                     mCallActive;
    public static final String TAG = "[EASIIO]RingOutFragment";

	/**
	 * Static flag that the add-contact buttons set to 1 before leaving for the contact editor, so
	 * the next onResume keeps the typed digits once and resets it to 0.
	 */
	public static int ADD_CONTACTS = 0;
	/**
	 * Current search results; SearchAdapter and mSearchItemClickListener read it, and only the
	 * QUERY_SEARCH_COMPLETE handler assigns it.
	 */
	private Vector<SearchItem> mResultList;
	/**
	 * Set by the call and video buttons just before they inject KEYCODE_CALL; the key listener
	 * turns it into the last argument of RingOutAgent.call, 1 for video and 0 otherwise.
	 */
	private boolean mCallWithVideo = false;
	private LinearLayout mLayoutHistoryEdit;
	private Button mBtnCancel;
	private Button mBtnDelete;
	private Button mBtnSelectAll;
	
	private List<SearchItem> mLocalContactList;
	private List<SearchItem> mEasiioFriendsList;

	/**
	 * Passed to mImageLoader.clearCache in onDestroy; nothing in this class adds to it.
	 */
	private List<String> mKeyList = new ArrayList<String>();
	/**
	 * Serializes the three list-rebuild tasks, so a full reload and a partial reload from a sync
	 * broadcast never fill lists at the same time.
	 */
	Lock lock = new ReentrantLock();
	
    public RingOutFragment() {
        MarketLog.i(TAG, "RingOutFragment instance");
    }

	/*
	 * true 代表有searching 线程执行中
	 *
	 * false 代表 没有searching 线程执行
	 * */
	private static boolean isInSearching() {
		return mIsSearching;
	}

	/*
	 * 设置是否有searching 线程执行
	 *
	 * isSearching
	 * */
	private static void setInSearching(boolean isSearching) {
		mIsSearching = isSearching;
	}

	/**
	 * Takes no argument bundle; the fragment reads all its state from the provider and settings
	 * once it is attached.
	 */
	public static RingOutFragment newInstance() {
        RingOutFragment fragment = new RingOutFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MarketLog.i(TAG, "onCreateView...");
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.ringout_fragment_layout, container, false);
       
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	MarketLog.i(TAG, "onViewCreated...");
        super.onViewCreated(view, savedInstanceState);

        mCallActive = false;
        // Must be read before buildLayout, because buildLayout calls isCallBtnClickable, which
        // checks this value.
        mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(getActivity());
		
        buildLayout(view, DeviceUtils.getDisplayOrientation(getActivity()));

        // Created after the views; the key listener and longClickDigits are the only code that
        // uses it.
        mRingOutAgent = new RingOutAgent(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "OnCreate...");
        
		// Set before initSearchData because the background loaders build their URIs from mUserId.
		mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		
		mImageLoader = new SearchItemLoader(getActivity());
		mHasSyncEasiioFriendsFromServer = false;
		setInSearching(false);
		
		// Starts loading the search lists before any view exists; results only matter once the
		// user types.
		initSearchData();
		
		// Company sync completion reloads all three lists; friends sync completion reloads only
		// the friends list and asks the host to sync local friends.
		mCompleteSyncCompanyUserReceiver = new CompleteSyncCompanyUserReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belbefen.android.action.ACTION_COMPLETE_SYNC_COMPANY_USER");
		filter.addAction("com.belbefen.android.action.ACTION_COMPLETE_SYNC_EASIIO_FRIENDS");
		getActivity().registerReceiver(mCompleteSyncCompanyUserReceiver, filter);
		
		mMessageListChangeReceiver = new MessageListChangeReceiver();
		IntentFilter intentFilter = new IntentFilter("com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
		getActivity().registerReceiver(mMessageListChangeReceiver, intentFilter);
		
		// Any phone-state change or outgoing call reloads the device call-log part of the history.
		mCallLogChangeReceiver = new CallLogChangeReceiver();
		IntentFilter callLogChangeFilter = new IntentFilter();
		callLogChangeFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		callLogChangeFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		getActivity().registerReceiver(mCallLogChangeReceiver, callLogChangeFilter);
		
		// Observes the whole contacts tree (descendants included); every change rebuilds the local
		// contact list and reruns both history queries.
		getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MarketLog.i(TAG, "onResume...");
    	
    	// Refreshed on each resume because a call may have been placed from elsewhere, for example
    	// the native dialer path.
    	mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(getActivity());
    	mBtnCall.setClickable(isCallBtnClickable());
		mBtnVideo.setClickable(isCallBtnClickable());
		
		// The default of 1 means a device without this setting plays tones; the generator uses
		// STREAM_SYSTEM at volume 30.
		mKeyTonesEnabled = (Settings.System.getInt(getActivity().getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0);
		if (mKeyTonesEnabled) {
			mToneGenerator = new ToneGeneratorUtils(getActivity(), AudioManager.STREAM_SYSTEM, 30);
		}
		
		/* 1. 只有为默认添加联系人定义值的情况下 设置拨号键为空，使程序再重新初始化时，拨号键为空。
		 * 2. 如果该参数为非默认值 就让程序执行完相应的功能后将该值再变回默认值。如 添加联系人或选择联系人对话框。*/
		if (0 == ADD_CONTACTS) {
			mDigits.setText("");
		}else{
			ADD_CONTACTS = 0;	
		}

		// Reloads both history sources on every resume, so deletions or calls made while paused
		// show up.
		startQuery();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	MarketLog.i(TAG, "onPause...");
    	
    	// Cleared so that a call flow which took the user away from this screen does not keep
    	// blocking the call key after returning.
    	mCallActive = false;
    	
    	if (null != mToneGenerator) {
			// Released here and recreated in onResume, so the generator is held only while the
			// fragment is in the foreground.
			mToneGenerator.destroy();
			mToneGenerator = null;
		}
    }
    
    @Override
    public void onDestroy() {
    	MarketLog.i(TAG, "onDestroy...");
    	super.onDestroy();
    	
    	if (null != mToneGenerator) {
			mToneGenerator.destroy();
			mToneGenerator = null;
		}
    	
    	if (null != mImageLoader && null != mKeyList) {
    		// Drops cached photos for mKeyList, then drops the loader itself.
    		mImageLoader.clearCache(mKeyList);
    		mImageLoader = null;
    	}
    	
    	if (null != mHistoryAdapter) {
    		mHistoryAdapter = null;
    	}
    	
		// Each receiver is unregistered once and its field nulled; the company-sync receiver and
		// the observer are wrapped in try blocks because unregistering something not registered
		// throws.
		if (null != mMessageListChangeReceiver) {
			getActivity().unregisterReceiver(mMessageListChangeReceiver);
			mMessageListChangeReceiver = null;
		}
		
		if (null != mCallLogChangeReceiver) {
			getActivity().unregisterReceiver(mCallLogChangeReceiver);
			mCallLogChangeReceiver = null;
		}
		
		try{
			if (null != mCompleteSyncCompanyUserReceiver) {
				getActivity().unregisterReceiver(mCompleteSyncCompanyUserReceiver);
				mCompleteSyncCompanyUserReceiver = null;
			}
		}catch (Exception e) {
			
		}

		try {
			getActivity().getContentResolver().unregisterContentObserver(mContactObserver);
		} catch (Exception e) {
			
		}
    }
    
    private void buildLayout(View view, int orientation) {
    	mRingOutKeypadLayout = view.findViewById(R.id.ring_out_keypad_layout);
    	// Returning true consumes every touch that reaches the keypad container itself, so those
    	// touches are not passed on to views beneath it.
    	mRingOutKeypadLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        	
        });
    	// Starts in the same state that afterTextChanged sets for empty input: digits row hidden,
    	// empty name view shown, EditText hidden.
    	mDigitsLayout = view.findViewById(R.id.digits_layout);
    	mDigitsLayout.setVisibility(View.GONE);
    	mDigitsNameView = (TextView) view.findViewById(R.id.digits_name_view);
		mDigits = (EditText) view.findViewById(R.id.digits);
		
    	mDigitsNameView.setVisibility(View.VISIBLE);
    	mDigitsNameView.setText("");
    	mDigits.setVisibility(View.GONE);
    	
    	// Puts the selection at the end, so keys injected through the listener append.
    	Selection.setSelection(mDigits.getEditableText(), mDigits.length());
    	// All on-screen keys inject key codes into this listener instead of editing the text, so
    	// hardware and on-screen input take one path.
    	mDigits.setKeyListener(new RingOutKeyListener());
    	// The fragment is its own TextWatcher: onTextChanged feeds the search filter and
    	// afterTextChanged switches views and button states.
    	mDigits.addTextChangedListener(this);
    	// The cursor stays hidden until the field is tapped with text in it (see the R.id.digits
    	// case in onClick).
    	mDigits.setCursorVisible(false);
    	mDigits.setOnClickListener(this);
    	
    	mBtnBackspace = (ImageButton) view.findViewById(R.id.button_backspace);
    	mBtnBackspace.setOnClickListener(this);
    	// Backspace is clickable, long-clickable and enabled only when there is text;
    	// afterTextChanged keeps these in step afterwards.
    	mBtnBackspace.setClickable(mDigits.length() != 0);
		mBtnBackspace.setOnLongClickListener(this);
		mBtnBackspace.setLongClickable(mDigits.length() != 0);
		mBtnBackspace.setEnabled(mDigits.length() > 0);
		mBtnBackspace.setImageResource(R.drawable.icon_dialpad_backspace_nor);
		
        mBtnCall = (ImageButton) view.findViewById(R.id.button_call);
        mBtnCall.setOnClickListener(this);
        // Clickable only when there is input or a last number to redial (see isCallBtnClickable).
        mBtnCall.setClickable(isCallBtnClickable());
        
        mBtnVideo = (ImageButton) view.findViewById(R.id.button_video);
        mBtnVideo.setOnClickListener(this);
        mBtnVideo.setClickable(isCallBtnClickable());
        
        mBtnUser = (ImageButton) view.findViewById(R.id.button_add_contact);
        mBtnUser.setOnClickListener(this);
        mBtnUser.setClickable(mDigits.length() != 0);
        mBtnUser.setEnabled(mDigits.length() > 0);
        mBtnUser.setImageResource(R.drawable.icon_dialpad_add_contact_nor);
        
        mEmptyView = view.findViewById(R.id.empty_layout);
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_textview);
		mEmptyView.setVisibility(View.GONE);
		
        mHistoryListView = (ListView)view.findViewById(R.id.ringout_history_listview);
        mHistoryListView.setVisibility(View.VISIBLE);
        mQueryHandler = new QueryHandler(getActivity());

		// Passing this registers onSelect, which keeps the select-all button label in step with
		// the adapter's selection.
		mHistoryAdapter = new RingOutHistoryAdapter(getActivity(), this);
		mHistoryListView.setAdapter(mHistoryAdapter);
		mHistoryListView.setOnItemClickListener(onItemClickListener);
		mHistoryListView.setOnItemLongClickListener(onItemLongClickListener);
		// Both lists share mTouchListener, so touching either one hides the keypad.
		mHistoryListView.setOnTouchListener(mTouchListener);
        
		mLayoutRingoutHistory = (RelativeLayout) view.findViewById(R.id.layout_ringout_history);

		mLayoutHistoryEdit = (LinearLayout) view.findViewById(R.id.layout_history_edit);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
		mBtnDelete = (Button) view.findViewById(R.id.btn_delete);
		mBtnSelectAll = (Button) view.findViewById(R.id.btn_select_all);
		mSearchListView = (ListView) view.findViewById(R.id.ringout_search_listview);
		mSearchListView.setOnItemClickListener(mSearchItemClickListener);
		// The adapter reads mResultList directly, so notifyDataSetChanged after the handler
		// replaces that field is enough to refresh it.
		mSearchAdapter = new SearchAdapter();
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setVisibility(View.GONE);
		mSearchListView.setOnTouchListener(mTouchListener);
    	
    	// All twelve keys share onClick and onLongClick, which dispatch on the view id; zero is
    	// wired separately below.
    	view.findViewById(R.id.one).setOnClickListener(this);
		view.findViewById(R.id.two).setOnClickListener(this);
		view.findViewById(R.id.three).setOnClickListener(this);
		view.findViewById(R.id.four).setOnClickListener(this);
		view.findViewById(R.id.five).setOnClickListener(this);
		view.findViewById(R.id.six).setOnClickListener(this);
		view.findViewById(R.id.seven).setOnClickListener(this);
		view.findViewById(R.id.eight).setOnClickListener(this);
		view.findViewById(R.id.nine).setOnClickListener(this);
		view.findViewById(R.id.star).setOnClickListener(this);
		view.findViewById(R.id.pound).setOnClickListener(this);
		
        view.findViewById(R.id.one).setOnLongClickListener(this);
        view.findViewById(R.id.two).setOnLongClickListener(this);
        view.findViewById(R.id.three).setOnLongClickListener(this);
        view.findViewById(R.id.four).setOnLongClickListener(this);
        view.findViewById(R.id.five).setOnLongClickListener(this);
        view.findViewById(R.id.six).setOnLongClickListener(this);
        view.findViewById(R.id.seven).setOnLongClickListener(this);
        view.findViewById(R.id.eight).setOnLongClickListener(this);
        view.findViewById(R.id.nine).setOnLongClickListener(this);
        view.findViewById(R.id.star).setOnLongClickListener(this);
        view.findViewById(R.id.pound).setOnLongClickListener(this);
		
        View view0 = view.findViewById(R.id.zero);
        view0.setOnClickListener(this);
        view0.setOnLongClickListener(this);
        
        mBtnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setHistoryEdit(false);
			}
        	
        });
        
        // Asks for confirmation only when at least one row is selected; otherwise it shows a toast
        // and stays in edit mode.
        mBtnDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ArrayList<RingOutHistoryAdapter.SelectedItem> items = mHistoryAdapter.getSelectedNumbers();
				
				if (null != items && items.size() != 0) {
					showDeleteHistoryDialog(items);
				} else {
					Toast.makeText(getActivity(), R.string.selected_no_ringout_history, Toast.LENGTH_SHORT).show();
				}
			}
        	
        });
        
        mBtnSelectAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Flips the local flag, relabels the button and pushes the state to the adapter;
				// onSelect later re-reads the adapter's own state when single rows change.
				isSelectedAll = !isSelectedAll;
				mBtnSelectAll.setText(isSelectedAll ? R.string.dialog_deselect_all : R.string.dialog_select_all);
				mHistoryAdapter.checkAllNumbers(isSelectedAll);
			}
        	
        });
    }
    
    /**
     * Keeps the adapter's edit mode and the visibility of the edit bar (cancel, delete, select
     * all) in step.
     */
    private void setHistoryEdit(boolean isEdit) {
    	mHistoryAdapter.setEdit(isEdit);
    	mLayoutHistoryEdit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Deletes by item kind: VoIP rows remove both the history records and the VoIP summary message
     * for that number; device rows delete one call-log entry by id when the number is empty, else
     * every entry with that number. startQuery then reloads both lists.
     */
    private void deleteHistory(ArrayList<RingOutHistoryAdapter.SelectedItem> items) {
    	long userId = EasiioProviderHelper.getCurrentUserId(getActivity());
    	
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isVoipCall) {
				HistoryDAO.clearHistoryByContact(getActivity(), userId, items.get(i).number);
				MessagesDAO.clearVoIPCallSummaryMessageByContact(getActivity(), userId, items.get(i).number);
			} else {
				if (TextUtils.isEmpty(items.get(i).number)) {
					// common call log
					CallLogUtils.deleteCallLogsById(getActivity(), items.get(i).id);
				} else {
					CallLogUtils.deleteCallLogsByNumber(getActivity(), items.get(i).number);
				}
			}
		}
		
		// Runs after every delete, so the list reflects the provider rather than the adapter's old
		// rows.
		startQuery();
    }
    
    /**
     * Hands the numbers and the current user id to ClearHistoryService, so the removal runs
     * outside the query callback; a failure to start it is ignored.
     */
    private void clearHistory(ArrayList<String> list) {
    	long userId = EasiioProviderHelper.getCurrentUserId(getActivity());
    	
		try {
			Intent intent = new Intent(getActivity(), ClearHistoryService.class);
			intent.putStringArrayListExtra("list", list);
			intent.putExtra("userId", userId);
			getActivity().startService(intent);
		} catch (Exception e) {
			
		}
    }
    
    private void showDeleteHistoryDialog(final ArrayList<RingOutHistoryAdapter.SelectedItem> items) {

		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_history);
		builder.setMessage(R.string.delete_history_all);

		builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deletes first, then leaves edit mode, so the reload started by deleteHistory
				// runs against an adapter that no longer shows checkboxes.
				deleteHistory(items);
				setHistoryEdit(false);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		EasiioAlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.setDialogWidth(getActivity(), dialog);
	}
    
    /**
     * True when digits are typed or a last number exists; for example empty input with a saved
     * last number is clickable, and pressing call then fills in that number.
     */
    private boolean isCallBtnClickable() {
    	return (mDigits.length() != 0 || !TextUtils.isEmpty(mLastSuccessNumber));
    }
    
    private void injectKeyEvent(int keyCode) {
		// Calls the key listener directly instead of dispatching through the view, so on-screen
		// keys work while mDigits is hidden and without focus.
		mDigits.getKeyListener().onKeyDown(mDigits, mDigits.getEditableText(), keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}
    
    private void playTone(View view, int tone, int delayMs) {
    	// Plays only when tones are enabled, a generator exists and the ringer is neither silent
    	// nor vibrate.
    	if (mKeyTonesEnabled && null != mToneGenerator) {
    		int ringMode = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    		
    		if (ringMode != AudioManager.RINGER_MODE_SILENT && ringMode != AudioManager.RINGER_MODE_VIBRATE) {
    			mToneGenerator.playTone(tone, delayMs);
    		}
    	}
    }

	@Override
	public void afterTextChanged(Editable arg0) {
		// A null Editable is treated as empty input.
		String digits = "";
		
		if (arg0 != null) {
			digits = arg0.toString();
		}
		
		// Call and video stay enabled at all times; only their clickable state depends on input.
		mBtnCall.setEnabled(true);
		mBtnVideo.setEnabled(true);
		
		// Empty input restores the history view and disables add-contact and backspace; non-empty
		// input shows the digits row and the search list.
		if (TextUtils.isEmpty(digits)) {
			mDigitsLayout.setVisibility(View.GONE);
			mDigits.setCursorVisible(false);
			mDigitsNameView.setVisibility(View.VISIBLE);
			mDigitsNameView.setText("");
			mDigits.setVisibility(View.GONE);
			
			mLayoutRingoutHistory.setVisibility(View.VISIBLE);
	    	
			mSearchListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
			
			mBtnUser.setClickable(false);
			mBtnUser.setEnabled(false);
			mBtnBackspace.setClickable(false);
			mBtnBackspace.setLongClickable(false);
			mBtnBackspace.setEnabled(false);
			mBtnUser.setImageResource(R.drawable.icon_dialpad_add_contact_nor);
			mBtnBackspace.setImageResource(R.drawable.icon_dialpad_backspace_nor);
		} else {
			mDigitsLayout.setVisibility(View.VISIBLE);
			mLayoutRingoutHistory.setVisibility(View.GONE);
	    	
			mSearchListView.setVisibility(View.VISIBLE);
			mBtnUser.setClickable(true);
			mBtnUser.setEnabled(true);
			mBtnBackspace.setClickable(true);
			mBtnBackspace.setLongClickable(true);
			mBtnBackspace.setEnabled(true);
			mBtnUser.setImageResource(R.drawable.bg_dialpad_add_contact_button);
			mBtnBackspace.setImageResource(R.drawable.bg_dialpad_backspace_button);

			// When the input is a user id that CompanyDAO finds, the user's display name replaces
			// the digits and the method returns; a later DEL then clears the whole input.
			if (UserInfoUtils.isUserId(digits)) {
				CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(getActivity(), mUserId, digits);
				
				if (user != null) {
					mDigitsNameView.setVisibility(View.VISIBLE);
					mDigits.setVisibility(View.GONE);
					mDigitsNameView.setText(user.display_name);
					return;
				} else {
					mDigitsNameView.setVisibility(View.GONE);
					mDigits.setVisibility(View.VISIBLE);
				}
			} else {
				mDigitsNameView.setVisibility(View.GONE);
				mDigits.setVisibility(View.VISIBLE);
			}
		}
		
        // Recomputed after every change, because clearing the input can leave only
        // mLastSuccessNumber to make the buttons clickable.
        mBtnCall.setClickable(isCallBtnClickable());
		mBtnVideo.setClickable(isCallBtnClickable());
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		try {
			// Each change queues a filter pass on the Filter's worker thread; results return
			// through publishResults and mStopLoadHandler.
			mSearchAdapter.getFilter().filter(s);
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onClick(View view) {
		// Digit, star and pound keys each give haptic feedback, a 100 ms DTMF tone and an injected
		// key code; the call and video buttons inject KEYCODE_CALL, so the listener places the
		// call.
		switch (view.getId()) {
	        case R.id.one:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_1, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_1);
	            break;
	        }
	        case R.id.two:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_2, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_2);
	            break;
	        }
	        case R.id.three:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_3, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_3);
	            break;
	        }
	        case R.id.four:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_4, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_4);
	            break;
	        }
	        case R.id.five:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_5, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_5);
	            break;
	        }
	        case R.id.six:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_6, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_6);
	            break;
	        }
	        case R.id.seven:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_7, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_7);
	            break;
	        }
	        case R.id.eight:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_8, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_8);
	            break;
	        }
	        case R.id.nine:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_9, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_9);
	            break;
	        }
	        case R.id.star:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_S, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_STAR);
	            break;
	        }
	        case R.id.zero:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_0, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_0);
	            break;
	        }
	        case R.id.pound:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	playTone(view, ToneGenerator.TONE_DTMF_P, 100);
	        	injectKeyEvent(KeyEvent.KEYCODE_POUND);
	            break;
	        }
	        case R.id.button_backspace:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	injectKeyEvent(KeyEvent.KEYCODE_DEL);
	        	break;
	        }
	        case R.id.button_call:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        	
	        	// Used only for the log line; the key listener reads mDigits itself when it
	        	// handles KEYCODE_CALL.
	        	String phone = mDigits.getText().toString().replaceAll(" ", "");
	    		
	            MarketLog.i(TAG, "User pressed Call soft btn; phone num: " + phone);
	    		
				// Cleared before injecting, so a call placed through this button is audio even if
				// the video button was pressed earlier.
				mCallWithVideo = false;
	            injectKeyEvent(KeyEvent.KEYCODE_CALL);
	            break;
	        }
	        case R.id.button_video:{
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				mCallWithVideo = true;
	            injectKeyEvent(KeyEvent.KEYCODE_CALL);
	            break;
	        }
	        case R.id.button_add_contact:{
	        	
	        	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    		MarketLog.i(TAG, "User pressed User soft btn; phone num: "
	    	        		 + mDigits.getText().toString());
	    		// Opens either an info dialog for an existing contact or the add-contact dialog.
	    		judgePersonalContact();
	            break;
	        }
	        case R.id.digits:{
	        	// Shows the cursor only when there is text to place it in.
	        	if (mDigits.length() != 0) {
					mDigits.setCursorVisible(true);
				}
	        	
	        	break;
	        }
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Digits 1 to 9 try speed dial; returning false for a digit with no speed-dial entry
		// leaves the long click unconsumed, so releasing the key still types the digit as a normal
		// click.
		switch (view.getId()) {
        case R.id.one: {
            return longClickDigits("1");
        }

        case R.id.two: {
            return longClickDigits("2");
        }

        case R.id.three: {
            return longClickDigits("3");
        }
        
        case R.id.four: {
            return longClickDigits("4");
        }
        
        case R.id.five: {
            return longClickDigits("5");
        }
        
        case R.id.six: {
            return longClickDigits("6");
        }
        
        case R.id.seven: {
            return longClickDigits("7");
        }
        
        case R.id.eight: {
            return longClickDigits("8");
        }

        case R.id.nine: {
            return longClickDigits("9");
        }

        case R.id.zero: {
    	    // A long press on zero gives a longer 300 ms tone and inserts '+' instead of '0'.
    	    playTone(view, ToneGenerator.TONE_DTMF_0, 300);
    	    injectKeyEvent(KeyEvent.KEYCODE_PLUS);
        	return true;
        }

        case R.id.button_backspace: {
        	// Clears the whole input; setPressed(false) resets the button's pressed look because
        	// this consumed long click ends the gesture.
        	mDigits.getEditableText().clear();
        	mBtnBackspace.setPressed(false);
        	return true;
        }

        default: {
        	break;
        }
		}
		
		return false;
	}

    /**
     * Looks up the speed-dial number for a key; an empty result returns false. Offline, a
     * non-user-id number goes to the native dialer if native calls are allowed, otherwise to an
     * error dialog; online, it goes to RingOutAgent as an audio call.
     */
    private boolean longClickDigits(String shortNum) {
    	String dialNum = SpeedDialDAO.getSpeedDialNumberByShortNumber(getActivity(), shortNum);
    	
    	if (TextUtils.isEmpty(dialNum)) {
    		return false;
    	}
    	
    	if (!NetworkUtils.isEasiioAvailable(getActivity())
    			&& !UserInfoUtils.isUserId(dialNum)) {
			if (VoIPSettingsDAO.isOpenNativeCall(getActivity())) {
				// use native phone to call
            	Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", dialNum, null));
                
                NativePhoneCallHelper.useNativePhoneAppToCall(getActivity(), intent);
                // Saved so that a later call press on empty input redials it.
                EasiioProviderHelper.saveLastCallNumber(getActivity(), dialNum);
                return true;
			} else {
				DialogUtils.showEasiioAlertDialog(getActivity(),
						R.string.call_error_title,
						R.string.call_error_message_network_error);
				return true;
			}
		}
		
		MarketLog.i(TAG, "Start RO Agent: " + dialNum);
		// The result sets mCallActive, which blocks the call key until onPause or onActivityResult
		// clears it.
		mCallActive = mRingOutAgent.call(dialNum, null, true, 0);
    	return true;
    } 

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MarketLog.i(TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
        
        super.onActivityResult(requestCode, resultCode, data);

        // Only the ring-out request code is handled; any result unblocks the call key, a result
        // other than RINGOUT_RESULT_FAIL refreshes the last number, and RINGOUT_RESULT_OK also
        // clears the input.
        if (requestCode == EasiioConstants.ACTIVITY_REQUEST_CODE_RINGOUT_CALL) {
        	mCallActive = false;
        	
        	if (resultCode != EasiioConstants.RINGOUT_RESULT_FAIL) {
	            MarketLog.i(TAG, "onActivityResult():  Call Success");
	            mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(getActivity());
	            
	            if (resultCode == EasiioConstants.RINGOUT_RESULT_OK) {
					mDigits.getText().clear();
	            }
        	}
        }
    }

	private void judgePersonalContact() {
		String inputNumber = mDigits.getText().toString();
		
		// The binding carries hasContact, the display name and the original number used by both
		// dialogs.
		ContactBinding binding = ContactsUtils.bindContactByNumber(getActivity(), inputNumber);
		
		if (binding.hasContact) {
			showExistingDialog(binding);
		} else {
			showAddContactDialog(binding);
		}
	}
    
	private void showExistingDialog(ContactBinding binding) {

		String title = getResources().getString(R.string.contact_exists);
		// The message is filled with the bound contact's name and number.
		String message = getResources().getString(R.string.contact_exists_message, binding.displayName, binding.originalNumber);

		DialogUtils.showEasiioAlertDialog(getActivity(), title, message);
	}

	private void showAddContactDialog(final ContactBinding binding) {

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		
		View v = mInflater.inflate(R.layout.dialog_create_new_contact_layout,
				null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setContentView(v);
		builder.setTitle(getActivity().getString(R.string.contact_add));

		final EasiioAlertDialog dialog = builder.create();
		
		Button createNewBtn = (Button) dialog.findViewById(R.id.button_create_new_contact);
		
		createNewBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
				try {
					// Set before starting the editor, so the onResume that follows the return
					// keeps the digits instead of clearing them.
					ADD_CONTACTS = 1;
					
					startActivity(ContactsUtils.getCreateNewContactIntent(getActivity(),
							null, binding.originalNumber));
				} catch (ActivityNotFoundException e) {
					MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
				}

			}
		});

		Button addExistingBtn = (Button) dialog.findViewById(R.id.button_add_to_existing);
		addExistingBtn.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			
			try {
				// Same flag as the create button, so adding to an existing contact also keeps the
				// digits on return.
				ADD_CONTACTS = 1;
				
				startActivity(ContactsUtils.getAddToContactIntent(getActivity(), binding.originalNumber));
			} catch (ActivityNotFoundException e) {
				MarketLog.e(TAG,
						"add to exsiting contact start activity error: "
								+ e.toString());
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			}
		});

		dialog.show();
		DialogUtils.setDialogWidth(getActivity(), dialog);
	}

    private AdapterView.OnItemClickListener mSearchItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (mResultList != null && mResultList.size() > 0) {
					// Items are read from mResultList by position, so they match what
					// SearchAdapter shows.
					SearchItem item = mResultList.get(position);
					
					// company contacts, local contacts and friends may have several numbers to choose from
					if ((item.type == 0) 
							|| (item.type == 2)
							|| (item.type == 9)) {
						// Types 0, 2 and 9 are the types searchCompanyNumberData assigns to name
						// matches, so those rows open a number chooser; rows typed 1 or 3,
						// assigned to number matches, dial directly.
						new RingOutPhoneSelectorDialog(getActivity(), mUserId, item).show();
					} else {
						if (!TextUtils.isEmpty(item.contact)) {
							mDigits.setText(item.contact);
						}
						
						// Fills mDigits with the item's number, then runs the call button's
						// onClick, which injects KEYCODE_CALL.
						mBtnCall.performClick();
					}
				}
			} catch (Exception ex) {

			}
		}
    };
    
    private void initSearchData() {
		MarketLog.w(TAG, "initSearchData...");

		// Builds company, friends and local lists in one task under `lock`, skipping the company
		// list for free-org members, then posts QUERY_EASIIO_FRIENDS; the server friend lookup it
		// starts reads mLocalContactList, which is already filled by then.
		ThreadManager.getNewInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				MarketLog.w(TAG, "initSearchData start....");
				lock.lock();
				
				boolean isFreeOrg = EasiioProviderHelper.isFreeOrgMember(getActivity());
				
				if (!isFreeOrg) {
					initCompanyContactData();
				}
				
				initEasiioFriendsData();
				initLocalContactData();
				lock.unlock();
				
				if (mStopLoadHandler != null) {
					mStopLoadHandler.sendEmptyMessage(QUERY_EASIIO_FRIENDS);
				}
				
				MarketLog.w(TAG, "initSearchData end....");
			}
		});
	}
    
	private void initEasiioFriendsDataInThread() {
		MarketLog.w(TAG, "initEasiioFriendsDataInThread...");

		// Rebuilds only the friends list, under the same lock as the full reload.
		ThreadManager.getNewInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				MarketLog.w(TAG, "initEasiioFriendsDataInThread start....");
				lock.lock();
				initEasiioFriendsData();
				lock.unlock();
				MarketLog.w(TAG, "initEasiioFriendsDataInThread end....");
			}
		});
	}

	private void initLocalContactDataInThread() {
		MarketLog.w(TAG, "initLocalContactDataInThread...");

		// Rebuilds only the local contact list; the contacts observer triggers this.
		ThreadManager.getNewInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				MarketLog.w(TAG, "initLocalContactDataInThread start....");
				lock.lock();
				initLocalContactData();
				lock.unlock();
				MarketLog.w(TAG, "initLocalContactDataInThread end....");
			}
		});
	}
	
	private void initCompanyContactData() {
		// A new list is filled and assigned only when complete, rather than clearing the one
		// searches may be reading.
		List<SearchItem> list = new ArrayList<SearchItem>();
		Cursor cur = null;

		try {

			Uri uri = UriHelper.getUri("company_user_info_tab", mUserId);
			String[] Projection = CompanyProjection.CompanyUserInfoSearchProjection.SUMMARY_PROJECTION;
			String sortkey = "Contact_T9_All COLLATE LOCALIZED ASC";
			// Only rows with Contact_Type '0' are loaded, sorted by their full T9 string; the
			// column indices below follow the order of SUMMARY_PROJECTION.
			String where = "Contact_Type = '0'";
			
			cur = getActivity().getContentResolver().query(uri, Projection,
					where, null, sortkey);

			if (cur != null && cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					SearchItem item = new SearchItem();
					// Every item starts as type 0; searchCompanyNumberData later rewrites type to
					// 0 or 1 depending on how it matched.
					item.type = 0;
					item.sub_type = 0;
					item.id = cur.getLong(1);
					item.name = cur.getString(7);
					item.head_image = cur.getString(8);
					item.contact_key = cur.getString(2);
					
					// Rows keyed "ext" are dropped; the cursor must advance before continue, or
					// the loop would read the same row forever.
					if (item.contact_key.equals("ext")) {
						cur.moveToNext();
						continue; // ignore ext type
					}
					item.contact = cur.getString(3);
					// An item with no name falls back to its number, so name matching and display
					// still have text.
					if (TextUtils.isEmpty(item.name)) {
						item.name = item.contact;
					}
					item.t9_all = cur.getString(5);
					item.t9_first = cur.getString(6);
					
					// Rows with no number are not added, because every search branch needs a
					// number to dial.
					if (!TextUtils.isEmpty(item.contact)) {
						list.add(item);
					}

					cur.moveToNext();
				}
			}

		} catch (Exception e) {
			MarketLog.e(TAG, "initCompanyContactData failed, e : " + e.toString());
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		// Assigned after the cursor closes; if the query throws midway, the rows read so far still
		// become the list.
		mCompanyContactList = list;
	}
	
	private void initEasiioFriendsData() {
		List<SearchItem> list = new ArrayList<SearchItem>();
		Cursor cur = null;

		try {
			Uri uri = UriHelper.getUri("easiio_friends_table", mUserId);
			String[] Projection = EasiioFriendsProjection.SUMMARY_PROJECTION;
			String sortkey = "Sort_Key COLLATE LOCALIZED ASC";
			
			cur = getActivity().getContentResolver().query(uri, Projection,
					null, null, sortkey);

			if (cur != null && cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					SearchItem item = new SearchItem();
					// Friends items use type 9 and an empty contact_key; the indices follow
					// EasiioFriendsProjection.SUMMARY_PROJECTION.
					item.type = 9;
					item.sub_type = 0;
					item.id = cur.getLong(0);
					item.name = cur.getString(3);
					item.head_image = cur.getString(4);
					item.contact_key = "";
					item.contact = cur.getString(2);
					
					if (TextUtils.isEmpty(item.name)) {
						item.name = item.contact;
					}

					item.t9_all = cur.getString(8);
					item.t9_first = cur.getString(9);
					
					// Entries with no number are skipped, as in the company loader.
					if (!TextUtils.isEmpty(item.contact)) {
						list.add(item);
					}

					cur.moveToNext();
				}
			}

		} catch (Exception e) {
			MarketLog.e(TAG, "initEasiioFriendsData failed, e : " + e.toString());
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		mEasiioFriendsList = list;
	}
	
	private void initLocalContactData() {
		List<SearchItem> list = new ArrayList<SearchItem>();
		Cursor cur = null;
		
		try {
			Uri uri = ContactsUtils.getContactPhoneUri();
			
			String[] Projection = ContactsProjection.CONTACTS_PHONE_PROJECTION;
			cur = getActivity().getContentResolver().query(uri, Projection,
					null, null, SORT_KEY_ORDER);

			if (cur != null && cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					SearchItem item = new SearchItem();
					// Local contacts get type 2, and their T9 strings are computed here from the
					// name's spelling, since the contacts provider does not supply them.
					item.type = 2;
					item.id = cur.getLong(1);
					item.name = cur.getString(4);
					item.photo_id = cur.getLong(5);
					item.spell_all = PinYinUtils.getPinYin(item.name);
					item.t9_all = SearchUtils.charToT9(item.spell_all);
					
					item.spell_first_space = PinYinUtils.getPinYinHeadChar(item.name, true);
					// Removes spaces from the initials, so a head-char string of "z s" becomes
					// "zs" before it is turned into T9 digits.
					item.spell_first = TextUtils.isEmpty(item.spell_first_space) ? "" : item.spell_first_space.replace(" ", "");
					item.t9_first = SearchUtils.charToT9(item.spell_first);
					
					// Spaces are removed so prefix and contains matches work against typed input,
					// which never contains spaces.
					item.contact = cur.getString(2).replaceAll(" ", "");
					
					int content_key = cur.getInt(3);
					// Turns the provider's phone-type int into a label that getView shows as
					// "label:number" for type 3 rows.
					item.contact_key = ContactsUtils.getPhoneNumberTag(getActivity(),
							content_key);

					list.add(item);
					
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "initLocalContactData failed, e : " + e.toString());
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		mLocalContactList = list;
		
	}
    
    /**
     * Sorts matches into six buckets and joins them in rank order: exact number, T9 initials
     * prefix, full T9 prefix, number prefix, T9 contains, number contains. The map, keyed by name,
     * keeps friends and local contacts out when a name already matched. item.type is rewritten on
     * the shared list objects, so it reflects the latest search.
     */
    private Vector<SearchItem> searchCompanyNumberData(String filterStr) {
		setInSearching(true);
		Vector<SearchItem> list = new Vector<SearchItem>();
		
		Map<String, SearchItem> map = new HashMap<String, SearchItem>();

		if (!TextUtils.isEmpty(filterStr)) {

			ArrayList<SearchItem> numberEqualsList = new ArrayList<SearchItem>();
			ArrayList<SearchItem> t9FirstStartMatchList = new ArrayList<SearchItem>();
			ArrayList<SearchItem> t9StartMatchList = new ArrayList<SearchItem>();
			ArrayList<SearchItem> t9ContainMatchList = new ArrayList<SearchItem>();
			ArrayList<SearchItem> numberStartMatchList = new ArrayList<SearchItem>();
			ArrayList<SearchItem> numberContainMatchList = new ArrayList<SearchItem>();

			// Holds the id of the last company row matched by name; the company list is sorted by
			// T9, so further rows of that contact usually follow right away and are skipped.
			long id = -1;
			
			if (mCompanyContactList != null && mCompanyContactList.size() > 0) {
				for (SearchItem item : mCompanyContactList) {
					// skip further numbers of a contact already matched by name
					if (TextUtils.isEmpty(item.contact) || ((id != -1) && (id == item.id))) {
						continue;
					}

					if (item.contact.equals(filterStr)) {
						item.type = 1;
						
						// An exact match on a number goes to the top bucket with type 1; an exact
						// match on a user id falls through and is ranked by name with type 0
						// instead.
						if (!UserInfoUtils.isUserId(item.contact)) {
							map.put(item.name, item);
							// Both the name and the name without spaces are keyed, so a later
							// entry spelled either way counts as a duplicate.
							map.put(item.name.replace(" ", ""), item);
							numberEqualsList.add(item);
							continue;
						}
					}

					item.type = 0;

					// Name matching needs both T9 strings; with "23" typed, t9_first "234" is an
					// initials prefix match, and t9_all "9923" only a contains match.
					if (!TextUtils.isEmpty(item.t9_all) && !TextUtils.isEmpty(item.t9_first)) {
						if(item.t9_first.startsWith(filterStr)){
							id = item.id;

							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9FirstStartMatchList.add(item);
							
							continue;
						} else if(item.t9_all.startsWith(filterStr)) {
							id = item.id;

							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9StartMatchList.add(item);
							
							continue;
						} else if (item.t9_all.contains(filterStr) || item.t9_first.contains(filterStr)) {
							
							id = item.id;
							
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9ContainMatchList.add(item);
							continue;
						}
					}

					// A row that fell through to number matching ends the run of same-contact
					// skipping.
					id = -1;
					item.type = 1;
					
					// User-id numbers are never matched as numbers, only by name.
					if (!UserInfoUtils.isUserId(item.contact)) {
						if (item.contact.startsWith(filterStr)) {
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							numberStartMatchList.add(item);
						} else if (item.contact.contains(filterStr)) {
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							numberContainMatchList.add(item);
						}
					}
				}
			}
			
			if (mEasiioFriendsList != null && mEasiioFriendsList.size() > 0) {
				for (SearchItem item : mEasiioFriendsList) {
					// Friends are matched by name only; an entry whose name already matched a
					// company row is skipped.
					if (map.containsKey(item.name) || TextUtils.isEmpty(item.contact)) {
						continue;
					} 

					item.type = 9;
					
					if (!TextUtils.isEmpty(item.t9_all)
							&& !TextUtils.isEmpty(item.t9_first)) {
						if (item.t9_first.startsWith(filterStr)) {
							id = item.id;
							
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9FirstStartMatchList.add(item);
						} else if (item.t9_all.startsWith(filterStr)) {
							id = item.id;
							
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9StartMatchList.add(item);
						} else if (item.t9_all.contains(filterStr)
								|| item.t9_first.contains(filterStr)) {
							id = item.id;
							
							map.put(item.name, item);
							map.put(item.name.replace(" ", ""), item);
							t9ContainMatchList.add(item);
						}
					}
				}
			}
			
			if (mLocalContactList != null && mLocalContactList.size() > 0) {
				for (SearchItem item : mLocalContactList) {
					if (map.containsKey(item.name) || TextUtils.isEmpty(item.contact)) {
						continue;
					} 
					
					// Local contacts are typed 3 for number matches and 2 for name matches; only
					// the exact name is keyed, so a local entry does not hide a later one with the
					// same name minus spaces.
					if (item.contact.equals(filterStr)) {
						item.type = 3;
						map.put(item.name, item);
						numberEqualsList.add(item);
						
						continue;
					}
					
					item.type = 2;
					
					if (!TextUtils.isEmpty(item.t9_all)
							&& !TextUtils.isEmpty(item.t9_first)) {
						if (item.t9_first.startsWith(filterStr)) {
							map.put(item.name, item);
							t9FirstStartMatchList.add(item);
							continue;
						} else if (item.t9_all.startsWith(filterStr)) {
							map.put(item.name, item);
							t9StartMatchList.add(item);
							continue;
						} else if (item.t9_all.contains(filterStr)
								|| item.t9_first.contains(filterStr)) {
							map.put(item.name, item);
							t9ContainMatchList.add(item);
							continue;
						}
					}
					
					item.type = 3;
					if (item.contact.startsWith(filterStr)) {
						map.put(item.name, item);
						numberStartMatchList.add(item);
					} else if(item.contact.contains(filterStr)) {
						map.put(item.name, item);
						numberContainMatchList.add(item);
					}
				}
			}

			// Order of the joins sets the ranking; for example, with "5" typed, an entry whose
			// number starts with 5 comes before one whose T9 only contains 5.
			for (int index = 0; index < numberEqualsList.size(); index++) {
				list.add(numberEqualsList.get(index));
			}
			
			for (int index = 0; index < t9FirstStartMatchList.size(); index++) {
				list.add(t9FirstStartMatchList.get(index));
			}
			
			for (int index = 0; index < t9StartMatchList.size(); index++) {
				list.add(t9StartMatchList.get(index));
			}
			
			for (int index = 0; index < numberStartMatchList.size(); index++) {
				list.add(numberStartMatchList.get(index));
			}
			
			for (int index = 0; index < t9ContainMatchList.size(); index++) {
				list.add(t9ContainMatchList.get(index));
			}
			
			for (int index = 0; index < numberContainMatchList.size(); index++) {
				list.add(numberContainMatchList.get(index));
			}

			setInSearching(false);
		}

		return list;
	}

	private void startQuery() {
		MarketLog.i(TAG, "startQuery");

		// The two history sources load independently; the adapter merges them through
		// updateVoipCall and updateCallLog.
		startQueryVoipCall();
		startQueryCallLog();
	}

	private void startQueryVoipCall() {
		MarketLog.i(TAG, "startQueryVoipCall");
		
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		
		Uri uri = UriHelper.getUri("message_summary_tab", mUserId);

		// Asks for summary rows with Message_Type '1000' for the current user, newest first.
		mQueryHandler.startQuery(QUERY_TOKEN, null, uri, MessagesSummaryProjection.SUMMARY_PROJECTION,
				"Message_Type = '1000'", null,
				"Create_Time DESC");
	}
	
	private void startQueryCallLog() {
		MarketLog.i(TAG, "startQueryCallLog");
		
		// A new AsyncTask is made per call, because an AsyncTask instance can run only once.
		new UpdateLocalCallLogTask().execute();
	}

	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			MarketLog.d(TAG, "onQueryComplete(token = " + token + ")");

			Activity activity = getActivity();
			
			// When the activity is finishing the cursor is closed and dropped without touching the
			// views.
			if (activity != null && activity.isFinishing()) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				
				return;
			}

			switch (token) {
				case QUERY_TOKEN: {
					
					MarketLog.d(TAG, "onQueryComplete all whats up...");
					
					try {
						if (cursor == null) {
						MarketLog.d(TAG, "onQueryComplete(): cursor==null; return");
						
						if (mStopLoadHandler != null) {
							mStopLoadHandler.sendEmptyMessage(QUERY_NO_WHATS_UP);
						}
						
						return;
						}
						
						List<RingOutHistoryBean> list = new ArrayList<RingOutHistoryBean>();
						ArrayList<String> clearList = new ArrayList<String>();

						if (!cursor.isClosed() && cursor.getCount() > 0) {
							cursor.moveToFirst();

							while (!cursor.isAfterLast()) {
								RingOutHistoryBean history = CallLogUtils.readVoipCallLog(cursor);
								if (history != null) {
									// Summary rows with no number are deleted from the provider
									// instead of being shown.
									if (TextUtils.isEmpty(history.number)) {
										MessagesDAO.deleteSingleSummaryMessage(getActivity(), mUserId, history._id);
									} else {
										// Rows of types 10 to 13 are not shown; their numbers go
										// to clearHistory, and every other type is listed.
										switch (history.type) {
										case 10:
										case 11:
										case 12:
										case 13:
											clearList.add(history.number);
											break;
										default:
												list.add(history);
											break;
										}
									}
								}
								
								cursor.moveToNext();
							}

							// A non-empty result asks the host activity to sync its data; an empty
							// one only hides the empty view.
							if (mStopLoadHandler != null) {
								mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
							}
						} else {
							if (mStopLoadHandler != null) {
								mStopLoadHandler.sendEmptyMessage(QUERY_NO_WHATS_UP);
							}
						}

						// Called even with an empty list, so entries removed from the provider
						// disappear from the adapter.
						mHistoryAdapter.updateVoipCall(list);
						
						if (null != clearList && clearList.size() > 0) {
							clearHistory(clearList);
						}
					} catch (Exception ex) {
						MarketLog.e(TAG, "onQueryComplete error, e = " + ex.toString());
					} finally {
						// The cursor is closed here on every path, since the list has already
						// copied what it needs.
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles every key for mDigits: DEL, CALL or ENTER, and BACK are handled here, and other keys
	 * go to DialerKeyListener, which inserts only DIAL_CHARS.
	 */
	private class RingOutKeyListener extends DialerKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			return DIAL_CHARS;
		}

		@Override
		public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
			switch (keyCode) {
		        case KeyEvent.KEYCODE_DEL:{
		        	// While the name view is visible the digits are hidden, so one DEL clears the
		        	// whole user id rather than a single character.
		        	if (mDigitsNameView.getVisibility() == View.VISIBLE) {
		        		mDigits.getEditableText().clear();
		        	} else {
		        		super.onKeyDown(view, content, keyCode, event);
		        	}
		        	
		            break;
		        }
		        case KeyEvent.KEYCODE_CALL:
		        case KeyEvent.KEYCODE_ENTER: {
		        	// judge *7880078801# and *7880078803# keys
		        	String number = mDigits.getText().toString();
		        	// Typing either fixed code string and pressing call runs a command instead of
		        	// a call: the first starts GetAppLogTASK, the second opens the echo-type
		        	// dialog whose save broadcasts ACTION_COMPLETE_RELOGIN and clears the input.
		        	if (number.equals("*7880078801#")) { // *7880078801#
		            	new GetAppLogTASK(getActivity()).execute();
		            	break;
		        	} else if (number.equals("*7880078803#")) {
		        		// *7880078803#
		        		if (getActivity() != null) {
		        			SettingsUtils.showEchoTypeSettingDialog(getActivity(), new SettingsUtils.OnClickSaveButtonListener() {
								
								@Override
								public void onClickSaveButton() {
									final String restartService = "com.belbefen.android.action.ACTION_COMPLETE_RELOGIN";
			                			
			                		try {
			                			Intent intent = new Intent(restartService);
			                			getActivity().sendBroadcast(intent);

			                			mDigits.getEditableText().clear();
			                		} catch (Exception e) {
			                			MarketLog.e(TAG, "finish failed: " + e.toString());
			                		}
								}
							});
		        		}
		        		
		        		break;
		        	}
		        	
		            // While a call is active the key is ignored; with empty input the last number
		            // is filled in and the cursor moved to the end without calling, so a second
		            // press places the call.
		            if (!mCallActive) {
		                
		                if (TextUtils.isEmpty(number)) {
		                	mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(getActivity());
		                	mDigits.setText(mLastSuccessNumber);
		                	mDigits.setSelection(mDigits.length());
		                	break;
		                }
		                
		        		// Offline, only user ids go on to the agent; other numbers use the native
		        		// dialer when allowed, else an error dialog.
		        		if (!NetworkUtils.isEasiioAvailable(getActivity())
								&& !UserInfoUtils.isUserId(number)) {
							if (VoIPSettingsDAO.isOpenNativeCall(getActivity())) {
								// use native phone to call
			                	Intent intent = new Intent(Intent.ACTION_DIAL,
			                            Uri.fromParts("tel", number, null));
			                    
			                    NativePhoneCallHelper.useNativePhoneAppToCall(getActivity(), intent);
			                    EasiioProviderHelper.saveLastCallNumber(getActivity(), number);
							} else {
								DialogUtils.showEasiioAlertDialog(getActivity(),
										R.string.call_error_title,
										R.string.call_error_message_network_error);
							}
							
							break;
						}
				        
				        MarketLog.i(TAG, "Start RO Agent: " + number);
				        // Input is cleared whatever the call returns, and the result blocks
				        // further calls until mCallActive is cleared.
				        mCallActive = mRingOutAgent.call(number, null, true, (mCallWithVideo ? 1 : 0));
				        mDigits.setText("");
		            }
		        	
		        	break;
		        }
		        // BACK is consumed here without changing the text.
		        case KeyEvent.KEYCODE_BACK:{
		        	break;
		        }
		        default: {
		        	super.onKeyDown(view, content, keyCode, event);
		        	break;
		        }
		    }

		    // Returns true for every key, so the EditText treats all of them as handled.
		    return true;
		}

	}
	
	private class UpdateLocalCallLogTask extends AsyncTask<Void, Void, List<RingOutHistoryBean>> {

		@Override
		protected List<RingOutHistoryBean> doInBackground(Void... params) {
			// Reads the device call-log summaries off the main thread.
			return CallLogUtils.getCallLogSummarys(getActivity());
		}
		
		@Override
		protected void onPostExecute(List<RingOutHistoryBean> list) {
			// The adapter may already be null, since onDestroy clears it before this task's result
			// arrives.
			if (mHistoryAdapter != null) {
				mHistoryAdapter.updateCallLog(list);
			}
		}
	}
	
	private class CallLogChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Phone-state and outgoing-call broadcasts both reload the call-log part only.
			startQueryCallLog();
		}
	}
	
	private class MessageListChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A message list update reloads only the VoIP summary part.
			startQueryVoipCall();
		}
	}
	
	private class CompleteSyncCompanyUserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MarketLog.w(TAG, "Received complete sync company user notification");
			
			if (intent != null) {
				String action = intent.getAction();
				
				if (!TextUtils.isEmpty(action)) {
					// Company sync rebuilds all three lists; friends sync rebuilds only the
					// friends list.
					if (action.equals("com.belbefen.android.action.ACTION_COMPLETE_SYNC_COMPANY_USER")) {
						initSearchData();
					} else if (action.equals("com.belbefen.android.action.ACTION_COMPLETE_SYNC_EASIIO_FRIENDS")) {
						initEasiioFriendsDataInThread();
						
						try {
							// The cast fails for any other host activity; that case is ignored.
							EasiioHomeFragmentPBXActivity activity = ((EasiioHomeFragmentPBXActivity) getActivity());
							activity.syncLocalFriends();
						} catch (Exception e) {
							
						}
					}
				}
			}
		}
	}

	private Handler mStopLoadHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Dispatches the what values posted by QueryHandler, the filter's publishResults and
			// the initSearchData task.
			switch (msg.what) {
			case QUERY_NO_WHATS_UP: {
				mEmptyView.setVisibility(View.GONE);
				break;
			}

			case QUERY_COMPLETE: {
				mEmptyView.setVisibility(View.GONE);

				try {
					EasiioHomeFragmentPBXActivity activity = ((EasiioHomeFragmentPBXActivity) getActivity());
					activity.syncWhatsUpData();
				} catch (Exception e) {
					
				}
				
				break;
			}
			
            case QUERY_SEARCH_COMPLETE: {
				
				// Results are dropped while the shared searching flag is set; with empty input the
				// empty view is hidden and mResultList is left as it was.
				if (!isInSearching()) {
					if (mDigits != null
							&& TextUtils.isEmpty(mDigits.getEditableText()
									.toString())) {
						mEmptyView.setVisibility(View.GONE);
						return;
					}
					
					// The only place mResultList changes, so the adapter never sees a list being
					// filled by a search.
					mResultList = (Vector<SearchItem>) msg.obj;
					if (mSearchAdapter != null) {
						mSearchAdapter.notifyDataSetChanged();
					} else {
						mSearchAdapter = new SearchAdapter();
						mSearchListView.setAdapter(mSearchAdapter);
					}

					if (mSearchListView != null) {
						// Each new result set scrolls back to the top.
						mSearchListView.setSelection(0);
					}
					
					if (mResultList != null && mResultList.size() > 0) {
						mEmptyView.setVisibility(View.GONE);
						return;
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
						mEmptyTextView.setVisibility(View.VISIBLE);
						mEmptyTextView.setText(R.string.no_results_found);
						return;
					}
				}

				break;
			}
			
			case QUERY_EASIIO_FRIENDS:{
				// Posted after the first full list load, so the server lookup sees the loaded
				// local numbers.
				startToSyncEasiioFriendsFromServer();
				
				break;
			}
			}

		}
	};
	
	/**
	 * Mirrors the adapter's all-selected state for the select-all button label.
	 */
	private boolean isSelectedAll = false; 
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In edit mode a row tap toggles its checkbox; otherwise it opens the detail screen
			// for that number, passing whether the row is a VoIP call.
			if (mHistoryAdapter.isEdit()) {
				View cb = (View) view.findViewById(R.id.cb_select);
				cb.performClick();
			} else {
				Activity activity = getActivity();
				
				if (activity == null || activity.isFinishing()) {
					return;
				}
				
				try {
					RingOutHistoryBean history = (RingOutHistoryBean) mHistoryAdapter.getItem(position);
					
					if (history != null) {
						Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
						// String.valueOf turns a null number into the text "null" rather than a
						// null extra.
						intent.putExtra("com.belbefen.android.extra.EXTRA_HISTORY_CONTACT", String.valueOf(history.number));
						intent.putExtra("com.belbefen.android.extra.EXTRA_IS_EASIIO_CONTACT", history.isVoipCall);
						getActivity().startActivity(intent);
					}
				} catch (Exception e) {
					MarketLog.e(TAG, "onItemClick FAILED : "
							+ e.toString());
				}	
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press enters edit mode and selects the pressed row; in edit mode it is
			// consumed and does nothing.
			if (!mHistoryAdapter.isEdit()) {
    			setHistoryEdit(true);
    			View cb = (View) view.findViewById(R.id.cb_select);
				cb.performClick();
    		}
    		
    		return true;
		}
	};
	
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hides the keypad on the first touch of a list; returning false lets the list still
			// scroll and handle clicks.
			if (mRingOutKeypadLayout.getVisibility() == View.VISIBLE) {
				changeRingOutKeypad(false);
			}
			
			return false;
		}
	};
	
	private void changeRingOutKeypad(boolean toShow) {
		// Animates the keypad in or out over 200 ms, then has the host activity update its call
		// button to match.
		EasiioAnimation.bottomInOrBottomOutAniamtion(mRingOutKeypadLayout, 200, toShow);
		
		try {
			EasiioHomeFragmentPBXActivity activity = ((EasiioHomeFragmentPBXActivity) getActivity());
			activity.changeHomeButtonCall(toShow);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void changeRingOutKeypad() {
		// Toggles the keypad from its current visibility.
		changeRingOutKeypad(mRingOutKeypadLayout.getVisibility() != View.VISIBLE);
	}

	public void clearDigits() {
		// Setting text fires the TextWatcher, so the view switches back to history and the filter
		// runs on empty input.
		mDigits.setText("");
	}
	
    private class SearchAdapter extends BaseAdapter implements Filterable {

        public SearchAdapter() {
        }

		@Override
		public int getCount() {
			// Reads the fragment's mResultList, which only the handler replaces.
			return mResultList != null ? mResultList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mResultList != null ? mResultList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

    /**
     * Written by performFiltering on the filter thread after spaces are removed and letters
     * lowercased; getView and formatColorString use it for highlighting.
     */
    private String m_FilterStr = "";
    private Filter mFilter;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder viewHolder;
		
    	if (convertView == null) {
    		viewHolder = new ViewHolder();
    		// Inflated once per recycled row; later rows reuse the holder stored in the tag.
    		convertView = mInflater.inflate(R.layout.ringout_search_list_item_layout, null);

    		viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photo_img);
    		viewHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_view);
    		viewHolder.contactView = (TextView) convertView.findViewById(R.id.contact_view);
    		viewHolder.statusView = (ImageView) convertView.findViewById(R.id.status_img);

    		convertView.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder) convertView.getTag();
    	}

    	SearchItem item = mResultList.get(position);

    	if (item == null) {
    		return null;
    	}
    	
    	String contact = "";
    	// Type 3 rows show "label:number"; other types use the company contact type's string
    	// resource as a prefix when getCompanyContactTypeId finds one.
    	if (item.type == 3) {
    		contact = item.contact_key + ":" + item.contact;
    	} else {
    		int key_id = ContactInfoItem.getCompanyContactTypeId(item.contact_key);
    		if (key_id != -1) {
    			contact = getActivity().getString(key_id)+item.contact;
    		} else {
    			contact = item.contact_key + ":" + item.contact;
    		}
		}
    	
    	String name = item.name;

		viewHolder.contactView.setText(contact);
		viewHolder.statusView.setVisibility(View.GONE);
		viewHolder.nameView.setText(name);
		
		if (!TextUtils.isEmpty(contact) && viewHolder.contactView.getVisibility() == View.VISIBLE) {
			// Wraps every occurrence of the filter text in the number with an orange font tag
			// before parsing it as HTML.
			viewHolder.contactView.setText(Html.fromHtml(contact.replace(m_FilterStr, "<FONT COLOR='#F48221'>"+m_FilterStr+"</FONT>")));
		}
		
		viewHolder.nameView.setText(Html.fromHtml(formatColorString(name, item.t9_all, item.t9_first)));
		// Types 0 and 9 show the status icon and hide the number, type 2 hides both, and types 1
		// and 3 show the number.
		if (item.type == 0 || item.type == 9) {
			viewHolder.statusView.setVisibility(View.VISIBLE);
			viewHolder.contactView.setVisibility(View.GONE);
		} else if (item.type == 2) {
			viewHolder.statusView.setVisibility(View.GONE);
			viewHolder.contactView.setVisibility(View.GONE);
		} else {
			viewHolder.statusView.setVisibility(View.GONE);
			viewHolder.contactView.setVisibility(View.VISIBLE);
		}
		
		mImageLoader.displayItem(item, viewHolder.photoView);
		
    	return convertView;
    }

	/**
	 * Builds an HTML name with the matched part in orange. Leading spaces are dropped first; a
	 * match in t9_first is mapped through each initial's span of characters, and a match in t9_all
	 * through the spelling length of each character.
	 */
	private String formatColorString(String name, String t9_all, String t9_first) {
		
		String s = name;

		try {
			String f_name = name;
			for (int i = 0; i < name.length(); i++) {
				String cstr = Character.toString(name.charAt(i));

				if(!cstr.equals(" ")) {
					break;
				}
				if (cstr.equals(" ")) {
					f_name = name.substring(i + 1);
				}
			}
			
			if (TextUtils.isEmpty(f_name)) {
				return "";
			}
			
			char chars[] = f_name.toCharArray();
			String pinyin[] = new String[chars.length];
			
			for (int i = 0; i < chars.length; i++) {
				pinyin[i] = PinYinUtils.getPinYin(chars[i] + "");
			}
			
			if (t9_first.contains(m_FilterStr)) {
				int start_index = t9_first.indexOf(m_FilterStr);
				int end_index = m_FilterStr.length() + start_index - 1;
				int length_flag = 0;
				int j = 0;
				int start = -1;
				int end = -1;
				// One slot per initial, holding how many name characters that initial spans: each
				// CJK character spans 1, and a Latin word spans its length plus one for the space
				// after it.
				int t9_first_length[] = new int[t9_first.length()];
				String s_temp = "";
				
				// length of the name part behind each initial
				for (int i = 0; i < chars.length; i++) {
					if (j >= t9_first_length.length) {
						break;
					}
					
					if (Character.toString(chars[i]) != null && Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
						if (length_flag != 0)
							t9_first_length[j++] = length_flag;
						  t9_first_length[j++] = 1;
						  length_flag = 0;
					} else {
						if (Character.toString(chars[i]).equals(" ")) {
							if (length_flag != 0)
								t9_first_length[j++] = length_flag + 1;
							length_flag = 0;
						} else {
							length_flag++;
						} 
					} 
				} 
				      
				if (length_flag != 0 && j < t9_first_length.length) {
					j++;
					t9_first_length[j - 1] = length_flag;
				}
				      
				length_flag = 0;
				// Turns initial indexes into character offsets; in the "ab cd" case with the
				// filter matching the second initial, start_index and end_index are 1, so start
				// and end both become 3, the offset of 'c'.
				for (int d = 0; d < t9_first_length.length; d++) {
					if (d >= start_index && start == -1) {
						start = length_flag;
					}
					if (d >= end_index && end == -1) {
						end = length_flag;
						break;
					}
					length_flag += t9_first_length[d];
				}
				   
				if (start == -1 || end == -1) {
					return s; 
				}
				   
				boolean isSpace = false;
				for (int i = 0; i < chars.length; i++) {
					if (i >= start && i <= end) {
						if (Character.toString(chars[i]) != null && Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
							isSpace = false;
							s_temp += "<FONT COLOR='#F48221'>" + chars[i] + "</FONT>";
						} else {
							if (i == start) {
								s_temp += "<FONT COLOR='#F48221'>" + chars[i] + "</FONT>";
							} else {
								if (Character.toString(chars[i]).equals(" ")) {
									s_temp += chars[i];
									// A space inside the range pushes end one further, and isSpace
									// marks the next character as an initial, so the initial after
									// each space is also coloured.
									end +=1;
									isSpace = true;
								} else {
									if (isSpace) {
										s_temp += "<FONT COLOR='#F48221'>" + chars[i] + "</FONT>";
										isSpace = false;
									} else {
										s_temp += chars[i];
									}
								} 
							} 
						} 
					} else {
						s_temp += chars[i];
					} 
				} 
				      
				s = s_temp;
			} else if (t9_all.contains(m_FilterStr)) {
				// Worked case: with spellings of lengths 2 and 3 and a match at t9_all indexes 2
				// to 3, the running length reaches 5 at the second character, so start is 1, end
				// is 2, and that character is wrapped.
				int start_index = t9_all.indexOf(m_FilterStr);
				int end_index = m_FilterStr.length() + start_index - 1;
				int length_flag = 0;
				int start = -1;
				int end = -1;
				
				for (int i = 0; i < pinyin.length; i++) {
					  if (!pinyin[i].equals(" ")) {
					    length_flag += pinyin[i].length();
					    if (length_flag >= start_index + 1 && start == -1) {
					    	start = i;
					    }
					    if (length_flag >= end_index + 1 && end == -1) {
					    	end = i + 1;
					    	break;
					    }
					  } 
		   		} 
				
				if (start == -1 || end == -1) {
					return s; 
				}
				
				String replaceStr = f_name.substring(start , end);
				// replace colours every occurrence of the matched substring in the name, not only
				// the one found here.
				s = f_name.replace(replaceStr, "<FONT COLOR='#F48221'>" + replaceStr + "</FONT>"); 
			} 
		} catch (Exception ex) {
			MarketLog.e(TAG, "Format color string failed : ex " + ex.getMessage().toString()); 
		} 
		
		return s; 
	} 

	  @Override
      public Filter getFilter() {
        // The filter is built once and reused, so m_FilterStr and the Filter stay tied to this
        // adapter.
        if (mFilter != null) {
          return mFilter;
        }
        Filter filter = new Filter() {
          @Override
          @SuppressWarnings("unchecked")
          protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
            Vector<SearchItem> list = null;

            // Sends null when the input has been cleared since the search started, so the handler
            // treats it as empty input.
            if(mDigits != null && !TextUtils.isEmpty(mDigits.getText().toString())){
            	list = (Vector<SearchItem>) results.values;
            }

            Message msg = mStopLoadHandler.obtainMessage();
            msg.what = QUERY_SEARCH_COMPLETE;
            msg.obj = list;
            mStopLoadHandler.sendMessage(msg);
			} catch (Exception e) {
			}
          }

          @Override
          protected FilterResults performFiltering(CharSequence str) {

			m_FilterStr = str.toString();
			
			try {
				// Spaces are removed and letters lowercased before matching, so "1 2" searches as
				// "12".
				m_FilterStr = m_FilterStr.replaceAll(" ", "").toLowerCase();
			} catch (Exception ex) {
				
			}

            FilterResults results = new FilterResults();
            
            // Empty input skips the search entirely and returns no results.
            if (TextUtils.isEmpty(m_FilterStr)) {
		results.values = null;
		results.count = 0;
            } else {
            	Vector<SearchItem> list = searchCompanyNumberData(m_FilterStr);
		
		results.values = list;
		results.count = list != null ? list.size() : 0;
            }
            
            return results;
          }
        };

        mFilter = filter;
        return filter;
    }
    
}
    
    /**
     * Runs once per instance: builds a comma-separated list of local numbers with a leading "+86"
     * or "86" and all spaces removed, keeping only numeric ones, so "+86 123" becomes "123," and
     * then sends it to CompanyAPI.searchEasiioFriendsAsync.
     */
    private void startToSyncEasiioFriendsFromServer() {
		if (!mHasSyncEasiioFriendsFromServer) {
			mHasSyncEasiioFriendsFromServer = true;
			
	    	ThreadManager.getNewInstance().submitTask(new Runnable(){

				@Override
				public void run() {
					MarketLog.w(TAG, "startToSyncEasiioFriendsFromServer START ");
					StringBuilder builder = new StringBuilder();
					
					if (mLocalContactList != null && mLocalContactList.size() > 0) {
						for (int index = 0; index < mLocalContactList.size(); index++) {
							String number = mLocalContactList.get(index).contact;
							
							if (!TextUtils.isEmpty(number)) {
								if (number.startsWith("+86")) {
									number = number.substring(3);
								} else if (number.startsWith("86")) {
									number = number.substring(2);
								}

								number = number.replaceAll(" ", "");
								
								if (NumberHelper.isNumeric(number)) {
									builder.append(number + ",");
								}
							}
						}
					}
					
					MarketLog.w(TAG, "startToSyncEasiioFriendsFromServer END ");
					CompanyAPI.searchEasiioFriendsAsync(getActivity(), builder.toString());
				}
	    	});
	    }
	}
    
	/**
	 * Row view cache stored in the row's tag by getView.
	 */
	class ViewHolder {
		TextView nameView;
		TextView contactView;
		ImageView photoView;
		ImageView statusView;
	}
	
    /**
     * Change callbacks are posted through the Handler given here; each one reloads local contacts
     * and both history sources.
     */
    private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			MarketLog.w(TAG, "mContactObserver....");
			initLocalContactDataInThread();
			startQuery();
		}
	};

	@Override
	public void onSelect() {
		// Called by the adapter when row selection changes, so the select-all label follows
		// individual checks.
		isSelectedAll = mHistoryAdapter.isSelectedAll();
		mBtnSelectAll.setText(isSelectedAll ? R.string.dialog_deselect_all : R.string.dialog_select_all);
	}
}
