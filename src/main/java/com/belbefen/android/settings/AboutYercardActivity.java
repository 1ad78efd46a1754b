/*
 * Shows the app's about screen with the installed version name and a link to the legal page, and
 * lets the user check for a newer build on request. A check shows a cancellable progress dialog,
 * then calls UserInfoAPI.checkUpdatesAPI. Its callback dismisses the dialog and passes the
 * server's version code and download URL to checkForUpdates. That method either offers to start
 * DownloadNewAppService or reports that the app is current. mHasResponse is shared between the
 * dialog's cancel listener and the API callback.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.belbefen.android.DownloadNewAppService;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

public class AboutYercardActivity extends EasiioActivity {
    private static final String TAG = "[EASIIO]AboutYercardActivity";

    private ImageButton mBackButton;
    private TextView mVersionView;

    /**
     * Reset to false at the start of each check and set true when the callback arrives. The cancel
     * listener removes the queued request only while this is still false.
     */
    private boolean mHasResponse = false;
    /**
     * Kept so the asynchronous completion callback can dismiss the dialog it did not create. It is
     * nulled once dismissed.
     */
    private Dialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        buildLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause so the statistics library records each visit
        // as a resume/pause pair.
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
        mBackButton = (ImageButton) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mVersionView = (TextView) findViewById(R.id.version_textview);
        mVersionView.setText(DeviceUtils.getAppVersionName());
        findViewById(R.id.about_update_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkFoUpdates();
            }
        });
        View userAgreementView = findViewById(R.id.about_user_agreement_view);
        // Made visible explicitly, whatever visibility the layout declares for this row.
        userAgreementView.setVisibility(View.VISIBLE);
        userAgreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutYercardActivity.this, LegalActivity.class);
                startActivity(intent);
            }
        });
    }

    private void checkFoUpdates() {
        // Cleared before the new request so a response from an earlier check cannot stop a later
        // cancel from taking effect.
        mHasResponse = false;
        mProgressDialog = DialogUtils.showProgressDialog(AboutYercardActivity.this, R.string.checking, true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                if (!mHasResponse) {
                    try {
                        // Cancel the pending update-check request by its queue tag
                        EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.GET_PBX_APP_UPDATES_TAG);
                    } catch(Exception e) {
                    }
                }
            }
        });
        UserInfoAPI.checkUpdatesAPI(this, new UserInfoAPI.OnCheckCompleteListener() {
            @Override
            public void onCheckComplete(int version, final String downloadUrl) {
                mHasResponse = true;
                // Dismissal is wrapped so that a failure here still lets the version comparison
                // below run.
                try {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // isBackground is false because the user started this check, so the 'latest
                // version' toast is shown when no update exists.
                checkForUpdates(version, downloadUrl, false);
            }
        });
    }

    public void checkForUpdates(int version, final String download_url, boolean isBackground) {
        int currentVersion = DeviceUtils.getAppVersion();
        // Prompts only when the installed version code is positive and strictly lower than the
        // server's. For example, installed 12 and server 13 opens the dialog. Installed 13 and
        // server 13, or installed 0 from any source, falls to the else branch.
        if ((currentVersion > 0) && (currentVersion < version)) {
            // some new version need to update
            DialogUtils.showEasiioAlertDialog(this, R.string.new_version, R.string.new_version_msg, new DialogUtils.OnClickConfirmButtonListener() {
                @Override
                public void onClick() {
                    // A download already in progress only produces a toast, so a second service
                    // start is never issued from here.
                    if (DownloadNewAppService.isDownloading()) {
                        showToast(R.string.is_updating_now, 0);
                    } else {
                        Intent intent = new Intent(AboutYercardActivity.this, DownloadNewAppService.class);
                        // The server-supplied URL reaches the download service only through this
                        // extra.
                        intent.putExtra("com.belbefen.android.EXTRA_DOWNLOAD_NEW_APP_URL", download_url);
                        startService(intent);
                    }
                }
            }, null);
        } else  {
            // Background callers get no feedback when the app is already current.
            if (!isBackground) {
                Toast.makeText(this, R.string.latest_version, Toast.LENGTH_LONG).show();
            }
        }
    }
}
