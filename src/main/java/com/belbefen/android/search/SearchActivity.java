/*
 * Lets the user search, as they type, across recent message threads, conferences, group chats,
 * VoIP calls, voice mails, company contacts and numbers, and local contacts and numbers, then
 * opens the matching screen on a tap. Each onResume starts a background thread that loads every
 * source into in-memory lists of SearchItem, whose type field (0 to 8) marks the source; when done
 * it re-runs the filter with the current text. Text changes go to SearchAdapter's Filter, which
 * calls the synchronized search method on a worker thread and posts the resulting Vector to
 * mSearchHandler, which swaps it into mResultList and refreshes the list. The load and the search
 * lock the same activity monitor, so a search waits for a reload instead of reading half-built
 * lists.
 */
package com.belbefen.android.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.conference.ConferenceChatActivity;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.ContactGroupInfoActivity;
import com.belbefen.android.contacts.ContactsProjection;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyProjection;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.groupchat.GroupChatActivity;
import com.belbefen.android.history.HistoryDetailActivity;
import com.belbefen.android.messages.MessageBean;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.messages.MessagesContentActivity;
import com.belbefen.android.messages.MessagesSummaryProjection;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.utils.CharUtils;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.utils.PinYinUtils;
import com.belbefen.android.voicemail.VoiceMailActivity;
import com.belbefen.android.voicemail.VoiceMailBean;
import com.belbefen.android.voicemail.VoiceMailProjection;
import com.belbefen.android.voicemail.VoiceMailUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.util.TextUtils;

/**
 * SearchItem type codes used throughout: 0 company contact, 1 company number, 2 local contact, 3
 * local number, 4 message thread, 5 conference, 6 group chat, 7 VoIP call, 8 voice mail;
 * getFirstTitle, the click listener and getView all branch on these values.
 */
