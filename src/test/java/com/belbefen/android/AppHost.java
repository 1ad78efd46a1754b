package com.belbefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.belbefen.android.api.SignUpAPI;
import com.belbefen.android.contacts.NativeSyncService;
import com.lanvazo.android.sip.service.ServicePJSIP;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import org.json.JSONObject;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
	private static int sStartId;

	private AppHost() {
	}

	/**
	 * Installs the app as a phone would and makes its bound services bindable; returns the
	 * application.
	 */
	public static Application install() throws Exception {
		sStack.clear();
		sStarted.clear();
		sServices.clear();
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
				Activity top = top();
				if (top != null && !sStarted.contains(controllerOf(top))) {
					controllerOf(top).restart().resume();
					sStarted.add(controllerOf(top));
				}
			}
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

	/** Logs in through the login form as a person does and returns the home screen. */
	public static EasiioHomeFragmentPBXActivity logIn(String name, String password) throws Exception {
		Activity login = openLoginForm();
		((EditText) login.findViewById(R.id.edittext_user_name)).setText(name);
		((EditText) login.findViewById(R.id.edittext_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		runUntil("the home screen", () -> top() instanceof EasiioHomeFragmentPBXActivity, 20000);
		return (EasiioHomeFragmentPBXActivity) top();
	}

	/** A new account, logged in on the home screen with the SIP account registered. */
	public static EasiioHomeFragmentPBXActivity newUserAtHome(String phone, String password) throws Exception {
		signUp(phone, password);
		EasiioHomeFragmentPBXActivity home = logIn(phone, password);
		runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
		return home;
	}

	/** The sign-up or reset code the server stand-in sent to the phone, once it has sent one. */
	public static String verifyCode(String phone) throws Exception {
		runUntil("the verify code for " + phone, () -> admin("verify-code?phone=" + phone).contains("\"code\""), 10000);
		return new JSONObject(admin("verify-code?phone=" + phone)).getString("code");
	}

	/** Calls an admin path of the server stand-in and returns its reply. */
	public static String admin(String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://pbx.example/admin/" + pathAndQuery).openConnection();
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
