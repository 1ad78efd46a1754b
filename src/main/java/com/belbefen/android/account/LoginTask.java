/*
 * Logs in again with the name and password stored by UserInfoDAO, and starts provision sync once
 * the login succeeds. If no user info is stored, nothing is sent.
 */
package com.belbefen.android.account;

import android.content.Context;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.UserInfoAPI;

public class LoginTask {

	private static final String TAG = "[EASIIO]LoginTask";

	public static void login(final Context context) {

		MarketLog.w(TAG, "login...");

		UserInfo userInfo = UserInfoDAO.getUserInfo(context);
		if (userInfo != null) {
			UserInfoAPI.newLogin(context, userInfo.user_name,
					userInfo.user_password,
					new UserInfoAPI.OnLoginCompleteListener() {

						@Override
						public void onLoginComplete(int status) {
							// Status 0 is the only status treated as success; any other status
							// skips the sync.
							if (status == 0) {
								SyncProvision.startToSyncProvision(context);
							}
						}
					});
		}
	}
}
