/*
 * Shows the signed-in user's contacts as a pull-to-refresh list, sorted and split into alphabet
 * sections, with a fixed header of entry rows above the contacts. Data flows from startQuery or
 * updateQuery into startEmptyQuery, which runs an async provider query.
 * QueryContactsHandler.onQueryComplete then builds an AlphabetIndexer over the returned cursor and
 * hands the cursor to ContactsAdapter, whose bindView reads each row through getCustomContact and
 * getTitle. The query starts only once the view exists and the fragment is visible, and broadcasts
 * later trigger a requery or a redraw. The side alphabet bar scrolls the list through the same
 * indexer and flashes the chosen letter in a floating overlay window. Clicks and long clicks map
 * list positions back to cursor rows and open detail screens or action dialogs for calling,
 * messaging, video and email.
 */
package com.belbefen.android.contacts;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.contacts.company.CompanyBean;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsActivity;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.contacts.friends.FriendsProjection;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.utils.widgets.ContactAlphaView;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as the alphabet bar's listener in buildLayout, so OnAlphaChanged receives the
 * letter and section index the user touches.
 */
public class ContactsFragment extends Fragment implements ContactAlphaView.OnAlphaChangedListener {
	public final static String TAG = "[EASIIO]ContactsFragment";
	
	public static final int RESULT_CODE_SELECT_CONTACT = 200;
	
	/**
	 * Message codes for mStopLoadHandler, sent from startEmptyQuery and onQueryComplete; each of
	 * the three currently hides both the empty view and the progress view.
	 */
	private static final int QUERY_COMPLETE = 0;
    private static final int QUERY_NO_CONTACTS = 1;
    private static final int QUERY_NO_RESULTS = 2;
    
    private static final String POUND_FOR_UNKNOWN = "#";
    private static final String ALPHABET_INDEXS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * Identifies the contacts query so startEmptyQuery can cancel a pending one before it starts
     * another.
     */
    private static final int QUERY_TOKEN = 800;
    
    /**
     * Runnable posted on mOverlayHandler to hide the letter overlay; one instance is reused so
     * removeCallbacks can find and cancel it.
     */
    private OverlayThread overlayThread;
    private static final String FIRST_ENGLISH_LETTER_PATTERN = "^[A-Za-z]";
	/**
	 * Matches only when the first character is an ASCII letter; getTitle uses it on both the
	 * display name and its pinyin.
	 */
	private static final Pattern mPattern = Pattern.compile(FIRST_ENGLISH_LETTER_PATTERN);
	
	private ImageLoader mImageLoader;
	/**
	 * Every avatar key shown by bindView is appended here, and onDestroy passes the whole list to
	 * ImageLoader.clearCache.
	 */
	private List<String> mKeyList = new ArrayList<String>();
	
	private View mEmptyView;
    private View mQueryProgressView;
    private AlphabetIndexer mAlphabetIndexer;
    
    private QueryContactsHandler mQueryContactsHandler;
    
    private RingOutAgent mRingOutAgent;
    private NewMessageAgent mNewMessageAgent;
    /**
     * Part of the query URI and compared with each row's user id to detect the user's own entry;
     * refreshed in onResume.
     */
    private long mUserId;
    
    private TextView mOverlayView;
    private WindowManager windowManager;
    
    private ContactAlphaView mContactAlphaView;
    private PullToRefreshListView mContactListView;
    private ContactsAdapter mContactsAdapter;
    
    /**
     * startQuery runs only when both mIsViewPrepared and mIsVisible are true. mIsInitData becomes
     * true after the first query result arrives, which stops later visibility changes from
     * starting the query again.
     */
    private boolean mIsViewPrepared = false;
	private boolean mIsVisible = false;
	private boolean mIsInitData = false;
    
    private CompleteSyncCompanyUserReceiver mCompleteSyncCompanyUserReceiver;
    
    private View mCompanyInfoItemView;
    private TextView mCompanyView;
    private View mCompanyContactsItemView;
    private TextView mCompanyContactsItemNameView;
    private View mCompanyContactsItemLineView;
    private View mNativeContactsItemView;
    private View mGroupsItemView;
    private View mGroupsItemLineView;
    private View mEasiioFriendsItemView;
    private View mEasiioFriendsItemLineView;
    
    private View mMyGroupTitleView;
    private LinearLayout mMyGroupLayout;
    
