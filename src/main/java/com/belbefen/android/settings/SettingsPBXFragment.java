/*
 * Shows the signed-in user's profile summary and a list of settings entries, and opens the
 * matching activity when an entry is tapped. onCreateView inflates the layout, binds the views
 * through initView and listenerButton, then marks the view prepared. updateUserInfo fills the
 * views only when the view is prepared and a visibility hint has arrived, so whichever of the two
 * happens last triggers the first fill. The profile text merges the local UserInfo record with the
 * company directory entry for mUserId, and the avatar is loaded on a background thread and
 * delivered back through mHandler. The hardphone entry either opens the scanner to bind or, when
 * already bound, asks for confirmation and calls the unbind API, logging out on success.
 */
package com.belbefen.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.zxing.CaptureActivity;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SettingsAPI;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

import org.apache.http.util.TextUtils;

public class SettingsPBXFragment extends Fragment {

    public final static String TAG = "[EASIIO]SettingsFragment";
    
    /**
     * Profile header views filled by updateUserInfo; the photo view changes only when a loaded
     * avatar reaches mHandler.
     */
    private ImageView mDefaultPhotoView;
    private TextView mDisplayNameView;
    private TextView mExtNumberView;
    private TextView mEasiioPhoneView;
    
    private View mAccountSettingsView;
    private View mSuggestionsView;
    private View mAboutAppView;
    
    /**
     * Entries hidden in initView and shown again by updateUserInfo according to the user's
     * organisation, manager level and share permission.
     */
    private View mInviteMemberView;
    private View mIMSShareView;
    
    private View mSettingsView;
    private View mShareView;
    private View mBindHardphoneView;
    /**
     * Label of the bind entry, switched between the bind and unbind strings by updateUserInfo from
     * the same stored flag the click handler reads.
     */
    private TextView mBindHardphoneTextView;
    
    /**
     * Separator lines whose visibility follows the two optional entries, as decided near the end
     * of updateUserInfo.
     */
    private View mMiddleLineView;
    private View mMiddleLineView2;
    
    public SettingsPBXFragment() {
        MarketLog.i(TAG, "SettingsPBXFragment instance");
    }

    /**
     * Factory used in place of the constructor; it passes no arguments, so the fragment has no
     * argument bundle.
     */
    public static SettingsPBXFragment newInstance() {
        SettingsPBXFragment f =  new SettingsPBXFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MarketLog.i(TAG, "onAttach...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLog.i(TAG, "onCreate...");
        
        // Resetting the three flags here means a recreated fragment again waits for both a view
        // and a visibility hint before loading data.
        mIsViewPrepared = false;
        mIsVisible = false;
        mIsInitData = false;
        
        // Read here and again in onResume; updateUserInfo uses it for the company directory lookup
        // and as the last-resort display name.
        mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MarketLog.i(TAG, "onCreateView...");
        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.settings_fragment_pbx_layout, container,
                false);
        // Views must be bound before updateUserInfo runs, because it writes to them without null
        // checks.
        initView(v);
        
        // Setting the flag before the call lets updateUserInfo proceed at once when the visibility
        // hint arrived before the view existed.
        mIsViewPrepared = true;
        updateUserInfo();
        
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MarketLog.i(TAG, "onViewCreated...");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint is acted on; data is loaded once here, and later visible hints skip the
        // reload because mIsInitData is already set.
        if( this.getUserVisibleHint() ) {
            mIsVisible = true;
            if( !mIsInitData ) {
                updateUserInfo();
            }
        }
    }

    @Override
    public void onResume() {
        MarketLog.i(TAG, "onResume...");
        super.onResume();
        
        // Re-read on every resume so a changed user is picked up for the next fill; the text
        // already shown is not refreshed here.
        mUserId = EasiioProviderHelper.getCurrentUserId(getActivity());
    }

    @Override
    public void onPause() {
        MarketLog.i(TAG, "onPause...");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MarketLog.i(TAG, "onDestroy...");
        super.onDestroy();
    }

