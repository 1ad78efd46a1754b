/*
 * Starts an outgoing call from an activity, choosing among the system dialer, an in-app VoIP call
 * and a server-placed hardphone call. call() checks network availability first, then either goes
 * straight to callDirectly, which hands the number and SIP domain to CallValidator through
 * startActivityForResult, or shows a chooser dialog whose buttons route to callDirectly or
 * callWithHardphone. callWithHardphone shares one progress dialog and the mHasResponse flag with
 * that dialog's cancel listener, so a cancelled request's late answer produces no toast. Each
 * instance works with the single activity passed to its constructor.
 */
package com.belbefen.android.ringout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.CallControlAPI;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.NumberHelper;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.voip.VoIPSettingsDAO;

public class RingOutAgent{
    private static final String TAG = "[Easiio]RingOutAgent";
    private EasiioApp mApp;
    private Activity mActivity;
    /**
     * False while a hardphone request is pending; set true when the user cancels the progress
     * dialog, which makes the completion callback skip its dismiss and toast.
     */
    private boolean mHasResponse;
    /**
     * Built once in the constructor and reused by every callWithHardphone call.
     */
    private Dialog mProcessDialog;

    public RingOutAgent(Activity activity) {
        this.mActivity = activity;
        this.mApp = (EasiioApp) activity.getApplication();
        this.mHasResponse = false;
        this.mProcessDialog = DialogUtils.showProgressDialog(activity, R.string.loading_dot, true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                // Acts only if the request is still pending: it marks the request answered and
                // drops queued requests carrying the make-call tag.
                if (!mHasResponse){
                    mHasResponse = true;
                    try {
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.MAKE_CALL_WITH_ALLPHONE_TAG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }, false);
    }

    /**
     * These overloads fill in a null name and/or isCallDirectly = false, then delegate to the
     * four-argument call.
     */
    public boolean call(String toNumber, int hasVideo) {
        return call(toNumber, null, false, hasVideo);
    }

    public boolean call(String toNumber, String toName, int hasVideo) {
        return call(toNumber, toName, false, hasVideo);
    }

    public boolean call(String toNumber, boolean isCallDirectly, int hasVideo) {
        return call(toNumber, null, isCallDirectly, hasVideo);
    }

    /**
     * Returns false when no call was started: no network, or callDirectly failed with
     * isCallDirectly set. True is returned once a call is handed off or the chooser dialog is
     * shown, before the user picks an option, so it does not mean the call went through.
     */
    public boolean call(final String toNumber, final String toName, final boolean isCallDirectly, final int hasVideo) {
        MarketLog.i(TAG, "Calling : toNumber = " + toNumber + ", toName = " + toName + ", isCallDirectly = " + isCallDirectly + ", hasVideo = " + hasVideo);

        if (!NetworkUtils.isEasiioAvailable(mActivity)) {
            // Without network, numbers that are app user ids fall through to the error alert;
            // other numbers reach the dialer only when the native-call setting is on.
            if (VoIPSettingsDAO.isOpenNativeCall(mActivity) && !UserInfoUtils.isUserId(toNumber)) {
                //call with native
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", toNumber, null));
                // ACTION_DIAL only pre-fills the system dialer; the number is still recorded as
                // the last called one, and false is returned because no in-app call started.
                NativePhoneCallHelper.useNativePhoneAppToCall(mActivity, intent);
                EasiioProviderHelper.saveLastCallNumber(mActivity, toNumber);
                return false;
            } else {
                DialogUtils.showEasiioAlertDialog(mActivity, R.string.voip_call_failed, R.string.network_unavailable_msg);
                return false;
            }
        } 
        
        if (isCallDirectly) {
            return callDirectly(toNumber, toName, hasVideo, false);
        } else {
            // With no bound device there is nothing to choose, so the number goes straight to a
            // VoIP call; this path returns true whatever callDirectly returns.
            boolean hasBindRW40 = EasiioProviderHelper.hasDevBind(mActivity);
            if (!hasBindRW40) {
                callDirectly(toNumber, toName, hasVideo, false);
                return true;
            } else {
                View v = LayoutInflater.from(mActivity).inflate(R.layout.dialog_select_call_type_layout, null);
                EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mActivity);
                builder.setIcon(R.drawable.icon_dialog_title_for_menu);
                builder.setTitle(R.string.select_call_type);
                builder.setContentView(v);
                final EasiioAlertDialog dialog = builder.create();
                Button callDirectlyBtn = (Button) dialog.findViewById(R.id.button_call_directly);
                Button callWithHardphoneBtn = (Button) dialog.findViewById(R.id.button_call_with_hardphone);
                Button callWithProxy = (Button) dialog.findViewById(R.id.button_call_with_proxy);
                Button callWithNativeBtn = (Button) dialog.findViewById(R.id.button_call_with_native);

                // User ids and extension numbers get no native-dialer button.
                if (UserInfoUtils.isUserId(toNumber) || UserInfoUtils.isExtNumber(toNumber)) {
                    callWithNativeBtn.setVisibility(View.GONE);
                } else {
                    callWithNativeBtn.setVisibility(View.VISIBLE);
                }

                // Inside this branch hasBindRW40 is always true, so the proxy button is visible.
                if (hasBindRW40) {
                    callWithProxy.setVisibility(View.VISIBLE);
                } else {
                    callWithProxy.setVisibility(View.GONE);
                }
                // Native and hardphone call options are always hidden
                callWithNativeBtn.setVisibility(View.GONE);
                callWithHardphoneBtn.setVisibility(View.GONE);

                callDirectlyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callDirectly(toNumber, toName, hasVideo, false);
                    }
                });

                callWithHardphoneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callWithHardphone(toNumber);
                    }
                });

                // Unlike the other buttons, this one leaves the chooser open while the dialer is
                // launched.
                callWithNativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", toNumber, null));
                        NativePhoneCallHelper.useNativePhoneAppToCall(mActivity, intent);
                        EasiioProviderHelper.saveLastCallNumber(mActivity, toNumber);
                    }
                });

                // Same VoIP path as the direct button but with isCallViaRW40 = true, which reaches
                // CallValidator as the with-header extra.
                callWithProxy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callDirectly(toNumber, toName, hasVideo, true);
                    }
                });
                
                dialog.show();
                DialogUtils.setDialogWidth(mActivity, dialog);

                return true;
            }
        }
    }

    /**
     * Returns false for an empty number, for a missing SIP domain (after showing an alert), or for
     * a null or finishing activity; otherwise starts CallValidator for a result under the ringout
     * request code and returns true. The number is formatted before it goes into the intent, while
     * toName may be null.
     */
    private boolean callDirectly(String toNumber, String toName, int hasVideo, boolean isCallViaRW40) {
        if (!TextUtils.isEmpty(toNumber)) {
            String domainStr = EasiioProviderHelper.getSipDomain(mActivity);
            if (TextUtils.isEmpty(domainStr)) {
                MarketLog.e(TAG, "domain is null.");
                DialogUtils.showEasiioAlertDialog(mActivity, R.string.voip_call_failed, R.string.voip_call_failed_no_sipinfo);
                return false;
            }
            // A null or finishing activity returns false without any alert.
            if (mActivity != null && !mActivity.isFinishing()) {
                Intent i = new Intent(mApp, CallValidator.class);
                i.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER", NumberHelper.formatPhoneNumber(toNumber));
                i.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NAME", toName);
                i.putExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_DOMAIN", domainStr);
                i.putExtra("com.belbefen.android.extra.EXTRA_VOIP_HAS_VIDEO", hasVideo);
                i.putExtra("com.belbefen.android.extra.EXTRA_VOIP_WITH_HEADER", isCallViaRW40);
                mActivity.startActivityForResult(i, EasiioConstants.ACTIVITY_REQUEST_CODE_RINGOUT_CALL);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the cancel flag, shows the shared progress dialog and asks the server through
     * CallControlAPI to place the call for the current user id; the outcome is reported only as a
     * toast, not as a return value.
     */
    public void callWithHardphone(String telNum) {
        mHasResponse = false;
        mProcessDialog.show();
        DialogUtils.setDialogWidth(mActivity, mProcessDialog);
        long user_id = EasiioProviderHelper.getCurrentUserId(mActivity);
        CallControlAPI.makeCallWhithAllphone(mActivity, String.valueOf(user_id), telNum, new CallControlAPI.OnMakeCallWithAllphoneCompleteListener() {
            @Override
            public void onMakeCallWithAllphoneComplete(int status) {
                // Skipped once the user has cancelled; errors from dismiss are swallowed so the
                // toast still shows.
                if (!mHasResponse) {
                    try {
                        mProcessDialog.dismiss();
                    } catch (Exception e){
                    }
                    int result_id;
                    // Status 0 shows success, 2 the offline message, and 1 or any other value the
                    // generic failure; for example status 5 shows the failed text.
                    switch (status) {
                        case 0:
                            result_id = R.string.call_with_hardphone_success;
                            break;
                        case 2:
                            result_id = R.string.call_with_hardphone_failed_offline;
                            break;
                        case 1:
                        default:
                            result_id = R.string.call_with_hardphone_failed;
                            break;
                    }
                    Toast.makeText(mActivity, result_id, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
