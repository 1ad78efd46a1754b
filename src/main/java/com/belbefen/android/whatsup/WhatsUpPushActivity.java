/*
 * Shows one push message whose id arrives as an intent extra. onCreate checks the id and that the
 * message is type 17; buildLayout then binds views and hides the optional ones, and initView fills
 * them. push_type 0 shows a web page, and push_type 1 shows a title, HTML text and an optional
 * image. The image is read from disk or downloaded on a background thread and handed to mHandler,
 * which updates the views on the main thread. The back key walks back through web history before
 * leaving.
 */
package com.belbefen.android.whatsup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.messages.MessageBean;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.FileUtils;

import org.apache.http.util.TextUtils;

public class WhatsUpPushActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]WhatsUpPushActivity";
	
	private MessageBean mMessageBean;
	
	private View mContentScrollView;
	private View mLoadingView;
	
	private ImageButton mBackButton;
	private TextView mTitleView;
	private TextView mContentTitleView;
	private ImageView mContentImageView;
	private TextView mContentView;
	private WebView mPushWebView;
	private View mWebViewLoadingView;
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there. msg.obj
	 * is the bitmap or null, and the loading view is hidden in either case.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				mContentImageView.setVisibility(View.VISIBLE);
				mContentImageView.setImageBitmap(bitmap);
				mLoadingView.setVisibility(View.GONE);
			} else {
				mLoadingView.setVisibility(View.GONE);
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whats_up_push_layout);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			// A missing extra yields -1 and closes the screen. finish() does not end onCreate, so
			// the views are touched only inside the else branches.
			long messageId = intent.getLongExtra("com.belbefen.android.extra.EXTRA_PUSH_MESSAGE_ID", -1);
			if (messageId < 0) {
				finish();
			} else {
				long userId = EasiioProviderHelper.getCurrentUserId(this);
				mMessageBean = MessagesUtils.getMessageByID(this, userId, messageId);

				if (mMessageBean == null || mMessageBean.message_type != 17) {
					MarketLog.e(TAG, "Get message failed, is null or not push");
					finish();
				} else {
					// buildLayout must run first because initView uses the view fields it assigns.
					buildLayout();
					initView();
				}
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		StatService.onResume(this);  
	}  

	@Override
	public void onPause(){ 
		super.onPause();  
		StatService.onPause(this);  
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();

        super.leakCleanUpRootView();
    }

	private void buildLayout() {
		mBackButton = (ImageButton) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WhatsUpPushActivity.this.finish();
			}
		});
		
		mTitleView = (TextView) findViewById(R.id.push_title_view);
		mContentScrollView = findViewById(R.id.push_content_scrollview);
		mContentTitleView = (TextView) findViewById(R.id.push_content_title_view);
		mContentImageView = (ImageView) findViewById(R.id.push_content_image_view);
		mLoadingView = findViewById(R.id.push_image_loading_view);
		// Optional views start hidden, and initView reveals those that the push_type needs.
		mLoadingView.setVisibility(View.GONE);
		mContentView = (TextView) findViewById(R.id.push_content_view);
		// This text stays only while message_content is empty for push_type 0; push_type 1
		// replaces or hides it.
		mContentView.setText(Html.fromHtml(getResources().getString(R.string.app_description)));
		mWebViewLoadingView = findViewById(R.id.push_webview_loading_view);
		mWebViewLoadingView.setVisibility(View.GONE);
		mPushWebView = (WebView) findViewById(R.id.push_webview);
		mPushWebView.setVisibility(View.GONE);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// Repeats the onCreate check so that initView guards itself when called on its own.
		if (mMessageBean == null 
				|| !(mMessageBean.message_type == 17)) {
			MarketLog.e(TAG, "message bean is null or not push");
			finish();
		} else {
			mTitleView.setText(TextUtils.isEmpty(mMessageBean.opposite_name) ? 
					"" : mMessageBean.opposite_name);
			
			// For any push_type other than 0 or 1, only the title is set.
			if (mMessageBean.push_type == 0) { //展示webview
				mContentScrollView.setVisibility(View.GONE);
				mPushWebView.setVisibility(View.VISIBLE);				
				mWebViewLoadingView.setVisibility(View.VISIBLE);
				mPushWebView.getSettings().setJavaScriptEnabled(true);
				mPushWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						mWebViewLoadingView.setVisibility(View.GONE);
					}
				});
				mPushWebView.loadUrl(mMessageBean.push_url);
				
			} else if (mMessageBean.push_type == 1) { //展示图文
				mContentScrollView.setVisibility(View.VISIBLE);
				mPushWebView.setVisibility(View.GONE);
				if (TextUtils.isEmpty(mMessageBean.push_title)) {
					mContentTitleView.setVisibility(View.GONE);
				} else {
					mContentTitleView.setVisibility(View.VISIBLE);
					mContentTitleView.setText(mMessageBean.push_title);
				}
				if (TextUtils.isEmpty(mMessageBean.message_content)) {
					mContentView.setVisibility(View.GONE);
				} else {
					mContentView.setVisibility(View.VISIBLE);
					mContentView.setText(Html.fromHtml(mMessageBean.message_content));
				}
				
				if (TextUtils.isEmpty(mMessageBean.attach_name)) {
					mContentImageView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.GONE);
				} else {
					// The image stays hidden and the spinner shows until mHandler receives the
					// result.
					mContentImageView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					showImage();
				}
			} //end if
		} //end if
	}
	
	private void showImage() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				long userId = EasiioProviderHelper.getCurrentUserId(WhatsUpPushActivity.this);
				String imagePath = null;
				Bitmap bitmap = null;
				
				// Uses the same Base64 file naming on the message image directory, so a second
				// viewing reads from disk instead of downloading again.
				imagePath = FileUtils.getBizCardsMsgImagePath(String.valueOf(userId))
						+new String(Base64.encode(mMessageBean.attach_name.getBytes(), Base64.NO_WRAP)) + ".jpg";
				bitmap = BitmapFactory.decodeFile(imagePath);
				if (bitmap == null) {
					bitmap = DownloadFilesUtils.getBitmapByHttpGetSimply(mMessageBean.attach_name);
					FileUtils.saveBizcardImageToSDCardByPath(WhatsUpPushActivity.this, bitmap, imagePath);
				}
				
				// The result is sent through mHandler because views may only be changed on the
				// main thread.
				Message msg = mHandler.obtainMessage();
				msg.obj = bitmap;
				mHandler.sendMessage(msg);
			}
		});
		
		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back goes to the previous web page only for push_type 0 with history; otherwise
				// the default handling closes the screen.
				if (mMessageBean != null 
						&& mMessageBean.push_type == 0
						&& mPushWebView.canGoBack()) {
					mPushWebView.goBack();
					result = true;
				} else {
					result = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		
		return result;
	}
}
