/*
 * Lists the current user's voicemails in a pull-to-refresh list that reads from a per-user local
 * content table, and lets the user play, search and delete them. A pull down or pull up asks
 * VoiceMailAPI for a page from the server. When a page arrives, the activity queries the local
 * table again: through AsyncQueryHandler when the search box is empty, or through the adapter's
 * filter when it has text. Both query paths report their outcome as a message to mStopLoadHandler,
 * which switches between the progress spinner, an empty-state text and the list. Playback goes
 * through the shared EasiioMediaPlayer singleton, and mCurrentPlayVoiceId with mCurrentViewHolder
 * track the one row that owns the player. A long press enters edit mode, where checked rows are
 * kept in mSelectedList until they are deleted together.
 */
package com.belbefen.android.voicemail;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.VoiceMailAPI;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EasiioMediaPlayer;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceMailActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]VoiceMailActivity";
	
	/**
	 * Token for every AsyncQueryHandler query, so that cancelOperation in startEmptyQuery drops a
	 * pending query before a newer one starts.
	 */
	private static final int QUERY_TOKEN = 1001; 
	/**
	 * Message codes for mStopLoadHandler. The values are 0 for rows found, 1 for an empty table
	 * and 2 for a search that matched nothing.
	 */
	private static final int QUERY_COMPLETE = 0;
	private static final int QUERY_NO_CONSUMER = QUERY_COMPLETE + 1;
	private static final int QUERY_NO_RESULTS = QUERY_NO_CONSUMER + 1;

	/**
	 * True from onCreate until the first query outcome arrives. While it is true, an empty local
	 * table keeps the spinner showing instead of the no-voicemail text.
	 */
	private boolean isNewCreate = false;
	
	/**
	 * Page size for every server request, both for the first page and for each "load more".
	 */
	public static final int PAGE_COUNT = 20;

	/**
	 * Last page returned by the server. When it is null, the next load-more request starts again
	 * at offset 0.
	 */
	private VoicePage mVoicePage;

	private VoiceMailItemLoader mImageLoader;
	private NewMessageAgent mNewMessageAgent;
	private RingOutAgent mRingOutAgent;
	private long mUserId;
	/**
	 * Voice id of the row whose audio the shared player holds. bindView compares each row against
	 * it to reattach the live seek bar.
	 */
	private long mCurrentPlayVoiceId;
	
	private ImageButton mSpeakerButton;
	private PullToRefreshListView mVoiceMailListView;
	private TextView mEmptyTextView;
	private View mProgressView;

	private ImageButton mSearchClearButton;
	private EditText mSearchTextView;
	private View mSearchLayout;
	private View mEmptyView;
	
	/**
	 * Holder of the row that owns the player. Because the ListView recycles views, bindView
	 * reassigns this whenever it binds the row with mCurrentPlayVoiceId.
	 */
	private ViewHolder mCurrentViewHolder;
	/**
	 * True while the download for the current row is running. bindView then shows the loading
	 * spinner instead of the play or pause button.
	 */
	private boolean mIsDownloading = false;
	
	private QueryHandler mQueryHandler;
	private VoiceMailAdapter mVoiceMailAdapter;

	private Dialog mProgressDialog = null;
	/**
	 * Set when the delete callback fires, so that cancelling the progress dialog afterwards no
	 * longer cancels queued delete requests.
	 */
	private boolean mHasResponse = false;
	private boolean mIsSamsungS3Device = false;
	
	/**
	 * Image keys handed to the loader in bindView, collected so onDestroy can clear them from its
	 * cache. Each bind adds a key, so the list can hold repeats.
	 */
	private List<String> mKeyList;
	
	/**
	 * Voice id taken from the launch intent. -1 shows the normal list; any value of 0 or more
	 * shows only that one voicemail.
	 */
	private long mFromSearchVoiceMailId = -1;

	private boolean mIsEdit = false;
	private LinearLayout mEditLayout;
	private Button mCancelButton;
	private Button mDeleteButton;
	private Button mSelectAllButton;
	/**
	 * Rows checked in edit mode, keyed by voice id, so toggling and lookups in bindView take a
	 * single map call.
	 */
	private HashMap<Long, VoiceMailBean> mSelectedList = new HashMap<Long, VoiceMailBean>();
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate...");
        
        Intent intent = getIntent();
        if (intent != null) {
        	// Defaults to -1 when the extra is absent, which selects the normal list mode.
        	mFromSearchVoiceMailId = intent.getLongExtra("com.belbefen.android.EXTRA_VOICE_MAIL_ID", -1);
        }

        setContentView(R.layout.voice_mail_layout);

        // Saves the audio state before any playback starts, so that onPause and onDestroy have a
        // state to restore.
        EasiioMediaPlayer.getInstance().backupAudioState();
        mVoicePage = null;
        isNewCreate = true;
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
        mRingOutAgent = new RingOutAgent(this);
		mNewMessageAgent = new NewMessageAgent(this);
		// On the device model that DeviceUtils flags, the hardware volume keys are bound to
		// STREAM_MUSIC while this screen is shown.
		mIsSamsungS3Device = DeviceUtils.isSamsungS3Device();
		if (mIsSamsungS3Device) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
        // Must run before showSingleVoiceMail or doRefreshVoiceMail, because both use the views
        // and the mQueryHandler created here.
        buildLayout();
        
        // Single-voicemail mode only queries the local table. It never starts a server fetch.
        if (mFromSearchVoiceMailId >= 0) {
        	showSingleVoiceMail();
        } else {
        	doRefreshVoiceMail();
        }
        
        // Created after the first query is started. The query result is delivered on the main
        // thread only after onCreate returns, so bindView finds the loader and mKeyList already in
        // place.
        mImageLoader = new VoiceMailItemLoader(this);
        mKeyList = new ArrayList<String>();
    }
	
	/**
	 * Turns query outcomes into visibility changes. Messages arrive both from the main thread and
	 * from the filter's background thread, and this Handler runs them on the main thread it was
	 * created on.
	 */
	private Handler mStopLoadHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
	        	case QUERY_COMPLETE:
	        		// The first successful result ends the first-load phase.
	        		if (isNewCreate) {
	        			isNewCreate = false;
	        		}
	        		mEmptyView.setVisibility(View.GONE);
	        		mProgressView.setVisibility(View.GONE);
		            mEmptyTextView.setVisibility(View.GONE);
	        		break;

	        	case QUERY_NO_CONSUMER:
	        		// On first creation an empty local table leaves the spinner up. The server
	        		// refresh started in onCreate queries again when it completes, and that later
	        		// outcome shows the empty text if the table is still empty.
	        		if (isNewCreate) {
	        			isNewCreate = false;
	        		} else {
	        			mEmptyView.setVisibility(View.VISIBLE);
		        		mProgressView.setVisibility(View.GONE);
			            mEmptyTextView.setVisibility(View.VISIBLE);
			            mEmptyTextView.setText(R.string.no_voice_mail);
	        		}
		            break;
	            	
	        	// Sent only by the filter path, when the search text is not empty.
	        	case QUERY_NO_RESULTS:
	                mEmptyView.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setText(R.string.no_results_found);
	                break;
	                
				default:
		    		break;
	        }
		}
	};

	private void buildLayout() {
		mVoiceMailListView = (PullToRefreshListView) findViewById(R.id.voice_mail_listview);
		// Pulling down reloads from offset 0. Pulling up asks for the page after the last one
		// loaded. Both stamp the current time on the loading header first.
		mVoiceMailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateTimeUtils.getCurrentTimeStr();
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				doRefreshVoiceMail();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateTimeUtils.getCurrentTimeStr();
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				doAddMoreVoiceMail();
			}
        });

        mSpeakerButton = (ImageButton) findViewById(R.id.button_speaker);
        mSearchLayout = findViewById(R.id.search_layout);
        mEmptyView = findViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) findViewById(R.id.empty_textview);
        mProgressView = findViewById(R.id.query_proLoading);
        // The screen starts with only the spinner visible until mStopLoadHandler reports an
        // outcome.
        mEmptyView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
        
        mSearchTextView = (EditText) findViewById(R.id.search_edittext);
        mSearchTextView.addTextChangedListener(mSearchTextWatcher);
        mSearchClearButton = (ImageButton) findViewById(R.id.button_search_clear);
        mSearchClearButton.setVisibility(View.GONE);
        
        mEditLayout = (LinearLayout) findViewById(R.id.edit_layout);
        mEditLayout.setVisibility(View.GONE);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mDeleteButton = (Button) findViewById(R.id.delete_button);
        mSelectAllButton = (Button) findViewById(R.id.select_all_button);
        
        // Needs the buttons found above to be assigned already.
        listenerButton();

        mQueryHandler = new QueryHandler(this);
        // The adapter starts without a cursor; rows appear once onQueryComplete or the filter
        // supplies one.
        mVoiceMailAdapter = new VoiceMailAdapter(this);
        mVoiceMailListView.setAdapter(mVoiceMailAdapter);
	}
	
	private void showSingleVoiceMail() {
		mSearchLayout.setVisibility(View.GONE);
		mProgressView.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.GONE);
        mSearchTextView.setVisibility(View.GONE);
        mSearchTextView.setEnabled(false);

        // Pull-to-refresh is turned off, so in this mode no server fetch can replace the single
        // row.
        mVoiceMailListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mVoiceMailListView.getRefreshableView().setHeaderDividersEnabled(false);
        
        // With mFromSearchVoiceMailId set, startEmptyQuery restricts the query to that one voice
        // id.
        startEmptyQuery();
	}
	
	@Override
    public void onResume(){
		super.onResume();
		MarketLog.i(TAG, "onResume...");
		
		// Read again on every resume because each query URI and file path is built from the user
		// id.
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		
		// The spinner is shown again only while no first outcome has arrived.
		if (isNewCreate) {
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}

		// Queries again on every resume and keeps any search text that is present.
		startQuery();
	}
	
	@Override
    public void onPause() {
		super.onPause();
		MarketLog.i(TAG, "onPause...");
		
		// Leaving the screen pauses playback, turns the speaker off and restores the saved audio
		// state. The flagged device model first sets the audio mode back to normal and then uses
		// its own restore call.
		if (EasiioMediaPlayer.getInstance().isPlaying()) {
			EasiioMediaPlayer.getInstance().pause();
		}

		if (EasiioMediaPlayer.getInstance().isSpeakerOn()) {
			EasiioMediaPlayer.getInstance().turnOffSpeaker();
		}

		if (mIsSamsungS3Device) {
			EasiioMediaPlayer.getInstance().setAudioManagerMode(AudioManager.MODE_NORMAL);
			EasiioMediaPlayer.getInstance().restoreAudioState4S3();
		} else {
			EasiioMediaPlayer.getInstance().restoreAudioState();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Sent on every finish, including the back button, after the activity has been asked to
		// close.
		this.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_COMPLETE_SYNC_VOICE_MAIL"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MarketLog.i(TAG, "onDestroy...");
		
		if (null != mVoiceMailAdapter) {
			// changeCursor(null) closes the adapter's current cursor before the adapter is
			// dropped.
			mVoiceMailAdapter.changeCursor(null);
			mVoiceMailAdapter = null;
		}

		try {
			if (mImageLoader != null) {
				// Frees the cached images for every key collected in bindView. Any exception is
				// ignored so the rest of the teardown still runs.
				mImageLoader.clearCache(mKeyList);
				
				mKeyList.clear();
				mKeyList = null;
				mImageLoader = null;				
			}
		} catch (Exception e) {}

		if (mIsSamsungS3Device) {
			EasiioMediaPlayer.getInstance().restoreAudioState4S3();
		} else {
			EasiioMediaPlayer.getInstance().restoreAudioState();
		}
		
		// Stops the shared player so that audio does not go on after the screen is gone.
		EasiioMediaPlayer.getInstance().stop();
		
		try {
			// Cancels queued get, delete and read requests by their tags, so their callbacks do
			// not run against a destroyed screen. Exceptions from the queue are ignored.
			EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.GET_VOICE_MAIL_TAG);
			EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.DELETE_VOICE_MAIL_TAG);
			EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.READ_VOICE_MAIL_TAG);
	   	} catch (Exception e) {}
	}
	
	private void listenerButton() {
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
        });
		
        mSpeakerButton.findViewById(R.id.button_speaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles the speaker, then syncs the button's selected state with the player.
            	if (EasiioMediaPlayer.getInstance().isSpeakerOn()) {
            		EasiioMediaPlayer.getInstance().turnOffSpeaker();
            	} else {
            		EasiioMediaPlayer.getInstance().turnOnSpeaker();
            	}
            	
            	updateSpeakerButton();
            }
        });
        
        mSearchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	mSearchTextView.getEditableText().clear();
            }
        });
        
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEdit(false);
			}
		});
        
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection only shows a toast; a non-empty one asks for confirmation
				// before deleting.
				if (mSelectedList == null || mSelectedList.size() == 0) {
					Toast.makeText(VoiceMailActivity.this, R.string.selected_no_voice_mail, Toast.LENGTH_SHORT).show();
				} else {
					showDeleteVoiceMailDialog();
				}
			}
		});
        
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: when everything is selected the button clears the selection,
				// and otherwise it selects every row.
				selectAll(!isSelectedAll());
			}
		});
        
        // Touches on the wrapper, the inner ListView or the empty view hide the keyboard. The
        // inner list needs its own listener because it receives the touches itself.
        mVoiceMailListView.setOnTouchListener(mOnTouchListener);
        mVoiceMailListView.getRefreshableView().setOnTouchListener(mOnTouchListener);
        mEmptyView.setOnTouchListener(mOnTouchListener);
	}
	
	private void updateSpeakerButton() {
		try {
			// The button's selected state mirrors the speaker flag. Any exception is ignored.
			mSpeakerButton.setSelected(EasiioMediaPlayer.getInstance().isSpeakerOn());
		} catch (Exception e) {}
	}

    private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable edit) {
			String searchText = edit.toString();
			// Clearing the box brings back the full local query. Any other text runs the filter
			// query.
			if (TextUtils.isEmpty(searchText)) {
				startEmptyQuery();
			} else {
				startSearchQuery(searchText);
			}
			
			// The selection is cleared on every text change because the visible rows change.
			selectAll(false);
		}
    };
    
    private void startQuery() {
    	// Keeps the current search when the list is refreshed after a server load or on resume.
    	if (isInSearching()) {
    		startSearchQuery(getSearchText());
    	} else {
    		startEmptyQuery();
    	}
    }
    
    private void startSearchQuery(String search) {
		if (mVoiceMailAdapter != null) {
			// The clear button is shown only while the box holds text.
			mSearchClearButton.setVisibility(isInSearching() ? View.VISIBLE : View.GONE);
			// Filtering runs runQueryOnBackgroundThread off the main thread, and the adapter then
			// swaps in the returned cursor.
			mVoiceMailAdapter.getFilter().filter(search);
			
			// Scrolls back to the top when the adapter has rows.
			if (mVoiceMailAdapter.getCount() > 0) {
				mVoiceMailListView.getRefreshableView().setSelection(0);
			}
		}
    }
	
	private void startEmptyQuery() {
		MarketLog.i(TAG, "startAsyncMsgListQuery()");

        // Shows the spinner while the query runs. mStopLoadHandler hides it once the outcome is
        // known.
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
        mSearchClearButton.setVisibility(View.GONE);
		
		if (null != mQueryHandler) {
			// Cancels any query still pending with the same token, so only the latest result
			// reaches the adapter.
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			Uri uri = UriHelper.getUri("voice_mail_table", mUserId);
			String where = null;
			// In single mode the id becomes a quoted match; for example, id 42 gives Voice_ID =
			// '42'. Otherwise the selection is null and every row is returned.
			if (mFromSearchVoiceMailId >= 0) {
				where = "Voice_ID = '" + mFromSearchVoiceMailId + "'";
			}
			// Rows are sorted newest first by Create_Time.
			mQueryHandler.startQuery(QUERY_TOKEN, null, uri, VoiceMailProjection.SUMMARY_PROJECTION, where, null, "Create_Time DESC");
		}
	}
	
	/**
	 * onQueryComplete runs on the main thread because the handler is created there.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {	
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			MarketLog.d(TAG, "onQueryComplete(token = " + token + ")");
			
			// A null, closed or empty cursor is closed and reported as an empty table. The adapter
			// keeps the cursor it already had.
			if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONSUMER);
				return;
			}
			
			// If the activity is finishing, the cursor is closed instead of being handed to the
			// adapter.
			if (!VoiceMailActivity.this.isFinishing()) {
				if (cursor.getCount() > 0) {
					mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
				} else {
					mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONSUMER);
				}

				if (mVoiceMailAdapter == null) {
					mVoiceMailAdapter = new VoiceMailAdapter(VoiceMailActivity.this);
				}
				// changeCursor closes the previous cursor and rebinds the list with the new rows.
				mVoiceMailAdapter.changeCursor(cursor);
			} else if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

    private boolean isInSearching() {
    	// True only when the box exists and holds at least one character.
    	return mSearchTextView != null
    		&& !TextUtils.isEmpty(mSearchTextView.getEditableText().toString());
    }
    
    private String getSearchText() {
    	return mSearchTextView == null ? "" : mSearchTextView.getEditableText().toString();
    }
    
	/**
	 * Binds one voicemail row per cursor row from the item layout, and runs search queries for the
	 * adapter's filter.
	 */
	protected class VoiceMailAdapter extends ResourceCursorAdapter {
		private Context mContext;
		
		public VoiceMailAdapter(Context context) {
			super(context, R.layout.voice_mail_item_layout, null);
			mContext = context;
		}
		
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			MarketLog.d(TAG, "runQueryOnBackgroundThread(): start... constraint = " + constraint);
			
			Cursor cursor = null;
			String searchText = constraint.toString();			
			Uri uri = UriHelper.getUri("voice_mail_table", mUserId);
			// Matches the text as a prefix of the caller name or number: at the very start, after
			// a space, after '+' or after '('. For example, "555" matches "+5551234", "(555) 123"
			// and "Office 555".
			String selection = 
    			"Caller_Name LIKE ? || '%' OR " +
    			"Caller_Name LIKE '%' || ' ' || ? || '%' OR " +
    			"Caller_Name LIKE '+' || ? || '%' OR " +
    			"Caller_Name LIKE '(' || ? || '%' OR " +
    			"Caller_Number LIKE ? || '%' OR " +
    			"Caller_Number LIKE '%' || ' ' || ? || '%' OR " +
    			"Caller_Number LIKE '+' || ? || '%' OR " +
    			"Caller_Number LIKE '(' || ? || '%'";

			// The same search text is bound to all eight placeholders, newest rows first.
			cursor = mContext.getContentResolver().query(uri, VoiceMailProjection.SUMMARY_PROJECTION,
					selection, new String[]{searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText},
					"Create_Time DESC");	

			// Reports the outcome from this background thread through mStopLoadHandler. An empty
			// constraint with no rows counts as an empty table, while a non-empty one counts as no
			// search results.
			if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
				if (TextUtils.isEmpty(searchText)) {
 					mStopLoadHandler.sendEmptyMessage(QUERY_NO_CONSUMER);
 				} else {
 					mStopLoadHandler.sendEmptyMessage(QUERY_NO_RESULTS);
 				}
			} else if (cursor != null && !cursor.isClosed()) {
				mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
			}

			return cursor;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the item layout and stores the child views in a ViewHolder tag, so bindView
			// does not look them up again for each row.
			View view = super.newView(context, cursor, parent);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.photoImageView = (ImageView) view.findViewById(R.id.voice_photo_view);
			viewHolder.unreadView = (View) view.findViewById(R.id.voice_unread_view);
			viewHolder.nameView = (TextView) view.findViewById(R.id.voice_name_view);
			viewHolder.numberView = (TextView) view.findViewById(R.id.voice_number_view);
			viewHolder.durationView = (TextView) view.findViewById(R.id.voice_duration_view);
			viewHolder.timeView = (TextView) view.findViewById(R.id.voice_time_view);			
			viewHolder.playSeekBar = (SeekBar) view.findViewById(R.id.voice_seekbar);
			viewHolder.playSeekBar2 = (SeekBar) view.findViewById(R.id.voice_seekbar2);

			viewHolder.playView = (ImageView) view.findViewById(R.id.voice_btn_play);
			viewHolder.callView = (ImageView) view.findViewById(R.id.voice_btn_call);
			viewHolder.messageView = (ImageView) view.findViewById(R.id.voice_btn_message);
			viewHolder.deleteView = (ImageView) view.findViewById(R.id.voice_btn_delete);
			viewHolder.contactView = (ImageView) view.findViewById(R.id.voice_btn_contact);
			viewHolder.cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
			viewHolder.loadingView = (View) view.findViewById(R.id.voice_loading_progress);
			viewHolder.pauseView = (ImageView) view.findViewById(R.id.voice_btn_pause); 
			view.setTag(viewHolder);

			return view;
		}

		@Override
		public void bindView(final View view, Context context, Cursor cursor) {
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			
			// Reads the current cursor row into a bean. Rows that give null are left as they were
			// last bound.
			final VoiceMailBean bean = VoiceMailUtils.getVoiceMailByCursor(cursor);
			if (bean == null) {
				return;
			}
			
			// The unread marker shows only when read_state is 0.
			viewHolder.unreadView.setVisibility(bean.read_state == 0 ? View.VISIBLE : View.GONE);
			viewHolder.nameView.setText(TextUtils.isEmpty(bean.caller_name) ? 
				context.getString(R.string.unknown) : bean.caller_name);
			viewHolder.numberView.setText(context.getString(R.string.voice_mail_number, 
				String.valueOf(bean.caller_number)));
			viewHolder.numberView.setVisibility(View.GONE);
			viewHolder.durationView.setText(context.getString(R.string.voice_mail_duration,
				NumberHelper.parseTime(bean.duration)));
			viewHolder.timeView.setText(bean.create_time);
			
			// This row owns the player. Its holder is recorded again because a recycled view may
			// now show it, and the live seek bar replaces the placeholder bar.
			if (mCurrentPlayVoiceId == bean.voice_id) {
				mCurrentViewHolder = viewHolder;
				viewHolder.playSeekBar.setVisibility(View.VISIBLE);
				viewHolder.playSeekBar2.setVisibility(View.GONE);
				int duration = EasiioMediaPlayer.getInstance().getDuration();
				MarketLog.w(TAG, "bindView duration = " + duration);
				// A duration of 0 or less means the player holds no prepared media. The row then
				// shows the play button and a disabled bar with max 1 and progress 0.
				if (duration <= 0) { 
					viewHolder.playView.setVisibility(View.VISIBLE);
					viewHolder.pauseView.setVisibility(View.GONE);
					viewHolder.loadingView.setVisibility(View.GONE);
					viewHolder.playSeekBar.setMax(1);
					viewHolder.playSeekBar.setProgress(0);
					viewHolder.playSeekBar.setEnabled(false);
				} else {
					// Hands this row's seek bar to the player and sets it to the current playback
					// position.
					EasiioMediaPlayer.getInstance().setSeekBar(viewHolder.playSeekBar);
					viewHolder.playSeekBar.setProgress(EasiioMediaPlayer.getInstance().getCurrentPosition());
					viewHolder.playSeekBar.setEnabled(true);
					
					if (EasiioMediaPlayer.getInstance().isPlaying()) {
						viewHolder.playView.setVisibility(View.GONE);
						viewHolder.pauseView.setVisibility(View.VISIBLE);
						viewHolder.loadingView.setVisibility(View.GONE);
					} else {
						viewHolder.playView.setVisibility(View.VISIBLE);
						viewHolder.pauseView.setVisibility(View.GONE);
						viewHolder.loadingView.setVisibility(View.GONE);
					}
				}

				// While the download runs, the loading spinner overrides the play and pause
				// buttons.
				if (mIsDownloading) {
					viewHolder.playView.setVisibility(View.GONE);
					viewHolder.pauseView.setVisibility(View.GONE);
					viewHolder.loadingView.setVisibility(View.VISIBLE);
				}
			} else {
				// Any other row is reset to idle: play button shown, the placeholder bar shown at
				// 0 and the live bar hidden.
				viewHolder.playView.setVisibility(View.VISIBLE);
				viewHolder.pauseView.setVisibility(View.GONE);
				viewHolder.loadingView.setVisibility(View.GONE);
				viewHolder.playSeekBar2.setVisibility(View.VISIBLE);
				viewHolder.playSeekBar2.setEnabled(false);
				viewHolder.playSeekBar2.setProgress(0);
				viewHolder.playSeekBar.setVisibility(View.GONE);
				viewHolder.playSeekBar.setEnabled(false);
				viewHolder.playSeekBar.setProgress(0);
			}
			
			// Edit mode swaps the delete icon for a checkbox whose state comes from mSelectedList.
			if (mIsEdit) {
				viewHolder.deleteView.setVisibility(View.GONE);
				viewHolder.cbSelect.setVisibility(View.VISIBLE);
				viewHolder.cbSelect.setChecked(mSelectedList.containsKey(bean.voice_id));
			} else {
				viewHolder.cbSelect.setVisibility(View.GONE);
				viewHolder.deleteView.setVisibility(View.VISIBLE);
			}
			
			// In edit mode a tap on the row clicks the checkbox, so its listener updates
			// mSelectedList.
			view.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if (mIsEdit) {
			    		view.findViewById(R.id.cb_select).performClick();
			    	}
			    }
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press outside edit mode enters it and checks the pressed row. It
					// returns true to consume the press either way.
					if (mIsEdit == false) {
						setEdit(true);
						view.findViewById(R.id.cb_select).performClick();
					}
		            return true;
		        }
			});

			// Listeners are set again on every bind because each one captures this row's bean, and
			// recycled views must not act on an earlier row.
			viewHolder.playView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startToLoadingVoiceAndPlay(bean, viewHolder);
				}
			});

			viewHolder.pauseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pauses only when this row owns the player and audio is playing.
					if (mCurrentPlayVoiceId == bean.voice_id) {
						if (EasiioMediaPlayer.getInstance().isPlaying()) {
							pauseMedia();
						}
					}
				}
			});

			viewHolder.callView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Before ringing out, playback is paused. The speaker and audio state are then
					// restored the same way onPause does.
					pauseMedia();
					
					if (mRingOutAgent != null) {
						mRingOutAgent.call(bean.caller_number, bean.caller_name, 0);
					}

					if (EasiioMediaPlayer.getInstance().isSpeakerOn()) {
						EasiioMediaPlayer.getInstance().turnOffSpeaker();
					}

					if (mIsSamsungS3Device) {
						EasiioMediaPlayer.getInstance().setAudioManagerMode(AudioManager.MODE_NORMAL);
						EasiioMediaPlayer.getInstance().restoreAudioState4S3();
					} else {
						EasiioMediaPlayer.getInstance().restoreAudioState();
					}
				}
			});
			
			viewHolder.messageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseMedia();
					
					if (mNewMessageAgent != null) {
						mNewMessageAgent.sendMessage(bean.caller_number);
					}
				}
			});
			
			viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseMedia();
					
					// The player is stopped fully, not only paused, before the delete is
					// confirmed.
					EasiioMediaPlayer.getInstance().stop();
					showConfirmDeleteDialog(bean);
				}
			});
			
			viewHolder.cbSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles this voice id in the selection, then relabels the select-all button.
					if (mSelectedList.containsKey(bean.voice_id) == false) {
						mSelectedList.put(bean.voice_id, bean);
					} else {
						mSelectedList.remove(bean.voice_id);
					}
					mSelectAllButton.setText(
							isSelectedAll() ? R.string.dialog_deselect_all : R.string.dialog_select_all);
				}
			});
			
			viewHolder.contactView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseMedia();
					openContact(bean.caller_number);
				}
			});
			
			// Company entries use caller_head as their image key. Other entries use photo_id
			// converted to a string.
			String caller_head;
			if (bean.is_company) {
				caller_head = bean.caller_head;
			} else {
				caller_head = String.valueOf(bean.photo_id);
			}

			mImageLoader.displayItem(caller_head, bean.is_company, viewHolder.photoImageView);
			mKeyList.add(caller_head);
		}
	}
	
	public void doRefreshVoiceMail() {
		// Playback is stopped because the list is about to reload. Dropping mVoicePage makes later
		// load-more requests restart from offset 0.
		pauseMedia();
		EasiioMediaPlayer.getInstance().stop();
		
		mVoicePage = null;
		VoiceMailAPI.getVoiceMail(this, mUserId, 0, PAGE_COUNT, mOnGetVoiceMailCompleteListener);
	}

	public void doAddMoreVoiceMail() {
		if (mVoicePage == null) {
			VoiceMailAPI.getVoiceMail(this, mUserId, 0, PAGE_COUNT, mOnGetVoiceMailCompleteListener);
		} else {
			// Next offset is offset + pagesize - custom_offset. For example, offset 20, pagesize
			// 20 and custom_offset 0 request offset 40; after deletions leave 39 rows,
			// custom_offset is 1, so offset 39 is requested.
			VoiceMailAPI.getVoiceMail(this, mUserId, mVoicePage.offset + mVoicePage.pagesize - mVoicePage.custom_offset, 
					mVoicePage.pagesize, mOnGetVoiceMailCompleteListener);
		} 
	}
	
	private VoiceMailAPI.OnGetVoiceMailCompleteListener mOnGetVoiceMailCompleteListener = new VoiceMailAPI.OnGetVoiceMailCompleteListener() {
		@Override
		public void onGetVoiceMailComplete(int result_code, final VoicePage page) {
			// Stops the pull animation whatever the result.
			mVoiceMailListView.onRefreshComplete();

			// a result code of 1 means the request failed
			if (result_code != 1 && page != null) {
				// A page shorter than pagesize means there is nothing more to load, so a toast
				// says so.
				if (page.count < page.pagesize) {
					showToast(R.string.load_voice_mail_all, Toast.LENGTH_SHORT);
				}
				
				mVoicePage = page;
				// Resets the deletion adjustment, since this page's offset is now the base for the
				// next load.
				mVoicePage.custom_offset = 0;
				// The list is refreshed from the local table, not from the page object itself.
				startQuery();
			} else {
				showToast(R.string.load_voice_mail_failed, Toast.LENGTH_SHORT);
			}
		}
	};

	private void showConfirmDeleteDialog(final VoiceMailBean bean) {
		DialogUtils.showEasiioAlertDialog(this, R.string.delete_voice_mail_title,
			R.string.delete_voice_mail_msg, R.string.dialog_delete, new DialogUtils.OnClickConfirmButtonListener() {
	        @Override
	        public void onClick() {
	        	deleteVoiceMail(bean);
	        }
		}, null);
	}
	
	private void deleteVoiceMail(final VoiceMailBean bean) {
		if (bean == null) {
			return;
		}
		// Cleared before each request, so a cancel before the response arrives cancels the queued
		// delete requests.
		mHasResponse = false;
        // The progress dialog is created once and shown again on later deletes.
        if (mProgressDialog == null) {
        	mProgressDialog = DialogUtils.showProgressDialog(this, R.string.deleting, true, new OnProgressDialogCancelListener() {
	            @Override
	            public void onProgressDialogCancel() {
	                if (!mHasResponse) {
	                	try {
							EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.DELETE_VOICE_MAIL_TAG); 
					   	} catch (Exception e) {}
	                }
	            }
	        });
        } else {
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		VoiceMailAPI.deleteVoiceMail(this, bean.voice_id, new VoiceMailAPI.OnDeleteVoiceMailCompleteListener() {
			@Override
			public void onDeleteVoiceMailComplete(boolean isDelete) {
				mHasResponse = true;
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A server failure only shows a toast. The local file and row are still removed
				// below.
				if (!isDelete) {
					showToast(R.string.delete_voice_mail_failed_server, Toast.LENGTH_SHORT);
				} 

				try {
					// The audio file sits in the user's voicemail folder under the voice_file
					// name, and is removed if it exists.
					String voice_path = FileUtils.getVoiceMailFilesPath(String.valueOf(mUserId)) + bean.voice_file;
					File voice_file = new File(voice_path);
					if (voice_file.exists()) {
						voice_file.delete();
					}
				} catch (Exception e) {}
				
				removeItemOfAdapter(isDelete, bean.voice_id);
			}
		});
	}
	
	private void deleteVoiceMails() {
		if (mSelectedList == null || mSelectedList.size() == 0) {
			return;
		}

		// Each selected bean gets its own delete request. setEdit(false) then clears the selection
		// and leaves edit mode without waiting for the responses.
		Long[] keys =  new Long[mSelectedList.size()];
		mSelectedList.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++) {
			deleteVoiceMail(mSelectedList.get(keys[i]));
		}
		
		setEdit(false);
	}
	
	private void removeItemOfAdapter(boolean hasDeleteServer, long voice_id) {
		try {
			// The success toast shows only when both the local row and the server copy were
			// deleted.
			boolean isDelete = VoiceMailDAO.deleteVoiceMail(this, mUserId, voice_id);
			if (isDelete) {
				if (hasDeleteServer) {
					showToast(R.string.delete_voice_mail_success, Toast.LENGTH_SHORT);
				}
				
				// Refreshes the list after the local row is removed.
				mVoiceMailAdapter.notifyDataSetChanged();
				if (mVoicePage != null) {
					// Records how far the loaded rows fall short of a full page. For example, with
					// pagesize 20 and 39 rows left, 39 % 20 = 19, so custom_offset becomes 1.
					mVoicePage.custom_offset = mVoicePage.pagesize - (mVoiceMailAdapter.getCount() % mVoicePage.pagesize);
				}
				
				// Requests the next page using the adjusted offset, which refills the list after
				// the delete.
				doAddMoreVoiceMail();
			} else {
				showToast(R.string.delete_voice_mail_failed_db, Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openContact(String caller_number) {
		// Looks up the caller in order: a company user by id, then a company user by contact
		// number, then a phone contact. If none match, a dialog offers to create a new contact or
		// add the number to an existing one.
		CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(
			VoiceMailActivity.this, mUserId, caller_number);
    	if (user == null) {
    		user = CompanyDAO.getCompanyUserByContactNumber(
				VoiceMailActivity.this, mUserId, caller_number);
    	}
    	
		if (user == null) {
			ContactBinding binding = ContactsUtils.bindContactByNumber(
				VoiceMailActivity.this, caller_number);
			if (binding != null && binding.hasContact) {
				openContactInfo(binding.contact_id, false);
			} else {
				final String caller_id = caller_number;
				View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_contact_layout, null);
				EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
	        	builder.setIcon(R.drawable.icon_dialog_title_for_menu);
	        	builder.setTitle(R.string.add_new_contact);
	        	builder.setContentView(v);
	        	final EasiioAlertDialog dialog = builder.create();
	        	
                Button createContactBtn = (Button)dialog.findViewById(R.id.button_create_new_contact);
                Button addContactBtn = (Button)dialog.findViewById(R.id.button_add_to_existing_contact);
                createContactBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						try {
							startActivity(ContactsUtils.getCreateNewContactIntent(
								VoiceMailActivity.this, null, caller_id));
						} catch (ActivityNotFoundException e) {
							MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
						}
					}
				});
		        addContactBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						
						try {
							startActivity(ContactsUtils.getAddToContactIntent(VoiceMailActivity.this, caller_id));
						} catch (ActivityNotFoundException e) {
							MarketLog.e(TAG, "add to exsiting contact start activity error: " + e.toString());
						}
					}
				});
		        
		        dialog.show();
		        DialogUtils.setDialogWidth(this, dialog);
			}
    	} else {
    		openContactInfo(user.contact_id, true);
    	}
	}

	private void openContactInfo(long psersonId, boolean isCompany) {
		// Passes a type code: 1 for a company user, 2 for a phone contact.
		ContactsUtils.startContactInfoActivity(VoiceMailActivity.this, psersonId,
			isCompany ? 1 : 2);
	}
	
	private void makeVoiceMailAsRead(final long voice_id) {
		VoiceMailAPI.makeReadVoiceMail(VoiceMailActivity.this, voice_id,
			new VoiceMailAPI.OnSetVoiceMailReadCompleteListener() {
			@Override
			public void onSetVoiceMailReadComplete(boolean isSuccess) {
				// The local row is marked read only after the server confirms, and the list
				// refreshes only if the update changed a row.
				if (isSuccess) {
					boolean hasSet = VoiceMailDAO.updateVoiceMailAsRead(VoiceMailActivity.this, mUserId, voice_id);
					if (hasSet && mVoiceMailAdapter != null) {
						mVoiceMailAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	private void startToLoadingVoiceAndPlay(final VoiceMailBean bean, ViewHolder holder) {
		if (bean == null) {
			MarketLog.e(TAG, "startToLoadingVoiceAndPlay bean is null. mCurrentPlayVoiceId = " + mCurrentPlayVoiceId);
			return;
		}

		// Cleared at the start so a failed storage check leaves no spinner flagged.
		mIsDownloading = false;
		if (FileUtils.isStorageAccessible() == false) {
			showToast(R.string.voice_mail_play_failed_storage, Toast.LENGTH_SHORT);
			return;
		} 

		// Same row while the player is ready: a paused clip resumes, or is stopped when its
		// duration is 0 or less. The method returns in both cases. If the player is not ready, the
		// method goes on to load the clip again.
		if (mCurrentPlayVoiceId == bean.voice_id) { 
			if (EasiioMediaPlayer.getInstance().isReady()) {
				if (!EasiioMediaPlayer.getInstance().isPlaying()) {
					int duration = EasiioMediaPlayer.getInstance().getDuration();
					MarketLog.w(TAG, "startToLoadingVoiceAndPlay duration = " + duration);
					if (duration <= 0) {
						EasiioMediaPlayer.getInstance().stop();
					} else {
						EasiioMediaPlayer.getInstance().resume();
					}
					
					if (mCurrentViewHolder != null) {
						mCurrentViewHolder.playView.setVisibility(View.GONE);
						mCurrentViewHolder.pauseView.setVisibility(View.VISIBLE);
						mCurrentViewHolder.loadingView.setVisibility(View.GONE);
					}
				}
				
				return;
			} else {
				MarketLog.w(TAG, "EasiioMediaPlayer not ready, now start to play media.");
			}
		} 

		// Stops any other clip and moves ownership of the player to this row.
		EasiioMediaPlayer.getInstance().stop();
		mCurrentPlayVoiceId = bean.voice_id;
		
    	// Resets the row that previously owned the player to idle.
    	if (mCurrentViewHolder != null) {
    		mCurrentViewHolder.playSeekBar.setEnabled(false);
			mCurrentViewHolder.playSeekBar.setProgress(0);
			mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
			mCurrentViewHolder.pauseView.setVisibility(View.GONE);
			mCurrentViewHolder.loadingView.setVisibility(View.GONE);
		}
		
		mCurrentViewHolder = holder;
		// Marks the voicemail as read the first time it is played.
		if (bean.read_state == 0) {
			makeVoiceMailAsRead(bean.voice_id);
		}

		mIsDownloading = true;
		if (mCurrentViewHolder != null) {
			mCurrentViewHolder.playView.setVisibility(View.GONE);
			mCurrentViewHolder.pauseView.setVisibility(View.GONE);
			mCurrentViewHolder.loadingView.setVisibility(View.VISIBLE);
		}
		
		// Downloads the audio and then plays it. On failure, the row is reset to idle and a toast
		// is shown.
		new DownloadVoiceMailTask(VoiceMailActivity.this, bean, 
				new DownloadVoiceMailTask.OnCompleteDownloadVoiceListener() {
			@Override
			public void onCompleteDownloadVoice(boolean result) {
				mIsDownloading = false;
				if (result) {
					playMedia(bean);
				} else {
					if (mCurrentViewHolder != null) {
						mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
						mCurrentViewHolder.pauseView.setVisibility(View.GONE);
						mCurrentViewHolder.loadingView.setVisibility(View.GONE);
					}
					
					showToast(R.string.voice_mail_play_failed, Toast.LENGTH_SHORT);
				}
			}
		}).execute();
	}
	
	/**
	 * Shows the play button on the current row and pauses the shared player.
	 */
	private void pauseMedia() {
		if (mCurrentViewHolder != null) {
			mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
			mCurrentViewHolder.pauseView.setVisibility(View.GONE);
			mCurrentViewHolder.loadingView.setVisibility(View.GONE);
		}
		EasiioMediaPlayer.getInstance().pause();
	}

	private void playMedia(final VoiceMailBean bean) {
		if (bean == null) {
			return;
		}
		
		// play returns the clip duration, and a negative value means playback could not start.
		int duration = EasiioMediaPlayer.getInstance().play(FileUtils.getVoiceMailFilesPath(String.valueOf(mUserId))
			+ bean.voice_file, onMediaCompletionListener(), onMediaErrorListener(), 
			mCurrentViewHolder.playSeekBar);
		
		if (duration >= 0) {
			// Seek listener is set only after a successful start, so that dragging the bar seeks
			// this clip.
			mCurrentViewHolder.playSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener());

			if (mCurrentViewHolder != null) {
				mCurrentViewHolder.playSeekBar.setVisibility(View.VISIBLE);
				mCurrentViewHolder.playSeekBar.setEnabled(true);
				mCurrentViewHolder.playSeekBar2.setVisibility(View.GONE);
				mCurrentViewHolder.playView.setVisibility(View.GONE);
				mCurrentViewHolder.pauseView.setVisibility(View.VISIBLE);
				mCurrentViewHolder.loadingView.setVisibility(View.GONE);
			}
		} else {
			MarketLog.w(TAG, "Can't play voice mail error dialog is shown");
			EasiioMediaPlayer.getInstance().stop();

	    	if (mCurrentViewHolder != null) {
	    		mCurrentViewHolder.playSeekBar.setEnabled(false);
				mCurrentViewHolder.playSeekBar.setProgress(0);
				mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
				mCurrentViewHolder.pauseView.setVisibility(View.GONE);
				mCurrentViewHolder.loadingView.setVisibility(View.GONE);
			}
			
			showToast(R.string.voice_mail_play_failed, Toast.LENGTH_SHORT);
		}
	}

	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener() {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made by the user's drag are flagged to the player. Progress updates
				// from playback are not flagged.
				if (fromUser) {
					EasiioMediaPlayer.getInstance().setFromUser();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Playback pauses while the thumb is dragged, then seeks to the drop point and
				// resumes.
				pauseMedia();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mCurrentViewHolder != null) {
					mCurrentViewHolder.playView.setVisibility(View.GONE);
					mCurrentViewHolder.pauseView.setVisibility(View.VISIBLE);
					mCurrentViewHolder.loadingView.setVisibility(View.GONE);
				}
				
				EasiioMediaPlayer.getInstance().seekTo(seekBar.getProgress());
				EasiioMediaPlayer.getInstance().resume();
			}
		};
	}

	private MediaPlayer.OnErrorListener onMediaErrorListener() {
		return new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				EasiioMediaPlayer.getInstance().stop();

		    	if (mCurrentViewHolder != null) {
		    		mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
					mCurrentViewHolder.pauseView.setVisibility(View.GONE);
					mCurrentViewHolder.loadingView.setVisibility(View.GONE);
				}
				
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		};
	}

	private MediaPlayer.OnCompletionListener onMediaCompletionListener() {
		return new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Rewinds to the start and leaves the bar enabled at 0 with max equal to the
				// duration, so the clip can be replayed or scrubbed.
				mediaPlayer.seekTo(0);
				if (mCurrentViewHolder != null) {
					int duration = EasiioMediaPlayer.getInstance().getDuration();
					MarketLog.w(TAG, "onMediaCompletionListener duration = " + duration);
					mCurrentViewHolder.playSeekBar.setMax(duration);
					mCurrentViewHolder.playSeekBar.setProgress(0);
					mCurrentViewHolder.playSeekBar.setEnabled(true);
					mCurrentViewHolder.playView.setVisibility(View.VISIBLE);
					mCurrentViewHolder.pauseView.setVisibility(View.GONE);
					mCurrentViewHolder.loadingView.setVisibility(View.GONE);
				}
				
				EasiioMediaPlayer.getInstance().initFromUser();
			}
		};
	}
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSoftInputFromWindow();
			// Returns false so the touch still reaches the view, and scrolling works as before.
			return false;
		}
    };
	
	private void hideSoftInputFromWindow() {
        try {
        	if (mSearchTextView != null) {
        		// Focus is cleared first, then the keyboard is hidden for whichever view still
        		// holds focus.
        		mSearchTextView.clearFocus();
        	}
        	
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	private void setEdit(boolean isEdit) {
		// Acts only on a real change. It clears the selection and rebinds the rows so checkboxes
		// appear or disappear.
		if (mIsEdit != isEdit) {
			mIsEdit = isEdit;
			mSelectedList.clear();
			mVoiceMailAdapter.notifyDataSetChanged();
			mEditLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		}
	}
	
	private void selectAll(boolean isSelect) {
		// Rebuilds the selection from every row the adapter holds, reading each row's cursor into
		// a bean.
		mSelectedList.clear();
		if (isSelect) {
			for (int i = 0; i < mVoiceMailAdapter.getCount(); ++i) {
				Cursor cursor = (Cursor) mVoiceMailAdapter.getItem(i);
				if (cursor != null) {
					final VoiceMailBean bean = VoiceMailUtils.getVoiceMailByCursor(cursor);
					mSelectedList.put(bean.voice_id, bean);
				}
			}
		}
		
		mVoiceMailAdapter.notifyDataSetChanged();
		mSelectAllButton.setText(isSelectedAll() ? R.string.dialog_deselect_all : R.string.dialog_select_all);
	}
	
	private boolean isSelectedAll() {
		// Compares the selection size with the adapter row count; with 0 rows and 0 selected, this
		// is true.
		return mSelectedList.size() >= mVoiceMailAdapter.getCount();
	}
	
	private void showDeleteVoiceMailDialog() {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_voice_mail);
		builder.setMessage(R.string.delete_voice_mail_all);

		// The positive button dismisses the dialog, then deletes every selected voicemail.
		builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				deleteVoiceMails();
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

	/**
	 * Cached child views of one list row, stored as the row view's tag by newView.
	 */
	private class ViewHolder {
		public ImageView photoImageView;
		public TextView nameView;
		public TextView numberView;
		public TextView durationView;
		public TextView timeView;
		
		/**
		 * playSeekBar is the live bar for the row that owns the player; playSeekBar2 is the
		 * disabled placeholder shown on every other row.
		 */
		public SeekBar playSeekBar;
		public SeekBar playSeekBar2;
		
		public ImageView callView;
		public ImageView messageView;
		public ImageView playView;
		public ImageView deleteView;
		public ImageView contactView;
		
		public CheckBox cbSelect;
		public View unreadView;
		public View loadingView;
		public ImageView pauseView;
	}
}
