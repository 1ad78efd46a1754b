/*
 * Runs the app's login screen: a two-page ViewPager whose first page can show a cached splash
 * image and whose second page holds the login form. When saved credentials exist it logs in at
 * once without a progress dialog. Otherwise it slides to the form and runs an update check, and
 * that check ends by pressing the login button in code. A login runs verifyAccount, then a domain
 * sync, then a domain choice, then newLogin, syncUserInfo2, syncProvision and completeLogin, which
 * opens the home screen; any failure goes through updateLoginStatus. The text watchers keep
 * mUserName and mPassword in step with the fields, and shortcut extras are kept in the static
 * ShortCut fields.
 */
package com.belbefen.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.GetAppLogTASK;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.ProvisionAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.api.network.HttpClientFactory;
import com.belbefen.android.domain.DomainBean;
import com.belbefen.android.domain.DomainDAO;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.FixedSpeedScroller;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.ShortCut;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.voip.VoIPSettingsDAO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The activity finishes itself only after a successful online login (updateLoginStatus(0)), on
 * first open, or when the home activity is already alive; after a failed login it stays on the
 * form page.
 */
public class LoginScreenActivity extends EasiioActivity {
	private static final String TAG = "[EASIIO] LoginScreenActivity";
	/**
	 * Page indices match the order in which onCreate adds the two views to the pager list;
	 * onPageSelected compares against them.
	 */
	private static final int SCREEN_ICON_LAYOUT = 0;
	private static final int SCREEN_CONTENT_LAYOUT = 1;

	private ViewPager mViewPager;
	private ImageView mSplashImageView;
	private ImageButton mClearButton;
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private Button mSignupButton;
	private Button mForgotPasswordButton;
	private View mContentBgLayout;
	
	/**
	 * Created at field init on the main thread, so its messages run on the UI thread. The splash
	 * thread sends a decoded Bitmap with what == 1, delayed by 1500 ms. onDestroy removes pending
	 * messages and nulls this field, which the splash thread checks before posting.
	 */
	private Handler mShowSplashHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			if (msg.what == 1) {
				try {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						mSplashImageView.setImageBitmap(bitmap);
						mSplashImageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		};
	};
	
	/**
	 * Only created by verifyAccount when a progress dialog is wanted, so it can be null on auto
	 * login. It may still refer to an earlier attempt's dialog; after a domain is picked it is
	 * shown again.
	 */
	private Dialog mProcessDialog;
	
	/**
	 * These mirror the two edit texts and are set by the watchers, by onCreate from the saved user
	 * and by onNewIntent; the login click reads only these fields.
	 */
	private String mUserName;
	private String mPassword;
	
	/**
	 * Any edit to the user name wipes the password field, so a password never stays paired with a
	 * different name.
	 */
	private TextWatcher mUserNameTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			mUserName = mUserNameEditText.getEditableText().toString();
			// Clearing the password fires mPasswordTextWatcher, which recomputes mPassword as
			// empty and disables the login button. Example: editing a prefilled name leaves the
			// button disabled until a password is typed again.
			mPasswordEditText.getEditableText().clear();
			
