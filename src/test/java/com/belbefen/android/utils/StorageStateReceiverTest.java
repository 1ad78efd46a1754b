/*
 * Checks the manifest registration for the media mounted, unmounted and removed actions. For each
 * one, the package manager must resolve exactly one receiver, and it must be StorageStateReceiver.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageStateReceiverTest {

	@Test
	public void theSystemsMediaBroadcastsReachTheReceiver() {
		Context app = RuntimeEnvironment.getApplication();
		for (String action : new String[] { Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED,
				Intent.ACTION_MEDIA_REMOVED }) {
			// The intent carries a file URI and is limited to this package, so only this app's
			// receivers are counted.
			Intent intent = new Intent(action, Uri.parse("file:///storage/sdcard1")).setPackage(app.getPackageName());
			List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
			// The action is the assertion message, so a failure names the broadcast that did not
			// resolve.
			assertEquals(action, 1, receivers.size());
			assertEquals(StorageStateReceiver.class.getName(), receivers.get(0).activityInfo.name);
		}
	}
}
