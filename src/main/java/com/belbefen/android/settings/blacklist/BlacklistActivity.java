/*
 * Shows the blacklisted phone numbers from a local content-provider query and lets the user add
 * numbers, either typed or picked from contacts, and remove them one at a time or in a
 * multi-select edit mode. onResume starts the async local query through QueryHandler and a server
 * fetch through syncData. When the fetch succeeds, the local query runs again; when a query
 * completes, the new cursor is swapped into BlacklistAdapter and a message to mStopLoadHandler
 * ends the loading and pull-to-refresh state. Add and remove actions show a cancellable progress
 * dialog, call SettingsAPI, and on response call syncData or re-query. mHasResponse ties each
 * progress dialog to its request, and mSelectList keeps the list as it was when the contact picker
 * opened.
 */
package com.belbefen.android.settings.blacklist;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SettingsAPI;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.util.TextUtils;

public class BlacklistActivity extends EasiioActivity{
    private static final String TAG = "[EASIIOPBX]BlacklistActivity";
    /**
     * Token passed to queryBlacklistAsync and matched in onQueryComplete; startQuery cancels any
     * pending query with this token before it starts a new one.
     */
    private static final int QUERY_TOKEN = 10522;
    /**
     * QUERY_COMPLETE and QUERY_EMPTY_LIST are message codes for mStopLoadHandler: complete means
     * the cursor had rows, empty means it was null, closed or had zero rows.
     */
    private static final int QUERY_COMPLETE = 0;
    private static final int QUERY_EMPTY_LIST = 1;
    private QueryHandler mQueryHandler;
    private BlacklistAdapter mBlacklistAdapter;
    private PullToRefreshListView mBlackListView;
    private View mEmptyView;
    private View mQueryProgressView;
    /**
     * Read in onCreate; addToBlacklist compares its decimal string with a typed number to refuse
     * blocking the user's own id.
     */
    private long mUserId;
    private static final int REQUEST_CODE_SELECT_CONTACTS = 1;
    
    /**
     * Progress dialog from the latest add or remove; the response callbacks dismiss it inside try
     * blocks because syncData also runs from onResume and pull-to-refresh, when no dialog may
     * exist.
     */
    private Dialog mProcessDialog;
    /**
     * Set false when a request starts and true in its callback; the progress dialog cancel
     * listeners only cancel queued requests while it is still false.
     */
    private boolean mHasResponse;
    private ViewGroup mEditLayout;
    private Button mCancelButton, mDeleteButton, mSelectAllButton;
    /**
     * Mirrors the select-all button label; the button flips it, and every checkbox click
     * recomputes it from the adapter's selection.
     */
    private boolean isSelectedAll = false;
    
    /**
     * Numbers on the list when the contact picker was opened; sent to the picker as its
     * preselection and later diffed against the picker's result in addToBlacklist(List).
     */
    private ArrayList<String> mSelectList;
    
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and its view updates run on the UI thread. Both cases hide the loading layout
     * and stop the pull-to-refresh indicator.
     */
    private Handler mStopLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY_COMPLETE:
                    mEmptyView.setVisibility(View.GONE);
                    mBlackListView.onRefreshComplete();
                    
                    try {
                        syncBlacklistData();
                    } catch (Exception e) {
                    }
                    break;
                    