			if (!TextUtils.isEmpty(mUserName)) {
				mClearButton.setVisibility(View.VISIBLE);
			} else {
				mClearButton.setVisibility(View.GONE);
			}
		}
	};
	
	private TextWatcher mPasswordTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Both fields are read again because the name watcher clears the password; the button
			// is enabled only when both are non-empty.
			mUserName = mUserNameEditText.getEditableText().toString();
			mPassword = mPasswordEditText.getEditableText().toString();
			
			mLoginButton.setEnabled(!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword));
		}
	};
	
	/**
	 * Order of checks: return on an empty name or password, then the fixed maintenance names, then
	 * offline quick start, and last a network login through verifyAccount with a progress dialog.
	 */
	private View.OnClickListener mLoginClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPassword)) {
				MarketLog.e(TAG, "mLoginClickListener : username or password is empty");
				return;
			}
			
			// These fixed user names run maintenance actions and no login: collect the app log,
			// clear the stored domains and both fields, or switch the TCP flag on.
			if (mUserName.equals("*7880078801#")) {
				new GetAppLogTASK(LoginScreenActivity.this).execute();
			} else if (mUserName.equals("*7880078802#")) {
				DomainDAO.clearDomains(LoginScreenActivity.this);
				mPasswordEditText.getEditableText().clear();
				mUserNameEditText.getEditableText().clear();
			} else if (mUserName.equals("*tcp#")) {
				// Multi-process mode is used so that other processes reading this preferences file
				// reload it after the flag is written.
				SharedPreferences setting = getSharedPreferences("easiio_shared_preferences_constants", MODE_MULTI_PROCESS);
				setting.edit().putBoolean("easiio_use_tcp_for_register_pjsip", true).commit();
				mPasswordEditText.getEditableText().clear();
				mUserNameEditText.getEditableText().clear();
				showToast("Choose TCP success.", Toast.LENGTH_SHORT);
			} else {
				String currentLoginName = EasiioProviderHelper.getCurrentUserLoginName(LoginScreenActivity.this);
				String login_uuid = EasiioProviderHelper.getCurrentUserLoginUUID(LoginScreenActivity.this);
				UserInfo savedUser = UserInfoDAO.getUserInfo(LoginScreenActivity.this);
				// offline quick start when the same user has logged in before
				if (!NetworkUtils.isEasiioAvailable(LoginScreenActivity.this)
						&& !TextUtils.isEmpty(currentLoginName)
						&& !TextUtils.isEmpty(mUserName)
						&& !TextUtils.isEmpty(mPassword)
						&& !TextUtils.isEmpty(login_uuid)
						&& currentLoginName.equals(mUserName)
						&& savedUser != null
						&& !TextUtils.isEmpty(savedUser.user_password)
						&& mPassword.equals(savedUser.user_password)) {
					// The offline path records agent status 2, where completeLogin records 1 and a
					// failed login records 0. It opens the home screen without finishing this
					// activity and without the reset-password extra.
					EasiioProviderHelper.updateCurrentUserAgentStatus(LoginScreenActivity.this, 2);
					Intent intent = new Intent(LoginScreenActivity.this,EasiioHomeFragmentPBXActivity.class);
					// Shortcut extras are forwarded only when the id is non-empty and neither the
					// type nor the user id still holds the -1 default that onCreate uses when an
					// extra is absent.
					if(!TextUtils.isEmpty(ShortCut.shortcut_id) && ShortCut.shortcut_type != -1 && ShortCut.shortcut_user_id != -1){
						intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID",ShortCut.shortcut_user_id);
						intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_ID",ShortCut.shortcut_id);
						intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE",ShortCut.shortcut_type);
					}
					startActivity(intent);
					ShortCut.isLogin = true;
				} 
				else {
					// The fourth argument asks the home screen to remind about a password change.
					// A password of at least six characters with one digit and one ASCII letter
					// gets no reminder. Examples: "abc123" passes, while "123456" (no letter) and
					// "ab12" (too short) get the reminder.
					if (mPassword.length() >= 6 && mPassword.matches(".*[0-9].*") && mPassword.matches(".*[a-zA-Z].*")) {
						verifyAccount(mUserName, mPassword, true , false);
					} else {
						verifyAccount(mUserName, mPassword, true , true);
					}
				}
			}
		}
	};
	
	/**
	 * Opens the sign-up screen, which slides in from the bottom while this screen keeps its
	 * position.
	 */
	private View.OnClickListener mSignupClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(LoginScreenActivity.this, EasiioSignupActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
		}
	};
	
	/**
	 * Opens the same sign-up activity, with an extra set that switches it to the forgot-password
	 * flow.
	 */
	private View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(LoginScreenActivity.this, EasiioSignupActivity.class);
			intent.putExtra("com.belbefen.android.EXTRA_IS_FORGOT_PASSWORD", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
		}
	};
	
	/**
	 * Set false when a network login starts and true once it ends in success or failure; the
	 * progress-dialog cancel listener cancels requests only while it is false.
	 */
	private boolean mIsLoginComplete = false;
	/**
	 * Domain chosen for the current login, saved through DomainDAO before startToLogin runs.
	 */
	private DomainBean mDomainBean = null;
	/**
	 * True for logins the user started, which show a progress dialog; false for auto login, which
	 * also gets the two-second minimum wait in startToLogin.
	 */
	private boolean mShowDialog = false;
	/**
	 * Set in verifyAccount; startToLogin uses it to decide whether an auto login finished in under
	 * two seconds.
	 */
	private long mStartLoginTime = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketLog.i(TAG, "onCreate...");
		
		// ShortCut is reset first and then filled from the launching intent; the -1 defaults mark
		// an absent user id or type.
		ShortCut.initShortcut();
		Intent shortcutIntent = getIntent();
		if (shortcutIntent != null) {
			ShortCut.shortcut_user_id = shortcutIntent.getLongExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID",(long)-1);
			ShortCut.shortcut_id = shortcutIntent.getStringExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_ID");
			ShortCut.shortcut_type = shortcutIntent.getIntExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE",-1);
		}
		
		
		// On the first open the flag is committed as false before the guide screen starts, so
		// later launches skip the guide. This activity finishes before any layout is set.
		SharedPreferences setting = getSharedPreferences("easiio_shared_preferences_constants", MODE_PRIVATE);
		Boolean user_first = setting.getBoolean("easiio_is_first_openV2.0.0", true);
		if(user_first){
			setting.edit().putBoolean("easiio_is_first_openV2.0.0", false).commit();
			Intent intent = new Intent(this,GuideScreenActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// When the home activity is already running, no login screen is shown; a pending shortcut
		// is passed on by re-sending the launch intent's extras.
		if (EasiioHomeFragmentPBXActivity.isAlive()) {
			if (!TextUtils.isEmpty(ShortCut.shortcut_id)) {
				startActivity(new Intent(this, EasiioHomeFragmentPBXActivity.class).putExtras(shortcutIntent));
			}
			finish();
			return;
		}
		
		setContentView(R.layout.login_screen_layout_new);
		mContentBgLayout = findViewById(R.id.login_content_bg_layout);
		mViewPager = (ViewPager) findViewById(R.id.login_layout_viewpager);
		
		// Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller so page changes
		// use its scroll speed. If the field can't be found or set, the error is logged and the
		// default scroller stays.
		try {
			Field mScroller = null;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
			mScroller.set(mViewPager, scroller);
		} catch (Exception e) {
			MarketLog.e(TAG, "Set viewpager scoller failed. e = " + e.toString());
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View iconLayout = inflater.inflate(R.layout.login_screen_new_icon_layout, null);
		View contentLayout = inflater.inflate(R.layout.login_screen_new_content_layout, null);

		// The list order fixes the page indices, with the icon page at 0 and the form at 1. The
		// adapter always returns these same two views, so identity is enough in isViewFromObject.
		final ArrayList<View> views = new ArrayList<View>();
		views.add(iconLayout);
		views.add(contentLayout);
		PagerAdapter mPagerAdapter = new PagerAdapter() { 

            @Override 
            public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == arg1; 
            } 

        	@Override
			public int getCount() {
				return views.size();
			}
        	
        	@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

        	@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		
    	mViewPager.setAdapter(mPagerAdapter);
		// Fades the background to 30% opacity over 1.5 s when the form page is shown, and back to
		// full opacity on the icon page; fillAfter keeps the end value.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (position == SCREEN_CONTENT_LAYOUT) {
					AlphaAnimation alphaAniamtion = new AlphaAnimation(1.0f, 0.3f);
					alphaAniamtion.setDuration(1500);
					alphaAniamtion.setFillAfter(true);
					mContentBgLayout.startAnimation(alphaAniamtion);
				} else if (position == SCREEN_ICON_LAYOUT) {
					AlphaAnimation alphaAniamtion = new AlphaAnimation(0.3f, 1.0f);
					alphaAniamtion.setDuration(1500);
					alphaAniamtion.setFillAfter(true);
					mContentBgLayout.startAnimation(alphaAniamtion);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// The splash image stays hidden until mShowSplashHandler receives a bitmap.
		mSplashImageView = (ImageView) iconLayout.findViewById(R.id.splash_screen_image_view);
		mSplashImageView.setVisibility(View.GONE);
		mClearButton = (ImageButton) contentLayout.findViewById(R.id.button_clear);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserNameEditText.setText("");
			}
		});
		mClearButton.setVisibility(View.GONE);
		mUserNameEditText = (EditText) contentLayout.findViewById(R.id.edittext_user_name);
		mUserNameEditText.addTextChangedListener(mUserNameTextWatcher);
		mPasswordEditText = (EditText) contentLayout.findViewById(R.id.edittext_password);
		mPasswordEditText.addTextChangedListener(mPasswordTextWatcher);
		mLoginButton = (Button) contentLayout.findViewById(R.id.button_login);
		mLoginButton.setOnClickListener(mLoginClickListener);
		mSignupButton = (Button) contentLayout.findViewById(R.id.button_sign_up);
		mSignupButton.setOnClickListener(mSignupClickListener);
		mForgotPasswordButton = (Button) contentLayout.findViewById(R.id.button_forgot_password);
		mForgotPasswordButton.setOnClickListener(mForgotPasswordClickListener);
		
		mSignupButton.setVisibility(View.VISIBLE);
		mForgotPasswordButton.setVisibility(View.VISIBLE);
		
		// The name must be set before the password, because setting the name fires the watcher
		// that clears the password field. The fields are then assigned directly as well.
		UserInfo userInfo = UserInfoDAO.getUserInfo(this);
		if (userInfo != null) {
			mUserNameEditText.setText(userInfo.user_name);
			mPasswordEditText.setText(userInfo.user_password);
			mUserName = userInfo.user_name;
			mPassword = userInfo.user_password;
		}
		
		if (!TextUtils.isEmpty(mUserName)) {
			mClearButton.setVisibility(View.VISIBLE);
		} else {
			mClearButton.setVisibility(View.GONE);
		}
		// Recomputed here because the watchers only run on later edits when no saved user set the
		// text.
		mLoginButton.setEnabled(!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword));

		
		// With saved credentials, auto login stays on the icon page, and the form slides in only
		// if login fails (updateLoginStatus calls startMotion). Otherwise the form slides in after
		// 1.5 s and the update check runs after 2 s.
		if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
			startAutoLogin();
		} else {
			startMotion();
			startLogin();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String loginName = intent.getStringExtra("com.belbefen.android.extra.EXTRA_USER_INFO_NAME");
			String loginPass = intent.getStringExtra("com.belbefen.android.extra.EXTRA_USER_INFO_PASSWORD");
			if (!TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(loginPass)) {
				mUserNameEditText.setText(loginName);
				mPasswordEditText.setText(loginPass);
				
				mUserName = loginName;
				mPassword = loginPass;
				
				mClearButton.setVisibility(View.VISIBLE);
				mLoginButton.setEnabled(true);
				
				mLoginClickListener.onClick(mLoginButton);
			}
		}
	}
	
	@Override
	public void onResume() {
		MarketLog.i(TAG, "onResume...");
		super.onResume();
		
		StatService.onResume(this);
        JPushInterface.onResume(this);
        
        // This broadcast goes out on every resume. The HTTP client is shut down on a background
        // thread, and any error there is only printed.
        sendBroadcast(new Intent("com.belbefen.android.action.ACTION_RELOGIN_TO_FINISH"));
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpClientFactory.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onStart() {
		MarketLog.i(TAG, "onStart...");
		super.onStart();
	}

	@Override
	public void onPause() {
		MarketLog.i(TAG, "onPause...");
		super.onPause();
		StatService.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	public void onStop() {
		MarketLog.i(TAG, "onStop...");
		super.onStop();
	}

	/**
	 * Clearing the shortcut id stops a later login from forwarding a stale shortcut. The pending
	 * splash message is dropped, and the handler is nulled so the splash thread skips posting.
	 */
	@Override
	public void onDestroy() {
		MarketLog.i(TAG, "onDestroy...");
		super.onDestroy();
		ShortCut.shortcut_id = null;
		try {
			if (mShowSplashHandler != null) {
				mShowSplashHandler.removeMessages(1);
				mShowSplashHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mViewPager != null) {
				mViewPager.removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		leakCleanUpRootView();
	}
	
	/**
	 * After 1.5 s the pager moves to the form page; the delay lets the icon page show first.
	 */
	private void startMotion() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mViewPager.setCurrentItem(1);
			}
		}, 1500);
	}
	
	/**
	 * Auto login shows no progress dialog and never asks for a password-change reminder; the
	 * splash image loads in parallel.
	 */
	private void startAutoLogin() {
		startToShowSplashScreen();
		verifyAccount(mUserName, mPassword, false, false);
	}
	
	/**
	 * Only reads an already cached file on a background thread; nothing is downloaded here. An
	 * empty URL in the provider means no splash is shown.
	 */
	private void startToShowSplashScreen() {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String splashUrl = EasiioProviderHelper.getSplashScreenBg(LoginScreenActivity.this);
				if (TextUtils.isEmpty(splashUrl)) {
					return ;
				}
				
				try {
					// The cache file name is the URL in Base64 with '/' replaced by '_', followed
					// by the extension of the last path segment. Example: a URL ending in
					// "/img/bg.png" gives the last segment "bg.png" and the extension ".png".
					String splashImageName = new String(Base64.encode(splashUrl.getBytes(), Base64.NO_WRAP)).replace('/', '_');
					String splashFileName = splashUrl.substring(splashUrl.lastIndexOf("/") + 1);
					// When the last segment has no dot, the extension is empty and the name is the
					// encoded URL alone.
					String splashImageType = splashFileName.lastIndexOf(".") >= 0
							? splashFileName.substring(splashFileName.lastIndexOf(".")) : "";
					splashImageName += splashImageType;
					
					String filePath = FileUtils.getEasiioSplashScreenPath() + splashImageName;
					MarketLog.w(TAG, "downloadSplashScreen filePath = " + filePath);
					// decodeFile returns null for a missing or undecodable file, in which case
					// nothing is posted.
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					
					if (bitmap != null && mShowSplashHandler != null) {
						Message msg = mShowSplashHandler.obtainMessage();
						msg.obj = bitmap;
						msg.what = 1;
						mShowSplashHandler.sendMessageDelayed(msg, 1500);
					}
				} catch (Exception ex) {
					MarketLog.e(TAG, "downloadSplashScreen failed, ex : " + ex.getMessage());
				}
			}
		});

		thread.start();
	}
	
	/**
	 * The update check starts 2 s after the screen opens; its callback passes the server version
	 * and URL to checkForUpdates.
	 */
	private void startLogin() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				UserInfoAPI.checkUpdatesAPI(LoginScreenActivity.this, new UserInfoAPI.OnCheckCompleteListener() {
					
					@Override
					public void onCheckComplete(int version, String url) {
						checkForUpdates(version, url);
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * The dialog appears only when the installed version is known (> 0), lower than the server's,
	 * and a download URL is given. Example: installed 20 and server 21 shows the dialog; server 0
	 * or an empty URL goes straight to the login click. Confirming starts the download service, or
	 * shows a toast if a download is already running, and does not log in; cancelling logs in.
	 */
	public void checkForUpdates(int version, final String download_url) {
		int currentVersion = DeviceUtils.getAppVersion();
		if (currentVersion > 0 && currentVersion < version && !TextUtils.isEmpty(download_url)) {
			DialogUtils.showEasiioAlertDialog(LoginScreenActivity.this, 
					R.string.new_version, R.string.new_version_msg,
					new DialogUtils.OnClickConfirmButtonListener() {

						@Override
						public void onClick() {
							if (DownloadNewAppService.isDownloading()) {
								showToast(R.string.is_updating_now, Toast.LENGTH_SHORT);
							} else {
								Intent intent = new Intent(LoginScreenActivity.this, DownloadNewAppService.class);
								intent.putExtra("com.belbefen.android.EXTRA_DOWNLOAD_NEW_APP_URL", download_url);
								startService(intent);
							}
						}
			}, new DialogUtils.OnClickCancelButtonListener() {

				@Override
				public void onClick() {
					mLoginClickListener.onClick(mLoginButton);
				}
			});
		} else {
			mLoginClickListener.onClick(mLoginButton);
		}
	}
	
	/**
	 * Uses raw screen coordinates because getGlobalVisibleRect gives screen-relative bounds. A
	 * touch outside the edit area hides the keyboard, and every event is still dispatched as
	 * usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		View touchView = findViewById(R.id.login_edit_layout);
		Rect touchRect = new Rect();
		touchView.getGlobalVisibleRect(touchRect);
		
		if (!withinRange(x, y, touchView, touchRect)) {
			hideSoftInputFromWindow();
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The return value is always false, and dispatchTouchEvent ignores it.
	 */
	private boolean hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return false;
	}
	
	/**
	 * Both edges count as inside, so a touch exactly on the rectangle border keeps the keyboard
	 * open.
	 */
	private boolean withinRange(int x, int y, View view, Rect rect) {
		return view!=null && (x>=rect.left && x<=rect.right) && (y>=rect.top && y<=rect.bottom);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. An
	 * exception from read propagates before either close.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while((len = inStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Status 0 is success: agent status 1 is stored if the network is up, and the activity
	 * finishes. Any other code shows an error dialog: 5 is an invalid account, 2 is no network, 10
	 * is a user-info failure, and 8 and all others, such as 9 from a provisioning failure, use the
	 * network message. The agent status is then set to 0 and the form slides in.
	 */
	private void updateLoginStatus(int status) {
		if (status == 0) {
			if (NetworkUtils.isEasiioAvailable(LoginScreenActivity.this)) {
				EasiioProviderHelper.updateCurrentUserAgentStatus(this, 1);
			}
			LoginScreenActivity.this.finish();
			return;
		}
		
		int alertDialogTitle = R.string.login_error_title;
		int alertDialogMessage;
		
		if (status == 5) {
			alertDialogMessage = R.string.login_error_invalid_account;
			DialogUtils.showEasiioAlertDialog(this, alertDialogTitle, alertDialogMessage);
		} else if (status == 8) {
			alertDialogMessage = R.string.login_error_network;
			DialogUtils.showEasiioAlertDialog(this, alertDialogTitle, alertDialogMessage);
		} else if (status == 2) {
			alertDialogMessage = R.string.login_error_no_available_network;
			DialogUtils.showEasiioAlertDialog(this, alertDialogTitle, alertDialogMessage);
		} else if (status == 10) {
			alertDialogMessage = R.string.login_failed_get_user_info;
			DialogUtils.showEasiioAlertDialog(this, alertDialogTitle, alertDialogMessage);
		} else {
			alertDialogMessage = R.string.login_error_network;
			DialogUtils.showEasiioAlertDialog(this, alertDialogTitle, alertDialogMessage);	
		}
		
		EasiioProviderHelper.updateCurrentUserAgentStatus(LoginScreenActivity.this, 0);
		startMotion();
	}
	
	/**
	 * Set on each verifyAccount call and passed to the home screen by completeLogin as the
	 * reset-password extra.
	 */
	private boolean mRemindChangePassword = false;
	
	/**
	 * Each call resets the timing, dialog and reminder flags, so a new attempt replaces the
	 * previous attempt's settings.
	 */
	private void verifyAccount(String name, String password, boolean showDialog, boolean changePassword) {
		MarketLog.i(TAG, "Start to verify account. name = " + name);
		mStartLoginTime = System.currentTimeMillis();
		mShowDialog = showDialog;
		mRemindChangePassword = changePassword;
		
		// Without network it reports status 2 right away, before any dialog is shown and before
		// mIsLoginComplete is reset.
		if (!NetworkUtils.isEasiioAvailable(this)) {
			MarketLog.i(TAG, "verifyAccount : No activate network.");
			updateLoginStatus(2);
			return;
		}
		
		mIsLoginComplete = false;
		if (mShowDialog) {
			mProcessDialog = DialogUtils.showProgressDialog(this, 
					R.string.connecting_with_server, true, new OnProgressDialogCancelListener() {
				
						@Override
						public void onProgressDialogCancel() {
							// Cancelling the dialog while a login is in flight cancels the domain
							// sync, login and user-info requests on the shared queue by their
							// tags; errors are ignored.
							if (!mIsLoginComplete) {
								try {
									// cancel login here
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SYNC_DOMAINS_TAG);
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.NEW_LOGIN_TAG);
									EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.USER_INFO_TAG);
								} catch (Exception e) {
								}
							}
						}
			});
		}
		
		// login name type: 0 user id, 1 e-mail, 2 phone number, 3 other
		int type;
		// The checks run in order and the first match wins, so a name that looks like both a user
		// id and a phone number counts as a user id.
		if (UserInfoUtils.isUserId(name)) {
			type = 0;
		} else if (UserInfoUtils.isEmail(name)) {
			type = 1;
		} else if (UserInfoUtils.isPhoneNumber(name)) {
			type = 2;
		} else {
			type = 3;
		}
		
		// A null or empty list means no account was found: the dialog is dismissed and status 5 is
		// shown. One domain is saved and used at once; several go to showSelectDialog.
		UserInfoAPI.syncDomains(this, name, type, new UserInfoAPI.OnSyncDomainsListener() {
			
			@Override
			public void onSyncDomains(List<DomainBean> list) {
				if (list != null && list.size() > 0) {
					if (list.size() == 1) {
						mDomainBean = list.get(0);
						DomainDAO.saveDomains(LoginScreenActivity.this, mDomainBean);
						startToLogin(name, password);
					} else {
						showSelectDialog(name, password, list);
					}
				} else {
					try {
						if (mProcessDialog != null) {
							mProcessDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateLoginStatus(5);
				}
			}
		});
	}
	
	/**
	 * Before asking the user it first tries the user id stored locally for this login name. It
	 * then tries the saved current user, if the name matches and a password is stored, matching
	 * domains by user_id. The first match logs in without showing the dialog.
	 */
	private void showSelectDialog(String name, String password, List<DomainBean> list) {
		// check domain 
		long userId = UserInfoDAO.getUserIdByLoginName(this, name);
		if (userId > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (userId == list.get(i).user_id) {
					mDomainBean = list.get(i);
					DomainDAO.saveDomains(LoginScreenActivity.this, mDomainBean);
					startToLogin(name, password);
					return ;
				}
			}
		}
		
		UserInfo currentUser = UserInfoDAO.getUserInfo(this);
		if (currentUser != null && currentUser.user_name != null 
				&& currentUser.user_name.equals(name)
				&& !TextUtils.isEmpty(currentUser.user_password)) {
			for (int i = 0; i < list.size(); i++) {
				if (currentUser.user_id == list.get(i).user_id) {
					mDomainBean = list.get(i);
					DomainDAO.saveDomains(LoginScreenActivity.this, mDomainBean);
					startToLogin(name, password);
					return ;
				}
			}
		}
		
		try {
			if (mProcessDialog != null) {
				mProcessDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// show select dialog
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_select_domains, null);
		
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(R.string.select_domain);
		builder.setContentView(v);
		final EasiioAlertDialog dialog = builder.create();
		// Not cancelable, so the user must pick a domain. A pick dismisses this dialog, saves the
		// domain, shows the progress dialog again and logs in.
		dialog.setCancelable(false);
		
		ListView domainsListView = (ListView) dialog.findViewById(R.id.domains_listview);
		
		DomainsAdapter adapter = new DomainsAdapter(list);
		domainsListView.setAdapter(adapter);
		domainsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					dialog.dismiss();
					mDomainBean = list.get(position);
					
					DomainDAO.saveDomains(LoginScreenActivity.this, mDomainBean);
					
					if (mProcessDialog != null) {
						mProcessDialog.show();
					}
					startToLogin(name, password);
				} catch (Exception ex) {
				}
			}
		});
		
		// Shown only while the activity is alive; the width is set after show(), once the dialog
		// window exists.
		if (!isFinishing()) {
			dialog.show();
			DialogUtils.setDialogWidth(this, dialog);
		}
	}
	
	/**
	 * Chains newLogin, syncUserInfo2, syncProvision and completeLogin; every failure marks the
	 * login complete, hides the dialog and reports a status code. Results that arrive after the
	 * activity starts finishing are ignored.
	 */
	private void startToLogin(String username, String password) {
		UserInfoAPI.newLogin(this, username, password, new UserInfoAPI.OnLoginCompleteListener() {
			
			@Override
			public void onLoginComplete(int resultCode) {
				if (!isFinishing()) {
					if (!mShowDialog) {
						// For auto login only, a result that arrives within 2 s of the start is
						// held for a full 2 s more. Example: a result at 500 ms is handled at
						// about 2500 ms.
						if ((System.currentTimeMillis() - mStartLoginTime) < 2000) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Status 0 means the credentials were accepted; the user info and then the
					// provisioning must still sync before the login counts as complete.
					if (resultCode == 0) {
						UserInfoAPI.syncUserInfo2(LoginScreenActivity.this, new IResponseListener() {

							@Override
							public void onResponseResult(boolean success,
									int code, String msg) {
								if (success) {
									ProvisionAPI.syncProvision(LoginScreenActivity.this, new IResponseListener() {

										@Override
										public void onResponseResult(boolean success,
												int code, String msg) {
											if (success) {
												MarketLog.w(TAG, "sync provision success.");
												completeLogin();
												hideProgressDialog();
											} else {
												MarketLog.e(TAG, "sync provision failed code = " + code);
												// Marked complete before hiding the dialog, so a
												// later cancel does not cancel requests that have
												// already finished.
												mIsLoginComplete = true;
												hideProgressDialog();
												updateLoginStatus(9);
											}
										}
									});
								} else {
									MarketLog.e(TAG, "sync user info failed");
									mIsLoginComplete = true;
									hideProgressDialog();
									updateLoginStatus(10);
								}
							}
						});
							
					} else {
						mIsLoginComplete = true;
						hideProgressDialog();
						updateLoginStatus(resultCode);
					}
				}
			}
		});
	}
	
	/**
	 * Errors from dismiss, such as a dialog whose window is already gone, are only printed.
	 */
	private void hideProgressDialog() {
		try {
			if (mProcessDialog != null) {
				mProcessDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers the push token, sends the login message and syncs company status, all with the
	 * application context. It keeps any existing login UUID and creates a random one only if none
	 * exists; the login click's offline quick start needs a non-empty UUID. It records agent
	 * status 1, opens the home screen with CLEAR_TOP and the reminder flag, and then finishes
	 * through updateLoginStatus(0).
	 */
	private void completeLogin() {
		MarketLog.w(TAG, "completeLogin...");
		
		UserInfoAPI.pushTokenIntoRedis(EasiioApp.getContextEasiio(), EasiioApp.getJPushRegistrationId(), null);

		MessagesUtils.sendLoginMessage(EasiioApp.getContextEasiio());
		CompanyAPI.syncCompanyUserStatus(EasiioApp.getContextEasiio());
		
		mIsLoginComplete = true;
		
		VoIPSettingsDAO.initVoIPSettings(this);
		
		EasiioProviderHelper.updateLastLoginTime(this);
		// create login_uuid if none exists
		String login_uuid = EasiioProviderHelper.getCurrentUserLoginUUID(this);
		if (TextUtils.isEmpty(login_uuid)) {
			login_uuid = UUID.randomUUID().toString();
		}
		// update login uuid
		EasiioProviderHelper.updateCurrentUserLoginUUID(this, login_uuid);
		// update agent login info
		EasiioProviderHelper.updateCurrentUserAgentStatus(this, 1);
		
		// notify pjsip service
		sendBroadcast(new Intent("com.belbefen.android.action.ACTION_COMPLETE_LOGIN_FOR_PJSIP_SERVICE"));
		
		// goto home screen
		Intent intent = new Intent(this, EasiioHomeFragmentPBXActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.belbefen.android.extra.EXTRA_REMIND_RESET_PASSWORD", mRemindChangePassword);
		
		if(!TextUtils.isEmpty(ShortCut.shortcut_id) && ShortCut.shortcut_type != -1 && ShortCut.shortcut_user_id != -1){
			intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID",ShortCut.shortcut_user_id);
			intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_ID",ShortCut.shortcut_id);
			intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE",ShortCut.shortcut_type);
		}
		startActivity(intent);
		updateLoginStatus(0);
		ShortCut.isLogin = true;
	}
	
	/**
	 * Caches the row's text view in the row's tag so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		private TextView mDomainsView;
	}

	/**
	 * Keeps the list it is given, with no copy. A null list gives zero rows, and getItem returns
	 * null for every position.
	 */
	private class DomainsAdapter extends BaseAdapter {
		private List<DomainBean> domain_list;

		public DomainsAdapter(List<DomainBean> list) {
			this.domain_list = list;
		}

		@Override
		public int getCount() {
			return domain_list != null ? domain_list.size() : 0;
		}

		@Override
		public DomainBean getItem(int position) {
			return domain_list != null ? domain_list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its stored holder when one is given. If reading the bean fails,
		 * the error is swallowed and a recycled row keeps its earlier text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LoginScreenActivity.this).inflate(R.layout.domains_item_layout,null);

				viewHolder = new ViewHolder();

				viewHolder.mDomainsView = (TextView) convertView.findViewById(R.id.domains_textview);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			try {
			DomainBean bean = domain_list.get(position);
			viewHolder.mDomainsView.setText(bean.domain_name);
			} catch (Exception e) {
			}

			return convertView;
		}
	}
}
