/*
 * Shows the current user's message summaries (messages, conferences, group chats and call-history
 * rows) in a pull-to-refresh list, loaded from the content provider through an AsyncQueryHandler.
 * A load runs only once the view exists and the fragment has become visible to the user. Results
 * go to the adapter in onQueryComplete, which then posts a code to mStopLoadHandler to hide the
 * loading overlay. Later reloads come from the update broadcast, a visibility change and a
 * confirmed delete. A tap opens the matching chat or history screen, and a long press or the row
 * menu opens an action dialog built from the row's type and from contact lookups.
 */
package com.belbefen.android.whatsup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.utils.Compatibility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.conference.ConferenceChatActivity;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;
import com.belbefen.android.groupchat.GroupChatActivity;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.history.HistoryDetailActivity;
import com.belbefen.android.messages.GetOfflineMessageTask;
import com.belbefen.android.messages.MessageBean;
import com.belbefen.android.messages.MessagesContentActivity;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.MessagesSummaryProjection;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

/**
 * Fragment that holds the message summary list; the lifecycle callbacks set the flags that decide
 * when startQuery may run.
 */
public class WhatsUpFragment extends Fragment {
    public static final String TAG = "[EASIIO]WhtasUpFragment";

    /**
     * Codes posted to mStopLoadHandler once a query ends; every code hides the overlay, and only
     * QUERY_COMPLETE also asks the host activity to sync.
     */
    private static final int QUERY_COMPLETE = 0;
    private static final int QUERY_NO_WHATS_UP = 1;
    private static final int QUERY_SEARCH_COMPLETE = 2;
    private static final int QUERY_SEARCH_NO_RESULTS = 3;

    // Query token
    private static final int QUERY_TOKEN = 10522;

    private PullToRefreshListView mPullRefreshListView;
    private QueryHandler mQueryHandler;
    private WhatsUpAdapter mWhatsUpAdapter;
    /**
     * Current user's id, read once in onCreate; it scopes every provider URI and DAO call here, so
     * rows of other users are never read or deleted.
     */
    private long mUserId;
    private RingOutAgent mRingOutAgent;
    private NewMessageAgent mNewMessageAgent;
    /**
     * One toast that is reused, so a quick second message replaces the text shown instead of
     * queuing a new toast.
     */
    private Toast mToast;
    private MessageListChangeReceiver mMessageListChangeReceiver;

    /**
     * Loading overlay shown before the first result arrives; mStopLoadHandler hides it again. It
     * is a separate view from the empty view set on the list in initView.
     */
    private View mEmptyView;
    private View mProgressView;

    /**
     * Creates the fragment with no arguments; all state is built later in onCreate.
     */
    public static WhatsUpFragment newInstance() {
        WhatsUpFragment fragment = new WhatsUpFragment();
        return fragment;
    }

    /**
     * Gates for startQuery: the view must be inflated (mIsViewPrepared) and the fragment must have
     * been visible (mIsVisible). mIsInitData records that a non-null query result has been
     * handled, so the overlay is not shown again.
     */
    private boolean mIsViewPrepared = false;
    private boolean mIsVisible = false;
    private boolean mIsInitData = false;

    public WhatsUpFragment() {
        MarketLog.i(TAG, "WhatsUpFragment instance");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate...");
        // Resetting the flags makes a new instance wait for both a fresh view and a visibility
        // hint before querying.
        mIsViewPrepared = false;
        mIsVisible = false;
        mIsInitData = false;

        // mUserId must be set before any query, because startQuery and every DAO call build on it.
        mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
        mQueryHandler = new QueryHandler(getActivity());
        mRingOutAgent = new RingOutAgent(getActivity());
        mNewMessageAgent = new NewMessageAgent(getActivity());

        // 注册广播接收器，用于接受新消息的接受，以广播的形式通知更新消息列表
        mMessageListChangeReceiver = new MessageListChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST");
        // Registered against the activity here and unregistered in onDestroy; the two calls must
        // stay paired, or a receiver outlives the fragment or is unregistered when it was never
        // registered.
        getActivity().registerReceiver(mMessageListChangeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MarketLog.i(TAG, "onCreateView...");
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.whatsup_fragment_layout, container, false);
        // initView has to run before mIsViewPrepared becomes true, since setUserVisibleHint and
        // the handler touch mEmptyView and mProgressView as soon as that flag is set.
        initView(v);
        mIsViewPrepared = true;
        // Covers the case where the visibility hint arrived before the view existed: then
        // mIsVisible is already true and this call starts the first load.
        startQuery();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MarketLog.i(TAG, "onViewCreated...");
        super.onViewCreated(view, savedInstanceState);
    }

