/*
 * Lets a signed-in user change their password using three fields: the old password, the new
 * password and a repeat of it. One text watcher re-runs checkPassword after every edit. That call
 * both enables the submit button and sets the prompt line: orange advice text when the form is
 * valid, a red error otherwise. When the old-password field loses focus, its value is checked with
 * the server. Submitting sends the change through UserInfoAPI, and on success toFinish clears the
 * stored session and returns to the login screen, so the user signs in again.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.LoginScreenActivity;
import com.belbefen.android.R;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;

import org.apache.http.util.TextUtils;

public class NewResetPasswordActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]NewResetPasswordActivity";
	
	private TextView mPromptTextView;
	
	private EditText mOldPasswordEdit;
	private EditText mNewPasswordEdit1;
	private EditText mNewPasswordEdit2;
	private Button mSubmitButton;
	
	/**
	 * All three fields share this watcher, so an edit in any of them re-validates the whole form.
	 * It dereferences mSubmitButton, so it relies on buildLayout assigning the button before the
	 * user can type.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			mSubmitButton.setEnabled(checkPassword());
		}
	};
	
	/**
	 * Read once from the provider in buildLayout and sent as a string with every reset request,
	 * including the old-password check.
	 */
	private long mUserId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketLog.i(TAG, "onCreate...");
		
		setContentView(R.layout.new_reset_password_layout);
		buildLayout();
	}
	
	@Override
    public void onResume(){
        super.onResume();
        MarketLog.i(TAG, "onResume...");
        // Baidu statistics
        StatService.onResume(this);
    }
	
	@Override
    public void onPause(){
        super.onPause();
        MarketLog.i(TAG, "onPause...");
        // Baidu statistics
        StatService.onPause(this);
    }
    
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MarketLog.i(TAG, "onPause...");
		leakCleanUpRootView();
	}
	
	private void buildLayout() {
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		mPromptTextView = (TextView) findViewById(R.id.prompt_text_view);
		resetPrompt();
		mOldPasswordEdit = (EditText) findViewById(R.id.input_old_password_edittext);
		mNewPasswordEdit1 = (EditText) findViewById(R.id.input_new_password1_edittext);
		mNewPasswordEdit2 = (EditText) findViewById(R.id.input_new_password2_edittext);
		mOldPasswordEdit.addTextChangedListener(mTextWatcher);
		mNewPasswordEdit1.addTextChangedListener(mTextWatcher);
		mNewPasswordEdit2.addTextChangedListener(mTextWatcher);
		
		mOldPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) { // lose the focus
					String string = mOldPasswordEdit.getText().toString();
					// An empty old password makes no server call; checkPassword then shows the red
					// prompt asking for all the information.
					if (string.length() < 1) {
						checkPassword();
					} else {
						// verify the old password by "resetting" it to itself
						UserInfoAPI.resetPassword(NewResetPasswordActivity.this, String.valueOf(mUserId), string, string, new UserInfoAPI.OnResetPasswordCompleteListener() {
							
							@Override
							public void onResetPasswordComplete(int ret, String msg) {
								try {
									if (ret == 1) { // old password is correct
										// Only a correct old password runs checkPassword here,
										// which re-validates the new-password fields and may
										// replace the prompt with the advice text or a
										// new-password error.
										checkPassword();
									} else {
										// old password is incorrect
										setPrompt(R.string.input_incorrect_old_password);
									}
								} catch (Exception e) {
								}
							}
                        });
					}
				}
			}
        });
        
		
		mSubmitButton = (Button) findViewById(R.id.button_submit);
		// Before any edit, the button is enabled only when all three fields are non-empty. These
		// are plain emptiness checks rather than checkPassword, so the orange prompt set by
		// resetPrompt is left as it is.
		mSubmitButton.setEnabled(!TextUtils.isEmpty(mOldPasswordEdit.getEditableText().toString())
		        && !TextUtils.isEmpty(mNewPasswordEdit1.getEditableText().toString())
		        && !TextUtils.isEmpty(mNewPasswordEdit2.getEditableText().toString()));
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitNewPassword();
			}
		});
	}
	
	private void resetPrompt() {
		mPromptTextView.setText(R.string.password_advise);
		mPromptTextView.setTextColor(getResources().getColor(R.color.orange));
	}
	
	private void setPrompt(int promptId) {
		mPromptTextView.setText(promptId);
		mPromptTextView.setTextColor(getResources().getColor(R.color.red));
	}
	
	private void submitNewPassword() {
		// The form is validated again on click, so a tap never sends a form that fails the checks,
		// and a failure refreshes the red prompt.
		if (!checkPassword()) {
			return;
		}
		
		// With no network an alert is shown, and neither a progress dialog nor a request is
		// created.
		if (!NetworkUtils.isEasiioAvailable(this)) {
			DialogUtils.showEasiioAlertDialog(
			        this,
			        R.string.cannot_submit,
			        R.string.network_unavailable);
			return;
		}
		
		String oldPassword = mOldPasswordEdit.getEditableText().toString();
		String newPassword = mNewPasswordEdit1.getEditableText().toString();
		
		// Only the first new-password field is sent, since checkPassword has already required the
		// repeat to equal it. The progress dialog is dismissed first thing in the callback.
		final Dialog dialog = DialogUtils.showProgressDialog(this, R.string.submitting, true, null);
		UserInfoAPI.resetPassword(this, String.valueOf(mUserId), oldPassword, newPassword, new UserInfoAPI.OnResetPasswordCompleteListener() {
			
			@Override
			public void onResetPasswordComplete(int ret, String msg) {
				try {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// the window may already be gone; the result below is still handled
					}
					// Code 1 is success and leads to sign-out through toFinish. Codes 100 and 101
					// each show their own failure message, and any other code shows the generic
					// failure toast.
					if (ret == 1) {
						showToast(R.string.reset_password_success, Toast.LENGTH_SHORT);
						toFinish();
					} else if (ret == 100) {
						showToast(R.string.reset_password_failed_invalid, Toast.LENGTH_SHORT);
					} else if (ret == 101) {
						showToast(R.string.reset_password_failed_wrong, Toast.LENGTH_SHORT);
					} else {
						showToast(R.string.reset_password_failed, Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
				}
			}
        });
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, each setting its own red prompt:
	 * any empty field, a new password under 6 characters, one lacking a digit or a Latin letter,
	 * then a repeat that differs. For example, "abc" fails as too short and "abcdefg" fails as too
	 * simple for having no digit. "abc123" typed twice passes, restoring the orange advice and
	 * returning true. The old password is only checked for emptiness here.
	 */
	private boolean checkPassword() {
		String oldPassword = mOldPasswordEdit.getEditableText().toString();
		String newPassword1 = mNewPasswordEdit1.getEditableText().toString();
		String newPassword2 = mNewPasswordEdit2.getEditableText().toString();

		if (TextUtils.isEmpty(oldPassword)
		        || TextUtils.isEmpty(newPassword1)
		        || TextUtils.isEmpty(newPassword2)) {
			setPrompt(R.string.input_all_info);
			return false;
		}
		
		if (newPassword1.length() < 6) {
			setPrompt(R.string.input_too_short_password);
			return false;
		}
		if (!newPassword1.matches(".*[0-9].*") || !newPassword1.matches(".*[a-zA-Z].*")) {
			setPrompt(R.string.input_too_simple_password);
			return false;
		}
		
		if (!newPassword1.equals(newPassword2)) {
			setPrompt(R.string.input_diff_password);
			return false;
		}
		
		resetPrompt();
		return true;
	}
	
	/**
	 * Signs out locally after a successful change, in the same steps as the sign-out in
	 * SettingsActivity. It deletes the login token through UserInfoAPI, marks the home activity
	 * not alive and cancels message notifications. It then zeroes the agent status and clears the
	 * stored password and login UUID. Finally it broadcasts the complete-logout action and opens
	 * the login screen with FLAG_ACTIVITY_CLEAR_TOP before finishing.
	 */
	private void toFinish() {
		try {
			UserInfoAPI.deleteTokenFromRedis(this, null);
			
			EasiioHomeFragmentPBXActivity.setAlive(false);
			MessagesNotification.cancelAllNotification(this);
			
			EasiioProviderHelper.updateCurrentUserAgentStatus(this, 0);
    		EasiioProviderHelper.resetPassword(this);
    		EasiioProviderHelper.updateCurrentUserLoginUUID(this, "");
    		
    		Intent intent = new Intent("com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
    		sendBroadcast(intent);
    		
    		intent = new Intent(this, LoginScreenActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
			finish();
		} catch (Exception e) {
			// An exception at any step is logged, and the later steps, including opening the login
			// screen, are skipped.
			MarketLog.e(TAG, "finish failed: " + e.toString());
		}
	}
}
