/*
 * Contact-detail screen that, on every resume, rebuilds its sections according to mContactType and
 * reuses the views and agents inherited from ContactInfoActivity. For type 1 it reads
 * mCompanyUser.contact_info_list and sorts the usable entries into phone and email lists. It then
 * renders each list as ContactInfoItem rows. Phone rows hand taps to mRingOutAgent for calls and
 * to mNewMessageAgent for messages. Email rows open a composer through EmailSender. Types 3 and 4
 * hide every detail section and show only the call/message bar.
 */
package com.belbefen.android.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.contacts.company.CompanyUserStatus;
import com.belbefen.android.contacts.company.CompanyUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.widgets.ContactInfoItem;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoActivityForStarnet extends ContactInfoActivity {
	private static final String TAG = "[EASIIO]ContactInfoActivityForStarnet";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}	
	@Override
	public void onResume() {
		super.onResume();
		// Only the values 1, 3 and 4 are handled; any other type leaves the views as the
		// superclass set them.
		if (mContactType == 1) {
			refreshCompanyUser();
			// hide call/message buttons when viewing the current user's own entry
			mBottomCallMessageView.setVisibility(("" + mUserId).equals(mCompanyUser.contact_easiio_id) ? View.GONE : View.VISIBLE);
		} else if (mContactType == 3) {
			refreshEasiioFriend();
			mBottomCallMessageView.setVisibility(View.VISIBLE);
		}  else if (mContactType == 4) {
			refreshUnknownFriend();
			mBottomCallMessageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removing old rows first matters because onResume calls this again each time the screen
	 * returns, and addView would otherwise stack duplicate rows.
	 */
	private void refreshCompanyUser(){
		mLocationButton.setVisibility(View.GONE) ;
		mContactInfoPhoneLayout.removeAllViews();
		mContactInfoMailLayout.removeAllViews();
		
		if(mCompanyUser.contact_type == 1){
			this.finish();
			return;
		}
		 
		if(mCompanyUser.contact_type == 0){
			
			// One status integer selects both the icon and the label text, so both always describe
			// the same state.
			int status = CompanyUserStatus.getCompanyUserStatusByEasiioId(mCompanyUser.contact_easiio_id);
			mContactInfoUserListView.setVisibility(View.VISIBLE);
			mContactInfoUserTitleView.setVisibility(View.VISIBLE);
			mStatusLayout.setVisibility(View.VISIBLE);
			mStatusImageView.setImageResource(CompanyUtils.getCompanyContactStatusImgRes(status));
			mStatusTextView.setText(CompanyUtils.getCompanyContactStatusStrRes(status));
			
		}
		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);
		
		// Entries are sorted into these lists first, and rendering happens afterwards in a
		// separate pass.
		List<TaggedContactPhoneNumber>phoneList = new ArrayList<TaggedContactPhoneNumber>();
		List<EmailContact>mailList = new ArrayList<EmailContact>();
		
		if(mCompanyUser.contact_info_list != null){
			for(CompanyUserInfo info:mCompanyUser.contact_info_list){
				
				// Rows with null info, empty content, the literal text "null", or the labels
				// "userid" or "ext" never reach the screen.
				if(info == null ||TextUtils.isEmpty(info.content)||info.content.equals("null")||info.label.equals("userid")||info.label.equals("ext")){
					continue;
				}
				
				// contact_type 0 means a phone number and 1 means an email; entries with any other
				// value are dropped.
				if(info.contact_type == 0){
					//phone
					TaggedContactPhoneNumber phone = new TaggedContactPhoneNumber();
					phone.displayName = mCompanyUser.display_name;
					phone.numberTag = info.label;
					phone.originalNumber = info.content;
					phoneList.add(phone);
				}else if(info.contact_type == 1){
					//mailList					
					EmailContact email = new EmailContact();
					email.displayName = mCompanyUser.display_name;
					email.emailTag = info.label;
					email.emailAddress = info.content;
					mailList.add(email);
				}
			}
		}
		
		// These flags start true and turn false only when a row is actually added; isNoUserContact
		// never changes here, so only phone and mail decide the empty view.
		boolean isNoPhoneContact = true;
		boolean isNoMailContact = true;
		boolean isNoUserContact = true;
		
		// refresh UI
		if (phoneList != null && phoneList.size() > 0) {
			mContactInfoPhoneLayout.setVisibility(View.VISIBLE);
			mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
			for (final TaggedContactPhoneNumber phone : phoneList) {
				if (phone == null || TextUtils.isEmpty(phone.originalNumber) 
						|| phone.originalNumber.equals("null")) {
					continue;
				} else {
					isNoPhoneContact = false;
				}
				// default for phone numbers
				int type = 1;
				// Row type 0 marks a user id and 1 a real number; mail rows below use 2.
				if (UserInfoUtils.isUserId(phone.originalNumber)) {
					// this is a regular USER-ID
					type = 0;
				} else {
					// this is a real phone number
					type = 1;
				}
				// The listener keeps the final phone entry; calls pass 0 for voice and 1 for
				// video, and a tap does nothing while the matching agent is null.
				ContactInfoItem item = new ContactInfoItem(this, type, new ContactInfoItem.OnClickItemButtonListener() {
						@Override
						public void onClickCallButton() {
							if (mRingOutAgent != null) {
								mRingOutAgent.call(phone.originalNumber, phone.displayName, 0);
							}
						}
						
						@Override
						public void onClickVideoButton() {
							if (mRingOutAgent != null) {
								mRingOutAgent.call(phone.originalNumber, phone.displayName, 1);
							}
						}

						@Override
						public void onClickMessageButton() {
							if (mNewMessageAgent != null) {
								mNewMessageAgent.sendMessage(phone.originalNumber);
							}
						}
					});
				item.setTypeText(phone.numberTag);
				item.setContentText(phone.originalNumber);
				mContactInfoPhoneLayout.addView(item);
			}
		}else{
			mContactInfoPhoneLayout.setVisibility(View.GONE);
			mContactInfoPhoneTitleView.setVisibility(View.GONE);
			// The menu button is hidden as soon as either the phone list or the mail list is
			// empty.
			mMenuButton.setVisibility(View.GONE);
			isNoPhoneContact = true;
		}
		
		// mails
		if (mailList != null && mailList.size() > 0) {
			mContactInfoMailLayout.setVisibility(View.VISIBLE);
			mContactInfoMailTitleView.setVisibility(View.VISIBLE);
			for (final EmailContact mail : mailList) {
				if (mail == null || TextUtils.isEmpty(mail.emailAddress) 
						|| mail.emailAddress.equals("null")) {
					continue;
				} else {
					isNoMailContact = false;
				}
				// No button listener is passed; tapping the whole row opens a composer addressed
				// to this single address.
				ContactInfoItem item = new ContactInfoItem(this, 2, null);
				item.setTypeText(mail.emailTag);
				item.setContentText(mail.emailAddress);
				item.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						EmailSender.sendEmail(ContactInfoActivityForStarnet.this, new String[]{mail.emailAddress}, null, null);
					}
				});
				mContactInfoMailLayout.addView(item);
			}
		}else{
			mContactInfoMailLayout.setVisibility(View.GONE);
			mContactInfoMailTitleView.setVisibility(View.GONE);
			mMenuButton.setVisibility(View.GONE);
			isNoMailContact = true;
		}
		
		// The empty view also shows when the lists had entries but every one of them was skipped
		// above.
		if (isNoPhoneContact && isNoMailContact && isNoUserContact) {
			mNoContactView.setVisibility(View.VISIBLE);
		} else {
			mNoContactView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Unlike refreshCompanyUser, this neither clears rows nor touches mLocationButton or
	 * mNoContactView, so those keep their earlier state.
	 */
	private void refreshEasiioFriend() {
		mContactInfoPhoneTitleView.setVisibility(View.GONE);
		mContactInfoPhoneLayout.setVisibility(View.GONE);
		mContactInfoMailLayout.setVisibility(View.GONE);
		mContactInfoMailTitleView.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.GONE);
		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);
		
	}

	/**
	 * Hides the same sections as refreshEasiioFriend, here for mContactType 4.
	 */
	private void refreshUnknownFriend() {
		mContactInfoPhoneTitleView.setVisibility(View.GONE);
		mContactInfoPhoneLayout.setVisibility(View.GONE);
		mContactInfoMailLayout.setVisibility(View.GONE);
		mContactInfoMailTitleView.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.GONE);
		mContactInfoUserListView.setVisibility(View.GONE);
		mContactInfoUserTitleView.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause(){
		super.onPause();	
		MarketLog.d(TAG, "onPause...");
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MarketLog.d(TAG, "onDestroy...");
	}
}
