/*
 * Builds a settings screen that mirrors stored call preferences and writes user changes back.
 * buildLayout runs once from onCreate, after the layout is set. It loads each value from
 * EasiioProviderHelper or VoIPSettingsDAO, sets the matching widget and attaches a listener that
 * saves changes. The VoIP toggle and the network radio group both feed updateVoipSetting, which
 * folds them into one stored state and broadcasts when that state changes. Offline forwarding is
 * sent to the server behind a progress dialog, codec toggles reset the application's codec, and
 * video spinner changes restart the PJSIP stack.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.SipCodec;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.SimpleSpinner;
import com.belbefen.android.voip.VoIPSettingsDAO;
import com.belbefen.android.voip.VoipUtils;

import java.util.List;

/**
 * activity of app configure settings
 */
public class AppSettingsActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]AppSettingsActivity";
	private ImageButton mBackButton;
	private TextView mYearcardIDView;
	private ToggleButton mForwardOfflineToggleButton;
	/**
	 * Current user id. It is read in buildLayout for the displayed label and reread on every
	 * onResume, but the label itself is set only once.
	 */
	private long mUserId;
	private ToggleButton mVoipCallsToggleButton;
	private ToggleButton mNativeCallsToggleButton;
	private ToggleButton mOpusInWifiToggleButton;
	private ToggleButton mOpusIn3G4GToggleButton;
	private ToggleButton mPreferOpusToggleButton;
	private RadioGroup mOverRadioGroup;
	private RadioButton mOverWifiRadio;
	private RadioButton mOver3g4gOrWifiRadio;
	private RadioGroup mAudioRadioGroup;
	private RadioButton mAudioModeInCommunicationRadio;
	private RadioButton mAudioModeInCallRadio;
	private RadioButton mAudioModeNormalRadio;
	private SimpleSpinner mSpnResolution;
	private SimpleSpinner mSpnFrames;
	/**
	 * Progress dialog for a pending offline-forward request. It is replaced on each request and
	 * dismissed by that request's response.
	 */
	private Dialog mProcessDialog;
	/**
	 * Set to false when an offline-forward request starts and to true when its response arrives.
	 * Cancelling the dialog after a reply therefore leaves the request queue alone.
	 */
	private boolean mHasResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_settings_layout);
		buildLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The label built in buildLayout keeps the id it was first given; only this field is
		// refreshed.
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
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

	/**
	 * Must run after setContentView, because every view is looked up by id. Where a listener is
	 * attached before its control is synced from storage, that first setChecked call can fire the
	 * listener.
	 */
	private void buildLayout() {
		// back button
		mBackButton = (ImageButton) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// yearcard id
		mYearcardIDView = (TextView) findViewById(R.id.settings_yercard_id_view);
		mUserId = EasiioProviderHelper.getCurrentUserId(this);
		String userIdStr = getString(R.string.yercard_id, String.valueOf(mUserId));
		mYearcardIDView.setText(userIdStr);
		// calls over voip
		mVoipCallsToggleButton = (ToggleButton) findViewById(R.id.voip_calls_toggle_button);
		// use native
		mNativeCallsToggleButton = (ToggleButton) findViewById(R.id.use_native_call_toggle_button);
		// The native-call row and its divider are always hidden, even though its toggle is still
		// wired and synced below.
		findViewById(R.id.use_native_call_layout).setVisibility(View.GONE);
		findViewById(R.id.native_calls_line_view).setVisibility(View.GONE);
		// OPUS in wifi
		mOpusInWifiToggleButton = (ToggleButton) findViewById(R.id.opus_in_wifi_toggle_button);
		// OPUS in 3G4G
		mOpusIn3G4GToggleButton = (ToggleButton) findViewById(R.id.opus_in_3g4g_toggle_button);
		mOverWifiRadio = (RadioButton) findViewById(R.id.voip_calls_over_wifi);
		mOver3g4gOrWifiRadio = (RadioButton) findViewById(R.id.voip_calls_over_3g_4g_or_wifi);
		mOverRadioGroup = (RadioGroup) findViewById(R.id.voip_calls_radio_group);
		// offline forward
		mForwardOfflineToggleButton = (ToggleButton) findViewById(R.id.offline_forward_toggle_button);
		mForwardOfflineToggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateForwardOffline();
			}
		});
		findViewById(R.id.offline_forward_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.offline_forward_line_view).setVisibility(View.VISIBLE);
		// A stored 0 means off and 1 means on. Any other value, such as 2, hides the whole row and
		// its divider.
		int forwardOffline = EasiioProviderHelper.getForwardOffline(this);
		if (forwardOffline == 0) {
			mForwardOfflineToggleButton.setChecked(false);
		} else if (forwardOffline == 1) {
			mForwardOfflineToggleButton.setChecked(true);
		} else {
			findViewById(R.id.offline_forward_layout).setVisibility(View.GONE);
			findViewById(R.id.offline_forward_line_view).setVisibility(View.GONE);
		}
		// prefer OPUS
		mPreferOpusToggleButton = (ToggleButton) findViewById(R.id.prefer_opus_toggle_button);
		// The preference is saved first and the application's codec setup is reset after. A
		// failing reset is ignored, so the saved preference still changes.
		mPreferOpusToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VoIPSettingsDAO.updatePreferOpus(AppSettingsActivity.this, isChecked);
				try {
					EasiioApp app = (EasiioApp)getApplication();
					app.resetCodec();
				} catch (Exception e) {
					// ignore
				}
			}
		});
		// The listener is already attached, so this fires it whenever the stored value differs
		// from the button's current state. It then writes the same value back and resets the
		// codec.
		mPreferOpusToggleButton.setChecked(VoIPSettingsDAO.isPreferOpus(this));
		// set audio mode
		mAudioModeInCommunicationRadio = (RadioButton) findViewById(R.id.audio_mode_in_communication);
		mAudioModeInCallRadio = (RadioButton) findViewById(R.id.audio_mode_in_call);
		mAudioModeNormalRadio = (RadioButton) findViewById(R.id.audio_mode_normal);
		mAudioRadioGroup = (RadioGroup) findViewById(R.id.audio_mode_radio_group);		
		// button on checked changed
		mVoipCallsToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MarketLog.d(TAG, "Click VoIP calls setting toggle button. isChecked = " + isChecked);
				// The network radios can be selected only while VoIP calls are on. The state is
				// stored on every toggle either way.
				if (isChecked == false) {
					mOverWifiRadio.setEnabled(false);
					mOver3g4gOrWifiRadio.setEnabled(false);
				} else {
					mOverWifiRadio.setEnabled(true);
					mOver3g4gOrWifiRadio.setEnabled(true);
				}
				updateVoipSetting();
			}
		});
		mOverRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// update account setting
				updateVoipSetting();
			}
		});
		mNativeCallsToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MarketLog.d(TAG, "Click native setting toggle button. isChecked = " + isChecked);
				EasiioProviderHelper.updateNativeCallsSetting(AppSettingsActivity.this, isChecked);
			}
		});
		mNativeCallsToggleButton.setChecked(VoIPSettingsDAO.isOpenNativeCall(this));
		mOpusInWifiToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VoIPSettingsDAO.updateOpusInWifi(AppSettingsActivity.this, isChecked);
				try {
					EasiioApp app = (EasiioApp)getApplication();
					app.resetCodec();
				} catch (Exception e) {
					// ignore
				}				
			}
		});
		mOpusInWifiToggleButton.setChecked(VoIPSettingsDAO.isOpenOPUSWifi(this));
		mOpusIn3G4GToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VoIPSettingsDAO.updateOpusIn3G4G(AppSettingsActivity.this, isChecked);
				try {
					EasiioApp app = (EasiioApp)getApplication();
					app.resetCodec();
				} catch (Exception e) {
					// ignore
				}				
			}
		});
		mOpusIn3G4GToggleButton.setChecked(VoIPSettingsDAO.isOpenOPUS3G4G(this));
		// The stored state picks one of three setups. 3G/4G-or-wifi is checked before plain VoIP;
		// with VoIP off, the radios are disabled and wifi is preselected. The toggle and group
		// listeners are already attached, so these calls can run updateVoipSetting during setup.
		if (VoIPSettingsDAO.isOpen3G_4G_or_Wifi(this)) {
			mVoipCallsToggleButton.setChecked(true);
			mOverWifiRadio.setEnabled(true);
			mOver3g4gOrWifiRadio.setEnabled(true);
			mOverWifiRadio.setChecked(false);
			mOver3g4gOrWifiRadio.setChecked(true);
		} else if (VoIPSettingsDAO.isOpenVoIP(this)) {
			mVoipCallsToggleButton.setChecked(true);
			mOverWifiRadio.setEnabled(true);
			mOver3g4gOrWifiRadio.setEnabled(true);
			mOverWifiRadio.setChecked(true);
			mOver3g4gOrWifiRadio.setChecked(false);
		} else {
			mVoipCallsToggleButton.setChecked(false);
			mOverWifiRadio.setEnabled(false);
			mOver3g4gOrWifiRadio.setEnabled(false);
			mOverWifiRadio.setChecked(true);
			mOver3g4gOrWifiRadio.setChecked(false);
		}
		
		// check if the OPUS codec is available
		boolean hasOpus = false;
		// The OPUS rows stay visible only when the account's codec list holds an entry whose codec
		// is exactly "OPUS". A null or empty list hides both rows.
		List<SipCodec> codecList = UserInfoDAO.getSipCodecList(this);
		if (codecList != null && codecList.size() > 0) {
			for (SipCodec sipCodec : codecList) {
				// An entry with a null codec field would make equals throw; such entries are
				// skipped.
				try {
					if (sipCodec.codec.equals("OPUS")) {
						hasOpus = true;
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		if (!hasOpus) {
			findViewById(R.id.opus_in_3g4g_layout).setVisibility(View.GONE);
			findViewById(R.id.opus_in_wifi_layout).setVisibility(View.GONE);
		}
		mAudioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button decides the stored mode: 0 for in-communication, 1 for
				// in-call, 2 for normal.
				if (mAudioModeInCommunicationRadio.isChecked()) {
					VoIPSettingsDAO.updateAudioMode(AppSettingsActivity.this, 0);
				} else if (mAudioModeInCallRadio.isChecked()) {
					VoIPSettingsDAO.updateAudioMode(AppSettingsActivity.this, 1);
				} else if (mAudioModeNormalRadio.isChecked()) {
					VoIPSettingsDAO.updateAudioMode(AppSettingsActivity.this, 2);
				}
			}
		});
		int audioMode = VoIPSettingsDAO.getAudioMode(this);
		if (audioMode == 0) {
			mAudioModeInCommunicationRadio.setChecked(true);
			mAudioModeInCallRadio.setChecked(false);
			mAudioModeNormalRadio.setChecked(false);
		} else if (audioMode == 1) {
			mAudioModeInCommunicationRadio.setChecked(false);
			mAudioModeInCallRadio.setChecked(true);
			mAudioModeNormalRadio.setChecked(false);
		} else if (audioMode == 2) {
			mAudioModeInCommunicationRadio.setChecked(false);
			mAudioModeInCallRadio.setChecked(false);
			mAudioModeNormalRadio.setChecked(true);
		} else {
			// A stored mode outside 0 to 2 is reset to 0 and saved before the radios are set.
			VoIPSettingsDAO.updateAudioMode(AppSettingsActivity.this, 0);
			mAudioModeInCommunicationRadio.setChecked(true);
			mAudioModeInCallRadio.setChecked(false);
			mAudioModeNormalRadio.setChecked(false);
		}
		// The whole audio-mode section is hidden, whatever values were loaded above.
		findViewById(R.id.audio_mode_layout).setVisibility(View.GONE);
		mSpnResolution = (SimpleSpinner)findViewById(R.id.spn_video_resolution);
		mSpnFrames = (SimpleSpinner)findViewById(R.id.spn_video_fps);
		String[] arrayResolution = VoipUtils.VideoResolution.getStringArray();
		ArrayAdapter<String> adapterResolution = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, arrayResolution);
		adapterResolution.setDropDownViewResource(R.layout.spinner_item_simple_small_layout);
		mSpnResolution.setAdapter(adapterResolution);
		mSpnResolution.setTextSize(R.dimen.text_size_small);
		// The stored flag is used directly as the adapter position, so it is expected to index
		// into VideoResolution.getStringArray().
		int resolutionPosition = EasiioProviderHelper.getVideoResolutionFlag(this);
		mSpnResolution.setSelection(resolutionPosition);
		mSpnResolution.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A Spinner reports its current selection once it is laid out. Comparing against
				// the stored flag keeps that callback, and re-picks of the same item, from
				// restarting the stack. Example: with 1 stored, picking 2 saves 2 and restarts
				// PJSIP.
				int resolutionPosition = EasiioProviderHelper.getVideoResolutionFlag(AppSettingsActivity.this);
				if (resolutionPosition != position) {
					VoIPSettingsDAO.updateVideoResolution(AppSettingsActivity.this, position);
					restartPJSIP();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		String[] arrayFrames = VoipUtils.VideoFPS.getStringArray();
		ArrayAdapter<String> adapterFrames = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, arrayFrames);
		adapterFrames.setDropDownViewResource(R.layout.spinner_item_simple_small_layout);
		mSpnFrames.setAdapter(adapterFrames);
		mSpnFrames.setTextSize(R.dimen.text_size_small);
		int fpsPosition = EasiioProviderHelper.getVideoFPSFlag(this);
		mSpnFrames.setSelection(fpsPosition);
		mSpnFrames.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Same guard as for resolution: only a position that differs from the stored FPS
				// flag is saved and triggers a restart.
				int fpsPosition = EasiioProviderHelper.getVideoFPSFlag(AppSettingsActivity.this);
				if (fpsPosition != position) {
					VoIPSettingsDAO.updateVideoFPS(AppSettingsActivity.this, position);
					restartPJSIP();
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Stores the folded state on every call, even when it has not changed.
	 */
	private void updateVoipSetting() {
		int oldVoipState = EasiioProviderHelper.getVoIPCallsSetting(this);
		// 0 = off, 1 = over wifi, 2 = over 3G/4G or wifi
		int newVoipState = 0;
		// update account setting
		if (mVoipCallsToggleButton.isChecked()) {
			// If the toggle is on but neither radio is checked, the state stays 0. Example: with 1
			// stored, toggle on and the 3G/4G-or-wifi radio checked gives 2, which is saved and
			// broadcast.
			if (mOverWifiRadio.isChecked()) {
				newVoipState = 1;
			} else if (mOver3g4gOrWifiRadio.isChecked()) {
				newVoipState = 2;
			}
		} else {
			newVoipState = 0;
		}
		// update db provider
		EasiioProviderHelper.updateVoIPCallsSetting(this, newVoipState);
		// The broadcast is sent only on a real change, so repeat listener calls stay silent.
		if (newVoipState != oldVoipState) {
			// send voip calls change broadcast
			Intent voipCallsChangeIntent = new Intent("com.belbefen.android.action.ACTION_VOIP_CALLS_SETTING_CHANGE");
			sendBroadcast(voipCallsChangeIntent);
		}
	}
	
	private void updateForwardOffline() {
		// The toggle has already flipped when its click listener runs. This value is therefore the
		// state being requested, not the state the server holds.
		final boolean isChecked = mForwardOfflineToggleButton.isChecked();
		mHasResponse = false;
		mProcessDialog = DialogUtils.showProgressDialog(this, R.string.submitting, true, new OnProgressDialogCancelListener() {
			
			@Override
			public void onProgressDialogCancel() {
				// Cancellation stops queued requests by tag only while no response has arrived.
				if (!mHasResponse) {
					EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.FORWARD_OFFLINE_TAG);
				}
			}
		});
		// 1 asks the server to turn forwarding on, 0 to turn it off.
		int value = !isChecked ? 0 : 1;
		UserInfoAPI.openOrCloseOfflineForward(AppSettingsActivity.this, value, new IResponseListener() {
			
			@Override
			public void onResponseResult(boolean isSuccess, int errorCode, String errorMsg) {
				mHasResponse = true;
				try {
					// A failed dismiss is swallowed, so the toggle and the toast still update.
					mProcessDialog.dismiss();
				} catch (Exception e) {
					// ignore
				}
				// restore the previous state until the server confirms the change
				mForwardOfflineToggleButton.setChecked(isChecked ? false : true);
				// Only errorCode 0 counts as success; isSuccess is never read. Codes 2 and 3 get
				// their own messages and every other code a generic one. On any failure the toggle
				// keeps its previous state.
				if (errorCode == 0) {
					mForwardOfflineToggleButton.setChecked(isChecked);
					showToast(R.string.forward_offline_modify_success, Toast.LENGTH_SHORT);
				} else if (errorCode == 2) {
					showToast(R.string.forward_offline_modify_failed_not_exist, Toast.LENGTH_SHORT);
				} else if (errorCode == 3) {
					showToast(R.string.forward_offline_modify_failed_no_ims, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.forward_offline_modify_failed, Toast.LENGTH_SHORT);
				}
			}
		});
	}	
	
	/**
	 * Failures are ignored, so a new video setting stays saved even if the stack does not restart.
	 */
	private void restartPJSIP() {
		try {
			EasiioApp app = (EasiioApp)getApplication();
			app.restartPJSIPStack();
		} catch (Exception e) {
			// ignore
		}
	}
}