                case QUERY_EMPTY_LIST:
                  mEmptyView.setVisibility(View.GONE);
                  mBlackListView.onRefreshComplete();
                  break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist_layout);
        
        // The user id must be read before any add, because addToBlacklist uses it for the self
        // check.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
        buildLayout();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The local query shows stored rows at once, while syncData asks the server; a successful
        // server reply re-runs the local query.
        startQuery();
        syncData();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        // CursorAdapter.changeCursor(null) closes the cursor the adapter currently holds, so the
        // last query result is released with the activity.
        mBlacklistAdapter.changeCursor(null);
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SELECT_CONTACTS:
                // Only the picker's own result code with a data intent is handled; the picker
                // returns the full list of chosen numbers, which addToBlacklist(List) diffs
                // against mSelectList.
                if (resultCode == ConferenceContactSelectorActivity.RESULT_CODE_SELECT_CONTACT 
                    && data != null) {
                    try {
                        ArrayList<String> phoneList = data.getStringArrayListExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST");
                        if (phoneList != null) {
                            addToBlacklist(phoneList);
                        }
                        
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Wires all views and creates mQueryHandler and the adapter; onCreate runs it before onResume,
     * so startQuery always finds them set.
     */
    private void buildLayout() {
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketLog.d(TAG, "User click add button.");
                showAddDialog();
            }
        });
        
        mEditLayout = (ViewGroup)findViewById(R.id.edit_layout);
        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEdit(false);
            }
        });
        
        mDeleteButton = (Button)findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedNumbers returns a new list copied from the adapter's selection set,
                // so order follows the set, not the list rows.
                ArrayList<String> phoneList = mBlacklistAdapter.getSelectedNumbers();
                if (phoneList == null || phoneList.size() == 0) {
                    showToast(R.string.selected_no_black_number, Toast.LENGTH_SHORT);
                } else {
                    showRemoveFromBlacklistDialog(phoneList);
                }
            }
        });
        
        mSelectAllButton = (Button)findViewById(R.id.select_all_button);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag, the label and the adapter together keeps them in step;
                // checkAllNumbers clears the selection and, when true, adds every row's number.
                isSelectedAll = !isSelectedAll;
                mSelectAllButton.setText(isSelectedAll ? 
                                        R.string.dialog_deselect_all : R.string.dialog_select_all);
                mBlacklistAdapter.checkAllNumbers(isSelectedAll);
            }
        });
        
        mEmptyView = findViewById(R.id.empty_layout);
        mQueryProgressView = findViewById(R.id.query_proLoading);
        
        mEmptyView.setVisibility(View.GONE);
        mBlackListView = (PullToRefreshListView) findViewById(R.id.blacklist_members_listview);
        
        // Shown by the pull-to-refresh list whenever the adapter has no rows.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_layout, null);
        ((TextView)emptyView.findViewById(R.id.empty_textview)).setText(R.string.empty_list);
        // Pulling from the top only; a pull starts syncData, whose callback calls
        // onRefreshComplete.
        mBlackListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mBlackListView.setEmptyView(emptyView);
        mBlackListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                syncData();
            }
        });
        
        // The adapter and item listeners go on the inner ListView that the pull-to-refresh wrapper
        // holds.
        ListView actualListView = mBlackListView.getRefreshableView();
        mQueryHandler = new QueryHandler(this);
        // The adapter starts without a cursor; its first cursor arrives in onQueryComplete.
        mBlacklistAdapter = new BlacklistAdapter(this, null);
        actualListView.setAdapter(mBlacklistAdapter);
        actualListView.setOnItemClickListener(mOnItemClickListener);
        actualListView.setOnItemLongClickListener(mOnItemLongClickListener);
    }
    
    /**
     * Re-runs the local query without cancelling pending ones and without showing the loading
     * layout, unlike startQuery; used after server changes.
     */
    private void updateQuery() {
        if (mBlacklistAdapter == null) {
            mBlacklistAdapter = new BlacklistAdapter(this, null);
        }
        BlacklistDAO.queryBlacklistAsync(this, mQueryHandler, QUERY_TOKEN);
    }
    
    /**
     * In edit mode a row tap clicks the row's checkbox, so the checkbox listener set in bindView
     * updates the selection and the select-all label.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mBlacklistAdapter.isEdit()) {
                view.findViewById(R.id.select_check_box).performClick();
            }
        }
    };
    
    /**
     * A long press outside edit mode enters it and selects the pressed row. setEdit clears the
     * selection first, so that row ends up the only selected number. Returning true consumes the
     * press so no click follows.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            if (!mBlacklistAdapter.isEdit()) {
                setEdit(true);
                view.findViewById(R.id.select_check_box).performClick();
            }
            return true;
        }
    };
    
    /**
     * Chooser with three buttons; they are looked up on the created dialog because the builder
     * only takes the inflated content view.
     */
    private void showAddDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_blacklist_add_layout, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setContentView(view);
        builder.setTitle(R.string.dialog_add_to_blacklist_title);
        builder.setIcon(R.drawable.icon_dialog_title_info);

        final EasiioAlertDialog dialog = builder.create();
        
        // Each choice dismisses the chooser before opening the next screen, so only one dialog is
        // on top.
        Button btnAddFromContact = (Button)dialog.findViewById(R.id.button_add_from_contacts);
        btnAddFromContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startToSelectContacts();
            }
        });
        
        Button btnAddNumber = (Button)dialog.findViewById(R.id.button_add_number);
        btnAddNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAddToBlacklistDialog();
            }
        });
        
        Button btnCancel = (Button)dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
    }
    
    /**
     * Reuses the dialpad layout; the phone input type limits the keyboard to phone characters.
     */
    private void showAddToBlacklistDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_conference_dialpad, null);
        
        final EditText editText = (EditText)view.findViewById(R.id.digits);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setContentView(view)
        .setTitle(R.string.dialog_add_to_blacklist_title)
        .setIcon(R.drawable.icon_dialog_title_info)
        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The raw text is passed on; addToBlacklist strips spaces and ignores an empty
                // entry.
                addToBlacklist(editText.getText().toString());
            }
        })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
     * Confirms removing one number; the message shows the display name, or the number when the
     * name is empty. Here the confirm action sits on the negative button slot and cancel on the
     * positive slot.
     */
    private void showRemoveFromBlacklistDialog(String name, final String targetPhone) {
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_remove_from_blacklist_title)
        .setMessage(getString(R.string.dialog_remove_from_blacklist_msg, TextUtils.isEmpty(name) ? targetPhone : name))
        .setIcon(R.drawable.icon_dialog_title_info)
        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // removeFromBlacklist sends the request and re-queries only when the server
                // answers; refreshBlacklist re-queries right away, before that answer.
                removeFromBlacklist(targetPhone);
                refreshBlacklist();
            }
        })
        .setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
     * Confirms removing every number selected in edit mode; after the request is sent,
     * setEdit(false) hides the edit bar and clears the selection.
     */
    private void showRemoveFromBlacklistDialog(final ArrayList<String> phoneList) {
        LayoutInflater inflater = LayoutInflater.from(this);
        
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_remove_from_blacklist_title)
        .setMessage(R.string.dialog_remove_numbers_from_blacklist_msg)
        .setIcon(R.drawable.icon_dialog_title_info)
        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeFromBlacklist(phoneList);
                setEdit(false);
            }
        })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
     * Shows the loading layout until mStopLoadHandler hides it, and cancels a pending query with
     * the same token so only the latest result reaches the adapter.
     */
    private void startQuery() {
        MarketLog.i(TAG, "mQueryHandler()");
        mEmptyView.setVisibility(View.VISIBLE);
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        
        BlacklistDAO.queryBlacklistAsync(this, mQueryHandler, QUERY_TOKEN);
    }
    
    private void startToSelectContacts() {
        Intent intent = new Intent(this, ConferenceContactSelectorActivity.class);
        intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE", 3);
        // mSelectList is reused between picker launches, so it is cleared rather than replaced.
        if (mSelectList == null) {
            mSelectList = new ArrayList<String>();
        } else {
            mSelectList.clear();
        }
        // Walks the adapter from the last row to the first, so the list is in reverse cursor
        // order; getItem yields null for a row it cannot read, and that null is added too.
        for (int i = mBlacklistAdapter.getCount() - 1; i >= 0; i--) {
            mSelectList.add(mBlacklistAdapter.getItem(i));
        }
        intent.putStringArrayListExtra("com.belbefen.android.EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST", mSelectList);
        startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACTS);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
    }
    
    /**
     * Steps in order: ignore empty input, strip spaces, refuse the user's own id, refuse a number
     * already stored locally, then show progress and call the server. Example: typed "12 34"
     * becomes "1234"; if mUserId is 1234 a toast is shown and nothing is sent.
     */
    private void addToBlacklist(String targetPhone) {
        if (TextUtils.isEmpty(targetPhone)) {
            return;
        }
        // Spaces are stripped before the self check compares the number.
        targetPhone = targetPhone.replace(" ", "");
        if (String.valueOf(mUserId).equals(targetPhone)) {
            showToast(R.string.blacklist_cannot_add, Toast.LENGTH_SHORT);
            return;
        }
        if (BlacklistDAO.hasInBlacklist(this, targetPhone)) {
            showToast(R.string.toast_duplicate_number_msg, Toast.LENGTH_SHORT);
        } else {
            mHasResponse = false;
            // Cancelling the progress dialog before any response cancels all requests tagged
            // BLACKLIST_ADD_TAG on the app's request queue.
            mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, 
                                                            true, new OnProgressDialogCancelListener() {
                @Override
                public void onProgressDialogCancel() {
                    if (!mHasResponse) {
                        try {
                            EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.BLACKLIST_ADD_TAG);
                        } catch (Exception e) { }
                    }
                }
            });
            // The add callback calls syncData, and that callback dismisses this progress dialog.
            callAddBlacklistAPI(targetPhone);
        }
    }
    
    /**
     * Adds numbers newly picked in the selector and removes the ones that were deselected.
     */
    private void addToBlacklist(List<String> phoneList) {
        if (phoneList == null) {
            return;
        }
        
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, 
                                                        true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    try {
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.BLACKLIST_ADD_TAG);
                    } catch (Exception e) { }
                }
            }
        });
        
        // Numbers the picker returned that were not on the list are joined with commas and added.
        // Example: mSelectList [A, B], picker [B, C] builds "C," and sends "C" to the add API.
        String phoneNumbers = "";
        int i = 0;
        for (i = 0; i < phoneList.size(); i++) {
            if (!mSelectList.contains(phoneList.get(i))) {
                phoneNumbers += phoneList.get(i) + ",";
            }
        }
        
        // The trailing comma is cut off before sending; the request is only sent when at least one
        // number was found.
        if (phoneNumbers.length() > 0) {
            phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);
            callAddBlacklistAPI(phoneNumbers);
        }
        
        // The same diff in the other direction: in the example above, A was deselected, so "A"
        // goes to the remove API. Both requests may run at once and share mHasResponse, so the
        // first reply marks both as answered.
        phoneNumbers = "";
        for (i = 0; i < mSelectList.size(); i++) {
            if (!phoneList.contains(mSelectList.get(i))) {
                phoneNumbers += mSelectList.get(i) + ",";
            }
        }
        
        if (phoneNumbers.length() > 0) {
            phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);
            callRemoveBlacklistAPI(phoneNumbers);
        }
    }
    
    /**
     * The success flag is not checked; every reply leads to syncData, so the list shows the server
     * state whether the add worked or not, and only a failed sync shows a toast.
     */
    private void callAddBlacklistAPI(String targetPhone) {
        SettingsAPI.addBlacklistAPI(this, targetPhone, new IResponseListener() {
            @Override
            public void onResponseResult(boolean success, int statusCode,
                    String resultMsg) {
                mHasResponse = true;
                
                syncData();
            }
        });
    }
    
    /**
     * Removes one number; unlike the comma-joined path, a successful reply deletes the row locally
     * and re-queries without asking the server for the list again, and a failure shows a toast.
     */
    private void removeFromBlacklist(final String targetPhone) {
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, 
                                                        true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    try {
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.BLACKLIST_REMOVE_TAG);
                    } catch (Exception e) { }
                }
            }
        });
        
        SettingsAPI.removeBlacklistAPI(this, targetPhone, new IResponseListener() {
            @Override
            public void onResponseResult(boolean success, int statusCode,
                    String resultMsg) {
                mHasResponse = true;
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e) {
                }
                
                if (success) {
                    BlacklistDAO.removeSingleBlacklist(BlacklistActivity.this, targetPhone);
                    // updateQuery re-reads the local store, so the deleted row disappears once the
                    // query completes.
                    updateQuery();
                } else {
                    showToast(R.string.toast_remove_failed, Toast.LENGTH_SHORT);
                }
            }
        });
    }
    
    /**
     * The guard ensures at least one number, so the substring below always has a trailing comma to
     * cut. Example: [A, B] builds "A,B," and sends "A,B".
     */
    private void removeFromBlacklist(final List<String> phoneList) {
        if (phoneList == null || phoneList.size() <= 0) {
            return;
        }
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, 
                                                        true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    try {
                        // Cancelling before a reply cancels all requests tagged
                        // BLACKLIST_REMOVE_TAG.
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.BLACKLIST_REMOVE_TAG);
                    } catch (Exception e) { }
                }
            }
        });
        String phoneNumbers = "";
        for (int i = 0; i < phoneList.size(); i++) {
            phoneNumbers += phoneList.get(i) + ",";
        }
        phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);
        callRemoveBlacklistAPI(phoneNumbers);
    }
    
    /**
     * Like callAddBlacklistAPI, it ignores success and calls syncData, which dismisses the
     * progress dialog and re-queries on a good fetch.
     */
    private void callRemoveBlacklistAPI(String targetPhone) {
        SettingsAPI.removeBlacklistAPI(this, targetPhone, new IResponseListener() {
            
            @Override
            public void onResponseResult(boolean success, int statusCode,
                    String resultMsg) {
                mHasResponse = true;
                
                syncData();
            }
        });
    }
    
    /**
     * notifyDataSetChanged only redraws with the current cursor; the new rows appear when the
     * query started by updateQuery completes.
     */
    private void refreshBlacklist() {
        updateQuery();
        mBlacklistAdapter.notifyDataSetChanged();
    }
    
    /**
     * Fetches the blacklist from the server. The callback ends pull-to-refresh and dismisses the
     * progress dialog, each in its own try so that one failing does not skip the other. On success
     * it re-runs the local query; on failure it shows a toast and keeps the old rows.
     */
    private void syncData() {
        SettingsAPI.getBlacklistAPI(this, new IResponseListener() {
            @Override
            public void onResponseResult(boolean success, int statusCode,
                    String resultMsg) {
                try {
                    mBlackListView.onRefreshComplete();
                    
                } catch (Exception e) {
                    
                }
                
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e) {
                }
                
                if (success) {
                    updateQuery();
                } else {
                    showToast(R.string.toast_update_failed, Toast.LENGTH_SHORT);
                }
            }
        });
    }
    
    private void syncBlacklistData() {
        
    }
    
    /**
     * The adapter clears its selection only when the mode actually changes; the bottom edit bar is
     * visible only in edit mode.
     */
    private void setEdit(boolean isEdit) {
        mBlacklistAdapter.setEdit(isEdit);
        mEditLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }
    
    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created the handler, here the main thread in buildLayout.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            MarketLog.d(TAG, "onQueryComplete(token = " + token + ")");
            //if finishing, should not do the onQueryComplete
            if (BlacklistActivity.this.isFinishing()) {
                return;
            }
            
            switch (token) {
                case QUERY_TOKEN:
                    MarketLog.d(TAG, "onQueryComplete blacklist...");

                    try {
                        // With a null cursor the adapter keeps its previous cursor and only the
                        // empty message is sent.
                        if (c == null) {
                            MarketLog.d(TAG, "onQueryComplete(): cursor==null; return");

                            if (mStopLoadHandler != null) {
                                mStopLoadHandler.sendEmptyMessage(QUERY_EMPTY_LIST);
                            }

                            return;
                        }
                        // A closed or empty cursor goes to the same empty path as null. An empty
                        // cursor is still handed to the adapter.
                        if (c.isClosed() || c.getCount() <= 0) {
                            // A closed cursor cannot be handed to the adapter; an open empty one
                            // is, so old rows are cleared.
                            if (!c.isClosed()) {
                                mBlacklistAdapter.changeCursor(c);
                            }
                            if (mStopLoadHandler != null) {
                                mStopLoadHandler.sendEmptyMessage(QUERY_EMPTY_LIST);
                            }
                        } else {
                            // changeCursor closes the cursor the adapter held before, so each
                            // completed query replaces the last.
                            mBlacklistAdapter.changeCursor(c);
                            if (mStopLoadHandler != null) {
                                mStopLoadHandler.sendEmptyMessage(QUERY_COMPLETE);
                            }
                        }
                    } catch (Exception e) {
                        MarketLog.e(TAG, "onQueryComplete error, e = " + e.toString());
                    }
                    break;
            }
        }
    }
    
    /**
     * Binds one cursor row per list item. Selection is kept as a set of numbers, not positions, so
     * it survives re-queries that move rows; edit mode swaps each row's remove button for a
     * checkbox.
     */
    private class BlacklistAdapter extends ResourceCursorAdapter {
        private Set<String> mSelectedNumbers = new HashSet<String>();
        private boolean mIsEdit = false;
        
        public ArrayList<String> getSelectedNumbers(){
            return new ArrayList<String>(mSelectedNumbers);
        }
        
        public void checkAllNumbers(boolean isCheckedAll) {
            mSelectedNumbers.clear();
            if (isCheckedAll) {
                // Moves the adapter's cursor to each row to read its number; CursorAdapter moves
                // the cursor again to each row's own position before binding, so drawing is not
                // affected.
                for (int i = getCursor().getCount() - 1; i >= 0; i--) {
                    getCursor().moveToPosition(i);
                    BlacklistBean bean = BlacklistUtils.readBlacklistItem(getCursor());
                    if (bean != null) {
                        mSelectedNumbers.add(bean.black_number);
                    }
                }
            }
            notifyDataSetChanged();
        }
        
        /**
         * Compares the selection size with the row count; example: 5 rows and 5 selected numbers
         * gives true, which sets the button label to deselect all.
         */
        public boolean isSelectedAll(){
            return mSelectedNumbers.size() >= getCursor().getCount();
        }
        
        public boolean isEdit() {
            return mIsEdit;
        }
        
        /**
         * Switching mode clears the selection, so edit mode always starts with nothing checked,
         * and redraws rows to show or hide the checkboxes.
         */
        public void setEdit(boolean isEdit) {
            if (mIsEdit != isEdit) {
                mIsEdit = isEdit;
                mSelectedNumbers.clear();
                notifyDataSetChanged();
            }
        }

        public BlacklistAdapter(Context context, Cursor c) {
            super(context, R.layout.blacklist_member_item_layout, c);
        }
        
        /**
         * Returns the row's number instead of the cursor; null when the position cannot be reached
         * or the bean reader returns null.
         */
        @Override
        public String getItem(int position) {
            String result = null;
            if (this.getCursor().moveToPosition(position)) {
                BlacklistBean bean = BlacklistUtils.readBlacklistItem(this.getCursor());
                if (bean != null) {
                    result = bean.black_number;
                }
            }
            return result;
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // A ViewHolder is stored in the tag so bindView reuses the found views instead of
            // searching the row each time.
            View view = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.nameView =(TextView) view.findViewById(R.id.name_view);
            holder.timeView = (TextView) view.findViewById(R.id.time_view);
            holder.removeBtn = (ImageButton) view.findViewById(R.id.remove_view);
            holder.selectCheckBox = (CheckBox)view.findViewById(R.id.select_check_box);
            view.setTag(holder);
            
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final BlacklistBean bean = BlacklistUtils.readBlacklistItem(cursor);
            if (bean == null) return;
            String phoneNumber = bean.black_number;
            // A number that is a user id is shown with the cloud contact label. That label only
            // appears in the "name(number)" form; with an empty display name the raw number is
            // shown.
            if (UserInfoUtils.isUserId(phoneNumber)) {
                phoneNumber = getString(R.string.cloud_contact);
            }
            String displayName = TextUtils.isEmpty(bean.display_name) ? bean.black_number : bean.display_name + "("
                    + phoneNumber + ")";
            holder.nameView.setText(displayName);
            // The stored creation time is formatted into the setting_time string.
            holder.timeView.setText(getString(R.string.setting_time, bean.create_time));
            
            // Rows are recycled, so the checked state is restored from the selection set on every
            // bind.
            if (mIsEdit) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                holder.removeBtn.setVisibility(View.GONE);
                holder.selectCheckBox.setChecked(mSelectedNumbers.contains(bean.black_number));
            } else {
                holder.removeBtn.setVisibility(View.VISIBLE);
                holder.selectCheckBox.setVisibility(View.GONE);
            }
            
            // Listeners are set again on every bind because a recycled row would otherwise hold
            // the bean of the row it showed before.
            holder.removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                      showRemoveFromBlacklistDialog(bean.display_name, bean.black_number);
                }
            });
            
            CheckBox cbSelect = holder.selectCheckBox;
            cbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles this row's number in the set, then recomputes isSelectedAll so the
                    // button label matches after each click.
                    if (!mSelectedNumbers.contains(bean.black_number)) {
                        mSelectedNumbers.add(bean.black_number);
                    } else {
                        mSelectedNumbers.remove(bean.black_number);
                    }
                    isSelectedAll = isSelectedAll();
                    mSelectAllButton.setText(isSelectedAll ? 
                                             R.string.dialog_deselect_all : R.string.dialog_select_all);
                }
            });
        }
    }
    
    private class ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public ImageButton removeBtn;
        public CheckBox selectCheckBox;
    }
}
