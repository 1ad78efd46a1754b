/*
 * Loads avatar bitmaps for search results and shows them in ImageViews. displayItem picks a cache
 * key from the item's type, records that key against the view in mImageViews, and shows a cached
 * bitmap if there is one; otherwise it shows a placeholder and submits a PhotosLoader to the
 * shared pool. The worker fetches and rounds the bitmap, caches it for some types, and posts a
 * SearchDisplayRunnable to the view's Activity. Both the worker and the UI runnable call
 * imageViewReused, so a late result is dropped if the view has since been bound to another item.
 */
package com.belbefen.android.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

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

public class SearchItemLoader {
	public static final String TAG = "[EASIIO]SearchItemLoader";

    private Context mContext;
    private long mUserId;
    /**
     * Static, so every loader instance submits to the same five threads, and no more than five
     * loads run at once across all instances.
     */
    private static final ExecutorService sSharedExecutorService = Executors.newFixedThreadPool(5);
    private ExecutorService mExecutorService;
    private static final int DEFAULT_HEAD_IMAGE_RES_ID = R.drawable.icon_contact_list_default_photo;

    /**
     * Keys are either a head_image string or a photo_id written as a decimal string, so the two
     * kinds share one key space.
     */
    private MemoryCache mMemoryCache = new MemoryCache();
    /**
     * Maps each view to the key it was last bound to. Workers read it while the UI thread writes
     * it, hence the synchronized wrapper; weak keys let views that are no longer in use be
     * collected.
     */
    private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public SearchItemLoader(Context context) {
    	this.mContext = context;
    	mUserId = EasiioProviderHelper.getCurrentUserId(mContext);
        mExecutorService = sSharedExecutorService;
    }

