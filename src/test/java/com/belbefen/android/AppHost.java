package com.belbefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.contacts.PhoneContactsProvider;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.belbefen.android.api.SignUpAPI;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.belbefen.android.voip.VoipInCallActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvazo.android.sip.client.SIProxy;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.sip.service.ServicePJSIP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone around the app under Robolectric: installing places the native
 * libraries, the system creates, starts and binds the app's services, starts the activities the
 * app starts and lets time pass on the main looper. The server stand-in is reached as pbx.example
 * through the JVM's proxy settings.
 */
public final class AppHost {

	public static final String[] NATIVE_LIBRARIES = { "libyuv.so", "libvpx.so", "libx264.so", "libssl.so",
			"libcrypto.so", "libavutil-54.so", "libavcodec-56.so", "libavfilter-5.so", "libavformat-56.so",
			"libpostproc-53.so", "libswresample-1.so", "libswscale-3.so", "libavdevice-56.so", "libpjsua_app.so" };

	private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();
	private static final Map<Class<?>, Service> sServices = new HashMap<>();
	private static final Map<ActivityController<? extends Activity>, Object[]> sCallers = new HashMap<>();
	private static int sStartId;

	/** The activity intents the app started for other apps (choosers, dialer, mail, share), oldest first. */
	public static final List<Intent> OUTSIDE = new ArrayList<>();

	/** The phone's own content providers (the device's, not the app's): stand-in class, authorities. */
	private static final Object[][] DEVICE_PROVIDERS = {
			{ PhoneContactsProvider.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY } };

	private AppHost() {
	}

	/**
	 * Installs the app as a phone would and makes its bound services bindable, once the server
	 * stand-in answers; returns the application.
	 */
	public static Application install() throws Exception {
		sStack.clear();
		sStarted.clear();
		sServices.clear();
		sCallers.clear();
		OUTSIDE.clear();
		Application app = RuntimeEnvironment.getApplication();
		File lib = new File(app.getFilesDir().getParent(), "lib");
		lib.mkdirs();
		for (String name : NATIVE_LIBRARIES) {
			Files.copy(Paths.get("target/native/libplaceholder.so"), new File(lib, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		for (Class<? extends Service> bound : new Class[] { ServicePJSIP.class, NativeSyncService.class }) {
			Intent intent = new Intent(app, bound);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(bound).onBind(intent));
		}
		long serverWait = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				admin("state");
				break;
			} catch (IOException notUpYet) {
				if (System.currentTimeMillis() > serverWait) {
					throw notUpYet;
				}
				Thread.sleep(200);
			}
		}
		for (Object[] provider : DEVICE_PROVIDERS) {
			ProviderInfo info = new ProviderInfo();
			info.authority = (String) provider[1];
			Robolectric.buildContentProvider(((Class<?>) provider[0]).asSubclass(ContentProvider.class)).create(info);
		}
		return app;
	}

	/** Ends what the test left running, as the end of the app's process does; call it @After each test. */
	public static void end() {
		EasiioApp.getQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		EasiioApp.getQueue().stop();
		while (!sStack.isEmpty()) {
			ActivityController<? extends Activity> c = sStack.remove(sStack.size() - 1);
			c.get().finish();
			if (sStarted.remove(c)) {
				c.pause().stop();
			}
			c.destroy();
		}
		for (Service service : sServices.values()) {
			service.onDestroy();
		}
		sServices.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running instance of one of the app's services, created as the system creates it. */
	public static <T extends Service> T service(Class<T> cls) {
		if (!sServices.containsKey(cls)) {
			sServices.put(cls, Robolectric.buildService(cls).create().get());
		}
		return cls.cast(sServices.get(cls));
	}

	/** Starts the launcher activity of the manifest, as tapping the app's icon does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static Activity launch(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		int existing = -1;
		for (int i = 0; i < sStack.size(); i++) {
			if (sStack.get(i).get().getClass() == cls && !sStack.get(i).get().isFinishing()) {
				existing = i;
			}
		}
		if (existing >= 0 && reusesInstance(intent, existing == sStack.size() - 1)) {
			ActivityController<? extends Activity> kept = sStack.get(existing);
			while (sStack.size() > existing + 1) {
				ActivityController<? extends Activity> above = sStack.remove(sStack.size() - 1);
				above.get().finish();
				if (sStarted.remove(above)) {
					above.pause().stop();
				}
				above.destroy();
			}
			if (sStarted.contains(kept)) {
				kept.pause().newIntent(intent).resume();
			} else {
				kept.newIntent(intent).restart().resume();
				sStarted.add(kept);
			}
			settle();
			return top();
		}
		Activity top = top();
		if (top != null && sStarted.remove(controllerOf(top))) {
			controllerOf(top).pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		sStack.add(controller);
		if (top != null) {
			sCallers.put(controller, new Object[] { top, intent });
		}
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			sStarted.add(controller);
		}
		settle();
		return top();
	}

	private static boolean reusesInstance(Intent intent, boolean onTop) {
		ActivityInfo info;
		try {
			info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
				|| (singleTop && (onTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0));
	}

	/** The activity on top of the app's task, or null. */
	public static Activity top() {
		for (int i = sStack.size() - 1; i >= 0; i--) {
			if (!sStack.get(i).get().isFinishing()) {
				return sStack.get(i).get();
			}
		}
		return null;
	}

	/** Lets time pass until the condition holds; fails after the timeout. */
	public static void runUntil(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			run(50);
		}
	}