    /**
     * Caches every child view the fragment touches and hides the optional entries and their
     * separators until updateUserInfo decides on them.
     */
    private void initView(View view) {
        // user info view
        mDefaultPhotoView = (ImageView) view.findViewById(R.id.settings_photo_view);
        mDisplayNameView = (TextView) view.findViewById(R.id.settings_name_view);
        mExtNumberView = (TextView) view.findViewById(R.id.settings_ext_number_view);
        mEasiioPhoneView = (TextView) view.findViewById(R.id.settings_easiio_phone_view);
        
        // view for item
        mAccountSettingsView = view.findViewById(R.id.settings_default_card_view);
        mSuggestionsView = view.findViewById(R.id.settings_suggestions_view);
        mAboutAppView = view.findViewById(R.id.settings_about_view);
        mInviteMemberView = view.findViewById(R.id.settings_invite_member_view);
        mIMSShareView = view.findViewById(R.id.settings_ims_share_view);
        mSettingsView = view.findViewById(R.id.settings_settings_view);
        mShareView = view.findViewById(R.id.settings_share_application);
        mBindHardphoneView = view.findViewById(R.id.settings_bind_hardphone_view);
        mBindHardphoneTextView = (TextView) view.findViewById(R.id.bind_hardphone_textview);
        
        mMiddleLineView = view.findViewById(R.id.settings_line_middle_view);
        mMiddleLineView2 = view.findViewById(R.id.settings_line_middle_view2);
        mMiddleLineView.setVisibility(View.GONE);
        mMiddleLineView2.setVisibility(View.GONE);
        
        mInviteMemberView.setVisibility(View.GONE);
        mIMSShareView.setVisibility(View.GONE);
        
        // listen button's click
        listenerButton();
    }

    /**
     * Wires a click handler to each entry. The first three check that the activity is attached and
     * not finishing and log any failure instead of throwing; the others start their activity
     * directly.
     */
    private void listenerButton() {
        // The listener of account settings button
        mAccountSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity activity = SettingsPBXFragment.this.getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        Intent i = new Intent(activity, AccountSettings2Activity.class);
                        activity.startActivity(i);
                    } else {
                        MarketLog.e(TAG, "activity is null or finishing.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // The listener of suggestion button
        mSuggestionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity activity = SettingsPBXFragment.this.getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        Intent i = new Intent(activity, SuggestionsActivity.class);
                        activity.startActivity(i);
                    } else {
                        MarketLog.e(TAG, "activity is null or finishing.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // The listener of about event
        mAboutAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity activity = SettingsPBXFragment.this.getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        Intent i = new Intent(activity, AboutYercardActivity.class);
                        activity.startActivity(i);
                    } else {
                        MarketLog.e(TAG, "activity is null or finishing.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // The listener of invite member event
        mInviteMemberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsPBXFragment.this.getActivity(), InviteMemberActivity.class);
                SettingsPBXFragment.this.getActivity().startActivity(i);
            }
        });
        
