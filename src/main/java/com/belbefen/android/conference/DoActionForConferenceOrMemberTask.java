/*
 * Sends one conference action or one member action through ConferenceNewAPI in the background
 * while a progress dialog is shown. onPreExecute opens the dialog. doInBackground picks the
 * conference call or the member call by the constructor flag. onPostExecute hands the boolean
 * result to the listener, then dismisses the dialog. An exception from either call is logged and
 * reported as false.
 */
package com.belbefen.android.conference;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

public class DoActionForConferenceOrMemberTask extends
		AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "[EASIIO]DoActionForConferenceOrMemberTask";
	private Context mContext;
	private boolean mIsActionForConference;
	private String mMemberId;
	private String mServerConfName;
	private String mAction;
	private OnCompleteDoActionListener mOnCompleteDoActionListener;
	private Dialog progressDialog;
	
	public DoActionForConferenceOrMemberTask(Context context, boolean isActionForConference,
			String serverConfName, String memberId, String action, OnCompleteDoActionListener listener) {
		mContext = context;
		mIsActionForConference = isActionForConference;
		mServerConfName = serverConfName;
		mMemberId = memberId;
		mAction = action;
		mOnCompleteDoActionListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = DialogUtils.showProgressDialog(mContext, R.string.loading_dot, true, new OnProgressDialogCancelListener(){
			@Override
			public void onProgressDialogCancel() {}
		});
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean isSuccess = false;
		try {
			if ( mIsActionForConference ) {
				isSuccess = ConferenceNewAPI.doActionForConference(mContext, mServerConfName, mAction);
			} else {
				// mMemberId is sent only for member actions; conference actions use just the
				// conference name and action.
				isSuccess = ConferenceNewAPI.doActionForConferenceMember(mContext, mServerConfName, mMemberId, mAction);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "doInBackgroud failed, e : " + e.toString());
		}
		
		return isSuccess;
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		// The listener is told before the dialog is dismissed.
		if ( mOnCompleteDoActionListener != null ) {
			mOnCompleteDoActionListener.onCompleteDoAction(isSuccess);
		}
		
		// An exception from dismiss, such as when progressDialog is null, is ignored so it cannot
		// follow the listener call.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	public interface OnCompleteDoActionListener {
		public void onCompleteDoAction(boolean isSuccess);
	}
}
