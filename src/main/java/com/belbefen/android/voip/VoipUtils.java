/*
 * Provides VoIP helpers. Two enums map integer flags and display strings to video resolutions and
 * frame rates; an unmatched lookup falls back to VGA or 25fps instead of returning null.
 * showVoipSettingDialog inflates the settings layout and wires the cancel, save and toggle
 * listeners. It then loads the current state from VoIPSettingsDAO into the controls and shows the
 * dialog. Save writes a VoIP code (0, 1 or 2) and the native-call flag through
 * EasiioProviderHelper. The cancel button, save and the dialog's cancel listener each call
 * needToFinish, which can close the hosting activity.
 */
package com.belbefen.android.voip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.ringout.CallValidator;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

public class VoipUtils {
	private static final String TAG = "[EASIIO]VoipUtils";
	
	public static final int DEFAULT_MIC_LEVEL = 8;
	public static final int MAX_MIC_LEVEL = 20;
	
	public enum VideoResolution {
		QVGA	(0, 320, 240,	"QVGA(320x240)"),
		VGA		(1, 640, 480,	"VGA(640x480)"),
		WXGA	(2, 1280, 720,	"WXGA(1280x720)")
		;
		private int m_flag;
		private int m_width;
		private int m_height;
		private String m_str;
		
		private VideoResolution(int flag, int w, int h, String str) {
			m_flag = flag;
			m_width = w;
			m_height = h;
			m_str = str;
		}
		
		/**
		 * Scans the constants linearly for a matching flag. An unknown flag such as 7 returns VGA,
		 * so callers never receive null.
		 */
		public static VideoResolution get(int flag) {
			for (VideoResolution item : values()) {
				if (flag == item.m_flag)
					return item;
			}
			
			return VideoResolution.VGA;		// default resolution is VGA
		}
		
		/**
		 * Matches the full display string, not the constant name: "VGA(640x480)" finds VGA, while
		 * "QVGA" matches nothing and falls back to VGA. A null argument throws
		 * NullPointerException from equals.
		 */
		public static VideoResolution get(String str) {
			for (VideoResolution item : values()) {
				if (str.equals(item.m_str))
					return item;
			}
			
			return VideoResolution.VGA;		// default resolution is VGA
		}
		
		public int getFlag() {
			return m_flag;
		}
		
		public int getWidth() {
			return m_width;
		}
		
		public int getHeight() {
			return m_height;
		}
		
		public String getStr() {
			return m_str;
		}
		
		/**
		 * Entries follow declaration order, which matches flag order 0, 1, 2, so an array index
		 * can be passed straight to get(int).
		 */
		public static String[] getStringArray() {
			String[] strArray = new String[values().length];
			for (int i = 0; i < values().length; i++) {
				strArray[i] = values()[i].getStr();
			}
			
			return strArray;
		}
	}
	
	public enum VideoFPS {
		FPS_15	(0, 15, "15fps"),
		FPS_20	(1, 20, "20fps"),
		FPS_25	(2, 25, "25fps"),
		FPS_30	(3, 30, "30fps");
		private int m_flag;
		private int m_fps;
		private String m_str;
		
		private VideoFPS(int flag, int fps, String str) {
			m_flag = flag;
			m_fps = fps;
			m_str = str;
		}
		
		/**
		 * An unknown flag falls back to FPS_25; for example, flag 3 yields FPS_30 and flag 9
		 * yields FPS_25.
		 */
		public static VideoFPS get(int flag) {
			for (VideoFPS item : values()) {
				if (flag == item.m_flag)
					return item;
			}
			
			return VideoFPS.FPS_25;		// default fps is 25
		}
		
		/**
		 * Needs the exact string, such as "30fps". A null argument throws NullPointerException.
		 */
		public static VideoFPS get(String str) {
			for (VideoFPS item : values()) {
				if (str.equals(item.m_str))
					return item;
			}
			
			return VideoFPS.FPS_25;		// default fps is 25
		}
		
		public int getFlag() {
			return m_flag;
		}
		
		public int getFPS() {
			return m_fps;
		}
		
		public String getStr() {
			return m_str;
		}
		
		/**
		 * The array index equals each constant's flag (0 to 3) because declaration order matches
		 * flag order.
		 */
		public static String[] getStringArray() {
			String[] strArray = new String[values().length];
			for (int i = 0; i < values().length; i++) {
				strArray[i] = values()[i].getStr();
			}
			
			return strArray;
		}
	}
	
