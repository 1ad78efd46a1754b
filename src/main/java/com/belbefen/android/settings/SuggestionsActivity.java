/*
 * Shows a feedback form where the user types a suggestion and an optional contact, and sends both
 * to the server. The submit button is enabled only while the suggestion field holds text. Pressing
 * it checks the network, shows a progress dialog and collects the stored user id, display name and
 * company id. It then posts everything through UserInfoAPI, and the callback closes the dialog and
 * reports the outcome in a toast. Both the on-screen back button and the hardware back key ask for
 * confirmation before the screen is left.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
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

public class SuggestionsActivity extends EasiioActivity {

    private static final String TAG = "[EASIIO]" + SuggestionsActivity.class.getSimpleName();

    /** The button which is used to back to previous page. */
    private ImageButton mBackButton;
    
    private EditText mReplyContentText;
    private EditText mReplyContactText;
    private Button mSubmitButton;
    
    /**
     * Replaced on every submit and dismissed by that submit's result callback.
     */
    private Dialog mProcessDialog;
    
    /**
     * Reset to false at the start of each submit and read by the progress dialog's cancel listener
     * to decide whether pending requests are cancelled.
     */
    private boolean mHasResponse;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.suggestions_layout);
        
        buildLayout();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are reported to the statistics service in pairs.
        StatService.onResume(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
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
        leakCleanUpRootView();
    }

    private void buildLayout() {
        mBackButton = (ImageButton)findViewById(R.id.button_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCancelDialog();
            }
        });
        
        mReplyContentText = (EditText)findViewById(R.id.reply_content);
        mReplyContactText = (EditText)findViewById(R.id.reply_contacts);
        
        mSubmitButton = (Button)findViewById(R.id.confirm_button);
        // Starts disabled, and only afterTextChanged on the content field can enable it, so an
        // untouched form cannot be submitted.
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
                // Only the suggestion field is checked and the contact field may stay empty;
                // typing a single space makes the text non-empty and enables the button.
                mSubmitButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
            
        });
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no network, an alert is shown and nothing is sent and no progress dialog
                // appears.
                if (!NetworkUtils.isEasiioAvailable(SuggestionsActivity.this)) {
                    DialogUtils.showEasiioAlertDialog(SuggestionsActivity.this,
                            R.string.cannot_submit, R.string.call_error_message_network_error);
                } else {
                    submitSuggestions(SuggestionsActivity.this, 
                            mReplyContentText.getText().toString(), mReplyContactText.getText().toString());
                }
            }
        });
    }

    /**
     * Runs on the main thread; the request is handed to UserInfoAPI, and the result arrives later
     * through the listener.
     */
    private void submitSuggestions(Context context, String replyContent, String replyContacts) {
        MarketLog.d(TAG, "start to submit suggestions");
        
        mHasResponse = false;
        // If the dialog is cancelled while mHasResponse is false, every queued request tagged
        // SAVE_SUGGESTION_TAG is cancelled, not only this one.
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
        // Without stored user info, both values go out as empty strings; a user_id of 42 is sent
        // as "42".
        String userId = "";
        String userName = "";
        if (userInfo != null) {
            userId = String.valueOf(userInfo.user_id);
            userName = userInfo.user_display_name;
        }
        
        String orgId = "";
        // The company record is kept as a JSON string; when it cannot be parsed into a bean, orgId
        // stays empty.
        String orgInfoStr = EasiioProviderHelper.getCompanyInfoStr(this);
        CompanyBean bean = CompanyUtils.getCompanyByJson(orgInfoStr);
        if (bean != null) {
            orgId = bean.id;
        }
        
        UserInfoAPI.saveSuggestion(context, userId, orgId, userName, replyContent, replyContacts, new UserInfoAPI.OnSaveSuggestionListener() {
            
            @Override
            public void onSaveSuggestionResult(boolean result) {
                // Exceptions from dismiss are swallowed so the toast below is still shown.
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e) {
                    
                }
                
                if (result) {
                    Toast.makeText(SuggestionsActivity.this, R.string.submit_suggestion_success, Toast.LENGTH_SHORT).show();
                    // Clearing the content field fires afterTextChanged with empty text, which
                    // disables the submit button again.
                    mReplyContentText.setText("");
                    mReplyContactText.setText("");
                } else {
                    Toast.makeText(SuggestionsActivity.this, R.string.submit_suggestion_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        MarketLog.d(TAG, "end submit suggestions");
    }

    /**
     * Only the confirm button finishes the activity; the null second listener leaves the dialog's
     * other button with no extra action.
     */
    private void showCancelDialog() {
        DialogUtils.showEasiioAlertDialog(this, R.string.cancel_edit_feedback_title
                ,R.string.cancel_edit_feedback_message
                , new DialogUtils.OnClickConfirmButtonListener(){
                    @Override
                    public void onClick() {
                        SuggestionsActivity.this.finish();
                    }
        }
        ,null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and never reaches super, so leaving the screen goes only
        // through the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();            
            
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
