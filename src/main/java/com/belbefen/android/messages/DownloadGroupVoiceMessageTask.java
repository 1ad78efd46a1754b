/*
 * Fetches the voice attachment of a ConferenceChatBean on a background thread and reports the
 * outcome to an optional listener on the UI thread. doInBackground passes the current user id, the
 * chat's easiio_id and its chat_attachment to DownloadFilesUtils.downloadMsgFile and returns that
 * result. onPostExecute forwards it through onCompleteUpload.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.conference.ConferenceChatBean;
import com.belbefen.android.provider.EasiioProviderHelper;

public class DownloadGroupVoiceMessageTask extends AsyncTask<Object, Integer, Boolean> {

    private static final String TAG = "[EASIIO]DownloadVoiceMessageTask";
    private ConferenceChatBean mConferenceChatBean;
    private Context mContext;
    private OnCompleteDownloadVoiceListener mOnCompleteDownloadVoiceListener;

    public interface OnCompleteDownloadVoiceListener {
        void onCompleteDownloadVoice(boolean result);
    }

    public DownloadGroupVoiceMessageTask(Context context, ConferenceChatBean aMessagebean,
            OnCompleteDownloadVoiceListener onCompleteDownloadVoiceListener) {
        mContext = context;
        mConferenceChatBean = aMessagebean;
        mOnCompleteDownloadVoiceListener = onCompleteDownloadVoiceListener;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            if (mConferenceChatBean == null) {
                MarketLog.e(TAG, "doInBackground failed mMessagebean is null");
                return false;
            }

            long my_userid = EasiioProviderHelper.getCurrentUserId(mContext);
            return DownloadFilesUtils.downloadMsgFile(mContext, my_userid,
                    mConferenceChatBean.easiio_id, mConferenceChatBean.chat_attachment,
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
