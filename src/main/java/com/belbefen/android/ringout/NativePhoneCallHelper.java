/*
 * Starts an activity for a given call intent. It asks the package manager for matching activities:
 * when exactly one matches, the intent is aimed at it explicitly. Otherwise only activities from
 * the com.android.contacts package are started. A null context or intent is logged and ignored.
 */
package com.belbefen.android.ringout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class NativePhoneCallHelper {
	private static final String TAG="[EASIIO]NativePhoneCallHelper";
	public static void   useNativePhoneAppToCall(Context context,Intent nativeCallIntent){
		if(context == null ){
			Log.e(TAG, "try to make a native call ,but context is null");
			return ;
		}
		if(nativeCallIntent == null){
			Log.e(TAG, "try to make a native call ,but intent is null");
			return ;
		}
			

		List<ResolveInfo>  availableSoft  = context.getPackageManager().queryIntentActivities(nativeCallIntent, PackageManager.MATCH_DEFAULT_ONLY);
		Log.e(TAG,"availableSoft  list size="+availableSoft.size());
		if(availableSoft.size()==1){
			Log.e(TAG,"availableSoft ="+ availableSoft.get(0).activityInfo.packageName);
			nativeCallIntent.setComponent(new ComponentName(availableSoft.get(0).activityInfo.packageName, availableSoft.get(0).activityInfo.name));
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
			nativeCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(nativeCallIntent);
		}else{
			// With zero matches, or several and none from com.android.contacts, nothing starts and
			// the caller is not told. The loop does not stop at a match, so each matching activity
			// from that package is started.
			for(ResolveInfo software:availableSoft){
				Log.e(TAG,"package="+ software.activityInfo.packageName);
				// The package name is trimmed and compared ignoring case.
				if("com.android.contacts".equalsIgnoreCase(software.activityInfo.packageName.trim())){
					nativeCallIntent.setComponent(new ComponentName(software.activityInfo.packageName, software.activityInfo.name));
					nativeCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(nativeCallIntent);
					
					Log.e(TAG,"startActivity !!!!==============package="+ software.activityInfo.packageName);
					Log.e(TAG, nativeCallIntent.toString());
				}
			}
		}
	}

}