        // The listener of ims share event
        mIMSShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsPBXFragment.this.getActivity(), IMSShareActivity.class);
                SettingsPBXFragment.this.getActivity().startActivity(i);
            }
        });
        
        // The listener of settings event
        mSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsPBXFragment.this.getActivity(), SettingsActivity.class);
                SettingsPBXFragment.this.getActivity().startActivity(i);
            }
        });
        
        // The listener of share application event
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsPBXFragment.this.getActivity(), ShareApplicationActivity.class);
                SettingsPBXFragment.this.getActivity().startActivity(i);
            }
        });
        
        // The listener of bind hardphone view
        mBindHardphoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored bind state decides the action on each tap, so the label set in
                // updateUserInfo and this branch agree as long as that state is unchanged.
                boolean isBindHardPhone = EasiioProviderHelper.hasSVP3300Bind(getActivity());
                if( isBindHardPhone ) {
                    // show unbind hardphone dialog
                    showUnbindHardPhoneDialog();
                } else {
                    // go to bind svp3300 hardphone page
                    Intent i = new Intent(SettingsPBXFragment.this.getActivity(), CaptureActivity.class);
                    SettingsPBXFragment.this.getActivity().startActivity(i);
                }
            }
        });
    }
    
    /**
     * Lazy-load guards: updateUserInfo needs both mIsViewPrepared and mIsVisible, and mIsInitData
     * records that a fill has been attempted.
     */
    private boolean mIsViewPrepared = false; // whether view have been prepared
    private boolean mIsVisible = false; // whether current fragment is visible
    private boolean mIsInitData = false;
    private long mUserId;
    
    /**
     * Does nothing unless the view is prepared and the fragment visible. Each value starts empty,
     * is taken from UserInfo first, then filled from the company directory entry where still
     * empty, and the display name finally falls back to the numeric user id.
     */
    public void updateUserInfo() {
        if( mIsViewPrepared && mIsVisible) {
            try {
                String displayName = "";
                String extNumber = "";
                String easiioPhone = "";
                String headImage = "";
                
                UserInfo userInfo = UserInfoDAO.getUserInfo(getActivity());
                if( userInfo != null ) {
                    displayName = userInfo.user_display_name;
                    extNumber = userInfo.ext;
                    easiioPhone = userInfo.easiio_phone;
                    headImage = userInfo.user_head_image;
                }
                
                // The id is passed both as a number and as a string; this entry only fills values
                // UserInfo left empty, and it never supplies the phone number.
                CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(getActivity(), mUserId, String.valueOf(mUserId));
                if( user != null ) {
                    if( TextUtils.isEmpty(displayName) ) {
                        displayName = user.display_name;
                    }
                    if( TextUtils.isEmpty(extNumber) ) {
                        extNumber = user.ext;
                    }
                    if( TextUtils.isEmpty(headImage) ) {
                        headImage = user.head_image;
                    }
                }
                
                // Example: with no UserInfo and no company entry, a user id of 1234 is shown as
                // the name "1234".
                if( TextUtils.isEmpty(displayName) ) {
                    displayName = String.valueOf(mUserId);
                }
                
                mDisplayNameView.setVisibility(View.VISIBLE);
                mDisplayNameView.setText(displayName);
                
                // An empty extension hides the line instead of showing the format string with a
                // blank value.
                if( TextUtils.isEmpty(extNumber) ) {
                    mExtNumberView.setVisibility(View.GONE);
                } else {
                    mExtNumberView.setVisibility(View.VISIBLE);
                    mExtNumberView.setText(getString(R.string.user_info_ext_number, extNumber));
                }
                
                boolean isFreeOrg = EasiioProviderHelper.isFreeOrgMember(getActivity());
                // Only manager level 1 counts as admin; the invite entry is shown solely to admins
                // who are not members of a free organisation.
                boolean isAdmin = (EasiioProviderHelper.getManagerLevel(getActivity()) == 1 ? true : false);
                mInviteMemberView.setVisibility( (isFreeOrg || !isAdmin) ? View.GONE : View.VISIBLE );
                boolean hasIMSSharePermission = EasiioProviderHelper.hasIMSSharePermission(getActivity());
                mIMSShareView.setVisibility( hasIMSSharePermission ? View.VISIBLE : View.GONE );
                
                // Separators follow the optional entries: both visible shows both lines, only
                // invite shows the first line, only share shows the second, none hides both.
                if( mInviteMemberView.getVisibility() == View.VISIBLE
                        && mIMSShareView.getVisibility() == View.VISIBLE) {
                    // show all
                    mMiddleLineView.setVisibility(View.VISIBLE);
                    mMiddleLineView2.setVisibility(View.VISIBLE);
                } else if ( mInviteMemberView.getVisibility() == View.VISIBLE ) {
                    // only show invite member
                    mMiddleLineView.setVisibility(View.VISIBLE);
                    mMiddleLineView2.setVisibility(View.GONE);
                } else if ( mIMSShareView.getVisibility() == View.VISIBLE ) {
                    // only show ims share
                    mMiddleLineView.setVisibility(View.GONE);
                    mMiddleLineView2.setVisibility(View.VISIBLE);
                } else {
                    // hide two lines
                    mMiddleLineView.setVisibility(View.GONE);
                    mMiddleLineView2.setVisibility(View.GONE);
                }
                
                // The phone line is hidden when no phone is stored and for users whose register
                // flag is 1.
                boolean isRegisterUser = (EasiioProviderHelper.getRegisterFlag(getActivity()) == 1 ? true : false) ;
                if( TextUtils.isEmpty(easiioPhone) || isRegisterUser ) {
                    mEasiioPhoneView.setVisibility(View.GONE);
                } else {
                    // Example: "+8613812345678" becomes "13812345678" when
                    // UserInfoUtils.isChinesePhone accepts the remainder; otherwise each "+86" is
                    // replaced by "0", so "+861012345678" becomes "01012345678". Numbers without
                    // the prefix are shown unchanged.
                    if( easiioPhone.startsWith("+86") ) {
                        // Chinese phone number: strip the +86 prefix
                        String number = easiioPhone.substring(3);
                        if( UserInfoUtils.isChinesePhone(number) ) {
                            easiioPhone = easiioPhone.substring(3);
                        } else {
                            easiioPhone = easiioPhone.replace("+86", "0");
                        }
                    }
                    
                    mEasiioPhoneView.setVisibility(View.VISIBLE);
                    mEasiioPhoneView.setText(getString(R.string.user_info_easiio_phone, easiioPhone));
                }
                
                // set head image
                if( !TextUtils.isEmpty(headImage) ) {
                    // The avatar is loaded off the UI thread; the runnable gets mHandler and code
                    // 1001, the only code handleMessage acts on.
                    new Thread(new LoadImageRunnable(mHandler, 1001, headImage)).start();
                }
                
                boolean isBindHardPhone = EasiioProviderHelper.hasSVP3300Bind(getActivity());
                if( isBindHardPhone ) {
                    mBindHardphoneTextView.setText(R.string.unbind_svp3300);
                } else {
                    mBindHardphoneTextView.setText(R.string.bind_svp3300);
                }
            } catch (Exception ex) {
                MarketLog.e(TAG, "updateUserInfo failed, e = " + ex.toString());
            }
            
            mIsInitData = true;
        }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment, where it can touch the views; messages with any code other than 1001 are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1001: // head image loaded
                    try {
                        // msg.obj is taken as a Bitmap; null leaves the current photo, otherwise
                        // the image is rounded with AVATAR_ROUND_LENGTH before display.
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if( bitmap != null ) {
                            bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
                            mDefaultPhotoView.setImageBitmap(bitmap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    break;
            }
        }
    };
    
    /**
     * Asks for confirmation first; cancel does nothing, and only the confirm button calls
     * unbindHardPhone.
     */
    private void showUnbindHardPhoneDialog() {
        DialogUtils.showEasiioAlertDialog(getActivity(), 
                R.string.unbind_svp3300, 
                R.string.unbind_svp3300_msg, 
                R.string.dialog_unbind, 
                new DialogUtils.OnClickConfirmButtonListener() {
            @Override
            public void onClick() {
                unbindHardPhone();
            }
        }, new DialogUtils.OnClickCancelButtonListener() {
            @Override
            public void onClick() {}
        });
    }

    private void unbindHardPhone() {
        // The progress dialog is cancelable, and cancelling it cancels the queued requests
        // carrying the unbind tag.
        final Dialog progressDialog = DialogUtils.showProgressDialog(getActivity(), R.string.unbind_svp3300, true, new OnProgressDialogCancelListener() {
            @Override
            public void onProgressDialogCancel() {
                try {
                    EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.UNBIND_SVP3300_TAG); // cancel all request
                } catch (Exception ex) { }
            }
        });
        SettingsAPI.unBindSVP3300(getActivity(), new IResponseListener() {
            @Override
            public void onResponseResult(boolean isSuccess, int errorCode, String responseString) {
                try {
                    // The dialog is dismissed for both outcomes, and any exception from dismissing
                    // is ignored.
                    progressDialog.dismiss();
                } catch (Exception ex) { }
                
                if( isSuccess ) {
                    // On success the host activity is cast to EasiioHomeFragmentPBXActivity and
                    // logged out; if the cast or logout throws, the error is swallowed and the
                    // toast still follows.
                    try { // popup to login page
                        ((EasiioHomeFragmentPBXActivity)getActivity()).logout(false);
                    } catch (Exception ex) { }
                    
                    Toast.makeText(SettingsPBXFragment.this.getActivity(), 
                            R.string.unbind_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsPBXFragment.this.getActivity(), 
                            R.string.unbind_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
