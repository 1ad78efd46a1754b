/*
 * On each broadcast it receives, starts native contact sync first and then starts a login, both
 * with the receiver's context.
 */
package com.belbefen.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbefen.android.account.LoginTask;
import com.belbefen.android.contacts.NativeSyncService;

public class OnBootReceiver extends BroadcastReceiver{
	
	private static final String TAG = "[EASIIO]OnBootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		//Set native contact service start when phone boot completed
		NativeSyncService.startNativeContactsSync(context);
		
		LoginTask.login(context);
		
	}
}
