/*
 * A tappable row for one way of calling a contact. init inflates the row and greys and disables it
 * when the entry is not enabled. It picks the text from the phone type: the "userid" type shows a
 * free voice or video call label with the tag hidden, and any other type shows the number with a
 * tag. A tap builds a RingOutAgent from the hosting Activity and calls the stored phone and name,
 * passing 1 for video and 0 otherwise. Any exception, including one from a context that is not an
 * Activity, is logged rather than thrown.
 */
package com.belbefen.android.utils.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.ringout.RingOutAgent;
import com.lanvazo.android.logging.MarketLog;

public class RingOutPhoneItem extends LinearLayout {

    private TextView mTagView;
    private TextView mContentView;
    // ringout call
    private String mPhone;
    private String mName;
    public Context mContext;
    private boolean mIsEnable;
    private boolean mIsCompanyUser;
    private String mPhoneType;
    private boolean mHasVideo;

    /**
     * A row built this way has no inflated content and no click handler, since init is not called.
     */
    public RingOutPhoneItem(Context context) {
        super(context);
    }

    public RingOutPhoneItem(Context context, String name, String phoneType, String phone,
            boolean enable,
            boolean isCompanyUser) {
        super(context);
        mContext = context;
        mName = name;
        mPhoneType = phoneType;
        mPhone = phone;
        mIsCompanyUser = isCompanyUser;
        mIsEnable = enable;
        // Rows from this constructor always place voice calls.
        mHasVideo = false;
        init();
    }

    /**
     * Rows built with this constructor set mHasVideo from video, so taps pass 1 to RingOutAgent.call
     * only for a video call.
     */
    public RingOutPhoneItem(Context context, String name, String phoneType, String phone,
            boolean enable,
            boolean isCompanyUser, boolean video) {
        super(context);
        mContext = context;
        mName = name;
        mPhoneType = phoneType;
        mPhone = phone;
        mIsCompanyUser = isCompanyUser;
        mIsEnable = enable;
        mHasVideo = video;
        init();
    }

    private void init() {
        if (mContext != null) {
            inflate(mContext, R.layout.ringout_phone_item_layout, this);
            mTagView = (TextView) this.findViewById(R.id.phone_tag_view);
            mContentView = (TextView) this.findViewById(R.id.phone_content_view);

            // A disabled row still shows its text, only in a fixed pale colour.
            if (!mIsEnable) {
                mContentView.setTextColor(Color.parseColor("#E0E0E0"));
                mTagView.setTextColor(Color.parseColor("#E0E0E0"));
            }
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Activity mActivity = (Activity) mContext;
                        RingOutAgent mRingOutAgent = new RingOutAgent(mActivity);
                        mRingOutAgent.call(mPhone, mName, mHasVideo ? 1 : 0);
                    } catch (Exception e) {
                        MarketLog.w("RingOutPhoneItem", "Unable to place call", e);
                    }

                }
            });
            // A disabled view does not deliver clicks, so the listener above runs only for enabled
            // entries.
            this.setEnabled(mIsEnable);
            
            // phoneType must not be null, since equals is called on it directly.
            if (mPhoneType.equals("userid")) {
                if (mHasVideo) {
                    mContentView.setText(R.string.free_video_call);
                    mTagView.setVisibility(View.GONE);
                } else {
                    mContentView.setText(R.string.free_voice_call);
                    mTagView.setVisibility(View.GONE);
                }
            } else {
                mContentView.setText(mPhone);
                if (mIsCompanyUser) {
                    // For company users, ContactInfoItem maps the type code to the text shown;
                    // other contacts show the type as given.
                    mTagView.setText(ContactInfoItem.getCompanyContactTypeId(mPhoneType));
                } else {
                    mTagView.setText(mPhoneType);
                }
            }
        }
    }
}
