/*
 * Downloads a new app package inside a started service, shows progress in a status-bar
 * notification, then opens the system installer. onStartCommand builds the full URL from a fixed
 * host and an intent extra, chooses the target file, posts the first notification and starts a
 * worker thread. The worker streams the response into the file and posts INIT, periodic START,
 * then COMPLETE or FAIL messages to updateHandler, which changes the notification on the main
 * thread. The byte counters are shared between worker and handler. The static mIsDownloading flag
 * lets other code ask whether a download is under way.
 */
package com.belbefen.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadNewAppService extends Service {

    private static final String TAG = "[EASIIOPBX]DownloadNewAppService";
    
    /**
     * Destination of the download, set in onStartCommand and read by both the worker and the
     * completion handler, which builds the installer Uri from it.
     */
    private File mUpdateFile;

    private String mDownloadUrl;
    
    /**
     * Size reported by the server in bytes, or -1 when unknown, which the progress calculation
     * treats as zero percent.
     */
    private int mFileLength = 0;
    /**
     * Bytes written so far. It is reset to 0 at the start of each download, increased by the
     * worker and read by the handler.
     */
    private int mDownloadedFileLength = 0;
    
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;

    /**
     * Message codes for updateHandler: INIT resets the notification, START refreshes progress,
     * COMPLETE launches the installer and FAIL reports failure; any other code just stops the
     * service.
     */
    private static final int DOWNLOAD_INIT = 0;
    private static final int DOWNLOAD_START = 1;
    private static final int DOWNLOAD_COMPLETE = 2;
    private static final int DOWNLOAD_FAIL = 3;
    
    private static String DOWNLOAD_TIPS;
    /**
     * The handler sets this true on INIT and START and false on COMPLETE and FAIL; it is public
     * and static so other components can check it without binding.
     */
    public static boolean mIsDownloading = false;
    
    public static boolean isDownloading() {
        return mIsDownloading;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DOWNLOAD_TIPS = getString(R.string.downloading);
        // With no intent there is nothing to download, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, START_FLAG_RETRY, startId);
        }
        String urlStr = intent.getStringExtra("com.belbefen.android.EXTRA_DOWNLOAD_NEW_APP_URL");
        // The extra holds only the part after the host; for example '/apk/app.apk' gives a saved
        // file named 'app.apk'.
        urlStr = "https://pbx.example" + urlStr;
        mDownloadUrl = urlStr;
        
        // The file name is everything after the last '/'; a URL ending in '/' gives an empty name.
        int index = urlStr.lastIndexOf("/");
        String fileName = urlStr.substring(index + 1);
        MarketLog.i(TAG, "urlStr : " + urlStr + ", fileName = " + fileName);

        String path = FileUtils.DOWNLOAD_PATH;
        File tempFile = new File(path);
        // mkdirs also creates missing parents; if it fails, the worker's createNewFile throws and
        // the download is reported as FAIL.
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        path = path + "/" + fileName;
        mUpdateFile = new File(path);

        updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        updateNotification = new Notification();
        // Tapping the progress notification opens the home screen if it is alive, otherwise the
        // login screen.
        if (EasiioHomeFragmentPBXActivity.isAlive()) {
            updateIntent = new Intent(this, EasiioHomeFragmentPBXActivity.class);
        } else {
            updateIntent = new Intent(this, LoginScreenActivity.class);
        }
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        updateNotification.icon = R.drawable.app_icon;
        updateNotification.tickerText = getString(R.string.start_download);
        updateNotification.contentView = new RemoteViews(getPackageName(), R.layout.download_new_app_layout);
        updateNotification.contentIntent = updatePendingIntent;
        // Every later update uses notification id 0, so it replaces this one instead of adding
        // another.
        updateNotificationManager.notify(0, updateNotification);
        new Thread(new updateRunnable()).start();

        return super.onStartCommand(intent, START_FLAG_RETRY, startId);
    }

    /**
     * Runs the download off the main thread and reports the outcome through updateHandler.
     */
    class updateRunnable implements Runnable {
        /**
         * Obtained when the runnable is constructed and sent at most once, as either COMPLETE or
         * FAIL.
         */
        Message message = updateHandler.obtainMessage();
        public void run() {
            // Preset to success so only the exception path has to change it.
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!mUpdateFile.exists()) {
                    mUpdateFile.createNewFile();
                }
                long downloadSize = downloadUpdateFile(mDownloadUrl, mUpdateFile);
                // A download that returns 0 bytes without throwing sends no outcome message,
                // leaving the notification as last set.
                if (downloadSize > 0) {
                    updateHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every exception, including the 404 check, timeouts and write errors, is reported
                // as FAIL.
                message.what = DOWNLOAD_FAIL;
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * Streams downloadUrl into saveFile, overwriting it, and returns the number of bytes written;
     * exceptions propagate to the worker after finally has closed the connection and streams.
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
        int downloadCount = 0;
        int currentSize = 0;

        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            // The connection attempt times out after 10 s and each read after 20 s; a timeout
            // throws and becomes FAIL.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // getContentLength opens the connection, so the total is known before INIT is posted
            // and the handler can show it.
            mFileLength = httpConnection.getContentLength();
            mDownloadedFileLength = 0;
            Message message = updateHandler.obtainMessage();
            message.what = DOWNLOAD_INIT;
            updateHandler.sendMessage(message);
            // Only 404 is checked here explicitly; for other codes of 400 and above,
            // getInputStream throws.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Opening with false truncates an earlier file of the same name instead of appending
            // to it.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                mDownloadedFileLength += readsize;
                // Progress is posted once every 21 reads: the counter climbs from 0 to 20 and the
                // next read posts and resets it, so updates come about every 84 KB at 4096 bytes
                // per read.
                if (downloadCount >= 20) {
                    downloadCount = 0;
                    Message temp = updateHandler.obtainMessage();
                    temp.what = DOWNLOAD_START;
                    updateHandler.sendMessage(temp);
                    continue;
                }
                downloadCount++;
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        // Returns the shared counter, which holds the bytes written during this call.
        return mDownloadedFileLength;
    }

    /**
     * Created on the service's main thread, so every notification change and the installer launch
     * run there and not on the worker.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD_INIT:
                mIsDownloading = true;
                // Sizes are shown in whole KB by integer division; for example 1,500,000 bytes
                // shows as 1464KB.
                updateNotification.contentView.setTextViewText(R.id.content_view_text1, DOWNLOAD_TIPS + " (" + 0 + "KB/" + mFileLength / 1024 + "KB)");
                updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100, 0, false);
                updateNotificationManager.notify(0, updateNotification);
                break;
            case DOWNLOAD_START:
                mIsDownloading = true;
                // Widening to long before multiplying avoids int overflow: 30,000,000 of
                // 50,000,000 bytes gives 3,000,000,000 / 50,000,000 = 60 percent.
                int pro = mFileLength > 0 ? (int) ((long) mDownloadedFileLength * 100 / mFileLength) : 0;
                updateNotification.contentView.setTextViewText(R.id.content_view_text1, DOWNLOAD_TIPS + " (" + mDownloadedFileLength / 1024 + "KB/" + mFileLength / 1024 + "KB)");
                updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100, pro, false);
                updateNotificationManager.notify(0, updateNotification);
                break;
            case DOWNLOAD_COMPLETE:
                mIsDownloading = false;
                Uri uri = Uri.fromFile(mUpdateFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // A service has no activity task, so the installer must be started in a new task.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivity(installIntent);
                // When tapped, the final notification reopens the installer, replacing the pending
                // intent built in onStartCommand.
                updatePendingIntent = PendingIntent.getActivity(DownloadNewAppService.this, 0, installIntent, 0);
                updateNotification.defaults = Notification.DEFAULT_SOUND;
                String updateText = getString(R.string.download_new_app_title);
                String msgText = getString(R.string.download_new_app_msg_success);
                updateNotification.icon = R.drawable.app_icon;
                // Drops the progress layout before setLatestEventInfo supplies a plain title and
                // message.
                updateNotification.contentView = null;
                updateNotification.setLatestEventInfo(DownloadNewAppService.this, updateText, msgText, updatePendingIntent);
                updateNotificationManager.notify(0, updateNotification);
                DownloadNewAppService.this.stopSelf();
                break;
            case DOWNLOAD_FAIL:
                mIsDownloading = false;
                String updateText1 = getString(R.string.download_new_app_title);
                String msgText1 = getString(R.string.download_new_app_msg_failed);
                updateNotification.icon = R.drawable.app_icon;
                updateNotification.contentView = null;
                // Tapping the failure notification reuses the pending intent from onStartCommand,
                // which opens the home or login screen.
                updateNotification.setLatestEventInfo(DownloadNewAppService.this, updateText1, msgText1, updatePendingIntent);
                updateNotificationManager.notify(0, updateNotification);
                DownloadNewAppService.this.stopSelf();
                break;
            default:
                DownloadNewAppService.this.stopSelf();
                break;
            }
        }

    };

}