    public void displayItem(final SearchItem item, final ImageView imageView)
    {
    	if (item == null) {
    		imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
    		return;
    	}
    	// Removing the old binding first means the devices, conference and group-chat early
    	// returns leave the view with no key, so imageViewReused discards any load still pending
    	// for this view's earlier item.
    	mImageViews.remove(imageView);
    	    	
        Bitmap bitmap = null;
        
        if (item.type == SearchItem.TYPE_COMPANY_CONTACTS || item.type == SearchItem.TYPE_COMPANY_NUMBER || item.type == SearchItem.TYPE_EASIIO_FRIENDS) {
        	if (item.sub_type == 2) {  // Devices type
        		imageView.setImageResource(R.drawable.icon_company_devices);
        		return;
        	}
            // The key recorded here must equal the one imageViewReused rebuilds from the same
            // item, or the finished load is discarded.
            mImageViews.put(imageView, item.head_image);
            bitmap = mMemoryCache.get(item.head_image);
        } else if (item.type == SearchItem.TYPE_LOCAL_CONTACTS || item.type == SearchItem.TYPE_LOCAL_NUMBER) {
            mImageViews.put(imageView, String.valueOf(item.photo_id));
            bitmap = mMemoryCache.get(String.valueOf(item.photo_id));
        } else if (item.type == SearchItem.TYPE_MESSAGE || item.type == SearchItem.TYPE_VOIP_CALL || item.type == SearchItem.TYPE_VOICE_MAIL) {
        	// When the contact is a phone number that belongs to a company user, the item itself
        	// is rewritten with that user's id and head image, so later calls see the company
        	// values.
        	if (UserInfoUtils.isUserId(item.contact) == false) { // It's phone number
       		 	CompanyUser company_user = CompanyDAO.getCompanyUserByContactNumber(mContext, mUserId, item.contact);
	        	if (company_user != null) { // The contact is company user
	        		
	        		item.contact = company_user.contact_easiio_id;
	        		item.head_image = company_user.head_image;
	        	}
            }
        	// Only is_company decides the key here, not the lookup above; an item with is_company
        	// 0 is keyed by photo_id even if a company head image was just copied in.
        	if(item.is_company == 1)
        	{
        		 mImageViews.put(imageView, item.head_image);
                 bitmap = mMemoryCache.get(item.head_image);
        	} else {
        		mImageViews.put(imageView, String.valueOf(item.photo_id));
                bitmap = mMemoryCache.get(String.valueOf(item.photo_id));
        	}
        } else if (item.type == SearchItem.TYPE_CONFERENCE) {
        	imageView.setImageResource(R.drawable.icon_default_conference);
    		return;
        } else if (item.type == SearchItem.TYPE_GROUP_CHAT) {
        	// Group chat items have no icon of their own, use the default one
        	imageView.setImageResource(R.drawable.icon_default_group_chat);
    		return;
        }
        
        // Reached on a cache miss, and also for any type not matched above, which goes through the
        // is_company path in PhotosLoader.
        if (bitmap == null) {
            // Queued before the placeholder is set; the placeholder stays until
            // SearchDisplayRunnable replaces it on the UI thread.
            queueItem(item, imageView);
            // Set the default logo.
            if ((item.type == SearchItem.TYPE_COMPANY_CONTACTS || item.type == SearchItem.TYPE_COMPANY_NUMBER)
               && (item.sub_type == 1)) {
                imageView.setImageResource(R.drawable.icon_bizcard_top_group_cards);
            } else {
                imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void queueItem(SearchItem item, ImageView imageView)
    {
        SearchItemToLoad item_to_load = new SearchItemToLoad(item, imageView);
        mExecutorService.submit(new PhotosLoader(item_to_load));
    }

    /**
     * Returns true when the view's current key is missing or differs from the key this load was
     * queued for. Example: a view queued for photo_id 42 maps to "42"; if it is then rebound to
     * photo_id 7 it maps to "7", so the load for 42 returns true and is dropped. Types not matched
     * by any branch always return false.
     */
    private boolean imageViewReused(SearchItemToLoad item_to_load)
    {
        String item_id = mImageViews.get(item_to_load.m_ImageView);
        if(item_to_load.m_Item.type == SearchItem.TYPE_COMPANY_CONTACTS || item_to_load.m_Item.type == SearchItem.TYPE_COMPANY_NUMBER || item_to_load.m_Item.type == SearchItem.TYPE_EASIIO_FRIENDS) { // Company Contacts
            if (item_id == null || (! item_id.equals(String.valueOf(item_to_load.m_Item.head_image)))) {
                return true;
            }
        } else if (item_to_load.m_Item.type == SearchItem.TYPE_LOCAL_CONTACTS || item_to_load.m_Item.type == SearchItem.TYPE_LOCAL_NUMBER) { // Local Contacts
            if (item_id == null ||	(! item_id.equals(String.valueOf(item_to_load.m_Item.photo_id)))) {
                return true;
            }
        } else if (item_to_load.m_Item.type == SearchItem.TYPE_MESSAGE || item_to_load.m_Item.type == SearchItem.TYPE_VOIP_CALL || item_to_load.m_Item.type == SearchItem.TYPE_VOICE_MAIL) {
        	
        	if(item_to_load.m_Item.is_company == 1)
        	{
	        	if (item_id == null ||	(! item_id.equals(String.valueOf(item_to_load.m_Item.head_image)))) {
	                return true;
	            }
        	} else {
	        	if (item_id == null ||	(! item_id.equals(String.valueOf(item_to_load.m_Item.photo_id)))) {
	                return true;
	            }
        	}
        }
        return false;
    }

    private class SearchItemToLoad
    {
        public SearchItem m_Item;
        public ImageView m_ImageView;

        public SearchItemToLoad(SearchItem item, ImageView imageview)
        {
        	m_Item = item;
            m_ImageView = imageview;
        }
    }

    /**
     * Runs on a pool thread, so the fetches below may block on disk or network without stalling
     * the UI.
     */
    private class PhotosLoader implements Runnable {
    	SearchItemToLoad m_ItemToLoad;

        PhotosLoader(SearchItemToLoad itemToLoad){
            m_ItemToLoad = itemToLoad;
        }

        @Override
        public void run() {
        	
        	if (m_ItemToLoad.m_Item == null) {
        		m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
        		return;
        	}
        	
            Bitmap bitmap = null;

        	if (m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_CONTACTS || m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_NUMBER || m_ItemToLoad.m_Item.type == SearchItem.TYPE_EASIIO_FRIENDS) { // Company member
		        bitmap = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, m_ItemToLoad.m_Item.head_image);
		        if (bitmap != null) {
		        	bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
		        }
        	} else if (m_ItemToLoad.m_Item.type == SearchItem.TYPE_LOCAL_CONTACTS || m_ItemToLoad.m_Item.type == SearchItem.TYPE_LOCAL_NUMBER) { // Local contact
        		bitmap = ContactsUtils.getContactPhoto(mContext, m_ItemToLoad.m_Item.photo_id, null);
		        if (bitmap != null) {
		        	bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
	        	}
		        // Local-contact photos are cached under the photo_id string, matching the key
		        // displayItem looks up.
		        mMemoryCache.put(String.valueOf(m_ItemToLoad.m_Item.photo_id), bitmap);
        	} else {
        		
        		if(m_ItemToLoad.m_Item.is_company == 1)
        		{
        			bitmap = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, m_ItemToLoad.m_Item.head_image);
		  	        if (bitmap != null) {
		  		        	bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
		  	        }
        		} else {
	        		bitmap = ContactsUtils.getContactPhoto(mContext, m_ItemToLoad.m_Item.photo_id, null);
			        if (bitmap != null) {
			        		bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
			        }
	        	}
        	}
        	
        	
        	// Company and friend results are cached under head_image; message, call and voicemail
        	// results are not stored in this step.
        	if (m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_CONTACTS
        			|| m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_NUMBER
        			|| m_ItemToLoad.m_Item.type == SearchItem.TYPE_EASIIO_FRIENDS) { // Company member
	        	mMemoryCache.put(m_ItemToLoad.m_Item.head_image, bitmap);
	        }

            // Checked after caching, so a result for a view that was rebound is still kept for the
            // next lookup of that key.
            if(imageViewReused(m_ItemToLoad)) {
            	return;
            }

            SearchDisplayRunnable bd = new SearchDisplayRunnable(bitmap, m_ItemToLoad);
            // The view must have been created with an Activity context, because the cast here
            // fails for any other context.
            Activity activity_imageview = (Activity)m_ItemToLoad.m_ImageView.getContext();
            activity_imageview.runOnUiThread(bd);
        }
    }

    private class SearchDisplayRunnable implements Runnable {
    	Bitmap m_Bitmap;
    	SearchItemToLoad m_ItemToLoad;

        public SearchDisplayRunnable(Bitmap bitmap, SearchItemToLoad item_to_load)
        {
        	m_Bitmap = bitmap;
        	m_ItemToLoad = item_to_load;
        }

        public void run() {
            // Checked again on the UI thread because the view can be rebound between the worker's
            // check and this runnable running.
            if(imageViewReused(m_ItemToLoad)) {
            	return;
            }

            if (m_Bitmap != null) {
                m_ItemToLoad.m_ImageView.setImageBitmap(m_Bitmap);
            } else {
            	// Unlike the placeholder in displayItem, this fallback also shows the group-cards
            	// icon for friend items with sub_type 1.
            	if ((m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_CONTACTS || m_ItemToLoad.m_Item.type == SearchItem.TYPE_COMPANY_NUMBER || m_ItemToLoad.m_Item.type == SearchItem.TYPE_EASIIO_FRIENDS)
            			&& (m_ItemToLoad.m_Item.sub_type == 1)) {
            		m_ItemToLoad.m_ImageView.setImageResource(R.drawable.icon_bizcard_top_group_cards);
            	} else {
            		m_ItemToLoad.m_ImageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
            	}
            }
        }
    }

    /**
     * Takes a head_image key; a local-contact photo is looked up by passing its photo_id as a
     * string.
     */
    public Bitmap getBitmapFromCache(String head_image)
    {
    	return mMemoryCache.get(head_image);
    }

    public void clearCache(List<String> key_exlucde)
    {
    	mMemoryCache.clear(key_exlucde);
    }
}
