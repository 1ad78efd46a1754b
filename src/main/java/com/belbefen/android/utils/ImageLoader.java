/*
 * Binds bitmaps to ImageViews by image name: a bitmap already in the memory cache is shown at
 * once, otherwise a placeholder is shown and a five-thread pool fetches the image. The loader
 * type, fixed at construction, picks both the placeholder and where readBitmapFromServerOrLocal
 * looks (server message images, device contacts, company or friend avatars). A weak map from each
 * view to the name it last asked for lets background tasks drop results for rebound views; it is
 * checked before the fetch, after it, and again on the UI thread. Each fetched result is passed to
 * the memory cache under its image name.
 */
package com.belbefen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	
	public static final String TAG = "[EASIIO]ImageLoader";
	
	
	public static final int TYPE_MESSAGE_IMAGE = 0;
	public static final int TYPE_NATIVE_CONTACT_PHOTO = 1;
	public static final int TYPE_COMPANY_AVATAR = 2;
	public static final int TYPE_CONFERENCE_MEMBER_HEAD = 3;
	public static final int TYPE_VOICE_MAIL_HEAD = 4;
	public static final int TYPE_EASIIO_FRIENDS = 5;
	

	private MemoryCache mMemoryCache = new MemoryCache();
	/**
	 * Maps each view to the latest name requested for it. Keys are weak, so dropped views leave
	 * the map, and it is synchronized because the UI thread writes it while pool threads read it.
	 */
	private Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Placeholder for unknown types; init replaces it for every known type.
	 */
	private int default_image_res_id = R.drawable.bg_default_bizcard;
	
	private Context mContext;
	private long mUserId;
	private ExecutorService mExecutorService;
	private int mType;
	private int mWidth;
	private int mHeight;
	

	/**
	 * The user id is read once here, and each loader owns its own pool, which clearCache shuts
	 * down, so no loads may be queued after that.
	 */
	public ImageLoader(Context context,int type) {

		this.mContext = context;
		this.mUserId = EasiioProviderHelper.getCurrentUserId(context);
		this.mType = type;
		init();
		mExecutorService = Executors.newFixedThreadPool(5);
		
	}
	
	/**
	 * init runs before the caller's resource id is assigned, so that id overrides the type's
	 * placeholder while avatar types still get the avatar size.
	 */
	public ImageLoader(Context context,int type,int defaultImageResId) {

		this.mContext = context;
		this.mUserId = EasiioProviderHelper.getCurrentUserId(context);
		this.mType = type;
		init();
		this.default_image_res_id = defaultImageResId;

		mExecutorService = Executors.newFixedThreadPool(5);
		
	}
	
	/**
	 * init runs only when a dimension is non-positive, e.g. 100x0 becomes AVATAR_WIDTH_HEIGHT
	 * square; with a valid size the placeholder stays bg_default_bizcard even for avatar types.
	 */
	public ImageLoader(Context context,int type,int width,int height) {

		this.mContext = context;
		this.mUserId = EasiioProviderHelper.getCurrentUserId(context);
		this.mType = type;
		this.mWidth = width;
		this.mHeight = height;
		
		if(mWidth <= 0 || mHeight <=0){
			init();
		}
		
		mExecutorService = Executors.newFixedThreadPool(5);

	}
	
	/**
	 * Message images get only a placeholder and no size; the five avatar types get a square avatar
	 * size and the contact placeholder; any other type keeps the earlier values.
	 */
	private void init(){
		
		if(mType == TYPE_MESSAGE_IMAGE){
			
			this.default_image_res_id = R.drawable.icon_disable_image;
			
		}else if( mType == TYPE_NATIVE_CONTACT_PHOTO ||
				mType == TYPE_CONFERENCE_MEMBER_HEAD ||
				mType == TYPE_COMPANY_AVATAR ||
				mType == TYPE_VOICE_MAIL_HEAD ||
				mType == TYPE_EASIIO_FRIENDS
				){
			
			this.mWidth = EasiioConstants.AVATAR_WIDTH_HEIGHT;
			this.mHeight = EasiioConstants.AVATAR_WIDTH_HEIGHT;
			this.default_image_res_id = R.drawable.icon_contact_list_default_photo;
		}
	}

	/**
	 * Shows the cached bitmap, or shows the default image and loads
	 * the bitmap in the background.
	 * */
	public void displayImage(String createUserId,String imageName, ImageView imageView) {
		// Recording the name first makes any still-pending task for this view's earlier name see a
		// mismatch and drop its result.
		mImageViews.put(imageView, imageName);
		Bitmap bitmap = mMemoryCache.get(imageName);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {

			queuePhoto(createUserId,imageName, imageView);
			// The placeholder is set right away, while the loaded bitmap arrives later through
			// runOnUiThread from a pool thread.
			imageView.setImageResource(default_image_res_id);
		}
	}
	
	/**
	 * Shows the cached bitmap, or shows the default image and loads
	 * the bitmap in the background for the current user.
	 * */
	public void displayImage(String imageName, ImageView imageView) {
		mImageViews.put(imageView, imageName);
		Bitmap bitmap = mMemoryCache.get(imageName);
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {

			// Uses the user id captured at construction as the image creator.
			queuePhoto(String.valueOf(mUserId),imageName, imageView);
			imageView.setImageResource(default_image_res_id);
		}
	}
	
	/**
	 * @param isGroup true means group card need to set another default imageview
	 * */
	public void displayImage(boolean isGroup,String imageName, ImageView imageView) {
		// The group flag changes only the placeholder, both here and when the load returns null.
		mImageViews.put(imageView, imageName);
		Bitmap bitmap = mMemoryCache.get(imageName);
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {

			queuePhoto(isGroup,String.valueOf(mUserId),imageName, imageView);
			imageView.setImageResource(isGroup?R.drawable.icon_bizcard_top_group_cards:
				default_image_res_id);
		}
	}

	private void queuePhoto(String createUserId,String imageName, ImageView imageView) {
		
		PhotoToLoad p = new PhotoToLoad(createUserId,imageName, imageView);
		mExecutorService.submit(new PhotosLoader(p));
	}
	
	private void queuePhoto(boolean isGroup,String createUserId,String imageName, ImageView imageView) {
		
		PhotoToLoad p = new PhotoToLoad(isGroup,createUserId,imageName, imageView);
		mExecutorService.submit(new PhotosLoader(p));
	}

	/**
	 * Returns null for an empty name, an unknown type or a failed lookup; every type except
	 * message images gets rounded corners.
	 */
	private Bitmap readBitmapFromServerOrLocal(String createUserId,String image) {
		
		Bitmap bitmap = null;

		if (!TextUtils.isEmpty(image)) {

			// createUserId matters only for this type.
			if (mType == ImageLoader.TYPE_MESSAGE_IMAGE) {

				bitmap =DownloadFilesUtils.getSeverMsgImageFile(mContext,mUserId,createUserId,image);

			} else if (mType == ImageLoader.TYPE_NATIVE_CONTACT_PHOTO) {
				
				// For native contacts the name must be all digits and is used as the contact id.
				if(!TextUtils.isEmpty(image) && TextUtils.isDigitsOnly(image)){
					Bitmap b = ContactsUtils.getContactInfoPhoto(mContext, Long.valueOf(image));
					if(b != null){
						bitmap = BitmapUtils.getRoundedCornerBitmap(b,EasiioConstants.AVATAR_ROUND_LENGTH);
					}
				}

			} else if (mType == ImageLoader.TYPE_COMPANY_AVATAR) {

				Bitmap b = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, image);
				if(b != null){
					bitmap = BitmapUtils.getRoundedCornerBitmap(b,EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				
				
			} else if (mType == ImageLoader.TYPE_EASIIO_FRIENDS) {

				Bitmap b = DownloadFilesUtils.getEasiioFriendHeadImage(mContext, mUserId, image);
				if(b != null){
					bitmap = BitmapUtils.getRoundedCornerBitmap(b,EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				
			}else if (mType == ImageLoader.TYPE_CONFERENCE_MEMBER_HEAD) {

				// The name is an id or phone number: company users are tried by id, then by
				// number; friends and native contacts are tried only when no company user matches.
				String easiioId = image;
				Bitmap b = null;
				CompanyUser cu = CompanyDAO.getCompanyUserByEasiioId(mContext, mUserId, easiioId);
				if(cu == null){
					cu = CompanyDAO.getCompanyUserByContactNumber(mContext, mUserId, easiioId);
				}
				
				if(cu != null){
					
					b = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, cu.head_image);
				}
				
				if(cu == null){
					EasiioFriendBean e = EasiioFriendsDAO.getEasiioFriendsByEasiioId(mContext, mUserId, easiioId);
					if(e != null){
						b = DownloadFilesUtils.getCompanyUserHeadImage(mContext, mUserId, e.head_image);
					}
					
					if(b == null){
						ContactBinding mContactBinding = ContactsUtils.bindContactByNumber(mContext, image);
						
						b = ContactsUtils.getContactInfoPhoto(mContext, mContactBinding.photoId);
					}
				}
				
				
				
				if(b != null){
					bitmap = BitmapUtils.getRoundedCornerBitmap(b,EasiioConstants.AVATAR_ROUND_LENGTH);
				}
				
				
			}
		}

		return bitmap;
	}

	/**
	 * Returns true when the view's latest request differs or its entry is gone, e.g. a task for
	 * "a.jpg" on a view now mapped to "b.jpg" is dropped.
	 */
	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = mImageViews.get(photoToLoad.imageView);
		if (tag == null || !tag.equals(photoToLoad.imageName))
			return true;
		return false;
	}

	// Task for the queue
	private class PhotoToLoad {
		public String createUserId;
		public String imageName;
		public ImageView imageView;
		public boolean isGroup;

		public PhotoToLoad(String create_user_id, String image_name,
				ImageView image_view) {
			this.createUserId = create_user_id;
			this.imageName = image_name;
			this.imageView = image_view;
			isGroup = false;
		}
		
		public PhotoToLoad( boolean is_group,String create_user_id, String image_name,
				ImageView image_view) {
			this.createUserId = create_user_id;
			this.imageName = image_name;
			this.imageView = image_view;
			this.isGroup = is_group;
		}
	}

	/**
	 * Runnable ImageLoaderRunnable which has a getTAG interface. getTAG use to
	 * describe task.
	 **/
	private interface ImageLoaderRunnable extends Runnable {

		String getTAG();
	}

	private class PhotosLoader implements ImageLoaderRunnable {
		PhotoToLoad photoToLoad;
		String mTag;

		PhotosLoader(PhotoToLoad photoToLoad) {

			this.photoToLoad = photoToLoad;
			mTag = "PhotosLoader : " + photoToLoad.imageName;

		}

		@Override
		public void run() {

			// Checked before the fetch, so no work is done for views already rebound.
			if (imageViewReused(photoToLoad))
				return;
			
			Bitmap bmp = readBitmapFromServerOrLocal(photoToLoad.createUserId,photoToLoad.imageName);

			// Caching before the second check keeps the fetched bitmap for later requests even if
			// this view moved on.
			mMemoryCache.put(photoToLoad.imageName, bmp);

			if (imageViewReused(photoToLoad))
				return;

			BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);

			// The view's context must be an Activity, since view updates have to run on its UI
			// thread.
			Activity a = (Activity) photoToLoad.imageView.getContext();

			a.runOnUiThread(bd);
		}

		@Override
		public String getTAG() {
			return mTag;
		}

	}

	//Displays bitmap in the UI thread
	private class BitmapDisplayer implements ImageLoaderRunnable {
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		String mTag;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
			mTag = "BitmapDisplayer : " + p.imageName;
		}

		@Override
		public void run() {

			//Don't display response of abandoned view
			if (imageViewReused(photoToLoad))
				return;
			
			// A null result shows the same placeholder the request showed.
			if (bitmap != null){
				
				photoToLoad.imageView.setImageBitmap(bitmap);
				
			}else{
				
				photoToLoad.imageView
						.setImageResource( photoToLoad.isGroup?R.drawable.icon_bizcard_top_group_cards:default_image_res_id);
			}

		}

		@Override
		public String getTAG() {
			return mTag;
		}

	}

	/**
	 * Get Bitmap from cache by image name
	 * **/

	public Bitmap getBitmapFromCache(String keyName) {

		// Only reads the cache; nothing is loaded on a miss.
		return mMemoryCache.get(keyName);
	}
	
/**
 * Removes the named entries, then shutdownNow interrupts running loads and discards queued ones,
 * leaving this loader unable to start new loads.
 */
public void clearCache(List<String> list) {
		
		mMemoryCache.clear(list);
		
		mExecutorService.shutdownNow();
		
	}
}
