/*
 * Runs an outgoing message attachment through three steps on a background thread. Type 0
 * attachments are first written from their bitmap to file_path, then the file is encrypted with
 * the current user id into encrypt_file_path, and then the encrypted file is uploaded. The
 * listener hears 0 after the copy step and 1 after encryption, then gets the final code from
 * onPostExecute, which also deletes the encrypted temp file whatever the outcome.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;

public class StartToSendAttachTask extends AsyncTask<Object, Integer, Integer> {
	
	/**
	 * Result codes sent to the listener. Negative values mean failure: -1 for a missing attachment
	 * or any thrown exception, -2 when the upload call returns false.
	 */
	public static int PROGRESS_TYPE_FAILED = -1;
	public static int PROGRESS_TYPE_FAILED_UPLOAD = -2;
	public static int PROGRESS_TYPE_COPY_SUCCESS = 0;
	public static int PROGRESS_TYPE_ENCRYPT_SUCCESS = 1;
	public static int PROGRESS_TYPE_UPLOAD_SUCCESS = 2;

	private Context mContext;
	private MessageAttachment mMessageAttachment;
	private final static String TAG="[EASIIO]StartToSendAttachTask";
	private OnCompleteUploadListener mOnCompleteUploadListener;

	public StartToSendAttachTask(Context context, MessageAttachment attach, OnCompleteUploadListener listener) {
		mContext = context;
		mMessageAttachment = attach;
		mOnCompleteUploadListener = listener;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		try {

			if (mMessageAttachment == null) {
				MarketLog.e(TAG, "doInBackground failed mMessageAttachment is null");
				return PROGRESS_TYPE_FAILED;
			}
			final long user_id = EasiioProviderHelper.getCurrentUserId(mContext);

			//copy bizcard
			if (mMessageAttachment.type == 0) {
				FileUtils.saveBizcardImageToSDCardByPath(
						mContext,
						mMessageAttachment.bitmap_file, 
						mMessageAttachment.file_path);
			}

			// This runs inside doInBackground, so this notice and the encryption notice reach the
			// listener on the worker thread, while the final result arrives on the main thread.
			onCompleteUpload(PROGRESS_TYPE_COPY_SUCCESS);

			//encrypt
			AESUtils.encryptFile(
					String.valueOf(user_id),
					mMessageAttachment.file_name, 
					new File(mMessageAttachment.file_path), 
					new File(mMessageAttachment.encrypt_file_path));

			onCompleteUpload(PROGRESS_TYPE_ENCRYPT_SUCCESS);

			//upload
			boolean isUpload = UploadFilesUtils.uploadEncryptMsgFileToServer(
					mContext, 
					String.valueOf(user_id), 
					mMessageAttachment.file_name, 
					mMessageAttachment.type);

			if (isUpload) {
				return PROGRESS_TYPE_UPLOAD_SUCCESS;
			}

		} catch (Exception e) {
			MarketLog.e(TAG, "doInBackground failed e : " + e.getLocalizedMessage());
			return PROGRESS_TYPE_FAILED;
		}
		// Reached only when the upload call returned false without throwing.
		return PROGRESS_TYPE_FAILED_UPLOAD;
	}

	@Override
	protected void onPostExecute(Integer result) {

		//delete temp encrypt file
		File encrypt_file;
		try {
			// A null attachment makes this line throw; the catch lets the listener still receive
			// the final result below.
			encrypt_file = new File(mMessageAttachment.encrypt_file_path);
			if (encrypt_file.exists()) {
				encrypt_file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		onCompleteUpload(result);
	}

	private void onCompleteUpload(int type) {
		if (mOnCompleteUploadListener != null) {
			mOnCompleteUploadListener.onCompleteUpload(type);
		}
	}

	public interface OnCompleteUploadListener {
		void onCompleteUpload(int type);
	}

}
