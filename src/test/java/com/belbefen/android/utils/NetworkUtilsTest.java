/*
 * Sets the shadow ConnectivityManager's active network in turn to none, to connected Wi-Fi, to
 * connected LTE mobile and to disconnected mobile. getNetworkState must map these to NONE, WIFI,
 * MOBILE and NONE. The availability check must be true only in the two connected cases. It uses no
 * server or hosted app, only the application context.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

	@Test
	public void availabilityFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager connectivity = Shadows.shadowOf(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

		// A null active network stands for no connection at all and must give NONE.
		connectivity.setActiveNetworkInfo(null);
		assertEquals(NetworkUtils.NetworkState.NONE, NetworkUtils.getNetworkState(context));
		assertFalse(NetworkUtils.isEasiioAvailable(context));

		// Wi-Fi has no mobile subtype, so 0 is passed; the connected flags make it available.
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetworkUtils.NetworkState.WIFI, NetworkUtils.getNetworkState(context));
		assertTrue(NetworkUtils.isEasiioAvailable(context));

		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetworkUtils.NetworkState.MOBILE, NetworkUtils.getNetworkState(context));
		assertTrue(NetworkUtils.isEasiioAvailable(context));

		// Same type and subtype as the mobile case but disconnected. The result must come from the
		// connection state, not from the network type.
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(NetworkUtils.NetworkState.NONE, NetworkUtils.getNetworkState(context));
		assertFalse(NetworkUtils.isEasiioAvailable(context));
	}
}
