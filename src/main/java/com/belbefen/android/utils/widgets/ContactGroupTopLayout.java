/*
 * Row view for a contact group that inflates its layout, shows the group name and copies a
 * selected flag into the view's selected state. The ids are stored at construction, and only the
 * group id can be read back.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.R;

public class ContactGroupTopLayout extends LinearLayout {

    public TextView nameView;
    private String mName;
    
    private long mUserId;
    private long mGroupId;
    private boolean mIsSelect = false;
    
    private Context mContext;
    
    public final static int UNGROUP_ITEM = -1;
    
    /**
     * Inflates nothing and leaves every field at its default, because init is never called.
     */
    public ContactGroupTopLayout(Context context) {
        super(context);
    }

    public ContactGroupTopLayout(Context context, long userId, long groupId, String name, boolean isSelect) {
        super(context);
        
        mContext = context;
        
        mUserId = userId;
        mGroupId = groupId;
        mName = name;
        mIsSelect = isSelect;
        
        init();
    }
    
    public long getGroupId() {
        return mGroupId;
    }
    
    private void init() {
        // With a null context the row stays empty and nameView stays null.
        if(null == mContext) {
            return ;
        }
        inflate(mContext, R.layout.contact_group_top_layout, this);
        
        nameView = (TextView) findViewById(R.id.name_view);
        nameView.setText(mName);
        
        setSelected(mIsSelect);
    }
    
    /**
     * Stores the flag and reapplies it, so the selected state matches mIsSelect.
     */
    public void updateSelected(boolean isSelect) {
        mIsSelect = isSelect;
        setSelected(mIsSelect);
    } 
}
