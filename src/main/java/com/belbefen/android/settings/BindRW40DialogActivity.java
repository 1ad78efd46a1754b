/*
 * Shows one non-cancelable dialog about a device binding, chosen by the bind-flag extra, and
 * finishes once it is answered. An unbind notice (flag 0) syncs user info when OK is pressed. A
 * bind request (flag 1) sends a reply message that accepts or declines. A bind result (flag 2)
 * syncs user info at once and shows success, failure or timeout. A missing intent, a missing flag,
 * or an unknown flag or result code finishes the activity without showing anything.
 */
package com.belbefen.android.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.threadmng.ThreadManager;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

public class BindRW40DialogActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO_PBX]BindRW40DialogActivity";
	/**
	 * Values of the bind-flag extra are 0 for an unbind notice, 1 for a bind request and 2 for a
	 * bind result. The result extra uses its own codes, 0 to 2, below.
	 */
	public static final int RW40_BIND_FLAG = 1;
	public static final int RW40_UNBIND_FLAG = 0;
	public static final int RW40_BIND_RESULT_SUCCESS = 0;
	public static final int RW40_BIND_RESULT_FAILED = 1;
	public static final int RW40_BIND_RESULT_TIMEOUT = 2;
	public static final int RW40_BIND_RESULT_FLAG = 2;
	private String mDevice;
	private String mBindUUID;
	private String mToUserId;
	private int mBindFlag;
	private int mBindResult;
	private long mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			mDevice = intent.getStringExtra("com.belbefen.android.extra.EXTRA_RW40_DEVICE");
			mBindUUID = intent.getStringExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_UUID");
			mToUserId = intent.getStringExtra("com.belbefen.android.extra.EXTRA_RW40_USER_ID");
			// -1 marks a missing flag, and such an intent finishes without a dialog. The result
			// extra also defaults to -1, which the result branch treats as unknown.
			mBindFlag = intent.getIntExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG", -1);
			mBindResult = intent.getIntExtra("com.belbefen.android.extra.EXTRA_RW40_BIND_RESULT", -1);
			MarketLog.w(TAG, "onCreate device = " + mDevice + ", uuid = " + mBindUUID + 
					", toUserId = " + mToUserId + ", flag = " + mBindFlag);
			if (mBindFlag == -1) {
				finish();
			} else {
				mUserId = EasiioProviderHelper.getCurrentUserId(this);
				showBindUnbindDialog();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
	
	private void showBindUnbindDialog() {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		// Unbind only informs the user: OK syncs user info and closes, and no message is sent
		// back.
		if (mBindFlag == RW40_UNBIND_FLAG) {
			String message = getString(R.string.rw40_unbind_dialog_msg, mDevice);
			builder.setTitle(R.string.rw40_unbind_dialog_title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateUserInfo();
					dialog.dismiss();
					finish();
				}
			});
		} else if(mBindFlag == RW40_BIND_FLAG) {
			String message = getString(R.string.rw40_bind_dialog_msg, mDevice);
			builder.setTitle(R.string.rw40_bind_dialog_title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.dialog_bind, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Bind and Cancel both answer the request, with true and false respectively.
					bindUnbindRW40(true);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					bindUnbindRW40(false);
				}
			});
		} else if (mBindFlag == RW40_BIND_RESULT_FLAG) {
			// The sync starts as soon as a result arrives, before the user reads it. It runs even
			// when the result code turns out to be unknown.
			updateUserInfo();
			builder.setTitle(R.string.rw40_bind_result_title);
			if (mBindResult == RW40_BIND_RESULT_SUCCESS) {
				builder.setMessage(R.string.rw40_bind_success);
			} else if (mBindResult == RW40_BIND_RESULT_FAILED) {
				builder.setMessage(R.string.rw40_bind_failed);
			} else if (mBindResult == RW40_BIND_RESULT_TIMEOUT) {
				builder.setMessage(R.string.rw40_bind_timeout);
			} else {
				finish();
				return;
			}
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		} else {
			finish();
			return;
		}
		EasiioAlertDialog dialog = builder.create();
		// Back presses do not cancel this dialog, so the user leaves it through a button handler
		// that finishes the activity.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);		
	}
	
	private void bindUnbindRW40(boolean isBind) {
		// Replies from the current user to mToUserId with the request's UUID, then closes without
		// waiting for delivery.
		MessagesUtils.sendRW40BindMessage(this, String.valueOf(mUserId), mToUserId, mBindUUID, isBind);
		finish();
	}
	
	private void updateUserInfo() {
		// Runs on a ThreadManager worker with the application context, so the sync does not depend
		// on this activity, which finishes right after in each path that calls it.
		ThreadManager.getNewInstance().submitTask(new Runnable() {
			
			@Override
			public void run() {
				UserInfoAPI.syncUserInfo(EasiioApp.getContextEasiio());
			}
		});
	}
}
