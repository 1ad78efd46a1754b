/*
 * Lists the people this account shares with and lets the user add or remove them. onCreate creates
 * mMemberList, builds the views and fetches the members. refreshSharedMember replaces mMemberList
 * with the result of parseJSON and tells ShareMemberAdapter to redraw. Adding goes from the phone
 * dialog to startToShare, which on code 0 may send a notification message and then refreshes. Each
 * row's remove button calls removeShareMember, which refreshes afterwards. Both write requests
 * share mProcessDialog and mHasResponse, so cancelling the dialog stops a pending request only
 * while no response has come back.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IMSShareAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IMSShareActivity extends EasiioActivity {

    private static final String TAG = "[EASIIOPBX]IMSShareActivity";

    private PullToRefreshListView mMembersListView;
    private ShareMemberAdapter mShareMemberAdapter;
    /**
     * ShareMemberAdapter reads this field on every call. Assigning a new list and then calling
     * notifyDataSetChanged is therefore enough to update the rows.
     */
    private List<ShareMember> mMemberList;
    private Dialog mProcessDialog;
    /**
     * Set to false when a share or delete request starts, and to true when its response arrives or
     * the dialog is cancelled. The cancel listeners check it, so the queue is not cancelled after
     * the answer has come back.
     */
    private boolean mHasResponse = false;
    /**
     * mEmptyView and mQueryProgressView are loading views in the layout. They are visible until
     * the first member query answers.
     */
    private View mEmptyView;
    private View mQueryProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ims_share_layout);
        // The list must exist before refreshSharedMember runs, because its callback calls clear()
        // on the current list before replacing it.
        mMemberList = new ArrayList<ShareMember>();
        buildLayout();
        refreshSharedMember();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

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
                showIMSShareDialog();
            }
        });

        mEmptyView = findViewById(R.id.empty_layout);
        mQueryProgressView = findViewById(R.id.query_proLoading);
        // Both views start visible so the user sees a loading state. The first refreshSharedMember
        // response hides them.
        mEmptyView.setVisibility(View.VISIBLE);
        mQueryProgressView.setVisibility(View.VISIBLE);

        mMembersListView = (PullToRefreshListView)findViewById(R.id.ims_share_members_listview);
        // This view is separate from mEmptyView. The inflated view with the no-shares text is what
        // the pull-to-refresh list shows when the adapter has no rows.
        View empty_view = LayoutInflater.from(this).inflate(R.layout.empty_layout, null);
        ((TextView)empty_view.findViewById(R.id.empty_textview)).setText(R.string.no_shares);
        mMembersListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mMembersListView.setEmptyView(empty_view);
        mMembersListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down sends the member query again. The query callback ends the pull
                // animation through onRefreshComplete.
                refreshSharedMember();
            }
        });

        mShareMemberAdapter = new ShareMemberAdapter();
        mMembersListView.setAdapter(mShareMemberAdapter);
    }

    /**
     * Shows a dialog with a phone-type input field. Whatever is typed there, including an empty
     * string, is passed to startToShare.
     */
    public void showIMSShareDialog() {
        final View textEntryView = LayoutInflater.from(this).inflate(
                R.layout.dialog_conference_dialpad, null);
        final EditText editText = (EditText)textEntryView.findViewById(R.id.digits);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setContentView(textEntryView);
        builder.setTitle(R.string.dialog_ims_share_title);
        builder.setIcon(R.drawable.icon_dialog_title_info);
        // The negative button carries the OK label and starts the share. The positive button
        // carries the Cancel label and only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String toNumber = editText.getText().toString();
                startToShare(toNumber);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        EasiioAlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
    }

    private void startToShare(String targetPhone) {
        // Reset before the dialog appears, so that cancelling this new request still works after
        // an earlier request has already answered.
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting_dot, true,
                new OnProgressDialogCancelListener() {

                    @Override
                    public void onProgressDialogCancel() {
                        if (!mHasResponse) {
                            mHasResponse = true;
                            try {
                                // Cancels only queued requests tagged for sharing, so a member
                                // refresh that is in flight keeps running. Any exception from the
                                // queue is printed and otherwise ignored.
                                EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.IMS_SHARE_SHARE_TAG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, false);
        mProcessDialog.show();
        DialogUtils.setDialogWidth(IMSShareActivity.this, mProcessDialog);
        IMSShareAPI.shareIMS(this, targetPhone, new IResponseListener() {

            @Override
            public void onResponseResult(boolean success, int responseCode, String response) {
                mHasResponse = true;
                try{
                    // Any exception from dismiss is swallowed so that the result handling below
                    // still runs.
                    mProcessDialog.dismiss();
                }catch(Exception e) {}

                // The outcome depends on responseCode, not on success. Code 0 means shared; codes
                // 1 to 4 each pick a specific failure toast; any other code shows nothing and does
                // not refresh.
                if(responseCode == 0) {
                    // On code 0 the response body is used as the contact to message. An empty body
                    // skips the message, but the list is still refreshed and the success toast
                    // still shows.
                    if(!TextUtils.isEmpty(response)) {
                        startToSendIMSShareMessage(response);
                    }
                    refreshSharedMember();
                    showToast(R.string.ims_share_success, Toast.LENGTH_SHORT);
                } else if(responseCode == 1) {
                    showToast(R.string.ims_share_failed, Toast.LENGTH_SHORT);
                } else if(responseCode == 2) {
                    showToast(R.string.ims_share_failed_no_permission, Toast.LENGTH_SHORT);
                } else if(responseCode == 3) {
                    showToast(R.string.ims_share_failed_target_not_exist, Toast.LENGTH_SHORT);
                } else if(responseCode == 4) {
                    showToast(R.string.ims_share_failed_has_shared, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void refreshSharedMember() {
        // The callback ignores success and responseCode. When the request fails, parseJSON returns
        // an empty list, so the screen then shows no members.
        IMSShareAPI.getShareIMSMmebers(this, new IResponseListener() {

            @Override
            public void onResponseResult(boolean success, int responseCode, final String response) {
                mMemberList.clear();
                // Assigning the new list here is what makes notifyDataSetChanged show it, because
                // the adapter reads mMemberList when it draws.
                mMemberList = parseJSON(response);
                if(mShareMemberAdapter == null) {
                    mShareMemberAdapter = new ShareMemberAdapter();
                }
                mShareMemberAdapter.notifyDataSetChanged();
                // Hidden on every response and never shown again, so later pull refreshes rely
                // only on the pull indicator.
                mEmptyView.setVisibility(View.GONE);
                mQueryProgressView.setVisibility(View.GONE);
                mMembersListView.onRefreshComplete();
            }
        });
    }

    /**
     * targetEasiioId is the member's user_shared value taken from the row, not the mobile number
     * shown on that row.
     */
    private void removeShareMember(final String targetEasiioId) {
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(this, R.string.deleting, true,
                new OnProgressDialogCancelListener() {

                    @Override
                    public void onProgressDialogCancel() {
                        if (!mHasResponse) {
                            mHasResponse = true;
                            try {
                                // Uses the delete tag, so only removal requests are cancelled.
                                EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.IMS_SHARE_DELETE_TAG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, false);
        mProcessDialog.show();
        DialogUtils.setDialogWidth(IMSShareActivity.this, mProcessDialog);
        IMSShareAPI.deleteShareIMSMember(this, targetEasiioId, new IResponseListener() {

            @Override
            public void onResponseResult(boolean success, int responseCode, final String response) {
                mHasResponse = true;
                try{
                    mProcessDialog.dismiss();
                }catch(Exception e) {}

                // Unlike sharing, the toast here depends only on success. The list is refreshed
                // whether or not the delete worked.
                showToast(success ? R.string.ims_share_delete_success : R.string.ims_share_delete_failed, Toast.LENGTH_SHORT);
                refreshSharedMember();
            }
        });
    }

    /**
     * Builds a MessageJSONBean with msg_type 23 and the user's display name, then sends it to
     * contact as text/html. Nothing is sent when UserInfoDAO returns no SIP info, and any
     * exception is printed and dropped.
     */
    private void startToSendIMSShareMessage(String contact) {
        try {
            EasiioApp app = (EasiioApp)getApplication();
            SipInfo sip_info = UserInfoDAO.getSipInfo(this);
            if (sip_info != null){
                long my_userid = EasiioProviderHelper.getCurrentUserId(this);
                MessageJSONBean bean = new MessageJSONBean();
                bean.msg_type = 23;
                bean.displayname = UserInfoUtils.getUserDisplayName(this);
                // The destination address combines contact with the stored SIP realm. The sender
                // argument is the current user id converted to a string.
                String desturl = MessagesUtils.getDestUrl(contact, sip_info.sip_realm);
                app.sendMessage(desturl, String.valueOf(my_userid), 
                        "text/html", MessageJSONUtils.createMessageJSON(System.currentTimeMillis(), bean));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One parsed member. mobile_number is the row label, share_time fills the share_time format
     * string, and user_shared is the id passed to removeShareMember.
     */
    private class ShareMember {
        public String mobile_number;
        public String share_time;
        public String user_shared;
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public ImageButton removeBtn;
    }

    /**
     * Expects an object whose "response" object holds a "results" array of items with
     * mobile_number, share_time and user_shared. A missing key, a wrong type or unparsable text
     * throws; the exception is logged and parsing stops. Items read before the failure are kept,
     * so the returned list may be partial but is never null.
     */
    private List<ShareMember> parseJSON(String response) {
        List<ShareMember> list = new ArrayList<ShareMember>();
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONObject("response").getJSONArray("results");
            if(array != null) {
                for(int i = 0; i < array.length(); i ++) {
                    ShareMember member = new ShareMember();
                    JSONObject item = array.getJSONObject(i);
                    member.mobile_number = item.getString("mobile_number");
                    member.share_time = item.getString("share_time");
                    member.user_shared = item.getString("user_shared");
                    list.add(member);
                }
            }
        } catch(Exception ex) {
            MarketLog.e(TAG, "parseJSON failed, ex : " + ex.getMessage());
        }
        return list;
    }

    private class ShareMemberAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public ShareMemberAdapter() {
            mInflater = LayoutInflater.from(IMSShareActivity.this);
        }

        @Override
        public int getCount() {
            // Reads mMemberList on every call, so a list swapped in by refreshSharedMember is
            // picked up at the next redraw.
            return mMemberList != null ? mMemberList.size() : 0;
        }

        @Override
        public ShareMember getItem(int position) {
            return mMemberList != null ? mMemberList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids do not follow members across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.ims_share_member_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.name_view);
                viewHolder.timeView = (TextView)convertView.findViewById(R.id.time_view);
                viewHolder.removeBtn = (ImageButton)convertView.findViewById(R.id.remove_view);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row brings its ViewHolder back from the tag set when the row was
                // first inflated.
                viewHolder =  (ViewHolder)convertView.getTag();
            }
            final ShareMember member = getItem(position); 
            if(member == null) {
                convertView = null;
            } else {
                viewHolder.nameView.setText(member.mobile_number);
                viewHolder.timeView.setText(getString(R.string.share_time, member.share_time));
                // A new listener is set on every bind, so a recycled row always removes the member
                // it currently shows.
                viewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeShareMember(member.user_shared);
                    }
                });
            }
            return convertView;
        }
    }
}
