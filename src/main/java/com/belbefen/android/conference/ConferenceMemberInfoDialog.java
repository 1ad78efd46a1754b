/*
 * Shows a dialog with one conference member's details, resolving the member first as a company
 * user and otherwise as a local phone contact. The constructor picks the source and calls
 * buildLayout, which inflates the view, finds its widgets and then fills them through
 * refreshCompanyUser or refreshContact according to contactType. When the local lookup finds no
 * contact, a plain message dialog is built instead and no widget field is set. The company path
 * loads the head image on a background thread and hands the bitmap back through mHandler. show()
 * must be called after construction to display whichever dialog was built.
 */
package com.belbefen.android.conference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.EmailContact;
import com.belbefen.android.contacts.TaggedContactPhoneNumber;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.company.CompanyUserInfo;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.widgets.ContactInfoItem;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ConferenceMemberInfoDialog {

	/**
	 * Tag passed to MarketLog when setting the photo fails.
	 */
	public static final String TAG = "[EASIIO] ConferenceInfoDialog";
	
    /**
     * Values of contactType; buildLayout compares against CONTACT_TYPE_COMPANY and sends every
     * other value to refreshContact.
     */
    public static final int CONTACT_TYPE_COMPANY = 0;
    public static final int CONTACT_TYPE_LOCAL = 1;
	
	private Context mContext;
	/**
	 * Set by the constructor on every normal return, either to the member dialog from buildLayout
	 * or to the not-found message dialog.
	 */
	private EasiioAlertDialog mEasiioAlertDialog;
	private long mUserId;
	/**
	 * Non-null only when one of the two CompanyDAO lookups matched, and in that case mContactInfo
	 * is never assigned.
	 */
	private CompanyUser mCompanyUser;
	private ContactInfo mContactInfo;
	
	private ImageView mPhotoView;
	
    private TextView mNameView;
    private TextView mCompanyView;
    private TextView mDepartmentView;
    private View mNoContactView;
    private LinearLayout mContactInfoPhoneTitleView;
    private LinearLayout mContactInfoMailTitleView;
    private LinearLayout mContactInfoPhoneLayout;
    private LinearLayout mContactInfoMailLayout;
    private Button mOkButton;
    /**
     * Chosen in the constructor before buildLayout runs, since buildLayout reads it to pick the
     * refresh method.
     */
    private int contactType;

	/**
	 * Created from the constructor's Activity and used only by the message button on company phone
	 * rows.
	 */
	private NewMessageAgent mNewMessageAgent;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates the dialog. The bitmap produced on the loader thread is therefore applied to
	 * mPhotoView on that creating thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message message){
			switch (message.what) {
				case 1003: // head image loaded by LoadImageRunnable
					try {
						// A null bitmap leaves the default photo in place; otherwise it goes
						// through BitmapUtils.toRoundBitmap before display.
						Bitmap bitmap = (Bitmap) message.obj;
						if (bitmap != null){
							bitmap = BitmapUtils.toRoundBitmap(bitmap);
							mPhotoView.setImageBitmap(bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
			}
			
		}
	};
	
	/**
	 * dialinNumber feeds both CompanyDAO lookups and the local contact binding. The context must
	 * be an Activity, since it is cast unchecked for NewMessageAgent; any other Context throws
	 * ClassCastException here.
	 */
	public ConferenceMemberInfoDialog(Context context, long userId,
            String dialinNumber) {
		this.mContext = context;
		this.mUserId = userId;
		Activity activity = (Activity) context;
		mNewMessageAgent = new NewMessageAgent(activity);
		
		// The lookup by member id is tried first; the lookup by contact number runs only when that
		// returns null.
		mCompanyUser = CompanyDAO.getCompanyUserByEasiioId(this.mContext, this.mUserId, dialinNumber, true);
    	if (mCompanyUser == null){
    		mCompanyUser = CompanyDAO.getCompanyUserByContactNumber(this.mContext, this.mUserId, dialinNumber, true);
    	}
    	
    	if (mCompanyUser != null) { // it's an common company user
            contactType = CONTACT_TYPE_COMPANY;
        } else { // it's a local contact
            // Local path: the number is bound to a phone contact, and that binding's contact_id is
            // used to load the ContactInfo.
            ContactBinding binding = ContactsUtils.bindContactByNumber(
            		mContext, dialinNumber);
            mContactInfo = ContactsUtils.getContactInfoByContactId(mContext,
                    binding.contact_id);
            // No contact found: a title-and-message dialog replaces the member layout. The early
            // return skips buildLayout, so every view field stays null and neither refresh method
            // may run.
            if (mContactInfo == null) {
                EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(
                		mContext);
                builder.setIcon(R.drawable.icon_dialog_title_info);
                builder.setTitle(R.string.title_member_info);
                builder.setMessage(R.string.conference_find_contact_failed);
                mEasiioAlertDialog = builder.create();
                return;
            }
            contactType = CONTACT_TYPE_LOCAL;
        }
        // Reached with exactly one of mCompanyUser or mContactInfo set, matching contactType.
        buildLayout();
	}
	
	public void show() {
        if (mEasiioAlertDialog != null) {
            mEasiioAlertDialog.show();
            // Sizing is applied only after show(), so DialogUtils works on a dialog that is
            // already showing.
            DialogUtils.setDialogWidthHeightMin(mContext, mEasiioAlertDialog);
        }
    }

	
	
	private void buildLayout() {
		
		// Inflated without a parent and handed to the builder as content before the dialog is
		// created; the widgets are then looked up from this same view.
		final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_conference_member_info_c, null);
		
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(mContext);
		
		builder.setContentView(view);
		
		mEasiioAlertDialog = builder.create();
		
		mNameView = (TextView)view.findViewById(R.id.name_view);
		mCompanyView = (TextView)view.findViewById(R.id.company_view);
		mDepartmentView = (TextView)view.findViewById(R.id.department_view);
		mPhotoView = (ImageView)view.findViewById(R.id.photo_view);

        mContactInfoPhoneTitleView = (LinearLayout)view
                .findViewById(R.id.contact_info_phone_title);
        mContactInfoPhoneLayout = (LinearLayout)view
                .findViewById(R.id.contact_info_phone_layout);
        mContactInfoMailTitleView = (LinearLayout)view
                .findViewById(R.id.contact_info_mail_title);
        mContactInfoMailLayout = (LinearLayout)view
                .findViewById(R.id.contact_info_mail_layout);
        // Starts hidden; the refresh method decides whether to show it once the phone and mail
        // lists are known.
        mNoContactView = view.findViewById(R.id.no_contact_info_view);
        mNoContactView.setVisibility(View.GONE);
        mOkButton  = (Button)view.findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEasiioAlertDialog.dismiss();
			}
		});
        
        // Every widget field must be assigned above before either refresh runs, since both write
        // to them directly.
        if (contactType == CONTACT_TYPE_COMPANY){
        	refreshCompanyUser();
        }
        else{
        	refreshContact();
        }
        
	}
	
	/**
	 * Fills the widgets from mCompanyUser in order: header texts, photo, and then phone and mail
	 * rows built from its contact_info_list.
	 */
	private void refreshCompanyUser() {
        // the company user entry itself is never treated as empty
        boolean isUserEmpty = false;

        // A missing value or the literal text "null" hides the view instead of showing it. For
        // example, a display_name of "null" leaves no name line, and the next two checks work the
        // same way.
        if (!TextUtils.isEmpty(mCompanyUser.display_name) && !mCompanyUser.display_name.equals("null")){
        	mNameView.setText(mCompanyUser.display_name);
        }
        else {
        	mNameView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(mCompanyUser.title) && !mCompanyUser.title.equals("null")){
        	mCompanyView.setText(mCompanyUser.title);
        }
        else {
        	mCompanyView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(mCompanyUser.department) && !mCompanyUser.department.equals("null")){
        	mDepartmentView.setText(mCompanyUser.department);
        }
        else {
        	mDepartmentView.setVisibility(View.GONE);
        }
        
        try {
			// The image thread starts before the default image is set. mHandler belongs to this
			// same thread, so the loaded bitmap cannot be applied until this method returns and
			// always lands after the default.
			if (!TextUtils.isEmpty(mCompanyUser.head_image)){
				new Thread(new LoadImageRunnable(mHandler, 1003, mCompanyUser.head_image)).start();
			}
			mPhotoView.setImageResource(R.drawable.icon_contact_list_default_round_photo);
		}catch (Exception e) {
			MarketLog.e(TAG, "set photo failed : " + e.toString());
		}

        mContactInfoPhoneLayout.removeAllViews();
        mContactInfoMailLayout.removeAllViews();
        final List<TaggedContactPhoneNumber> phoneList = new ArrayList<TaggedContactPhoneNumber>();
        final List<EmailContact> mailList = new ArrayList<EmailContact>();
        if (mCompanyUser.contact_info_list != null) {
            // contact_type 0 becomes a phone entry and 1 a mail entry; null entries and any other
            // type are dropped. Each entry carries the user's display_name, with the info's label
            // as its tag.
            for (CompanyUserInfo contactInfo : mCompanyUser.contact_info_list) {
                if (contactInfo != null) {
                    if (contactInfo.contact_type == 0) { // phone number
                        TaggedContactPhoneNumber tempPhoneNumber = new TaggedContactPhoneNumber();
                        tempPhoneNumber.displayName = mCompanyUser.display_name;
                        tempPhoneNumber.numberTag = contactInfo.label;
                        tempPhoneNumber.originalNumber = contactInfo.content;
                        phoneList.add(tempPhoneNumber);
                    } else if (contactInfo.contact_type == 1){ // email
                        EmailContact tempEmailContact = new EmailContact();
                        tempEmailContact.displayName = mCompanyUser.display_name;
                        tempEmailContact.emailTag = contactInfo.label;
                        tempEmailContact.emailAddress = contactInfo.content;
                        mailList.add(tempEmailContact);
                    }
                }
            }
        }

        boolean isPhoneEmpty;
        // Section visibility is decided by list size alone; rows below are added only for entries
        // with a non-empty originalNumber.
        if (phoneList != null && phoneList.size() > 0) {
            mContactInfoPhoneLayout.setVisibility(View.VISIBLE);
            mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
            isPhoneEmpty = false;

            for (final TaggedContactPhoneNumber phoneNumber : phoneList) {
                if (phoneNumber != null
                        && !TextUtils.isEmpty(phoneNumber.originalNumber)) {
                	// Kind 1 marks phone rows and 2 mail rows throughout this class. Only this
                	// phone row gets a listener, and only its message action does anything: it
                	// sends to the row's number through mNewMessageAgent.
                	ContactInfoItem item = new ContactInfoItem(this.mContext,
                            1,
                            new ContactInfoItem.OnClickItemButtonListener() {

                                @Override
                                public void onClickMessageButton() {
                                    if (mNewMessageAgent != null) {
                                        mNewMessageAgent
                                                .sendMessage(phoneNumber.originalNumber);
                                    }
                                }

                                @Override
                                public void onClickCallButton() {

                                }

                                @Override
                                public void onClickVideoButton() {

                                }
                            });
                    item.setTypeText(phoneNumber.numberTag);
                    item.setContentText(phoneNumber.originalNumber);
                    // All row buttons are hidden first, and only the message button is shown
                    // again, when UserInfoUtils.isUserId accepts the number. Other numbers
                    // therefore offer no action.
                    item.setButtonVisibility(View.GONE);
                    if (UserInfoUtils.isUserId(phoneNumber.originalNumber)) {
                        item.setMessageButtonVisibility(View.VISIBLE);
                    }
                    mContactInfoPhoneLayout.addView(item);
                }
            }
        } else {
            mContactInfoPhoneLayout.setVisibility(View.GONE);
            mContactInfoPhoneTitleView.setVisibility(View.GONE);
            isPhoneEmpty = true;
        }

        // setMailInfo
        boolean isMailEmpty;
        if (mailList != null && mailList.size() > 0) {
            mContactInfoMailLayout.setVisibility(View.VISIBLE);
            mContactInfoMailTitleView.setVisibility(View.VISIBLE);
            isMailEmpty = false;
            for (final EmailContact email : mailList) {
                if (email != null && !TextUtils.isEmpty(email.emailAddress)) {
                	// Mail rows get no listener and keep all buttons hidden.
                	ContactInfoItem item = new ContactInfoItem(this.mContext,
                            2, null);
                    item.setTypeText(email.emailTag);
                    item.setContentText(email.emailAddress);
                    item.setButtonVisibility(View.GONE);
                    mContactInfoMailLayout.addView(item);
                }
            }
        } else {
            mContactInfoMailLayout.setVisibility(View.GONE);
            mContactInfoMailTitleView.setVisibility(View.GONE);
            isMailEmpty = true;
        }
		
        // With isUserEmpty false, this condition never holds: a company user with neither phones
        // nor mails still has the no-contact view hidden.
        if (isPhoneEmpty && isMailEmpty && isUserEmpty) {
            mNoContactView.setVisibility(View.VISIBLE);
        } else {
            mNoContactView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Mirrors refreshCompanyUser but reads the local contact. The photo is loaded synchronously by
	 * photoId, the phone and mail lists are fetched by contactId, and rows get no listener or
	 * message button.
	 */
	private void refreshContact() {
        if (!TextUtils.isEmpty(mContactInfo.displayName)
                && !mContactInfo.displayName.equals("null")) {
            mNameView.setText(mContactInfo.displayName);
        } else {
            mNameView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mContactInfo.companyName)
                && !mContactInfo.companyName.equals("null")) {
            mCompanyView.setText(mContactInfo.companyName);
        } else {
            mCompanyView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mContactInfo.department)
                && !mContactInfo.department.equals("null")) {
            mDepartmentView.setText(mContactInfo.department);
        } else {
            mDepartmentView.setVisibility(View.GONE);
        }
        try {
            // Loaded on the calling thread, unlike the company path. A null bitmap falls back to
            // the default icon, and an exception is only logged, leaving whatever image the view
            // had.
            final Bitmap bitmap = ContactsUtils.getContactInfoPhoto(mContext,
                    mContactInfo.photoId);
            if (bitmap == null) {
                mPhotoView
                        .setImageResource(R.drawable.icon_contact_list_default_round_photo);
            } else {
                mPhotoView
                        .setImageBitmap(BitmapUtils.toRoundBitmap(bitmap));
            }
        } catch (final Exception e) {
            MarketLog.e(TAG, "set photo failed : " + e.toString());
        }

        mContactInfoPhoneLayout.removeAllViews();
        mContactInfoMailLayout.removeAllViews();
        final List<TaggedContactPhoneNumber> phoneList = ContactsUtils
                .getPersonalContactPhoneNumbers(mContext, mContactInfo.contactId);
        boolean isPhoneEmpty;
        // Visibility comes from list size; the null check on the loop below lets a null list show
        // nothing without throwing.
        if (phoneList != null && phoneList.size() > 0) {
            mContactInfoPhoneLayout.setVisibility(View.VISIBLE);
            mContactInfoPhoneTitleView.setVisibility(View.VISIBLE);
            isPhoneEmpty = false;
        } else {
            mContactInfoPhoneLayout.setVisibility(View.GONE);
            mContactInfoPhoneTitleView.setVisibility(View.GONE);
            isPhoneEmpty = true;
        }
        if (phoneList != null) for (final TaggedContactPhoneNumber phoneNumber : phoneList) {
            if (phoneNumber != null
                    && !TextUtils.isEmpty(phoneNumber.originalNumber)) {
            	ContactInfoItem item = new ContactInfoItem(this.mContext,
                        1, null);
                item.setTypeText(phoneNumber.numberTag);
                item.setContentText(phoneNumber.originalNumber);
                item.setButtonVisibility(View.GONE);
                mContactInfoPhoneLayout.addView(item);
            }
        }
        final List<EmailContact> mailList = ContactsUtils.getEmailAddresses(
                mContext, mContactInfo.contactId);
        boolean isMailEmpty;
        if (mailList != null && mailList.size() > 0) {
            mContactInfoMailLayout.setVisibility(View.VISIBLE);
            mContactInfoMailTitleView.setVisibility(View.VISIBLE);
            isMailEmpty = false;
        } else {
            mContactInfoMailLayout.setVisibility(View.GONE);
            mContactInfoMailTitleView.setVisibility(View.GONE);
            isMailEmpty = true;
        }
        if (mailList != null) for (final EmailContact email : mailList) {
            if (email != null && !TextUtils.isEmpty(email.emailAddress)) {
            	ContactInfoItem item = new ContactInfoItem(this.mContext,
                        2, null);
                item.setTypeText(email.emailTag);
                item.setContentText(email.emailAddress);
                item.setButtonVisibility(View.GONE);
                mContactInfoMailLayout.addView(item);
            }
        }
        

        // Only phones and mails count here, so a contact with a name but no numbers or addresses
        // shows the no-contact view.
        if (isPhoneEmpty && isMailEmpty) {
            mNoContactView.setVisibility(View.VISIBLE);
        } else {
            mNoContactView.setVisibility(View.GONE);
        }
    }

	
	
	
	
}
