/*
 * Uploads a user's head image on a background thread while a progress dialog is shown. The
 * constructor stores the context, both ids, the file and an optional listener. onPreExecute opens
 * the dialog and doInBackground runs the upload. onPostExecute passes the result to the listener
 * before closing the dialog.
 */
package com.belbefen.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

import java.io.File;

public class UploadUserHeadImageTask extends AsyncTask<Void, Integer, Boolean>{
    
    /**
     * Receives true only when the upload call returned true, and false both for a rejected upload
     * and for an exception.
     */
    public interface OnCompleteUploadHeadImageListener {
        public void onCompleteUploadHeadImage(boolean isSuccess);
    }
    
    private static final String TAG = "[EASIIO]" + UploadUserHeadImageTask.class.getSimpleName();
    
    private Context mContext;
    private String mEasiioId;
    private String mGroupId;
    private File mImageFile;
    
    private Dialog progressDialog;
    
    private OnCompleteUploadHeadImageListener mOnCompleteUploadHeadImageListener;
    
    public UploadUserHeadImageTask(Context context, String easiio_id, String group_id, File imageFile, 
            OnCompleteUploadHeadImageListener l) {
        mContext = context;
        mGroupId = group_id;
        mEasiioId = easiio_id;
        mImageFile = imageFile;
        mOnCompleteUploadHeadImageListener = l;
    }

    @Override
    protected void onPreExecute() {
        // The cancel callback is empty, so cancelling the dialog leaves the upload running and the
        // listener is still called afterwards.
        progressDialog = DialogUtils.showProgressDialog(mContext,
                R.string.saving_and_uploading, true, new OnProgressDialogCancelListener() {
                    @Override
                    public void onProgressDialogCancel() {
                        
                    }
                });
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts as false so an exception thrown by the upload is reported as failure rather than
        // propagating.
        Boolean result = false;
        try {
            result = UploadFilesUtils.uploadHeadImage(mContext, mEasiioId, mGroupId, mImageFile);
        } catch (Exception e) {
            MarketLog.e(TAG, "doInBackgroud failed, e : " + e.toString());
        }

        return result;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // The listener runs on the main thread and is called before the dialog is dismissed.
        if (mOnCompleteUploadHeadImageListener != null) {
            mOnCompleteUploadHeadImageListener.onCompleteUploadHeadImage(result);
        }
        
        try {
            // Errors from dismissing are ignored, for example when the dialog is already gone.
            progressDialog.dismiss();
        } catch (Exception ignore) {
            
        }
    }

}
