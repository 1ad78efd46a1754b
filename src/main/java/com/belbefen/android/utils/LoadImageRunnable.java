/*
 * Fetches a company user's head image on a background thread and posts it to the given Handler,
 * with Message.what set to the caller's id constant so one handler can tell its requests apart.
 * The context and current user id are read when run executes, not at construction.
 */
package com.belbefen.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belbefen.android.EasiioApp;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

public class LoadImageRunnable implements Runnable {
	private static final String TAG = "[EASIIO]LoadImageRunnable";

	/**
	 * These values travel as Message.what, not as real thread ids.
	 */
	public static final int LOAD_MY_HEAD_IMAGE_THREAD_ID = 1001;
	
	public static final int LOAD_HISTORY_INFO_HEAD_IMAGE_THREAD_ID = 1002;
	
	public static final int LOAD_CONTACT_INFO_HEAD_IMAGE_THREAD_ID = 1003;
	
	public static final int LOAD_VOIP_INCALL_HEAD_IMAGE_THREAD_ID = 1004;
	
	public static final int LOAD_VOIP_CALL_HEAD_IMAGE_THREAD_ID = 1005;
	
	private Handler mHandler;
	
	private int mThreadId;
	
	private String sUrl;

	public LoadImageRunnable(Handler handler,int thread_id,String contact_avater){
		this.mHandler = handler;
		this.mThreadId = thread_id;
		this.sUrl = contact_avater;
	}
	
	public void run() {
		
		Context mContext = EasiioApp.getContextEasiio();
		long mUserId = EasiioProviderHelper.getCurrentUserId(mContext);
		
		Message msg = new Message();
		msg.what = mThreadId;
		msg.obj = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, sUrl);
		mHandler.sendMessage(msg);
	}

	
}
