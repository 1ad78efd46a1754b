/*
 * Checks that a splash image assigned to the user on the server is downloaded during a logged-in
 * session and shown at the next launch. An image is uploaded through the admin call and its URL is
 * set on the user. The file is then expected under the splash path, named by the Base64 of that
 * URL plus .png. After home is finished and the app relaunched, the login screen must show the
 * image and then log in automatically.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends HostedTest {

	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

	private final String mPhone = AppHost.newPhone();

	@Before
	public void setUp() throws Exception {
		// the legacy graphics shadow writes no JPEG from an image with alpha; its decoder then reads the saved file as one
		ShadowBitmapFactory.setAllowInvalidImageData(true);
	}

	@Test
	public void splashDownloadedAtHomeShowsAtTheNextAutomaticLogin() throws Exception {
		AppHost.signUp(mPhone, "Splash123");
		String url = "http://pbx.example/web" + new JSONObject(AppHost.admin("document?kind=user&name=splash.png",
				Base64.decode(PNG, Base64.DEFAULT))).getString("filename");
		AppHost.admin("user?user=" + mPhone + "&splash_screen_bg=" + url);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mPhone, "Splash123");
		// NO_WRAP keeps the encoded URL on one line, so the expected name has no line breaks and
		// must match the app's own naming.
		File splash = new File(FileUtils.getEasiioSplashScreenPath()
				+ Base64.encodeToString(url.getBytes(), Base64.NO_WRAP) + ".png");
		// Idling 30 s of virtual main-looper time lets delayed work run before the real-time wait
		// of up to 10 s for the file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHost.runUntil("the splash image saved", splash::exists, 10000);

		home.finish();
		AppHost.run(100);
		Activity login = AppHost.launch();
		assertTrue(login instanceof LoginScreenActivity);
		ImageView image = (ImageView) login.findViewById(R.id.splash_screen_image_view);
		// The real-time sleep gives background loading a chance to finish before 1.5 s of looper
		// time delivers the result to the view.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		AppHost.runUntil("the automatic login", () -> AppHost.top() instanceof EasiioHomeFragmentPBXActivity, 20000);
	}
}
