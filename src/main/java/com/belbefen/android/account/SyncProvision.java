/*
 * Runs the two provision requests in sequence: codec sync first, then full provision sync inside
 * the first callback.
 */
package com.belbefen.android.account;

import android.content.Context;
import android.content.Intent;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.ProvisionAPI;

public class SyncProvision {

	private static final String TAG = "[EASIIO]SyncProvision" ;
	public static void startToSyncProvision(final Context context)
	{
		MarketLog.w(TAG, "startToSyncProvision");
		// The provision request starts only after the codec reply arrives, so the two never run at
		// once.
		ProvisionAPI.syncSipCodec(context,new IResponseListener(){

			@Override
			public void onResponseResult(boolean isSuccess, int code,
					String response) {
				// provision is synced whatever the codec sync result
				ProvisionAPI.syncProvision(context,new IResponseListener(){
					@Override
					public void onResponseResult(boolean isSuccess, int statusCode, String jsonMessage) {
						// Only success sends the ACTION_COMPLETE_GETPROVISION broadcast, so
						// receivers waiting on it get nothing when provision fails.
						if (isSuccess)
						{
							MarketLog.w(TAG, "startToSyncProvision success to send broadcast ACTION_COMPLETE_GETPROVISION");
							Intent intent = new Intent("com.belbefen.android.action.ACTION_COMPLETE_GETPROVISION");
							context.sendBroadcast(intent);
						}else
						{
							MarketLog.e(TAG, "startToSyncProvision syncProvision failed code = " + statusCode);
						}
					}
				});
			}
			
		});
	}
}