public class SearchActivity extends EasiioActivity {
	/**
	 * Sort order for the local contact and phone queries, ordering rows by the provider's sort_key
	 * with locale-aware collation.
	 */
	private static final String SORT_KEY_ORDER = "sort_key COLLATE LOCALIZED ASC";
	/**
	 * Passed to the image loader's clearCache in onDestroy.
	 */
	private List<String> mKeyList = new ArrayList<String>();
	/**
	 * The what code the loader thread sends to mHandler once all lists are built.
	 */
	private static final int FINISH_INIT_DATA = 1;
	private EditText mSearchEdit;
	private ImageButton mClearButton;
	private View mCancelButton;
	private ListView mResultListView;
	/**
	 * Loads row photos in getView and is released in onDestroy.
	 */
	private SearchItemLoader mImageLoader;
	private SearchAdapter mSearchAdapter;
	private LayoutInflater mInflater;
	private View mEmptyView;
	private View mSearchView;
	private long mUserId;
	/**
	 * Current results shown by the adapter; replaced only on the main thread by mSearchHandler,
	 * and null before the first search or when the filter text is empty.
	 */
	private Vector<SearchItem> mResultList;
	/**
	 * Source lists, recreated on each initData run and read by searchCompanyNumberData; both sides
	 * hold the activity's lock while touching them.
	 */
	private List<SearchItem> mMessageList;
	private List<SearchItem> mGroupChatList;
	private List<SearchItem> mConferenceList;
	private List<SearchItem> mVoIPCallList;
	private List<SearchItem> mVoiceMailList;
	private List<SearchItem> mLocalContactList;
	private List<SearchItem> mLocalNumberList;
	private List<SearchItem> mCompanyContactList;
	private List<SearchItem> mCompanyNumberList;
	/**
	 * Shared by the result list and the searching view so that a touch hides the keyboard;
	 * returning false leaves the touch unconsumed, so the list can still scroll and take clicks.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSoftInputFromWindow();
			return false;
		}
	};
	
	/**
	 * Runs on the main thread after a reload finishes and re-filters with whatever text is already
	 * in the box, so a query typed before the data was ready, or kept across a resume, shows fresh
	 * results.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_INIT_DATA:
				try {
					String filterStr = mSearchEdit.getEditableText().toString();				
					mSearchAdapter.getFilter().filter(filterStr);
				} catch (Exception e) {
					
				}
				break;
			}
		}
	};
	
    /**
     * Opens the screen for the tapped result; position indexes mResultList directly because
     * getView binds rows by the same positions.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		try {
    			SearchItem searchItem = (SearchItem) mResultList.get(position);
    			// Company entries (types 0 and 1) are looked up again by id: a company user whose
    			// contact_type is 1 opens the group info screen, and anything else, including no
    			// match, opens the contact info as a company contact.
    			if (searchItem.type == 0
    					|| searchItem.type == 1) {
    				CompanyUser companyUser = CompanyDAO
							.getCompanyUserByContactId(
									SearchActivity.this,
									mUserId,
									String.valueOf(searchItem.id));
					if (companyUser != null
							&& companyUser.contact_type == 1) {
						switchContactGroupInfo(searchItem.id);
					} else {
						switchContactInfo(searchItem.id, true);
					}
    			} else if (searchItem.type == 2
    					|| searchItem.type == 3) {
    				// Local contacts and local numbers open the contact info screen in its
    				// non-company mode.
    				switchContactInfo(searchItem.id, false);
    			} else {
    				switchOthers(searchItem);
    			}
    		} catch (Exception e) {
    		}
    	}
    };
    
	/**
	 * Receives the filter result on the main thread: hides the searching indicator, shows the
	 * empty view when the Vector is null or empty, and refreshes or creates the adapter, which
	 * reads mResultList directly.
	 */
	private Handler mSearchHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 1:
	        	mSearchView.setVisibility(View.GONE);
	            // The adapter shares this Vector by reference, so the items shown are the ones
	            // built by the loaders.
	            mResultList = (Vector<SearchItem>)msg.obj;
				if (mResultList == null || mResultList.size() <= 0) {
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}
	            if (mSearchAdapter != null) {
	            	mSearchAdapter.notifyDataSetChanged();
	            } else {
	            	mSearchAdapter = new SearchAdapter();
	            	mResultListView.setAdapter(mSearchAdapter);
	            }
	            break;
	        }
	    }
	};
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_layout);
        // The current user id selects the per-user provider tables read by the loaders and the
        // company and unread lookups.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
        
        // buildLayout creates the adapter, but it reports zero rows until a result arrives, so
        // getView does not run before mInflater is set below.
        buildLayout();
        
		mInflater = LayoutInflater.from(this);
        mImageLoader = new SearchItemLoader(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads every source each time the activity comes to the front, so data changed
        // elsewhere appears in later searches.
        initData();
    }
    
    @Override
    public void onPause() {
        super.onPause(); 
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mImageLoader
				&& null != mKeyList) {
			// The loader is cleared and dropped only when both it and the key list are non-null.
			mImageLoader.clearCache(mKeyList);
			mImageLoader = null;
		}
        
        leakCleanUpRootView();
	}
    
    private void buildLayout() {
    	mSearchEdit = (EditText)this.findViewById(R.id.search_edittext);
		mClearButton = (ImageButton)this.findViewById(R.id.button_search_clear);
		// Hidden until afterTextChanged sees non-empty text.
		mClearButton.setVisibility(View.GONE);
		mCancelButton = this.findViewById(R.id.button_cancel);
		mResultListView = (ListView)this.findViewById(R.id.search_listview);
		mEmptyView = this.findViewById(R.id.empty_layout);
		mSearchView = this.findViewById(R.id.searching_layout);
    	
		// Each edit shows the searching indicator and hands the text to the filter; the indicator
		// is hidden again when mSearchHandler receives the result.
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					mEmptyView.setVisibility(View.GONE);
					mSearchView.setVisibility(View.VISIBLE);
					mSearchAdapter.getFilter().filter(s);
				} catch (Exception e) {
				}
			}
	
			@Override
			public void afterTextChanged(final Editable s) {
				try {
					// Shows the clear button only while the box holds text.
					mClearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
				} catch (Exception e) {
					mClearButton.setVisibility(View.GONE);
				}
			}
		});
		// Both calls fire the text watcher; with empty text the filter yields null results and the
		// empty view appears.
		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchEdit.getEditableText().clear();
				mSearchEdit.setText("");
			}
		});
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mResultListView.setOnTouchListener(mOnTouchListener);
		mResultListView.setOnItemClickListener(mOnItemClickListener);
		// Created here, before the first search, so the text watcher and mHandler always find an
		// adapter to filter through.
		mSearchAdapter = new SearchAdapter();
		mResultListView.setAdapter(mSearchAdapter);
		mSearchView.setOnTouchListener(mOnTouchListener);
		// Tapping the empty view, which shows whenever there are no results, closes the activity
		// like the cancel button.
		mEmptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * Drops focus from the search box, then hides the soft keyboard for whatever view still holds
     * focus; any exception is only printed.
     */
    private void hideSoftInputFromWindow() {
		try {
			if (mSearchEdit != null) {
				mSearchEdit.clearFocus();
			}
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Builds all source lists on a new thread, then posts FINISH_INIT_DATA to mHandler. The whole
	 * rebuild happens inside the activity's monitor, the same one searchCompanyNumberData takes,
	 * so filtering waits until every list is complete. Each call starts a new thread.
	 */
	private void initData() {
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (SearchActivity.this) {
				mMessageList = new ArrayList<SearchItem>();
				mGroupChatList = new ArrayList<SearchItem>();
				mConferenceList = new ArrayList<SearchItem>();
				mVoIPCallList = new ArrayList<SearchItem>();
				mVoiceMailList = new ArrayList<SearchItem>();
				mLocalContactList = new ArrayList<SearchItem>();
				mLocalNumberList = new ArrayList<SearchItem>();
				mCompanyContactList = new ArrayList<SearchItem>();
				mCompanyNumberList = new ArrayList<SearchItem>();
				// Order matters for mCompanyNumberList: initCompanyContactData adds one
				// userid-labelled entry per company contact before initCompanyNumberData appends
				// the other numbers, so within that list those entries come first.
				initWhatsUpData();
				initVoiceMailData();
				initCompanyContactData();
				initCompanyNumberData();
				initLocalContactData();
				initLocalNumberData();
				}
				// Posted after the lock is released so the re-filter can enter
				// searchCompanyNumberData at once.
				Message message = mHandler.obtainMessage();
				message.what = FINISH_INIT_DATA;
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	
	/**
	 * Reads message summaries newest first and sorts each row by message_type into one of four
	 * lists: 0 to 3 become message threads (type 4) with a content line, 18 conferences (type 5),
	 * 20 group chats (type 6) and 1000 VoIP calls (type 7). A row with any other type matches no
	 * branch and is not added. Any exception stops reading and is logged; the cursor is closed in
	 * every case.
	 */
	private void initWhatsUpData() {
		Cursor cursor = null;
		try {
			Uri messageSummaryUri = UriHelper.getUri("message_summary_tab", mUserId);
			cursor = getContentResolver().query(messageSummaryUri,
					MessagesSummaryProjection.SUMMARY_PROJECTION,
					"Message_Type IN (0, 2, 1, 3, 17, 18, 20, 1000 )",
					null,
					"Create_Time DESC");
			// moveToFirst returns false for an empty result, so an empty table leaves all four
			// lists empty.
			if (cursor != null && cursor.moveToFirst()) {
				final String contact_key = getString(R.string.contact);
				while(!cursor.isAfterLast()) {
					MessageBean message = MessagesUtils.readMessageSummaryItem(cursor);
					SearchItem searchItem = new SearchItem();
					searchItem.id = message._id;
					// Falls back to the opposite user id when no name is stored, so name matching
					// has something to compare.
					searchItem.name = TextUtils.isEmpty(message.opposite_name)?message.opposite_userid:message.opposite_name;
					searchItem.photo_id = message.photoId;
					searchItem.head_image = message.opposite_avatar;
					searchItem.is_company = message.is_company_contact;
					// Full and initial-letter spellings are stored so a query can match a name by
					// its pinyin as well as by its characters.
					searchItem.spell_all = PinYinUtils.getPinYin(searchItem.name);
					searchItem.spell_first = PinYinUtils.getPinYinHeadChar(searchItem.name);	
					DevLog.d(TAG, "WHATSUP: name = "
								+ searchItem.name + ", spell_all = "
								+ searchItem.spell_all	+ ", spell_first = "
								+ searchItem.spell_first);
					
					if (message.message_type == 0) {
						searchItem.type = 4;
						searchItem.contact = message.opposite_userid;
						searchItem.contact_key = contact_key;
						// Shared-file messages show the file name in a formatted string, or an
						// empty line when the content cannot be parsed into a file.
						if (MessageFileUtils.isShareServerFileContent(message.message_content)) {
							MessageFileBean file = MessageFileUtils
									.getServerFileByContent(message.message_content);
							searchItem.content = (file != null 
									? getString(R.string.whatsup_file, file.file_name)
									: "") ;
						} else {
							searchItem.content = message.message_content;
						}
						mMessageList.add(searchItem);
					} else if (message.message_type == 1) {
						searchItem.type = 4;
						searchItem.contact = message.opposite_userid;
						searchItem.contact_key = contact_key;
						searchItem.content = getString(R.string.whatsup_voice);
						mMessageList.add(searchItem);	
					} else if (message.message_type == 2) {
						searchItem.type = 4;
						searchItem.contact = message.opposite_userid;
						searchItem.contact_key = contact_key;
						searchItem.content = getString(R.string.whatsup_image);
						mMessageList.add(searchItem);	
					} else if (message.message_type == 3) {
						searchItem.type = 4;
						searchItem.contact = message.opposite_userid;
						searchItem.contact_key = contact_key;
						searchItem.content = getString(R.string.whatsup_file_1);
						mMessageList.add(searchItem);	
					} else if (message.message_type == 18) {
						searchItem.type = 5;
						// Conferences and group chats keep the opposite uuid as contact;
						// switchOthers passes it as the chat group id and getView uses it for the
						// unread count.
						searchItem.contact = message.opposite_uuid;
						mConferenceList.add(searchItem);
					} else if (message.message_type == 20) {
						searchItem.type = 6;
						searchItem.contact = message.opposite_uuid;
						mGroupChatList.add(searchItem);
					} else if (message.message_type == 1000) {
						searchItem.type = 7;
						// voip_call_type decides the direction icon in getView.
						searchItem.sub_type = message.voip_call_type;
						searchItem.contact = message.opposite_userid;
						searchItem.contact_key = contact_key;
						mVoIPCallList.add(searchItem);
					}
					
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "initWhatsUpData failed, e : " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Loads every voice mail newest first as type 8 items; the name falls back to the caller
	 * number, content holds the formatted duration that getView later puts into a string, and
	 * status keeps the read state.
	 */
	private void initVoiceMailData() {
		Cursor cursor = null;
        try {
        	final Uri uri = UriHelper.getUri("voice_mail_table", mUserId);
			cursor = getContentResolver().query(uri, VoiceMailProjection.SUMMARY_PROJECTION, 
					null, null, "Create_Time DESC");
			if (cursor != null && cursor.moveToFirst()) {
				// The contact label string is fetched once per load and shared by every item.
				final String contact_key = getString(R.string.contact);
				while (!cursor.isAfterLast()) {
					VoiceMailBean voicemail = VoiceMailUtils.getVoiceMailByCursor(cursor);
					SearchItem searchItem = new SearchItem();
					searchItem.type = 8;
					searchItem.id = voicemail.voice_id;
					searchItem.name = TextUtils.isEmpty(voicemail.caller_name) ? voicemail.caller_number : voicemail.caller_name;
					searchItem.photo_id = voicemail.photo_id;
					searchItem.head_image = voicemail.caller_head;
					searchItem.contact_key = contact_key;
					searchItem.contact = voicemail.caller_number;
					searchItem.status = voicemail.read_state;

					searchItem.content = NumberHelper.parseTime(voicemail.duration);
					searchItem.is_company = voicemail.is_company ? 1 : 0;
					searchItem.spell_all = PinYinUtils.getPinYin(searchItem.name);
					searchItem.spell_first = PinYinUtils.getPinYinHeadChar(searchItem.name);
					mVoiceMailList.add(searchItem);
					cursor.moveToNext();
				}
			}
        } catch (Exception e) {
        	MarketLog.e(TAG, "initVoiceMailData failed, e : " + e.toString());
        } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Loads local contacts as type 2 items with id, name and photo id; the column positions follow
	 * the order of the personal contacts projection.
	 */
	private void initLocalContactData() {
		Cursor cursor = null;
        try {
        	final Uri uri = ContactsUtils.getPeopleUri();
			cursor = getContentResolver().query(uri, 
		    		ContactsProjection.PersonalContacts.PERSONAL_CONTACTS_SUMMARY_PROJECTION, 
		    		null, null, SORT_KEY_ORDER);
    		if (cursor != null && cursor.moveToFirst()) {
    			while (!cursor.isAfterLast()) {
    				SearchItem searchItem = new SearchItem();
    				searchItem.type = 2;
    				searchItem.id = cursor.getLong(0);
    				searchItem.name = cursor.getString(1);
    				searchItem.photo_id = cursor.getLong(4);
    				searchItem.spell_all = PinYinUtils.getPinYin(searchItem.name);
    				searchItem.spell_first = PinYinUtils.getPinYinHeadChar(searchItem.name);	
    				DevLog.d(TAG, "LOCALCONTACT: name = "
								+ searchItem.name + ", spell_all = "
								+ searchItem.spell_all	+ ", spell_first = "
								+ searchItem.spell_first);
    				mLocalContactList.add(searchItem);
    				cursor.moveToNext();
    			}
    		}
        } catch (Exception e) {
        	MarketLog.e(TAG, "initLocalContactData failed, e : " + e.toString());
        } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Loads one type 3 item per local phone number; id is the owning contact's id, so a tap opens
	 * that contact, and contact_key holds the label for the number's type.
	 */
	private void initLocalNumberData() {
		Cursor cursor = null;
        try {
        	final Uri contactPhoneUri = ContactsUtils.getContactPhoneUri(); 
			cursor = getContentResolver().query(contactPhoneUri,
					ContactsProjection.CONTACTS_PHONE_PROJECTION, null,
					null, SORT_KEY_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					SearchItem searchItem = new SearchItem();
					searchItem.type = 3;
					searchItem.id = cursor.getLong(1);
					searchItem.name = cursor.getString(4);
					searchItem.photo_id = cursor.getLong(5);
					searchItem.contact = cursor.getString(2);
					final int key = cursor.getInt(3);
					searchItem.contact_key = ContactsUtils.getPhoneNumberTag(this, key);
					DevLog.d(TAG, "LOCALNUMBER: name = "
							+ searchItem.name + ", contact = "
							+ searchItem.contact + ", contact_key = "
							+ searchItem.contact_key);
					mLocalNumberList.add(searchItem);
					cursor.moveToNext();
				}
			}
        } catch (Exception e) {
        	MarketLog.e(TAG, "initLocalNumberData failed, e : " + e.toString());
        } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Each company contact row yields two items with the same id: a type 0 entry matched by name,
	 * and a type 1 entry whose number is the column 5 value labelled with the userid string. A
	 * missing name falls back to the column 14 value.
	 */
	private void initCompanyContactData() {
		final String contact_key = getString(R.string.userid);
		Cursor cursor = null;
        try {
        	final Uri companyContactsUri = UriHelper.getUri("company_contact_tab",
					mUserId);
			final String sortOrder = "Company_Contact_Sort_Key COLLATE LOCALIZED ASC";
			cursor = getContentResolver().query(companyContactsUri,
					CompanyProjection.CompanyUserProjection.SUMMARY_PROJECTION, null, null,
					sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					SearchItem searchItem = new SearchItem();
					searchItem.type = 0;
					searchItem.id = cursor.getLong(2);
					searchItem.name = cursor.getString(6);
					searchItem.head_image = cursor.getString(9);
					searchItem.contact = cursor.getString(14);
					searchItem.sub_type = cursor.getInt(1);
					if (TextUtils.isEmpty(searchItem.name)) {
						searchItem.name = searchItem.contact;
					}
					searchItem.spell_all = PinYinUtils.getPinYin(searchItem.name);
					searchItem.spell_first = PinYinUtils.getPinYinHeadChar(searchItem.name);
					DevLog.d(TAG, "COMPANYCONTACT: name = "
							+ searchItem.name + ", spell_all = "
							+ searchItem.spell_all	+ ", spell_first = "
							+ searchItem.spell_first);
					
					mCompanyContactList.add(searchItem);
					
					SearchItem numberItem = new SearchItem();
					numberItem.type = 1;
					numberItem.id = searchItem.id;
					numberItem.contact = cursor.getString(5);
					numberItem.contact_key = contact_key;
					mCompanyNumberList.add(numberItem);
					
					cursor.moveToNext();
				}
			}
        } catch (Exception e) {
        	MarketLog.e(TAG, "initCompanyContactData failed, e : " + e.toString());
        } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds type 1 items for company user info rows with Contact_Type '0', keeping only rows with a
	 * number whose key is neither "userid" nor "ext"; contact_key holds the key text that getView
	 * shows before the number.
	 */
	private void initCompanyNumberData() {
		Cursor cursor = null;
        try {
        	final Uri companyUserInfoUri = UriHelper.getUri("company_user_info_tab",
					mUserId);
			final String selectionStr = "Contact_Type = '0'";
			cursor = getContentResolver().query(companyUserInfoUri,
					CompanyProjection.CompanyUserInfoProjection.SUMMARY_PROJECTION,
					selectionStr, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					SearchItem searchItem = new SearchItem();
					searchItem.type = 1;
					searchItem.id = cursor.getLong(1);
					searchItem.contact = cursor.getString(3);
					searchItem.contact_key = cursor.getString(2);
					if (!TextUtils.isEmpty(searchItem.contact)) {
						if (!searchItem.contact_key.equals("userid")
								&& !searchItem.contact_key.equals("ext")) {
							DevLog.d(TAG, 
									"COMPANYNUMBER: contact = " + searchItem.contact
									+ ", contact_key = " + searchItem.contact_key);
							mCompanyNumberList.add(searchItem);
							// Every branch advances the cursor, so a skipped row cannot stall the
							// loop.
							cursor.moveToNext();
						} else {
							cursor.moveToNext();
						}
					} else {
						cursor.moveToNext();
					}	
				}
			}
        } catch (Exception e) {
        	MarketLog.e(TAG, "initCompanyContactData failed, e : " + e.toString());
        } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Runs on the filter's worker thread while holding the activity lock, so it sees either the
	 * previous or the fully rebuilt lists. Lists are scanned in a fixed order and matches
	 * appended, which fixes the grouping and headers in the result list. An empty key returns an
	 * empty Vector.
	 */
	private synchronized Vector<SearchItem> searchCompanyNumberData(String key) {
    	Vector<SearchItem> contactList = new Vector<SearchItem>();
    	if (!TextUtils.isEmpty(key)) {
    		if (mMessageList != null && mMessageList.size() > 0) {
	    		// Messages, voice mails and VoIP calls match by name or spelling first; otherwise
	    		// a numeric key may match the number, unless that number is a user id. Each item
	    		// is added at most once per list.
	    		for (SearchItem contact : mMessageList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					} else if (CharUtils.isNumeric(key)
							&& CharUtils.numberMatch(contact.contact, key)
							&& !UserInfoUtils.isUserId(contact.contact)) {
						contactList.add(contact);
					}
				}
    		}
    		if (mVoiceMailList != null && mVoiceMailList.size() > 0) {
	    		for (SearchItem contact : mVoiceMailList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					} else if (CharUtils.isNumeric(key)
							&& CharUtils.numberMatch(contact.contact, key)
							&& !UserInfoUtils.isUserId(contact.contact)) {
						contactList.add(contact);
					}
				}
    		}
    		// Group chats, conferences, company contacts and local contacts match only by name or
    		// spelling.
    		if (mGroupChatList != null && mGroupChatList.size() > 0) {
	    		for (SearchItem contact : mGroupChatList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					}
				}
    		}
    		if (mConferenceList != null && mConferenceList.size() > 0) {
	    		for (SearchItem contact : mConferenceList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					}
				}
    		}
    		if (mVoIPCallList != null && mVoIPCallList.size() > 0) {
	    		for (SearchItem contact : mVoIPCallList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					} else if (CharUtils.isNumeric(key)
							&& CharUtils.numberMatch(contact.contact, key)
							&& !UserInfoUtils.isUserId(contact.contact)) {
						contactList.add(contact);
					}
				}
    		}
    		if (mCompanyContactList != null && mCompanyContactList.size() > 0) {
	    		for (SearchItem contact : mCompanyContactList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					}
				}
    		}
    		// Number lists are searched only for all-numeric keys; company numbers labelled "ext"
    		// and user ids are left out.
    		if (CharUtils.isNumeric(key) && mCompanyNumberList != null && mCompanyNumberList.size() > 0) {
	    		for (SearchItem contact : mCompanyNumberList) {
	    			if (CharUtils.numberMatch(contact.contact, key)
	    					&& !UserInfoUtils.isUserId(contact.contact)
	    					&& !contact.contact_key.equals("ext")) {
		    			contactList.add(contact);
	    			}
		    	}
    		}
    		if (mLocalContactList != null && mLocalContactList.size() > 0) {
	    		for (SearchItem contact : mLocalContactList) {
					if (CharUtils.alphaMatch(contact.name, contact.spell_all,
							contact.spell_first, key)) {
						contactList.add(contact);
					}
				}
    		}
    		if (CharUtils.isNumeric(key) && mLocalNumberList != null && mLocalNumberList.size() > 0) {
	    		for (SearchItem contact : mLocalNumberList) {
					if (CharUtils.numberMatch(contact.contact, key)) {
						contactList.add(contact);
					}
				}
    		}
    	}
    	return contactList;
    }
	
	/**
	 * Header text for a result group; company types 0 and 1 share one title, as do local types 2
	 * and 3. An unknown type gives an empty title.
	 */
	private String getFirstTitle(int type) {
		String title = "";
		switch (type) {
		case 0:
		case 1:
			title = getString(R.string.search_result_company_contact);
			break;
		case 2:
		case 3:
			title = getString(R.string.search_result_local_contact);
			break;
		case 4:
			title = getString(R.string.search_result_messages);
			break;
		case 5:
			title = getString(R.string.search_result_conferences);
			break;
		case 6:
			title = getString(R.string.search_result_group_chats);
			break;
		case 7:
			title = getString(R.string.search_result_voip_calls);
			break;
		case 8:
			title = getString(R.string.search_result_voice_mails);
			break;
		}
		return title;
	}
    /**
     * The third argument is 1 for a company contact and 2 for a local one.
     */
    private void switchContactInfo(long id, boolean isCompanyContact) {
		ContactsUtils.startContactInfoActivity(this, id, isCompanyContact ? 1 : 2);
	}
	
	private void switchContactGroupInfo(long id) {
		Intent intent = new Intent(this, ContactGroupInfoActivity.class);
		intent.putExtra("com.belbefen.android.EXTRA_CONTACTS_GROUP_ID", id);
		startActivity(intent);
	}
	
	/**
	 * Opens the screen for the non-contact result types: 7 history detail by contact, 5 conference
	 * chat and 6 group chat by the uuid held in contact, 4 the message thread by opposite user id,
	 * 8 the voice mail by id. A message item with no contact is only logged.
	 */
	private void switchOthers(SearchItem item) {
		int type = item.type;
		if (type == 7) {
			Intent intent = new Intent(this, HistoryDetailActivity.class);
			intent.putExtra("com.belbefen.android.extra.EXTRA_HISTORY_CONTACT", item.contact);
			startActivity(intent);
		} else if (type == 5) {
			Intent intent = new Intent(this, ConferenceChatActivity.class);
			intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", item.contact);
			startActivity(intent);
		} else if (type == 6) {
			Intent intent = new Intent(this, GroupChatActivity.class);
			intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", item.contact);
			startActivity(intent);
		} else if (type == 4) {	
			if (TextUtils.isEmpty(item.contact)) {
				MarketLog.e(TAG, "onItemClick opposite uuid or my uuid is null");
			} else {
				Intent intent = new Intent(this,
						MessagesContentActivity.class);
				intent.putExtra(
						"com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID",
						item.contact);
				startActivity(intent);
			}
		} else if (type == 8) {
			Intent intent = new Intent(this, VoiceMailActivity.class);
			intent.putExtra("com.belbefen.android.EXTRA_VOICE_MAIL_ID", item.id);
			startActivity(intent);
		}
	}
	/**
	 * Adapter over mResultList that is also the search box's Filterable; m_FilterStr keeps the
	 * last normalized query so getView can highlight it.
	 */
	private class SearchAdapter extends BaseAdapter implements Filterable {
		private String m_FilterStr = "";
		private Filter mFilter;
		public SearchAdapter() {
		}

		/**
		 * Groups types for header placement: 0 with 1, 2 with 3, every other type only with
		 * itself. For example (0, 1) and (3, 2) are the same group, (4, 5) is not.
		 */
		private boolean isSameType(int first_type, int second_type) {
			boolean isSame = true;

			if (first_type != second_type) {
				switch (first_type) {
				case 0:
				case 1:
					if (second_type != 0
							&& second_type != 1) {
						isSame = false;
					}
					break;
				case 2:
				case 3:
					if (second_type != 2
							&& second_type != 3) {
						isSame = false;
					}
					break;
				default:
					isSame = false;
					break;
				}
			}
			return isSame;
		}

		@Override
		public int getCount() {
			return (mResultList != null) ? mResultList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mResultList != null) ? mResultList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions; click handling reads mResultList by position instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every optional view is hidden below before the item's type
			// turns some back on.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.search_list_item_layout, null);
				viewHolder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_img);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.display_name_view);
				viewHolder.contactView = (TextView) convertView
						.findViewById(R.id.contact_view);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.content_view);
				viewHolder.statusView = (ImageView) convertView
						.findViewById(R.id.status_img);
				viewHolder.unreadView = (TextView) convertView
						.findViewById(R.id.unread_view);
				viewHolder.unreadBottomView = convertView
						.findViewById(R.id.unread_bottom_view);
				viewHolder.firstView = convertView
						.findViewById(R.id.first_layout);
				viewHolder.firstTextView = (TextView) convertView
						.findViewById(R.id.first_text);
				viewHolder.spaceView = convertView
						.findViewById(R.id.space_view);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// mResultList is read directly, so the adapter must be notified after each
			// replacement, as mSearchHandler does.
			SearchItem searchItem = (SearchItem) mResultList.get(position);
			if (searchItem == null) {
				return null;
			}
			viewHolder.statusView.setVisibility(View.GONE);
			viewHolder.spaceView.setVisibility(View.GONE);
			viewHolder.firstView.setVisibility(View.GONE);
			viewHolder.contentView.setVisibility(View.GONE);
			viewHolder.contactView.setVisibility(View.GONE);
			viewHolder.statusView.setVisibility(View.GONE);
			viewHolder.unreadView.setVisibility(View.GONE);
			viewHolder.unreadBottomView.setVisibility(View.GONE);
			
			// A header shows on the first row and wherever the group changes from the previous
			// row, with a spacer above it in that case. For results of type 4, 4, 0, 1, headers
			// appear at positions 0 and 2 only.
			if (position == 0) {
				viewHolder.firstView.setVisibility(View.VISIBLE);
				viewHolder.firstTextView.setText(getFirstTitle(searchItem.type));
			} else if (position > 0
					&& !isSameType(searchItem.type,
							((SearchItem) mResultList.get(position - 1)).type)) {
				viewHolder.spaceView.setVisibility(View.VISIBLE);
				viewHolder.firstView.setVisibility(View.VISIBLE);
				viewHolder.firstTextView.setText(getFirstTitle(searchItem.type));
			}
			
			String displayName = "";
			String contact = "";
			String content = "";
			
			if (searchItem.type == 2) {
				displayName = searchItem.name;
			} else if (searchItem.type == 3) {
				displayName = searchItem.name;
				contact = searchItem.contact_key + ": " + searchItem.contact;
			} else if (searchItem.type == 0) {
				displayName = searchItem.name;
			} else if (searchItem.type == 1) {
				contact = searchItem.contact_key + ": " + searchItem.contact;
				// Type 1 rows carry no name, so each bind looks the company user up by id for the
				// display name and copies its head image into the item before the image loader
				// reads it.
				CompanyUser companyUser = CompanyDAO.getCompanyUserByContactId(SearchActivity.this, mUserId, String.valueOf(searchItem.id));
				if (companyUser != null) {
					displayName = companyUser.display_name;
					searchItem.head_image = companyUser.head_image;
				}
			} else if (searchItem.type == 4) {
				displayName = searchItem.name;
				content = searchItem.content;
				contact = "";
				if (!UserInfoUtils.isUserId(searchItem.contact)) {
					contact = searchItem.contact_key + ": " + searchItem.contact;
				}
				
				// Unread counts are queried on each bind; counts above 99 show the unread_max
				// string instead of the number.
				int unread_count = MessagesUtils.getUnreadMessagesCount(SearchActivity.this, mUserId, searchItem.contact);
				if (unread_count > 0) {
					viewHolder.unreadView.setVisibility(View.VISIBLE);
					viewHolder.unreadView.setText(unread_count > 99 ?
							getString(R.string.unread_max) : String.valueOf(unread_count));
					viewHolder.unreadView.setBackgroundResource(R.drawable.bg_unread_whatsup);
				}
			} else if (searchItem.type == 6) {
				displayName = searchItem.name;
				
				int unread_count = ConferenceDAO.getUnreadChatCount(SearchActivity.this, mUserId, searchItem.contact);	
				if (unread_count > 0) {
					viewHolder.unreadView.setVisibility(View.VISIBLE);
					viewHolder.unreadView.setText(unread_count > 99 ?
							getString(R.string.unread_max) : String.valueOf(unread_count));
					viewHolder.unreadView.setBackgroundResource(R.drawable.bg_unread_whatsup);
				}
			} else if (searchItem.type == 5) {
				displayName = searchItem.name;
				
				int unread_count = ConferenceDAO.getUnreadChatCount(SearchActivity.this, mUserId, searchItem.contact);	
				if (unread_count > 0) {
					viewHolder.unreadView.setVisibility(View.VISIBLE);
					viewHolder.unreadView.setText(unread_count > 99 ?
							getString(R.string.unread_max) : String.valueOf(unread_count));
					viewHolder.unreadView.setBackgroundResource(R.drawable.bg_unread_whatsup);
				}
			} else if (searchItem.type == 7) {
				displayName = searchItem.name;
				if (!UserInfoUtils.isUserId(searchItem.contact)) {
					contact = searchItem.contact_key + ": " + searchItem.contact;
				}

				viewHolder.statusView.setVisibility(View.VISIBLE);
				// sub_type picks the call icon: 0 or 20 incoming, 2 or 22 cancelled, 1 or 21
				// missed, any other value outbound.
				if (searchItem.sub_type == 0
						|| searchItem.sub_type == 20) {
					viewHolder.statusView.setImageResource(R.drawable.icon_history_incoming);
				} else if (searchItem.sub_type == 2
						|| searchItem.sub_type == 22) {
					viewHolder.statusView.setImageResource(R.drawable.icon_history_cancel);
				} else if (searchItem.sub_type == 1
						|| searchItem.sub_type == 21) {
					viewHolder.statusView.setImageResource(R.drawable.icon_history_missed);
				} else {
					viewHolder.statusView.setImageResource(R.drawable.icon_history_outbound);
				}
			} else if (searchItem.type == 8) {
				displayName = searchItem.name;
				
				if (!UserInfoUtils.isUserId(searchItem.contact)) {
					contact = searchItem.contact_key + ": " + searchItem.contact;
				}
				
				content = getString(R.string.voice_mail_duration, searchItem.content);
				
				// A read state of 0 shows the unread marker at the bottom of the row.
				if (searchItem.status == 0) {
					viewHolder.unreadBottomView.setVisibility(View.VISIBLE);
				}
			}
			
			viewHolder.contentView.setText(content);
			viewHolder.contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);	
			
			viewHolder.contactView.setText(contact);
			viewHolder.contactView.setVisibility(TextUtils.isEmpty(contact) ? View.GONE : View.VISIBLE);	
			
			// For a numeric query every occurrence in the contact line is wrapped in a colored
			// font tag and rendered through Html.fromHtml.
			if (CharUtils.isNumeric(this.m_FilterStr)) {
				String newData = contact.replace(this.m_FilterStr, "<FONT COLOR='#F48221'>" + this.m_FilterStr + "</FONT>");
				viewHolder.contactView.setText(Html.fromHtml(newData));
			}
			
			viewHolder.nameView.setText(Html
					.fromHtml(formatColorString(displayName,
							searchItem.spell_all, searchItem.spell_first)));
			// The photo is left to the image loader, which gets the whole item, including any head
			// image set above.
			mImageLoader.displayItem(searchItem, viewHolder.photoView);

			return convertView;
		}

		/**
		 * Returns displayName as HTML with the part matching m_FilterStr in a colored font tag,
		 * trying in turn a direct case-insensitive match, a match ignoring spaces, a match on the
		 * initial-letter spelling and a match on the full spelling; with none it returns the name
		 * unchanged, and a null name gives "".
		 */
		private String formatColorString(String displayName,
				String displaySpell, String displaySpellFirst) {
			String newData = null;

			if (displayName == null) {
				newData = "";
			} else {
				int len = this.m_FilterStr.length();
				int select_index = displayName.toLowerCase().indexOf(
						this.m_FilterStr);
				// Direct match: the substring at the found index is tagged, and replace tags every
				// equal occurrence. For "Li Ming" and "li", index 0 gives "Li".
				if (select_index >= 0) {
					String s = displayName.substring(select_index, select_index + len);
					newData = displayName.replace(s, "<FONT COLOR='#F48221'>" + s + "</FONT>");
				} else {
					// Space-insensitive match: begin is the first index whose spaceless tail
					// starts with the filter, end the smallest prefix length whose spaceless form
					// ends with it, since the loop keeps overwriting as i falls. For "Li Ming" and
					// "lim", begin is 0 and end is 4, tagging "Li M".
					if (displayName.toLowerCase().replaceAll(" ", "").indexOf(this.m_FilterStr) >= 0) {
						int begin = 0, end = 0, real_len = displayName.length();
						String handle_tmp_name = displayName.toLowerCase();
						for (int i = 0; i < real_len; i++) {
							if (handle_tmp_name.substring(i, real_len)
									.replaceAll(" ", "")
									.startsWith(this.m_FilterStr)) {
								begin = i;
								break;
							}
						}

						for (int i = real_len; i > 0; i--) {
							if (handle_tmp_name.substring(0, i).replaceAll(" ", "")
									.endsWith(this.m_FilterStr)) {
								end = i;
							}
						}
						String s = displayName.substring(begin, end);
						newData = displayName.replace(s, "<FONT COLOR='#F48221'>" + s + "</FONT>");
					} else if (displaySpellFirst != null && (displaySpellFirst.startsWith(this.m_FilterStr) || displaySpellFirst.replaceAll(" ", "").startsWith(this.m_FilterStr))) {
						String s = displayName.substring(0, len).replaceAll(" ", "");
						if (s.length() < len) {
							len = len + len - s.length();
							s = displayName.substring(0, len);
						}
						newData = displayName.replace(s, "<FONT COLOR='#F48221'>" + s + "</FONT>");
					} else if (displaySpell != null && (displaySpell.startsWith(this.m_FilterStr) || displaySpell.replaceAll(" ", "").startsWith(this.m_FilterStr))) {
						// Full-spelling match walks the characters, consuming the filter by each
						// character's pinyin. If getPinYin gave "zhang" and "san" for two
						// characters, "zhangs" loses "zhang" on the first (pos 1) and its last "s"
						// on the second (pos 2, filter empty), so the first two characters are
						// tagged.
						String tmp_filter = this.m_FilterStr;
						char[] div_name = displayName.toCharArray();
						
						// count the leading characters whose pinyin covers the filter
						int select_pos = 0;
						for (char c : div_name) {
							if (TextUtils.isEmpty(tmp_filter)) {
								break;
							}
							String tmp_pinyin = PinYinUtils.getPinYin(String.valueOf(c));
							if (tmp_pinyin.length() >= tmp_filter.length()) {
								if (tmp_pinyin.startsWith(tmp_filter)) {
									tmp_filter = "";
									select_pos++;
								}
							} else {
								if (tmp_filter.startsWith(tmp_pinyin)) {
									tmp_filter = tmp_filter.substring(tmp_pinyin.length());
									select_pos++;
								}
							}
						}
						
						if (select_pos > 0) {
							String str = displayName.substring(0, select_pos);
							newData = displayName.replace(str, "<FONT COLOR='#F48221'>" + str + "</FONT>");
						} else {
							newData = displayName;
						}
					} else {
						newData = displayName;
					}
				}
			}
			return newData;
		}
		
		/**
		 * The Filter is built once and cached, so every call from the text watcher and mHandler
		 * uses one instance; Android's Filter drops an older request that has not yet run when a
		 * new one arrives.
		 */
		@Override
		public Filter getFilter() {
			if (mFilter != null) {
				return mFilter;
			}
			Filter filter = new Filter() {
				// Forwards the result Vector to mSearchHandler rather than touching the list here.
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					try {
						Vector<SearchItem> contactList = (Vector<SearchItem>) results.values;
						Message msg = mSearchHandler.obtainMessage();
						msg.what = 1;
						msg.obj = contactList;
						mSearchHandler.sendMessage(msg);
					} catch (Exception e) {

					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					m_FilterStr = constraint.toString();
					try {
						m_FilterStr = m_FilterStr.replaceAll(" ", "")
								.toLowerCase();
					} catch (Exception e) {

					}
					FilterResults results = new FilterResults();
					if (TextUtils.isEmpty(m_FilterStr)) {
						results.values = null;
						results.count = 0;
					} else {
						Vector<SearchItem> contactList = searchCompanyNumberData(m_FilterStr);
						results.values = contactList;
						results.count = (contactList != null) ? contactList
								.size() : 0;
					}
					return results;
				}
			};
			mFilter = filter;
			return mFilter;
		}
	}

	/**
	 * Holds a recycled row's child views, stored as the row's tag by getView so they are looked up
	 * only when the row is inflated.
	 */
	class ViewHolder {
		ImageView photoView;
		TextView nameView;
		TextView contactView;
		TextView contentView;
		ImageView statusView;
		TextView unreadView;
		View unreadBottomView;
		View firstView;
		TextView firstTextView;
		View spaceView;
	}

	public static final String TAG = "[EASIIO]SearchActivity";
}
