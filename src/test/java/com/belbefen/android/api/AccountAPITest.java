/*
 * Calls the sign-up and login APIs directly, without any activity. Each asynchronous call goes
 * through await, which runs a Call whose start hands an AtomicReference to the listener, then
 * pumps the main looper until a value arrives. The test registers a random number with a code read
 * back from an admin endpoint and saves the single domain reported for it. It then expects one
 * successful login and one refusal for a wrong password.
 */
package com.belbefen.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belbefen.android.domain.DomainBean;
import com.belbefen.android.domain.DomainDAO;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-up and login against the server stand-in (stubs/server), which the JVM reaches through its
 * http.proxyHost setting: the app's own pbx.example addresses are used unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAPITest {

	private static final String ADMIN = "http://pbx.example/admin/";
	private static final String PASSWORD = "secret123";

	@BeforeClass
	public static void waitForServer() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				get(ADMIN + "state");
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@Test
	public void signUpThenLogInAndRefuseWrongPassword() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Yields eleven digits: 139 followed by a number from 10000000 to 99999999, since
		// nextInt(90000000) gives 0 to 89999999.
		String phone = "139" + (10000000 + new Random().nextInt(90000000));

		int[] verifyCode = await(new Call<int[]>() {
			@Override
			void start(final AtomicReference<int[]> result) {
				SignUpAPI.signupGetVerifyCode(context, phone, reply(result));
			}
		});
		// Index 1 of the reply array is the server's result code; index 0 holds the success flag.
		assertEquals(SignUpAPI.SIGNUP_GET_VERIFY_CODE_SUCCESS, verifyCode[1]);

		String code = new JSONObject(get(ADMIN + "verify-code?phone=" + phone)).getString("code");
		int[] register = await(new Call<int[]>() {
			@Override
			void start(AtomicReference<int[]> result) {
				SignUpAPI.signupRegister(context, phone, code, PASSWORD, reply(result));
			}
		});
		assertEquals(SignUpAPI.SIGN_UP_SUCCESS, register[1]);

		// as the login screen does: look up the account's domain, keep it, then log in there
		List<DomainBean> domains = await(new Call<List<DomainBean>>() {
			@Override
			void start(final AtomicReference<List<DomainBean>> result) {
				UserInfoAPI.syncDomains(context, phone, 2, new UserInfoAPI.OnSyncDomainsListener() {
					@Override
					public void onSyncDomains(List<DomainBean> list) {
						result.set(list);
					}
				});
			}
		});
		// Exactly one domain must come back, and only that first entry is saved before logging in.
		assertEquals(1, domains.size());
		DomainDAO.saveDomains(context, domains.get(0));

		assertEquals(UserInfoAPI.LOGIN_SUCCESS, login(context, phone, PASSWORD));
		// The same account with one extra character in the password must be refused as an invalid
		// account.
		assertEquals(UserInfoAPI.LOGIN_FAILED_INVALID_ACCOUNT, login(context, phone, PASSWORD + "x"));
	}

	/**
	 * Returns the result code that the login listener receives, waiting on the main looper through
	 * await.
	 */
	private static int login(final Context context, final String user, final String password) {
		return await(new Call<Integer>() {
			@Override
			void start(final AtomicReference<Integer> result) {
				UserInfoAPI.newLogin(context, user, password, new UserInfoAPI.OnLoginCompleteListener() {
					@Override
					public void onLoginComplete(int resultCode) {
						result.set(resultCode);
					}
				});
			}
		});
	}

	/**
	 * Packs a response into a two-element array, with 1 or 0 for success followed by the code; the
	 * message text is dropped.
	 */
	private static IResponseListener reply(final AtomicReference<int[]> result) {
		return new IResponseListener() {
			@Override
			public void onResponseResult(boolean success, int code, String msg) {
				result.set(new int[] {success ? 1 : 0, code});
			}
		};
	}

	/**
	 * One asynchronous step whose start must eventually set the reference; await treats null as no
	 * reply yet, so a listener that sets null runs into the timeout.
	 */
	private abstract static class Call<T> {
		abstract void start(AtomicReference<T> result);
	}

	/** Starts the call and runs the main looper, where Volley delivers, until the listener reports. */
	private static <T> T await(Call<T> call) {
		AtomicReference<T> result = new AtomicReference<T>();
		call.start(result);
		long end = System.currentTimeMillis() + 20000;
		// Each pass idles the main looper and then sleeps 20 ms of real time so network threads
		// can post their responses; the loop stops after 20 s at most.
		while (result.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the reply or the deadline.
				Thread.currentThread().interrupt();
			}
		}
		assertNotNull("no reply from the server", result.get());
		return result.get();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		}
	}
}
