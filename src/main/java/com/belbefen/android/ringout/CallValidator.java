/*
 * Activity that places a VoIP call from intent extras and closes with a result code. onCreate
 * reads the target number, name, UUID, domain, video flag and header flag, then calls the
 * application's makeCallInit or makeCallInitWithHeader with the current user id as the caller. A
 * result of 0 finishes with RINGOUT_RESULT_OK. Other results take a native-dialer fallback when
 * VoIPSettingsDAO.isOpenNativeCall is true and go to showFailedDialog otherwise; in the dialog
 * paths the button and cancel handlers decide how the activity finishes.
 */
package com.belbefen.android.ringout;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.voip.VoIPSettingsDAO;
import com.belbefen.android.voip.VoipUtils;

public class CallValidator extends Activity {

	private static final String TAG = "[EASIIO]CallValidator";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance finishes at once instead of calling again, so a restore does not
		// start a second call.
		if (savedInstanceState != null) {
			MarketLog.i(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
			finish();
		}
		else {
			final String fromNumber = String.valueOf(EasiioProviderHelper.getCurrentUserId(this));
			final String toNumber = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER");
			final String toName = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NAME");
			final String toUUID = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_UUID");
			final String domain = getIntent().getStringExtra("com.belbefen.android.extra.EXTRA_VOIP_CALL_DOMAIN");
			final int hasVideo = getIntent().getIntExtra("com.belbefen.android.extra.EXTRA_VOIP_HAS_VIDEO", 0);
			final boolean withHeader =  getIntent().getBooleanExtra("com.belbefen.android.extra.EXTRA_VOIP_WITH_HEADER", false);
			final EasiioApp easiioApp = (EasiioApp)getApplication();
			if (easiioApp != null) {
				int result = -1;
				if (withHeader) {
					result = easiioApp.makeCallInitWithHeader(toNumber, toUUID, fromNumber, toName, domain,
							   hasVideo, "X-Event", "proxy-dialing");
				} else {
					result = easiioApp.makeCallInit(toNumber, toUUID, fromNumber, toName, domain, hasVideo);
				}				
				// The target is saved as the last call number whatever the call result.
				EasiioProviderHelper.saveLastCallNumber(this, toNumber);
				if (result == 0) {
					finish(EasiioConstants.RINGOUT_RESULT_OK);
				} else {
					// With native calls allowed, results 1 and 2 show a dialog with a settings
					// button; any other failure dials natively at once, or finishes for user ids
					// and extension numbers.
					if (VoIPSettingsDAO.isOpenNativeCall(this)) {
						// 1: VoIP call setting closed, 2: 3G/4G calls not supported
						if (result == 1 
								|| result == 2) {
							//Show Call 3G 4G dialog
							EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
							builder.setIcon(R.drawable.icon_dialog_title);
							builder.setTitle(R.string.voip_call_failed);
							builder.setMessage(R.string.voip_call_failed_direct_number);
							builder.setPositiveButton(R.string.check_settings, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										VoipUtils.showVoipSettingDialog(CallValidator.this, true);
									} 
							});
							// For user ids and extension numbers only the settings button is
							// offered.
							if (UserInfoUtils.isUserId(toNumber) || UserInfoUtils.isExtNumber(toNumber)) {	//ExtNumber UserId
								//do nothing
							} else {
								builder.setNegativeButton(R.string.native_call, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// ACTION_DIAL opens the dialer with the number filled in;
										// RINGOUT_RESULT_OK is reported right after the intent is
										// handed off.
										Intent nativeCallIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", toNumber, null));
										NativePhoneCallHelper.useNativePhoneAppToCall(CallValidator.this, nativeCallIntent);
										EasiioProviderHelper.saveLastCallNumber(CallValidator.this, toNumber);
										finish(EasiioConstants.RINGOUT_RESULT_OK);
									} 
								});
							}
							EasiioAlertDialog dialog = builder.create();
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Plain finish() sets no result code here, so the caller
										// gets the activity default.
										finish();
									}
							});
							dialog.show();
							// Width is adjusted after show().
							DialogUtils.setDialogWidth(this, dialog);							
						} else {
							if (UserInfoUtils.isUserId(toNumber) || UserInfoUtils.isExtNumber(toNumber)) {	//ExtNumber UserId								
								// Finishes with the raw result code 1.
								finish(1);
							} else {
								Intent nativeCallIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", toNumber, null));
								NativePhoneCallHelper.useNativePhoneAppToCall(this, nativeCallIntent);
								EasiioProviderHelper.saveLastCallNumber(CallValidator.this, toNumber);
								finish(EasiioConstants.RINGOUT_RESULT_OK);
							}						
						}
					} else {
						showFailedDialog(result);
					}
				}
			}
		}
	}
	
	/**
	 * Overload that stores resultCode with setResult before finishing, so the caller receives it.
	 */
	public void finish(int resultCode) {
		setResult(resultCode);
		finish();
	}
	
	/**
	 * Chooses the message by result code from -1 to 4; any other code keeps the generic message
	 * set first. For results 1 and 2 the OK button opens the VoIP settings dialog without
	 * finishing; for all others it, like cancelling, finishes with RINGOUT_RESULT_FAILED.
	 */
	private void showFailedDialog(final int result) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.voip_call_failed);
		int messageID = R.string.voip_call_failed_message;
		builder.setMessage(R.string.voip_call_failed_message);
		if (result == -1) {
			messageID = R.string.voip_call_failed_message;
		} else if (result == 1) {
			messageID = R.string.voip_call_failed_closed_message;
		} else if (result == 2) {
			messageID = R.string.voip_call_failed_not_support_3g_4g_message;
		} else if (result == 3) {
			messageID = R.string.voip_call_failed_busy;
		} else if (result == 4) {
			messageID = R.string.voip_call_failed_service_starting;
		}
		builder.setMessage(messageID);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (result == 1
							|| result == 2) {
						VoipUtils.showVoipSettingDialog(CallValidator.this, true);
					} else {
						finish(EasiioConstants.RINGOUT_RESULT_FAILED);
					}
				} 
		});
		EasiioAlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish(EasiioConstants.RINGOUT_RESULT_FAILED);
				}
		});
		dialog.show();
		DialogUtils.setDialogWidth(this, dialog);
	}
	
}
