/*
 * Lets the user build or edit a group chat: a name field plus a grid of member photos whose last
 * two cells act as add and remove controls. Launch extras pick the mode: editing an existing
 * conference by group UUID, creating one pre-filled from a company group's members, or creating an
 * empty one. Members chosen in the contact selector replace mConferenceMemberList, which the grid
 * adapter shows and the Start button submits. Creating requests a provision, builds a
 * ConferenceBean from it, creates the conference, stores it locally and posts the resolved members
 * plus the host. Editing updates the name, then deletes the loaded members on the server and adds
 * the new list; a finished create, or a successful edit, opens GroupChatActivity and closes this
 * screen.
 */
package com.belbefen.android.groupchat;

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
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceContactPhotoAdapter;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.ConferenceMember;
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
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * State lives in fields that are read both by UI handlers and by asynchronous API callbacks, so a
 * callback sees whatever the fields hold when it fires, not what they held when its request was
 * sent.
 */
public class CreateNewGroupChatActivity extends EasiioActivity {
    private static final String TAG = "[EASIIO]CreateNewGroupChatActivity";
    private ImageButton mButtonBack;
    private TextView mTitleView;
    private EditText mConferenceNameEdit;
    private Button mButtonStart;
    private Button mButtonCancel;
    private GroupPhotoGridView mGroupPhotoGridView;

    /**
     * Request code passed to startActivityForResult for the contact selector; onActivityResult
     * acts only on results carrying this code together with the selector's
     * RESULT_CODE_SELECT_CONTACT.
     */
    public static final int REQUEST_CODE_OF_CHOOSE_CONTACT = 5;

