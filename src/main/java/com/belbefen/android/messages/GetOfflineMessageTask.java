/*
 * Fetches offline messages on a background thread by calling OfflineMessagesAPI.getOfflineMessages
 * with the current access token. It then notifies an optional listener on the UI thread.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.OfflineMessagesAPI;
import com.belbefen.android.provider.EasiioProviderHelper;

public class GetOfflineMessageTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "[EASIIO]GetOfflineMessageTask";

    private static final int FAILED = 0;
    private static final int SUCCESS = 1;
    private Context mContext;
    private OnGetOfflineMessageCompleteListener mOnGetOfflineMessageCompleteListener;

    public interface OnGetOfflineMessageCompleteListener {
        void onGetOfflineMessageComplete();
    }

    public GetOfflineMessageTask(Context context,
            OnGetOfflineMessageCompleteListener onGetOfflineMessageCompleteListener) {
        mContext = context;

        mOnGetOfflineMessageCompleteListener = onGetOfflineMessageCompleteListener;
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            String accessToken = EasiioProviderHelper.getCurrenAccessToken(mContext);
            OfflineMessagesAPI.getOfflineMessages(mContext, accessToken);

            return SUCCESS;
        } catch (Exception e) {
            MarketLog.e(TAG, "doInBackground : error : " + e.toString());
            return FAILED;
        }

    }

    @Override
    public void onPostExecute(Integer result) {
        if (mOnGetOfflineMessageCompleteListener != null) {
            mOnGetOfflineMessageCompleteListener.onGetOfflineMessageComplete();
        }
    }
}
