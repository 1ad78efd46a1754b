/*
 * Fragment version of the message image viewer: the image name arrives in the arguments bundle,
 * and once the view is created a background task decodes the file from the current user's message
 * image folder and shows it. The same folder check as the activity keeps names that resolve
 * outside that folder from being decoded. It never finishes or removes itself on missing input,
 * and a tap on the image does nothing.
 */
package com.belbefen.android.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.FileUtils;

import org.apache.http.util.TextUtils;

import java.io.File;
import java.io.IOException;

public class MessageImageViewFragment extends Fragment {
	
	private static final String TAG = "[EASIIO]MessageImageViewFragment";
	
	private View mProgressView;
	private ImageView mImageView;

	/**
	 * Stays null when no arguments bundle was set; onViewCreated still starts the loading task
	 * with it.
	 */
	private String mMsgImageName;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read in onCreate, which runs before onCreateView, so the name is in place when
		// onViewCreated starts the task.
		Bundle extras = getArguments();
		if (extras != null) {
			mMsgImageName = extras.getString("com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME");
			if (TextUtils.isEmpty(mMsgImageName)) {
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With attachToRoot false, the returned view is not added to the container here; the
		// fragment manager attaches it.
		View v = inflater.inflate(R.layout.message_image_view_layout, container, false);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mImageView = (ImageView) view.findViewById(R.id.message_image_view);
		mProgressView = (View) view.findViewById(R.id.progress_layout);
		// Shown until the task's onPostExecute hides it.
		mProgressView.setVisibility(View.VISIBLE);
		
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// The hosting activity serves as the context for looking up the current user id.
		new GetMsgImageTask(getActivity(), mMsgImageName).execute();
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Resolves both paths canonically before the prefix test: with base "/files/img", the path
	 * "/files/img/../a.png" becomes "/files/a.png" and fails, and "/files/img2/a.png" fails
	 * because the base is compared with a trailing separator.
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
				// The name is appended directly; a null name becomes the text "null" in the
				// resulting path.
				String filePath = basePath + mImageName;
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
			// Hidden on both outcomes; a null bitmap leaves the image view empty.
			mProgressView.setVisibility(View.GONE);
			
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
