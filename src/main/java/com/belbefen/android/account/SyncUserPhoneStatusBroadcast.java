/*
 * Broadcast receiver that asks the server to sync company user status. It skips the sync when the
 * network check fails, when the user agent is logged out, when the sync is disabled, or when the
 * user belongs to a free org.
 */
package com.belbefen.android.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.NetworkUtils;

public class SyncUserPhoneStatusBroadcast extends BroadcastReceiver {
	public static final String TAG = "[EASIIO]SynUserPhoneStatusBroadcast";
	/**
	 * Static call counter that wraps: the 120th call leaves it at 120, and the next call resets it
	 * to 0 and then makes it 1.
	 */
	private static int num = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (num >= 120) {
			num = 0;
		}
		// The counter is bumped before the checks, so calls that return early are counted too.
		num++;
		if (!NetworkUtils.isEasiioAvailable(context)){
			MarketLog.e(TAG, "Network unavailable.");
			return;
		}
		// 0: user agent logged out
		if(EasiioProviderHelper.getCurrentUserAgentStatus(context) == 0){
			MarketLog.w(TAG, "User has log out.");
			return;
		}
		if (CompanyUserStatus.isEnableSyncCompanyUserStatus()) {
			boolean is_free_org = EasiioProviderHelper
					.isFreeOrgMember(context);
			// Free org members never trigger the server status sync.
			if (is_free_org) {
				return;
			} else {
				CompanyAPI.syncCompanyUserStatus(context);
			}
		}
	}

}
