/*
 * Lets the user invite someone to the organisation by phone number. A TextWatcher enables the
 * invite button only while the field has text. A tap calls inviteMember, which checks the number
 * with SettingsUtils.isMobileNO, shows a cancellable progress dialog and sends the request through
 * OrgMemberAPI. The response callback dismisses the dialog and turns the result into a toast. The
 * cancel listener checks mHasResponse, so cancelling stops the queued request only before the
 * answer arrives.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.OrgMemberAPI;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

import org.apache.http.util.TextUtils;

public class InviteMemberActivity extends EasiioActivity {

    private static final String TAG = "[EASIIOPBX]InviteMemberActivity";

    private EditText mPhoneEditText;
    private Button mInviteButton;

    private boolean mHasResponse = false;
    private Dialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        MarketLog.i(TAG, "onCreate...");
        setContentView(R.layout.invite_member_layout);
        buildLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        MarketLog.i(TAG, "onResume...");
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MarketLog.i(TAG, "onPause...");
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MarketLog.i(TAG, "onDestroy...");
    }

    private void buildLayout() {
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPhoneEditText = (EditText) findViewById(R.id.phone_edittext);
        mInviteButton = (Button) findViewById(R.id.invite_button);
        // Starts disabled because the field starts empty. From then on, afterTextChanged keeps the
        // button state in step with the text.
        mInviteButton.setEnabled(false);
        mInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inviteMember();
            }
        });

        mPhoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after both typing and deleting, so clearing the field back to an empty
                // string disables the button again.
                if(s != null && !TextUtils.isEmpty(s.toString())) {
                    mInviteButton.setEnabled(true);
                } else {
                    mInviteButton.setEnabled(false);
                }
            }
        });
    }

    private void inviteMember() {
        String phone = mPhoneEditText.getEditableText().toString();
        // Repeats the empty check, so an empty field never reaches validation or the network.
        if(!TextUtils.isEmpty(phone)) {
            // A number that fails isMobileNO gets a toast, and no request is sent.
            if(!SettingsUtils.isMobileNO(phone)) {
                showToast(R.string.setting_not_rignt_phonenumber, Toast.LENGTH_SHORT);
            } else {
                // Reset for each request, so an answer to an earlier invite does not block
                // cancelling this one.
                mHasResponse = false;
                mProgressDialog = DialogUtils.showProgressDialog(this, R.string.inviting, true,
                        new OnProgressDialogCancelListener() {
                    @Override
                    public void onProgressDialogCancel() {
                        if (!mHasResponse) {
                            // Cancels only queued requests tagged for invitations, and only while
                            // the response callback has not yet set mHasResponse.
                            EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.ORG_INVITE_MEMBER_TAG);
                        }
                    }
                });
                OrgMemberAPI.inviteMember(this, phone, new IResponseListener() {

                    @Override
                    public void onResponseResult(boolean success, int responseCode, String response) {
                        mHasResponse = true;
                        try{
                            // Any exception from dismiss is ignored so the result toast still
                            // shows.
                            mProgressDialog.dismiss();
                        }catch(Exception e){}
                        // success is checked first. Only on failure does responseCode choose the
                        // toast: 1 invite failed, 2 network unavailable, 3 no such user, 4 not an
                        // admin, 5 already invited, 6 already in the organisation, and any other
                        // code the generic failure.
                        if(success) {
                            showToast(R.string.invite_member_success, Toast.LENGTH_SHORT);
                        } else {
                            if(responseCode == 1) {
                                showToast(R.string.invite_member_failed, Toast.LENGTH_SHORT);
                            } else if(responseCode == 3) {
                                showToast(R.string.invite_member_failed_no_exist, Toast.LENGTH_SHORT);
                            } else if(responseCode == 2) {
                                showToast(R.string.network_unavailable, Toast.LENGTH_SHORT);
                            } else if(responseCode == 4) {
                                showToast(R.string.invite_member_failed_not_admin, Toast.LENGTH_SHORT);
                            } else if(responseCode == 5) {
                                showToast(R.string.invite_member_failed_has_invited, Toast.LENGTH_SHORT);
                            } else if(responseCode == 6) {
                                showToast(R.string.invite_member_failed_already_in_org, Toast.LENGTH_SHORT);
                            } else {
                                showToast(R.string.invite_member_failed, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
            }
        }
    }
}
