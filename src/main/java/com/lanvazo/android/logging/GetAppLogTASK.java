/*
 * Shares the app's saved log file through the system share chooser. onPreExecute shows a
 * non-cancelable progress dialog, doInBackground reads the stored log file name from private
 * shared preferences, and onPostExecute closes the dialog and, if that file exists under the log
 * directory, opens an ACTION_SEND chooser. The constructor's context hosts both the dialog and the
 * chooser activity, while the preferences are read through the application context.
 */
package com.lanvazo.android.logging;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;

/**
 * A task used to share log files to other apps.
 * @see android.content.Intent#ACTION_SEND
 */
public class GetAppLogTASK extends AsyncTask<Object, Integer, String> {
	private static final String TAG = "[EXAMPLE]" + GetAppLogTASK.class
			.getSimpleName();
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so the task must run through execute
	 * for both to pair up.
	 */
	private Dialog mProcessDialog;
	private Context mContext;
	
	public GetAppLogTASK(Context context) {
		mContext=context;
	}

	@Override
	protected void onPreExecute() {
		//create process dialog
		View inflate = LayoutInflater.from(mContext).inflate(R.layout.dialog_progressing, null);
		TextView textView=(TextView) inflate.findViewById(R.id.loading_text_view);
		textView.setText(R.string.loading_dot);
		mProcessDialog = new Dialog(mContext,R.style.loading_dialog);
		mProcessDialog.setCancelable(false);
		mProcessDialog.setContentView(inflate,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mProcessDialog.show();
		// Sizes the window after show: width is 250dp converted to pixels, and height wraps the
		// content.
		WindowManager.LayoutParams lParams = mProcessDialog.getWindow().getAttributes();
		lParams.width = DensityUtils.dp_px(250);
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mProcessDialog.getWindow().setAttributes(lParams);
	}

	@Override
	protected String doInBackground(Object... args) {
		String fileName="";
		Context context = EasiioApp.getContextEasiio();
		SharedPreferences preferences = context.getSharedPreferences(
			"easiio_shared_preferences_constants", Context.MODE_PRIVATE);
		// An empty default means no log name was stored, and onPostExecute then returns without
		// sharing.
		fileName = preferences.getString("easiio_logcat_file_name", "");
		return fileName;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// Dismissed before any check, so the dialog closes even when nothing is shared.
			mProcessDialog.dismiss();
			if (TextUtils.isEmpty(result)) {
				return;
			}
			// The stored value is a bare file name, joined onto the log directory path.
			String fileName=FileUtils.getEasiioLogFilePath()+result;//log file path
			File file=new File(fileName); 
			// A missing file ends the task with no message to the user.
			if (file.exists()) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND); 
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 
				shareIntent.setType("*/*");//此处可发送多种文件
				mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
			}
		} catch (Exception e) {
			// Any failure, such as no activity accepting the share, is only printed and not
			// rethrown.
			e.printStackTrace();
		}
	}
}
