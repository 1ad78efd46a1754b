/*
 * Downloads a new app package in an AsyncTask while a modal dialog shows progress, then opens the
 * system installer on the result. onPreExecute builds the dialog on the UI thread. doInBackground
 * checks network and storage, streams the file and reports each stage as an int code through
 * publishProgress. onProgressUpdate turns each code into a progress-bar change or a toast, and
 * onPostExecute dismisses the dialog and launches the installer when a path comes back. mHasCancel
 * links the dialog's cancel button to the download loop, which checks it between reads.
 */
package com.belbefen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.TextUtils;

public class DownloadNewAppTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "[EASIIO]DownloadNewAppTask";

    /**
     * Codes sent as the single publishProgress value: INIT and START update the bar, and the
     * FINISH codes only show a toast.
     */
    private static final int DOWNLOAD_INIT = 0;
    private static final int DOWNLOAD_START = 1;

    private static final int DOWNLOAD_FINISH_SUCCESS = 2;
    private static final int DOWNLOAD_FINISH_FAILED = 3;
    private static final int DOWNLOAD_FINISH_FAILED_NO_NETWORK = 4;
    private static final int DOWNLOAD_FINISH_FAILED_NO_STORAGE = 5;

    private Context mContext;
    private String mDownloadUrl;
    private Dialog mProgressDialog;
    private TextView mProgressTextView;

    /**
     * Size reported by the server in bytes, or -1 when unknown; it is set before INIT is published
     * so the UI can show the total.
     */
    private int mFileLength;
    private int mDownloadedFileLength = 0;

    private ProgressBar mProgressBar;

    /**
     * The cancel button sets this on the UI thread, and the download loop polls it after every
     * read.
     */
    private boolean mHasCancel = false;

    public DownloadNewAppTask(Context context, String url) {
        mContext = context;
        mDownloadUrl = url;
        mHasCancel = false;
    }

    @Override
    public void onPreExecute() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_downloading_new_app, null);
        mProgressTextView = (TextView) view.findViewById(R.id.download_progress_textview);
        mProgressTextView.setText("");
        mProgressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        Button cancelDownloadButton = (Button) view.findViewById(R.id.button_cancel_download);
        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The dialog closes at once, while the worker stops at its next check and
                    // publishes FAILED.
                    mProgressDialog.dismiss();
                    mHasCancel = true;
                } catch (Exception e) {

                }
            }

        });
        mProgressDialog = new Dialog(mContext, R.style.loading_dialog);
        // The back key cannot close the dialog; only the cancel button or onPostExecute dismisses
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mProgressDialog.show();
        DialogUtils.setDialogWidth(mContext, mProgressDialog);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is read, because each publishProgress call passes exactly one code.
        int flag = values[0];
        if (flag == DOWNLOAD_INIT) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            // Unlike the START text, this label has no KB unit; a 2,048,000-byte file shows '
            // (0/2000)'.
            mProgressTextView.setText(" (0/" + mFileLength / 1024 + ")");
        } else if (flag == DOWNLOAD_START) {
            // Widening to long avoids int overflow for large files: 25,000,000 of 100,000,000
            // bytes gives 25 percent.
            int proPercent = mFileLength > 0 ? (int) ((long) mDownloadedFileLength * 100 / mFileLength) : 0;
            mProgressBar.setProgress(proPercent);
            mProgressTextView.setText(" (" + mDownloadedFileLength / 1024 + "KB/" + mFileLength / 1024 + "KB)");
        } else if (flag == DOWNLOAD_FINISH_SUCCESS) {
            Toast.makeText(mContext, R.string.download_success, Toast.LENGTH_SHORT).show();
        } else if (flag == DOWNLOAD_FINISH_FAILED) {
            MarketLog.e(TAG, "onProgressUpdate download failed.");
            Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
        } else if (flag == DOWNLOAD_FINISH_FAILED_NO_NETWORK) {
            MarketLog.e(TAG, "onProgressUpdate no network, download failed.");
            Toast.makeText(mContext, R.string.download_failed_no_network, Toast.LENGTH_SHORT).show();
        } else if (flag == DOWNLOAD_FINISH_FAILED_NO_STORAGE) {
            MarketLog.e(TAG, "onProgressUpdate no storage, download failed.");
            Toast.makeText(mContext, R.string.download_failed_no_storage, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public String doInBackground(Void... params) {
        // Both precondition failures publish their own toast code and return null, so
        // onPostExecute only dismisses the dialog.
        if (!NetworkUtils.isEasiioAvailable(mContext)) {
            publishProgress(DOWNLOAD_FINISH_FAILED_NO_NETWORK);
            return null;
        }
        if (!FileUtils.isStorageAccessible()) {
            publishProgress(DOWNLOAD_FINISH_FAILED_NO_STORAGE);
            return null;
        }
        String resultFilePath = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The stored url holds only the path after a fixed host, and the file name is taken
            // from after its last '/'.
            String downloadUrl = "https://pbx.example" + mDownloadUrl;
            int index = downloadUrl.lastIndexOf("/");
            String fileName = downloadUrl.substring(index + 1);
            MarketLog.i(TAG, "urlStr : " + downloadUrl + ", fileName = " + fileName);

            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();

            // The stream is opened before any directory or file is created, so a connection
            // failure leaves nothing on disk.
            inputStream = connection.getInputStream();

            String path = FileUtils.getNewAppFilePath();
            File tempFile = new File(path);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            // The name is appended directly to the returned directory path, with no separator
            // inserted.
            path = path + fileName;

            File apkFile = new File(path);
            if (!apkFile.exists()) {
                try {
                    // A failure here is only logged; if the file still cannot be opened,
                    // FileOutputStream below throws and the FAILED path runs.
                    apkFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Opening without append truncates an earlier file of the same name.
            outputStream = new FileOutputStream(apkFile);
            int c = 0;
            byte[] buffer = new byte[1024];

            mDownloadedFileLength = 0;
            mFileLength = connection.getContentLength();
            publishProgress(DOWNLOAD_INIT);

            // Progress is published after every read of up to 1024 bytes, so each chunk causes a
            // UI update.
            while (true) {
                c = inputStream.read(buffer);
                // Cancel is checked before writing, so a chunk read after cancelling is thrown
                // away.
                if (c == -1 || mHasCancel) {
                    break;
                }
                outputStream.write(buffer, 0, c);
                mDownloadedFileLength += c;
                MarketLog.i(TAG, "Download Length : " + mDownloadedFileLength);
                publishProgress(DOWNLOAD_START);

            }
            inputStream.close();
            outputStream.close();
            // A cancelled download leaves the partial file on disk and returns null, so no
            // installer opens.
            if (mHasCancel) {
                publishProgress(DOWNLOAD_FINISH_FAILED);
                return null;
            } else {
                publishProgress(DOWNLOAD_FINISH_SUCCESS);
                resultFilePath = path;
            }
        } catch (Exception e) {
            // Any URL or I/O error is logged and reported as FAILED, and any partial file stays on
            // disk.
            MarketLog.e(TAG, "Do in background failed , e : " + e.toString());
            publishProgress(DOWNLOAD_FINISH_FAILED);
            return null;
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
            }
        }

        // Non-null only when the download ran to the end of the stream without being cancelled.
        return resultFilePath;
    }

    @Override
    public void onPostExecute(String result) {
        try {
            mProgressDialog.dismiss();
            mHasCancel = true;
        } catch (Exception e) {
            
        }
        try {
            // A null result covers the no-network, no-storage, cancel and exception paths of
            // doInBackground.
            if (TextUtils.isEmpty(result)) {
                MarketLog.e(TAG, "onPostExecute file path is null.");
                return;
            }
            File file = new File(result);
            if (!file.exists()) {
                MarketLog.e(TAG, "onPostExecute file is not exist.");
                return;
            }
            Intent intent = new Intent();
            // NEW_TASK lets the installer start even when mContext is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception e) {
            // A failed installer launch shows the same toast as a failed download.
            MarketLog.e(TAG, "onPostExecute start install failed, e : " + e.toString());
            Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

}
