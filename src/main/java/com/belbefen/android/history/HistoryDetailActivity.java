/*
 * Shows the call and message history with one contact and lets the user call, video call, message
 * or manage that contact. onCreate reads the contact from the intent and picks one of two sources
 * for the list: the app's own history table when the is-app-contact extra is true or absent, or
 * the device call log otherwise. That choice fixes which adapter is attached. onResume reloads
 * mHistory, rebuilds the popup menu, refreshes the header and the list, and may disable the
 * message and video buttons. Header photos are fetched on worker threads and delivered to mHandler
 * as message 1002, and clearing history from the popup deletes from the matching source and
 * finishes the activity.
 */
package com.belbefen.android.history;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.ringout.CallLogUtils;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.ringout.RingOutHistoryBean;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.List;

public class HistoryDetailActivity extends EasiioActivity {
    private static final String TAG = "[EASIIO] HistoryDetailActivity";

    /**
     * Current user id from the provider, read in onCreate and again on every resume; every DAO
     * lookup here is scoped by it.
     */
    private long mUserId;
    /**
     * Assigned only in the last fallback branch of refreshContactInfo, so it stays null when the
     * partner resolves to a company user or a friend; callers treat null as no device contact.
     */
    private ContactBinding mContactBinding;
    private RingOutAgent mRingOutAgent;
    private NewMessageAgent mNewMessageAgent;
    private HistoryListAdapter mHistoryAdapter;
    private CallLogListAdapter mCallLogAdapter;
    /**
     * Replaced on every resume; in call-log mode it is built locally and never read from the
     * history table.
     */
    private HistoryBean mHistory;
    /**
     * May be rewritten to the formatted number in onCreate, so onResume and CallLogListAdapter
     * query with whichever form matched.
     */
    private String mPartnerContact;
    private boolean isEasiioContact;
    private TextView mNameView;
    private TextView mContactView;
    private ImageView mPhotoView;
    private ListView mHistoryListView;
    private LinearLayout mBottomLayout;
    private Button mSendMessageButton;
    private Button mCallButton;
    private Button mVideoButton;
    private ImageButton mBackButton;
    private ImageButton mMenuButton;

    /**
     * Rebuilt on each resume and again inside refreshContactInfo; the menu button does nothing
     * while it is null.
     */
    private PopupWindow mPopupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPartnerContact = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_HISTORY_CONTACT");
        // finish() does not stop onCreate, so the return is what keeps the rest of setup from
        // running with no contact.
        if (TextUtils.isEmpty(mPartnerContact)) {
            MarketLog.e(TAG, "onCreate, contact is null, finish.");
            finish();
            return;
        }
        isEasiioContact = getIntent().getBooleanExtra("com.belbefen.android.extra.EXTRA_IS_EASIIO_CONTACT", true);
        if (isEasiioContact) {
            // Looks up by the raw extra first; only if that finds nothing is the number formatted
            // and tried once more, and the formatted form is kept for later lookups.
            mHistory = HistoryUtils.getHistoryByContact(this, mPartnerContact);
            if (mHistory == null) {
                mPartnerContact = NumberHelper.formatPhoneNumber(mPartnerContact);
                mHistory = HistoryUtils.getHistoryByContact(this, mPartnerContact);
                if (mHistory == null) {
                    MarketLog.e(TAG, "onCreate, failed mHistory is null.");
                    finish();
                    return;
                }
            }
        } else {
            // Call-log mode needs no stored history row: the display name comes from the device
            // contact, or falls back to the number itself.
            ContactShowInfo csi = ContactsUtils.getContactByPhone(this, mPartnerContact);
            if (csi != null) {
                mHistory = new HistoryBean();
                mHistory.partner_contact = mPartnerContact;
                mHistory.partner_name = csi.display_name;
            } else {
                mHistory = new HistoryBean();
                mHistory.partner_contact = mPartnerContact;
                mHistory.partner_name = mPartnerContact;
            }
        }
        // The layout must be inflated before buildLayout, because buildLayout resolves every view
        // with findViewById.
        setContentView(R.layout.history_info_layout);
        