    /**
     * Members currently shown in the grid and checked by Start. The grid adapter is built over
     * this exact list object, so replacing the object also requires a new adapter, as
     * onActivityResult does.
     */
    private ArrayList<ConferenceMember> mConferenceMemberList;
    /**
     * Members as loaded when the screen opened: the same instances that first fill
     * mConferenceMemberList, but in a separate ArrayList. The edit path sends this list to
     * deleteConferenceMembers, so later grid removals and selector results do not change it.
     */
    private ArrayList<ConferenceMember> mOldConferenceMemberList;
    /**
     * Members resolved to display name and id for posting to the server; rebuilt from scratch by
     * each create or save.
     */
    private ArrayList<ConferenceMember> mPostConferenceMemberList;
    private ConferenceContactPhotoAdapter mConferenceContactPhotoAdapter;
    /**
     * Cell size in pixels handed to every grid adapter this screen creates; computed once in
     * onCreate from the display width.
     */
    private int mBizcardWidth = 0;
    private int mBizcardHeight = 0;
    private UserInfo userInfo;
    private Bitmap mPhotoBitmap;
    /**
     * True only when the intent asked for editing, carried a non-empty group UUID and no
     * create-group id. Chooses saveEditConference over the create flow and picks the cancel dialog
     * texts.
     */
    private boolean mIsEditGroupChat;
    private String mGroupUUID;
    /**
     * In edit mode, the stored conference found by mGroupUUID, which may stay null. In create mode
     * it is replaced by a new bean built from the provision response.
     */
    private ConferenceBean mConferenceBean;
    /**
     * Progress dialog shown during network work; whichever callback ends that work dismisses it.
     */
    private Dialog mProcessDialog;
    /**
     * Current user id. It is the owner for every company and friend lookup and the host id of a
     * new conference.
     */
    private long mUserId;
    /**
     * Id of a company group whose members pre-fill a new chat; it is parsed as a long in
     * initCreateView.
     */
    private String mCreateGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_new_group_chat_layout);

        // Defaults to create mode when there is no intent.
        mIsEditGroupChat = false;
        Intent intent = getIntent();
        if (intent != null) {
            mIsEditGroupChat = intent.getBooleanExtra(
                    "com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE", false);
            mGroupUUID = intent
                    .getStringExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID");

            mCreateGroupId = intent
                    .getStringExtra("com.belbefen.android.EXTRA_CREATE_CONF_GROUP_ID");

            // Edit mode needs a group UUID to load a conference; without one the screen falls back
            // to creating.
            if (TextUtils.isEmpty(mGroupUUID)) {
                mIsEditGroupChat = false;
            }

            // A create-group id wins over the edit flag, so an intent carrying both opens in
            // create mode.
            if (!TextUtils.isEmpty(mCreateGroupId)) {
                mIsEditGroupChat = false;
            }
        }

        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // Four cells share the display width after a fixed margin. If dp_px(34) returns 102 and
        // dp_px(20) returns 60 on a 1080 px wide display, the width is (1080 - 102) / 4 = 244
        // (integer division of 978) and the height 244 + 60 = 304.
        mBizcardWidth = (d.getWidth() - DensityUtils.dp_px(34)) / 4;
        mBizcardHeight = mBizcardWidth + DensityUtils.dp_px(20);

        // Read before initView because the member lookups in initCreateView and initEditView are
        // made on behalf of this user.
        mUserId = EasiioProviderHelper
                .getCurrentUserId(CreateNewGroupChatActivity.this);

        // buildLayout must run first: initView and initEditView write into mTitleView,
        // mConferenceNameEdit, mButtonStart and mGroupPhotoGridView, which buildLayout looks up.
        buildLayout();

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with StatService.onPause in onPause so each visit to this screen is reported as a
        // start and an end.
        StatService.onResume(this);

        // Re-read on every resume, so lookups made after returning from another screen use the
        // current value.
        mUserId = EasiioProviderHelper
                .getCurrentUserId(CreateNewGroupChatActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();

        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConferenceContactPhotoAdapter != null) {
            mConferenceContactPhotoAdapter.onDestroy();
            mConferenceContactPhotoAdapter = null;
        }

        if (mPhotoBitmap != null) {
            mPhotoBitmap.recycle();
            mPhotoBitmap = null;
        }

        leakCleanUpRootView();
    }

    private void buildLayout() {
        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        // The default name fills the somebody_s_group_chat format string with the user's display
        // name, and is empty when there is no user info or no name. In edit mode initEditView
        // later overwrites it with the stored conference name.
        userInfo = UserInfoDAO.getUserInfo(CreateNewGroupChatActivity.this);
        mConferenceNameEdit = (EditText) findViewById(R.id.group_name_edit);
        mConferenceNameEdit
                .setText(userInfo != null
                        && !TextUtils.isEmpty(userInfo.user_display_name) ? getString(
                        R.string.somebody_s_group_chat,
                        userInfo.user_display_name) : "");

        mGroupPhotoGridView = (GroupPhotoGridView) findViewById(R.id.group_grid_view);
        mGroupPhotoGridView.setOnItemClickListener(mOnOtherPhotoItemClickListener);

        View scrollView = findViewById(R.id.create_group_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSoftInputFromWindow();
                }
                // Returning false leaves the touch to the scroll view, so tapping the scroll area
                // hides the keyboard without blocking scrolling.
                return false;
            }
        });

        mButtonCancel = (Button) findViewById(R.id.button_create_group_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });

        mButtonStart = (Button) findViewById(R.id.button_create_new_group_chat_start);
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked trimmed, so a name made only of spaces is rejected, but the
                // create and save paths later read the untrimmed text.
                if (mConferenceNameEdit.getText().toString().trim().length() < 1) {
                    DialogUtils.showEasiioAlertDialog(
                            CreateNewGroupChatActivity.this,
                            R.string.invalid_name,
                            R.string.empty_group_chat_name_msg);
                    return;
                }

                // At least one member besides the host is required. The host is never in this
                // list; the create path only adds it when posting.
                if (mConferenceMemberList == null
                        || mConferenceMemberList.size() <= 0) {
                    DialogUtils
                            .showEasiioAlertDialog(
                                    CreateNewGroupChatActivity.this,
                                    R.string.invalid_group_chat_members_title,
                                    R.string.invalid_group_chat_members_msg);
                    return;
                }

                // With a null mConferenceBean, saveEditConference sends nothing; it opens and
                // closes its progress dialog and the screen stays open.
                if (mIsEditGroupChat) {
                    saveEditConference();
                } else {
                    startToCreateNewGroupChat();
                }
            }
        });

        mTitleView = (TextView) findViewById(R.id.title_view);
    }

    private void initView() {
        mConferenceMemberList = new ArrayList<ConferenceMember>();
        mOldConferenceMemberList = new ArrayList<ConferenceMember>();
        // In create mode without a company group id the list stays empty until the selector
        // returns.
        if (mIsEditGroupChat) {
            initEditView();
        } else {
            if (!TextUtils.isEmpty(mCreateGroupId)) {
                initCreateView();
            }
        }

        // The adapter is built after the lists are filled, over the same list object, and starts
        // out of remove mode.
        mConferenceContactPhotoAdapter = new ConferenceContactPhotoAdapter(
                CreateNewGroupChatActivity.this, mConferenceMemberList,
                mBizcardWidth, mBizcardHeight, true);
        mConferenceContactPhotoAdapter.setInEdit(false);
        mGroupPhotoGridView.setAdapter(mConferenceContactPhotoAdapter);
    }

    /**
     * Any failure is swallowed, including a group id that is not a valid long. The member list
     * then keeps whatever was added before the failure, possibly nothing.
     */
    private void initCreateView() {
        try {
            List<Long> contactIdList = CompanyDAO
                    .getCompanyGroupMemberListById(
                            CreateNewGroupChatActivity.this, mUserId,
                            Long.parseLong(mCreateGroupId));
            if (contactIdList != null && contactIdList.size() > 0) {
                for (int i = 0; i < contactIdList.size(); i++) {
                    long contactId = contactIdList.get(i);
                    ConferenceMember cm = new ConferenceMember();
                    // Company members get contact_type 0 and the company contact id; the same
                    // instance goes into both lists.
                    cm.contact_type = 0;
                    cm.contact_id = contactId;
                    mConferenceMemberList.add(cm);
                    mOldConferenceMemberList.add(cm);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each member from getOtherConferenceMemberList is matched to a local contact by its
     * easiio_id. The lookup tries company users first, then friends, then a phone contact bound to
     * that id as a number. The first hit sets contact_type 0, 3 or 1 and the matching contact_id.
     * Every member is added to both lists, matched or not.
     */
    private void initEditView() {
        mTitleView.setText(R.string.title_edit_group_chat);

        mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(
                CreateNewGroupChatActivity.this, mGroupUUID);

        try {
            if (mConferenceBean != null) {
                List<ConferenceMember> ml = ConferenceDAO
                        .getOtherConferenceMemberList(
                                CreateNewGroupChatActivity.this,
                                mConferenceBean);
                if (ml != null && ml.size() > 0) {
                    for (int i = 0; i < ml.size(); i++) {
                        ConferenceMember cm = ml.get(i);
                        CompanyUser cu = CompanyDAO
                                .getCompanyUserByEasiioId(
                                        CreateNewGroupChatActivity.this,
                                        mUserId, cm.easiio_id);
                        if (cu != null) {
                            cm.contact_type = 0;
                            cm.contact_id = cu.contact_id;
                            mConferenceMemberList.add(cm);
                            mOldConferenceMemberList.add(cm);
                        } else {
                            EasiioFriendBean ef = EasiioFriendsDAO
                                    .getEasiioFriendsByEasiioId(
                                            CreateNewGroupChatActivity.this,
                                            mUserId, cm.easiio_id);
                            if (ef != null) {
                                cm.contact_type = 3;
                                cm.contact_id = ef.id;
                                mConferenceMemberList.add(cm);
                                mOldConferenceMemberList.add(cm);
                            } else {
                                ContactBinding cb = ContactsUtils
                                        .bindContactByNumber(
                                                CreateNewGroupChatActivity.this,
                                                cm.easiio_id);

                                if (cb != null && cb.hasContact) {
                                    cm.contact_type = 1;
                                    cm.contact_id = cb.phoneId;
                                    mConferenceMemberList.add(cm);
                                    mOldConferenceMemberList.add(cm);
                                } else {
                                    // With no match at all the member is still kept as type 1 with
                                    // contact_id -1. It stays in the grid, and saveEditConference
                                    // recognizes it by that pair.
                                    cm.contact_type = 1;
                                    cm.contact_id = -1;
                                    mConferenceMemberList.add(cm);
                                    mOldConferenceMemberList.add(cm);
                                }
                            }
                        }
                    }
                }

                // The name and the Save label are set only when the conference was found. With a
                // null bean the screen keeps its create-mode texts while mIsEditGroupChat stays
                // true. Any exception is swallowed, leaving the lists as far as they were filled.
                mConferenceNameEdit.setText(mConferenceBean.conf_name);

                mButtonStart.setText(R.string.save);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The selection replaces the whole member list instead of being merged into it, so the grid
     * shows exactly what the selector returned, in its order. A result with no list, or an empty
     * one, leaves the grid with no members.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OF_CHOOSE_CONTACT) {
            if (resultCode == ConferenceContactSelectorActivity.RESULT_CODE_SELECT_CONTACT) {
                if (data != null) {
                    try {

                        // Clearing the previous list does not affect mOldConferenceMemberList,
                        // which is a separate ArrayList holding its own references.
                        if (mConferenceMemberList != null) {
                            mConferenceMemberList.clear();
                            mConferenceMemberList = null;
                        }

                        mConferenceMemberList = new ArrayList<ConferenceMember>();

                        ArrayList<ConferenceMember> al = data
                                .getParcelableArrayListExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST");
                        if (al != null && al.size() > 0) {
                            Iterator<ConferenceMember> it = al.iterator();
                            while (it.hasNext()) {
                                ConferenceMember cm = it.next();
                                mConferenceMemberList.add(cm);
                            }
                        }

                        // A new adapter is needed because the old one was built over the list
                        // object that was just discarded.
                        mConferenceContactPhotoAdapter = new ConferenceContactPhotoAdapter(
                                CreateNewGroupChatActivity.this,
                                mConferenceMemberList, mBizcardWidth,
                                mBizcardHeight, true);
                        mConferenceContactPhotoAdapter.setInEdit(false);
                        mGroupPhotoGridView
                                .setAdapter(mConferenceContactPhotoAdapter);
                        mConferenceContactPhotoAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        MarketLog
                                .e(TAG,
                                        "onActivityResult REQUEST_CODE_OF_CHOOSE_CONTACT failed : "
                                                + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Positions are read relative to the adapter count: the second-to-last cell leaves remove mode
     * or opens the selector, the last cell enters remove mode, and any other position is a member
     * index. With an adapter count of 5, position 3 is the add cell, 4 the remove cell, and 0 to 2
     * are members.
     */
    private AdapterView.OnItemClickListener mOnOtherPhotoItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                if (mConferenceContactPhotoAdapter != null) {
                    if (position == mConferenceContactPhotoAdapter.getCount() - 2) {
                        if (mIsGroupPhotoRemove) {
                            mIsGroupPhotoRemove = false;
                            mConferenceContactPhotoAdapter.setInEdit(false);
                            hideRemoveViewInGroupPhotoView();
                        } else {
                            startToSelectContacts();
                        }
                    } else if (position == mConferenceContactPhotoAdapter
                            .getCount() - 1) {
                        // Tapping the remove cell while already in remove mode does nothing;
                        // remove mode is left through the add cell or the back key.
                        if (!mIsGroupPhotoRemove) {
                            mIsGroupPhotoRemove = true;
                            mConferenceContactPhotoAdapter.setInEdit(true);
                            showRemoveViewInGroupPhotoView();
                        }
                    } else {
                        if (mIsGroupPhotoRemove && mConferenceMemberList != null) {
                            // remove(int) deletes by index, so the position must match the list
                            // order the adapter shows. Taps on members outside remove mode are
                            // ignored.
                            mConferenceMemberList.remove(position);

                            // Reads the adapter count after the removal to detect that no member
                            // cells are left.
                            updateRemoveButton();
                            mConferenceContactPhotoAdapter
                                    .notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hides the keyboard only when some view has focus, because the window token comes from the
     * focused view.
     */
    private void hideSoftInputFromWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens the contact selector for a result. The current members are passed under the same extra
     * key that onActivityResult reads the selection back from, and the extra is left out when the
     * list is empty.
     */
    private void startToSelectContacts() {
        Intent i = new Intent(CreateNewGroupChatActivity.this,
                ConferenceContactSelectorActivity.class);
        i.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TITLE",
                R.string.select_contact_add_members);
        i.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE",
                2);

        if (mConferenceMemberList != null && mConferenceMemberList.size() > 0) {
            i.putExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST",
                    mConferenceMemberList);
        }

        startActivityForResult(i, REQUEST_CODE_OF_CHOOSE_CONTACT);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
    }

    /**
     * When at most the two trailing cells remain, remove mode is forced off: the add cell gets its
     * add image back and the remove cell is hidden.
     */
    private void updateRemoveButton() {
        if (mGroupPhotoGridView != null
                && mConferenceContactPhotoAdapter != null) {
            int count = mConferenceContactPhotoAdapter.getCount();
            if (count <= 2) {
                mIsGroupPhotoRemove = false;
                // Assumes the grid's child at count-2 and count-1 are the add and remove cells,
                // which holds only while child positions match adapter positions.
                GroupPhotoView addView = (GroupPhotoView) mGroupPhotoGridView
                        .getChildAt(count - 2).findViewById(
                                R.id.group_photo_view);
                GroupPhotoView removeView = (GroupPhotoView) mGroupPhotoGridView
                        .getChildAt(count - 1).findViewById(
                                R.id.group_photo_view);
                addView.setImageView(R.drawable.bg_add_new_card);
                removeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Puts each cell into remove mode: member cells show their remove icon, the add cell shows the
     * enter image (tapping it leaves remove mode), and the remove cell is hidden.
     * hideRemoveViewInGroupPhotoView reverses each of these steps.
     */
    private void showRemoveViewInGroupPhotoView() {
        if (mGroupPhotoGridView == null
                || mConferenceContactPhotoAdapter == null) {
            return;
        }

        int count = mConferenceContactPhotoAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = mGroupPhotoGridView.getChildAt(i);
            GroupPhotoView groupPhotoView = (GroupPhotoView) view
                    .findViewById(R.id.group_photo_view);
            if (i == count - 2) {
                groupPhotoView.setImageView(R.drawable.bg_enter_new_card);
            } else if (i == count - 1) {
                groupPhotoView.setVisibility(View.INVISIBLE);
            } else {
                groupPhotoView
                        .setRemoveIconVisible(View.VISIBLE);
            }
        }
    }

    private void hideRemoveViewInGroupPhotoView() {
        if (mGroupPhotoGridView == null
                || mConferenceContactPhotoAdapter == null) {
            return;
        }

        int count = mConferenceContactPhotoAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = mGroupPhotoGridView.getChildAt(i);
            GroupPhotoView groupPhotoView = (GroupPhotoView) view
                    .findViewById(R.id.group_photo_view);
            if (i == count - 2) {
                groupPhotoView.setImageView(R.drawable.bg_add_new_card);
            } else if (i == count - 1) {
                // The remove cell was made invisible when remove mode began, so its visibility is
                // restored along with its image.
                groupPhotoView.setVisibility(View.VISIBLE);
                groupPhotoView.setImageView(R.drawable.bg_remove_card);
            } else {

                groupPhotoView
                        .setRemoveIconVisible(View.GONE);
            }
        }
    }

    /**
     * Confirming finishes the activity without saving anything; no listener is given for the other
     * button, so the user stays on the screen.
     */
    private void showCancelDialog() {
        DialogUtils
                .showEasiioAlertDialog(
                        CreateNewGroupChatActivity.this,
                        mIsEditGroupChat ? R.string.cancel_edit_group_chat_title
                                : R.string.cancel_create_group_chat_title,
                        mIsEditGroupChat ? R.string.cancel_edit_group_chat_message
                                : R.string.cancel_create_group_chat_message,
                        new DialogUtils.OnClickConfirmButtonListener() {
                            @Override
                            public void onClick() {
                                CreateNewGroupChatActivity.this.finish();
                            }
                        }, null);
    }

    public void finish() {
        super.finish();
    }

    /**
     * The back key first leaves remove mode if it is active, and asks to discard only when not
     * removing. handled stays false on this path; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (mIsGroupPhotoRemove && mConferenceContactPhotoAdapter != null) {
                mIsGroupPhotoRemove = false;
                mConferenceContactPhotoAdapter.setInEdit(false);
                hideRemoveViewInGroupPhotoView();
            } else {
                showCancelDialog();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * First of three chained steps: show a cancelable progress dialog, request a provision, then
     * hand the response to startToCreateNewGroupChat2.
     */
    private void startToCreateNewGroupChat() {
        // Reset so that a cancel from an earlier attempt does not block this one.
        mIsCancelDialog = false;

        mProcessDialog = DialogUtils.showProgressDialog(
                CreateNewGroupChatActivity.this, R.string.loading_dot, true,
                new OnProgressDialogCancelListener() {
                    @Override
                    public void onProgressDialogCancel() {
                        mIsCancelDialog = true;
                    }
                });

        ConferenceNewAPI.getConferenceProvision(CreateNewGroupChatActivity.this,
                new ConferenceNewAPI.OnConferenceGetProvisionListener() {
                    @Override
                    public void onConferenceGetProvisionResponse(String resp) {
                        startToCreateNewGroupChat2(resp);
                    }
                });
    }

    /**
     * Set when the user cancels the create progress dialog. Both create callbacks check it first
     * and drop their response, so nothing more happens after a cancel that comes before them.
     */
    private boolean mIsCancelDialog = false;

    /**
     * Validates the provision JSON. It must contain a conference object with non-empty
     * dialin_number, host_access and guest_access; name may be missing and then stays empty. Every
     * failure dismisses the progress dialog and shows the same create-failed alert.
     */
    public void startToCreateNewGroupChat2(String resp) {
        if (mIsCancelDialog) {
            return;
        }

        if (TextUtils.isEmpty(resp)) {
            if (mProcessDialog != null) {
                mProcessDialog.dismiss();
            }

            DialogUtils
                    .showEasiioAlertDialog(
                            CreateNewGroupChatActivity.this,
                            R.string.create_new_group_chat_failed_title,
                            R.string.create_new_group_chat_failed_msg);
            return;
        }

        // Read untrimmed, so leading and trailing spaces stay in conf_name.
        String conf_name = mConferenceNameEdit.getEditableText().toString();

        try {
            mConferenceBean = new ConferenceBean();
            JSONObject jo = new JSONObject(resp);
            JSONObject conf_jo = null;
            if (jo.has("conference")) {
                conf_jo = jo.getJSONObject("conference");
            }

            if (conf_jo == null) {
                MarketLog
                        .e(TAG,
                                "onConferenceGetProvisionResponse failed conference json is null.");
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                DialogUtils
                        .showEasiioAlertDialog(
                                CreateNewGroupChatActivity.this,
                                R.string.create_new_group_chat_failed_title,
                                R.string.create_new_group_chat_failed_msg);
                return;
            }

            String conf_server_name = "";
            String conf_dialin = "";
            String conf_host = "";
            String conf_guest = "";

            if (conf_jo.has("name")) {
                conf_server_name = conf_jo.getString("name");
            }

            if (conf_jo.has("dialin_number")) {
                conf_dialin = conf_jo.getString("dialin_number");
            }

            if (conf_jo.has("host_access")) {
                conf_host = conf_jo.getString("host_access");
            }

            if (conf_jo.has("guest_access")) {
                conf_guest = conf_jo.getString("guest_access");
            }

            if (TextUtils.isEmpty(conf_dialin) || TextUtils.isEmpty(conf_host)
                    || TextUtils.isEmpty(conf_guest)) {
                MarketLog
                        .e(TAG,
                                "onConferenceGetProvisionResponse dialin or host or guest access is null.");

                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }

                DialogUtils
                        .showEasiioAlertDialog(
                                CreateNewGroupChatActivity.this,
                                R.string.create_new_group_chat_failed_title,
                                R.string.create_new_group_chat_failed_msg);
                return;
            }

            // The host id is the current user id as a decimal string.
            mConferenceBean.host_user_id = String.valueOf(mUserId);
            mConferenceBean.dialin_number = conf_dialin;
            mConferenceBean.conf_name = conf_name;
            // conf_id is nine random decimal digits joined as a string, so leading zeros are kept;
            // draws of 0, 4, 7, 1, 9, 3, 8, 2, 5 give "047193825".
            String conf_id = "";
            Random r = new SecureRandom();
            for (int i = 0; i < 9; i++) {
                conf_id = conf_id + String.valueOf(r.nextInt(10));
            }
            mConferenceBean.conf_id = conf_id;
            mConferenceBean.server_conf_name = conf_server_name;
            mConferenceBean.host_access = conf_host;
            mConferenceBean.guest_access = conf_guest;
            // group_uuid is 16 random lowercase letters and password is 8. The group_uuid then
            // keys the local member list, the member post and the chat screen.
            mConferenceBean.group_uuid = getRadomString(16);
            mConferenceBean.type = "one_time";
            mConferenceBean.password = getRadomString(8);
            mConferenceBean.recurring = 0;
            mConferenceBean.is_group_chat = true;

            // The bean goes to the server as built. Its response is handled by
            // onConferenceCreateNewConferenceResponse, which keeps using mConferenceBean rather
            // than anything parsed from the reply.
            ConferenceNewAPI.createNewConference(
                    CreateNewGroupChatActivity.this, mConferenceBean,
                    new ConferenceNewAPI.OnCreateNewConferenceListener() {
                        @Override
                        public void onCreateNewConferenceResponse(String resp) {
                            onConferenceCreateNewConferenceResponse(resp);
                        }
                    });
        } catch (Exception e) {
            MarketLog
                    .e(TAG,
                            "onConferenceGetProvisionResponse failed, e : "
                                    + e.toString());
            if (mProcessDialog != null) {
                mProcessDialog.dismiss();
            }
            DialogUtils
                    .showEasiioAlertDialog(
                            CreateNewGroupChatActivity.this,
                            R.string.create_new_group_chat_failed_title,
                            R.string.create_new_group_chat_failed_msg);
        }
    }

    /**
     * Runs after the conference is created. The conference is stored through ConferenceDAO and
     * MessagesDAO, then each selected member is resolved again from contact_type and contact_id
     * into a fresh ConferenceMember carrying display name and easiio_id.
     */
    private void onConferenceCreateNewConferenceResponse(String resp) {
        if (mIsCancelDialog) {
            return;
        }

        // Any non-empty response counts as success; its content is not parsed.
        if (TextUtils.isEmpty(resp) || mConferenceBean == null) {
            if (mProcessDialog != null) {
                mProcessDialog.dismiss();
            }

            DialogUtils
                    .showEasiioAlertDialog(
                            CreateNewGroupChatActivity.this,
                            R.string.create_new_group_chat_failed_title,
                            R.string.create_new_group_chat_failed_msg);
            return;
        }

        if (mConferenceMemberList == null) {
            mConferenceMemberList = new ArrayList<ConferenceMember>();
        }

        // Both local saves happen before members are resolved, so the stored conference exists
        // even if the member post fails.
        ConferenceDAO.saveConference(CreateNewGroupChatActivity.this,
                mConferenceBean);
        
        MessagesDAO.saveConference(CreateNewGroupChatActivity.this, mConferenceBean);
        // Build the host member, added to the posted member list below.
        CompanyUser hostUser = CompanyDAO.getCompanyUserByEasiioId(
                CreateNewGroupChatActivity.this, mUserId,
                String.valueOf(mUserId));
        // When the user is not among the company users, the host carries only the user id as
        // easiio_id and no display name.
        ConferenceMember hostMember = new ConferenceMember();
        if (hostUser != null) {
            hostMember.display_name = hostUser.display_name;
            hostMember.easiio_id = hostUser.contact_easiio_id;
        } else {
            hostMember.easiio_id = String.valueOf(mUserId);
        }

        mPostConferenceMemberList = new ArrayList<ConferenceMember>();

        // Add other members.
        Iterator<ConferenceMember> it = mConferenceMemberList.iterator();
        while (it.hasNext()) {
            ConferenceMember cm = it.next();
            ConferenceMember cm2 = new ConferenceMember();

            // Members whose contact can no longer be found are skipped. Company contacts are
            // looked up by contact id as a string, friends by numeric id, and every other type as
            // a phone contact whose user_id fills both easiio_id and phone_number.
            if (cm.contact_type == 0) {
                CompanyUser cu = CompanyDAO.getCompanyUserByContactId(
                        CreateNewGroupChatActivity.this, mUserId,
                        String.valueOf(cm.contact_id));
                if (cu == null) {
                    continue;
                }

                cm2.display_name = cu.display_name;
                cm2.easiio_id = String.valueOf(cu.contact_easiio_id);
            } else if (cm.contact_type == 3) {
                EasiioFriendBean cu = EasiioFriendsDAO.getEasiioFriendsById(
                        CreateNewGroupChatActivity.this, mUserId,
                        cm.contact_id);

                if (cu == null) {
                    continue;
                }

                cm2.display_name = cu.display_name;
                cm2.easiio_id = cu.easiio_id;
            } else {
                ContactShowInfo csi = ContactsUtils.getContactByPhoneId(
                        CreateNewGroupChatActivity.this, cm.contact_id);
                if (csi == null) {
                    continue;
                }

                cm2.display_name = csi.display_name;
                cm2.easiio_id = csi.user_id;
                cm2.phone_number = csi.user_id;
            }

            mPostConferenceMemberList.add(cm2);
        }

        // The host is appended after all other members, so it is always the last entry saved and
        // posted.
        if (hostMember != null) {
            mPostConferenceMemberList.add(hostMember);
        }

        // Save to DB.
        ConferenceDAO.saveConferenceMemberList(
                CreateNewGroupChatActivity.this, mConferenceBean.group_uuid,
                mPostConferenceMemberList);

        // The list is saved locally before it is posted, so the local copy exists whatever the
        // server answers.
        ConferenceNewAPI.addConferenceMembers(CreateNewGroupChatActivity.this,
                mConferenceBean.group_uuid, mPostConferenceMemberList,
                new IResponseListener() {
                    @Override
                    public void onResponseResult(boolean success, int code,
                            String msg) {
                        // The result is not checked: success or not, the dialog closes, the chat
                        // screen opens for the new group UUID and this screen finishes.
                        if (mProcessDialog != null) {
                            mProcessDialog.dismiss();
                        }

                        Intent i = new Intent(
                                CreateNewGroupChatActivity.this,
                                GroupChatActivity.class);
                        i.setAction("com.belbefen.android.action.ACTION_CREATE_GROUP_CHAT");
                        i.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                mConferenceBean.group_uuid);
                        startActivity(i);

                        CreateNewGroupChatActivity.this.finish();
                    }
                });
    }

    /**
     * Builds a string of the requested length from the 26 lowercase letters, each picked
     * independently with SecureRandom; a length of 8 gives 8 letters and a length of 0 an empty
     * string.
     */
    private String getRadomString(int i) {
        String chains = "abcdefghijklmnopqrstuvwxyz";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < i; j++) {
            int number = random.nextInt(chains.length());
            sb.append(chains.charAt(number));
        }

        return sb.toString();
    }

    /**
     * Saves edits in three requests: updateConference with the new name, whose result is ignored
     * and not awaited, then deleteConferenceMembers for mOldConferenceMemberList, and
     * addConferenceMembers for the rebuilt list only when the delete succeeds. The progress dialog
     * is created with false where the create path passes true, and its cancel listener does
     * nothing.
     */
    private void saveEditConference() {
        mProcessDialog = DialogUtils.showProgressDialog(
                CreateNewGroupChatActivity.this, R.string.loading_dot, false,
                new OnProgressDialogCancelListener() {
                    @Override
                    public void onProgressDialogCancel() {

                    }
                });

        if (mConferenceBean != null) {
            // Update the conference name.
            mConferenceBean.conf_name = mConferenceNameEdit.getEditableText()
                    .toString();

            ConferenceNewAPI.updateConference(
                    CreateNewGroupChatActivity.this, mConferenceBean,
                    new ConferenceNewAPI.OnUpdateConferenceListener() {
                        @Override
                        public void onUpdateConferenceResponse(boolean bret) {

                        }
                    });

            // Build the member list to post.
            mPostConferenceMemberList = new ArrayList<ConferenceMember>();

            // Add other members.
            Iterator<ConferenceMember> it = mConferenceMemberList.iterator();
            // Resolution follows the create path except for loaded members with no local match,
            // and the host is not appended here.
            while (it.hasNext()) {
                ConferenceMember cm = it.next();
                ConferenceMember cm2 = new ConferenceMember();
                // In the edit path, members whose contact can no longer be resolved are skipped
                // rather than posted. A member loaded with no local contact (type 1, id -1) is
                // posted as loaded.
                if (cm.contact_type == 1 && cm.contact_id == -1) {
                    cm2 = cm;
                } else if (cm.contact_type == 0) {
                    CompanyUser cu = CompanyDAO.getCompanyUserByContactId(
                            CreateNewGroupChatActivity.this, mUserId,
                            String.valueOf(cm.contact_id));
                    if (cu == null) {
                        continue;
                    }

                    cm2.display_name = cu.display_name;
                    cm2.easiio_id = String.valueOf(cu.contact_easiio_id);
                } else if (cm.contact_type == 3) {
                    EasiioFriendBean cu = EasiioFriendsDAO.getEasiioFriendsById(
                            CreateNewGroupChatActivity.this, mUserId,
                            cm.contact_id);

                    if (cu == null) {
                        continue;
                    }

                    cm2.display_name = cu.display_name;
                    cm2.easiio_id = cu.easiio_id;
                } else if (cm.contact_type == 1) {
                    ContactShowInfo csi = ContactsUtils.getContactByPhoneId(
                            CreateNewGroupChatActivity.this, cm.contact_id);
                    
                    if (csi == null) {
                        continue;
                    }

                    cm2.display_name = csi.display_name;
                    cm2.easiio_id = csi.user_id;
                    cm2.phone_number = csi.user_id;
                }

                // Members that fell through every branch are still added, even though their cm2
                // was not filled.
                mPostConferenceMemberList.add(cm2);
            }

            // 1. Delete all old members.
            ConferenceNewAPI.deleteConferenceMembers(CreateNewGroupChatActivity.this, mGroupUUID, 
                    mOldConferenceMemberList, new IResponseListener() {

                        // Only a successful delete leads to the add request; a failed delete stops
                        // here with the failure alert.
                        @Override
                        public void onResponseResult(boolean success, int code, String msg) {
                            if (success) {
                                // 2. Add the new member list.
                                ConferenceNewAPI.addConferenceMembers(
                                        CreateNewGroupChatActivity.this,
                                        mGroupUUID, mPostConferenceMemberList,
                                        new IResponseListener() {
                                            @Override
                                            public void onResponseResult(
                                                    boolean success, int code,
                                                    String msg) {
                                                // Dismissing is wrapped so that an exception from it
                                                // cannot stop the result handling below.
                                                try {
                                                    if (mProcessDialog != null) {
                                                        mProcessDialog.dismiss();
                                                    }
                                                } catch (Exception e) {

                                                }
                                                // Unlike the create path, the chat opens only when
                                                // the add succeeded; on failure the user stays on
                                                // this screen and can try again.
                                                if (success) {
                                                    Intent i = new Intent(
                                                            CreateNewGroupChatActivity.this,
                                                            GroupChatActivity.class);
                                                    i.setAction("com.belbefen.android.action.ACTION_CREATE_GROUP_CHAT");
                                                    i.putExtra(
                                                            "com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                                            mGroupUUID);
                                                    startActivity(i);

                                                    CreateNewGroupChatActivity.this
                                                            .finish();
                                                } else {
                                                    DialogUtils
                                                            .showEasiioAlertDialog(
                                                                    CreateNewGroupChatActivity.this,
                                                                    R.string.create_new_group_chat_failed_title,
                                                                    R.string.create_new_group_chat_failed_msg);
                                                }
                                            }
                                        });
                            } else {
                                try {
                                    if (mProcessDialog != null) {
                                        mProcessDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }

                                DialogUtils.showEasiioAlertDialog(
                                        CreateNewGroupChatActivity.this,
                                        R.string.create_new_group_chat_failed_title,
                                        R.string.create_new_group_chat_failed_msg);
                            }
                        }
                    });
        } else {
            // With no loaded conference nothing is sent, and the dialog shown above is simply
            // closed.
            mProcessDialog.dismiss();
        }
    }

    /**
     * True while the grid is in remove mode. The add and remove cells and the back key toggle it,
     * and updateRemoveButton forces it off when no members remain.
     */
    private boolean mIsGroupPhotoRemove;
}
