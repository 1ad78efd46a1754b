/*
 * Loads the partner avatar and display name for each history list row on a shared pool of five
 * background threads, and caches the bitmaps in memory under the partner contact string.
 * displayItem can first swap a number-only contact for a matching company user's id and head
 * image, and records which contact each ImageView is now meant to show. It then applies a cached
 * bitmap at once, or shows the default photo and queues a PhotosLoader. The loader fetches and
 * rounds the image, caches it and posts a WhatsUpDisplayRunnable to the Activity's UI thread. The
 * worker and the UI step both check the view map, so a recycled row view never receives another
 * row's result.
 */
package com.belbefen.android.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.MemoryCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryItemLoader {
	public static final String TAG = "[EASIIO]HistoryItemLoader";
	
	private Context mContext;
    /**
     * Filled by PhotosLoader, read by displayItem and getBitmapFromCache, and pruned by
     * clearCache.
     */
    private MemoryCache mMemoryCache = new MemoryCache();
    /**
     * Holds the contact each ImageView was last asked to show. Weak keys let discarded views be
     * collected. The synchronized wrapper is needed because worker threads read the map while the
     * UI thread writes it.
     */
    private Map<ImageView, String> mImageViews = 
    		Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Static, so every loader instance queues onto the same five threads.
     */
    private static final ExecutorService sSharedExecutorService = Executors.newFixedThreadPool(5);
    private ExecutorService mExecutorService;
    /**
     * Read once at construction and used to scope company-user lookups and company head-image
     * downloads.
     */
    private long mUserId;
    private static final int DEFAULT_HEAD_IMAGE_RES_ID = R.drawable.icon_contact_list_default_photo;

    public HistoryItemLoader(Context context) {
        mContext = context;
        mUserId = EasiioProviderHelper.getCurrentUserId(context);
        mExecutorService = sSharedExecutorService;
    }

    /**
     * Touches the views directly, so it must be called on the thread that owns them.
     */
    public void displayItem(HistoryBean historyBean, TextView nameView, ImageView imageView) {
    	if(historyBean == null) {
    		imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
    		return;
    	}
    	// When partner_contact is not a user id, a matching company user overwrites the contact
    	// and head image on the caller's bean. The cache key and the background load then use the
    	// company identity.
    	if(!UserInfoUtils.isUserId(historyBean.partner_contact)) {
    		CompanyUser mCompanyUser = CompanyDAO.getCompanyUserByContactNumber(
    				mContext, mUserId, historyBean.partner_contact);
    		if(mCompanyUser != null) {
    			historyBean.partner_contact = mCompanyUser.contact_easiio_id;
    			historyBean.partner_head = mCompanyUser.head_image;
    		}
    	}
                                     
        // The tag must be set before any load is queued, so imageViewReused can tell when this
        // view is later bound to a different contact.
        mImageViews.put(imageView, historyBean.partner_contact);
        Bitmap bitmap = mMemoryCache.get(historyBean.partner_contact);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The default photo shows while the load runs. The name view is written only on this
            // queued path.
            queueItem(historyBean, nameView, imageView);
            imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
        }
    }

    private void queueItem(HistoryBean historyBean, TextView nameView, ImageView imageView) {
    	WhatsUpItemToLoad itemToLoad = new WhatsUpItemToLoad(historyBean, nameView, imageView);
        mExecutorService.submit(new PhotosLoader(itemToLoad));
    }

    private class WhatsUpItemToLoad {
    	public HistoryBean m_HistoryBean;
    	public TextView m_NameView;
    	public ImageView m_ImageView;
    	
    	public WhatsUpItemToLoad(HistoryBean historyBean, TextView nameView, ImageView imageView) {
    		m_HistoryBean = historyBean;
    		m_NameView = nameView;
    		m_ImageView = imageView;
    	}
    }
    
    private class PhotosLoader implements Runnable {
    	
    	WhatsUpItemToLoad m_ItemToLoad;
    	
    	PhotosLoader(WhatsUpItemToLoad itemToLoad) {
    		m_ItemToLoad = itemToLoad;
        }

        @Override
        public void run() {
        	if(m_ItemToLoad.m_HistoryBean == null) {
        		m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
        		return;
        	}
        	Bitmap bmp = null;
        	// A value of 1 selects the company head image named by partner_head. Any other value
        	// uses the device contact photo for photoId. Both kinds of result get the same rounded
        	// corners.
        	if(m_ItemToLoad.m_HistoryBean.is_company_contact == 1) {
				bmp = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, 
						m_ItemToLoad.m_HistoryBean.partner_head);
				
				if(bmp != null) {
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp, 
	                		EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			} else {
				bmp = ContactsUtils.getContactPhoto(mContext, 
						m_ItemToLoad.m_HistoryBean.photoId, null);
				
				if(bmp != null) {
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp, 
	                		EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			}
            
            // The result is cached before the reuse check, so it is kept even when its view has
            // moved on. The put is made even when bmp is null.
            mMemoryCache.put(m_ItemToLoad.m_HistoryBean.partner_contact, bmp);
            if (imageViewReused(m_ItemToLoad)) {
                return;
            }
            // Falls back to the contact string when the name is empty. String.valueOf turns a null
            // contact into "null".
            String resultName = TextUtils.isEmpty(m_ItemToLoad.m_HistoryBean.partner_name) ?
            		String.valueOf(m_ItemToLoad.m_HistoryBean.partner_contact) : 
            		m_ItemToLoad.m_HistoryBean.partner_name;
            WhatsUpDisplayRunnable whatsUpDisplayRunnable = new WhatsUpDisplayRunnable(
            		bmp, resultName, m_ItemToLoad);
            // The cast throws ClassCastException unless the view was created with an Activity
            // context.
            Activity a = (Activity) m_ItemToLoad.m_ImageView.getContext();
            a.runOnUiThread(whatsUpDisplayRunnable);
        }
    }
    
    /**
     * Returns true when the view has no tag or its tag differs from this item's contact. For
     * example, a view tagged "1001" and then rebound to "1002" before the load ends returns true,
     * and the result is dropped.
     */
    private boolean imageViewReused(WhatsUpItemToLoad itemToLoad) {
        String tag = mImageViews.get(itemToLoad.m_ImageView);
        if (tag == null 
        		|| !tag.equals(String.valueOf(itemToLoad.m_HistoryBean.partner_contact))) {
        	return true;
        }
        return false;
    }

    private class WhatsUpDisplayRunnable implements Runnable {
    	
    	Bitmap m_Bitmap;
    	String m_DisplayName;
    	WhatsUpItemToLoad m_ItemToLoad;
    	
        public WhatsUpDisplayRunnable(Bitmap bitmap, String displayName, WhatsUpItemToLoad itemToLoad) {
        	m_Bitmap = bitmap;
        	m_DisplayName = displayName;
        	m_ItemToLoad = itemToLoad;
        }

        @Override
        public void run() {
            // Checked again on the UI thread because the view can be rebound between posting and
            // running.
            if (imageViewReused(m_ItemToLoad)) {
                return;
            }

            if (TextUtils.isEmpty(m_DisplayName)) {
            	m_ItemToLoad.m_NameView.setText(R.string.unknown);
            } else {
            	m_ItemToLoad.m_NameView.setText(m_DisplayName);
            }
            // A null bitmap, meaning no photo was found, puts the default photo back.
            if (m_Bitmap != null) {
            	m_ItemToLoad.m_ImageView.setImageBitmap(m_Bitmap);
            } else {
            	m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
            }
        }
    }

    public Bitmap getBitmapFromCache(String key) {
    	return mMemoryCache.get(key);
    }
    
    /**
     * Removes the given keys. They match only where partner_contact held that same string.
     */
    public void clearCache(List<String> phones) {
    	mMemoryCache.clear(phones);
    }

}
