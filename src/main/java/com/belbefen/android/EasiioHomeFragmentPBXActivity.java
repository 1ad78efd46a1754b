package com.belbefen.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioFragmentActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.account.InvitationBean;
import com.belbefen.android.account.InvitationUtils;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.OfflineMessagesAPI;
import com.belbefen.android.api.OrgMemberAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.api.VoiceMailAPI;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.CreateNewConferenceActivity;
import com.belbefen.android.contacts.ContactsFragment;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.groupchat.CreateNewGroupChatActivity;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;
import com.belbefen.android.ringout.RingOutFragment;
import com.belbefen.android.search.SearchActivity;
import com.belbefen.android.settings.NewResetPasswordActivity;
import com.belbefen.android.settings.SettingsPBXFragment;
import com.belbefen.android.settings.ShareApplicationActivity;
import com.belbefen.android.threadmng.ThreadManager;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.FixedSpeedScroller;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.ShortCut;
import com.belbefen.android.utils.widgets.HomeBottomButton;
import com.belbefen.android.voicemail.VoiceMailActivity;
import com.belbefen.android.voicemail.VoiceMailDAO;
import com.belbefen.android.whatsup.WhatsUpFragment;
import com.belbefen.android.whatsup.WhatsUpUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class EasiioHomeFragmentPBXActivity extends EasiioFragmentActivity {

	private static final String TAG = "[EASIIO]EasiioHomeFragmentActivity";

	private static Object mSync = new Object();
	private static boolean isAlive = false;

	private boolean mIsInSyncingData = false;
	private ViewPager mViewPager;
	private int mCurrentPage = 0;

	private ArrayList<Fragment> mFragmentsList;
	private LogoutReceiver mLogoutReceiver;
	public static final int PAGE_DIAL_PAD = 0;
	public static final int PAGE_WHATS_UP = 1;
	public static final int PAGE_CONTACTS = 2;
	public static final int PAGE_SETTINGS = 3;
	private static final int PAGER_PAGES = 3;
	private RingOutFragment mRingOutFragment;
	private WhatsUpFragment mWhatsupFragment;
	private ContactsFragment mContactsFragment;
	private SettingsPBXFragment mSettingsFragment;

	private PopupWindow mPopupWindow;
	private ImageButton mButtonSearch;
	private ImageButton mButtonMenu;
	private ImageView mUnreadVoiceMailView;

	private HomeBottomButton mButtonDialpad;
	private HomeBottomButton mButtonWhatsUp;
	private HomeBottomButton mButtonContacts;
	private HomeBottomButton mButtonSettings;
	private boolean mIsFirstCreate = true;
	private View mRW40BindedView;
	private ImageView mDNDStatusView;
	private TextView mAllUnreadCountView;
	private Bundle mSavedInstanceState;
	private int mNotificationType = 0; // 1, whats up. 2,Dailer
	private MessagesCountersObserver mMessagesCountersObserver;
	private NetworkChangeBroadcast mNetworkChangeBroadcast;
	private View mTipsView;
	private ImageButton mTipsButton;
	private View mNetworkNotifyView;
	private TextView mNetworkNotifyMessageView;
	private View mNetworkNotifyProgressView;
	private SyncUserInfoReceiver mSyncUserInfoReceiver;
	private long mUserId;
	private ReloginReceiver mReloginReceiver;
	private static final int DATA_SYNCING_FINISH = 1;
	private static final int MSG_SHOW_RESET_PASSWORD_DIALOG = 2;
	private static final int MSG_SYNC_COMPANY_CONTACTS = 3;
	private static final int MSG_SYNC_FRIENDS = 4;
	private static final int MSG_CHECK_UPDATE = 5;
	private static final int MSG_DOWNLOAD_SPLASH_SCREEN = 6;
	private NotifyUpdateHandler mNotifyUpdateHandler;

	private NativeSyncService.LocalSyncBinder syncService;

	public void syncWhatsUpData() {
		if (syncService != null) {
			try {
				syncService.syncWhatsUp(EasiioProviderHelper
						.getCurrentUserId(EasiioHomeFragmentPBXActivity.this));
			} catch (Throwable error) {
				MarketLog.e(TAG,
						"syncLocalContactData() call sync failed: ", error);
			}
		}
	}

	public void syncLocalFriends() {
		if (syncService != null) {
			try {
				syncService.syncFriends(EasiioProviderHelper
						.getCurrentUserId(EasiioHomeFragmentPBXActivity.this));
			} catch (Throwable error) {
				MarketLog.e(TAG,
						"syncLocalContactData() call sync failed: ", error);
			}
		}
	}

	private ServiceConnection syncSvcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			syncService = (NativeSyncService.LocalSyncBinder) rawBinder;
			syncWhatsUpData();
			syncLocalFriends();
		}

		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			MarketLog.d(TAG, "Sync service disconnected.");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketLog.i(TAG, "onCreate...");
		mSavedInstanceState = savedInstanceState;
		MarketLog.w(TAG, savedInstanceState == null ? "savedInstanceState is"
				+ " null" : "savedInstanceState is not null");
		this.setContentView(R.layout.home_fragment_pbx_layout);
		mIsFirstCreate = true;
		mUserId = EasiioProviderHelper
				.getCurrentUserId(EasiioHomeFragmentPBXActivity.this);
		CrashReport.setUserId(String.valueOf(mUserId));
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			mNotificationType = bundle != null ? bundle
					.getInt("com.belbefen.android.EXTRA_NOTIFICATION_TYPE") : 0;
			long userId = getIntent().getLongExtra(
					"com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID", -1);
			String shortcut_id = getIntent().getStringExtra(
					"com.belbefen.android.extra.EXTRA_SHORTCUT_ID");
			int shortcut_type = getIntent().getIntExtra(
					"com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE", -1);

			if (!ShortCut.isLogin) {
				Intent intent = new Intent(this, LoginScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (!TextUtils.isEmpty(shortcut_id) && shortcut_type != -1
						&& userId != -1) {
					intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID",
							userId);
					intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_ID",
							shortcut_id);
					intent.putExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE",
							shortcut_type);
				}
				startActivity(intent);
				this.finish();
				return;
			} else if (!TextUtils.isEmpty(shortcut_id) && shortcut_type != -1) {
				if (userId == mUserId) {
					ContactsUtils.startContactInfoActivity(this, shortcut_id, shortcut_type);
				} else {
					Toast.makeText(this,
							R.string.shortcut_not_for_current_user,
							Toast.LENGTH_LONG).show();
				}
				ShortCut.initShortcut();
			}
		}
		synchronized (mSync) {
			EasiioHomeFragmentPBXActivity.setAlive(true);
		}
		initPopupWindow();
		buildLayout();
		listernButton();
		updateUnreadCountView();

		mNotifyUpdateHandler = new NotifyUpdateHandler();
		mLogoutReceiver = new LogoutReceiver();
		IntentFilter intentFilterLogout = new IntentFilter(
				"com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
		// Logout and removal from the organisation come only from this app, which holds its own
		// signature permission; other apps' broadcasts of these actions are not delivered.
		registerReceiver(mLogoutReceiver, intentFilterLogout, Manifest.permission.JPUSH_MESSAGE, null);

		mReloginReceiver = new ReloginReceiver();
		IntentFilter intentFilterRelogin = new IntentFilter(
				"com.belbefen.android.action.ACTION_RELOGIN_TO_FINISH");
		registerReceiver(mReloginReceiver, intentFilterRelogin);

		mNetworkChangeBroadcast = new NetworkChangeBroadcast();
		IntentFilter filter_network = new IntentFilter(
				"com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED");
		registerReceiver(mNetworkChangeBroadcast, filter_network);

		mSyncUserInfoReceiver = new SyncUserInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belbefen.android.action.ACTION_COMPLETE_SYNC_USER_INFO");
		filter.addAction("com.belbefen.android.action.ACTION_REMOVE_ORG");
		filter.addAction("com.belbefen.android.action.ACTION_CHECK_INVITE");
		filter.addAction("com.belbefen.android.action.ACTION_COMPLETE_SYNC_VOICE_MAIL");
		filter.addAction("com.belbefen.android.action.ACTION_NEW_VOICE_MAIL");
		filter.addAction("com.belbefen.android.action.ACTION_NEW_IMS_SHARE");
		registerReceiver(mSyncUserInfoReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);

		mMessagesCountersObserver = new MessagesCountersObserver();
		this.getContentResolver().registerContentObserver(
				UriHelper.getUri("message_summary_tab"), true,
				mMessagesCountersObserver);

		this.getContentResolver().registerContentObserver(
				UriHelper.getUri("message_summary_tab", mUserId), false,
				mMessagesCountersObserver);
		this.getContentResolver().registerContentObserver(
				UriHelper.getUri("conference_chats_tab"), true,
				mMessagesCountersObserver);

		this.getContentResolver().registerContentObserver(
				UriHelper.getUri("conference_chats_tab", mUserId), false,
				mMessagesCountersObserver);

		// Start native contacts sync
		NativeSyncService.startNativeContactsSync(EasiioHomeFragmentPBXActivity.this);
		if (mNotificationType > 0) {
			Intent intent = new Intent(
					"com.belbefen.android.action.ACTION_ACTIVITY_FINISH");
			sendBroadcast(intent);
		}

		bindService(new Intent(this, NativeSyncService.class), syncSvcConn,
				Context.BIND_AUTO_CREATE);

		if (getIntent() != null
				&& getIntent().getBooleanExtra(
						"com.belbefen.android.extra.EXTRA_REMIND_RESET_PASSWORD", false)) {
			sendMessage(MSG_SHOW_RESET_PASSWORD_DIALOG, 10000);
		}
		
		SharedPreferences setting = getSharedPreferences("easiio_shared_preferences_constants", 0);
		Boolean user_first = setting.getBoolean("easiio_is_first_open_loginV2.0.0", true);
		if(user_first){
			setting.edit().putBoolean("easiio_is_first_open_loginV2.0.0", false).commit();
			mTipsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		MarketLog.w(TAG, "onNewIntent");
		if (intent != null) {
			try {
				mNotificationType = intent.getExtras().getInt(
						"com.belbefen.android.EXTRA_NOTIFICATION_TYPE");
			} catch (Exception e) {
			}
			if (mNotificationType > 0) {
				Intent finishActivity = new Intent(
						"com.belbefen.android.action.ACTION_ACTIVITY_FINISH");
				sendBroadcast(finishActivity);
			}
			long userId = intent.getLongExtra(
					"com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID", -1);
			String shortcut_id = intent
					.getStringExtra("com.belbefen.android.extra.EXTRA_SHORTCUT_ID");
			int shortcut_type = intent.getIntExtra(
					"com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE", -1);

			if (!TextUtils.isEmpty(shortcut_id) && shortcut_type != -1) {
				if (userId == mUserId) {
					ContactsUtils.startContactInfoActivity(this, shortcut_id, shortcut_type);
				} else {
					Toast.makeText(this,
							R.string.shortcut_not_for_current_user,
							Toast.LENGTH_LONG).show();
				}
				ShortCut.initShortcut();
			}
		}
	}

	public static boolean isAlive() {
		synchronized (mSync) {
			return isAlive;
		}
	}

	public static void setAlive(boolean is_alive) {
		synchronized (mSync) {
			isAlive = is_alive;
		}
	}
	
  
	@Override
	public void onResume() {
		MarketLog.i(TAG, "onResume...");
		super.onResume();
		StatService.onResume(this);
		CompanyUserStatus.enableSyncCompanyUserStatus();
		updateDNDAndRW40View();
		if (mNotificationType > 0) {
			if (mNotificationType == 1) {
				try {
					mViewPager.setCurrentItem(PAGE_WHATS_UP, false);
				} catch (Exception ex) {
				}
			} else if (mNotificationType == 2) {
				try {
					mViewPager.setCurrentItem(PAGE_DIAL_PAD, false);
				} catch (Exception ex) {
				}
			}
			mNotificationType = 0;
		}
		mUserId = EasiioProviderHelper.getCurrentUserId(this);

		if (!mIsInSyncingData) {
			syncData();
			if (NetworkUtils.isEasiioAvailable(this)) {
				mNetworkNotifyView.setVisibility(View.GONE);
				mNetworkNotifyProgressView.setVisibility(View.GONE);
				mNetworkNotifyMessageView.setVisibility(View.GONE);
			} else {
				mNetworkNotifyView.setVisibility(View.VISIBLE);
				mNetworkNotifyProgressView.setVisibility(View.GONE);
				mNetworkNotifyMessageView.setVisibility(View.VISIBLE);
				mNetworkNotifyMessageView.setText(R.string.your_network_unavailable);
			}
		}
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
		CompanyUserStatus.disableSyncCompanyUserStatus();
	}

	@Override
	public void onDestroy() {
		MarketLog.i(TAG, "onDestroy...");
		super.onDestroy();
		synchronized (mSync) {
			EasiioHomeFragmentPBXActivity.setAlive(false);
		}

		try {
			if (mLogoutReceiver != null) {
				unregisterReceiver(mLogoutReceiver);
				mLogoutReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mReloginReceiver != null) {
				unregisterReceiver(mReloginReceiver);
				mReloginReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mNetworkChangeBroadcast != null) {
				unregisterReceiver(mNetworkChangeBroadcast);
				mNetworkChangeBroadcast = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mSyncUserInfoReceiver != null) {
				unregisterReceiver(mSyncUserInfoReceiver);
				mSyncUserInfoReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mMessagesCountersObserver != null) {
			this.getContentResolver().unregisterContentObserver(
					mMessagesCountersObserver);
			mMessagesCountersObserver = null;
		}
		if (mNotifyUpdateHandler != null) {
			mNotifyUpdateHandler = null;
		}

		try {
			unbindService(syncSvcConn);
		} catch (Exception ex) {
		}
		
		super.leakCleanUpRootView();
	}
	
	@Override
	public void onBackPressed() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			getSupportFragmentManager().putFragment(outState,
					"[EASIIO]RingOutFragment", mRingOutFragment);
			getSupportFragmentManager().putFragment(outState,
					"[EASIIO]WhtasUpFragment", mWhatsupFragment);
			getSupportFragmentManager().putFragment(outState,
					"[EASIIO]ContactsFragment", mContactsFragment);
			getSupportFragmentManager().putFragment(outState,
					"[EASIIO]SettingsFragment", mSettingsFragment);
		} catch (Exception ex) {
		}
	}

	private void buildLayout() {
		mButtonSearch = (ImageButton) findViewById(R.id.button_home_search);
		mButtonMenu = (ImageButton) findViewById(R.id.button_home_menu);
		mUnreadVoiceMailView = (ImageView) findViewById(R.id.top_new_voice_mail_imageview);
		mUnreadVoiceMailView.setVisibility(View.GONE);

		mButtonDialpad = (HomeBottomButton) findViewById(R.id.home_bottom_button_call);
		mButtonWhatsUp = (HomeBottomButton) findViewById(R.id.home_bottom_button_whatsup);
		mButtonContacts = (HomeBottomButton) findViewById(R.id.home_bottom_button_contacts);
		mButtonSettings = (HomeBottomButton) findViewById(R.id.home_bottom_button_settings);
		mAllUnreadCountView = (TextView) findViewById(R.id.all_unread_whatsup_view);

		mRW40BindedView = findViewById(R.id.rw40_binded_view);
		mDNDStatusView = (ImageView) findViewById(R.id.dnd_status_imageview);

		mTipsView = findViewById(R.id.tips_layout);
		mTipsButton =  (ImageButton) findViewById(R.id.tips_button);
		
		mNetworkNotifyView = findViewById(R.id.network_notify_layout);
		mNetworkNotifyView.setVisibility(View.GONE);
		mNetworkNotifyProgressView = findViewById(R.id.network_notify_progress);
		mNetworkNotifyMessageView = (TextView) findViewById(R.id.network_notify_message_textview);

		mViewPager = (ViewPager) findViewById(R.id.home_view_pager);
		// Swap in a fixed-speed scroller for page transitions
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), 1000);
			mScroller.set(mViewPager, scroller);
		} catch (Exception e) {
			MarketLog.e(TAG, "Set viewpager scoller failed. e = " + e.toString());
		}
		initViewPager();
	}

	private void updateUnreadCountView() {
		if (mAllUnreadCountView != null) {
			int count = WhatsUpUtils.getAllUnreadCount(this, mUserId)
					+ ConferenceDAO.getAllUnreadChatCount(this, mUserId);
			if (count > 0) {
				mAllUnreadCountView.setVisibility(View.VISIBLE);
				mAllUnreadCountView.setText(count > 99 ? getString(R.string.unread_max) : String.valueOf(count));
			} else {
				mAllUnreadCountView.setVisibility(View.GONE);
			}
		}
	}

	private void updateDNDAndRW40View() {
		if (EasiioProviderHelper
				.hasDevBind(EasiioHomeFragmentPBXActivity.this)) {
			mRW40BindedView.setVisibility(View.VISIBLE);
		} else {
			mRW40BindedView.setVisibility(View.GONE);
		}
		int dndStatus = EasiioProviderHelper
				.getDNDStatus(EasiioHomeFragmentPBXActivity.this);
		if (dndStatus == 1) {
			mDNDStatusView.setVisibility(View.VISIBLE);
			mDNDStatusView.setImageResource(R.drawable.icon_dnd_app);
		} else if (dndStatus == 2) {
			mDNDStatusView.setVisibility(View.VISIBLE);
			mDNDStatusView.setImageResource(R.drawable.icon_dnd_device);
		} else if (dndStatus == 3) {
			mDNDStatusView.setVisibility(View.VISIBLE);
			mDNDStatusView.setImageResource(R.drawable.icon_dnd_all);
		} else {
			mDNDStatusView.setVisibility(View.GONE);
		}
	}

	private void initViewPager() {
		if (mSavedInstanceState != null) {
			try {
				mRingOutFragment = (RingOutFragment) getSupportFragmentManager()
						.getFragment(mSavedInstanceState,
								"[EASIIO]RingOutFragment");
				mWhatsupFragment = (WhatsUpFragment) getSupportFragmentManager()
						.getFragment(mSavedInstanceState,
								"[EASIIO]WhtasUpFragment");
				mContactsFragment = (ContactsFragment) getSupportFragmentManager()
						.getFragment(mSavedInstanceState,
								"[EASIIO]ContactsFragment");
				mSettingsFragment = (SettingsPBXFragment) getSupportFragmentManager()
						.getFragment(mSavedInstanceState,
								"[EASIIO]SettingsFragment");
			} catch (Exception ex) {
				MarketLog.e(TAG, "initViewPager init fragment from saved instance"
						+ " state failed, ex : " + ex.getMessage());
			}
		}

		if (mRingOutFragment == null) {
			MarketLog.w(TAG, "initViewPager, ring out fragment is null.");
			mRingOutFragment = RingOutFragment.newInstance();
		}

		if (mWhatsupFragment == null) {
			MarketLog.w(TAG, "initViewPager, whats up fragment is null.");
			mWhatsupFragment = WhatsUpFragment.newInstance();
		}

		if (mContactsFragment == null) {
			MarketLog.w(TAG, "initViewPager, contacts fragment is null.");
			mContactsFragment = ContactsFragment.newInstance();
		}

		if (mSettingsFragment == null) {
			MarketLog.w(TAG, "initViewPager, settings fragment is null.");
			mSettingsFragment = SettingsPBXFragment.newInstance();
		}

		mFragmentsList = new ArrayList<Fragment>();
		mFragmentsList.add(mRingOutFragment);
		mFragmentsList.add(mWhatsupFragment);
		mFragmentsList.add(mContactsFragment);
		mFragmentsList.add(mSettingsFragment);

		mViewPager.setAdapter(new EasiioHomeFragmentPagerAdapter(
				getSupportFragmentManager(), mFragmentsList));
		mViewPager.setOnPageChangeListener(new HomeOnPageChangeListener());

		mViewPager.setCurrentItem(PAGE_DIAL_PAD);
		mViewPager.setOffscreenPageLimit(PAGER_PAGES);

		mButtonDialpad.setSelected(true);
		mButtonSearch.setVisibility(View.VISIBLE);
	}

	private class HomeOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int index) {
			switch (index){
			  case PAGE_DIAL_PAD:
				  mButtonDialpad.setSelected(true);
				  mButtonWhatsUp.setSelected(false);
				  mButtonContacts.setSelected(false);
				  mButtonSettings.setSelected(false);
				  break;
			  case PAGE_WHATS_UP:
				  mButtonDialpad.setSelected(false);
				  mButtonWhatsUp.setSelected(true);
				  mButtonContacts.setSelected(false);
				  mButtonSettings.setSelected(false);
				  break;
			  case PAGE_CONTACTS:
				  mButtonDialpad.setSelected(false);
				  mButtonWhatsUp.setSelected(false);
				  mButtonContacts.setSelected(true);
				  mButtonSettings.setSelected(false);
				  break;
			  case PAGE_SETTINGS:
				  mButtonDialpad.setSelected(false);
				  mButtonWhatsUp.setSelected(false);
				  mButtonContacts.setSelected(false);
				  mButtonSettings.setSelected(true);
				  break;
			  default:
				break;
			}
			
			try{
				if(index != PAGE_WHATS_UP && mWhatsupFragment != null){
					mWhatsupFragment.onCompleteRefresh();
				}
			}catch(Exception e){
			}
			
			mCurrentPage = index;
		}

		@Override
		public void onPageScrolled(int page, float offset, int length) {
			if (mCurrentPage == page && (page + 1) > PAGER_PAGES) {

			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	private void listernButton() {
		mButtonSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EasiioHomeFragmentPBXActivity.this, SearchActivity.class);
				startActivity(intent);
				ShortCut.isLogin = true;
			}
		});

		mButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						try {
							if (UserInfoUtils
									.hasConferenceAuth(EasiioHomeFragmentPBXActivity.this)) {
								mPopupWindow
										.getContentView()
										.findViewById(
												R.id.button_popup_conference)
										.setVisibility(View.VISIBLE);
							} else {
								mPopupWindow
										.getContentView()
										.findViewById(
												R.id.button_popup_conference)
										.setVisibility(View.GONE);
							}
							if (VoiceMailDAO.hasVoiceMailUnread(
									EasiioHomeFragmentPBXActivity.this,
									mUserId)) {
								mPopupWindow
										.getContentView()
										.findViewById(
												R.id.popup_new_voice_mail_imageview)
										.setVisibility(View.VISIBLE);
							} else {
								mPopupWindow
										.getContentView()
										.findViewById(
												R.id.popup_new_voice_mail_imageview)
										.setVisibility(View.GONE);
							}
						} catch (Exception ex) {
						}
						mPopupWindow.showAsDropDown(v);
					}
				}
			}
		});

		mButtonDialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPage == PAGE_DIAL_PAD) {
					if (mRingOutFragment!=null) {
						mRingOutFragment.changeRingOutKeypad();
					}
				} else {
					mRingOutFragment.clearDigits();
					mViewPager.setCurrentItem(PAGE_DIAL_PAD, false);
				}
			}
		});

		mButtonWhatsUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPage != PAGE_WHATS_UP) {
					mViewPager.setCurrentItem(PAGE_WHATS_UP, false);
				}
			}
		});

		mButtonContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPage != PAGE_CONTACTS) {
					mViewPager.setCurrentItem(PAGE_CONTACTS, false);
				}
			}
		});

		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPage != PAGE_SETTINGS) {
					mViewPager.setCurrentItem(PAGE_SETTINGS, false);
				}
			}
		});
		mTipsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mTipsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTipsView.setVisibility(View.GONE);
			}
		});
	}

	private void initPopupWindow() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_of_home_menu, null);

		View buttonConference = view.findViewById(R.id.button_popup_conference);
		View buttonGroupChat = view.findViewById(R.id.button_popup_group_chat);
		View buttonVoiceMail = view.findViewById(R.id.button_popup_voice_mail);

		View buttonShareApp = view.findViewById(R.id.button_popup_share_app);
		buttonShareApp.setVisibility(View.GONE);

		if (UserInfoUtils.hasConferenceAuth(this)) {
			buttonConference.setVisibility(View.VISIBLE);
		} else {
			buttonConference.setVisibility(View.GONE);
		}

		buttonConference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					Intent intent = new Intent(
							EasiioHomeFragmentPBXActivity.this,
							CreateNewConferenceActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		buttonGroupChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					Intent intent = new Intent(
							EasiioHomeFragmentPBXActivity.this,
							CreateNewGroupChatActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		buttonVoiceMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				try {
					Intent intent = new Intent(
							EasiioHomeFragmentPBXActivity.this,
							VoiceMailActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		buttonShareApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent sendIntent = new Intent(
						EasiioHomeFragmentPBXActivity.this,
						ShareApplicationActivity.class);
				startActivity(sendIntent);
			}
		});
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private class LogoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MarketLog.e(TAG, "Received LOGOUT notification");
			if (intent == null) {
				EasiioHomeFragmentPBXActivity.this.finish();
			} else {
				boolean isLogoutByOtherDevice = intent
						.getBooleanExtra(
								"com.belbefen.android.extra.EXTRA_IS_LOGOUT_BY_OTHER_DEVICE",
								false);
				if (isLogoutByOtherDevice) {
					EasiioHomeFragmentPBXActivity.setAlive(false);
					Intent intent_login_screen = new Intent(
							EasiioHomeFragmentPBXActivity.this,
							LoginScreenActivity.class);
					intent_login_screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent_login_screen);
					Toast.makeText(
							EasiioHomeFragmentPBXActivity.this,
							R.string.log_out_by_other_device_login,
							Toast.LENGTH_LONG).show();
				}
				EasiioHomeFragmentPBXActivity.this.finish();
			}
		}

	}

	private void syncData() {
		if (NetworkUtils.isEasiioAvailable(this) && mIsFirstCreate) {
			mIsInSyncingData = true;
			mIsFirstCreate = false;
			
			/** sync offline messages (unread messages) **/
			OfflineMessagesAPI.syncOfflineMessages(this, 
					EasiioProviderHelper.getCurrenAccessToken(this));
			
			/** sync voice mails (unread numbers) **/
			VoiceMailAPI.getVoiceMail(this, mUserId, 0, 20, null);
			
			sendMessage(MSG_CHECK_UPDATE, 20000);
			sendMessage(MSG_DOWNLOAD_SPLASH_SCREEN, 30000);
			/** sync friends if user is free user, otherwise company contacts **/
			boolean isFreeOrg = EasiioProviderHelper
					.isFreeOrgMember(EasiioHomeFragmentPBXActivity.this);
			if (isFreeOrg) { // free user, sync friends directly
				syncFriendsFromServer();
				checkInvite();
			} else {
				sendMessage(MSG_SYNC_COMPANY_CONTACTS, 1 * 1000);
			}
		}
	}

	private class NotifyUpdateHandler extends Handler {
		public NotifyUpdateHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			if (EasiioHomeFragmentPBXActivity.this.isFinishing()) {
				return;
			}

			if (msg.what == DATA_SYNCING_FINISH) {
				EasiioHomeFragmentPBXActivity.this.mIsInSyncingData = false;
			} else if (msg.what == MSG_SHOW_RESET_PASSWORD_DIALOG) {
				showResetPasswordTipsDialog();
			} else if (msg.what == MSG_SYNC_COMPANY_CONTACTS) {
				MarketLog.w(TAG, "NotifyUpdateHandler WHAT : MSG_SYNC_COMPANY_CONTACTS");
				syncCompanyContacts();
			} else if (msg.what == MSG_SYNC_FRIENDS) {
				MarketLog.w(TAG, "NotifyUpdateHandler WHAT : MSG_SYNC_FRIENDS");
				syncFriendsFromServer();
			} else if (msg.what == MSG_CHECK_UPDATE) {
				MarketLog.w(TAG, "NotifyUpdateHandler WHAT : MSG_CHECK_UPDATE");
				checkForAppUpdates();
			} else if (msg.what == MSG_DOWNLOAD_SPLASH_SCREEN) {
				MarketLog.w(TAG, "NotifyUpdateHandler WHAT : MSG_DOWNLOAD_SPLASH_SCREEN");
				downloadSplashScreen();
			}
		}
	};

	private void sendMessage(int what, long delayMillis) {
		if (mNotifyUpdateHandler == null) {
			mNotifyUpdateHandler = new NotifyUpdateHandler();
		}
		Message msg = mNotifyUpdateHandler.obtainMessage(what);
		mNotifyUpdateHandler.sendMessageDelayed(msg, delayMillis);
	}

	private class MessagesCountersObserver extends ContentObserver {
		private MessagesCountersObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			updateUnreadCountView();
		}
	}

	private class NetworkChangeBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& "com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED".equals(intent.getAction())) {
				if (NetworkUtils.isEasiioAvailable(context)) {
					int status = EasiioProviderHelper
							.getCurrentUserAgentStatus(context);
					if (status == 2) { // UA status is register failed, try to
										// login again
						mNetworkNotifyView.setVisibility(View.VISIBLE);
						mNetworkNotifyProgressView.setVisibility(View.VISIBLE);
						mNetworkNotifyMessageView.setVisibility(View.VISIBLE);
						mNetworkNotifyMessageView.setText(R.string.connecting_with_server);
						UserInfo userInfo = UserInfoDAO.getUserInfo(context);
						UserInfoAPI.newLogin(context, userInfo.user_name,
								userInfo.user_password,
								new UserInfoAPI.OnLoginCompleteListener() {
									@Override
									public void onLoginComplete(int resultCode) {
										if (resultCode == 0) {
											mNetworkNotifyView.setVisibility(View.GONE);
											mNetworkNotifyProgressView
													.setVisibility(View.GONE);
											mNetworkNotifyMessageView.setVisibility(View.GONE);
											syncData();
										} else {
											mNetworkNotifyView.setVisibility(View.VISIBLE);
											mNetworkNotifyProgressView
													.setVisibility(View.GONE);
											mNetworkNotifyMessageView
													.setVisibility(View.VISIBLE);
											mNetworkNotifyMessageView
													.setText(R.string.login_error_title);
										}
									}
								});
					} else if (status == 0) {
						EasiioHomeFragmentPBXActivity.this.finish();
					} else {
						mNetworkNotifyView.setVisibility(View.GONE);
						mNetworkNotifyProgressView.setVisibility(View.GONE);
						mNetworkNotifyMessageView.setVisibility(View.GONE);
					}
				} else {
					EasiioProviderHelper.updateCurrentUserAgentStatus(context,
							2);
					mNetworkNotifyView.setVisibility(View.VISIBLE);
					mNetworkNotifyProgressView.setVisibility(View.GONE);
					mNetworkNotifyMessageView.setVisibility(View.VISIBLE);
					mNetworkNotifyMessageView.setText(R.string.your_network_unavailable);
				}
			}
		}
	}

	public void changeHomeButtonCall(boolean toShow) {
		if (toShow) {
			mButtonDialpad.setImage(R.drawable.icon_home_button_call);
		} else {
			mButtonDialpad.setImage(R.drawable.icon_home_button_call_up);
		}
	}

	private void refreshVoiceMail() {
		VoiceMailAPI.getVoiceMail(this, mUserId, 0, 20, null);
	}

	private void updateUnreadVoiceMail() {
		boolean hasUnreadVoiceMail = VoiceMailDAO.hasVoiceMailUnread(this, mUserId);
		mUnreadVoiceMailView.setVisibility(hasUnreadVoiceMail ? View.VISIBLE
				: View.GONE);
	}

	private void syncCompanyContacts() {
		CompanyAPI.syncCompanyUser2(this, new IResponseListener() {
			@Override
			public void onResponseResult(boolean success, int code, String msg) {
				if (success) {
					syncFriendsFromServer();
				} else {
					if (mNotifyUpdateHandler != null) {
						Message message = mNotifyUpdateHandler.obtainMessage();
						message.what = DATA_SYNCING_FINISH;
						mNotifyUpdateHandler.sendMessage(message);
						Toast.makeText(EasiioHomeFragmentPBXActivity.this,
								R.string.contacts_syncing_failed,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void syncFriendsFromServer() {
		CompanyAPI
				.syncCompanyFriendUser(this,
						new CompanyAPI.OnGetCompanyFriendUserListener() {
							@Override
							public void onGetCompanyFriendUser(boolean isSuccess) {
								if (!isSuccess) {
									Toast.makeText(
											EasiioHomeFragmentPBXActivity.this,
											R.string.friends_syncing_failed,
											Toast.LENGTH_LONG).show();
								}
								if (mNotifyUpdateHandler != null) {
									Message msg = mNotifyUpdateHandler.obtainMessage();
									msg.what = DATA_SYNCING_FINISH;
									mNotifyUpdateHandler.sendMessage(msg);
								}
							}
						});
	}

	private void checkInvite() {
		OrgMemberAPI.checkMemberInvite(this, new IResponseListener() {
			@Override
			public void onResponseResult(boolean success, int code, String msg) {
				if (success && !TextUtils.isEmpty(msg)) {
					List<InvitationBean> list = InvitationUtils
							.getInvitationListByResponse(msg);
					if (list != null && list.size() > 0) {
						if (list.size() == 1) {
							showInviteAcceptDialog(list.get(0));
						} else if (list.size() > 1) {
							showInviteAcceptDialog(list.get(list.size() - 1));
						}
					}
				}
			}
		});
	}

	private void showInviteAcceptDialog(final InvitationBean bean) {
		if (bean != null) {
			String msg = getString(R.string.dialog_msg_invitation,
					bean.from_user_name, bean.org_name);
			DialogUtils.showEasiioAlertDialog(this,
					R.string.dialog_title_invitation, msg,
					R.string.dialog_accept, R.string.dialog_reject, false,
					new DialogUtils.OnClickConfirmButtonListener() {
						@Override
						public void onClick() {
							showAcceptOrRejectProgressDialog(bean, true);
						}
					}, new DialogUtils.OnClickCancelButtonListener() {
						@Override
						public void onClick() {
							showAcceptOrRejectProgressDialog(bean, false);
						}
					});
		}
	}

	public void showAcceptOrRejectProgressDialog(InvitationBean bean, final boolean isAccept) {
		final Dialog progressDialog = DialogUtils.showProgressDialog(this,
				R.string.submitting, true, null);
		DialogUtils.setDialogWidth(this, progressDialog);
		OrgMemberAPI.acceptInvite(this, bean.invitation_id, isAccept,
				new IResponseListener() {

					@Override
					public void onResponseResult(boolean succeed, int status_code,
							String content) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
						if (succeed) {
							if (isAccept) {
								logout(false);
							}
							Toast.makeText(
									EasiioHomeFragmentPBXActivity.this,
									isAccept ? R.string.invitation_accept_success
											: R.string.invitation_reject_success,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									EasiioHomeFragmentPBXActivity.this,
									isAccept ? R.string.invitation_accept_failed
											: R.string.invitation_reject_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	private void downloadSplashScreen(){
		ThreadManager.getNewInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				String splashUrl = EasiioProviderHelper.getSplashScreenBg(EasiioApp.getContextEasiio());
				if(!TextUtils.isEmpty(splashUrl)){
					try {
						String splashImageName = new String(Base64.encode(splashUrl.getBytes(), Base64.NO_WRAP)).replace('/', '_');
						String splashFileName = splashUrl.substring(splashUrl.lastIndexOf("/") + 1);
						String splashImageType = splashFileName.lastIndexOf(".") >= 0
								? splashFileName.substring(splashFileName.lastIndexOf(".")) : "";
						splashImageName = splashImageName + splashImageType;
						String filePath =FileUtils.getEasiioSplashScreenPath() + splashImageName;
						MarketLog.w(TAG, "downloadSplashScreen filePath = " + filePath);
						File file = new File(filePath);
						if(file == null || !file.exists()){
							Bitmap bitmap = DownloadFilesUtils.getBitmapByHttpGetSimply(splashUrl);
							FileUtils.saveBizcardImageToSDCardByPath(EasiioApp.getContextEasiio(), bitmap,filePath); 
						}
					} catch (Exception ex) {
						MarketLog.e(TAG, "downloadSplashScreen failed, ex : " + ex.getMessage());
					}
				}
			}
		});
	}

	public void logout(boolean isJumpToResetPassword) {
		try {
			UserInfoAPI.deleteTokenFromRedis(EasiioHomeFragmentPBXActivity.this,
					null);
			EasiioHomeFragmentPBXActivity.setAlive(false);
			Intent intent_finish = new Intent(
					"com.belbefen.android.action.ACTION_COMPLETE_LOGOUT");
			EasiioHomeFragmentPBXActivity.this.sendBroadcast(intent_finish);
			MessagesNotification
					.cancelAllNotification(EasiioHomeFragmentPBXActivity.this);
			EasiioProviderHelper
					.updateCurrentUserAgentStatus(
							EasiioHomeFragmentPBXActivity.this,
							0);
			if (isJumpToResetPassword) {
				EasiioProviderHelper
						.resetPassword(EasiioHomeFragmentPBXActivity.this);
			}
			// when user logout app, clear myloginuuid, make it "".
			EasiioProviderHelper.updateCurrentUserLoginUUID(EasiioHomeFragmentPBXActivity.this, "");

			Intent intent = new Intent(EasiioHomeFragmentPBXActivity.this, LoginScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ShortCut.isLogin = false;
			EasiioHomeFragmentPBXActivity.this.finish();
		} catch (Exception e) {
			MarketLog.e(TAG, "finish failed: " + e.toString());
		}
	}
	
	
	private class SyncUserInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			if (intent != null) {
				action = intent.getAction();
			}
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("com.belbefen.android.action.ACTION_COMPLETE_SYNC_USER_INFO")) {
					try {
						if (mSettingsFragment != null) {
							mSettingsFragment.updateUserInfo();
						}
						if (mContactsFragment != null) {
							mContactsFragment.updateUserTopLayout();
						}
					} catch (Exception ex) {
					}
				} else if (action.equals("com.belbefen.android.action.ACTION_CHECK_INVITE")) {
					MarketLog.w(TAG, "Received ACTION_CHECK_INVITE");
					checkInvite();
				} else if (action.equals("com.belbefen.android.action.ACTION_REMOVE_ORG")) {
					MarketLog.w(TAG, "Received ACTION_REMOVE_ORG");
					try {
						logout(false);
						Toast.makeText(
								EasiioHomeFragmentPBXActivity.this,
								R.string.toast_remove_from_org,
								Toast.LENGTH_SHORT).show();
					} catch (Exception ex) {
					}
				} else if (action
						.equals("com.belbefen.android.action.ACTION_COMPLETE_SYNC_VOICE_MAIL")) {
					MarketLog.w(TAG, "Received ACTION_COMPLETE_SYNC_VOICE_MAIL");
					updateUnreadVoiceMail();
				} else if (action.equals("com.belbefen.android.action.ACTION_NEW_VOICE_MAIL")) {
					MarketLog.w(TAG, "Received ACTION_NEW_VOICE_MAIL");
					refreshVoiceMail();
					Toast.makeText(EasiioHomeFragmentPBXActivity.this, R.string.new_voice_mail_toast, Toast.LENGTH_LONG).show();
					
				} else if (action.equals("com.belbefen.android.action.ACTION_NEW_IMS_SHARE")) {
					String displayName = intent
							.getStringExtra("com.belbefen.android.extra.EXTRA_IMS_SHARE_DISPLAY_NAME");
					String toast = getString(R.string.ims_share_toast,
							displayName);
					Toast.makeText(EasiioHomeFragmentPBXActivity.this, toast,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class ReloginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MarketLog.e(TAG, "Received ReloginReceiver notification");
			EasiioHomeFragmentPBXActivity.this.finish();
		}

	}

	private void showResetPasswordTipsDialog() {
		DialogUtils.showEasiioAlertDialog(this, R.string.title_reset_password,
				R.string.msg_reset_password, false,
				new DialogUtils.OnClickConfirmButtonListener() {
					@Override
					public void onClick() {
						Intent intent = new Intent(EasiioHomeFragmentPBXActivity.this, 
								NewResetPasswordActivity.class);
						EasiioHomeFragmentPBXActivity.this.startActivity(intent);
					}
				}, new DialogUtils.OnClickCancelButtonListener() {
					@Override
					public void onClick() {
					}
				});
	}

	
	private void checkForAppUpdates() {
		UserInfoAPI.checkUpdatesAPI(EasiioHomeFragmentPBXActivity.this,
				new UserInfoAPI.OnCheckCompleteListener() {

					@Override
					public void onCheckComplete(int version, String download_url) {
						checkForUpdates(version, download_url, true);
					}
				});
	}

	private void checkForUpdates(final int version, final String download_url,
			boolean isBackground) {
		int currentVersion = DeviceUtils.getAppVersion();
		if (currentVersion > 0 && currentVersion < version) {
			DialogUtils.showEasiioAlertDialog(
					EasiioHomeFragmentPBXActivity.this, R.string.new_version,
					R.string.new_version_msg, false,
					new DialogUtils.OnClickConfirmButtonListener() {
						@Override
						public void onClick() {
							if (DownloadNewAppService.isDownloading()) {
								Toast.makeText(
										EasiioHomeFragmentPBXActivity.this,
										R.string.is_updating_now,
										Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(
										EasiioHomeFragmentPBXActivity.this,
										DownloadNewAppService.class);
								intent.putExtra(
										"com.belbefen.android.EXTRA_DOWNLOAD_NEW_APP_URL",
										download_url);
								EasiioHomeFragmentPBXActivity.this
										.startService(intent);
							}
						}
					}, null);
		} else {
			if (!isBackground) {
				Toast.makeText(EasiioHomeFragmentPBXActivity.this,
						R.string.latest_version, Toast.LENGTH_LONG).show();
			}
		}
	}
}
