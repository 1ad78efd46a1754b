/*
 * Loads voicemail caller avatars into ImageViews in the background and caches them in memory.
 * displayItem shows a cached bitmap at once, or shows the default photo and queues a PhotosLoader
 * on a five-thread pool shared by all instances. The loader fetches a company head image or a
 * contact photo, rounds it, caches it and posts a VoiceMailDisplayRunnable to the view's Activity.
 * mImageViews records the last name bound to each view, and both runnables check it so a recycled
 * view never receives another item's image.
 */
package com.belbefen.android.voicemail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.MemoryCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceMailItemLoader {
	public static final String TAG = "[EASIIO]VoiceMailItemLoader";
	
	private static final int DEFAULT_HEAD_IMAGE_RES_ID = R.drawable.icon_contact_list_default_photo;
	
	private MemoryCache mMemoryCache;
	/**
	 * Holds the last requested image name per view; weak keys let discarded views be collected,
	 * and the synchronized wrapper allows access from pool and UI threads.
	 */
	private Map<ImageView, String> mImageViews;
	private Context mContext;
	private long mUserId;
	private ExecutorService mExecutorService;
	private static final ExecutorService sSharedExecutorService = Executors.newFixedThreadPool(5);

	public VoiceMailItemLoader(Context context) {
		mMemoryCache = new MemoryCache();
		mImageViews = Collections
				.synchronizedMap(new WeakHashMap<ImageView, String>());
		mContext = context;
		mUserId = EasiioProviderHelper.getCurrentUserId(context);
		// All instances share the static pool, so at most five loads run at once across every
		// loader.
		mExecutorService = sSharedExecutorService;
	}

	public void displayItem(String imageName, boolean isCompany, ImageView imageView) {
		if(TextUtils.isEmpty(imageName)){
			// Dropping the entry makes any pending load for this view count as reused, so it skips
			// display.
			mImageViews.remove(imageView);
			imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
		} else {
			mImageViews.put(imageView, imageName);
			Bitmap bitmap = mMemoryCache.get(imageName);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else {
				queueItem(imageName, isCompany, imageView);
				// The default photo shows until the background load replaces it.
				imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			}
		}
		
	}

	private void queueItem(String imageName, boolean isCompany, ImageView imageView) {
		VoiceMailItemToLoad itemToLoad = new VoiceMailItemToLoad(imageName, isCompany, imageView);
		mExecutorService.submit(new PhotosLoader(itemToLoad));
	}

	private boolean imageViewReused(VoiceMailItemToLoad itemToLoad) {
		String tag = mImageViews.get(itemToLoad.m_ImageView);
		// Example: a view bound to "42" is rebound to "57" before the load finishes; the tag is
		// now "57", so the "42" result is cached but not shown.
		if (tag == null || !tag.equals(String.valueOf(itemToLoad.m_ImageName)))
			return true;
		return false;
	}
	
	public Bitmap getBitmapFromCache(String imageName){
		return mMemoryCache.get(imageName);
	}
	
	public void clearCache(List<String> keyList){
		mMemoryCache.clear(keyList);
	}
	
	private class PhotosLoader implements Runnable {
		VoiceMailItemToLoad m_ItemToLoad;

		PhotosLoader(VoiceMailItemToLoad itemToLoad) {
			m_ItemToLoad = itemToLoad;
		}

		@Override
		public void run() {
			if (TextUtils.isEmpty(m_ItemToLoad.m_ImageName)) {
				m_ItemToLoad.m_ImageView
						.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
				return;
			}
			Bitmap bmpResult = null;
			if(m_ItemToLoad.m_IsCompany){
				bmpResult = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, m_ItemToLoad.m_ImageName);
				if(bmpResult != null){
					bmpResult = BitmapUtils.getRoundedCornerBitmap(bmpResult, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			} else {
				try{
					// Non-company names hold a numeric contact photo id; a non-numeric name leaves
					// the bitmap null, so the default image is shown.
					long photoId = Long.parseLong(m_ItemToLoad.m_ImageName);
					bmpResult = ContactsUtils.getContactPhoto(mContext, photoId, null);
				}
				catch(Exception e){
					// no usable photo id; the default image is shown instead
				}
				if(bmpResult != null){
					bmpResult = BitmapUtils.getRoundedCornerBitmap(bmpResult, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			}
			
			// Cached before the reuse check, so a later request for the same name hits the cache
			// even if this view has moved on.
			mMemoryCache.put(m_ItemToLoad.m_ImageName, bmpResult);
			if (imageViewReused(m_ItemToLoad))
				return;
			VoiceMailDisplayRunnable bd = new VoiceMailDisplayRunnable(
					bmpResult, m_ItemToLoad);
			// The view's context must be an Activity; the bitmap is applied on its UI thread.
			Activity a = (Activity) m_ItemToLoad.m_ImageView.getContext();
			a.runOnUiThread(bd);
		}
	}

	private class VoiceMailDisplayRunnable implements Runnable {
		Bitmap m_Bitmap;
		VoiceMailItemToLoad m_ItemToLoad;

		public VoiceMailDisplayRunnable(Bitmap b, VoiceMailItemToLoad itemToLoad) {
			m_Bitmap = b;
			m_ItemToLoad = itemToLoad;
		}

		public void run() {
			// Checked again because the view may be rebound between posting and running.
			if (imageViewReused(m_ItemToLoad))
				return;
			if (m_Bitmap != null)
				m_ItemToLoad.m_ImageView.setImageBitmap(m_Bitmap);
			else
				m_ItemToLoad.m_ImageView
						.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
		}
	}

	private class VoiceMailItemToLoad {
		public String m_ImageName;
		public boolean m_IsCompany;
		public ImageView m_ImageView;

		public VoiceMailItemToLoad(String imageName, boolean isCompany, ImageView i) {
			m_ImageName = imageName;
			m_IsCompany = isCompany;
			m_ImageView = i;
		}
	}
	
}