	/** Lets the given time pass on the main looper and in real time. */
	public static void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 25) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			settle();
			Thread.sleep(25);
		}
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent() != null) {
				try {
					service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(started, 0, ++sStartId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (started.getComponent() != null) {
				launch(started);
			} else {
				OUTSIDE.add(started);
			}
		}
		for (int i = sStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = sStack.get(i);
			if (c.get().isFinishing()) {
				sStack.remove(i);
				if (sStarted.remove(c)) {
					c.pause().stop();
				}
				c.destroy();
				deliverResult(c);
				Activity top = top();
				if (top != null && !sStarted.contains(controllerOf(top))) {
					controllerOf(top).restart().resume();
					sStarted.add(controllerOf(top));
				}
			}
		}
	}

	/** Hands a finished activity's result to the activity that started it for a result. */
	private static void deliverResult(ActivityController<? extends Activity> c) {
		Object[] caller = sCallers.remove(c);
		if (caller == null || ((Activity) caller[0]).isFinishing()) {
			return;
		}
		Object target;
		try {
			target = ReflectionHelpers.callInstanceMethod(
					Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation()),
					"getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, caller[1]));
		} catch (NullPointerException startedFromOutside) {
			return;
		}
		if ((Integer) ReflectionHelpers.getField(target, "requestCode") >= 0) {
			shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(c.get()).getResultCode(),
					shadowOf(c.get()).getResultIntent());
		}
	}

	private static ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> c : sStack) {
			if (c.get() == activity) {
				return c;
			}
		}
		throw new IllegalStateException("not hosted: " + activity);
	}

	/**
	 * Puts a contact into the phone's contacts as its owner does; items holding '@' are e-mail
	 * addresses, the others mobile numbers. Returns the contact's id.
	 */
	public static long phoneContact(String name, String... items) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", id);
		values.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		for (String item : items) {
			boolean mail = item.contains("@");
			values.put("mimetype", mail ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					: ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put("data1", item);
			values.put("data2", mail ? ContactsContract.CommonDataKinds.Email.TYPE_WORK
					: ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return id;
	}

	/** Adds a call to the phone's call log (type CallLog.Calls.INCOMING_TYPE etc.); returns its uri. */
	public static Uri callLog(String number, int type, long durationSeconds, long date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, durationSeconds);
		values.put(CallLog.Calls.DATE, date);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** Pulls a pull-to-refresh list down from its top (or up from its end) as a finger does. */
	public static void pull(View list, boolean fromTop) throws Exception {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 50, fromTop ? 10 + i * 150 : 760 - i * 150, 0));
		}
		run(50);
	}

	/** The user id (easiio id) the server stand-in gave the account of this phone. */
	public static String easiioId(String phone) throws Exception {
		return serverUser(phone).getString("id");
	}

	/** Another app (gallery, camera, ...) answers the latest outside intent the top activity started for a result. */
	public static void answer(int resultCode, Intent data) throws Exception {
		shadowOf(top()).receiveResult(OUTSIDE.get(OUTSIDE.size() - 1), resultCode, data);
		run(50);
	}

	/** Taps the first shown row (or grid cell) of the list whose texts contain this text, once it shows. */
	public static void clickRow(AbsListView list, String text) throws Exception {
		runUntil("a row with " + text, () -> texts(list).contains(text), 10000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				run(50);
				return;
			}
		}
	}

	/**
	 * A member (fromId) writes text into the group chat or conference through the SIP engine; once
	 * the app has fetched it, the person taps its conversation on the home screen. Returns the
	 * screen that opens.
	 */
	public static Activity openGroup(Activity home, String fromId, String uuid, String name, boolean groupChat,
			String text) throws Exception {
		MessageJSONBean message = new MessageJSONBean();
		message.msg_content = text;
		message.from_user_id = fromId;
		message.to_group_uuid = uuid;
		message.is_group_chat = groupChat;
		pjsua_appJNI.remoteMessage(fromId, "text/plain", MessageJSONUtils.createMessageJSON(1, message));
		runUntil("the group " + name, () -> ConferenceDAO.getConferenceByGroupUUID(home, uuid) != null, 10000);
		home.findViewById(R.id.home_bottom_button_whatsup).performClick();
		clickRow(((PullToRefreshListView) home.findViewById(R.id.whatsup_listview)).getRefreshableView(), name);
		return top();
	}

	/** The texts a person sees in this view and its shown children, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view.isShown() && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Opens the settings tab on the home screen, taps one of its rows and returns the screen on top. */
	public static Activity settingsRow(Activity home, int row) throws Exception {
		home.findViewById(R.id.home_bottom_button_settings).performClick();
		run(50);
		home.findViewById(row).performClick();
		run(50);
		return top();
	}

	/** A mobile number no account has yet. */
	public static String newPhone() {
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	/** Creates an account on the server stand-in through the app's own sign-up calls. */
	public static void signUp(String phone, String password) throws Exception {
		final int[] result = { -1 };
		SignUpAPI.signupGetVerifyCode(RuntimeEnvironment.getApplication(), phone, (ok, code, msg) -> result[0] = code);
		runUntil("the verify code", () -> result[0] != -1, 10000);
		result[0] = -1;
		SignUpAPI.signupRegister(RuntimeEnvironment.getApplication(), phone, verifyCode(phone), password,
				(ok, code, msg) -> result[0] = ok ? 0 : Math.max(code, 1));
		runUntil("the new account", () -> result[0] != -1, 10000);
		if (result[0] != 0) {
			throw new IllegalStateException("sign-up refused: " + result[0]);
		}
	}

	/** Taps the launcher icon, passes the first-run guide if it shows, and returns the login form. */
	public static Activity openLoginForm() throws Exception {
		Activity top = launch();
		if (top instanceof GuideScreenActivity) {
			ViewPager pages = (ViewPager) top.findViewById(R.id.guide_viewpager);
			pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
			run(50);
			for (int i = 0; i < pages.getChildCount(); i++) {
				View start = pages.getChildAt(i).findViewById(R.id.guide_page_start);
				if (start.getVisibility() == View.VISIBLE) {
					start.performClick();
				}
			}
			run(50);
		}
		return top();
	}

	/** Fills the login form's name and password and presses Login. */
	public static void submitLogin(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.edittext_user_name)).setText(name);
		((EditText) login.findViewById(R.id.edittext_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
	}

	/** Logs in through the login form as a person does and returns the home screen. */
	public static EasiioHomeFragmentPBXActivity logIn(String name, String password) throws Exception {
		submitLogin(openLoginForm(), name, password);
		runUntil("the home screen", () -> top() instanceof EasiioHomeFragmentPBXActivity, 20000);
		return (EasiioHomeFragmentPBXActivity) top();
	}

	/** A new account, logged in on the home screen with the SIP account registered. */
	public static EasiioHomeFragmentPBXActivity newUserAtHome(String phone, String password) throws Exception {
		signUp(phone, password);
		EasiioHomeFragmentPBXActivity home = logIn(phone, password);
		runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		runUntil("the app's binding to the SIP service", () -> SIProxy.getInstance().getService() != null, 5000);
		return home;
	}

	/**
	 * A new company on the server stand-in whose admin (phone) is logged in on the home screen with
	 * SIP registered; each colleague ("phone/First name") is a new account in the same company. It
	 * returns once the login screen's delayed update check has logged in a second time (that login
	 * clears the stored chats while the conversation list is empty).
	 */
	public static EasiioHomeFragmentPBXActivity newCompanyAtHome(String phone, String password, String... colleagues)
			throws Exception {
		newCompany(phone, password, colleagues);
		EasiioHomeFragmentPBXActivity home = logIn(phone, password);
		runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		runUntil("the company's users", () -> !CompanyDAO.isCompanyUserEmpty(home,
				EasiioProviderHelper.getCurrentUserId(home)), 20000);
		run(3000);
		return home;
	}

	/**
	 * A new company "Acme" on the server stand-in with phone as its admin; each colleague
	 * ("phone/First name") is a new account in it. Returns the company's id.
	 */
	public static int newCompany(String phone, String password, String... colleagues) throws Exception {
		signUp(phone, password);
		StringBuilder members = new StringBuilder();
		for (String colleague : colleagues) {
			String[] c = colleague.split("/", 2);
			signUp(c[0], password);
			admin("user?user=" + c[0] + "&firstname=" + (c.length > 1 ? c[1] : ""));
			members.append(members.length() > 0 ? "," : "").append(c[0]);
		}
		return new JSONObject(admin("org?user=" + phone + "&name=Acme&members=" + members)).getInt("org_id");
	}

	/** Types the digits on the home screen's dial pad, presses Call and returns the call screen once answered. */
	public static Activity callFromDialPad(Activity home, String number) throws Exception {
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
				R.id.eight, R.id.nine };
		for (char c : number.toCharArray()) {
			home.findViewById(keys[c - '0']).performClick();
		}
		home.findViewById(R.id.button_call).performClick();
		runUntil("the answered call", () -> top() instanceof VoipCallStatusActivity
				&& "confirmed".equals(pjsua_appJNI.callState(callId())), 10000);
		run(200);
		return top();
	}

	/** The engine's id of the app's current call, or -1. */
	public static int callId() {
		CallInfo call = service(ServicePJSIP.class).getCallMng().getCurrentCallInfo();
		return call == null ? -1 : call.getCallId();
	}

	/** The History_Type of each call history row the app stored for this number, newest first. */
	public static List<Integer> historyTypes(String number) {
		List<Integer> types = new ArrayList<>();
		try (Cursor c = HistoryDAO.querySingleHistoryByContact(RuntimeEnvironment.getApplication(), number)) {
			while (c.moveToNext()) {
				types.add(c.getInt(c.getColumnIndex("History_Type")));
			}
		}
		return types;
	}

	/** The sign-up or reset code the server stand-in sent to the phone, once it has sent one. */
	public static String verifyCode(String phone) throws Exception {
		runUntil("the verify code for " + phone, () -> admin("verify-code?phone=" + phone).contains("\"code\""), 10000);
		return new JSONObject(admin("verify-code?phone=" + phone)).getString("code");
	}

	/**
	 * The system's connectivity change: Wi-Fi connects and becomes the active network, or is lost
	 * and no network is left; then the broadcast with the changed network's state.
	 */
	public static void wifi(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? wifi : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
	}

	/** The alarm the app has set whose PendingIntent goes to this component, as the system holds it; or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** The system's alarm manager, which delivers an alarm's PendingIntent when it fires (fireAlarm). */
	public static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** The server stand-in's record of the account with this phone (id, org, presence, push, ...), or null. */
	public static JSONObject serverUser(String phone) throws Exception {
		JSONArray users = new JSONObject(admin("state")).getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (phone.equals(users.getJSONObject(i).getString("phone"))) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** A view of the popup menu shown last (a PopupWindow), to tap as a person does. */
	public static View popupItem(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** A caller rings this phone through the engine stand-in and hangs up before it is answered; returns the call id. */
	public static int missedCall(String from) throws Exception {
		int call = pjsua_appJNI.remoteIncomingCall(from, 0);
		runUntil("the incoming call screen", () -> top() instanceof VoipInCallActivity, 10000);
		pjsua_appJNI.remoteHangup(call);
		runUntil("the missed call", () -> !(top() instanceof VoipInCallActivity), 10000);
		return call;
	}

	/**
	 * A one-to-one message as another user's app sends it (SIP MESSAGE body or server inbox
	 * entry): msg_type, text (Base64) and the sender's id, plus extra name/value pairs.
	 */
	public static String messageJson(String from, int type, String text, String... extra) throws Exception {
		JSONObject m = new JSONObject().put("local_msg_id", String.valueOf(System.nanoTime()))
				.put("msg_type", String.valueOf(type)).put("fromuserid", from)
				.put("msg_content", android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP))
				.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
		for (int i = 0; i + 1 < extra.length; i += 2) {
			m.put(extra[i], extra[i + 1]);
		}
		return new JSONObject().put("message", m).toString();
	}

	/** Calls an admin path of the server stand-in and returns its reply. */
	public static String admin(String pathAndQuery) throws Exception {
		return admin(pathAndQuery, null);
	}

	/** Posts a file (an app package, an image) to an admin path of the server stand-in; returns its reply. */
	public static String admin(String pathAndQuery, byte[] file) throws Exception {
		return send("http://pbx.example/admin/" + pathAndQuery, "application/octet-stream", file);
	}

	/** Calls the server stand-in's API as another client of it does, with form fields as name, value pairs. */
	public static String api(String name, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return send("http://pbx.example/api/" + name, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
	}

	private static String send(String url, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			conn.getOutputStream().write(body);
		}
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