        mRingOutAgent = new RingOutAgent(this);
        mNewMessageAgent = new NewMessageAgent(this);
        // Must be set before buildLayout, which compares it with the partner contact to decide
        // whether to hide the bottom bar.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
        buildLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // The missed-call notification is cleared whenever this screen comes to the front, on the
        // assumption that the history it refers to is now in view.
        MessagesNotification.cancelMissedCallNotification(this);
        if (isEasiioContact) {
            // Unlike onCreate there is no formatting retry; it relies on mPartnerContact already
            // holding the key that matched in onCreate.
            mHistory = HistoryUtils.getHistoryByContact(this, mPartnerContact);
            if (mHistory == null) {
                MarketLog.e(TAG, "onResume, failed mHistory is null.");
                finish();
                return;
            }
        } else {
            ContactShowInfo csi = ContactsUtils.getContactByPhone(this, mPartnerContact);
            if (csi != null) {
                mHistory = new HistoryBean();
                mHistory.partner_contact = mPartnerContact;
                mHistory.partner_name = csi.display_name;
            } else {
                mHistory = new HistoryBean();
                mHistory.partner_contact = mPartnerContact;
                mHistory.partner_name = mPartnerContact;
            }
        }
        mUserId = EasiioProviderHelper.getCurrentUserId(this);

        if (mPopupWindow != null) {
            mPopupWindow = null;
        }
        // The popup is built first and refreshContactInfo rebuilds it in the device-contact
        // branch, so the popup sees mContactBinding once it has been set.
        initPopupWindow();
        refreshContactInfo();
        refreshCursor();
        