    // 在界面可见时，设置状态变量后开始加载数据
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the visible case is handled; mIsVisible is never set back to false, so once the
        // fragment has been shown, broadcasts keep triggering queries while it is hidden.
        if (this.getUserVisibleHint()) {
            mIsVisible = true;
            // The overlay is shown only when the views exist and no result has been handled yet,
            // so later page switches don't flash the spinner over a filled list.
            if (!mIsInitData && mIsViewPrepared) {
                mEmptyView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.VISIBLE);
            }
            // Runs on every change to visible, so switching back to this page reloads the list.
            startQuery();
        }
    }

    @Override
    public void onResume() {
        MarketLog.i(TAG, "onResume...");
        super.onResume();
        
        // Message notifications are cleared both on resume and on pause, so the user is not
        // alerted about messages that this list already shows.
        MessagesNotification.cancelMessageNotification(getActivity());
    }

    @Override
    public void onPause() {
        MarketLog.i(TAG, "onPause...");
        MessagesNotification.cancelMessageNotification(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MarketLog.i(TAG, "onDestroy...");
        super.onDestroy();
        
        // Giving the adapter a null cursor releases the one it holds; the adapter is then nulled,
        // which the long-click listener checks before it reads rows.
        if (mWhatsUpAdapter != null) {
            mWhatsUpAdapter.clearBimapCache();
            mWhatsUpAdapter.changeCursor(null);
            mWhatsUpAdapter = null;
        }

        if (mMessageListChangeReceiver != null) {
            // Uses getActivity(), which is still attached during onDestroy; the field is nulled so
            // a second pass cannot unregister twice.
            getActivity().unregisterReceiver(mMessageListChangeReceiver);
            mMessageListChangeReceiver = null;
        }
    }

    private void initView(View view) {
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.whatsup_listview);

        // The "no whats up" text is the list's own empty view, shown by the list when the adapter
        // has no rows.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_layout, null);
        ((TextView) emptyView.findViewById(R.id.empty_textview)).setText(R.string.no_whats_up);
        mPullRefreshListView.setEmptyView(emptyView);
        // Pulling down fetches offline messages in a GetOfflineMessageTask; its completion
        // callback only ends the refresh animation and does not call startQuery.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateTimeUtils.getCurrentTimeStr();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                new GetOfflineMessageTask(getActivity(),
                        new GetOfflineMessageTask.OnGetOfflineMessageCompleteListener() {
                            @Override
                            public void onGetOfflineMessageComplete() {
                                onCompleteRefresh();
                            }
                        }).execute();

            }
        });
        // These views come from the fragment layout; mEmptyView starts hidden and is shown only
        // while the first load runs.
        mEmptyView = view.findViewById(R.id.empty_layout);
        mProgressView = view.findViewById(R.id.query_proLoading);
        mEmptyView.setVisibility(View.GONE);

        // Starts without a cursor; rows appear when onQueryComplete hands over the first result.
        mWhatsUpAdapter = new WhatsUpAdapter(getActivity(), null);
        mWhatsUpAdapter.setOnClickItemMenuListener(new WhatsUpAdapter.OnClickItemMenuListener() {

            @Override
            public void onClickItemMenu(long _id) {
                // The row menu has only the row's _id, so it re-reads that single summary row
                // synchronously on the UI thread. needClose=true makes showLongClickDialog move to
                // the first row and close this cursor.
                Uri uri = UriHelper.getUri(
                        "message_summary_tab",
                        mUserId, _id);
                Cursor cursor = getActivity().getContentResolver().query(uri,
                        MessagesSummaryProjection.SUMMARY_PROJECTION, null,
                        null, null);
                showLongClickDialog(cursor, true);
            }
        });

        // The listeners below treat list position 0 as a non-data row and read adapter row
        // position - 1, e.g. a tap at position 3 reads adapter row 2.
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        actualListView.setAdapter(mWhatsUpAdapter);
        actualListView.setOnItemClickListener(onItemClickListener);
        actualListView.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Logs on each call, but queries only when both gates are open; otherwise the call does
     * nothing and a later lifecycle event must start the load.
     */
    private void startQuery() {
        MarketLog.i(TAG, "mQueryHandler()");
        if (mIsViewPrepared && mIsVisible) { // 界面可见和初始化后才去执行查询
            // Cancelling a pending query with the same token first keeps an older, slower result
            // from arriving after a newer one and overwriting it.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            Uri uri = UriHelper.getUri("message_summary_tab",
                    mUserId);

            // Selects the summary rows of the listed message types, newest first; the result
            // arrives asynchronously in QueryHandler.onQueryComplete.
            mQueryHandler.startQuery(QUERY_TOKEN, null, uri,
                    MessagesSummaryProjection.SUMMARY_PROJECTION,
                    "Message_Type IN (0, 2, 1, 3, 17, 18, 20 )",
                    null, "Create_Time DESC");
        }
    }

    /**
     * Reads the phone-contact binding of the current cursor row and syncs it; returns null if any
     * step throws, so callers must check for null.
     */
    private ContactsUtils.BindSync bindSync(Cursor cursor) {
        ContactsUtils.BindSync sync = null;
        try {
            ContactBinding bind = WhatsUpSync.readSyncBind(getActivity(), cursor);
            sync = ContactsUtils.syncBind(getActivity(), mUserId, bind);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sync;
    }

    /**
     * needClose tells who owns the cursor. With true (row menu) the cursor is fresh, is positioned
     * here by moveToFirst and is closed before returning. With false (long press) it belongs to
     * the adapter, is already on its row and must be left open.
     */
    private void showLongClickDialog(final Cursor cursor,
            final boolean needClose) {
        // Returns early for a null or closed cursor, or an empty owned cursor; an owned cursor
        // that is still open is closed on the way out.
        if (cursor == null ||  cursor.isClosed() ||(needClose && !cursor.moveToFirst())) {
            if (needClose && cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return;
        }
        // The bean is read while the cursor is on its row; the click listeners below capture the
        // bean, not the cursor, so the cursor can be closed at the end.
        final MessageBean bean = MessagesUtils.readMessageSummaryItem(cursor);
        if (bean == null) {
            if (needClose) {
                cursor.close();
            }
            return;
        }
        // Has to run before the closing step at the end, because it still reads the cursor row.
        final ContactsUtils.BindSync bindSync = bindSync(cursor);

        final View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_long_click_whatsup_layout, null);

        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        // Falls back to the opposite user id when the row has no name.
        builder.setTitle(TextUtils.isEmpty(bean.opposite_name) ? String.valueOf(bean.opposite_userid) : bean.opposite_name);
        builder.setContentView(v);

        final EasiioAlertDialog dialog = builder.create();
        final Button callBtn = (Button) dialog.findViewById(R.id.button_call_contact);
        final Button deleteBtn = (Button) dialog.findViewById(R.id.button_delete_message);
        final Button sendMessageBtn = (Button) dialog.findViewById(R.id.button_send_message);
        final Button viewHistoryBtn = (Button) dialog.findViewById(R.id.button_view_history);
        final Button viewContactBtn = (Button) dialog.findViewById(R.id.button_view_contact);
        final Button createContactBtn = (Button) dialog.findViewById(R.id.button_create_new_contact);
        final Button addContactBtn = (Button) dialog.findViewById(R.id.button_add_to_existing_contact);
        final Button videoBtn = (Button)dialog.findViewById(R.id.button_video_contact);
        
        // Three lookups by the opposite id pick the contact buttons below. The priority is company
        // user, then Easiio friend, then friend, then a bound phone contact; if none match, create
        // and add are offered.
        final CompanyUser user = CompanyDAO
                .getCompanyUserByEasiioId(getActivity(), mUserId, bean.opposite_userid);
        final EasiioFriendBean easiioFriendBean = EasiioFriendsDAO
                .getEasiioFriendsByEasiioId(getActivity(), mUserId, bean.opposite_userid);
        final FriendBean friendBean = FriendsDAO.getFriendBeanByEasiioId(getActivity(), mUserId,
                bean.opposite_userid);

        // Every optional button starts hidden and is revealed case by case; the delete button is
        // never hidden, so every row can be deleted.
        viewHistoryBtn.setVisibility(View.GONE);
        sendMessageBtn.setVisibility(View.GONE);
        callBtn.setVisibility(View.GONE);
        viewContactBtn.setVisibility(View.GONE);
        createContactBtn.setVisibility(View.GONE);
        addContactBtn.setVisibility(View.GONE);
        videoBtn.setVisibility(View.GONE);
        
        // Picks the label for the view button by message type; other types, such as 17, leave the
        // button hidden.
        if (bean.message_type == 1000) {
            viewHistoryBtn.setVisibility(View.VISIBLE);
            viewHistoryBtn.setText(R.string.long_click_view_history);
        } else if (bean.message_type == 18) {
            viewHistoryBtn.setVisibility(View.VISIBLE);
            viewHistoryBtn.setText(R.string.long_click_conference_view);
        } else if (bean.message_type == 20) {
            viewHistoryBtn.setVisibility(View.VISIBLE);
            viewHistoryBtn.setText(R.string.long_click_group_chat_view);
        } else if (bean.message_type == 2
                || bean.message_type == 0
                || bean.message_type == 1
                || bean.message_type == 3) {
            viewHistoryBtn.setVisibility(View.VISIBLE);
            viewHistoryBtn.setText(R.string.long_click_message_view);
        }
        
        // Call is offered for any non-empty opposite id, and video only when UserInfoUtils accepts
        // that id as a user id; types 18 and 20 hide both again further down.
        if(!TextUtils.isEmpty(bean.opposite_userid)){
            callBtn.setVisibility(View.VISIBLE);
            if(UserInfoUtils.isUserId(bean.opposite_userid)){
                videoBtn.setVisibility(View.VISIBLE);
            }
        }
        callBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Without network only a toast is shown and the dialog stays open, so the user can
                // try again.
                if(!NetworkUtils.isEasiioAvailable(getActivity())){
                    showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
                }else{
                    dialog.dismiss();
                    if(mRingOutAgent != null){
                        // Voice call passes 0 as the last argument, while the video button passes
                        // 1.
                        mRingOutAgent.call(bean.opposite_userid, bean.opposite_name, 0);
                    }
                }
            }
            
        });
        videoBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!NetworkUtils.isEasiioAvailable(getActivity())){
                    showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
                }else{
                    dialog.dismiss();
                    if(mRingOutAgent != null){
                        mRingOutAgent.call(bean.opposite_userid, bean.opposite_name, 1);
                    }
                }
            }
            
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action dialog is closed before the confirmation dialog opens, so the two
                // never stack.
                dialog.dismiss();
                showDeleteMessageDialog(bean);
            }
        });
        viewHistoryBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Navigation happens only inside EasiioHomeFragmentPBXActivity; under any other
                // host the tap just closes the dialog.
                if(getActivity() instanceof EasiioHomeFragmentPBXActivity){
                    if (bean.message_type == 18) {
                        Intent intent = new Intent(getActivity(),ConferenceChatActivity.class);
                        intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", bean.opposite_uuid);
                        getActivity().startActivity(intent);
                    } else if (bean.message_type == 20) {
                        Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                        intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", bean.opposite_uuid);
                        getActivity().startActivity(intent);
                    } else if (bean.message_type == 1000) {
                        Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                        intent.putExtra("com.belbefen.android.extra.EXTRA_HISTORY_CONTACT", String.valueOf(bean.opposite_userid));
                        getActivity().startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(),MessagesContentActivity.class);
                        intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID", String.valueOf(bean.opposite_userid));
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        // Conference (18) and group chat (20) rows have no single contact, so this also undoes the
        // call and video buttons set visible above.
        if (bean.message_type == 18 || bean.message_type == 20) {
            viewContactBtn.setVisibility(View.GONE);
            createContactBtn.setVisibility(View.GONE);
            addContactBtn.setVisibility(View.GONE);
            callBtn.setVisibility(View.GONE);
            videoBtn.setVisibility(View.GONE);
        } else if (user != null) {
            viewContactBtn.setVisibility(View.VISIBLE);
            createContactBtn.setVisibility(View.GONE);
            addContactBtn.setVisibility(View.GONE);
            viewContactBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Company users open contact info in mode 1 through openContactInfo.
                    openContactInfo(user.contact_id, true);
                }
            });
        } else if (easiioFriendBean != null) {
            viewContactBtn.setVisibility(View.VISIBLE);
            createContactBtn.setVisibility(View.GONE);
            addContactBtn.setVisibility(View.GONE);
            viewContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Easiio friends open contact info by Easiio id with mode 3; friends below use
                    // mode 4.
                    ContactsUtils.startContactInfoActivity(getActivity(),
                            easiioFriendBean.easiio_id,
                            3);
                }
            });
        } else if (friendBean != null) {
            viewContactBtn.setVisibility(View.VISIBLE);
            createContactBtn.setVisibility(View.GONE);
            addContactBtn.setVisibility(View.GONE);
            viewContactBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ContactsUtils.startContactInfoActivity(getActivity(),
                            friendBean.friend_easiio_id,
                            4);
                }
            });
        } else if (bindSync != null && bindSync.bind.hasContact) {
            viewContactBtn.setVisibility(View.VISIBLE);
            final long personId = bindSync.bind.contact_id;
            viewContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openContactInfo(personId, false);
                }
            });
            createContactBtn.setVisibility(View.GONE);
            addContactBtn.setVisibility(View.GONE);
        } else {
            // No known contact: offer to create a new one or add the id to an existing one; a
            // missing contacts app is logged instead of crashing.
            createContactBtn.setVisibility(View.VISIBLE);
            createContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        startActivity(ContactsUtils.getCreateNewContactIntent(getActivity(), null,
                                String.valueOf(bean.opposite_userid)));
                    } catch (ActivityNotFoundException e) {
                        MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
                    }
                }
            });

            addContactBtn.setVisibility(View.VISIBLE);
            addContactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        startActivity(ContactsUtils.getAddToContactIntent(getActivity(),
                                String.valueOf(bean.opposite_userid)));
                    } catch (ActivityNotFoundException e) {
                        MarketLog.e(TAG, "add to exsiting contact start activity error: " + e.toString());
                    }
                }
            });
            viewContactBtn.setVisibility(View.GONE);
        }
        // The width is set after show(); the owned cursor is closed only now, once nothing else
        // here reads it.
        dialog.show();
        DialogUtils.setDialogWidth(getActivity(),dialog);
        if (needClose && cursor != null && !cursor.isClosed() ) {
            cursor.close();
        }
    }

    /**
     * Opens contact info in mode 1 for company contacts and 2 otherwise. It does nothing while the
     * activity is finishing or under another host, and any exception is only printed.
     */
    private void openContactInfo(long psersonId, boolean isCompany) {
        try {
            if (getActivity().isFinishing() || !(getActivity() instanceof EasiioHomeFragmentPBXActivity)) {
                
            }else{
                ContactsUtils.startContactInfoActivity(getActivity(), psersonId, isCompany ? 1 : 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the screen for the tapped row: call history (1000), conference (18), group chat (20),
     * or the message thread for types 0 to 3 and 17. Any exception, including one from a row that
     * can't be read, is logged instead of thrown.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return;
            }

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {
                Cursor cursor = (Cursor) mWhatsUpAdapter.getItem(position - 1);
                MessageBean bean = null;
                if (cursor != null) {
                    bean = MessagesUtils.readMessageSummaryItem(cursor);
                    int type = bean.message_type;
                    if (type == 1000) {
                        Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                        intent.putExtra("com.belbefen.android.extra.EXTRA_HISTORY_CONTACT",
                                String.valueOf(bean.opposite_userid));
                        getActivity().startActivity(intent);
                    } else if (type == 18) {
                        Intent intent = new Intent(activity, ConferenceChatActivity.class);
                        intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                bean.opposite_uuid);
                        activity.startActivity(intent);
                    } else if (type == 20) {
                        Intent intent = new Intent(activity, GroupChatActivity.class);
                        intent.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                bean.opposite_uuid);
                        activity.startActivity(intent);
                    } else if (type == 2
                            || type == 0
                            || type == 1
                            || type == 3
                            || type == 17) {
                        // A message thread needs the opposite user id; without one the tap is only
                        // logged.
                        if (TextUtils.isEmpty(bean.opposite_userid)) {
                            MarketLog.e(TAG,
                                    "onItemClick opposite uuid or my uuid is null");
                        } else {
                            Intent intent = new Intent(getActivity(), MessagesContentActivity.class);
                            intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID",
                                    String.valueOf(bean.opposite_userid));
                            getActivity().startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                MarketLog.e(TAG, "onItemClick FAILED : " + e.toString());
            }
        }

    };

    /**
     * Returns true to consume the long press, so no context menu or click follows. Position 0
     * returns false and lets the event pass on.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return false;
            }

            if (mWhatsUpAdapter == null) {
                MarketLog.e(TAG,
                        "onItemLongClickListener mContactsAdapter = null");
                return true;
            }

            int start = position - 1;
            try {
                final Cursor cursor = (Cursor) mWhatsUpAdapter.getItem(start);
                if (cursor == null) {
                    return true;
                }
                // needClose is false because this cursor belongs to the adapter and must stay open
                // for the list.
                showLongClickDialog(cursor, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Asks for confirmation and then deletes by row type: type 1000 removes the summary row and
     * the history entry with the same create time; types 18 and 20 remove the summary row and the
     * whole conference by uuid; every other type removes the whole conversation with the opposite
     * user.
     */
    private void showDeleteMessageDialog(final MessageBean bean) {
        if (bean == null) {
            MarketLog.e(TAG,
                    "Show delete dialog failed, bean is null or oppostie uuid or my uuid is empty.");
            return;
        }

        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_dialog_title);
        builder.setTitle(R.string.delete_message);
        builder.setMessage(R.string.delete_message_message);
        builder.setPositiveButton(R.string.dialog_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            if (bean.message_type == 1000) {
                                MessagesDAO.deleteSingleSummaryMessage(getActivity(), mUserId,
                                        bean._id);
                                HistoryDAO.deleteSingleHistoryByCreateTime(getActivity(), mUserId,
                                        bean.create_time);
                            } else if (bean.message_type == 18
                                    || bean.message_type == 20) {
                                MessagesDAO.deleteSingleSummaryMessage(getActivity(), mUserId,
                                        bean._id);
                                ConferenceDAO.deleteEntireConference(getActivity(), mUserId,
                                        bean.opposite_uuid);
                            } else {
                                MessagesDAO.deleteEntireMessage(getActivity(), mUserId,
                                        bean.opposite_userid);
                            }
                            // Reloads the list after a delete; startQuery's gates still apply.
                            startQuery();
                        } catch (SQLiteException e) {
                            MarketLog.e(TAG,
                                    "Cannot delete message : " + e.toString());
                            DialogUtils.showEasiioAlertDialog(getActivity(),
                                    R.string.delete_message_failed_title,
                                    R.string.delete_message_failed);
                        }
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        EasiioAlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.setDialogWidth(getActivity(),dialog);
    }

    /**
     * Reuses one toast and only swaps its text and duration. Below API level 14 the toast is
     * cancelled before show() so the new text is displayed.
     */
    private void showToast(int message, int time) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), message, time);
        } else {
            mToast.setText(message);
            mToast.setDuration(time);
        }
        if(Compatibility.getApiLevel() < 14){
            mToast.cancel();
        }
        mToast.show();
    }

    /**
     * 异步查询类
     * 
     */
    private class QueryHandler extends AsyncQueryHandler {
        /**
         * Runs queries on the activity's content resolver; results come back on the thread that
         * created this handler.
         */
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            MarketLog.d(TAG, "onQueryComplete(token = " + token + ")");
            // If the activity is finishing, the cursor is closed here because no adapter will take
            // it; a detached fragment (null activity) still goes on.
            Activity activity = getActivity();
            if (activity != null && activity.isFinishing()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }

            // Results with other tokens are ignored, as is the mIsInitData update.
            if (token == QUERY_TOKEN) {
                MarketLog.d(TAG, "onQueryComplete all whats up...");
                try {
                    // A null cursor returns before mIsInitData is set, so the overlay may show
                    // again on the next visibility change.
                    if (cursor == null) {
                        MarketLog.d(TAG, "onQueryComplete(): cursor==null; return");
                        if (mStopLoadHandler != null) {
                            mStopLoadHandler.sendEmptyMessage(QUERY_NO_WHATS_UP);
                        }
                        return;
                    }
                    // A closed cursor is not given to the adapter; the list keeps its old rows and
                    // only the overlay is hidden.
                    if (cursor.isClosed()) {
                        if (mStopLoadHandler != null) {
                            mStopLoadHandler.sendEmptyMessage(QUERY_NO_WHATS_UP);
                        }
                    } else if (cursor.getCount() <= 0) {
                        // An empty result still reaches the adapter, so deleted rows leave the
                        // list, for example after the last conversation is deleted.
                        mWhatsUpAdapter.changeCursor(cursor);
                        if (mStopLoadHandler != null) {
                            mStopLoadHandler.sendEmptyMessage(QUERY_NO_WHATS_UP);
                        }
                    } else {
                        // changeCursor hands ownership of the cursor to the adapter, which closes
                        // the previous one. An empty result is handed over the same way, so rows
                        // that were deleted leave the list. A closed result is not given to it.
                        mWhatsUpAdapter.changeCursor(cursor);
                        if (mStopLoadHandler != null) {
                            mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
                        }
                    }
                } catch (Exception e) {
                    MarketLog.e(TAG,
                            "onQueryComplete error, e = " + e.toString());
                }
                // Set once a non-null result has been processed, even when it was empty or the
                // adapter threw.
                mIsInitData = true;
            }
        }

    }

    /**
     * Stops the pull-to-refresh animation; an exception, such as calling it before onCreateView
     * has built the list, is only printed.
     */
    public void onCompleteRefresh(){
        try {
            mPullRefreshListView.onRefreshComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Turns the pull-to-refresh over-scroll on or off; errors are only printed, as in
     * onCompleteRefresh.
     */
    public void changeRefreshState(boolean enabled){
        try {
            mPullRefreshListView.setPullToRefreshOverScrollEnabled(enabled);            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Every update broadcast asks for a reload; startQuery's gates decide whether a query really
     * runs.
     */
    private class MessageListChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeated broadcasts don't pile up queries, since startQuery cancels any pending one
            // first.
            startQuery();
        }
    }

    /**
     * Created at field initialization, so it is bound to the looper of the thread that built the
     * fragment; onQueryComplete posts its result codes here.
     */
    private Handler mStopLoadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY_COMPLETE:
                    mEmptyView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    
                    try {
                        // The cast throws under any other host; the empty catch then skips the
                        // sync, and the list stays as it is.
                        EasiioHomeFragmentPBXActivity activity = (EasiioHomeFragmentPBXActivity)getActivity();
                        activity.syncWhatsUpData();
                    } catch (Exception e) {
                    }
                    
                    break;
                // No rows or no cursor: only the overlay is hidden, and the list's own empty view
                // shows the "no whats up" text.
                case QUERY_NO_WHATS_UP:
                    mEmptyView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    break;
                // The search codes hide the overlay the same way as the others.
                case QUERY_SEARCH_COMPLETE:
                    mEmptyView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    break;
                case QUERY_SEARCH_NO_RESULTS:
                    mEmptyView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    break;
            }
        };
    };

}
