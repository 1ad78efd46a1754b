/*
 * Lets the user name a conference and pick its members, then either creates a new conference or
 * saves changes to an existing one. onCreate reads the intent extras to choose a mode, and
 * initView loads the starting members from an edited conference, a company group or a single
 * contact. Each member is resolved against company users, then friends, then local contacts, and
 * is kept as an unknown entry if none match. Creating is a callback chain: a provisioning request,
 * then a create request, then local saves, then posting the member list, then opening the chat
 * screen. Saving an edit deletes the originally loaded members on the server and adds the current
 * ones.
 */
package com.belbefen.android.conference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.GroupPhotoGridView;
import com.belbefen.android.utils.widgets.GroupPhotoView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class CreateNewConferenceActivity extends EasiioActivity
{

	/**
	 * Log tag for the MarketLog error messages written by this activity.
	 */
	private static final String TAG = "[EASIIO]CreateNewConferenceActivity";

	/**
	 * Pixel size of each member tile, set once in onCreate and passed to every adapter this
	 * activity builds.
	 */
	private int mBizcardWidth = 0;
	private int mBizcardHeight = 0;

    private ImageButton mButtonBack;
    private Button mButtonCancel;
    private Button mButtonStart;

    private EditText mConferenceNameEdit;

    private GroupPhotoGridView mGroupPhotoGridView;
    /**
     * Members shown in the grid. The adapter holds a reference to this exact list, so
     * onActivityResult builds a new adapter whenever it replaces the list.
     */
    private ArrayList<ConferenceMember> mConferenceMemberList;
    /**
     * Rebuilt on each create or save from mConferenceMemberList, with display names and ids looked
     * up fresh, then saved locally and/or posted to the server.
     */
    private ArrayList<ConferenceMember> mPostConferenceMemberList;
    /**
     * Members that matched no company user, friend or local contact (type 2). Selector results
     * drop type 2 entries, and onActivityResult re-appends them from this list.
     */
    private ArrayList<ConferenceMember> mUnknownConferenceMemberList;

    /**
     * Members as loaded at start, holding the same objects that were added to
     * mConferenceMemberList. In edit mode this is the list sent for deletion before the current
     * members are added.
     */
    private ArrayList<ConferenceMember> mOldConferenceMemberList;

    private ConferenceContactPhotoAdapter mConferenceContactPhotoAdapter;

    private Bitmap mPhotoBitmap;

    private UserInfo userInfo;

    private long mUserId;
    /**
     * Group UUID of the conference being edited. An empty value forces create mode in onCreate.
     */
    private String mGroupUUID;
    /**
     * Company group id whose members prefill a new conference. Parsed as a long in initCreateView.
     */
    private String mCreateGroupId;
    /**
     * A single id or phone number used to prefill one member of a new conference.
     */
    private String mCreateContact;
    /**
     * In edit mode this is loaded from ConferenceDAO. In create mode it is replaced by a new bean
     * built from the provisioning response.
     */
    private ConferenceBean mConferenceBean;

    /**
     * Progress dialog for the network steps. Each failure path and each completion callback
     * dismisses it.
     */
    private Dialog mProcessDialog = null;

    private boolean mIsEditConference;

    /**
     * True while the grid is in remove mode, where tapping a member tile removes that member.
     */
    private boolean mIsGroupPhotoRemove;

    /**
     * Request code for the contact selector. onActivityResult accepts a result only when both this
     * code and the selector's result code match.
     */
    public static final int REQUEST_CODE_OF_CHOOSE_CONTACT = 5;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_conference_layout);

        // Create mode is the default. Edit mode needs the flag and a non-empty group UUID, and a
        // non-empty create-group id forces create mode even when the flag is set.
        mIsEditConference = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            mIsEditConference = intent.getBooleanExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE", false);

            mGroupUUID = intent.getStringExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID");
            mCreateGroupId = intent.getStringExtra("com.belbefen.android.EXTRA_CREATE_CONF_GROUP_ID");
            mCreateContact = intent.getStringExtra("com.belbefen.android.EXTRA_CREATE_CONF_CONTACT");

            if (TextUtils.isEmpty(mGroupUUID))
            {
                mIsEditConference = false;
            }

            if (!TextUtils.isEmpty(mCreateGroupId))
            {
                mIsEditConference = false;                
            }
        }

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();

        // Four tiles fit across the screen after subtracting DensityUtils.dp_px(34). If that call
        // returns 102 on a 1080 px wide display, the width is (1080 - 102) / 4 = 244 after integer
        // division, and the height adds dp_px(20) on top.
        mBizcardWidth = (display.getWidth() - DensityUtils.dp_px(34)) / 4;
        mBizcardHeight = mBizcardWidth + DensityUtils.dp_px(20);

        // The current user id scopes every company and friend lookup made by the init methods
        // below.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);

        // buildLayout must run before initView, because initEditView writes into the name field
        // and the Start button that buildLayout looks up.
        buildLayout();
        initView();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
        StatService.onResume(this);
        
        // Re-read on resume so the lookups made during create or save use the current user.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
    }

    @Override
    public void onPause()
    {
    	super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
        // Releases the adapter and the bitmap and nulls them, so a second cleanup pass skips them.
        if (mConferenceContactPhotoAdapter != null)
        {
            mConferenceContactPhotoAdapter.onDestroy();
            mConferenceContactPhotoAdapter = null;
        }

        if (mPhotoBitmap != null)
        {
            mPhotoBitmap.recycle();
            mPhotoBitmap = null;
        }

        leakCleanUpRootView();
    }

    private void buildLayout()
    {
        mButtonBack = (ImageButton)findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showCancelDialog();
            }
        });

        // The user's profile supplies the default conference name below. When it is null or has no
        // display name, the field starts empty.
        userInfo = UserInfoDAO.getUserInfo(this);

        mConferenceNameEdit = (EditText)findViewById(R.id.group_name_edit);
        
        // Prefills a name such as "<display name>'s conference" from the string resource.
        // initEditView later overwrites it with the stored conference name.
        mConferenceNameEdit.setText((userInfo != null && !TextUtils.isEmpty(userInfo.user_display_name)) ? 
        		getString(R.string.somebody_s_conference, userInfo.user_display_name) : "");

        mGroupPhotoGridView = (GroupPhotoGridView) findViewById(R.id.group_grid_view);
        // Item taps cover both member tiles and the two trailing control cells; see
        // mOnOtherPhotoItemClickListener.
        mGroupPhotoGridView.setOnItemClickListener(mOnOtherPhotoItemClickListener);

        View scrollView = findViewById(R.id.create_group_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Hides the keyboard on each touch-down inside the scroll area. Returning false
                // leaves the touch unconsumed, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    hideSoftInputFromWindow();
                }
                
                return false;
            }
        });

        mButtonCancel = (Button)findViewById(R.id.button_create_group_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showCancelDialog();
            }
        });

        mButtonStart = (Button)findViewById(R.id.button_create_new_conferenct_start);
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation checks the trimmed name first, then that at least one member exists.
                // The name that is later stored is read again from the field without trimming.
                String groupName = mConferenceNameEdit.getText().toString().trim();
                if (groupName.length() < 1)
                {
                    DialogUtils.showEasiioAlertDialog(CreateNewConferenceActivity.this,
                            R.string.invalid_name, R.string.empty_conference_name_msg);
                }
                else
                {
                	if (mConferenceMemberList != null && mConferenceMemberList.size() > 0)
                	{
                		// The same Start button creates or saves, depending on the mode fixed in
                		// onCreate. initEditView also relabels the button as Save.
                		if (mIsEditConference)
                		{
                			saveEditConference();
                		}
                		else
                		{
                			startToCreateNewConference();
                		}
                	}
                	else
                	{
                        DialogUtils.showEasiioAlertDialog(CreateNewConferenceActivity.this,
                                R.string.invalid_conference_members_title, R.string.invalid_conference_members_msg);
                	}
                }
            }
        });
    }

    private void initView()
    {
        // All three lists are created before the init branch fills them, and the adapter is built
        // after it, so the grid shows the loaded members on first layout.
        mConferenceMemberList = new ArrayList<ConferenceMember>();
        mOldConferenceMemberList = new ArrayList<ConferenceMember>();
        mUnknownConferenceMemberList = new ArrayList<ConferenceMember>();

        // Only one source of initial members is used, in this order of priority: edited
        // conference, company group, single contact. With none of them, the grid starts empty.
        if (mIsEditConference)
        {
        	initEditView();
        }
        else if (!TextUtils.isEmpty(mCreateGroupId))
        {			
			initCreateView();
		}
        else if (!TextUtils.isEmpty(mCreateContact))
        {			
			initCreateByContactView();
		}

        // The grid starts outside remove mode, matching mIsGroupPhotoRemove being false.
        mConferenceContactPhotoAdapter = new ConferenceContactPhotoAdapter(this, mConferenceMemberList, mBizcardWidth, mBizcardHeight, true);
        mConferenceContactPhotoAdapter.setInEdit(false);
        mGroupPhotoGridView.setAdapter(mConferenceContactPhotoAdapter);
    }

	private void initCreateView() 
	{
		try 
		{
			// A non-numeric group id makes parseLong throw. The empty catch then leaves the member
			// list empty.
			List<Long> memberlist = CompanyDAO.getCompanyGroupMemberListById(this, mUserId, Long.parseLong(mCreateGroupId));
			if (memberlist != null && memberlist.size() > 0) 
			{
				for (int i = 0; i < memberlist.size(); i++) 
				{
					long contact_id = memberlist.get(i);

					ConferenceMember member = new ConferenceMember();

					// contact types: 0 company user, 1 local contact, 2 unknown, 3 easiio friend
					member.contact_type = 0;
					// Company members are identified by their directory contact id, which is
					// resolved to a name and id only when the list is posted.
					member.contact_id = contact_id;

					// The same object goes into both lists, so later changes to a member's fields
					// show in the original snapshot too.
					mConferenceMemberList.add(member);
					mOldConferenceMemberList.add(member);
				}
			}
		} 
		catch (Exception e) {}
	}

	private void initCreateByContactView()
	{
		try
		{
			// Lookup cascade for the single contact string: company user by id, company user by
			// number, friend by id, local contact by number, and finally an unknown entry.
			CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, mCreateContact);

			ConferenceMember member = new ConferenceMember();

			if (companyUser == null)
			{
				
				// The same string is tried a second time, now as a company contact number.
				companyUser = CompanyDAO.getCompanyUserByContactNumber(this, mUserId, mCreateContact);
			}

			if (companyUser != null)
			{
				member.contact_type = 0;
				member.contact_id = companyUser.contact_id;

				mConferenceMemberList.add(member);
				mOldConferenceMemberList.add(member);
			}
			else
			{
				EasiioFriendBean easiioFriend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, mCreateContact);
				if (easiioFriend != null)
				{
					member.contact_type = 3;
					member.contact_id = easiioFriend.id;

					mConferenceMemberList.add(member);
					mOldConferenceMemberList.add(member);
				}
				else
				{
					ContactBinding contactBinding = ContactsUtils.bindContactByNumber(this, mCreateContact);
					if (contactBinding != null && contactBinding.hasContact)
					{
						member.contact_type = 1;
						member.contact_id = contactBinding.phoneId;

						mConferenceMemberList.add(member);
						mOldConferenceMemberList.add(member);
					}
					else
					{
						// An unknown member stores the raw string as both its id and its number.
						// This lets it pass the id-or-number checks in onActivityResult and in the
						// posting loops.
						member.contact_type = 2;
						member.easiio_id = mCreateContact;
						member.phone_number = mCreateContact;

						mConferenceMemberList.add(member);
						mUnknownConferenceMemberList.add(member);
						mOldConferenceMemberList.add(member);
					}
				}
			}
		}
		catch (Exception e){}
	}

	private void initEditView()
	{
        // Loaded before the try block. If it is null, no members are added and the name and button
        // stay unchanged, so Start then shows the invalid-members alert.
        mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(this, mGroupUUID);

        try
        {
            if (mConferenceBean != null)
            {
                List<ConferenceMember> memberlist = ConferenceDAO.getOtherConferenceMemberList(this, mConferenceBean);

                if (memberlist != null && memberlist.size() > 0)
                {
                    for (int i=0;i<memberlist.size();i++)
                    {
                        ConferenceMember member = memberlist.get(i);
                        
                        // Each stored member is matched again by its easiio_id, in the order
                        // company user, friend, local contact. Unlike initCreateByContactView,
                        // there is no company lookup by number here.
                        CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, member.easiio_id);

                        if (user != null)
                        {
                        	member.contact_type = 0;
                        	member.contact_id = user.contact_id;
                        	
                        	mConferenceMemberList.add(member);
            				mOldConferenceMemberList.add(member);
                        }
                        else
                        {
                        	EasiioFriendBean easiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, member.easiio_id);
                        	if (easiioFriendBean != null)
                    		{
                    			member.contact_type = 3;
                    			member.contact_id = easiioFriendBean.id;

                				mConferenceMemberList.add(member);
                				mOldConferenceMemberList.add(member);
                    		}
                        	else
                        	{
                        		ContactBinding contact = ContactsUtils.bindContactByNumber(this, member.easiio_id);
                        		if (contact != null && contact.hasContact)
                        		{
                        			member.contact_type = 1;
                        			member.contact_id = contact.phoneId;

                            		mConferenceMemberList.add(member);
                    				mOldConferenceMemberList.add(member);
                        		}
                        		else 
                        		{
                            		member.contact_type = 2;
                            		// A contact_id of -1 marks that no local record backs this
                            		// member. It keeps its stored easiio_id, which the remove-mode
                            		// tap handler compares.
                            		member.contact_id = -1; // unknown contact
                            		
                            		mConferenceMemberList.add(member);
                            		mUnknownConferenceMemberList.add(member);
                    				mOldConferenceMemberList.add(member);
                				}
                        	}
                        }
                    }
                }

                // Replaces the default name with the stored one. The button label reflects that
                // Start now routes to saveEditConference.
                mConferenceNameEdit.setText(mConferenceBean.conf_name);

                mButtonStart.setText(R.string.save);
            }
        }
        catch (Exception e){}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Only the selector's own result code is handled. Any other code, including a cancelled
    	// selection, leaves the current members unchanged.
    	if (requestCode == REQUEST_CODE_OF_CHOOSE_CONTACT && resultCode == ConferenceContactSelectorActivity.RESULT_CODE_SELECT_CONTACT)
    	{
    		if (intent != null)
    		{
    			try
    			{
    				if (mConferenceMemberList != null)
    				{
    					// The old list is cleared before it is replaced, which also empties the
    					// list the previous adapter was still holding.
    					mConferenceMemberList.clear();
    					mConferenceMemberList = null;
    				}
    				
    				mConferenceMemberList = new ArrayList<ConferenceMember>();
    				
	    			ArrayList<ConferenceMember> selectedContactList = intent.getParcelableArrayListExtra(
	    					"com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST");
	    			if (selectedContactList != null && selectedContactList.size() > 0)
	    			{
	    				for (ConferenceMember member : selectedContactList)
	    				{
	    					// Unknown entries in the selector's result are ignored. The ones still
	    					// tracked in mUnknownConferenceMemberList are appended after the
	    					// selected members instead.
	    					if (member.contact_type == 2)
	    					{
	    						continue;
	    					}
	    					else
	    					{
	    						mConferenceMemberList.add(member);
							}
	    				}
	    			}
	    			
	    			if (mUnknownConferenceMemberList != null && mUnknownConferenceMemberList.size() > 0)
	    			{
	    				for (ConferenceMember unknownConferenceMember : mUnknownConferenceMemberList)
	    				{
	    					// An unknown entry with neither an id nor a number is not re-added.
	    					if (!TextUtils.isEmpty(unknownConferenceMember.easiio_id) || !TextUtils.isEmpty(unknownConferenceMember.phone_number))
	    					{
	    						mConferenceMemberList.add(unknownConferenceMember);
							}
	    				}
	    			}
	    			
	    			// A new adapter is needed because the old one still points at the discarded
	    			// list. The grid also leaves remove mode visually, though mIsGroupPhotoRemove
	    			// is not reset here.
	    			mConferenceContactPhotoAdapter = new ConferenceContactPhotoAdapter(
	    					CreateNewConferenceActivity.this, mConferenceMemberList, mBizcardWidth, mBizcardHeight, true);
	    			mConferenceContactPhotoAdapter.setInEdit(false);
	  		        mGroupPhotoGridView.setAdapter(mConferenceContactPhotoAdapter);
	  		        mConferenceContactPhotoAdapter.notifyDataSetChanged();
    			}
    			catch (Exception e)
    			{
    				// Any failure while rebuilding is only logged, and the grid may keep the old
    				// adapter over an emptied list.
    				MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_CONTACT failed : " + e.toString());
    			}
    		}
    	}
    }

    private void hideSoftInputFromWindow()
    {
        // Only hides the keyboard when a view has focus, because the window token comes from the
        // focused view.
        InputMethodManager inputMgr   = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMgr != null && getCurrentFocus() != null) {
            inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private AdapterView.OnItemClickListener mOnOtherPhotoItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            try {
                if (mConferenceContactPhotoAdapter != null)
                {
                    // The code reads the last two positions as control cells and earlier positions
                    // as member indexes. For example, with count 5, positions 0 to 2 are members,
                    // 3 is the add/exit cell and 4 is the remove toggle.
                    if (pos == (mConferenceContactPhotoAdapter.getCount() - 2))
                    {
                        // In remove mode the add cell works as the exit from remove mode. Outside
                        // remove mode it opens the contact selector.
                        if (mIsGroupPhotoRemove)
                        {
                            mIsGroupPhotoRemove = false;
                            mConferenceContactPhotoAdapter.setInEdit(false);
                            hideRemoveViewInGroupPhotoView();
                        }
                        else
                        {
                            startToSelectContacts();
                        }
                    }
                    else if (pos == (mConferenceContactPhotoAdapter.getCount() - 1))
                    {
                        // The toggle only enters remove mode. Tapping it again while already in
                        // remove mode does nothing.
                        if (!mIsGroupPhotoRemove)
                        {
                            mIsGroupPhotoRemove = true;
                            mConferenceContactPhotoAdapter.setInEdit(true);
                            showRemoveViewInGroupPhotoView();
                        }
                    }
                    else
                    {
                        // Outside remove mode, tapping a member tile does nothing.
                        if (mIsGroupPhotoRemove && mConferenceMemberList != null)
                        {
                            ConferenceMember conferenceMember = mConferenceMemberList.get(pos);
                            if (conferenceMember != null 
                            		&& conferenceMember.contact_type == 2 
                            		&& mUnknownConferenceMemberList != null)
                            {
                                // The matching unknown entry is removed by easiio_id, so a later
                                // selector result does not re-append it. Only the first match is
                                // removed.
                                for (int i = 0; i < mUnknownConferenceMemberList.size(); i++)
                                {
                                	if (mUnknownConferenceMemberList.get(i) != null 
                                			&& conferenceMember.easiio_id.equals(mUnknownConferenceMemberList.get(i).easiio_id))
                                	{
                                        mUnknownConferenceMemberList.remove(i);
                                        break;
									}
								}
                            }
                            // Later members shift down one index. The adapter is notified after
                            // updateRemoveButton has checked whether any members remain.
                            mConferenceMemberList.remove(pos);

                            updateRemoveButton();

                            mConferenceContactPhotoAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void startToSelectContacts() 
    {
        Intent intent = new Intent(CreateNewConferenceActivity.this, ConferenceContactSelectorActivity.class);

        // The title resource and a type of 1 are passed to the selector. Its result comes back
        // through onActivityResult with REQUEST_CODE_OF_CHOOSE_CONTACT.
        intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TITLE", R.string.select_contact_add_members);
        intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE", 1);
        // The current members go out under the same extra key that onActivityResult reads the
        // selection from. An empty list is not sent.
        if (mConferenceMemberList != null && mConferenceMemberList.size() > 0)
        {
            intent.putExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST", mConferenceMemberList);
        }

        startActivityForResult(intent, CreateNewConferenceActivity.REQUEST_CODE_OF_CHOOSE_CONTACT);
        // The selector slides in from the bottom while this screen keeps its position.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
    }

    private void updateRemoveButton() 
    {
        if (mGroupPhotoGridView != null && mConferenceContactPhotoAdapter != null) 
        {
            View moveView;
            View backView;
            int count = mConferenceContactPhotoAdapter.getCount();
            // A count of 2 or less leaves only the two control cells, so there are no members left
            // to remove. The grid leaves remove mode, restores the add cell's image and hides the
            // toggle.
            if (count <= 2)
            { 
                mIsGroupPhotoRemove = false;
                // Child indexes here match adapter positions, which holds when all cells are laid
                // out as grid children.
                backView = mGroupPhotoGridView.getChildAt(count - 2);
                GroupPhotoView groupPhotoViewBack = (GroupPhotoView) backView.findViewById(R.id.group_photo_view);
                moveView = mGroupPhotoGridView.getChildAt(count - 1);
                GroupPhotoView groupPhotoViewMove = (GroupPhotoView) moveView.findViewById(R.id.group_photo_view);
                groupPhotoViewBack.setImageView(R.drawable.bg_add_new_card); // set the new contact background
                groupPhotoViewMove.setVisibility(View.INVISIBLE); // hide the remove button
            }
        }
    }

    private void showRemoveViewInGroupPhotoView() 
    {
        if (mGroupPhotoGridView != null && mConferenceContactPhotoAdapter != null) 
        {
            int count = mConferenceContactPhotoAdapter.getCount();
            // Each grid child gets its remove-mode look: member tiles show their remove icon, the
            // add cell switches to the exit image and the toggle cell is hidden.
            for (int i = 0; i < count; i++) 
            {
                View backView = mGroupPhotoGridView.getChildAt(i);
                GroupPhotoView groupPhotoView = (GroupPhotoView) backView
                        .findViewById(R.id.group_photo_view);
                if (i == (count - 2)) {
                    groupPhotoView.setImageView(R.drawable.bg_enter_new_card); // set the enter contact background
                } else if (i == (count - 1)) {
                    groupPhotoView.setVisibility(View.INVISIBLE); // hide the remove button
                } else {
                    groupPhotoView.setRemoveIconVisible(View.VISIBLE);
                }
            }
        }
    }

    private void hideRemoveViewInGroupPhotoView() 
    {
        if (mGroupPhotoGridView != null && mConferenceContactPhotoAdapter != null) 
        {
            int count = mConferenceContactPhotoAdapter.getCount();
            for (int i = 0; i < count; i++) 
            {
                View backView = mGroupPhotoGridView.getChildAt(i);
                GroupPhotoView groupPhotoView = (GroupPhotoView) backView.findViewById(R.id.group_photo_view);
                // Reverses showRemoveViewInGroupPhotoView: the add cell's image comes back, the
                // toggle cell reappears with its remove image, and the member remove icons are
                // gone.
                if (i == (count - 2)) {
                    groupPhotoView.setImageView(R.drawable.bg_add_new_card); // set the new contact background
                } else if (i == (count - 1)) {
                    groupPhotoView.setVisibility(View.VISIBLE);
                    groupPhotoView.setImageView(R.drawable.bg_remove_card); // show the remove button
                } else {
                    groupPhotoView.setRemoveIconVisible(View.GONE);

                }
            }
        }
    }

	private void showCancelDialog()
	{
		// Confirming closes the activity without saving anything. The null second listener means
		// dismissing the dialog takes no action.
		DialogUtils.showEasiioAlertDialog(CreateNewConferenceActivity.this, R.string.cancel_create_conference_title, R.string.cancel_create_conference_message, new DialogUtils.OnClickConfirmButtonListener() {
			
			@Override
			public void onClick() {
				finish();						
			}
		}, null);
	}
	
	@Override
	public void finish() {

		super.finish();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A back press goes to this handler and never to super, so the activity is not closed
		// directly. In remove mode it only leaves remove mode; otherwise it asks for confirmation
		// through showCancelDialog.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mIsGroupPhotoRemove && mConferenceContactPhotoAdapter != null) 
            {
                mIsGroupPhotoRemove = false;
                mConferenceContactPhotoAdapter.setInEdit(false);
                hideRemoveViewInGroupPhotoView();
            }
            else
            {
                showCancelDialog();
            }
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

    /**
     * Set when the user cancels the progress dialog. Both create callbacks check it and stop, so a
     * late server response does nothing.
     */
    private boolean mIsCancelDialog = false;

    private void startToCreateNewConference()
    {
    	mIsCancelDialog = false;
    	// The create flow passes true here, while saveEditConference passes false. Cancelling only
    	// sets the flag; requests already sent still complete.
    	mProcessDialog = DialogUtils.showProgressDialog(this,
                R.string.loading_dot, true, new OnProgressDialogCancelListener() {

					@Override
					public void onProgressDialogCancel() {
						mIsCancelDialog = true;
					}
				});
    	
    	// Step one of the create flow: ask the server to provision a conference. The response
    	// string goes on to startToCreateNewConference2.
    	ConferenceNewAPI.getConferenceProvision(this, new ConferenceNewAPI.OnConferenceGetProvisionListener() {
			
			@Override
			public void onConferenceGetProvisionResponse(String response) {
				
				startToCreateNewConference2(response);
				
			}
		});
    }
    
    public void startToCreateNewConference2(String response)
    {
    	// After a cancel the response is ignored, and the progress dialog has already been closed
    	// by the cancel itself.
    	if (mIsCancelDialog)
    	{
    		return;
    	}
    	
    	if (TextUtils.isEmpty(response))
    	{
    		if (mProcessDialog != null)
    		{
        		mProcessDialog.dismiss();
    		}
    		
    		DialogUtils.showEasiioAlertDialog(
    				CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
    	                R.string.create_new_conference_failed_msg);    		
    		
    		return;
    	}

        // The name is read again here, untrimmed, so surrounding spaces that passed validation are
        // stored.
        String groupName = mConferenceNameEdit.getEditableText().toString();

        try
        {
        	// A fresh bean is assigned before parsing, so a failed attempt leaves a partly filled
        	// bean that the next attempt replaces.
        	mConferenceBean = new ConferenceBean();
        	
        	JSONObject jsonObject = new JSONObject(response);
        	
        	JSONObject conferenceJsonObject = null;
        	// The expected shape is an object with a "conference" member holding name,
        	// dialin_number, host_access and guest_access.
        	if (jsonObject.has("conference"))
        	{
        		conferenceJsonObject = jsonObject.getJSONObject("conference");
        	}
        	
            if (conferenceJsonObject == null)
            {
                MarketLog.e(TAG, "onConferenceGetProvisionResponse failed conference json is null.");
        		if (mProcessDialog != null)
        		{
            		mProcessDialog.dismiss();
        		}
        		
        		DialogUtils.showEasiioAlertDialog(
        				CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
        	                R.string.create_new_conference_failed_msg);

                return;
            }
            
            // name may be missing and stays empty. The other three fields are required and fail
            // the attempt below when empty.
            String name = "";
            if (conferenceJsonObject.has("name"))
        	{
        		name = conferenceJsonObject.getString("name");
        	}
            
            String dialin_number = "";
            if (conferenceJsonObject.has("dialin_number"))
        	{
        		dialin_number = conferenceJsonObject.getString("dialin_number");
        	}

            String host_access = "";
            if (conferenceJsonObject.has("host_access"))
        	{
        		host_access = conferenceJsonObject.getString("host_access");
        	}

            String guest_access = "";
            if (conferenceJsonObject.has("guest_access"))
        	{
        		guest_access = conferenceJsonObject.getString("guest_access");
        	}

            if (TextUtils.isEmpty(dialin_number)
                    || TextUtils.isEmpty(host_access)
                    || TextUtils.isEmpty(guest_access))
            {
                MarketLog.e(TAG,
                        "onConferenceGetProvisionResponse dialin or host or guest access is null.");
        		if (mProcessDialog != null)
        		{
            		mProcessDialog.dismiss();
        		}
        		
        		DialogUtils.showEasiioAlertDialog(
        				CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
        	                R.string.create_new_conference_failed_msg);
        		
        		return;
            }

            mConferenceBean.host_user_id = String.valueOf(mUserId);
            mConferenceBean.dialin_number = dialin_number;
            mConferenceBean.conf_name = groupName;
            String conf_id = "";
            Random random = new Random();
            // Builds a nine-digit string from nine independent digits 0 to 9. Leading zeros are
            // kept because it is a string, so a value like "004517293" is possible.
            for (int i = 0; i < 9; i++) 
            {
            	conf_id = conf_id + String.valueOf(random.nextInt(10));
            }
            mConferenceBean.conf_id = conf_id;
            mConferenceBean.server_conf_name = name;
            mConferenceBean.host_access = host_access;
            mConferenceBean.guest_access = guest_access;
            // The group UUID is 16 random lowercase letters and the password is 8, from
            // getRadomString.
            mConferenceBean.group_uuid = getRadomString(16);
            // Each conference created here is one-time, non-recurring and not a group chat.
            mConferenceBean.type = "one_time";
            mConferenceBean.password = getRadomString(8);
            mConferenceBean.recurring = 0;
            mConferenceBean.is_group_chat = false;

            // Step two: send the filled bean. The response continues in
            // onConferenceCreateNewConferenceResponse.
            ConferenceNewAPI.createNewConference(this, mConferenceBean, new ConferenceNewAPI.OnCreateNewConferenceListener() {
				
				@Override
				public void onCreateNewConferenceResponse(String response) 
				{							
					onConferenceCreateNewConferenceResponse(response);
					
				}
			});
            
        } catch (Exception e) {
        	// JSON errors such as a "conference" value that is not an object end here with the
        	// same failure alert as the checks above.
        	MarketLog.e(TAG, "onConferenceGetProvisionResponse failed, e : " + e.toString());
        	if (mProcessDialog != null)
        	{
        		mProcessDialog.dismiss();
        	}

        	DialogUtils.showEasiioAlertDialog(
        			CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
        	            R.string.create_new_conference_failed_msg);
        }
    }
    
	private void onConferenceCreateNewConferenceResponse(String response)
	{
    	// A cancelled flow stops before anything is saved locally or posted.
    	if (!mIsCancelDialog)
    	{
    		// An empty create response fails the attempt before any local save.
    		if (TextUtils.isEmpty(response) || mConferenceBean == null)
        	{
        		if (mProcessDialog != null)
        		{
            		mProcessDialog.dismiss();
        		}

        		DialogUtils.showEasiioAlertDialog(
        				CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
        	                R.string.create_new_conference_failed_msg);    		
        		
        		return;
        	}

    		// Guards the loop below, which would otherwise throw on a null list.
    		if (mConferenceMemberList == null)
    		{
    			mConferenceMemberList = new ArrayList<ConferenceMember>();
    		}
    		
	        // save conference bean to database
	        ConferenceDAO.saveConference(this, mConferenceBean);

	        MessagesDAO.saveConference(this, mConferenceBean);
	        
	        // The host is looked up as a company user by their own id. If not found, only the bare
	        // user id is sent, with no display name.
	        CompanyUser hostCompanyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, String.valueOf(mUserId));
	        ConferenceMember hostConferenceMember = new ConferenceMember();
	        if (hostCompanyUser != null)
	        {
	        	hostConferenceMember.display_name = hostCompanyUser.display_name;
	        	hostConferenceMember.easiio_id = hostCompanyUser.contact_easiio_id;
	        }
	        else
	        {
	        	hostConferenceMember.easiio_id = String.valueOf(mUserId);
	        }
	        
	        mPostConferenceMemberList = new ArrayList<ConferenceMember>();
	        
	        // Each member is turned into a fresh record with a name and id from its source:
	        // company user (0), friend (3) or local contact (1). A member whose source record is
	        // gone is skipped.
	        for (ConferenceMember member : mConferenceMemberList)
	        {
	        	if (member != null)
	        	{
	        		ConferenceMember newMember = new ConferenceMember();
	        		
	        		if (member.contact_type == 0)
	        		{
	        			CompanyUser user = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(member.contact_id));
	        			if (user == null)
	        			{
	        				continue;
						}

    					newMember.display_name = user.display_name;
    					newMember.easiio_id = String.valueOf(user.contact_easiio_id);
	        		}
	        		else if (member.contact_type == 3)
	        		{
	        			EasiioFriendBean easiioFriend = EasiioFriendsDAO.getEasiioFriendsById(this, mUserId, member.contact_id);
	        			if (easiioFriend == null)
	        			{
	        				continue;
						}
	        			
    					newMember.display_name = easiioFriend.display_name;
    					newMember.easiio_id = easiioFriend.easiio_id;
	        		}
	        		else if (member.contact_type == 1)
	        		{
	        			ContactShowInfo contactShowInfo = ContactsUtils.getContactByPhoneId(this, member.contact_id);
	        			if (contactShowInfo == null)
	        			{
	        				continue;
						}
	        			
    					newMember.display_name = contactShowInfo.display_name;
    					newMember.easiio_id = contactShowInfo.user_id;
                        // For local contacts, the contact's user_id serves as both id and phone
                        // number.
                        newMember.phone_number = contactShowInfo.user_id;
	        		}
	        		else if (!TextUtils.isEmpty(member.easiio_id) || !TextUtils.isEmpty(member.phone_number))
	        		{
	        			newMember.easiio_id = member.easiio_id;
	        			newMember.phone_number = member.phone_number;
					}
	        		
	        		mPostConferenceMemberList.add(newMember);
	        	}
	        }
	        
	        if (hostConferenceMember != null)
	        {
	        	// The host is appended after all other members, so it is always the last entry
	        	// posted.
	        	mPostConferenceMemberList.add(hostConferenceMember);
			}
	        
	        // save conference member list to database
	        ConferenceDAO.saveConferenceMemberList(
	        		this, mConferenceBean.group_uuid, mPostConferenceMemberList);
	        
	        // Sent before the member request is made.
	        sendBroadcast(new Intent("com.belbefen.android.action.ACTION_HANDUP"));
	        
	        // The callback opens the chat screen for the new group UUID and closes this one
	        // whatever result the server reports. The conference and its members were already
	        // saved locally above.
	        ConferenceNewAPI.addConferenceMembers(this, mConferenceBean.group_uuid, mPostConferenceMemberList, new IResponseListener() {

				@Override
				public void onResponseResult(boolean result, int statusCode, String message)
				{
			        if (mProcessDialog != null)
			        {
			        	mProcessDialog.dismiss();
					}

		            // start the ConferenceChatActivity
			        Intent intent = new Intent(CreateNewConferenceActivity.this,ConferenceChatActivity.class);
		            intent.setAction("com.belbefen.android.action.ACTION_CREATE_CONFERENCE");
		            intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", mConferenceBean.group_uuid);
		            startActivity(intent);

		            finish();
				}
		    });
    	}
	}
	
    /**
     * Builds a string of the given length from 26 lowercase letters using SecureRandom. Length 8
     * gives 26^8, about 2.1e11 possible values; length 16 gives about 4.4e22.
     */
    private String getRadomString(int length) 
    {
        String base = "abcdefghijklmnopqrstuvwxyz";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) 
        {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        
        return sb.toString();
    }

    private void saveEditConference()
    {
    	// The progress dialog's cancel listener does nothing in edit mode.
    	mProcessDialog = DialogUtils.showProgressDialog(this,
                R.string.loading_dot, false, new OnProgressDialogCancelListener() {

					@Override
					public void onProgressDialogCancel()
					{
					}
				});
    	
        // With no loaded conference, the dialog is dismissed and the method returns without any
        // alert.
        if (mConferenceBean == null)
        {
        	mProcessDialog.dismiss();
        	
            return;
        }
        
        // The untrimmed field text becomes the new conference name.
        mConferenceBean.conf_name = mConferenceNameEdit.getEditableText().toString();
        
        // The update request is sent and its callback is empty. The member replacement below
        // proceeds without waiting for it.
        ConferenceNewAPI.updateConference(this, mConferenceBean, new ConferenceNewAPI.OnUpdateConferenceListener() {
			
			@Override
			public void onUpdateConferenceResponse(boolean result)
			{
				
			}
		});
        
        mPostConferenceMemberList = new ArrayList<ConferenceMember>();
        
        // Uses the same per-type resolution as the create flow, but no host entry is appended
        // here.
        for (ConferenceMember member : mConferenceMemberList)
        {
    		ConferenceMember newMember = new ConferenceMember();
    		
    		if (member.contact_type == 0)
    		{
    			CompanyUser user = CompanyDAO.getCompanyUserByContactId(this, mUserId, String.valueOf(member.contact_id));
    			if (user == null)
                {
                    continue;
                }

                newMember.display_name = user.display_name;
                newMember.easiio_id = String.valueOf(user.contact_easiio_id);
    		}
    		else if (member.contact_type == 3)
    		{
                EasiioFriendBean easiioFriend = EasiioFriendsDAO.getEasiioFriendsById(this, mUserId, member.contact_id);
                if (easiioFriend == null)
                {
                    continue;
                }

                newMember.display_name = easiioFriend.display_name;
                newMember.easiio_id = easiioFriend.easiio_id;
    		}
    		else if (member.contact_type == 1)
    		{
                ContactShowInfo contactShowInfo = ContactsUtils.getContactByPhoneId(this, member.contact_id);
                if (contactShowInfo == null)
                {
                    continue;
                }

                newMember.display_name = contactShowInfo.display_name;
                newMember.easiio_id = contactShowInfo.user_id;
                newMember.phone_number = contactShowInfo.user_id;
    		}
    		else if (!TextUtils.isEmpty(member.easiio_id) || !TextUtils.isEmpty(member.phone_number))
    		{
    			newMember.easiio_id = member.easiio_id;
    			newMember.phone_number = member.phone_number;
    		}
    		
    		mPostConferenceMemberList.add(newMember);
        }

        sendBroadcast(new Intent("com.belbefen.android.action.ACTION_HANDUP"));
        
        // The originally loaded members are deleted first, using the edited conference's UUID. The
        // current members are added only if that deletion reports success.
        ConferenceNewAPI.deleteConferenceMembers(
        		this, mGroupUUID, mOldConferenceMemberList, new IResponseListener() {

					@Override
					public void onResponseResult(boolean result, int statusCode, String message)
					{
						if (result)
						{
				            ConferenceNewAPI.addConferenceMembers(CreateNewConferenceActivity.this, mGroupUUID, mPostConferenceMemberList, new IResponseListener() {

								@Override
								public void onResponseResult(boolean result, int statusCode, String message)
								{
									// The dismiss is wrapped so a dialog that can no longer be
									// dismissed does not stop the result handling.
									try
									{
										if (mProcessDialog != null)
										{
											mProcessDialog.dismiss();
										}
									}
									catch (Exception e){}
									
									// On success, the chat screen for the same group UUID opens
									// and this screen closes. On failure, the alert shows and the
									// user stays here to retry.
									if (result)
									{
							            Intent intent = new Intent(CreateNewConferenceActivity.this,ConferenceChatActivity.class);
							            intent.setAction("com.belbefen.android.action.ACTION_CREATE_CONFERENCE");
							            intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", mGroupUUID);
							            startActivity(intent);
							            
							            finish();
									}
									else
									{
										DialogUtils.showEasiioAlertDialog(
												CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
									                R.string.create_new_conference_failed_msg);
									}							
								}
							});
						}
						else
						{							
							// If the deletion fails, the add request is never sent, so the server
							// keeps the old members.
							try
							{
								if (mProcessDialog != null)
								{
									mProcessDialog.dismiss();
								}
							}
							catch (Exception e){}
							
							DialogUtils.showEasiioAlertDialog(
									CreateNewConferenceActivity.this, R.string.create_new_conference_failed_title,
						                R.string.create_new_conference_failed_msg);							
						}
					}
				});        
    }
}
