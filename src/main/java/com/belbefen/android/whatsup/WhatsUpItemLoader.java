/*
 * Shows a conversation row's avatar in an ImageView, working from the row's MessageBean.
 * displayItem answers at once from the memory cache or a fixed drawable. Otherwise it records
 * which avatar key the view now wants in mImageViews and submits a PhotosLoader to a shared pool.
 * The loader picks a source by message type and contact data, rounds the bitmap, caches it under
 * the same key and posts a WhatsUpDisplayRunnable to the view's Activity. Both the loader and the
 * display step call imageViewReused, so a recycled view that has since been bound to another row
 * keeps its newer image.
 */
package com.belbefen.android.whatsup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.messages.MessageBean;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.MemoryCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WhatsUpItemLoader {
	public static final String TAG = "[EASIIO]WhatsUpItemLoader";
	private final static int DEFAULT_HEAD_IMAGE_RES_ID = R.drawable.icon_contact_list_default_photo;
	private Context mContext;
	private long mUserId;
	private MemoryCache mMemoryCache = new MemoryCache();
	
	/**
	 * Maps each view to the avatar string it last asked for. Weak keys let views the list drops be
	 * released. The map is synchronized because worker threads read it while the UI thread writes
	 * it.
	 */
	private Map<ImageView, String> mImageViews = 
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Static, so every loader instance shares one pool: at most five loads run at once and further
	 * submissions wait in its queue.
	 */
	private static final ExecutorService sSharedExecutorService = Executors.newFixedThreadPool(5);
	private ExecutorService mExecutorService;
	
	public WhatsUpItemLoader(Context context) {
		mContext = context;
		mUserId = EasiioProviderHelper.getCurrentUserId(context);
		mExecutorService = sSharedExecutorService;
	}
	
	//涉及到网络显示是否要经过网络
	//1.传入ImageView对象,和MessageBean对象来判断加载什么图片
	public void displayItem(MessageBean messageBean, ImageView imageView) {
		if (messageBean == null) {
			imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			return;
		}
		
		Bitmap bitmap = null;
		// Dropping the view's previous key first means a load still pending for the row this view
		// showed before finds no matching tag and discards its result.
		mImageViews.remove(imageView);
		//检测是否是群聊或是讨论组
		if (messageBean.message_type == 18) {
			bitmap = null;
		} else if (messageBean.message_type == 20) {
			bitmap = null;
		} else if (!TextUtils.isEmpty(messageBean.opposite_avatar)) {
			// A key is recorded only when the view will be loaded by avatar; types 18 and 20 and
			// empty avatars leave no entry, so any in-flight load for this view will be skipped.
			mImageViews.put(imageView, messageBean.opposite_avatar);
			bitmap = mMemoryCache.get(messageBean.opposite_avatar);
		}
		
		if (bitmap != null) {
			//从内存找到bitmap从直接显示出来
			imageView.setImageBitmap(bitmap);
		} else {
			//没有找到bitmap
			if (messageBean.message_type == 18) {
				imageView.setImageResource(R.drawable.icon_default_conference);
			} else if (messageBean.message_type == 20) {
				imageView.setImageResource(R.drawable.icon_default_group_chat);
			} else if (TextUtils.isEmpty(messageBean.opposite_avatar)) {
				imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			} else {
				// The placeholder shown next stays until the worker posts a bitmap for this same
				// key.
				queueItem(messageBean, imageView);
				//说明没有读取到文件, 涉及到读取网络的问题, 放入一个线程池随机的线程中处理
				//通过加载网络或者文件把bitmap加入到内存中
				imageView.setImageResource(DEFAULT_HEAD_IMAGE_RES_ID);
			}
		}
	}
	
	private void queueItem(MessageBean messageBean, ImageView imageView) {
		WhatsUpItemToLoad item = new WhatsUpItemToLoad(messageBean, imageView);
		mExecutorService.submit(new PhotosLoader(item)); //执行图片加载线程
	}
	
	/**
	 * Returns true, meaning do not display, when the item has no avatar or the view's current tag
	 * differs. Example: a view asks for "a", is rebound to "b", and then the load for "a" finds
	 * tag "b" and drops its bitmap.
	 */
	private boolean imageViewReused(WhatsUpItemToLoad item) {
		if (TextUtils.isEmpty(item.m_MessageBean.opposite_avatar)) {
			return true;
		} else {
			String tag = mImageViews.get(item.m_ImageView);
			if (tag == null || !tag.equals(String.valueOf(item.m_MessageBean.opposite_avatar))) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	private class PhotosLoader implements Runnable {
		WhatsUpItemToLoad m_ItemToLoad;
		
		PhotosLoader(WhatsUpItemToLoad itemToLoad) {
			m_ItemToLoad = itemToLoad;
		}

		@Override
		public void run() {
			// Items without opposite_userid never load, so the view keeps its placeholder.
			if (m_ItemToLoad.m_MessageBean == null
					|| TextUtils.isEmpty(m_ItemToLoad.m_MessageBean.opposite_userid)) {
				return;
			}
			
			String phoneNum = null;
			Bitmap bmp = null;
			//保存图片
			if (m_ItemToLoad.m_MessageBean.message_type == 17) { //推送
				if (TextUtils.isEmpty(m_ItemToLoad.m_MessageBean.opposite_avatar)) {
					return;
				}
				
				// The file name is the avatar string Base64-encoded with NO_WRAP, so each avatar
				// maps to one file in the current user's directory. A disk hit skips the network,
				// and a downloaded bitmap is saved for next time.
				String imagePath = FileUtils.getBizCardsAvatarPath(String.valueOf(mUserId)) 
						+ new String(Base64.encode(m_ItemToLoad.m_MessageBean.opposite_avatar.getBytes(),
						Base64.NO_WRAP)) + ".jpg";
				bmp = BitmapUtils.getBitmapThumbnail(
						imagePath, EasiioConstants.AVATAR_WIDTH_HEIGHT, EasiioConstants.AVATAR_WIDTH_HEIGHT);
				if (bmp == null) {
					bmp = DownloadFilesUtils.getBitmapByHttpGetSimply(m_ItemToLoad.m_MessageBean.opposite_avatar);
					if (bmp != null) {
						FileUtils.saveBizcardImageToSDCardByPath(mContext, bmp, imagePath);
					}
				}
				
				if (bmp != null) {
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
				}
			} else if (m_ItemToLoad.m_MessageBean.message_type == 18
					|| m_ItemToLoad.m_MessageBean.message_type == 20) {
				return;
			} else {
				// For other types the sources are tried in this order: the bean's own avatar when
				// is_company_contact is 1, then the company user matched by number, then the
				// friends table, then the device contact photo by photoId.
				if (m_ItemToLoad.m_MessageBean.is_company_contact == 1) {
					bmp = DownloadFilesUtils.getCompanyUserHeadImage(
							mContext, mUserId, m_ItemToLoad.m_MessageBean.opposite_avatar);
					if (bmp != null) {
						bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
					}
				} else {
					CompanyUser companyUser = CompanyDAO.getCompanyUserByContactNumber(
							mContext, mUserId, m_ItemToLoad.m_MessageBean.opposite_userid);
					if (companyUser != null) {
						//从本地服务器获取图片
						bmp = DownloadFilesUtils.getCompanyUserHeadImage(
								mContext, mUserId, companyUser.head_image);
						if (bmp != null) {
							bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
						}
					} else {
						//先去本地easiio_friends表中查找
						EasiioFriendBean easiioFriendBean = EasiioFriendsDAO.getEasiioFriendsByEasiioId(
								mContext, mUserId, m_ItemToLoad.m_MessageBean.opposite_userid);
						if (easiioFriendBean != null) {
							bmp = DownloadFilesUtils.getCompanyUserHeadImage(
									mContext, mUserId, easiioFriendBean.head_image);
							if (bmp != null) {
								bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
							}
						} else {
							//这类联系人无法在服务器上下载图片, 从本地下载图片
							bmp = ContactsUtils.getContactPhoto(mContext, 
									m_ItemToLoad.m_MessageBean.photoId, phoneNum);
							if (bmp != null) {
								bmp = BitmapUtils.getRoundedCornerBitmap(bmp, EasiioConstants.AVATAR_ROUND_LENGTH);
							}
						}
					}
				}
			}
			
			// Stored under opposite_avatar, the same key displayItem reads, so the next bind of
			// any view with this avatar is served from memory.
			mMemoryCache.put(m_ItemToLoad.m_MessageBean.opposite_avatar, bmp);
			//判断一下是否需要显示图片
			if (!imageViewReused(m_ItemToLoad)) {
				//显示图片
				WhatsUpDisplayRunnable display = new WhatsUpDisplayRunnable(bmp, m_ItemToLoad);
				// The cast requires the view to have been inflated with an Activity context; any
				// other context throws ClassCastException here on the worker thread.
				Activity activity = (Activity) m_ItemToLoad.m_ImageView.getContext();
				activity.runOnUiThread(display);
			}
		}
	}
	
	private class WhatsUpDisplayRunnable implements Runnable {
		Bitmap m_Bitmap;
		WhatsUpItemToLoad m_ItemToLoad;
		
		public WhatsUpDisplayRunnable(Bitmap bmp, WhatsUpItemToLoad itemToLoad) {
			m_Bitmap = bmp;
			m_ItemToLoad = itemToLoad;
		}
		
		@Override
		public void run() {
			// Checked again on the UI thread because the view may have been rebound between
			// posting and running.
			if (imageViewReused(m_ItemToLoad)) {
				return;
			}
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

	public void clearCache(List<String> imageList) {
		mMemoryCache.clear(imageList);
	}
	
	private class WhatsUpItemToLoad {
		public MessageBean m_MessageBean;
		public ImageView m_ImageView;
		
		public WhatsUpItemToLoad(MessageBean messageBean, ImageView imageView) {
			m_MessageBean = messageBean;
			m_ImageView = imageView;
		}
	}
}
