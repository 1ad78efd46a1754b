/*
 * Full-screen incoming conference invite that rings over the lock screen until the user joins,
 * cancels or 30 seconds pass. The invite arrives as JSON in an intent extra and is parsed into
 * mConferenceBean and checked. buildLayout then starts a server sync of the conference and fills
 * in the host's name. Join clicks, sync results and the ring-off timeout all pass through mHandler
 * on the main thread, which lets a join wait for a sync that has not finished. A bound SIP service
 * is used to stop the ringtone and release the wake lock when the screen closes.
 */
package com.belbefen.android.conference;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.lanvazo.android.sip.service.ServicePJSIP;
import com.belbefen.android.R;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;

public class ConferenceInviteActivity extends EasiioActivity {
    private static final String TAG = "[EASIIO]ConferenceInviteActivity";

    /**
     * Message codes for mHandler: the sync finished, join was clicked, and the no-answer timeout
     * fired.
     */
    private static final int SYNC_COMPLETE = 0;
    private static final int CLICK_JOIN = 1;
    private static final int RING_OFF = 2;

    private ConferenceBean mConferenceBean;
    /**
     * mHasSync and mSyncResult hold a sync result that arrived before join was clicked;
     * buildLayout resets mHasSync for each new invite.
     */
    private boolean mHasSync = false;
    private boolean mSyncResult;
    /**
     * Progress dialog shown when join is clicked before the sync finishes; a showing dialog tells
     * SYNC_COMPLETE that the user is already waiting.
     */
    private Dialog mJoinDialog;