        // A partner that is a phone number rather than a user id can only be messaged or video
        // called through a company user whose contact_easiio_id is a non-empty user id; without
        // one, both buttons are disabled.
        if (!UserInfoUtils.isUserId(mHistory.partner_contact)) {
            CompanyUser user = CompanyDAO.getCompanyUserByContactNumber(this, mUserId, mHistory.partner_contact);
            if (user == null || TextUtils.isEmpty(user.contact_easiio_id) 
                    || !UserInfoUtils.isUserId(user.contact_easiio_id)) {
                mSendMessageButton.setEnabled(false);
                mVideoButton.setEnabled(false);
            }
        }
    }

    private void buildLayout() {
        mBackButton = (ImageButton) this.findViewById(R.id.button_back);
        mNameView = (TextView) this.findViewById(R.id.name_view);
        mContactView = (TextView) this.findViewById(R.id.contact_view);
        mPhotoView = (ImageView) this.findViewById(R.id.photo_view);
        mMenuButton = (ImageButton) this.findViewById(R.id.button_little_edit);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        mCallButton = (Button) findViewById(R.id.button_history_detail_call_contact);
        mSendMessageButton = (Button) findViewById(R.id.button_history_detail_send_message);
        mVideoButton = (Button) findViewById(R.id.button_history_detail_video_contact);
        mHistoryListView = (ListView) findViewById(R.id.history_listview);
        
        // Hides the call and message bar when the partner is the user themself, for example
        // mUserId 1234 and contact "1234".
        if (("" + mUserId).equals(mPartnerContact)) {
            mBottomLayout.setVisibility(View.GONE);
        }
        // The adapter type is fixed for the activity's lifetime, and refreshCursor branches on the
        // same flag to refresh the right one.
        if (isEasiioContact) {
            mHistoryAdapter = new HistoryListAdapter(this);
            mHistoryListView.setAdapter(mHistoryAdapter);
        } else {
            mCallLogAdapter = new CallLogListAdapter(this);
            mHistoryListView.setAdapter(mCallLogAdapter);
        }
        onUserActionListener();
    }

    private void onUserActionListener() {
        // Resolves the partner in priority order: company user by user id, then company user by
        // number, then app friend, then a bound device contact; if none match, a tap does nothing.
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(HistoryDetailActivity.this,
                        mUserId, mHistory.partner_contact);
                if (user == null) {
                    user = CompanyDAO.getCompanyUserByContactNumber(HistoryDetailActivity.this,
                            mUserId, mHistory.partner_contact);
                }
                EasiioFriendBean friendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(HistoryDetailActivity.this, 
                        mUserId, mHistory.partner_contact);
                if (user != null) {
                    openContactInfo(user.contact_id, true);
                } else if (friendBean != null){
                    // App friends are opened with kind 3, while openContactInfo passes 1 for
                    // company users and 2 for device contacts.
                    ContactsUtils.startContactInfoActivity(HistoryDetailActivity.this, friendBean.easiio_id, 3);

                } else if (mContactBinding != null && mContactBinding.hasContact) {
                    openContactInfo(mContactBinding.contact_id, false);
                }
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mMenuButton.setOnClickListener(onMenuButtonClickListener);

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketLog.i(TAG, "User click call button.");
                if (mHistory != null && mRingOutAgent != null){
                    // The call button passes 0 as the third argument and the video button passes
                    // 1; otherwise both calls are the same.
                    mRingOutAgent.call(mHistory.partner_contact, mHistory.partner_name, 0);
                }
            }
        });

        mVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketLog.i(TAG, "User click video call button.");
                if (mHistory != null && mRingOutAgent != null){
                    mRingOutAgent.call(mHistory.partner_contact, mHistory.partner_name, 1);
                }
            }
        });

        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketLog.i(TAG, "User click send message button.");
                if (mHistory != null) {
                    // For a number partner, the matching company user's id replaces
                    // partner_contact in mHistory before sending. onResume disables this button
                    // when that lookup yields no usable id, so the lookup is expected to succeed
                    // here. The replaced value stays until the next resume reloads mHistory.
                    if (!UserInfoUtils.isUserId(mHistory.partner_contact)) {
                        CompanyUser user = CompanyDAO.getCompanyUserByContactNumber(HistoryDetailActivity.this,
                                mUserId, mHistory.partner_contact);
                        mHistory.partner_contact = user.contact_easiio_id;
                    }

                    if (mNewMessageAgent != null) {
                        mNewMessageAgent.sendMessage(mHistory.partner_contact);
                    }
                }
            }
        });
    }

    /**
     * Fills the header from the first source that knows the partner: company user by id or number,
     * app friend, FriendsDAO friend, then device contact; with none, the number is shown as
     * unsaved. Photos from the first three sources load asynchronously through mHandler, while a
     * device contact photo is read synchronously.
     */
    private void refreshContactInfo() {
        CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this,
                mUserId, mHistory.partner_contact);
        if (user == null) {
            user = CompanyDAO.getCompanyUserByContactNumber(this, mUserId,
                    mHistory.partner_contact);
        }
        if (user != null) {
            mNameView.setText(TextUtils.isEmpty(user.display_name) ? "" : user.display_name);
            // The subtitle is the cloud-contacts label when the partner is a user id, otherwise
            // the phone number.
            if (UserInfoUtils.isUserId(mHistory.partner_contact)) {
                mContactView.setText(R.string.title_cloud_contacts);
            } else {
                mContactView.setText(mHistory.partner_contact);
            }
            if (!TextUtils.isEmpty(user.head_image)) {
                new Thread(new LoadImageRunnable(mHandler, 1002, user.head_image)).start();
            }
        } else {
            EasiioFriendBean friend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this, mUserId, mHistory.partner_contact);
            if (friend != null) {
                mNameView.setText(friend.display_name);
                mContactView.setText(R.string.title_easiio_friends);
                try{
                    if (!TextUtils.isEmpty(friend.head_image)) {
                        new Thread(new LoadImageRunnable(mHandler, 1002, friend.head_image)).start();
                    } 
                    // The placeholder is set immediately and replaced later if the worker thread
                    // posts a bitmap with message 1002.
                    mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
                } catch (Exception e){
                    MarketLog.e(TAG, "set photo failed : " + e.toString());
                }
            } else {

                FriendBean fb = FriendsDAO.getFriendBeanByEasiioId(this, mUserId, mHistory.partner_contact);
                if (fb != null){
                    mNameView.setText(fb.friend_name);
                    mContactView.setText(R.string.title_unknown_user);
                    try{
                        if (!TextUtils.isEmpty(fb.friend_head_image)) {
                            new Thread(new LoadImageRunnable(mHandler, 1002, fb.friend_head_image)).start();
                        } 
                        mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);
                    } catch (Exception e){
                        MarketLog.e(TAG, "set photo failed : " + e.toString());
                    }
                }else {
                    // This is the only place mContactBinding is assigned, and only when none of
                    // the app's own sources know the partner.
                    mContactBinding = ContactsUtils.bindContactByNumber(this, mHistory.partner_contact);
                    if (mContactBinding != null && mContactBinding.hasContact) {
                        mHistory.partner_name = mContactBinding.displayName;
                        mNameView.setText(mHistory.partner_name);
                        mContactView.setText(mHistory.partner_contact);
                        try{
                            Bitmap bm = ContactsUtils.getContactInfoPhoto(this, mContactBinding.photoId);
                            if (bm != null) {
                                // Rounded so device photos match the rounded head images drawn by
                                // mHandler.
                                bm = BitmapUtils.toRoundBitmap(bm);
                                mPhotoView.setImageBitmap(bm);
                            } else {
                                mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);
                            }
                        } catch (Exception e){
                            MarketLog.e(TAG, "set photo failed : " + e.toString());
                        }
                    } else {
                        mNameView.setText(mHistory.partner_contact);
                        mContactView.setText(R.string.unsaved);
                        mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);
                    }
                    // Rebuilt so the popup's view-versus-create choice reflects the binding just
                    // made.
                    initPopupWindow();
                }
            }
        }
    }

    /**
     * Maps the flag to the contact-info kind: true gives 1 and false gives 2.
     */
    private void openContactInfo(long psersonId, boolean isCompany) {
        ContactsUtils.startContactInfoActivity(this, psersonId, isCompany ? 1 : 2);
    }

    /**
     * In app mode a fresh cursor is queried and handed to the adapter, and changeCursor closes the
     * previous cursor; in call-log mode the adapter re-reads its list.
     */
    private void refreshCursor() {
        long user_id = EasiioProviderHelper.getCurrentUserId(this);
        if (isEasiioContact) {
            Cursor cursor = HistoryDAO.getHistoryCursorInDetail(this, user_id, mHistory.partner_contact);
            mHistoryAdapter.changeCursor(cursor);
        } else {
            mCallLogAdapter.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared again on destroy so the notification does not outlive this screen.
        MessagesNotification.cancelMissedCallNotification(this);

        if (mRingOutAgent != null) {
            mRingOutAgent = null;
        }

        if (mNewMessageAgent != null) {
            mNewMessageAgent = null;
        }

        if (mContactBinding != null) {
            mContactBinding = null;
        }

        if (mHistoryAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the adapter is
            // dropped.
            mHistoryAdapter.changeCursor(null);
            mHistoryAdapter = null;
        }
        if (mCallLogAdapter != null) {
            mCallLogAdapter = null;
        }
        
        leakCleanUpRootView();
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. Only what 1002
     * is handled, with obj expected to be a Bitmap; a null bitmap leaves the placeholder, and any
     * other failure is printed and ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
              // head image loaded by LoadImageRunnable
              case 1002:
                try {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        bitmap = BitmapUtils.toRoundBitmap(bitmap);
                        mPhotoView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    };

    /**
     * Toggles the popup: a tap while it is showing dismisses it, and otherwise it opens anchored
     * below the menu button.
     */
    private View.OnClickListener onMenuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MarketLog.d(TAG, "User click menu history button.");
            if (mPopupWindow != null) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    mPopupWindow.showAsDropDown(v);
                }
            }
        }
    };

    /**
     * Inflates a new popup on each call. When the partner resolves to no company user, no app
     * friend and no bound device contact, the menu offers create and add-to-contact; otherwise it
     * offers view. Clear-all is offered in both cases. Listeners capture the lookups made now, so
     * later changes need another call to this method.
     */
    private void initPopupWindow() {
        View pv = LayoutInflater.from(this).inflate(R.layout.popup_of_history_info, null);
        View popupView = (View) pv.findViewById(R.id.button_popup_view);
        View popupNew = (View) pv.findViewById(R.id.button_popup_create);
        View popupAdd = (View) pv.findViewById(R.id.button_popup_add);
        View popupClear = (View) pv.findViewById(R.id.button_popup_clear_all);
        CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, mHistory.partner_contact);
        if (companyUser == null) {
            companyUser = CompanyDAO.getCompanyUserByContactNumber(this, mUserId, mHistory.partner_contact);
        }
        final CompanyUser user = companyUser;
        final EasiioFriendBean friendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(HistoryDetailActivity.this, mUserId, mHistory.partner_contact);
        if (user == null && friendBean == null && (mContactBinding == null || !mContactBinding.hasContact)) {
            popupView.setVisibility(View.GONE);
            popupNew.setVisibility(View.VISIBLE);
            popupAdd.setVisibility(View.VISIBLE);
        } else {
            popupView.setVisibility(View.VISIBLE);
            popupNew.setVisibility(View.GONE);
            popupAdd.setVisibility(View.GONE);
        }
        // The view entry is visible only when one of the lookups matched. With no company user and
        // no friend, the device contact is opened with kind 2; that branch is reached only when
        // mContactBinding has a contact, because the entry is hidden otherwise.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                if (user != null) {
                    openContactInfo(user != null ? user.contact_id : mContactBinding.contact_id, user == null ? false
                            : true);
                } else if (friendBean != null){
                    ContactsUtils.startContactInfoActivity(HistoryDetailActivity.this, friendBean.easiio_id, 3);
                } else {
                    openContactInfo(user != null ? user.contact_id : mContactBinding.contact_id, user == null ? false
                            : true);
                }
            }
        });
        popupNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before starting the activity so it is not left over the
                // screen on return.
                mPopupWindow.dismiss();
                try {
                    startActivity(ContactsUtils.getCreateNewContactIntent(HistoryDetailActivity.this, null,
                            mHistory.partner_contact));
                } catch (ActivityNotFoundException e) {
                    MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
                }
            }
        });
        popupAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                try {
                    startActivity(ContactsUtils.getAddToContactIntent(HistoryDetailActivity.this,
                            mHistory.partner_contact));
                } catch (ActivityNotFoundException e) {
                    MarketLog.e(TAG, "add to exsiting contact start activity error: " + e.toString());
                }
            }
        });
        popupClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                showDeleteDialog();
            }
        });
        // A background drawable is set because PopupWindow only dismisses on touches outside it
        // when it has one; setFocusable(true) overrides the false passed to the constructor.
        mPopupWindow = new PopupWindow(pv, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
    }
    
    /**
     * Asks before deleting. On confirm, app mode clears this contact's history rows and the VoIP
     * call summary messages for them, while call-log mode deletes the device call-log entries for
     * the number. The activity then finishes, since nothing is left to show.
     */
    private void showDeleteDialog() {
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(HistoryDetailActivity.this);
        builder.setIcon(R.drawable.icon_dialog_title);
        builder.setTitle(R.string.delete_history);
        builder.setMessage(R.string.delete_history_by_contact);
        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mHistory != null) {
                    if (isEasiioContact) {
                        long user_id = EasiioProviderHelper.getCurrentUserId(HistoryDetailActivity.this);
                        HistoryDAO.clearHistoryByContact(HistoryDetailActivity.this, user_id, mHistory.partner_contact);
                        MessagesDAO.clearVoIPCallSummaryMessageByContact(HistoryDetailActivity.this, user_id, mHistory.partner_contact);
                    } else {
                        CallLogUtils.deleteCallLogsByNumber(HistoryDetailActivity.this, mHistory.partner_contact);
                    }
                    finish();
                }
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
     * View holder cached in each row's tag and shared by both adapters, which inflate the same row
     * layout.
     */
    private class HistoryItem {
        ImageView typeView;
        TextView timeView;
        TextView lengthView;
        ImageView callView;
    }

    /**
     * Holds an in-memory list of device call-log entries for mPartnerContact, loaded in the
     * constructor and reloaded by refresh() on each resume.
     */
    private class CallLogListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List < RingOutHistoryBean > mHistoryList;

        public CallLogListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mHistoryList = CallLogUtils.getCallLogsByNumber(HistoryDetailActivity.this, mPartnerContact);
        }
        
        public void refresh() {
            mHistoryList = CallLogUtils.getCallLogsByNumber(HistoryDetailActivity.this, mPartnerContact);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list from CallLogUtils is shown as an empty list rather than failing.
            return mHistoryList == null ? 0 : mHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryList == null ? null : mHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the adapter has no stable ids.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem itemView;
            // A recycled row reuses its cached holder, so findViewById runs only once per inflated
            // row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.history_detail_item_layout, null);
                itemView = new HistoryItem();
                itemView.typeView = (ImageView) convertView.findViewById(R.id.type_img);
                itemView.timeView = (TextView) convertView.findViewById(R.id.time_view);
                itemView.lengthView = (TextView) convertView.findViewById(R.id.content_view);
                itemView.callView = (ImageView) convertView.findViewById(R.id.call_view);

                convertView.setTag(itemView);
            } else {
                itemView = (HistoryItem) convertView.getTag();
            }

            RingOutHistoryBean history = mHistoryList.get(position);

            itemView.timeView.setText(DateTimeUtils.getDateTimeLabel(history.date));
            itemView.lengthView.setText(CallLogUtils.getLength(history.duration));
            itemView.typeView.setImageResource(HistoryUtils.getTypeImgResId(history.type));
            // The call icon's visibility comes from the call type, so recycled rows are always
            // reset rather than inheriting the last value.
            itemView.callView.setVisibility(HistoryUtils.getCallImgVisible(history.type));

            return convertView;
        }
    }

    /**
     * Starts with no cursor; refreshCursor supplies one on each resume. newView caches the holder,
     * and bindView reads the current row into a HistoryBean and fills the holder.
     */
    private class HistoryListAdapter extends ResourceCursorAdapter {
        public HistoryListAdapter(Context context) {
            super(context, R.layout.history_detail_item_layout, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            final HistoryItem itemView = new HistoryItem();
            itemView.typeView = (ImageView) view.findViewById(R.id.type_img);
            itemView.timeView = (TextView) view.findViewById(R.id.time_view);
            itemView.lengthView = (TextView) view.findViewById(R.id.content_view);
            itemView.callView = (ImageView) view.findViewById(R.id.call_view);
            view.setTag(itemView);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                final HistoryItem itemView = (HistoryItem) view.getTag();

                HistoryBean history = HistoryUtils.readHistory(cursor);

                itemView.timeView.setText(DateTimeUtils.getDateTimeLabel(history.create_time));
                // Duration is derived from the row's start and end times, while the label uses the
                // creation time.
                itemView.lengthView.setText(HistoryUtils.getLength(history.start_time, history.end_time));
                itemView.typeView.setImageResource(HistoryUtils.getTypeImgResId(history.type));
                int callTypeResId = HistoryUtils.getCallTypeImageRes(history.type);
                // A negative resource id means the type has no call icon. VISIBLE is set
                // explicitly in the other branch because recycled rows may have been hidden.
                if (callTypeResId < 0) {
                    itemView.callView.setVisibility(View.GONE);
                } else {
                    itemView.callView.setVisibility(View.VISIBLE);
                    itemView.callView.setImageResource(callTypeResId);
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "bindView() error", t);
            }
        }

    }
}
