package com.belbefen.android.voip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.provider.UriHelper;

public class VoIPSettingsDAO {

	public static final String TAG = "[EASIIO]VoIPSettingsDAO";
	
	/**
	 * Init VoIP settings for the current user if none exist yet.
	 * */
	public static void initVoIPSettings(Context ctx){
		MarketLog.d(TAG, "initVoIPSettings...");
		long userId = EasiioProviderHelper.getCurrentUserId(ctx);
		
		try {
			Uri contentUri = UriHelper.getUri("voip_calls_setting_tab");
			
			// Queries the per-user URI built from the table path and userId, but inserts go to the
			// plain table URI with UserId in the values.
			Uri tab_voip_calls_setting = UriHelper.getUri(contentUri.getPath(), userId);
			
			Cursor c = ctx.getContentResolver().query(tab_voip_calls_setting, new String[]{"UserId"}, null, null, null);
			
			// Defaults are written only when the query gives no cursor or no row, so an existing
			// row is never overwritten.
			if(c == null || !c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("UserId", userId);
				// State 2 passes both isOpenVoIP (>= 1) and isOpen3G_4G_or_Wifi (>= 2).
				values.put("VoIP_Calls_State", 2);
				values.put("Use_Native_Call", 1);
				values.put("Opus_In_Wifi", 1);
				values.put("Opus_In_3G_4G", 0);
				values.put("Audio_Mode", 0);
				values.put("Prefer_Opus", 0);
				values.put("Video_Resolution", VoipUtils.VideoResolution.VGA.getFlag());
				values.put("Video_Fps", VoipUtils.VideoFPS.FPS_15.getFlag());
				ctx.getContentResolver().insert(contentUri, values);
			}
			// The cursor is closed whether or not defaults were inserted.
			if (c != null) {
				c.close();
			}
		}catch(Exception e) {
			MarketLog.e(TAG, "initVoIPSettings failed: "+e.toString());
		}
	}
	
	/**
	 * Check if VoIP_Calls_State is open.
	 * */
	public static boolean isOpenVoIP(Context ctx) {
		// States are ordered levels: 1 or more opens VoIP, and 0 or below means closed.
		int state = EasiioProviderHelper.getVoIPCallsSetting(ctx);		
		return state >= 1;	
	}
	
	/**
	 * Check if VoIP calls are allowed over 3G/4G or Wifi.
	 * */
	public static boolean isOpen3G_4G_or_Wifi(Context ctx) {
		int state = EasiioProviderHelper.getVoIPCallsSetting(ctx);		
		return state >= 2;		
	}
	
	/**
	 * Native call is always off.
	 * */
	public static boolean isOpenNativeCall(Context ctx) {
		return false;
	}
	
	/**
	 * Check if OPUS in Wifi is open.
	 * */
	public static boolean isOpenOPUSWifi(Context ctx) {
		int state = EasiioProviderHelper.getOpusInWifiState(ctx);
		
		// Only a stored 1 counts as open; any other value reads as closed.
		return state == 1;	
	}
	
	/**
	 * Check if OPUS in 3G/4G is open.
	 * */
	public static boolean isOpenOPUS3G4G(Context ctx) {
		int state = EasiioProviderHelper.getOpusIn3G4GState(ctx);
		
		return state == 1;	
	}
	
	public static void updateOpusInWifi(Context ctx, boolean isOpen) {
		EasiioProviderHelper.updateOpusInWifi(ctx, isOpen);
	}
	
	public static void updateOpusIn3G4G(Context ctx, boolean isOpen) {
		EasiioProviderHelper.updateOpusIn3G4G(ctx, isOpen);
	}

	/**
	 * Get audio mode.
	 * */
	public static int getAudioMode(Context ctx) {
		return EasiioProviderHelper.getAudioMode(ctx);
	}
	/**
	 * Update audio mode.
	 * */
	public static void updateAudioMode(Context ctx, int mode) {
		EasiioProviderHelper.updateAudioMode(ctx, mode);
	}
	
	/**
	 * Is prefer OPUS or not.
	 * */
	public static boolean isPreferOpus(Context ctx) {
		return EasiioProviderHelper.getPreferOpus(ctx)==1;
	}
	/**
	 * update Preference Opus State.
	 * */
	public static void updatePreferOpus(Context ctx, boolean isOpen) {
		EasiioProviderHelper.updatePreferOpus(ctx, isOpen?1:0);
	}

	/**
	 * Get Video Resolution.
	 * */
	public static VoipUtils.VideoResolution getVideoResolution(Context ctx) {
		int flag = EasiioProviderHelper.getVideoResolutionFlag(ctx);
		return VoipUtils.VideoResolution.get(flag);
	}
	/**
	 * Get Video FPS.
	 * */
	public static int getVideoFPS(Context ctx) {
		int flag = EasiioProviderHelper.getVideoFPSFlag(ctx);
		// Returns the rate from VideoFPS.getFPS(), not the stored flag.
		return VoipUtils.VideoFPS.get(flag).getFPS();
	}
	/**
	 * Update Video Resolution. Using value defined in VideoResolution
	 * */
	public static void updateVideoResolution(Context ctx, int resolutionFlag) {
		EasiioProviderHelper.updateVideoResolution(ctx, resolutionFlag);
	}
	/**
	 * update Video FPS. Using value defined in VideoFPS
	 * */
	public static void updateVideoFPS(Context ctx, int fpsFlag) {
		EasiioProviderHelper.updateVideoFPS(ctx, fpsFlag);
	}
}
