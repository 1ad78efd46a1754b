/*
 * Shows one message image full screen: the image name comes from an intent extra, a background
 * task decodes the file from the current user's message image folder, and a single tap closes the
 * screen. A missing intent or empty name finishes the activity before any layout is set.
 */
package com.belbefen.android.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.widgets.MatrixImageView;

import org.apache.http.util.TextUtils;

import java.io.File;
import java.io.IOException;

public class MessageImageViewActivity extends EasiioActivity {
	
	private static final String TAG = "[EASIIO]MessageImageViewActivity";
	
	private View mProgressView;
	/**
	 * Zoomable image view; its single-tap listener finishes the activity.
	 */
	private MatrixImageView mImageView;

	private String mMsgImageName;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			mMsgImageName = intent.getStringExtra("com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME");
			if (TextUtils.isEmpty(mMsgImageName)) {
				finish();
			} else {
				setContentView(R.layout.message_image_view_layout);
				
				mImageView = (MatrixImageView) findViewById(R.id.message_image_view);
				mProgressView = (View) findViewById(R.id.progress_layout);
				// Shown until the loading task completes, whether or not an image was decoded.
				mProgressView.setVisibility(View.VISIBLE);
				
				mImageView.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
					@Override
					public void onSingleTap() {
						finish();
					}
				});
				
				new GetMsgImageTask(MessageImageViewActivity.this, mMsgImageName).execute();
			}
		}
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		leakCleanUpRootView();
	}
	
	/**
	 * Canonical paths resolve "..", so a name like "../x.png" that leaves the folder fails the
	 * prefix test; the separator appended to the base keeps a sibling folder whose name starts
	 * with the same text from passing.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	private class GetMsgImageTask extends AsyncTask<Object, Integer, Bitmap> {
		
		private Context mContext;
		private String mImageName;
		
		public GetMsgImageTask(Context context, String imageName) {
			mContext = context;
			mImageName = imageName;
		}

		@Override
		protected Bitmap doInBackground(Object... arg0) {
			Bitmap bitmap = null;
			
			try {
				long userId = EasiioProviderHelper.getCurrentUserId(mContext);
				String basePath = FileUtils.getBizCardsMsgImagePath(String.valueOf(userId));
				// The name is appended directly to the base path, with no separator added between
				// them.
				String filePath = basePath + mImageName;
				// Files that resolve outside the user's image folder are never decoded, and the
				// bitmap stays null.
				if (isInsideFolder(basePath, filePath)) {
					bitmap = BitmapFactory.decodeFile(filePath);
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "doInBackgroud failed, e : " + e.toString());
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			mProgressView.setVisibility(View.GONE);
			
			// A null result leaves the image view empty, with the progress view already hidden.
			if (result != null) {
				try {
					mImageView.setImageBitmap(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
