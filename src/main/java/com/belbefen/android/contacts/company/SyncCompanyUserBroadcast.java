/*
 * Starts a user-info sync each time this receiver gets a broadcast, by calling
 * UserInfoAPI.syncUserInfo with the receiving context.
 */
package com.belbefen.android.contacts.company;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbefen.android.api.UserInfoAPI;

public class SyncCompanyUserBroadcast extends BroadcastReceiver{
    public static final String TAG = "[EASIIO]SyncCompanyUserBroadcast";
    
    private static int  num = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(num >= Integer.MAX_VALUE) {
            num= 0;
        }
        UserInfoAPI.syncUserInfo(context);
    }

}
