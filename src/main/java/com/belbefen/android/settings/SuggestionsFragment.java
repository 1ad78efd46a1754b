/*
 * Fragment version of the suggestion form, inflating the same layout and following the same flow
 * as SuggestionsActivity: the button is enabled by non-empty content, a network check runs, then a
 * progress dialog, then user and company ids are collected and a UserInfoAPI call is made. The
 * result callback marks the response as received so a later dialog cancel no longer cancels queued
 * requests. It stops early if the fragment is no longer attached to an activity. On success the
 * host activity, when it implements OnClickSettingViewListener, is told through
 * onClickSubmitFeedback.
 */
package com.belbefen.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.contacts.company.CompanyBean;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

import org.apache.http.util.TextUtils;

public class SuggestionsFragment extends Fragment {
    public static final String TAG = "[EASIIO]" + SuggestionsFragment.class.getSimpleName();
    
    private EditText mReplyContentText;
    private EditText mReplyContactText;
    private Button mSubmitButton;
    
    private Dialog mProcessDialog;
    
    /**
     * False from the start of a submit until its result arrives; the cancel listener cancels
     * queued requests only while it is false.
     */
    private boolean mHasResponse;
    
    /**
     * Null when the host activity does not implement the interface; the success path checks for
     * this before calling it.
     */
    private OnClickSettingViewListener mOnClickSettingViewListener;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // A host of another type throws ClassCastException here, which is caught and printed
            // so attaching still succeeds.
            mOnClickSettingViewListener = (OnClickSettingViewListener)activity;
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestions_layout, container, false);
        
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up from the inflated root passed in, since the fragment has no view of
        // its own before onCreateView returns.
        mReplyContentText = (EditText)view.findViewById(R.id.reply_content);
        mReplyContactText = (EditText)view.findViewById(R.id.reply_contacts);
        
        mSubmitButton = (Button)view.findViewById(R.id.confirm_button);
        // Kept disabled until the content watcher sees non-empty text.
        mSubmitButton.setEnabled(false);
        
        mReplyContentText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty content disables the button again; whitespace alone counts as content.
                mSubmitButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
            
        });
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // getActivity() is used as the context for the network check, alerts and the
                // request.
                if (!NetworkUtils.isEasiioAvailable(getActivity())) {
                    DialogUtils.showEasiioAlertDialog(getActivity(),
                            R.string.cannot_submit, R.string.call_error_message_network_error);
                } else {
                    submitSuggestions(getActivity(), 
                            mReplyContentText.getText().toString(), mReplyContactText.getText().toString());
                }
            }
        });
        
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void submitSuggestions(Context context, String replyContent, String replyContacts) {
        MarketLog.d(TAG, "start to submit suggestions");
        
        mHasResponse = false;
        // Cancelling this dialog before the response clears every queued request tagged
        // SAVE_SUGGESTION_TAG.
        mProcessDialog = DialogUtils.showProgressDialog(context, R.string.submitting_dot, true, 
                new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SAVE_SUGGESTION_TAG);
                }
            }
        });
        
        UserInfo userInfo = UserInfoDAO.getUserInfo(context);
        // Missing user info leaves both id and name as empty strings in the request.
        String userId = "";
        String userName = "";
        if (userInfo != null) {
            userId = String.valueOf(userInfo.user_id);
            userName = userInfo.user_display_name;
        }
        
        String orgId = "";
        String orgInfoStr = EasiioProviderHelper.getCompanyInfoStr(getActivity());
        // An unparsable or absent company string gives a null bean, leaving orgId empty.
        CompanyBean bean = CompanyUtils.getCompanyByJson(orgInfoStr);
        if (bean != null) {
            orgId = bean.id;
        }
        
        UserInfoAPI.saveSuggestion(context, userId, orgId, userName, replyContent, replyContacts, new UserInfoAPI.OnSaveSuggestionListener() {
            
            @Override
            public void onSaveSuggestionResult(boolean result) {
                // Set before anything else so a cancel arriving after the result does not touch
                // the queue.
                mHasResponse = true;
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e) {
                    
                }
                
                // The response can arrive after the fragment has detached; without an activity no
                // toast can be shown, so the callback stops after closing the dialog.
                if (getActivity() == null) {
                    return;
                }
                
                if (result) {
                    Toast.makeText(getActivity(), R.string.submit_suggestion_success, Toast.LENGTH_SHORT).show();
                    // Clearing the content field fires the watcher with empty text, which disables
                    // the submit button again.
                    mReplyContentText.setText("");
                    mReplyContactText.setText("");
                    
                    if (mOnClickSettingViewListener != null) {
                        mOnClickSettingViewListener.onClickSubmitFeedback();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.submit_suggestion_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        MarketLog.d(TAG, "end submit suggestions");
    }
}