    private TextView mConferenceNameView;
    private TextView mConferenceContentView;
    private Button mJoinButton;
    private Button mCancelButton;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SYNC_COMPLETE:
                // If the user is already waiting on the dialog, the result is acted on now: on
                // success the chat for this group opens, otherwise a failure toast shows, and then
                // the screen closes. Otherwise the result is stored for CLICK_JOIN.
                boolean syncResult = (Boolean) msg.obj;
                if (mJoinDialog != null && mJoinDialog.isShowing()) {
                    mJoinDialog.dismiss();
                    if (syncResult) {
                        Intent i = new Intent(ConferenceInviteActivity.this,
                                ConferenceChatActivity.class);
                        i.setAction("com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE");
                        i.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                mConferenceBean.group_uuid);
                        startActivity(i);
                    } else {
                        Toast.makeText(ConferenceInviteActivity.this,
                                R.string.join_conference_failed, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    mSyncResult = syncResult;
                    mHasSync = true;
                }
                break;
            case CLICK_JOIN:
                // Mirrors the case above: with a stored result the join completes at once; without
                // one a progress dialog is shown and SYNC_COMPLETE finishes the join.
                if (mHasSync) {
                    if (mSyncResult) {
                        Intent i = new Intent(ConferenceInviteActivity.this,
                                ConferenceChatActivity.class);
                        i.setAction("com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE");
                        i.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID",
                                mConferenceBean.group_uuid);
                        startActivity(i);
                    } else {
                        Toast.makeText(ConferenceInviteActivity.this,
                                R.string.join_conference_failed, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    mJoinDialog = DialogUtils.showProgressDialog(ConferenceInviteActivity.this,
                            R.string.loading_dot,
                            false,
                            null);
                }
                break;
            case RING_OFF:
                // No answer in time, so the invite is recorded as a missed conference notification
                // for this group before the screen closes.
                MessagesNotification
                        .updateMissedConferenceNotification(ConferenceInviteActivity.this,
                                mConferenceBean.group_uuid);
                finish();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Set asynchronously by onServiceConnected, so it can still be null while ringing; its callers
     * check for null or catch the failure.
     */
    private IServicePJSIP mService = null;
    /**
     * Bound with BIND_AUTO_CREATE in onCreate and unbound in onDestroy; unBindSipService nulls it,
     * so the unbind runs at most once.
     */
    private ServiceConnection m_serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MarketLog.w(TAG, "onServiceConnected is starting...");
            mService = IServicePJSIP.Stub.asInterface(service);
            if (mService == null) {
                MarketLog.e(TAG, "onServiceConnected(): Failed to get IServicePJSIP");
            } else {
                MarketLog.w(TAG, "onServiceConnected finished");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MarketLog.i(TAG, "onServiceDisconnected is starting...");
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate...");

        Intent i = getIntent();
        // Each failure path finishes before setContentView, so nothing is shown for an invite that
        // cannot be read.
        if (i == null) {
            MarketLog.e(TAG, "onCreate intent is null.");
            finish();
            return;
        } else {
            String jsonStr = i.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR");
            if (TextUtils.isEmpty(jsonStr)) {
                MarketLog.e(TAG, "onCreate jsonStr is null.");
                finish();
                return;
            }

            mConferenceBean = ConferenceUtils.getConferenceBeanByJSON(jsonStr);
            // group_uuid, dialin_number, guest_access and host_user_id must all be non-empty; a
            // null result from getConferenceBeanByJSON also ends here.
            if (mConferenceBean == null || TextUtils.isEmpty(mConferenceBean.group_uuid)
                    || TextUtils.isEmpty(mConferenceBean.dialin_number)
                    || TextUtils.isEmpty(mConferenceBean.guest_access)
                    || TextUtils.isEmpty(mConferenceBean.host_user_id)) {
                MarketLog.e(TAG, "onCreate mConferenceBean is null or some params is null.");
                finish();
                return;
            }
        }

        // The ringtone and wake lock are handled through this service, so a failed bind ends the
        // invite before any layout is shown.
        if (!bindSipService(getApplicationContext())) {
            MarketLog.e(TAG, "onCreate(): Bind failed; FINISH");
            finish();
            return;
        }

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.conference_invite_layout);

        buildLayout();
        // Treat the invite as missed if nobody answers within 30 seconds
        Message msg = mHandler.obtainMessage();
        msg.what = RING_OFF;
        mHandler.sendMessageDelayed(msg, 1000 * 30);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A further invite delivered to the running screen replaces the current one, after the
        // same checks as onCreate.
        Intent i = intent;
        if (i == null) {
            MarketLog.e(TAG, "onNewIntent intent is null.");
            finish();
            return;
        } else {
            String jsonStr = i.getStringExtra("com.belbefen.android.EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR");
            if (TextUtils.isEmpty(jsonStr)) {
                MarketLog.e(TAG, "onNewIntent jsonStr is null.");
                finish();
                return;
            }

            // The earlier invite was not answered, so it is recorded as missed now.
            if (mHandler.hasMessages(RING_OFF)) {
                mHandler.removeMessages(RING_OFF);
                MessagesNotification.updateMissedConferenceNotification(this,
                        mConferenceBean.group_uuid);
            }

            // Replacing mConferenceBean makes callbacks from the previous invite's sync fail the
            // identity check in buildLayout, so they are dropped.
            mConferenceBean = ConferenceUtils.getConferenceBeanByJSON(jsonStr);
            if (mConferenceBean == null || TextUtils.isEmpty(mConferenceBean.group_uuid)
                    || TextUtils.isEmpty(mConferenceBean.dialin_number)
                    || TextUtils.isEmpty(mConferenceBean.guest_access)
                    || TextUtils.isEmpty(mConferenceBean.host_user_id)) {
                MarketLog.e(TAG, "onNewIntent mConferenceBean is null or some params is null.");
                finish();
                return;
            }
        }

        // buildLayout resets the join state for the new invite, and the timeout below starts a
        // fresh 30-second wait.
        buildLayout();
        Message msg = mHandler.obtainMessage();
        msg.what = RING_OFF;
        mHandler.sendMessageDelayed(msg, 1000 * 30);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both of these calls go through mService, so they run before the service is unbound.
        inCallRingtoneOff();
        inCallReleaseWakeLock();
        unBindSipService(getApplicationContext());

        try {
            // Removing the pending RING_OFF keeps a closed invite from being counted as missed
            // later; the sync callback checks isFinishing before it uses mHandler, which is nulled
            // here.
            mHandler.removeMessages(RING_OFF);
            mHandler = null;
        } catch (Exception e) {
        }

        try {
            // Undoes the flags buildLayout set to keep the screen on and show over the keyguard.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception e) {
        }

        super.leakCleanUpRootView();
    }

    private void buildLayout() {
        if (mConferenceBean.is_group_chat) {
            // group chat conferences are not shown as an invite
            finish();
        } else {
            // Per-invite state is reset so that a result or dialog left from an earlier invite is
            // not applied to this one.
            mHasSync = false;
            mJoinDialog = null;
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            // Captured so the sync callback can tell whether its conference is still the current
            // invite.
            final ConferenceBean syncBean = mConferenceBean;
            ConferenceNewAPI.syncConferenceInfoAndMember(this,
                    mConferenceBean.group_uuid,
                    new ConferenceNewAPI.OnConferenceSyncResponseListener() {
                        @Override
                        public void onConferenceSyncResponse(boolean result) {
                            // The callback may arrive after the invite closed. It posts only while
                            // the activity is not finishing, because onDestroy sets mHandler to
                            // null, and only while this conference is still the current invite.
                            if (!isFinishing() && syncBean == mConferenceBean) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = SYNC_COMPLETE;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });

            // The host's name is looked up by easiio id in the signed-in user's company directory;
            // if it is missing or empty, the raw host_user_id is shown instead.
            long userId = EasiioProviderHelper.getCurrentUserId(this);
            CompanyUser hostUser = CompanyDAO.getCompanyUserByEasiioId(this,
                    userId,
                    mConferenceBean.host_user_id);

            mConferenceNameView = (TextView) findViewById(R.id.conference_name_textview);
            mConferenceContentView = (TextView) findViewById(R.id.conference_content_textview);
            mJoinButton = (Button) findViewById(R.id.conference_button_join);
            mCancelButton = (Button) findViewById(R.id.conference_button_cancel);

            String content = null;
            if (hostUser != null && !TextUtils.isEmpty(hostUser.display_name)) {
                content = getString(R.string.conference_invite_content, hostUser.display_name);
            } else {
                content = getString(R.string.conference_invite_content, mConferenceBean.host_user_id);
            }

            mConferenceNameView.setText(mConferenceBean.conf_name);
            mConferenceContentView.setText(content);

            mJoinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The ringtone stops at once, while the join goes through the handler so it is
                    // ordered with the sync result on the main thread.
                    inCallRingtoneOff();
                    Message msg = mHandler.obtainMessage();
                    msg.what = CLICK_JOIN;
                    mHandler.sendMessage(msg);
                }
            });

            mCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling only closes the screen; onDestroy removes the pending RING_OFF,
                    // so a cancelled invite is not recorded as missed.
                    finish();
                }
            });
        }
    }

    /**
     * Returns false only when bindService reports failure; the connection itself completes later
     * in onServiceConnected.
     */
    private boolean bindSipService(Context context) {
        boolean result = true;
        Intent it = new Intent(context, ServicePJSIP.class);

        boolean bindResult = context.bindService(it, m_serviceConn, Context.BIND_AUTO_CREATE);
        if (bindResult) {
            MarketLog.w(TAG, "ServicePJSIP was binded successfuly");
        } else {
            MarketLog.e(TAG, "Failed to bind ServicePJSIP");
            result = false;
        }
        return result;
    }

    private void unBindSipService(Context context) {
        MarketLog.i(
                TAG,
                "unBindSipServiceRoutine():start... Valid context:" + (context != null)
                        + " valid service:" + (m_serviceConn != null));
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the broad catch; the connection is nulled either way.
        if (context != null) {
            try {
                if (m_serviceConn != null) {
                    context.unbindService(m_serviceConn);
                }
            } catch (Throwable e) {
                MarketLog.e(TAG, "unBindSipServiceRoutine():unbindService:error:" + e.toString());
            } finally {
                m_serviceConn = null;
            }
        }
        MarketLog.i(TAG, "unBindSipService finished");
    }

    private void inCallReleaseWakeLock() {
        try {
            // A null mService or a failing remote call throws here, and the exception is caught
            // and logged.
            mService.releaseWakeLock();
        } catch (Exception e) {
            MarketLog.e(TAG, "inCallReleaseWakeLock failed: " + e.toString());
        }

        finish();
    }

    private void inCallRingtoneOff() {
        // mService is null until the service connects, and then there is nothing to stop.
        if (mService != null) {
            try {
                mService.ringtone_stop();
            } catch (RemoteException e) {
                MarketLog.e(TAG, "RejectListener ringtone_stop Failed", e);
            }
        }
    }
}
