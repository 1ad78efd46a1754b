/*
 * Builds a dialog that shows one contact's photo, name and status above a list of RingOutPhoneItem
 * rows for placing a call. The constructor stores the search item, takes its id as the contact id
 * and builds the whole layout at once; show() then displays it. buildLayout hands off by item type
 * to a filler for a company user, a friend or a local contact. Each filler first adds rows from
 * its own source, then adds address-book numbers from contacts whose name matches. A per-call map
 * keyed by number keeps any number from appearing twice. Remote head images are fetched on a plain
 * thread and delivered to mHandler with code 1003.
 */
package com.belbefen.android.ringout;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.contacts.ContactInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.TaggedContactPhoneNumber;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.search.SearchItem;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.utils.widgets.RingOutPhoneItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingOutPhoneSelectorDialog {
	public static final String TAG = "[EASIIO]" + RingOutPhoneSelectorDialog.class.getSimpleName();
	private Context mContext;
	private SearchItem mSearchItem = null;
	private EasiioAlertDialog mEasiioAlertDialog = null;
	/**
	 * Stays -1 when no search item is given; updateLocalUser then looks up contact id -1.
	 */
	private long mContactId = -1;
	private long mUserId = -1;
	private ImageView mPhotoView = null;
	private TextView mNameView = null;
	private ImageView mStatusImageView = null;
	private TextView mStatusView = null;
	private LinearLayout mPhoneLayout = null;
	
	/**
	 * All database and contact lookups run here on the constructing thread, before show() is ever
	 * called.
	 */
	public RingOutPhoneSelectorDialog(Context context, long userId, SearchItem item) {
		mContext = context;
		mUserId = userId;
		mSearchItem = item;
		if(mSearchItem != null) {
			mContactId = mSearchItem.id;
		}
		
		buildLayout();
	}
	
	public void show() {
		if(mEasiioAlertDialog != null) {
			mEasiioAlertDialog.show();
			// The width is applied after every show() call.
			DialogUtils.setDialogWidth(mContext, mEasiioAlertDialog);
		}
	}
	
	private void buildLayout() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_ringout_phone_selector, null);
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mContext);
		builder.setContentView(view);
		mEasiioAlertDialog = builder.create();
		mEasiioAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		
		mPhotoView = (ImageView) view.findViewById(R.id.photo_view);
		mNameView = (TextView) view.findViewById(R.id.name_view);
		mStatusImageView = (ImageView) view.findViewById(R.id.status_img);
		mStatusView = (TextView) view.findViewById(R.id.status_content_view);
		mPhoneLayout = (LinearLayout) view.findViewById(R.id.contact_info_phone_layout);
		
		// 0: company user, 9: easiio friend, otherwise a local contact
		if (mSearchItem != null && mSearchItem.type == 0) {
			updateCompanyUser();
		}else if (mSearchItem != null && mSearchItem.type == 9) {
			updateEasiioFriends();
		}else {
			updateLocalUser();
		}
	}
	
	/**
	 * Does nothing visible when no company user matches the contact id; the dialog then shows only
	 * the inflated layout.
	 */
	private void updateCompanyUser() {
		CompanyUser companyUser = CompanyDAO.getCompanyUserByContactId(mContext, mUserId,
				String.valueOf(mContactId), true);
		if(companyUser != null) {
			// This one status value drives the status icon, the status text and whether userid
			// rows are enabled (any non-zero value enables them).
			int imStatus = CompanyUserStatus.getCompanyUserStatusByEasiioId(
					companyUser.contact_easiio_id);
			try {
				if(!TextUtils.isEmpty(companyUser.head_image)) {
					// The fetch is asynchronous. The default photo set just below shows until
					// mHandler receives code 1003 and replaces it.
					new Thread(new LoadImageRunnable(mHandler, 
							1003,
							companyUser.head_image)).start();
				}
				mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
			} catch (Exception e) {
				MarketLog.e(TAG, "set photo failed : " + e.toString());
			}
			
			mNameView.setText(companyUser.display_name);
			mStatusImageView.setImageResource(
					CompanyUtils.getCompanyContactStatusImgRes(imStatus));
			mStatusView.setText(CompanyUtils.getCompanyContactStatusStrRes(imStatus));
			
			CompanyUserInfo companyInfo = null;
			Map<String, RingOutPhoneItem> itemMap = new HashMap<String, RingOutPhoneItem>();
			// PSTN permission is read once here and enables every non-userid row added below.
			boolean hasPSTN = EasiioProviderHelper.getPSTNAuth(mContext) == 1? true : false;
			
			if(companyUser.contact_info_list != null && 
					companyUser.contact_info_list.size() > 0) {
				for(int i = 0; i < companyUser.contact_info_list.size(); i++) {
					companyInfo = companyUser.contact_info_list.get(i);
					// Only entries of contact_type 0 are listed, and entries labelled "ext" are
					// skipped.
					if(companyInfo != null &&
							companyInfo.contact_type == 0 &&
							!companyInfo.label.equals("ext")) {
						if(companyInfo.label.equals("userid")) {
							// A "userid" entry produces two rows with the same label and number,
							// the second built with an extra true argument. The map keeps the
							// second row for that number.
							RingOutPhoneItem itemVolp = new RingOutPhoneItem(mContext,
									companyUser.display_name,
									companyInfo.label,
									companyInfo.content,
									imStatus != 0,
									true);
							mPhoneLayout.addView(itemVolp);
							itemMap.put(companyInfo.content, itemVolp);
							
							RingOutPhoneItem itemHDVolp = new RingOutPhoneItem(mContext, 
									companyUser.display_name, 
									companyInfo.label, 
									companyInfo.content, 
									imStatus != 0, 
									true,
									true);
							mPhoneLayout.addView(itemHDVolp);
							itemMap.put(companyInfo.content, itemHDVolp);
						}else {
							// Every other company label produces one row, enabled by the PSTN
							// permission. The last argument is true for rows from company data and
							// false for the address-book rows added below.
							RingOutPhoneItem item = new RingOutPhoneItem(mContext,
									companyUser.display_name,
									companyInfo.label,
									companyInfo.content,
									hasPSTN,
									true);
							mPhoneLayout.addView(item);
							itemMap.put(companyInfo.content, item);
						}
					}
				}
			}
			
			// Address-book contacts are matched by the company user's display name. Their numbers
			// are added only if not already listed.
			List<Long> idList = ContactsUtils.lookupContactIDByName(mContext, companyUser.display_name, true);
			if(idList != null && idList.size() > 0) {
				List<TaggedContactPhoneNumber> numberList;
				for(Long contactId : idList) {
					numberList = ContactsUtils.getPersonalContactPhoneNumbers(mContext, contactId);
					if(numberList != null && numberList.size() > 0) {
						for (TaggedContactPhoneNumber phoneNumber : numberList) {
							// Duplicates are detected by exact originalNumber text, so the same
							// number written differently (for example with and without spaces)
							// still gets two rows.
							if(!itemMap.containsKey(phoneNumber.originalNumber)) {
								RingOutPhoneItem item = new RingOutPhoneItem(mContext, 
										companyUser.display_name, 
										phoneNumber.numberTag, 
										phoneNumber.originalNumber, 
										hasPSTN, 
										false);
								mPhoneLayout.addView(item);
								itemMap.put(phoneNumber.originalNumber, item);
							}
						}
					}else {
						continue;
					}
				}
			}
			// Called once, after all rows have been added.
			mPhoneLayout.invalidate();
		}
	}
	
	private void updateEasiioFriends() {
		// mSearchItem is non-null here because buildLayout only calls this for type 9.
		EasiioFriendBean easiioFriend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(mContext, 
				mUserId, mSearchItem.contact);
		if(easiioFriend != null) {
			try {
				if(!TextUtils.isEmpty(easiioFriend.head_image)) {
					new Thread(new LoadImageRunnable(mHandler, 
							1003,
							easiioFriend.head_image)).start();
				}
				mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
			} catch (Exception e) {
				MarketLog.e(TAG, "set photo failed : " + e.toString());
			}
			
			mNameView.setText(easiioFriend.display_name);
			// Friends have no presence status: the icon is hidden and the text is a fixed title.
			mStatusImageView.setVisibility(View.GONE);
			mStatusView.setText(R.string.title_easiio_friends);
			
			Map<String, RingOutPhoneItem> itemMap = new HashMap<String, RingOutPhoneItem>();
			boolean hasPSTN = EasiioProviderHelper.getPSTNAuth(mContext) == 1? true : false;
			
			// The friend's id gets a single userid row, always enabled regardless of status or
			// PSTN permission.
			RingOutPhoneItem itemHDVolp = new RingOutPhoneItem(mContext, 
					easiioFriend.display_name, 
					"userid", 
					easiioFriend.easiio_id, 
					true, 
					true);
			mPhoneLayout.addView(itemHDVolp);
			itemMap.put(easiioFriend.easiio_id, itemHDVolp);
			
			List<Long> idList = ContactsUtils.lookupContactIDByName(mContext, easiioFriend.display_name, true);
			if(idList != null && idList.size() > 0) {
				List<TaggedContactPhoneNumber> numberList;
				for(Long contactId : idList) {
					numberList = ContactsUtils.getPersonalContactPhoneNumbers(mContext, contactId);
					if(numberList != null && numberList.size() > 0) {
						for (TaggedContactPhoneNumber phoneNumber : numberList) {
							if(!itemMap.containsKey(phoneNumber.originalNumber)) {
								RingOutPhoneItem item = new RingOutPhoneItem(mContext, 
										easiioFriend.display_name, 
										phoneNumber.numberTag, 
										phoneNumber.originalNumber, 
										hasPSTN, 
										false);
								mPhoneLayout.addView(item);
								itemMap.put(phoneNumber.originalNumber, item);
							}
						}
					}else {
						continue;
					}
				}
			}
			mPhoneLayout.invalidate();
		}
	}
	
	/**
	 * Unlike the other two fillers, the photo is loaded synchronously, so mHandler is not
	 * involved.
	 */
	private void updateLocalUser() {
		ContactInfo contactInfo =ContactsUtils.getContactInfoByContactId(mContext, mContactId);
		if(contactInfo != null) {
			mNameView.setText(contactInfo.displayName);
			mStatusImageView.setVisibility(View.GONE);
			mStatusView.setText(R.string.title_native_contacts);
			try {
				// If loading throws, the error is logged and the photo view keeps whatever the
				// inflated layout gave it.
				Bitmap bitmap = ContactsUtils.getContactInfoPhoto(mContext, contactInfo.photoId);
				if(bitmap != null) {
					bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
					mPhotoView.setImageBitmap(bitmap);
				}else {
					mPhotoView.setImageResource(R.drawable.icon_contact_list_default_photo);
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "set photo failed : " + e.toString());
			}
			
			boolean hasPSTN = EasiioProviderHelper.getPSTNAuth(mContext) == 1? true : false;
			Map<String, RingOutPhoneItem> itemMap = new HashMap<String, RingOutPhoneItem>();
			
			// The name lookup here passes false, where both other fillers pass true.
			List<Long> idList = ContactsUtils.lookupContactIDByName(mContext, contactInfo.displayName, false);
			if(idList != null && idList.size() > 0) {
				List<TaggedContactPhoneNumber> numberList;
				for(Long contactId : idList) {
					numberList = ContactsUtils.getPersonalContactPhoneNumbers(mContext, contactId);
					if(numberList != null && numberList.size() > 0) {
						for (TaggedContactPhoneNumber phoneNumber : numberList) {
							if(!itemMap.containsKey(phoneNumber.originalNumber)) {
								RingOutPhoneItem item = new RingOutPhoneItem(mContext, 
										contactInfo.displayName, 
										phoneNumber.numberTag, 
										phoneNumber.originalNumber, 
										hasPSTN, 
										false);
								mPhoneLayout.addView(item);
								itemMap.put(phoneNumber.originalNumber, item);
							}
						}
					}else {
						continue;
					}
				}
			}
			mPhoneLayout.invalidate();
		}
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the dialog, so the
	 * bitmap is rounded and set on that thread. Only code 1003 is acted on.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1003:
				// A null result means the fetch produced no bitmap, and the default photo stays in
				// place.
				if(msg.obj != null) {
					try {
						Bitmap b = (Bitmap) msg.obj;
						if(b != null) {
							b = BitmapUtils.getRoundedCornerBitmap(b, EasiioConstants.AVATAR_ROUND_LENGTH);
							mPhotoView.setImageBitmap(b);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
		
	};

}
