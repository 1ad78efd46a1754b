/*
 * Drives one screen for two flows, chosen by an intent extra: creating an account by phone, and
 * resetting a forgotten password. The user types a phone number and requests a verification code,
 * then enters the code and the password twice. Text watchers enable each button only once its
 * inputs are non-empty. A valid code request copies the typed phone into mLockPhoneNumber, and the
 * later register or reset call sends that copy, so the code step must come first. Each request
 * shows a cancellable progress dialog, tracks in mHasResponse whether the server has answered, and
 * turns the returned error code into a toast.
 */
package com.belbefen.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SignUpAPI;
import com.belbefen.android.settings.LegalActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

public class EasiioSignupActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]EasiioSignupActivity";
	
	private EditText mPhoneEditText;
	private Button mVerifyCodeButton;
	private EditText mVerifyCodeEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordAgainEditText;
	private Button mRegisterButton;
	private CheckBox mCheckBox;
	private TextView mAgreementTextView;
	private Toast mToast;
	
	/**
	 * True when the screen was opened for a password reset. It is set once in onCreate and read by
	 * the layout setup and by both click handlers.
	 */
	private boolean mIsForgotPassword;
	
	//tmp storage user info
	private String mPhoneNumber;
	private String mVerifyCode;
	private String mPassword;
	private String mPasswordAgain;
	/**
	 * Phone number captured at the moment a code was requested. Later edits of the phone field do
	 * not change it. It stays null until the first code request passes validation, and while it is
	 * null the register button cannot be enabled.
	 */
	private String mLockPhoneNumber;
	
	private Dialog mProcessDialog;
	/**
	 * Set false before each request and true in that request's callback, so cancelling the dialog
	 * after an answer has arrived leaves the queue alone.
	 */
	private boolean mHasResponse;
	
	/**
	 * Enables the code button whenever the phone field holds at least one character; the phone
	 * format is checked only on click.
	 */
	private TextWatcher mPhoneTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mPhoneNumber = mPhoneEditText.getText().toString();
            if (!TextUtils.isEmpty(mPhoneNumber)) {
            	mVerifyCodeButton.setEnabled(true);
            } else {
            	mVerifyCodeButton.setEnabled(false);
            }
		}
	};
	
	/**
	 * Shared by the code field and both password fields; the register button needs all three
	 * non-empty plus a locked phone number. It runs only when one of these fields is edited, so a
	 * code requested after they are filled takes effect on the next keystroke.
	 */
	private TextWatcher mOtherTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		}

		@Override
		public void afterTextChanged(Editable s) {
			mVerifyCode = mVerifyCodeEditText.getText().toString();
			mPassword = mPasswordEditText.getText().toString();
			mPasswordAgain = mPasswordAgainEditText.getText().toString();
			if (!TextUtils.isEmpty(mVerifyCode) && !TextUtils.isEmpty(mPassword)
					&& !TextUtils.isEmpty(mPasswordAgain) && !TextUtils.isEmpty(mLockPhoneNumber)) {
				mRegisterButton.setEnabled(true);
			} else {
				mRegisterButton.setEnabled(false);
			}
		}
	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MarketLog.i(TAG, "onCreate...");
		// Defaults to signup when there is no intent or the extra is absent.
		mIsForgotPassword = false;
		Intent intent = getIntent();
		if (intent != null) {
			mIsForgotPassword = intent.getBooleanExtra("com.belbefen.android.EXTRA_IS_FORGOT_PASSWORD", false);
		}
		
		// The content view must be set before buildLayout looks up its views.
		setContentView(R.layout.singup_main_layout);
		buildLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MarketLog.i(TAG, "onResume...");
		
		// Paired with the call in onPause so the statistics service can time this page.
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
		
		leakCleanUpRootView();
	}

	private void buildLayout() {
		View backButton = findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasiioSignupActivity.this.finish();
			}
		});
		mPhoneEditText = (EditText)findViewById(R.id.signup_phone_number_edittext);
		mVerifyCodeButton = (Button)findViewById(R.id.signup_get_verify_code_button);
		mVerifyCodeEditText = (EditText)findViewById(R.id.signup_verify_code_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.signup_password_edittext);
		mPasswordAgainEditText = (EditText)findViewById(R.id.signup_password_again_edittext);
		mRegisterButton = (Button)findViewById(R.id.signup_register_button);
		mCheckBox = (CheckBox)findViewById(R.id.check_box);
		mAgreementTextView = (TextView)findViewById(R.id.read_user_agreement_textview);
		// In reset mode the agreement checkbox and link are hidden, and both click handlers skip
		// the agreement check.
		if (mIsForgotPassword) {
			mCheckBox.setVisibility(View.GONE);
			mAgreementTextView.setVisibility(View.GONE);
		} else {
			mCheckBox.setVisibility(View.VISIBLE);
			mAgreementTextView.setVisibility(View.VISIBLE);
			//default
			mCheckBox.setChecked(true);
			// The string resource is parsed as HTML before display, and tapping the text opens the
			// legal screen.
			mAgreementTextView.setText(Html.fromHtml(getString(R.string.accept_user_agreement)));
			mAgreementTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showUserAgreement();
				}
			});
		}
		if (mIsForgotPassword) {
			TextView titleTextView = (TextView)findViewById(R.id.title_view);
			titleTextView.setText(R.string.title_forgot_password);
			mRegisterButton.setText(R.string.reset_password);
		}
		
		// Both buttons start disabled; the watchers enable them as input arrives.
		mVerifyCodeButton.setEnabled(false);
		mRegisterButton.setEnabled(false);
		
		mVerifyCodeButton.setOnClickListener(mGetVerifyClickListener);
		mRegisterButton.setOnClickListener(mRegisterClickListener);
		
		mPhoneEditText.addTextChangedListener(mPhoneTextWatcher);
		mVerifyCodeEditText.addTextChangedListener(mOtherTextWatcher);
		mPasswordEditText.addTextChangedListener(mOtherTextWatcher);
		mPasswordAgainEditText.addTextChangedListener(mOtherTextWatcher);
	}
	
	private View.OnClickListener mGetVerifyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Checks run in order: network, then agreement, then phone format. The first failure
			// shows a toast and sends nothing.
			if (!NetworkUtils.isEasiioAvailable(EasiioSignupActivity.this)) {
				showToast(R.string.network_unavailable_msg, Toast.LENGTH_SHORT);
				return;
			}
			
			if (!mIsForgotPassword && !mCheckBox.isChecked()) {
				showToast(R.string.please_accept_user_agreement, Toast.LENGTH_SHORT);
				return;
			}
			
			// Validates mPhoneNumber as last stored by the phone watcher, not a fresh read of the
			// field.
			if (!UserInfoUtils.isChinesePhone(mPhoneNumber)) {
				showToast(R.string.wrong_phone_message, Toast.LENGTH_SHORT);
				return;
			}
			
			mHasResponse = false;
			// On cancel, requests tagged for the code step are dropped from the app queue, unless
			// a reply already came.
			mProcessDialog = DialogUtils.showProgressDialog(EasiioSignupActivity.this, 
					R.string.submitting_dot, true, new OnProgressDialogCancelListener() {
				
				@Override
				public void onProgressDialogCancel() {
					if (!mHasResponse) {
						EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SIGNUP_GET_VERIFY_CODE_TAG);
					}
				}
			});
			
			// Locking the number here ties the later register or reset call to the phone that
			// received the code.
			mLockPhoneNumber = mPhoneNumber;
			
			if (mIsForgotPassword) {
				SignUpAPI.resetPasswordGetVerifyCode(EasiioSignupActivity.this, mLockPhoneNumber, new IResponseListener() {
					
					@Override
					public void onResponseResult(boolean result, int errorCode,
							String errorMsg) {
						mHasResponse = true;
						// Any exception from dismiss is ignored so the result toast below still
						// shows.
						try {
							mProcessDialog.dismiss();
						} catch (Exception e) {}
	
						if (result) {
							showToast(R.string.signup_verify_code_has_sent, Toast.LENGTH_SHORT);
						} else {
							// Codes 1 and 3 get their own messages; code 2 and any unknown code
							// share the generic failure text.
							if (errorCode == 2) {
								showToast(R.string.forgot_password_get_verify_code_failed, Toast.LENGTH_SHORT);
							} else if (errorCode == 1) {
								showToast(R.string.forgot_password_get_verify_code_failed_not_exist, Toast.LENGTH_SHORT);
							} else if (errorCode == 3) {
								showToast(R.string.forgot_password_get_verify_code_failed_send, Toast.LENGTH_SHORT);
							} else {
								showToast(R.string.forgot_password_get_verify_code_failed, Toast.LENGTH_SHORT);
							}
							
						}
					}
				});
			} else {
				SignUpAPI.signupGetVerifyCode(EasiioSignupActivity.this, mLockPhoneNumber, new IResponseListener() {
					
					@Override
					public void onResponseResult(boolean result, int errorCode,
							String errorMsg) {
						mHasResponse = true;
						try {
							mProcessDialog.dismiss();
						} catch (Exception e) {}
						
						// On success only a toast is shown and the screen stays open for the code.
						// Any error other than 2 reuses the server-failure message.
						if (result) {
							showToast(R.string.signup_verify_code_has_sent, Toast.LENGTH_SHORT);
						} else {
							//errorCode == 1, server error
							//errorCode == 2, account is exist
							if (errorCode == 1) {
								showToast(R.string.signup_get_verify_code_failed_server, Toast.LENGTH_SHORT);
							} else if (errorCode == 2) {
								showToast(R.string.signup_failed_exist, Toast.LENGTH_SHORT);
							} else {
								showToast(R.string.signup_get_verify_code_failed_server, Toast.LENGTH_SHORT);
							}
						}
					}
				});
			}
		}
	};
	
	private View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Runs before the network check. Both strings are non-null here, because the button is
			// enabled only after the watcher stored non-empty values. The comparison is exact, so
			// "abc" and "abc " count as different.
			if (!mPassword.equals(mPasswordAgain)) {
				showToast(R.string.input_diff_password, Toast.LENGTH_SHORT);
				return;
			}
			
			if (!NetworkUtils.isEasiioAvailable(EasiioSignupActivity.this)) {
				showToast(R.string.network_unavailable_msg, Toast.LENGTH_SHORT);
				return;
			}
			
			if (!mIsForgotPassword && !mCheckBox.isChecked()) {
				showToast(R.string.please_accept_user_agreement, Toast.LENGTH_SHORT);
				return;
			}
			
			// Same cancel scheme as the code step, but with the register tag.
			mHasResponse = false;
			mProcessDialog = DialogUtils.showProgressDialog(EasiioSignupActivity.this, 
					R.string.submitting_dot, true, new OnProgressDialogCancelListener() {
				
				@Override
				public void onProgressDialogCancel() {
					if (!mHasResponse) {
						EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SIGNUP_REGISTER_TAG);
					}
				}
			});
			
			if (mIsForgotPassword) {
				// The password comes before the code in this call; signupRegister takes the code
				// first.
				SignUpAPI.resetPasswordByVerifyCode(EasiioSignupActivity.this, 
						mLockPhoneNumber, mPassword, mVerifyCode,
						new IResponseListener() {
							
							@Override
							public void onResponseResult(boolean result, int errorCode,
									String errorMsg) {
								mHasResponse = true;
								try {
									mProcessDialog.dismiss();
								} catch (Exception e) {}
								
								// A successful reset closes the screen, which also plays the
								// slide-out animation from finish.
								if (result) {
									showToast(R.string.reset_success, Toast.LENGTH_SHORT);
									EasiioSignupActivity.this.finish();
								} else {
									//errorCode == 1: failed, 重置密码失败
									//errorCode == 2: failed, 验证码不正确
									//errorCode == 3: failed, 密码错误
									if (errorCode == 1) {
										showToast(R.string.reset_password_failed, Toast.LENGTH_SHORT);
									} else if (errorCode == 2) {
										showToast(R.string.reset_failed_error_verify_code, Toast.LENGTH_SHORT);
									} else if (errorCode == 3) {
										showToast(R.string.reset_failed_error_password, Toast.LENGTH_SHORT);
									} else {
										// Unknown codes fall back to the generic reset-failure
										// text.
										showToast(R.string.reset_password_failed, Toast.LENGTH_SHORT);
									}
								}
							}
						});
			} else {
				SignUpAPI.signupRegister(EasiioSignupActivity.this, mLockPhoneNumber, 
						mVerifyCode, mPassword, new IResponseListener() {
					
					@Override
					public void onResponseResult(boolean result, int errorCode, String errorMsg) {
						mHasResponse = true;
						try {
							mProcessDialog.dismiss();
						} catch (Exception e) {}
						
						// On success the login screen is opened with the new credentials; this
						// activity does not call finish here.
						if (result) {
							showToast(R.string.signup_success, Toast.LENGTH_SHORT);
							startToLogin();
						} else {
							//errorCode == 1, server error
							//errorCode == 2, verify failed
							//errorCode == 3, account is exist
							if (errorCode == 1) {
								showToast(R.string.signup_failed_server, Toast.LENGTH_SHORT);
							} else if (errorCode == 3) {
								showToast(R.string.signup_failed_exist, Toast.LENGTH_SHORT);
							} else if (errorCode == 2) {
								showToast(R.string.signup_failed_verify_code, Toast.LENGTH_SHORT);
							} else {
								// Unknown codes get the server-failure text, the same as code 1.
								showToast(R.string.signup_failed_server, Toast.LENGTH_SHORT);
							}
						}
					}
				});
			}
		}
	};

	/**
	 * Every call to finish, from the header back button or a successful reset, plays the bottom
	 * slide-out. It is applied after super.finish().
	 */
	@Override
	public void finish() {
		super.finish();
		// override pending transition
        overridePendingTransition(R.anim.keep_position, R.anim.slide_out_bottom);
	}
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if a login screen is already in the task, the activities above
	 * it are closed and it receives this intent. The extras carry the locked phone number and the
	 * password just registered.
	 */
	private void startToLogin() {
		Intent intent = new Intent(this, LoginScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.belbefen.android.extra.EXTRA_USER_INFO_NAME", mLockPhoneNumber);
		intent.putExtra("com.belbefen.android.extra.EXTRA_USER_INFO_PASSWORD", mPassword);
		startActivity(intent);
	}
	
	/**
	 * Opens the legal screen on top of this one without finishing it.
	 */
	private void showUserAgreement() {
		Intent intent = new Intent(this, LegalActivity.class);
		startActivity(intent);
	}
}
