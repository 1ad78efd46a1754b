/*
 * Whenever this receiver gets a broadcast, it reads the current network state and stores it on the
 * application object; the application context must be an EasiioApp for the cast to succeed.
 */
package com.belbefen.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbefen.android.EasiioApp;

public class NetworkStateObserver extends BroadcastReceiver {
	private static final String TAG = "[EASIIO] NetworkStateObserver";

	@Override
	public void onReceive(Context context, Intent intent) {
		

		EasiioApp app = (EasiioApp) context.getApplicationContext();
		
		NetworkUtils.NetworkState state= NetworkUtils.getNetworkState(context);
		
		app.setNetworkState(state);
		
	}
	

}
