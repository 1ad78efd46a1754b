/*
 * Downloads one voicemail's audio file off the UI thread and reports the outcome once. The
 * constructor captures the context, the bean and an optional listener. doInBackground ignores its
 * arguments, resolves the current user and passes the bean's voice_id and voice_file to
 * DownloadFilesUtils. onPostExecute then hands the boolean to the listener on the UI thread.
 */
package com.belbefen.android.voicemail;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

public class DownloadVoiceMailTask extends AsyncTask<Object, Integer, Boolean> {

	public interface OnCompleteDownloadVoiceListener {
		void onCompleteDownloadVoice(boolean succedded);
	}

	static final private String TAG = "[EASIIO]DownloadVoiceMailTask";

	private Context mContext;

	private VoiceMailBean mVoiceMailBean;
	private OnCompleteDownloadVoiceListener mOnCompleteDownloadVoiceListener;

	public DownloadVoiceMailTask(Context context, VoiceMailBean voiceMailBean,
			OnCompleteDownloadVoiceListener listener) {
		mContext = context;
		mVoiceMailBean = voiceMailBean;
		mOnCompleteDownloadVoiceListener = listener;
		
	}

	@Override
	protected Boolean doInBackground(Object... arg0) {
		boolean succeeded = false;
		try {
			// A missing bean, or any exception below, yields false rather than failing the task.
			if (mVoiceMailBean == null) {
				MarketLog.e(TAG, "doInBackground failed mVoiceMailBean is null");
				succeeded = false;
			} else {
				long my_userid = EasiioProviderHelper
						.getCurrentUserId(mContext);
				String voiceFilePath = mVoiceMailBean.voice_file;
				long voiceId = mVoiceMailBean.voice_id;
				succeeded = DownloadFilesUtils.downloadVoiceMailFile(mContext,
						my_userid, voiceId, voiceFilePath);
			}
		} catch (Exception e) {
			succeeded = false;
			MarketLog.e(TAG, "doInBackground failed e : " + e.getLocalizedMessage());
		}
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onCompleteUpload(result);
	}

	/**
	 * A null listener means the result is dropped without notice.
	 */
	private void onCompleteUpload(boolean result) {
		if (mOnCompleteDownloadVoiceListener != null) {
			mOnCompleteDownloadVoiceListener.onCompleteDownloadVoice(result);
		}
	}

}
