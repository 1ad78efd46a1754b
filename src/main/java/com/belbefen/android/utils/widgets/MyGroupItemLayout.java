/*
 * A list row for a contact group. The five-argument constructor inflates the row, hides the status
 * and cover images and labels the content as a group. It fills the name and photo from a
 * CompanyDAO lookup keyed by the user id and by the group id as a string. The UNGROUP_ITEM id
 * shows a fixed icon and the "others" label without a lookup. Each photo load also appends the
 * image key to the caller's key list, and refreshPhoto does this again on every call, so the list
 * can hold repeats.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.utils.ImageLoader;

import java.util.List;

public class MyGroupItemLayout extends LinearLayout {

    public ImageView photoView;
    public ImageView statusView;
    public TextView nameView;
    public TextView contentView;
    public ImageView coverView;
    private Context mContext;
    private long mUserId;
    private long mGroupId;
    
    private ImageLoader mImageLoader;
    private List<String> mKeyList;
    /**
     * Group id for the catch-all row of contacts outside any group.
     */
    public static final int UNGROUP_ITEM = -1;

    /**
     * This constructor skips init, so the public view fields stay null.
     */
    public MyGroupItemLayout(Context context) {
        super(context);
    }

    public MyGroupItemLayout(Context context, long userId, long groupId,
            ImageLoader imageLoader, List<String> keyList) {
        super(context);
        mContext = context;
        mUserId = userId;
        mGroupId = groupId;
        mImageLoader = imageLoader;
        mKeyList = keyList;
        init();
    }

    /**
     * Returns the group id this row was built for.
     */
    public long getContactId() {
        return mGroupId;
    }

    /**
     * Repeats the lookup from init but reloads only the photo; the name is left as it was. For
     * UNGROUP_ITEM the lookup still runs, with the string "-1".
     */
    public void refreshPhoto() {
        CompanyUser user = CompanyDAO.getCompanyUserByContactId(mContext, mUserId,
                String.valueOf(mGroupId));
        if (user != null) {
            if (mImageLoader != null && mKeyList != null) {
                mImageLoader.displayImage(true, user.head_image, photoView);
                mKeyList.add(user.head_image);
            }
        }
    }

    private void init() {
        if (mContext != null) {
            inflate(mContext, R.layout.contact_my_group_item_layout, this);
            photoView = (ImageView) this.findViewById(R.id.photo_img);
            statusView = (ImageView) this.findViewById(R.id.status_img);
            nameView = (TextView) this.findViewById(R.id.display_name_view);
            contentView = (TextView) this.findViewById(R.id.content_view);
            coverView = (ImageView) this.findViewById(R.id.cover_photo_img);

            statusView.setVisibility(View.GONE);
            coverView.setVisibility(View.GONE);
            contentView.setText(R.string.group);
            if (mGroupId == UNGROUP_ITEM) {
                photoView.setImageResource(R.drawable.icon_bizcard_top_group_cards);
                nameView.setText(R.string.group_others);
            } else {
                CompanyUser user = CompanyDAO.getCompanyUserByContactId(mContext, mUserId,
                        String.valueOf(mGroupId));
                if (user != null) {
                    // Without an image loader or key list the photo keeps the layout's default,
                    // but the name is still set.
                    if (mImageLoader != null && mKeyList != null) {
                        mImageLoader.displayImage(true, user.head_image, photoView);
                        mKeyList.add(user.head_image);
                    }
                    nameView.setText(user.display_name);
                }
            }
        }
    }
}
