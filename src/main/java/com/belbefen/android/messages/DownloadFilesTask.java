/*
 * Downloads one MessageFileBean into FileUtils.DOWNLOAD_PATH on a background thread while a
 * ProgressBar and TextView show progress. doInBackground first checks network and storage, then
 * takes one of two paths. For files not of kind FILE_KIND_LOCAL it streams the URL in file_path
 * straight to disk. For FILE_KIND_LOCAL files it fetches the server copy into memory, decrypts it
 * with AES and saves it. Each stage is reported through publishProgress with a DOWNLOAD_ code,
 * which onProgressUpdate turns into bar updates or toasts on the UI thread. onPostExecute removes
 * a partly written file after a failure and then hands the result to the listener.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.api.downloadupload.DownloadUploadURLS;
import com.belbefen.android.api.downloadupload.DownloadUploadUtils;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;

public class DownloadFilesTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "[EASIIO]DownloadFilesTask";

    /**
     * Codes sent as progress[0] through publishProgress. INIT and START redraw the bar and text,
     * and the other four end the download with a log line or toast. doInBackground publishes a
     * FINISH code before every false return except the one for a null mMessageFile.
     */
    private static final int DOWNLOAD_INIT = 0;
    private static final int DOWNLOAD_START = 1;
    private static final int DOWNLOAD_FINISH_SUCCESS = 2;
    private static final int DOWNLOAD_FINISH_FAILED = 3;
    private static final int DOWNLOAD_FINISH_FAILED_NO_NETWORK = 4;
    private static final int DOWNLOAD_FINISH_FAILED_NO_STORAGE = 5;

    private Context mContext;
    private MessageFileBean mMessageFile;
    /**
     * Bytes written so far; the background thread writes it and onProgressUpdate reads it on the
     * UI thread.
     */
    private long mDownloadedFileLength = 0;
    /**
     * Size announced by the server, which is negative when the server sends no length.
     */
    private long mFileLength;
    /**
     * volatile because cancelDownload and onPostExecute write it on the UI thread while the plain
     * streaming loop reads it on the background thread.
     */
    private volatile boolean mHasCancel = false;
    /**
     * Set by the background thread just before the target file is created, truncated or saved.
     */
    private boolean mFileTouched = false;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    private OnDownloadFileCompleteListener mOnDownloadFileCompleteListener;

    public interface OnDownloadFileCompleteListener {
        void onDownloadFileComplete(boolean result);
    }

    /**
     * Only stores references; the views and listener are used later on the UI thread. With a null
     * mMessageFile the task returns false with no toast, and the listener still receives false.
     */
    public DownloadFilesTask(Context context, MessageFileBean aMessageFile,
            TextView aTextView, ProgressBar aProgressBar,
            OnDownloadFileCompleteListener onDownloadFileCompleteListener) {
        mContext = context;
        mMessageFile = aMessageFile;
        mHasCancel = false;
        mProgressBar = aProgressBar;
        mTextView = aTextView;
        mOnDownloadFileCompleteListener = onDownloadFileCompleteListener;
    }

    @Override
    public void onPreExecute() {
        // Puts the bar on a 0..100 scale, which the percentage in onProgressUpdate assumes.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mMessageFile == null) {
            return;
        }

        // The handler reads the live fields rather than values carried in the call, so it shows
        // whatever the background thread has reached when the UI thread runs it.
        final int downloadStatus = progress[0];
        if (downloadStatus == DOWNLOAD_INIT) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            // Sizes are shown in whole KB by integer division: 204800 bytes gives " (0/200)", and
            // an unknown length of -1 gives " (0/0)".
            String initStr = " (0/" + mFileLength / 1024 + ")";
            mTextView.setText(initStr);
        } else if (downloadStatus == DOWNLOAD_START) {
            // The percentage is computed in long arithmetic before the int cast, so large files do
            // not overflow. For example, 51200 of 204800 bytes gives 5120000 / 204800 = 25 and the
            // text " (50KB/200KB)". With no known length the bar stays at 0 and the text is "
            // (50KB)".
            int progressLength = mFileLength > 0
                    ? (int) ((mDownloadedFileLength * 100) / mFileLength) : 0;
            mProgressBar.setProgress(progressLength);
            String progressStr = " (" + mDownloadedFileLength / 1024
                    + (mFileLength > 0 ? "KB/" + mFileLength / 1024 + "KB)" : "KB)");
            mTextView.setText(progressStr);
        } else if (downloadStatus == DOWNLOAD_FINISH_SUCCESS) {
            StringBuilder successToast = new StringBuilder();
            // The toast names the save path, built the same way as in doInBackground.
            successToast.append(mContext.getString(R.string.download_success)).append("\n")
                    .append(FileUtils.DOWNLOAD_PATH).append("/").append(mMessageFile.file_name);
            Toast.makeText(mContext, successToast.toString(), Toast.LENGTH_LONG).show();
        } else if (downloadStatus == DOWNLOAD_FINISH_FAILED) {
            MarketLog.e(TAG, "onProgressUpdate download failed.");
            Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
        } else if (downloadStatus == DOWNLOAD_FINISH_FAILED_NO_NETWORK) {
            MarketLog.e(TAG, "onProgressUpdate no network, download failed.");
            int toastId = R.string.download_failed_no_network;
            Toast.makeText(mContext, toastId, Toast.LENGTH_SHORT).show();
        } else if (downloadStatus == DOWNLOAD_FINISH_FAILED_NO_STORAGE) {
            MarketLog.e(TAG, "onProgressUpdate no storage, download failed.");
            Toast.makeText(mContext, R.string.download_failed_no_storage, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Only the plain URL loop checks this flag, after each read returns; the decrypting path runs
     * to the end regardless. A cancelled plain download returns false, so onPostExecute deletes
     * its partial file.
     */
    public void cancelDownload() {
        mHasCancel = true;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        if (mMessageFile == null) {
            return false;
        }

        // The checks run in this order, so with no network the storage state is never tested. Both
        // return before mFileTouched is set, so onPostExecute deletes nothing.
        if (!NetworkUtils.isEasiioAvailable(mContext)) {
            publishProgress(DOWNLOAD_FINISH_FAILED_NO_NETWORK);
            return false;
        }

        if (!FileUtils.isStorageAccessible()) {
            publishProgress(DOWNLOAD_FINISH_FAILED_NO_STORAGE);
            return false;
        }

        // Plain URL download for files that are not encrypted message files
        if (mMessageFile.file_kind != MessageFileBean.FILE_KIND_LOCAL) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            // The name is joined to the folder and checked before anything is fetched. A file_name
            // that resolves elsewhere becomes an IOException handled by the catch below.
            String savePathString = FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name;
            try {
                if (!isInsideDownloadFolder(savePathString)) {
                    throw new IOException("Invalid file name : " + mMessageFile.file_name);
                }

                MarketLog.i(TAG, "urlStr : " + mMessageFile.file_path + ", fileName = "
                        + mMessageFile.file_name);
                // Only the last path segment is URL-encoded, and URLEncoder's '+' for spaces
                // becomes %20. A segment "my file.pdf" becomes "my%20file.pdf", while the part up
                // to and including the last '/' is kept as is. With no '/' the index is -1, so the
                // whole string is encoded with an empty prefix.
                int length = mMessageFile.file_path.lastIndexOf("/");
                String beforeFileName = mMessageFile.file_path.substring(length + 1);
                beforeFileName = URLEncoder.encode(beforeFileName).replace("+", "%20");
                String afterStr = mMessageFile.file_path.substring(0, length + 1);
                afterStr += beforeFileName;
                URL url = new URL(afterStr);
                URLConnection conn = url.openConnection();
                inputStream = conn.getInputStream();

                File file0 = new File(FileUtils.DOWNLOAD_PATH);
                if (!file0.exists()) {
                    file0.mkdirs();
                }
                // Set only after the connection has delivered a stream, so a failed connect leaves
                // an existing file of the same name in place. From here on, a failure makes
                // onPostExecute delete the file.
                mFileTouched = true;
                File file = new File(savePathString);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // FileOutputStream truncates an existing file, so a repeat download overwrites
                // rather than appends. A createNewFile failure above is only printed, and this
                // open then raises into the catch if the file still cannot be opened.
                outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                // The counter is reset and the length read before INIT is published, so the UI
                // starts from zero with the announced size.
                mDownloadedFileLength = 0;
                mFileLength = conn.getContentLength();

                publishProgress(DOWNLOAD_INIT);
                while (true) {
                    // The cancel flag is checked only after a read returns, so a read that blocks
                    // delays the stop until data or end of stream arrives.
                    int c = inputStream.read(buffer);
                    if (c == -1 || mHasCancel) {
                        break;
                    } else {
                        outputStream.write(buffer, 0, c);
                        mDownloadedFileLength += c;
                        MarketLog.i(TAG, "Download Length : " + mDownloadedFileLength);
                        publishProgress(DOWNLOAD_START);
                    }
                }

                // The streams are closed before the result code is published; the finally below
                // closes them again and swallows any error.
                inputStream.close();
                outputStream.close();

                // A cancelled download is reported as an ordinary failure, and returning false
                // makes onPostExecute delete the partial file.
                if (mHasCancel) {
                    publishProgress(DOWNLOAD_FINISH_FAILED);
                    return false;
                }
                publishProgress(DOWNLOAD_FINISH_SUCCESS);
                return true;
            } catch (Exception e) {
                MarketLog.e(TAG, "Do in background failed , e : " + e.toString());
                publishProgress(DOWNLOAD_FINISH_FAILED);
            } finally {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {

                }
            }

            return false;
        }
        try {
            // This is the same folder check as the plain path, done before the request so an
            // invalid name never reaches the server.
            if (!isInsideDownloadFolder(FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name)) {
                MarketLog.e(TAG, "downloadMsgFile failed, invalid file name.");
                publishProgress(DOWNLOAD_FINISH_FAILED);
                return false;
            }
            // The request URL is built from getMD5UserId of file_user_id plus file_server_name. A
            // bean rebuilt from a Parcel carries neither field.
            String f_userid = DownloadUploadUtils.getMD5UserId(mMessageFile.file_user_id);
            String url = DownloadUploadURLS.getMsgFilesURLS(f_userid, mMessageFile.file_server_name);
            // get inputstream
            HttpResponse response = DownloadFilesUtils.getHttpResponseByHttpGet(url);
            // A null response counts as a failure without raising an exception.
            if (response != null) {
                InputStream inputStream = response.getEntity().getContent();
                // The whole body is buffered in memory because decrypt takes the complete byte
                // array, so memory use grows with file size.
                byte[] aaa = new byte[1024];
                mDownloadedFileLength = 0;
                mFileLength = response.getEntity().getContentLength();
                publishProgress(DOWNLOAD_INIT);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    while (true) {
                        int c = inputStream.read(aaa);
                        if (c == -1) {
                            break;
                        } else {
                            mDownloadedFileLength += c;
                            MarketLog.i(TAG, "Download Length : " + mDownloadedFileLength);
                            publishProgress(DOWNLOAD_START);
                            stream.write(aaa, 0, c);
                        }
                    }
                } finally {
                    inputStream.close();
                }
                byte[] bytes = stream.toByteArray();
                // The AES seed is derived from the same two fields that built the URL.
                String seed = AESUtils.createSeed(mMessageFile.file_user_id,
                        mMessageFile.file_server_name);
                bytes = AESUtils.decrypt(seed, bytes);
                String savePathString = FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name;
                // The flag is set before saving so that a failed save is removed by onPostExecute.
                // Success is decided by whether the returned file exists, and a null return ends
                // in the catch as a failure.
                mFileTouched = true;
                File localFile = FileUtils.saveAndGetFileByBytesAndPath(mContext, savePathString,
                        bytes);
                if (localFile.exists()) {
                    publishProgress(DOWNLOAD_FINISH_SUCCESS);
                    return true;
                } else {
                    publishProgress(DOWNLOAD_FINISH_FAILED);
                    return false;
                }

            } else {
                MarketLog.e(TAG, "downloadMsgFile failed, inputStream is null.");
                publishProgress(DOWNLOAD_FINISH_FAILED);
                return false;
            }

        } catch (Exception e) {
            publishProgress(DOWNLOAD_FINISH_FAILED);
            return false;
        }

    }

    @Override
    public void onPostExecute(Boolean result) {
        mHasCancel = true;
        try {
            // Deletes only when this run reached the writing stage, and only inside the download
            // folder. A failure before that leaves an earlier file with the same name untouched.
            if (result == false && mFileTouched) {
                String savePathString = FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name;
                File file = new File(savePathString);
                if (file != null && isInsideDownloadFolder(savePathString) && file.exists()) {
                    file.delete();
                }
            }
            // The listener is called after any cleanup. An exception from deletion or from the
            // listener, including a null listener, is caught and dropped.
            mOnDownloadFileCompleteListener.onDownloadFileComplete(result);
        } catch (Exception e) {

        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." and symlinks, then requires
     * the target to start with the base plus a separator. For base /sdcard/dl, /sdcard/dl/a.txt
     * passes. /sdcard/dl/../x.txt, /sdcard/dlx/a.txt and the folder itself fail. An IOException
     * during resolution counts as outside.
     */
    private static boolean isInsideDownloadFolder(String path) {
        try {
            String base = new File(FileUtils.DOWNLOAD_PATH).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
