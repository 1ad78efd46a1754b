package com.belbefen.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test through the installed app: AppHost installs it before each test and ends it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

	/** The installed application. */
	protected Application mApp;

	@Before
	public void installApp() throws Exception {
		mApp = AppHost.install();
	}

	@After
	public void endApp() {
		AppHost.end();
	}
}
