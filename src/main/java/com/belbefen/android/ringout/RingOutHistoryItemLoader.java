/*
 * Loads avatar bitmaps for ring-out history rows off the UI thread and shows them in ImageViews.
 * displayItem picks a key for each row (bean.image when non-empty, otherwise photoId as a string)
 * and records it against the view in mImageViews. On a MemoryCache hit it shows the bitmap; on a
 * miss it shows the default photo and submits a PhotosLoader to a shared pool. The loader resolves
 * a bitmap from a download, a friend lookup or a contact photo, rounds it, caches it and posts
 * HistoryDisplayRunnable to the view's Activity. Both steps call imageViewReused so that a view
 * rebound to another key in the meantime keeps its newer content.
 */
package com.belbefen.android.ringout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.MemoryCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RingOutHistoryItemLoader {
	public static final String TAG = "[EASIIO]" + RingOutHistoryItemLoader.class.getSimpleName();
	private static final int DEFAULT_HEAD_IMAGE_RES_ID = R.drawable.icon_contact_list_default_photo;
	private Context mContext;
	/**
	 * One pool shared by every loader instance in the process, so no more than five loads run at
	 * once across all of them.
	 */
	private static final ExecutorService sSharedExecutorService = Executors.newFixedThreadPool(5);
	private ExecutorService mExecutorService;
	private MemoryCache mMemoryCache = new MemoryCache();
	/**
	 * Maps each view to the key it was last bound to. It is written on the calling thread and read
	 * from pool threads, hence the synchronized wrapper; weak keys let recycled views be
	 * collected.
	 */
	private Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private long mUserId;
	
	public RingOutHistoryItemLoader(Context context) {
		mContext = context;
		// Read once here and used for every download and friend lookup this loader makes.
		mUserId = EasiioProviderHelper.getCurrentUserId(mContext);
		mExecutorService = sSharedExecutorService;
	}
	
	/**
	 * Example: bean.image "abc" gives key "abc"; bean.image empty with photoId 42 gives key "42";
	 * image empty with photoId 0 unbinds the view and shows the default photo.
	 */
	public void displayItem(RingOutHistoryBean bean, ImageView imageView) {
		if(bean == null) {
			imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			return;
		}
		
		if(imageView != null) {
			Bitmap bmp = null;
			if(!TextUtils.isEmpty(bean.image)) {
				// Binding happens before the cache lookup, so any load still pending for the
				// view's earlier key is discarded when it finishes.
				mImageViews.put(imageView, bean.image);
				bmp = mMemoryCache.get(bean.image);
				if(bmp != null) {
					imageView.setImageBitmap(bmp);
				}else {
					queueItem(bean, imageView);
					imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
				}
			}else if(bean.photoId > 0) {
				mImageViews.put(imageView, String.valueOf(bean.photoId));
				bmp = mMemoryCache.get(String.valueOf(bean.photoId));
				if(bmp != null) {
					imageView.setImageBitmap(bmp);
				}else {
					queueItem(bean, imageView);
					imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
				}
			}else {
				// Removing the binding makes imageViewReused return true for any in-flight load
				// aimed at this view.
				mImageViews.remove(imageView);
				imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			}
		}
	}
	
	private void queueItem(RingOutHistoryBean bean, ImageView imageView) {
		RingOutHistoryItemToLoad itemToLoad = new RingOutHistoryItemToLoad(bean, imageView);
		// Nothing removes duplicates: each cache miss submits its own task, even for a key already
		// being loaded.
		mExecutorService.submit(new PhotosLoader(itemToLoad));
	}
	
	/**
	 * Returns true when the bean has no image and no positive photoId, so there is nothing
	 * to show, or when the view has since been bound to a different key.
	 */
	private boolean imageViewReused(RingOutHistoryItemToLoad itemToLoad){
        if(TextUtils.isEmpty(itemToLoad.m_HistoryBean.image) && 
        itemToLoad.m_HistoryBean.photoId <= 0)
        	return true;
        // Rebuilds the key exactly as displayItem chose it, with image taking precedence over
        // photoId.
        String key = TextUtils.isEmpty(itemToLoad.m_HistoryBean.image)
        		? String.valueOf(itemToLoad.m_HistoryBean.photoId) : itemToLoad.m_HistoryBean.image;
        String tag = mImageViews.get(itemToLoad.m_ImageView);
        if(tag == null || !tag.equals(key))
        	return true;
        else
        	return false;
    }
	
	private class RingOutHistoryItemToLoad {
		public RingOutHistoryBean m_HistoryBean;
		public ImageView m_ImageView;
		public RingOutHistoryItemToLoad(RingOutHistoryBean bean, ImageView imageView) {
			m_HistoryBean = bean;
			m_ImageView = imageView;
		}
	}
	
	private class PhotosLoader implements Runnable {		
		RingOutHistoryItemToLoad m_ItemToLoad;
					
        PhotosLoader (RingOutHistoryItemToLoad itemToLoad) { 
        	m_ItemToLoad = itemToLoad;
        }
        
        @Override
        public void run() {
        	Bitmap bmp = null;
        	if(m_ItemToLoad.m_HistoryBean == null) {
        		m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
        		return;
        	}
        	
        	if(m_ItemToLoad.m_HistoryBean.isVoipCall) {
        		// For VoIP calls bean.image is passed as the download reference.
        		bmp = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, 
						m_ItemToLoad.m_HistoryBean.image);
        		if(bmp != null) {
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			}else {
				// Otherwise the number is looked up as a friend, and the friend's head_image is
				// downloaded instead.
				EasiioFriendBean bean =  
						EasiioFriendsDAO.getEasiioFriendsByEasiioId(mContext,
								mUserId, m_ItemToLoad.m_HistoryBean.number); 
				
				if(bean != null) {
					bmp = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, bean.head_image);
					if(bmp != null) {
						bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
					}
				}else {
					// With no friend match, bean.image is parsed as a long contact id; a parse
					// failure leaves bmp null.
					if(!TextUtils.isEmpty(m_ItemToLoad.m_HistoryBean.image)) {
						try {
							bmp = ContactsUtils.getContactPhoto(mContext, Long.parseLong(m_ItemToLoad.m_HistoryBean.image), null);
						} catch (Exception e) {}
						if(bmp != null) {
							bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
						}
					}
				}
        	}
			
			// photoId is only a fallback when the earlier sources gave nothing. The cache key then
			// becomes the photoId string; in every other case it is bean.image.
			if(bmp == null && m_ItemToLoad.m_HistoryBean.photoId > 0){
				bmp = ContactsUtils.getContactPhoto(mContext, m_ItemToLoad.m_HistoryBean.photoId, null);
				if(bmp != null) {
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				mMemoryCache.put(String.valueOf(m_ItemToLoad.m_HistoryBean.photoId), bmp);
			}else
				mMemoryCache.put(m_ItemToLoad.m_HistoryBean.image, bmp);
			
            // Checked here to avoid posting for a view that is already stale, and checked again on
            // the UI thread because the view can be rebound before the post runs.
            if(imageViewReused(m_ItemToLoad)){
            	return;
            }
            
            HistoryDisplayRunnable bd = new HistoryDisplayRunnable(bmp, m_ItemToLoad);
            // The view's context must be an Activity, or this cast throws.
            Activity active = (Activity) m_ItemToLoad.m_ImageView.getContext();
            active.runOnUiThread(bd);
        }

    }
	
	/**
	 * Runs on the UI thread; a null bitmap shows the default photo.
	 */
	private class HistoryDisplayRunnable implements Runnable {
    	Bitmap m_Bitmap;
    	RingOutHistoryItemToLoad m_ItemToLoad;
        public HistoryDisplayRunnable(Bitmap b, RingOutHistoryItemToLoad itemToLoad){
        	m_Bitmap = b;
        	m_ItemToLoad = itemToLoad;
        }
        @Override
        public void run() {
        	if(imageViewReused(m_ItemToLoad))
                return;
            
            if(m_Bitmap != null)
            	m_ItemToLoad.m_ImageView.setImageBitmap(m_Bitmap);
            else
            	m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
        }
    }
	
	/**
	 * The argument is the same key used above (bean.image or the photoId string), not necessarily
	 * a URL.
	 */
	public Bitmap getBitmapFromCache(String imageUrl) {
		return mMemoryCache.get(imageUrl);
	}
	
	public void clearCache(List<String> imageUrlList) {
		// Only cache entries are dropped; view bindings in mImageViews are left as they are.
		mMemoryCache.clear(imageUrlList);
	}

}