    /**
     * Created with the default constructor, so it posts to the looper of the thread that builds
     * the fragment. Query callbacks therefore change view visibility only on that thread.
     */
    private Handler mStopLoadHandler = new Handler() {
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
           }
        }      
    };
    
    /**
     * Schedules OverlayThread so the overlay hides 700 ms after the last letter change.
     */
    private Handler mOverlayHandler = new Handler();
    
	public static ContactsFragment newInstance() {
    	ContactsFragment frag = new ContactsFragment();
    	return frag;
    }
	
	public ContactsFragment () {
		MarketLog.i(TAG, "ContactsFragment instance");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mImageLoader = new ImageLoader(getActivity(), 2);
        mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
        mRingOutAgent = new RingOutAgent(getActivity());
        mNewMessageAgent = new NewMessageAgent(getActivity());
        // The async handler and the receiver are made here, before any view exists. The receiver
        // stays registered until onDestroy, so broadcasts can arrive while the view is missing or
        // hidden.
        overlayThread = new OverlayThread();
        
	    this.mQueryContactsHandler = new QueryContactsHandler(getActivity());
        mCompleteSyncCompanyUserReceiver = new CompleteSyncCompanyUserReceiver();
        
        // The three actions are told apart in CompleteSyncCompanyUserReceiver.onReceive: a status
        // change only redraws, and the other two requery.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS");
        filter.addAction("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS");
        filter.addAction("com.belbefen.android.action.ACTION_COMPLETE_SYNC_COMPANY_USER");
        getActivity().registerReceiver(mCompleteSyncCompanyUserReceiver, filter);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MarketLog.i(TAG, "onCreateView...");
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.contact_fragment_layout, container, false);
		
		// buildLayout must run before startQuery, because startQuery touches mContactListView,
		// mEmptyView and mQueryProgressView.
		buildLayout(v);
		// Marking the view ready and calling startQuery here covers the case where the visibility
		// hint arrived before the view was created; startQuery still does nothing until mIsVisible
		// is set.
		mIsViewPrepared = true;
		startQuery();
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		MarketLog.i(TAG, "onViewCreated...");
		
        super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Every time the fragment becomes visible, initOverlay adds a new overlay view to the
		// window, and hiding the fragment removes it again. The first query starts here only if no
		// result has arrived yet.
		if (getUserVisibleHint()) {
			mIsVisible = true;
			initOverlay();
			
			if (!mIsInitData) {
		    	startQuery();
		    }
		} else {
			// The try block absorbs the failure when the overlay was never added or windowManager
			// is still null, for example when the first hint is false.
			try {
		    	windowManager.removeView(mOverlayView);
		    } catch (Exception e) {}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reread on every resume so the next query URI and the own-entry check use the current
		// user.
		mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		// Unregisters once and clears the reference, so a second pass through this code skips the
		// call.
		try {
            if (mCompleteSyncCompanyUserReceiver != null) {
                getActivity().unregisterReceiver(mCompleteSyncCompanyUserReceiver);
                mCompleteSyncCompanyUserReceiver = null;
            }
        } catch (Exception ex) {}
		
		if (mImageLoader != null && mKeyList != null) {
	        mImageLoader.clearCache(mKeyList);
	        mImageLoader = null;
	    }
	    
	    // changeCursor(null) closes the cursor the adapter holds before the adapter is dropped.
	    if (mContactsAdapter != null) {
	    	mContactsAdapter.changeCursor(null);
	    	mContactsAdapter = null;
	    }
	    
	    try {
	    	windowManager.removeView(mOverlayView);
	    } catch (Exception e) {}
    }
	
	private void buildLayout (View view) {
		mEmptyView = view.findViewById(R.id.empty_layout);
		mQueryProgressView = view.findViewById(R.id.query_proLoading);
		
		// Both views stay visible until mStopLoadHandler receives a query result code.
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		mContactAlphaView = (ContactAlphaView)view.findViewById(R.id.contact_alpha_view);
	    mContactAlphaView.setOnAlphaChangedListener(this);
	    
		View head = LayoutInflater.from(getActivity()).inflate(R.layout.contact_list_head_item_layout, null);
		
		mCompanyInfoItemView = head.findViewById(R.id.company_info_item_layout);
		mCompanyView = (TextView)head.findViewById(R.id.display_name_view);
		mCompanyContactsItemView = head.findViewById(R.id.company_contacts_item_layout);
		mCompanyContactsItemLineView = head.findViewById(R.id.company_contacts_item_line_view);
		mCompanyContactsItemNameView = (TextView)head.findViewById(R.id.company_contacts_item_name_view);
		mNativeContactsItemView = head.findViewById(R.id.native_contacts_item_layout);
		mGroupsItemView = head.findViewById(R.id.company_groups_item_layout);
		mGroupsItemLineView = head.findViewById(R.id.company_groups_item_line_view);
		mEasiioFriendsItemView = head.findViewById(R.id.easiio_friends_item_layout);
		mEasiioFriendsItemLineView = head.findViewById(R.id.easiio_friends_item_line_view);
		
		// Free-organization members see the friends row instead of the company rows.
		// updateHeadView then calls updateUserTopLayout, which applies the fuller rules including
		// company type.
		boolean isFreeOrg = EasiioProviderHelper.isFreeOrgMember(getActivity());
		if (isFreeOrg) {
			mCompanyInfoItemView.setVisibility(View.GONE);
			mCompanyContactsItemView.setVisibility(View.GONE);
			mCompanyContactsItemLineView.setVisibility(View.GONE);
			mEasiioFriendsItemView.setVisibility(View.VISIBLE);
			mEasiioFriendsItemLineView.setVisibility(View.VISIBLE);
		} else {
			mEasiioFriendsItemView.setVisibility(View.GONE);
			mEasiioFriendsItemLineView.setVisibility(View.GONE);
		}
		
		// The groups row is always hidden, even though updateHeadView still gives it a click
		// listener.
		mGroupsItemView.setVisibility(View.GONE);
		mGroupsItemLineView.setVisibility(View.GONE);
		
		mMyGroupLayout = (LinearLayout) head.findViewById(R.id.my_group_layout);
		mMyGroupTitleView = head.findViewById(R.id.my_groups_title_view);
		
		updateHeadView();
		
		mContactListView = (PullToRefreshListView) view.findViewById(R.id.contacts_result_listview);
		// Only pull-down from the top triggers a refresh.
		mContactListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// This header sits above the cursor rows. The click and alphabet code assume the first
		// cursor row is at list position 2.
		mContactListView.getRefreshableView().addHeaderView(head);
		mContactListView.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
		mContactListView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		
		// A refresh ends only when onRefreshComplete is called: after the friend sync for free
		// organizations, or after the company-user sync fails or the friend sync that follows its
		// success returns.
		mContactListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
	        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				boolean isFreeOrg = EasiioProviderHelper.isFreeOrgMember(getActivity());
				if (isFreeOrg) {
					syncFriendsFromServer();
				} else {
					// The status sync is started without waiting for its result, and then the
					// company-user sync runs; only the user sync's outcome decides whether the
					// friend sync follows.
					CompanyAPI.syncCompanyUserStatus(getActivity());
					CompanyAPI.syncCompanyUser2(getActivity(), new IResponseListener() {
						@Override
						public void onResponseResult(boolean isSuccess, int errorCode, String errorDesc) {
							if (isSuccess) {
								syncFriendsFromServer();
							} else {
								try {
									mContactListView.onRefreshComplete();
								} catch (Exception ex) {}
								
								Toast.makeText(getActivity(), R.string.contacts_syncing_failed, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
	        }
		});
	}
	
	/**
	 * Ends the pull-to-refresh spinner whether or not the friend sync succeeded. Updated data
	 * reaches the list through the broadcasts handled by CompleteSyncCompanyUserReceiver, not
	 * through this callback.
	 */
	private void syncFriendsFromServer() {
		CompanyAPI.syncCompanyFriendUser(getActivity(), new CompanyAPI.OnGetCompanyFriendUserListener() {
			@Override
			public void onGetCompanyFriendUser(boolean isSuccess) {
				try {
					mContactListView.onRefreshComplete();
				} catch (Exception ex) {}
			}
		});
	}
	
	private void initOverlay() {
		try {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
		    mOverlayView = (TextView) inflater.inflate(R.layout.overlay, null);
		    mOverlayView.setVisibility(View.INVISIBLE);
		    // The overlay is wrap-content, translucent, and flagged neither focusable nor
		    // touchable, so touches and key events pass through to the list beneath it.
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		    		WindowManager.LayoutParams.WRAP_CONTENT,
		    		WindowManager.LayoutParams.WRAP_CONTENT,
		    		WindowManager.LayoutParams.TYPE_APPLICATION,
		    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		    		PixelFormat.TRANSLUCENT);
		    
		    windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		    windowManager.addView(mOverlayView, lp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void startQuery () {
		// Builds a fresh adapter each time; changeCursor(null) first closes the old adapter's
		// cursor so it is not left open.
		if (mIsViewPrepared && mIsVisible) {
			if (mContactsAdapter != null) {
		    	mContactsAdapter.changeCursor(null);
		    	mContactsAdapter = null;
		    }
		 
		    mContactsAdapter = new ContactsAdapter(getActivity());
		    mContactListView.setAdapter(mContactsAdapter);
		    
			mEmptyView.setVisibility(View.VISIBLE);
			mQueryProgressView.setVisibility(View.VISIBLE);
			
			// The progress and empty views made visible above are hidden again when
			// onQueryComplete posts one of the QUERY_* codes.
			startEmptyQuery();
		}
	}
	
    private void updateQuery() {
    	// Unlike startQuery, this keeps an existing adapter and only requeries; a new adapter is
    	// built only if the old one was dropped, and only if the list view exists.
    	if (mContactsAdapter == null && mContactListView != null) {
    		mContactsAdapter = new ContactsAdapter(getActivity());
    		mContactListView.setAdapter(mContactsAdapter);
    	}
    	
    	startEmptyQuery();
    }
    
    private void startEmptyQuery() {
    	// If UriHelper yields no URI or the projection is missing, no query runs and the loading
    	// views are hidden through QUERY_NO_CONTACTS.
    	Uri contactsUri = UriHelper.getUri("friend_user_table", mUserId);
        
    	String[] projection = FriendsProjection.SUMMARY_PROJECTION;
    	
    	// The cursor must be sorted by the same key the AlphabetIndexer reads (column 10), or
    	// section lookups in bindView and OnAlphaChanged land on the wrong rows.
    	String sortKey = "Friend_Sort_Key COLLATE LOCALIZED ASC";
    	
        if (contactsUri != null && projection != null) {
        	if (this.mQueryContactsHandler == null) {
    		    this.mQueryContactsHandler = new QueryContactsHandler(getActivity());
        	}
        	// Cancelling first means only the newest query with this token can deliver a cursor to
        	// onQueryComplete.
        	this.mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
        	this.mQueryContactsHandler.startQuery(QUERY_TOKEN, null, contactsUri, projection, null, null, sortKey);
        } else {
        	this.mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		}
    }
	
    @Override
	public void OnAlphaChanged(String s, int sectionIndex) {
		// Blank letters are ignored. Removing the pending hide before posting it again restarts
		// the 700 ms timer: touching A and then B 300 ms later hides the overlay 1000 ms after A.
		if (s != null && s.trim().length() > 0) {
			if (mOverlayView != null) {
			    mOverlayView.setText(s);
			    mOverlayView.setVisibility(View.VISIBLE);
			    mOverlayHandler.removeCallbacks(overlayThread);
		        mOverlayHandler.postDelayed(overlayThread, 700);
			}
	        try {
	        	// The indexer gives the first cursor row of the section, and 2 is added to skip
	        	// the list rows above the cursor. For example, a section starting at cursor row 5
	        	// selects list row 7. A section starting at row 0 selects row 0, the very top of
	        	// the list, header included.
	        	int position = mAlphabetIndexer.getPositionForSection(sectionIndex);
	        	if (position != 0) {
	        		position = position + 2;
	        	}
	        	mContactListView.getRefreshableView().setSelection(position);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	}
	
    /**
     * A Runnable run on the main looper through mOverlayHandler, not a separate thread.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
        	mOverlayView.setVisibility(View.GONE);
        }
    }
    
    private String getTitle(String displayName) {
    	// Derives the section letter shown above a row: an empty name gives "#", and a name
    	// starting with an ASCII letter gives that letter in upper case, so "alice" gives "A".
    	String title = POUND_FOR_UNKNOWN;
    	if(TextUtils.isEmpty(displayName)) {
    		return title;
    	}
    	Matcher m = mPattern.matcher(displayName);
    	// For any other first character, only that character's pinyin is consulted. The title
    	// becomes the pinyin's first letter in upper case if the pinyin starts with an ASCII
    	// letter, and otherwise stays "#", as it also does when the pinyin is empty.
    	if (!m.find()) {
    		char[] tempArray = displayName.toCharArray();
    		String firstChar = String.valueOf(tempArray[0]);
    		String chineseTitle = PinYinUtils.getPinYin(firstChar);
    		
    		if(TextUtils.isEmpty(chineseTitle)) {
    			title = POUND_FOR_UNKNOWN;
    		} else {
        		Matcher pinyinMatcher = mPattern.matcher(chineseTitle);
        		if (pinyinMatcher.find()) {
        			title = chineseTitle.trim().substring(0, 1).toUpperCase();
        		}
    		}
    	} else {
    		title = displayName.trim().substring(0, 1).toUpperCase();
    	}
    	
    	return title;
    }
    
    /**
     * Created in onCreate, so its completion callbacks run on the same thread as the view code
     * they touch.
     */
    private final class QueryContactsHandler extends AsyncQueryHandler {

    	public QueryContactsHandler (Context context) {
    	    super(context.getContentResolver());
    	}
    	    
    	@Override
    	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    		// Set even when the cursor is missing, so setUserVisibleHint will not start another
    		// query after any completed attempt.
    		mIsInitData = true;
    		
    		if (cursor == null || cursor.isClosed()) {
                mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
                return;
            }
    	
    		// If the fragment has been detached or its activity is finishing, the cursor is closed
    		// here because no adapter will take ownership of it.
    		if (getActivity() == null || getActivity().isFinishing()) {
    			if (cursor != null && !cursor.isClosed()) {
   		        	 cursor.close();
   		        }
            } else {
        		// Column index of the sort key in the summary projection
        		int sortKeyIndex = 10;

        		if (sortKeyIndex < 0) {
        			mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
        		} else {
        			// The indexer is replaced before the adapter gets the new cursor, so the
        			// sections computed in bindView always refer to the cursor being displayed.
        			mAlphabetIndexer = new AlphabetIndexer (
                            cursor, sortKeyIndex, ALPHABET_INDEXS);
        			if (cursor.getCount() > 0) {
                        mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
                    } else {
                        mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
                    }
        			// The adapter now owns the cursor and closes it on its next changeCursor call,
        			// which happens in startQuery, onDestroy or the next query result.
        			mContactsAdapter.changeCursor(cursor);
        		}
            }
    	}
    }
    
    /**
     * Despite its name, handles all three actions registered in onCreate.
     */
    private class CompleteSyncCompanyUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {        
        	MarketLog.w(TAG, "Received complete sync company user notification");
        	if (intent != null) {
        		String action = intent.getAction();
        		if (!TextUtils.isEmpty(action)) {
        			// Statuses are looked up at bind time and are not stored in the cursor, so a
        			// redraw is enough. A requery happens only if there is no adapter.
        			if (action.equals("com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS")) {
              	    	if (mContactsAdapter != null) {
              	    		mContactsAdapter.notifyDataSetChanged();
              	    	} else {
              	    		updateQuery();
              	    	}
              	    } else if (action.equals("com.belbefen.android.action.ACTION_COMPLETE_SYNC_COMPANY_USER")) {
              	    	updateHeadView();
              	    	updateQuery();
              	    	
              	    	try {
              	    		EasiioHomeFragmentPBXActivity activity = (EasiioHomeFragmentPBXActivity)getActivity();
              	    		activity.syncLocalFriends();
						} catch (Exception ex) {}
              	    } else if (action.equals("com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS")) {
              	    	updateQuery();
              	    }
        		}
        	}
        }
	}
    
    /**
     * View holder made once per row view in newView and kept as its tag, so bindView does not call
     * findViewById again for each bind.
     */
    private class ContactItemView {
    	public TextView sectionView;
		public ImageView photoView;
		public ImageView statusView;
		public ImageView coverView;
		public TextView contentView;
		public TextView nameView;
    }
	
    /**
     * Created with no cursor; rows appear only when onQueryComplete calls changeCursor.
     */
    private class ContactsAdapter extends ResourceCursorAdapter {
    	private Context mContext;
		
		public ContactsAdapter(Context context) {
			super(context, R.layout.contact_list_item_layout, null);
			this.mContext = context;
		}
			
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
			
			view.setTag(cache);

			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows are left untouched if the cursor is already closed, and also if
			// getCustomContact returns null because a column read failed.
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			
			ContactItemView cache = (ContactItemView) view.getTag();
			
			ContactShowInfo contact = getCustomContact(cursor);
			if (contact != null) {
				// Online status comes from CompanyUserStatus, keyed by the row's user id, not from
				// the cursor.
				int status = CompanyUserStatus.getCompanyUserStatusByEasiioId(contact.user_id);
				
				cache.coverView.setVisibility(View.GONE);
				
				cache.nameView.setText(contact.display_name);
				cache.contentView.setVisibility(View.VISIBLE);
				cache.statusView.setVisibility(View.VISIBLE);
				
				// Type 2 rows show the unknown-user tag and type 1 rows the friends tag, both
				// without a status icon. All other types show the status text.
				if (contact.contact_type == 2) {
					cache.contentView.setText(R.string.unknown_user_tag);
					cache.statusView.setVisibility(View.GONE);
				} else if (contact.contact_type == 1) {
					cache.contentView.setText(R.string.easiio_friends_tag);
					cache.statusView.setVisibility(View.GONE);
				} else {
					cache.contentView.setText(context.getString(CompanyUtils.getCompanyContactStatusStrRes(status)));
				}
				
				cache.statusView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));
				
				// The cover image is shown only for type 0 rows whose status is not online.
				if (contact.contact_type == 0) {
					if (!CompanyUtils.isCompanyOnline(status)) {
						cache.coverView.setVisibility(View.VISIBLE);
					}
				}
				
				try {
                    // A section letter is shown only on the first row of its section. For example,
                    // with sort keys A, A, B, row 2 falls in section B, whose first row is 2, so
                    // it gets the header "B", while row 1 does not.
                    int position = cursor.getPosition();
                    int sectionIndex = mAlphabetIndexer.getSectionForPosition(position);
                    int positionForSection = mAlphabetIndexer
                            .getPositionForSection(sectionIndex);
                    if (position == positionForSection) {
                        // The header text comes from getTitle on the display name, not from the
                        // indexer's letter, so it can differ when the sort key and the name
                        // disagree.
                        cache.sectionView.setText(getTitle(contact.display_name));
                        cache.sectionView.setVisibility(View.VISIBLE);
                        cache.sectionView.setOnClickListener(null);
                    } else {
                    	cache.sectionView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

				// The key is recorded so that onDestroy can clear this image from the loader's
				// cache.
				mImageLoader.displayImage(contact.avatar, cache.photoView);
				mKeyList.add(contact.avatar);
			}
		}
    }
    
    /**
     * Reads the current row by fixed column positions: 0 id, 1 type, 2 user id, 3 name, 4 contact
     * id, 5 avatar, 6 ext and 10 sort key. These must stay in step with SUMMARY_PROJECTION, and
     * any read failure returns null.
     */
    private ContactShowInfo getCustomContact(Cursor cursor) {
    	if (cursor == null || cursor.isClosed()) {
    		return null;
    	}
    	
    	ContactShowInfo contact = null;
     	try {
    		contact = new ContactShowInfo();
    		contact.id = cursor.getLong(0);
    		contact.contact_id = cursor.getInt(4);
    		contact.contact_type = cursor.getInt(1);
    		contact.display_name = cursor.getString(3);
    		contact.avatar = cursor.getString(5);
    		contact.user_id = cursor.getString(2);
    		contact.sort_key = cursor.getString(10);
    		contact.ext = cursor.getString(6);
     	} catch (Exception e) {
     		contact = null;
     	}
     	
     	return contact;
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
    		// List positions 0 and 1 are the rows above the cursor, so cursor row = position - 2;
    		// position 5, for example, reads cursor row 3.
    		if (position == 0 || position == 1) {
    			return;
    		}
    	    
    		try {
    			// getItem returns the adapter's shared cursor moved to that row, so it is read
    			// right away and never kept.
    			Cursor cursor = (Cursor)mContactsAdapter.getItem(position - 2);
        		
    			if (cursor == null) {
    				return;
    			}
    			
    			ContactShowInfo contact = getCustomContact(cursor);
    			if (contact != null) {
    				// Type 0 opens company contact info by contact id; types 1 and 2 open contact
    				// info by user id, with modes 3 and 4.
    				if (contact.contact_type == 0) {
    					switchContactInfo(contact.contact_id, true);
    				} else if (contact.contact_type == 1) {
    					ContactsUtils.startContactInfoActivity(getActivity(),
        				contact.user_id,
        				3);
    				} else if (contact.contact_type == 2) {
    					ContactsUtils.startContactInfoActivity(getActivity(),
        				contact.user_id,
        				4);
    				}
        		}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
	};
	
	/**
	 * Always returns true, consuming the long press so the item click listener does not also fire.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
			if (mContactsAdapter == null) {
    			MarketLog.e(TAG, "onItemLongClickListener mContactsAdapter = null");
    			return true;
    		}
			
			Cursor cursor;
			try {
				// Uses the same position - 2 mapping as the click listener.
				cursor = (Cursor)mContactsAdapter.getItem(position - 2);
				if (cursor == null) {
	    			return true;
	    		}
				
				ContactShowInfo contact = getCustomContact(cursor);
				if (contact != null) {
					if (contact.contact_type == 0) {
						// The own-entry check compares the current user id, as a string, with the
						// row's user id; it makes the dialog hide call, video and message.
						showCompanyContactLongClickDialog(
		    		        contact.contact_id, ("" + mUserId).equals(contact.user_id));
					} else if (contact.contact_type == 1) {
						showEasiioFriendLongClickDialog(contact.user_id);
					} else if (contact.contact_type == 2) {
						showUnknownFriendLongClickDialog(contact.user_id);
					}
				}
			} catch (Exception ex) {}

            return true;
        }
	};
	
	/**
	 * Looks up the friend again through FriendsDAO instead of using the row's data, and shows
	 * nothing if the lookup fails.
	 */
	private void showUnknownFriendLongClickDialog(String easiioId) {
		final FriendBean bean = FriendsDAO.getFriendBeanByEasiioId(getActivity(), mUserId, easiioId);
		if (bean == null) {
			return;
		}
		
		// The only call target is the friend's id, tagged "userid", and it is added only when
		// non-empty. An empty id therefore also hides the call button.
		List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
		
		TaggedContactPhoneNumber number = new TaggedContactPhoneNumber();
        number.displayName = bean.friend_name;
        number.originalNumber = bean.friend_easiio_id;
        number.numberTag = "userid";
        if (!TextUtils.isEmpty(number.originalNumber)) {
            phoneList.add(number);
        }
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_long_click_contact_layout, null);
		
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(bean.friend_name);
		builder.setContentView(v);
		
		final EasiioAlertDialog dialog = builder.create();
		
		Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
    	Button sendMessageBtn = (Button)dialog.findViewById(R.id.button_send_message);
    	Button viewContactBtn = (Button)dialog.findViewById(R.id.button_view_contact);
    	Button sendEmailBtn = (Button)dialog.findViewById(R.id.button_send_email);
    	Button editBtn = (Button)dialog.findViewById(R.id.button_edit_contact);
    	Button deleteBtn = (Button)dialog.findViewById(R.id.button_delete_contact);
    	
    	if (!TextUtils.isEmpty(bean.friend_easiio_id)) {
    		sendMessageBtn.setVisibility(View.VISIBLE);
        	sendMessageBtn.setOnClickListener(new View.OnClickListener() {
    	    	@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    mNewMessageAgent.sendMessage(bean.friend_easiio_id);
        	    }
        	});
    	} else {
    		sendMessageBtn.setVisibility(View.GONE);
    	}
    	
		final List<TaggedContactPhoneNumber> f_phoneList = phoneList;
    	if (phoneList != null && phoneList.size() > 0) {
    		callBtn.setVisibility(View.VISIBLE);
        	callBtn.setOnClickListener(new View.OnClickListener() {
    	    	@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    callContact(f_phoneList, bean.friend_name);
        	    }
        	});
    	} else {
    		callBtn.setVisibility(View.GONE);
    	}
    	
		// Email, edit and delete are never offered for this kind of entry; only call, message and
		// view can appear.
		sendEmailBtn.setVisibility(View.GONE);
		
    	viewContactBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
        	public void onClick(View view) {
        		dialog.dismiss();
        		
        		// Mode 4 matches the item click for type 2 rows.
        		ContactsUtils.startContactInfoActivity(getActivity(),
        				bean.friend_easiio_id,
        				4);
        	}
        });
    	
    	editBtn.setVisibility(View.GONE);
    	deleteBtn.setVisibility(View.GONE);
    	
    	dialog.show();
    	DialogUtils.setDialogWidth(getActivity(), dialog);
	}
	
	/**
	 * Same dialog as showUnknownFriendLongClickDialog, but the friend comes from EasiioFriendsDAO
	 * and view contact opens mode 3, as the item click does for type 1 rows.
	 */
	private void showEasiioFriendLongClickDialog(String easiioId) {
		final EasiioFriendBean bean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(getActivity(), mUserId, easiioId);
		if (bean == null) {
			return;
		}
		
		List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
		
		TaggedContactPhoneNumber number = new TaggedContactPhoneNumber();
        number.displayName = bean.display_name;
        number.originalNumber = bean.easiio_id;
        number.numberTag = "userid";
        if (!TextUtils.isEmpty(number.originalNumber)) {
            phoneList.add(number);
        }
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_long_click_contact_layout, null);
		
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(bean.display_name);
		builder.setContentView(v);
		
		final EasiioAlertDialog dialog = builder.create();
		
		Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
    	Button sendMessageBtn = (Button)dialog.findViewById(R.id.button_send_message);
    	Button viewContactBtn = (Button)dialog.findViewById(R.id.button_view_contact);
    	Button sendEmailBtn = (Button)dialog.findViewById(R.id.button_send_email);
    	Button editBtn = (Button)dialog.findViewById(R.id.button_edit_contact);
    	Button deleteBtn = (Button)dialog.findViewById(R.id.button_delete_contact);
    	
    	if (!TextUtils.isEmpty(bean.easiio_id)) {
    		sendMessageBtn.setVisibility(View.VISIBLE);
        	sendMessageBtn.setOnClickListener(new View.OnClickListener() {
    	    	@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    mNewMessageAgent.sendMessage(bean.easiio_id);
        	    }
        	});
    	} else {
    		sendMessageBtn.setVisibility(View.GONE);
    	}
    	
		final List<TaggedContactPhoneNumber> f_phoneList = phoneList;
    	if (phoneList != null && phoneList.size() > 0) {
    		callBtn.setVisibility(View.VISIBLE);
        	callBtn.setOnClickListener(new View.OnClickListener() {
    	    	@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    callContact(f_phoneList, bean.display_name);
        	    }
        	});
    	} else {
    		callBtn.setVisibility(View.GONE);
    	}
    	
		sendEmailBtn.setVisibility(View.GONE);
		
    	viewContactBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
        	public void onClick(View view) {
        		dialog.dismiss();
        		
        		ContactsUtils.startContactInfoActivity(getActivity(),
        				bean.easiio_id,
        				3);
        	}
        });
    	
    	editBtn.setVisibility(View.GONE);
    	deleteBtn.setVisibility(View.GONE);
    	
    	dialog.show();
    	DialogUtils.setDialogWidth(getActivity(), dialog);
	}
    
    /**
     * Loads the company user by contact id and shows nothing if the lookup fails or the user's
     * contact_type is 1.
     */
    private void showCompanyContactLongClickDialog(long contactId, boolean isMySelf) {
    	final CompanyUser user = CompanyDAO.getCompanyUserByContactId(
		    		getActivity(), mUserId, String.valueOf(contactId), true);
		if (user == null) {
			return;
		}
		
		if (user.contact_type == 1) {
			return;
		}
		
		List<EmailContact> mailList = new ArrayList<EmailContact>();
		List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
		
		if (user.contact_info_list != null && user.contact_info_list.size() > 0) {
			// Info entries of type 0 become call numbers, kept only when non-empty, and entries of
			// type 1 become email addresses, kept even when empty. Every other type is ignored.
			for (CompanyUserInfo userInfo : user.contact_info_list) {
				if (userInfo.contact_type == 0) {
					TaggedContactPhoneNumber number = new TaggedContactPhoneNumber();
	                number.displayName = user.display_name;
	                number.originalNumber = userInfo.content;
	                number.numberTag = userInfo.label;
	                if (!TextUtils.isEmpty(number.originalNumber)) {
	                    phoneList.add(number);
	                }
				} else if (userInfo.contact_type == 1) {
					EmailContact mail = new EmailContact();
					mail.displayName = user.display_name;
					mail.emailAddress = userInfo.content;
					mail.emailTag = userInfo.label;
					mailList.add(mail);
				}
			}
		}
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_long_click_contact_layout, null);
		
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(user.display_name);
		builder.setContentView(v);
		
		final EasiioAlertDialog dialog = builder.create();
		
		Button callBtn = (Button)dialog.findViewById(R.id.button_call_contact);
		Button videoBtn = (Button)dialog.findViewById(R.id.button_video_contact);
    	Button sendMessageBtn = (Button)dialog.findViewById(R.id.button_send_message);
    	Button viewContactBtn = (Button)dialog.findViewById(R.id.button_view_contact);
    	Button sendEmailBtn = (Button)dialog.findViewById(R.id.button_send_email);
    	Button editBtn = (Button)dialog.findViewById(R.id.button_edit_contact);
    	Button deleteBtn = (Button)dialog.findViewById(R.id.button_delete_contact);
    	
    	// Messaging and video need the contact's own id. Video uses RingOutAgent with mode 1,
    	// while phone calls go through makeRingOut with mode 0.
    	if (!TextUtils.isEmpty(user.contact_easiio_id)) {
    		sendMessageBtn.setVisibility(View.VISIBLE);
        	sendMessageBtn.setOnClickListener(new View.OnClickListener() {
    	    	@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    mNewMessageAgent.sendMessage(user.contact_easiio_id);
        	    }
        	});
        	
        	videoBtn.setVisibility(View.VISIBLE);
        	videoBtn.setOnClickListener(new View.OnClickListener() {
        		@Override
        	    public void onClick(View view) {
        		    dialog.dismiss();
        		    
        		    mRingOutAgent.call(user.contact_easiio_id, user.display_name, 1);
        	    }
        	});
    	} else {
    		videoBtn.setVisibility(View.GONE);
    		sendMessageBtn.setVisibility(View.GONE);
    	}
    	
    	final List<TaggedContactPhoneNumber> f_phoneList = phoneList;
    	if (phoneList != null && phoneList.size() > 0) {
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
    	
    	// The email button appears only when at least one email entry was collected.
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
        		
        		if (user.contact_type == 1) {
        			switchContactGroupInfo(user.contact_id);
        		} else {
        			switchContactInfo(user.contact_id, true);
        		}
        	}
        });
    	
    	editBtn.setVisibility(View.GONE);
    	deleteBtn.setVisibility(View.GONE);
    	
    	// Applied last, so for the user's own entry call, video and message stay hidden whatever
    	// the steps above set.
    	if (isMySelf) {
    		videoBtn.setVisibility(View.GONE);
    		callBtn.setVisibility(View.GONE);
    		sendMessageBtn.setVisibility(View.GONE);
    	}
    	
    	dialog.show();
    	DialogUtils.setDialogWidth(getActivity(), dialog);
    }
    
    /**
     * Returns false for a null or empty list. One address opens the email sender directly, several
     * open a selector, and both of those return true.
     */
    private boolean sendPersonalEmail(List<EmailContact> emails) {
    	boolean result = false;
    	if (emails == null) {
    		result = false;
    	} else if (emails.size() == 0) {
    		result = false;
    	} else {
    		if (emails.size() == 1) {
    			EmailSender.sendEmail(getActivity(), new String[]{emails.get(0).emailAddress}, null, null);
    		} else {
    			EmailSelectorDialog emailDialog = new EmailSelectorDialog(
    					    getActivity(),
                    		emails);
    			emailDialog.show();
    		}
    		
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Maps the company flag to contact-info mode 1 and anything else to mode 2.
     */
    private void switchContactInfo(long personId, boolean isCompany) {
	    ContactsUtils.startContactInfoActivity(getActivity(),
				personId,
				isCompany ? 1 : 2);
	}
	
	private void switchContactGroupInfo(long groupId) {
		Intent intent = new Intent(getActivity(), ContactGroupInfoActivity.class);
		intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", groupId);
		
		startActivity(intent);
	}
	
	/**
	 * No numbers shows a "no phone" alert, exactly one number dials it straight away, and two or
	 * more open PhoneSelectorDialog so the user can choose.
	 */
	private void callContact(List<TaggedContactPhoneNumber> list, String name) {
		if (list == null || list.isEmpty()) {
			DialogUtils.showEasiioAlertDialog (getActivity(), R.string.bizcard_no_phone_title, R.string.bizcard_no_phone_message);
	    	return;
	    } else if (list.size() == 1) {
	    	makeRingOut(list.get(0).originalNumber, name);
	    	return;
	    } else {
	    	PhoneSelectorDialog phoneDialog = new PhoneSelectorDialog(
                    getActivity(), list, name,
                    0, true);
	        phoneDialog.show();
	    }
	}
	
	/**
	 * Every failure from the call, Errors included, is caught and logged, so a failed call never
	 * reaches the click handler that started it.
	 */
	private void makeRingOut(String number, String target) {
        try {
        	mRingOutAgent.call(number, target, 0);
        } catch(Throwable error) {
    	    MarketLog.e(TAG, " makeRingOut error: " + error.getMessage());
        }
	}
	
	/**
	 * Sets a click target on each header row and then refreshes which rows are visible. Any
	 * exception, for example one raised before buildLayout has set the views, is swallowed.
	 */
	private void updateHeadView() {
		try {
			mCompanyInfoItemView.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					// The company info row opens contact info with id 0 and mode 0.
					ContactsUtils.startContactInfoActivity(getActivity(),
	        				0L, 0);
	            }
	        });
			
			mCompanyContactsItemView.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					
				    Intent intent = new Intent(getActivity(), ContactGroupListActivity.class);
			        getActivity().startActivity(intent);
				}
			});
			
			mNativeContactsItemView.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					Intent intent = new Intent(getActivity(), ContactListActivity.class);
					intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_SCREEN_TYPE", 0);
				    getActivity().startActivity(intent);
				}
			});
			
			mGroupsItemView.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					Intent intent = new Intent(getActivity(), ContactListActivity.class);
					intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_SCREEN_TYPE", 2);
				    getActivity().startActivity(intent);
				}
			});
			
			mEasiioFriendsItemView.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					Intent intent = new Intent(getActivity(), EasiioFriendsActivity.class);
				    getActivity().startActivity(intent);
				}
			});
			
			updateUserTopLayout();
			updateMyGroup();
			
		} catch (Exception ex) {}
	}
	
	/**
	 * The my-groups title and layout are always hidden.
	 */
	private void updateMyGroup() {
		mMyGroupTitleView.setVisibility(View.GONE);
		mMyGroupLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Public and safe only after buildLayout, because it writes to the header views without null
	 * checks. Free-organization members get the friends row only. Company type 2 gets the company
	 * contacts row, relabelled with the family-member title, plus the friends row. Any other type
	 * gets the company info and company contacts rows.
	 */
	public void updateUserTopLayout() {
    	boolean isFreeOrg = EasiioProviderHelper.isFreeOrgMember(getActivity());
    	if (isFreeOrg) {
    		mCompanyInfoItemView.setVisibility(View.GONE);
    		mCompanyContactsItemView.setVisibility(View.GONE);
    		mCompanyContactsItemLineView.setVisibility(View.GONE);
    		mEasiioFriendsItemView.setVisibility(View.VISIBLE);
    		mEasiioFriendsItemLineView.setVisibility(View.VISIBLE);
    	} else {
        	int companyType = EasiioProviderHelper.getCompanyType(getActivity());
        	if (companyType == 2) {
        		mCompanyInfoItemView.setVisibility(View.GONE);
        		mCompanyContactsItemView.setVisibility(View.VISIBLE);
        		mCompanyContactsItemLineView.setVisibility(View.VISIBLE);
        		mEasiioFriendsItemView.setVisibility(View.VISIBLE);
        		mEasiioFriendsItemLineView.setVisibility(View.VISIBLE);
        		mCompanyContactsItemNameView.setText(R.string.title_family_member);
        	} else {
        		mCompanyInfoItemView.setVisibility(View.VISIBLE);
        		mCompanyContactsItemView.setVisibility(View.VISIBLE);
        		mCompanyContactsItemLineView.setVisibility(View.VISIBLE);
        		mEasiioFriendsItemView.setVisibility(View.GONE);
        		mEasiioFriendsItemLineView.setVisibility(View.GONE);
        		
        		// The company name comes from stored JSON. If parsing yields nothing, the generic
        		// company label is shown, and with no org name the contacts row falls back to the
        		// cloud-contacts title.
        		String company = EasiioProviderHelper.getCompanyInfoStr(getActivity());
        		CompanyBean bean = CompanyUtils.getCompanyByJson(company);
        		String orgName = null;
    	    	if (bean == null) {
    	    		mCompanyView.setText(R.string.company_info);
    	    	} else {
    	    		mCompanyView.setText(bean.name);
    	    		orgName = bean.org_name;
    	    	}
    	    	
    	    	if (TextUtils.isEmpty(orgName)) {
    	    		mCompanyContactsItemNameView.setText(R.string.title_cloud_contacts);
    	    	} else {
    	    		mCompanyContactsItemNameView.setText(orgName);
    	    	}
        	}
    	}
    }
	
}
