/*
 * Backs a grid of conference member photos. Each member cell takes its name and head image from a
 * source chosen by who the member is: the signed-in user, a company contact, a friend, a phone
 * contact or none of these. Image loading goes to one of two ImageLoader instances. Outside view
 * mode the grid ends with two action cells, an add card and a remove card, whose look depends on
 * edit mode and ownership. Image keys requested while binding are collected so onDestroy can clear
 * them from the loaders' caches when the grid is torn down.
 */
package com.belbefen.android.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.ImageLoader;
import com.belbefen.android.utils.widgets.GroupPhotoView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class ConferenceContactPhotoAdapter extends BaseAdapter {
    private static final String TAG = "[EASIIO]ConferenceContactPhotoAdapter";

    private Context mContext;
    private LayoutInflater mLayoutInflater = null;
    private List<ConferenceMember> mMemberList;
    /**
     * In view mode the grid shows members only, with no add or remove cells.
     */
    private boolean mIsView = false;
    /**
     * Switches the add cell to the enter image and hides the remove cell; setInEdit does not
     * notify the view, so the caller must call notifyDataSetChanged for the change to show.
     */
    private boolean mIsEdit = false;
    /**
     * Id of the signed-in user, read once at construction; it identifies the user's own member
     * cell and scopes the company and friend lookups.
     */
    private long mUserId;
    private int mPhotoWidth;
    private int mPhotoHeight;
    /**
     * Only an owner sees the add and remove cells; for anyone else they stay in the grid but are
     * INVISIBLE.
     */
    private boolean mIsOwner;

    private ImageLoader mCompanyImageLoader;
    private ImageLoader mNativeImageLoader;
    /**
     * Head-image keys shown through mCompanyImageLoader for the user, company and friend cells; a
     * key is appended on every bind, so the list can hold duplicates.
     */
    private List<String> mCompanyKeyList;
    /**
     * Photo ids shown through mNativeImageLoader for phone-book contacts, cleared together in
     * onDestroy.
     */
    private List<String> mNativeKeyList;

    public ConferenceContactPhotoAdapter(Context context, ArrayList<ConferenceMember> memberList,
            int width, int height, boolean isOwner) {
        this(context, memberList, width, height, isOwner, false);
    }

    public ConferenceContactPhotoAdapter(Context context, ArrayList<ConferenceMember> memberList,
            int width, int height, boolean isOwner, boolean isView) {
        mContext = context;
        mMemberList = memberList;
        mLayoutInflater = LayoutInflater.from(context);
        mUserId = EasiioProviderHelper.getCurrentUserId(context);
        mPhotoWidth = width;
        mPhotoHeight = height;
        mIsOwner = isOwner;
        mIsView = isView;

        mCompanyImageLoader = new ImageLoader(context, 2);
        mNativeImageLoader = new ImageLoader(context, 1);
        mCompanyKeyList = new ArrayList<String>();
        mNativeKeyList = new ArrayList<String>();
    }

    public void setInEdit(boolean isIn) {
        mIsEdit = isIn;
    }

    @Override
    public int getCount() {
        // Two trailing action cells follow the members unless in view mode; e.g. 3 members give 5
        // positions, with members at 0 to 2, add at 3 and remove at 4.
        int addVal = 2;
        if (mIsView) {
            addVal = 0;
        }

        if (mMemberList != null) {
            return mMemberList.size() + addVal;
        }
        return addVal;
    }

    /**
     * Cells carry no item object; getView reads mMemberList directly by position.
     */
    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the root's layout params are replaced just below by
            // an AbsListView.LayoutParams of the configured photo size.
            convertView = mLayoutInflater.inflate(R.layout.group_photo_item_layout, null);
            viewHolder.mLayout = (LinearLayout) convertView
                    .findViewById(R.id.group_photo_main_layout);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(mPhotoWidth,
                    mPhotoHeight);
            viewHolder.mLayout.setLayoutParams(params);

            viewHolder.mGroupPhotoView = (GroupPhotoView) convertView
                    .findViewById(R.id.group_photo_view);

            // The holder is stored on the view so recycled convertViews skip the findViewById
            // calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no members (a null list, or a count of just the two action cells) only the add card
        // at 0 and an invisible remove card at 1 are drawn, since there is nothing to remove;
        // returning here keeps a null mMemberList from being read.
        if (!mIsView && (mMemberList == null || getCount() == 2)) {
            viewHolder.mGroupPhotoView.setNameView(null);
            viewHolder.mGroupPhotoView.setRemoveIconVisible(View.GONE);
            if (position == 0) {
                viewHolder.mGroupPhotoView.setImageView(R.drawable.bg_add_new_card);
            } else if (position == 1) {
                viewHolder.mGroupPhotoView.setImageView(R.drawable.bg_remove_card);
                viewHolder.mGroupPhotoView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // View mode has no action cells, so every position is a member; the first cell
        // additionally shows the member-type icon.
        if (mIsView) {
            viewHolder.mGroupPhotoView.setVisibility(View.VISIBLE);
            if (position == 0) {
                viewHolder.mGroupPhotoView.setMemberTypeIconVisible(View.VISIBLE);
            }
        } else {
            // The second-to-last position is the add cell, which shows the enter image while
            // editing.
            if (position == getCount() - 2) {
                viewHolder.mGroupPhotoView.setNameView(null);
                viewHolder.mGroupPhotoView.setRemoveIconVisible(View.GONE);
                if (mIsEdit) {
                    viewHolder.mGroupPhotoView.setImageView(R.drawable.bg_enter_new_card);
                } else {
                    viewHolder.mGroupPhotoView.setImageView(R.drawable.bg_add_new_card);
                }

                // Action cells are hidden rather than removed for non-owners, so member cells keep
                // their grid positions.
                if (!mIsOwner) {
                    viewHolder.mGroupPhotoView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.mGroupPhotoView.setVisibility(View.VISIBLE);
                }

                return convertView;
            } else if (position == getCount() - 1) {
                viewHolder.mGroupPhotoView.setNameView(null);
                viewHolder.mGroupPhotoView.setRemoveIconVisible(View.GONE);
                if (mIsEdit) {
                    viewHolder.mGroupPhotoView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.mGroupPhotoView.setVisibility(View.VISIBLE);
                    viewHolder.mGroupPhotoView.setImageView(R.drawable.bg_remove_card);
                }

                if (!mIsOwner) {
                    viewHolder.mGroupPhotoView.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }

            // A recycled view may come from an action cell that was made INVISIBLE, so member
            // cells reset visibility.
            viewHolder.mGroupPhotoView.setVisibility(View.VISIBLE);
        }

        // Reached only for member positions, which are below mMemberList.size() in every mode.
        ConferenceMember conferenceMember = mMemberList.get(position);
        if (conferenceMember != null) {
            // The signed-in user is found by comparing easiio_id with mUserId as a string and is
            // shown from the local profile; without a profile the id itself becomes the name,
            // shown with the member's own head_image.
            if (conferenceMember.easiio_id != null
                    && conferenceMember.easiio_id.equals(String.valueOf(mUserId))) {
                UserInfo me = UserInfoDAO.getUserInfo(mContext);
                if (me != null) {
                    viewHolder.mGroupPhotoView.setNameView(me.user_display_name);
                    // Only non-empty keys are recorded for cache clearing, though displayImage is
                    // called either way.
                    if (!TextUtils.isEmpty(me.user_head_image)) {
                        mCompanyKeyList.add(me.user_head_image);
                    }
                    mCompanyImageLoader.displayImage(me.user_head_image,
                            viewHolder.mGroupPhotoView.getPhotoView());
                } else {
                    viewHolder.mGroupPhotoView.setNameView(conferenceMember.easiio_id);
                    mCompanyImageLoader.displayImage(conferenceMember.head_image,
                            viewHolder.mGroupPhotoView.getPhotoView());
                }
            } else if (conferenceMember.contact_type == 0) {
                // company contact
                CompanyUser user = CompanyDAO.getCompanyUserByContactId(mContext, mUserId,
                        String.valueOf(conferenceMember.contact_id));
                if (user != null) {
                    viewHolder.mGroupPhotoView.setNameView(user.display_name);
                    if (!TextUtils.isEmpty(user.head_image)) {
                        mCompanyKeyList.add(user.head_image);
                    }
                    mCompanyImageLoader.displayImage(user.head_image,
                            viewHolder.mGroupPhotoView.getPhotoView());
                }
            } else if (conferenceMember.contact_type == 3) {
                // Easiio friend
                EasiioFriendBean friendBean = EasiioFriendsDAO.getEasiioFriendsById(mContext,
                        mUserId,
                        conferenceMember.contact_id);
                if (friendBean != null) {
                    viewHolder.mGroupPhotoView.setNameView(friendBean.display_name);
                    if (!TextUtils.isEmpty(friendBean.head_image)) {
                        mCompanyKeyList.add(friendBean.head_image);
                    }
                    mCompanyImageLoader.displayImage(friendBean.head_image,
                            viewHolder.mGroupPhotoView.getPhotoView());
                }
            } else if (conferenceMember.contact_type == 1) {
                // native phone contact
                if (conferenceMember.contact_id < 0) {
                    // A negative contact_id is not looked up in the phone book: the cell gets the
                    // default photo and a name that falls back to easiio_id when display_name is
                    // empty.
                    viewHolder.mGroupPhotoView.getPhotoView()
                            .setImageResource(R.drawable.icon_contact_list_default_photo);
                    viewHolder.mGroupPhotoView.setNameView(
                            TextUtils.isEmpty(conferenceMember.display_name) ?
                                    conferenceMember.easiio_id :
                                    conferenceMember.display_name);
                } else {
                    ContactShowInfo contact = ContactsUtils.getContactByPhoneId(mContext,
                            conferenceMember.contact_id);
                    if (contact != null) {
                        // Only a non-negative photo_id is recorded as a cache key, but the image
                        // is requested with the id as a string in either case.
                        if (contact.photo_id >= 0) {
                            mNativeKeyList.add(String.valueOf(contact.photo_id));
                        }
                        viewHolder.mGroupPhotoView.setNameView(contact.display_name);
                        mNativeImageLoader.displayImage(String.valueOf(contact.photo_id),
                                viewHolder.mGroupPhotoView.getPhotoView());
                    }
                }
            } else {
                // Any other contact_type gets the default photo and the same display_name or
                // easiio_id fallback.
                viewHolder.mGroupPhotoView.getPhotoView()
                        .setImageResource(R.drawable.icon_contact_list_default_photo);
                viewHolder.mGroupPhotoView.setNameView(
                        TextUtils.isEmpty(conferenceMember.display_name) ?
                                conferenceMember.easiio_id :
                                conferenceMember.display_name);
            }
        }

        return convertView;
    }

    /**
     * Clears from each loader's cache the keys gathered while binding; the key lists themselves
     * are not emptied afterwards.
     */
    public void onDestroy() {
        if (mCompanyImageLoader != null && mCompanyKeyList.size() > 0) {
            mCompanyImageLoader.clearCache(mCompanyKeyList);
        }

        if (mNativeImageLoader != null && mNativeKeyList.size() > 0) {
            mNativeImageLoader.clearCache(mNativeKeyList);
        }
    }

    /**
     * Holds the two views looked up once per inflated cell.
     */
    private class ViewHolder {
        public LinearLayout mLayout;
        public GroupPhotoView mGroupPhotoView;
    }
}
