/*
 * Shows the current user's stored friends in a pull-to-refresh list. On the first resume it either
 * queries the stored rows directly or, if there are none, gathers phone numbers from the device
 * contacts, sends them to the server search and queries the table again when the response arrives.
 * Queries run on an AsyncQueryHandler. Results are swapped into a cursor adapter, and a Handler
 * hides the loading views. Tapping a row opens contact info with that row's easiio_id. onDestroy
 * cancels any pending query, releases the cursor and clears cached images keyed by photo id.
 */
package com.belbefen.android.contacts.easiiofriends;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.R;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.contacts.ContactsProjection;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.NumberHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * Show local contacts who also use Easiio App
 * <p>
 * This Activity functions :<br/>
 * 1, Show local contacts who also use Easiio App<br/>
 * 2, Search local contacts who use Easiio App when first enter<br/>
 * 3, Support pull to refresh<br/>
 * 4, When click each contact item, it will start ContactInfo Activity <br/>
 * </p>
 * 
 */
public class EasiioFriendsActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]EasiioFriendsActivity";
	
	/**
	 * Query finished with results
	 */
	private static final int QUERY_COMPLETE = 0;
	
	/**
	 * No any local contact
	 */
	private static final int QUERY_NO_CONTACTS = 1;
	
	/**
	 * Search local contacts results empty
	 */
	private static final int QUERY_NO_RESULTS = 2;
	
	/**
	 * Shared token for every table query, so startEmptyQuery and onDestroy can cancel whatever
	 * query is still pending before a new one starts or the screen goes away.
	 */
	private static final int QUERY_TOKEN = 810;
	
	/**
	 * Set in onCreate and cleared after the first onResume, so the initial load runs once per
	 * activity instance and not each time the screen returns to the foreground.
	 */
	private boolean isNewCreate = true;
	
	/**
	 * Pull to Refresh ListView
	 */
	private PullToRefreshListView mListView;
	
	/**
	 * Current logined user ID
	 */
	private long mUserId;
	
	/**
	 * Adapter for search contacts
	 */
	private ContactsAdapter mContactsAdapter;
	
	/**
	 * Empty data tip view
	 */
	private View mEmptyView;
	
	/**
	 * Query progress view
	 */
	private View mQueryProgressView;
	
	/**
	 * Load contact head image
	 */
	private ImageLoader mImageLoader;
    /**
     * Photo ids, as strings, added on every bindView and handed to the image loader's cache clear
     * in onDestroy; a row bound more than once adds its id again.
     */
    private List<String> mKeyList = new ArrayList<String>();
	
	private QueryContactsHandler mQueryContactsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_friends_layout);
		
		isNewCreate = true;
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		mImageLoader = new ImageLoader(this, 2);
		
		buildLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(isNewCreate) {
			// Search current logined user whether has search data
			// If has search data, quick query local data, otherwise request to server with local contacts
			if(!EasiioFriendsDAO.hasEasiioFriends(this, mUserId)) {
				startToSearch();
			} else {
				startQuery();
			}
			// Cleared only after the load has been started, so a later onResume, for example on
			// returning from contact info, keeps the list as it is.
			isNewCreate = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//Clear cache drawable
		if (mImageLoader != null && mKeyList != null) {
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}
		
		if(mQueryContactsHandler != null) {
			// Cancelling stops a pending query from delivering a cursor after the screen is gone.
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
		}
		if(mContactsAdapter != null) {
			// changeCursor(null) makes the adapter close the cursor it currently holds.
			mContactsAdapter.changeCursor(null);
		}
		
		leakCleanUpRootView();
	}
	
	private void buildLayout() {
		View backView = findViewById(R.id.button_back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mEmptyView = findViewById(R.id.empty_layout);
		mQueryProgressView = findViewById(R.id.query_proLoading);
		// Both views stay visible while the first load runs; the search callback or
		// mStopLoadHandler hides them.
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		// This inflated layout is not mEmptyView; it is handed to the list as the view shown when
		// the list has no rows.
		View emptyLayout = LayoutInflater.from(this).inflate(R.layout.empty_layout, null);
		TextView emptyTextView = ((TextView)emptyLayout.findViewById(R.id.empty_textview));
		emptyTextView.setText(R.string.no_contacts);
		
		mListView = (PullToRefreshListView) findViewById(R.id.search_friends_listview);
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setEmptyView(emptyLayout);
		mListView.getRefreshableView().setOnItemClickListener(mOnItemClickListener);
		// Pulling always reruns the full server search, not just the local table query.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				startToSearch();
			}
        	
        });
		
	}
	
	/**
	 * Reads every phone number from the device contacts, normalises it and joins the numeric ones
	 * into a comma list, then posts that list to the server search. For example "+86 139 1234
	 * 5678" loses the "+86", then its spaces, becomes "13912345678" and is appended as
	 * "13912345678,". The list keeps a trailing comma.
	 */
	private void startToSearch() {
		StringBuilder sb = new StringBuilder();
		
		Uri contactsUri = ContactsUtils.getContactPhoneUri();
		String[] projection = ContactsProjection.CONTACTS_PHONE_PROJECTION;
		
		Cursor cursor = null;
			
		try {
			cursor = getContentResolver().query(contactsUri, projection, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				String number;
				while(!cursor.isAfterLast()) {
					number = cursor.getString(2);
					if(!TextUtils.isEmpty(number)) {
						// "+86" is tested before "86" so the plus sign is not left behind; any
						// number that begins with 86 loses those two digits.
						if(number.startsWith("+86")) {
							number = number.substring(3);
						} else if(number.startsWith("86")) {
							number = number.substring(2);
						}
						
						// Spaces are removed only after the prefix check, so a number with a
						// leading space keeps its prefix.
						number = number.replaceAll(" ", "");
						
						if(NumberHelper.isNumeric(number)) {
							sb.append(number+",");
						}
					}
					
					cursor.moveToNext();
				}
			} else {
				//No any contacts
				try {
					// Any exception from ending the refresh is swallowed, so the loading views
					// below are still hidden.
					mListView.onRefreshComplete();
				} catch(Exception ex) {
					
				}
				
				mEmptyView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);
				// Returning here skips the server call and no table query runs.
				return;
			}
		} catch(Exception ex) {
			MarketLog.e(TAG, "startToSearch search local contacts failed, ex : " + ex.getMessage());
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		// The callback ignores result and errorCode, so success and failure both query the stored
		// table again.
		CompanyAPI.searchEasiioFriends(this, sb.toString(), new IResponseListener() {

			@Override
			public void onResponseResult(boolean result, int errorCode,
					String msg) {
				try {
					mListView.onRefreshComplete();
				} catch(Exception ex) {
					
				}
				
				updateQuery();
				
				// Only the empty view is hidden here; the progress view stays until the table
				// query completes and mStopLoadHandler hides it.
				mEmptyView.setVisibility(View.GONE);
			}
			
		});
	}
	
	/**
	 * Always builds a fresh adapter, shows the loading views and starts the table query; used when
	 * stored rows already exist.
	 */
	private void startQuery() {
		if(mContactsAdapter != null) {
			mContactsAdapter = null;
		}
		mContactsAdapter = new ContactsAdapter(this);
		
		mListView.setAdapter(mContactsAdapter);
		
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		startEmptyQuery();
	}
	
	/**
	 * Reuses the existing adapter when there is one, so a refresh swaps the cursor in place; the
	 * adapter is created only on the first search path.
	 */
	private void updateQuery() {
		if(mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter(this);
			mListView.setAdapter(mContactsAdapter);
		}
		startEmptyQuery();
	}
	
	/**
	 * Queries the current user's friends table for every SUMMARY_PROJECTION column, with no
	 * selection and no sort order. If no uri can be built, the loading views are hidden through
	 * the handler instead. A query still pending under the same token is cancelled first.
	 */
	private void startEmptyQuery() {
		Uri uri = UriHelper.getUri("easiio_friends_table", mUserId);
		String selection = null;
		
		String[] projection = EasiioFriendsProjection.SUMMARY_PROJECTION;
		if(uri == null || projection == null) {
			mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		} else {
			if(mQueryContactsHandler == null) {
				mQueryContactsHandler = new QueryContactsHandler(this);
			}
			
			mQueryContactsHandler.cancelOperation(QUERY_TOKEN);
			mQueryContactsHandler.startQuery(QUERY_TOKEN, null, uri, projection, selection, null, null);
		}
	}
	
	/**
	 * Row view holder, attached with setTag in newView and read back in bindView.
	 */
	private class ContactItemView {
		public TextView sectionView;
		public ImageView photoView;
		public ImageView statusView;
		public TextView nameView;
		public TextView contentView;
		public ImageView coverView;
		public ImageView favoriteView;
	}
	
	/**
	 * Starts with a null cursor; QueryContactsHandler supplies one through changeCursor when a
	 * query completes.
	 */
	protected class ContactsAdapter extends ResourceCursorAdapter {
		private Context mContext;
		
		public ContactsAdapter(Context context) {
			super(context, R.layout.contact_list_item_layout, null);
			
			mContext = context;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			
			// Init local contact item each View for better performance
			ContactItemView itemView = new ContactItemView();
			itemView.sectionView = (TextView) view.findViewById(R.id.first_alpha_text);
			itemView.photoView = (ImageView) view.findViewById(R.id.photo_img);
			itemView.statusView = (ImageView) view.findViewById(R.id.status_img);
			itemView.nameView = (TextView) view.findViewById(R.id.display_name_view);
			itemView.contentView = (TextView) view.findViewById(R.id.content_view);
			itemView.coverView = (ImageView) view.findViewById(R.id.cover_photo_img);
			itemView.favoriteView = (ImageView) view.findViewById(R.id.favorite_view);
			
			view.setTag(itemView);
			
			return view;
		}
		
		/**
		 * If the row cannot be read, the bean is null and nothing is set, so a recycled view keeps
		 * the text and image it showed last.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if(cursor == null||cursor.isClosed()) return;
			
			ContactItemView itemView = (ContactItemView) view.getTag();
			
			EasiioFriendBean bean = getEasiioFriendBean(cursor);
			if(bean != null) {
				// Hide unused views, show name, number and head image of this contact item
				itemView.favoriteView.setVisibility(View.GONE);
				itemView.coverView.setVisibility(View.GONE);
				
				itemView.nameView.setText(bean.display_name);
				itemView.contentView.setText(bean.local_number);
	            
				itemView.statusView.setVisibility(View.GONE);
				mImageLoader.displayImage(bean.head_image, itemView.photoView);
	            // The photo id is recorded for cache clearing, while the image itself is loaded
	            // from head_image.
	            mKeyList.add(String.valueOf(bean.photo_id));
			}
		}
		
	}
	
	
	/**
	 * Every message code hides both the empty and the progress view; the codes differ only in
	 * name.
	 */
	private Handler mStopLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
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
	 * Delivers query results on the thread that created it. onQueryComplete either hands the
	 * cursor to the adapter, which then owns it, or closes it.
	 */
	private final class QueryContactsHandler extends AsyncQueryHandler {
		public QueryContactsHandler(Context context) {
			super(context.getContentResolver());
		}
       
        @Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	// moveToFirst already fails on an empty cursor, so empty results take the outer else
        	// branch.
        	if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
        		if(!isFinishing()) {
        			if(cursor.getCount() > 0) {
        				mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
		            }else {
		            	mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
		            }
        			
        			// From here on the adapter owns the cursor and closes it on the next swap or
        			// in onDestroy.
        			mContactsAdapter.changeCursor(cursor);
        		}
        		else {// activity finish then close cursor
		        	if (null != cursor && !cursor.isClosed()) {
		        		cursor.close();
		        	}
        		}
        	}else {
        		if(cursor != null && !cursor.isClosed()) {
        			cursor.close();
        		}
        		// For a null, closed or empty result the adapter keeps its previous cursor; only
        		// the loading views are hidden.
        		mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONTACTS);
			}
        }
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Any exception on this path is printed and the tap is ignored.
			try {
				// Position is offset by the pull to refresh header
				Cursor cursor = (Cursor) mContactsAdapter.getItem(position-1);
				EasiioFriendBean bean = getEasiioFriendBean(cursor);
				if(bean != null) {
					ContactsUtils.startContactInfoActivity(EasiioFriendsActivity.this, bean.easiio_id, 3);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	};

	/**
	 * Reads the current cursor row into a bean using the projection's column indexes. Only the
	 * fields the list needs are filled; id, local_contact_id and the t9 and sort fields keep their
	 * defaults. A null or closed cursor, or any read error, gives null.
	 */
	private EasiioFriendBean getEasiioFriendBean(Cursor cursor) {
		EasiioFriendBean bean = null;
		if(cursor != null && !cursor.isClosed()) {
			bean = new EasiioFriendBean();
			try {
				bean.local_number = cursor.getString(EasiioFriendsProjection.LOCAL_NUMBER_INDEX);
				bean.easiio_id = cursor.getString(EasiioFriendsProjection.EASIIO_ID_INDEX);
				bean.display_name = cursor.getString(EasiioFriendsProjection.DISPLAY_NAME_INDEX);
				bean.head_image = cursor.getString(EasiioFriendsProjection.HEAD_IMAGE_INDEX);
				bean.photo_id = cursor.getLong(EasiioFriendsProjection.PHOTO_ID_INDEX);
				bean.type = cursor.getInt(EasiioFriendsProjection.TYPE_INDEX);
			} catch(Exception ex) {
				bean = null;
			}
		}
		
		return bean;
	}
}
