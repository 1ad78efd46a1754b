/*
 * Fetches the voice attachment of a one-to-one MessageBean on a background thread and reports the
 * outcome to an optional listener on the UI thread. doInBackground hands the current user id,
 * opposite_userid and attach_name to DownloadFilesUtils.downloadMsgFile and returns its result.
 * onPostExecute forwards it through onCompleteUpload.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

public class DownloadVoiceMessageTask extends AsyncTask<Object, Integer, Boolean> {

    private static final String TAG = "[EASIIO]DownloadVoiceMessageTask";
    private MessageBean mMessageBean;
    private Context mContext;
    private OnCompleteDownloadVoiceListener mOnCompleteDownloadVoiceListener;

    public interface OnCompleteDownloadVoiceListener {
        void onCompleteDownloadVoice(boolean result);
    }

    public DownloadVoiceMessageTask(Context context, MessageBean aMessagebean,
            OnCompleteDownloadVoiceListener onCompleteDownloadVoiceListener) {
        mContext = context;
        mMessageBean = aMessagebean;
        mOnCompleteDownloadVoiceListener = onCompleteDownloadVoiceListener;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            if (mMessageBean == null) {
                MarketLog.e(TAG, "doInBackground failed mMessagebean is null");
                return false;
            }

            long my_userid = EasiioProviderHelper.getCurrentUserId(mContext);
            return DownloadFilesUtils.downloadMsgFile(mContext, my_userid,
                    mMessageBean.opposite_userid, mMessageBean.attach_name,
                    2);

        } catch (Exception e) {
            MarketLog.e(TAG, "doInBackground failed e : " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCompleteUpload(result);
    }

    /**
     * A null listener is skipped, so the task can run with no callback.
     */
    private void onCompleteUpload(boolean result) {
        if (mOnCompleteDownloadVoiceListener != null) {
            mOnCompleteDownloadVoiceListener.onCompleteDownloadVoice(result);
        }
    }
}
