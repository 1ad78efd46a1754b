/*
 * Shows details of one file attachment taken from either a direct message or a conference/group
 * chat record, and lets the user preview it in an embedded web view, download it, or open the
 * downloaded copy. onCreate reads the source type and row id from the intent, loads the record for
 * the current user, parses its content into mMessageFile and only then inflates the layout through
 * buildLayout. Any missing input finishes the activity before a layout exists. Downloads run in a
 * DownloadFilesTask that reports back through a listener, and onDestroy cancels a task still held.
 * A file counts as downloaded when its name exists under FileUtils.DOWNLOAD_PATH and resolves
 * inside that folder.
 */
package com.belbefen.android.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatBean;
import com.belbefen.android.conference.ConferenceUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.OpenFileUtils;

import java.io.File;
import java.io.IOException;

public class MessageFileViewActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO]MessageFileViewActivity";
	
	/**
	 * Accepted values of the view-file-from-type intent extra; any other value, including the
	 * default -1, finishes the activity.
	 */
	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_CONFERENCE_OR_GROUP_CHAT = 1;

	private ImageButton mButtonBack;

	/**
	 * Parsed attachment details, set in onCreate and read by every later step; buildLayout runs
	 * only when it is non-null.
	 */
	private MessageFileBean mMessageFile;
	
	private TextView mFileNameView;
	private TextView mFileSizeView;
	private TextView mFileTimeView;
	private ImageView mFileTypeView;
	private Button mButtonPreview;
	private Button mButtonDownload;
	private WebView mWebView;
	private View mLoadingView;

	private View mButtonGroupLayout;
	private View mDownloadFileLayout;
	private ProgressBar mDownloadProgressBar;
	private TextView mDownlodPercentView;
	private ImageButton mButtonDownloadCancel;
	
	private Toast mToast;
	/**
	 * Current user id, used for the record lookup and as the owner of files sent from a direct
	 * message.
	 */
	private long mUserId;
	/**
	 * Date label of the source record, shown next to the file name.
	 */
	private String mUpdateTime;
	
	/**
	 * Running or last started download, held so the cancel button and onDestroy can stop it.
	 */
	private DownloadFilesTask mDownloadFilesTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent == null) {
			// finish() does not end this method, so each failing branch must avoid falling into
			// layout code.
			finish();
			MarketLog.e(TAG, "Finish intent is null.");
		} else {
			int type = intent.getIntExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE", -1);
			long _id = intent.getLongExtra("com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID", -1);
			// Both checks must pass: a known type and a non-negative id, since -1 is the default
			// when an extra is missing.
			if ((type == TYPE_MESSAGE || type == TYPE_CONFERENCE_OR_GROUP_CHAT) && _id >= 0) {
				mUserId = EasiioProviderHelper.getCurrentUserId(this);
				if (type == TYPE_MESSAGE) {
					MessageBean messageBean = MessagesUtils.getMessageByID(this, mUserId, _id);
					if (messageBean == null) {
						finish();
						MarketLog.e(TAG, "Finish message bean is null.");
						// return is needed because finish() does not stop execution and
						// mMessageFile is used below.
						return;
					}
					// For type 3 the content is read as a local file, and the server name and
					// owning user come from the record: with message_state 3 the owner is the
					// opposite user, otherwise the current user. Other types parse the content as
					// a server file.
					if (messageBean.message_type == 3) {
						mMessageFile = MessageFileUtils.getLocalFileByContent(messageBean.message_content);
						mMessageFile.file_server_name = messageBean.attach_name;
						mMessageFile.file_user_id = (messageBean.message_state == 3) ?
								messageBean.opposite_userid : String.valueOf(mUserId);
					} else {
						mMessageFile = MessageFileUtils.getServerFileByContent(messageBean.message_content);
					}
					mUpdateTime = DateTimeUtils.getDateTimeLabel(messageBean.create_time);
				} else {
					ConferenceChatBean chatBean = ConferenceUtils.getConferenceChatById(this, mUserId, _id);
					if (chatBean == null) {
						finish();
						MarketLog.e(TAG, "Finish conference chat bean is null.");
						return;
					}
					// Same split as for messages, but the owner of a type 3 chat file is always
					// the chat's easiio_id.
					if (chatBean.chat_type == 3) {
						mMessageFile = MessageFileUtils.getLocalFileByContent(chatBean.chat_content);
						mMessageFile.file_server_name = chatBean.chat_attachment;
						mMessageFile.file_user_id = chatBean.easiio_id;
					} else {
						mMessageFile = MessageFileUtils.getServerFileByContent(chatBean.chat_content);
					}
					mUpdateTime = DateTimeUtils.getDateTimeLabel(chatBean.update_time);
				}
				
				// Either parser may yield null; finishing here keeps buildLayout from running
				// without a file.
				if (mMessageFile == null) {
					finish();
					MarketLog.e(TAG, "Finish mMessageFile is null.");
				} else {
					setContentView(R.layout.message_file_view_layout);
					buildLayout();
				}
			} else {
				finish();
				MarketLog.e(TAG, "Finish type or _id less than 0.");
			}
		}
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Null when no download was started or onCreate finished early.
		if (mDownloadFilesTask != null) {
			mDownloadFilesTask.cancelDownload();
			mDownloadFilesTask = null;
		}
	}
	
	private void buildLayout() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mFileTypeView = (ImageView) findViewById(R.id.file_type_img);
		mFileNameView = (TextView) findViewById(R.id.file_name_view);
		mFileSizeView = (TextView) findViewById(R.id.file_size_view);
		mFileTimeView = (TextView) findViewById(R.id.file_time_view);
		
		mButtonPreview = (Button) findViewById(R.id.button_preview_file);
		// file_kind 1 disables preview; every other kind allows it.
		if (mMessageFile.file_kind == 1) {
			mButtonPreview.setEnabled(false);
		} else {
			mButtonPreview.setEnabled(true);
		}
		
		mButtonDownload = (Button) findViewById(R.id.button_download_file);
		// The label reflects the disk state at layout time; the click handler re-checks, so a file
		// removed later is downloaded again instead of opened.
		if (isFileExist()) {
			mButtonDownload.setText(R.string.open_file);
		}
		
		mFileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(mMessageFile.file_type_int));
		mFileNameView.setText(mMessageFile.file_name);
		mFileSizeView.setText(mMessageFile.file_size);
		mFileTimeView.setText(mUpdateTime);
		
		mLoadingView = (View) findViewById(R.id.loading_file_view);
		// Hidden until a page load starts; the web view client below toggles it.
		mLoadingView.setVisibility(View.GONE);
		
		mWebView = (WebView) findViewById(R.id.file_webview);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
	    
		mWebView.requestFocus();
	    mWebView.getSettings().setLoadWithOverviewMode(true);
	    
	    // Page start shows the loading view, and finish or error hides it, so a failed load does
	    // not leave it on screen.
	    mWebView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
	    		
	    		mLoadingView.setVisibility(View.VISIBLE);
	    	}
	    	
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView viewg,String url){
	    		viewg.loadUrl(url);
	    		return true;
	    	}
	    	
	    	@Override
	    	   public void onPageFinished(WebView view,String url){
	    		super.onPageFinished(view,url);
	    		
	    		mLoadingView.setVisibility(View.GONE);
	    	}
	    	
	    	@Override
	    	   public void onReceivedError(WebView view,int errorCode,String description,String failingUrl){
	    		super.onReceivedError(view,errorCode,description,failingUrl);
	    		
	    		mLoadingView.setVisibility(View.GONE);
	    	}
	    });
	    // Stays hidden until previewFile makes it visible.
	    mWebView.setVisibility(View.GONE);
	    
	    mButtonPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewFile();
			}
		});
	    
	    mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-evaluated on each click, so the action follows the current contents of the
				// download folder.
				if (isFileExist()) {
					openFile();
				} else {
					downloadFile();
				}
			}
		});
	    
	    // The button group and the download progress layout are shown one at a time; downloadFile
	    // and its completion listener swap them.
	    mButtonGroupLayout = findViewById(R.id.button_group_layout);
	    mButtonGroupLayout.setVisibility(View.VISIBLE);
	    mDownloadFileLayout = findViewById(R.id.download_files_layout);
	    mDownloadFileLayout.setVisibility(View.GONE);
	    
	    mDownlodPercentView = (TextView) findViewById(R.id.download_files_percent);
	    mDownloadProgressBar = (ProgressBar) findViewById(R.id.download_files_progressBar);
	    mButtonDownloadCancel = (ImageButton) findViewById(R.id.button_cancel_download);
	    mButtonDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDownload();
			}
		});
	}
	
	private void previewFile() {
		// Shown before loadUrl so the loading view is up even before onPageStarted fires.
		mLoadingView.setVisibility(View.VISIBLE);
		
		mWebView.setVisibility(View.VISIBLE);
		// Preview through the Google Docs viewer
		mWebView.loadUrl("http://docs.google.com/gview?" +
			    "embedded=true&url=" + mMessageFile.file_path);
	}
	
	private void downloadFile() {
		// Hiding the buttons keeps a second download from being started while this one runs.
		mButtonGroupLayout.setVisibility(View.GONE);
		mDownloadFileLayout.setVisibility(View.VISIBLE);
		
		mDownloadFilesTask = new DownloadFilesTask(this, mMessageFile, 
				mDownlodPercentView, mDownloadProgressBar, 
				new DownloadFilesTask.OnDownloadFileCompleteListener() {
					@Override
					public void onDownloadFileComplete(boolean isSuccess) {
						// Restores the buttons on both outcomes; only success relabels the
						// download button to open.
						mButtonGroupLayout.setVisibility(View.VISIBLE);
						mDownloadFileLayout.setVisibility(View.GONE);
						if (isSuccess) {
							mButtonDownload.setText(R.string.open_file);
						}
					}
				});
		mDownloadFilesTask.execute();
	}
	
	private void cancelDownload() {
		// No-op when no download was ever started; the layouts are swapped back right away rather
		// than waiting for the task's listener.
		if (mDownloadFilesTask != null) {
			mDownloadFilesTask.cancelDownload();
			
			mButtonGroupLayout.setVisibility(View.VISIBLE);
			mDownloadFileLayout.setVisibility(View.GONE);
		}
	}
	
	private void openFile() {
		// The name is appended to the download folder, so a name containing ".." could point
		// elsewhere; isInDownloadFolder rejects that case and the user sees a failure toast.
		String filePath = FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name;
		
		File file = new File(filePath);
		if (file != null && isInDownloadFolder(file) && file.exists()) {
			Intent openFileIntent = OpenFileUtils.openFile(filePath);
			startActivity(openFileIntent);
		} else {
			showToast(R.string.open_file_failed, Toast.LENGTH_SHORT);
		}
	}
	
	private boolean isFileExist() {
		// Same path rule as openFile, so the button label and the open action agree.
		String filePath = FileUtils.DOWNLOAD_PATH + "/" + mMessageFile.file_name;
		
		File file = new File(filePath);
		if (file != null && isInDownloadFolder(file) && file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares canonical paths so "..", "." and symbolic links are resolved first. The trailing
	 * separator keeps sibling folders out: with base "/data/dl", the file "/data/dl2/a.txt" does
	 * not start with "/data/dl/" and returns false, while "/data/dl/a.txt" returns true. An
	 * IOException counts as outside, so the file is treated as not downloaded.
	 */
	private boolean isInDownloadFolder(File file) {
		try {
			String basePath = new File(String.valueOf(FileUtils.DOWNLOAD_PATH)).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			MarketLog.e(TAG, "isInDownloadFolder failed, e : " + e.toString());
			return false;
		}
	}
}
