/*
 * Offers static settings helpers: a dialog for choosing an echo type and a pattern check for
 * mobile numbers. The dialog preselects the radio matching the value stored through
 * EasiioProviderHelper, and on save writes the chosen value back and notifies an optional
 * OnClickSaveButtonListener. Cancel just closes the dialog without storing anything.
 */
package com.belbefen.android.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsUtils {

    private final static String TAG = "[EASIIO]SettingsUtils";
    
    public final static int TYPE_CONTROL_SETTINGS_SHOW = 0;
    public final static int TYPE_CONTROL_SETTINGS_LOGOUT = 1;
    
    /**
     * Callback run after the chosen echo type has been written, so the caller can react to the new
     * setting.
     */
    public interface OnClickSaveButtonListener {
        public void onClickSaveButton();
    }
    
  /**
   * Builds the dialog, wires cancel and save, preselects the radio for the stored value, and only
   * then shows and widens it. Buttons and radios are looked up on the created dialog, so the
   * layout must contain every id used here.
   */
  public static void showEchoTypeSettingDialog(final Context context, final OnClickSaveButtonListener listener) {
        MarketLog.d(TAG, "showEnvironmentSettingDialog...");
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_echo_settings_layout, null);
        
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setTitle("Echo Type");
        builder.setContentView(v);
        final EasiioAlertDialog dialog = builder.create();
        
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        final RadioButton echoDefaultRadio = (RadioButton) dialog.findViewById(R.id.echo_default_radio);
        final RadioButton echoSpeexRadio = (RadioButton) dialog.findViewById(R.id.echo_speex_radio);
        final RadioButton echoSimpleRadio = (RadioButton) dialog.findViewById(R.id.echo_simple_radio);
        final RadioButton echoAlgoRadio = (RadioButton) dialog.findViewById(R.id.echo_algo_radio);
        final RadioButton echoNoLockRadio = (RadioButton) dialog.findViewById(R.id.echo_no_lock_radio);
        final RadioButton echoUseSimpleFIFORadio = (RadioButton) dialog.findViewById(R.id.echo_use_simple_fifo_radio);
        final RadioButton echoUseSWEchoRadio = (RadioButton) dialog.findViewById(R.id.echo_use_sw_echo_radio);
        
        Button saveButton = (Button) dialog.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the value is saved, and the listener runs only after
                // the store call returns.
                dialog.dismiss();
                
                // Starts at 2, so if no radio is checked the simple option's value is saved. Each
                // radio maps to one fixed value (0, 1, 2, 15, 16, 32 or 64), and the first checked
                // radio in this order wins.
                int type = 2;
                if( echoDefaultRadio.isChecked() ) {
                    type = 0;
                } else if ( echoSpeexRadio.isChecked() ) {
                    type = 1;
                } else if ( echoSimpleRadio.isChecked() ) {
                    type = 2;
                } else if ( echoAlgoRadio.isChecked() ) {
                    type = 15;
                } else if( echoNoLockRadio.isChecked() ) {
                    type = 16;
                } else if ( echoUseSimpleFIFORadio.isChecked() ) {
                    type = 32;
                } else if ( echoUseSWEchoRadio.isChecked() ) {
                    type = 64;
                }
                
                EasiioProviderHelper.updateEchoType(context, type);
                
                if( listener != null ) {
                    listener.onClickSaveButton();
                }
            }
        });
        
        // The simple radio is checked first as the default, so a stored value outside the seven
        // listed leaves it checked; each matching branch checks exactly one radio and clears the
        // other six.
        int type = EasiioProviderHelper.getEchoType(context);
        DevLog.d(TAG, "ECHO TYPE = " + type);
        echoSimpleRadio.setChecked(true);
        if( type == 0 ) {
            echoDefaultRadio.setChecked(true);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(false);
        } else if ( type == 1 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(true);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(false);
        } else if ( type == 2 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(true);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(false);
        } else if ( type == 15 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(true);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(false);
        } else if (type == 16 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(true);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(false);
        } else if ( type == 32 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(true);
            echoUseSWEchoRadio.setChecked(false);
        } else if (type == 64 ) {
            echoDefaultRadio.setChecked(false);
            echoSpeexRadio.setChecked(false);
            echoSimpleRadio.setChecked(false);
            echoAlgoRadio.setChecked(false);
            echoNoLockRadio.setChecked(false);
            echoUseSimpleFIFORadio.setChecked(false);
            echoUseSWEchoRadio.setChecked(true);
        }
        
        dialog.show();
        
        DialogUtils.setDialogWidthBig(context, dialog);
    }
    
    /**
     * Accepts only eleven-character strings starting with 13 and any digit, 15 and a digit other
     * than 4, or one of the allowed 18 prefixes, then eight digits. Example: "13812345678" and
     * "15012345678" match, "15412345678" and "18112345678" do not. The pattern is compiled on each
     * call, and a null argument throws from matcher.
     */
    public static boolean isMobileNO(String mobiles) {
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }
}
