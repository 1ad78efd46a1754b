/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package com.belbefen.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StorageStateReceiver extends BroadcastReceiver {

    public StorageStateReceiver () {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