	/**
	 * When needFinish is true, leaving the dialog by cancel, save or a dialog cancel also finishes
	 * the calling activity, which must then be the context passed in.
	 */
	public static void showVoipSettingDialog(final Context context, final boolean needFinish) {
		MarketLog.d(TAG, "showVoipSettingDialog...");
		
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_voip_settings_layout, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(R.string.voip_settings);
		builder.setContentView(v);
		final EasiioAlertDialog dialog = builder.create();
		
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				VoipUtils.needToFinish(context, needFinish);
			}
		});
		
		ToggleButton voipCallsToggleButton = 
				(ToggleButton) dialog.findViewById(R.id.voip_calls_toggle_button);
		
		final ToggleButton useNativeCallToggleButton =
				(ToggleButton) dialog.findViewById(R.id.use_native_call_toggle_button);
		
		final RadioButton overWifiRadio = 
				(RadioButton) dialog.findViewById(R.id.voip_calls_over_wifi);
		
		final RadioButton over3g4gOrWifiRadio = 
				(RadioButton) dialog.findViewById(R.id.voip_calls_over_3g_4g_or_wifi);
		
		
		// The anonymous save listener below can capture only a final variable, and
		// voipCallsToggleButton is not declared final, so it is copied here.
		final ToggleButton finalVoipCallsToggleButton = voipCallsToggleButton;
		Button saveButton = (Button) dialog.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// 0 = VoIP closed, 1 = over Wi-Fi only, 2 = over 3G/4G or Wi-Fi
				int oldVoIPSetting = EasiioProviderHelper.getVoIPCallsSetting(context);
				// Stays 0 if the toggle is on but neither radio is checked. Example: toggle on
				// with the Wi-Fi radio checked gives 1.
				int newVoIPSetting = 0;
				if (finalVoipCallsToggleButton.isChecked()) {
				    if (overWifiRadio.isChecked()) {
				        newVoIPSetting = 1;
				    } else if (over3g4gOrWifiRadio.isChecked()) {
				        newVoIPSetting = 2;
				    }
				}
				else {
					newVoIPSetting = 0;
				}
				
				EasiioProviderHelper.updateVoIPCallsSetting(context, newVoIPSetting);
				EasiioProviderHelper.updateNativeCallsSetting(context, useNativeCallToggleButton.isChecked());
				
				// Only a change in the VoIP code triggers the broadcast; a change to the
				// native-call flag alone sends nothing.
				if (newVoIPSetting != oldVoIPSetting) {
					context.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_VOIP_CALLS_SETTING_CHANGE"));
				}
				
				VoipUtils.needToFinish(context, needFinish);
			}
		});
		
		// This listener is registered before the initial setChecked calls below, so those calls
		// may fire it. The branches below also set the radios' enabled state directly.
		voipCallsToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MarketLog.d(TAG, "Click VoIP calls setting toggle button. isChecked = " + isChecked);
				if (!isChecked) {
				    overWifiRadio.setEnabled(false);
				    over3g4gOrWifiRadio.setEnabled(false);
				} else {
				    overWifiRadio.setEnabled(true);
				    over3g4gOrWifiRadio.setEnabled(true);
				}
			}
		});
		
		useNativeCallToggleButton.setChecked(
				VoIPSettingsDAO.isOpenNativeCall(context));
		
		// The 3G/4G check runs first, so when both DAO checks are true the "3G/4G or Wi-Fi" radio
		// is selected.
		if (VoIPSettingsDAO.isOpen3G_4G_or_Wifi(context)) {
			voipCallsToggleButton.setChecked(true);
			overWifiRadio.setEnabled(true);
            over3g4gOrWifiRadio.setEnabled(true);
            overWifiRadio.setChecked(false);
            over3g4gOrWifiRadio.setChecked(true);
		}
		else if (VoIPSettingsDAO.isOpenVoIP(context)) {
			voipCallsToggleButton.setChecked(true);
			overWifiRadio.setEnabled(true);
			over3g4gOrWifiRadio.setEnabled(true);
            overWifiRadio.setChecked(true);
            over3g4gOrWifiRadio.setChecked(false);
		}
		else {
			// With VoIP off, the Wi-Fi radio is still preselected (though disabled), so switching
			// the toggle on shows a selection. Saving in this state writes 0.
			voipCallsToggleButton.setChecked(false);
			overWifiRadio.setEnabled(false);
            over3g4gOrWifiRadio.setEnabled(false);
            overWifiRadio.setChecked(true);
            over3g4gOrWifiRadio.setChecked(false);
		}
		
		dialog.show();
		
		// Covers a cancel by the back key or a similar dismissal, which bypasses both buttons.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				VoipUtils.needToFinish(context, needFinish);
			}
		});
		
		// Runs after show, once the dialog's window exists.
		DialogUtils.setDialogWidthBig(context, dialog);
		
	}
	
	/**
	 * CallValidator activities are closed through finish(4); other activities through finish(). A
	 * context that is not an Activity throws ClassCastException, which the catch prints.
	 */
	private static void needToFinish(Context context, boolean needFinish) {
		if (needFinish) {
			try {
				Activity activity = (Activity)context;
				if (activity instanceof CallValidator) {
					((CallValidator)activity).finish(4);
				}
				else {
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

}
