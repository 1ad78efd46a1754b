/*
 * Settings screen that opens the app-settings, blacklist and speed-dial screens, signs the user
 * out, and edits the do-not-disturb state. The two do-not-disturb toggles are combined into one
 * status code and sent through SettingsAPI. That code is written to the provider only when the
 * server reports success. updateDNDStatusView then redraws both toggles from the provider, so the
 * stored value decides what they show. A progress dialog covers each update, and cancelling it
 * drops the queued request unless a response has already arrived.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.LoginScreenActivity;
import com.belbefen.android.R;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SettingsAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.settings.blacklist.BlacklistActivity;
import com.belbefen.android.settings.speeddial.SpeedDialActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.ShortCut;

public class SettingsActivity extends EasiioActivity{

    private static final String TAG = "[EASIIO_PBX]SettingsActivity";

    private Button mLogOutButton;
    private View mVoIPSettingsView;

    private View mBlacklistView;

    private View mSpeedDialView;
    
    private ToggleButton mDNDAppToggleButton;
    private ToggleButton mDNDRW40ToggleButton;
    private View mDNDRW40Layout;
    private View mDNDRW40LineView;
    
    /**
     * Status built from the latest toggle tap; it is kept in a field so the response callback
     * stores the same value that was sent.
     */
    private int mNewStatus;
    /**
     * Set false before each request and true as its callback starts; the dialog's cancel listener
     * reads it to tell whether the request is still pending.
     */
    private boolean mHasResponse = false;
    /**
     * Holds the dialog of the latest update so the response callback can dismiss it.
     */
    private Dialog mProgressDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        buildLayout();
        listenerButton();

    }
    @Override
    public void onResume(){
        super.onResume();
        // Baidu statistics
        StatService.onResume(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        // Baidu statistics
        StatService.onPause(this);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    private void buildLayout(){

        mVoIPSettingsView = findViewById(R.id.settings_voip_settings_view);

        mBlacklistView = findViewById(R.id.settings_blacklist_view);

        mSpeedDialView = findViewById(R.id.settings_speed_dial_view);
        
        mLogOutButton = (Button)findViewById(R.id.button_log_out);
        
        mDNDAppToggleButton = (ToggleButton) findViewById(R.id.settings_dnd_app_toggle_button);
        mDNDRW40ToggleButton = (ToggleButton) findViewById(R.id.settings_dnd_rw40_toggle_button);
        mDNDRW40Layout = findViewById(R.id.settings_dnd_rw40_layout);
        mDNDRW40LineView = findViewById(R.id.settings_dnd_rw40_line_view);
        // Needs the toggles and the device row found above, since it sets their checked state and
        // visibility from the provider.
        updateDNDStatusView();
    }
    
    /**
     * Runs after buildLayout in onCreate, because every listener here is set on a view that
     * buildLayout looks up.
     */
    private void listenerButton(){
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mVoIPSettingsView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(SettingsActivity.this, AppSettingsActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mLogOutButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                showSignOutDialog();                    

            }
        });
        mBlacklistView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, BlacklistActivity.class);
                startActivity(intent);
            }
        });
        mSpeedDialView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(SettingsActivity.this, SpeedDialActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both toggles share one handler. By the time it runs the tap has already flipped the
        // toggle, so updateDNDStatus reads the new checked state of both.
        mDNDAppToggleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                updateDNDStatus();
            }
        });
        mDNDRW40ToggleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                updateDNDStatus();
            }
        });
    }

    /**
     * Asks for confirmation, then signs out locally in the same steps as the post-reset sign-out
     * in NewResetPasswordActivity. Here the logout broadcast goes out before notifications are
     * cancelled, and ShortCut.isLogin is also cleared.
     */
    private void showSignOutDialog(){
        MarketLog.d(TAG, "showSingOutDialog...");
        DialogUtils.showEasiioAlertDialog(
                this,
                R.string.sign_out_title,
                R.string.sign_out_message,
                R.string.dialog_logout,
                new DialogUtils.OnClickConfirmButtonListener() {

                    @Override
                    public void onClick() {
                        try {
                            UserInfoAPI.deleteTokenFromRedis(SettingsActivity.this, null);
                            
                            EasiioHomeFragmentPBXActivity.setAlive(false);

                            Intent intent = new Intent("com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
                            sendBroadcast(intent);
                            
                            MessagesNotification.cancelAllNotification(SettingsActivity.this);
                            
                            EasiioProviderHelper.updateCurrentUserAgentStatus(SettingsActivity.this, 0);
                            EasiioProviderHelper.resetPassword(SettingsActivity.this);
                            EasiioProviderHelper.updateCurrentUserLoginUUID(SettingsActivity.this, "");
                            
                            intent = new Intent(SettingsActivity.this, LoginScreenActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                            startActivity(intent);
                            
                            // Cleared only after the login screen has been started, and only when
                            // no earlier step threw.
                            ShortCut.isLogin=false;
                            finish();
                        } catch (Exception e) {
                            // Any exception stops the remaining steps, so the screen stays open
                            // and ShortCut.isLogin may be left unchanged.
                            MarketLog.e(TAG, "finish failed: " + e.toString());
                        }
                    }
                }, null);

    }
    
    // DND status: 0 off, 1 app, 2 RW40 device, 3 app and RW40 device
    private void updateDNDStatus() {
        // Uses the encoding in the comment above: app on with the device off gives 1, both on
        // gives 3. Every branch below overwrites this initial 0.
        mNewStatus = 0;
        if (mDNDAppToggleButton.isChecked() && mDNDRW40ToggleButton.isChecked()) {
            mNewStatus = 3;
        } else if (mDNDAppToggleButton.isChecked()) {
            mNewStatus = 1;
        } else if (mDNDRW40ToggleButton.isChecked()) {
            mNewStatus = 2;
        } else {
            mNewStatus = 0;
        }
        
        mHasResponse = false;
        // If the dialog is cancelled before a response, all requests tagged DND_UPDATE_TAG on the
        // app's shared queue are cancelled, and errors from that are ignored.
        mProgressDialog = DialogUtils.showProgressDialog(this, R.string.checking, true, new OnProgressDialogCancelListener() {
            
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    try {
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.DND_UPDATE_TAG);
                    } catch (Exception e) {}
                }
            }
        });
        
        // The status is stored only on success, then the toggles are redrawn from the provider
        // either way. For example, with 1 stored, switching the device toggle on sends 3. On
        // failure the provider still holds 1, so the redraw turns the device toggle back off.
        SettingsAPI.updateDNDAPI(this, mNewStatus, new IResponseListener() {
            
            @Override
            public void onResponseResult(boolean isSuccess, int httpStatusCode, String failedReason) {
                mHasResponse = true;
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {}
                
                if (isSuccess) {
                    showToast(R.string.toast_update_success, Toast.LENGTH_SHORT);
                    EasiioProviderHelper.updateDNDStatus(SettingsActivity.this, mNewStatus);
                } else {
                    showToast(R.string.toast_update_failed, Toast.LENGTH_SHORT);
                }

                updateDNDStatusView();
            }
        });
    }
    /**
     * The device row and its divider show only when the provider reports a bound device. Status 1
     * checks only the app toggle, 2 only the device toggle and 3 both, while any other value
     * clears both. setChecked does not fire the click listeners, so redrawing never starts another
     * update.
     */
    private void updateDNDStatusView() {
        if (EasiioProviderHelper.hasDevBind(this)) {
            mDNDRW40Layout.setVisibility(View.VISIBLE);
            mDNDRW40LineView.setVisibility(View.VISIBLE);
        } else {
            mDNDRW40Layout.setVisibility(View.GONE);
            mDNDRW40LineView.setVisibility(View.GONE);
        }
        int status = EasiioProviderHelper.getDNDStatus(this);
        if (status == 1) {
            mDNDAppToggleButton.setChecked(true);
            mDNDRW40ToggleButton.setChecked(false);
        } else if (status == 2) {
            mDNDAppToggleButton.setChecked(false);
            mDNDRW40ToggleButton.setChecked(true);
        } else if (status == 3) {
            mDNDAppToggleButton.setChecked(true);
            mDNDRW40ToggleButton.setChecked(true);
        } else {
            mDNDAppToggleButton.setChecked(false);
            mDNDRW40ToggleButton.setChecked(false);
        }
    }

}
