/*
 * Shows a dialog with a text and an optional conference image. When a head string is given,
 * onCreate starts a thread with a LoadImageRunnable; that thread posts message 1002 to the
 * handler, and the handler rounds the Bitmap it receives and places it in the image view. Only the
 * four-argument constructor sets the text and head string.
 */
package com.belbefen.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.android.R;

public class DialogConferenceInfo extends Dialog {

	Context context;
	String string;
	String headString;
	ImageView mheadView;

	public DialogConferenceInfo(Context context) {
		super(context);
	}

	public DialogConferenceInfo(Context context, int theme, String string, String headString) {
		super(context, theme);
		this.context = context;
		this.string = string;
		this.headString = headString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_conference_info);
		
		if (!TextUtils.isEmpty(headString)) {
			// The image is loaded off the main thread; the result comes back through mHandler
			// under the code 1002.
			new Thread(new LoadImageRunnable(mHandler, 1002, headString)).start();
		}
		
		// The view is looked up after the loader starts; the handler callback runs later on the
		// handler's own thread and only then reads mheadView.
		mheadView = (ImageView) findViewById(R.id.conference_icon);
		TextView mTextView = (TextView) findViewById(R.id.conference_text);
		mTextView.setText(string);
	}

	/**
	 * A Handler built without a Looper uses the Looper of the thread that constructs the dialog,
	 * so the image view is updated on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// conference head image loaded
			case 1002:
				try {
					Bitmap bitmap = (Bitmap) msg.obj;
					// A null bitmap leaves the layout's default image in place.
					if (bitmap != null) {
						bitmap = BitmapUtils.toRoundBitmap(bitmap);
						mheadView.setImageBitmap(bitmap);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
