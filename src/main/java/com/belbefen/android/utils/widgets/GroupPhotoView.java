/*
 * Photo tile for a group member, made of an image, a name, a remove icon and a member-type icon
 * inflated from one layout. Every constructor runs initView, which hides both icons and the name.
 * Callers then fill the image from a bitmap, resource id or drawable and reveal the other parts
 * through the setters.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbefen.android.R;

public class GroupPhotoView extends RelativeLayout{

	private ImageView mPhotoView;
	private TextView mNameView;
	private ImageView mRemoveView;
	private ImageView mMemberTypeView;

	private Context mContext;
	
	public GroupPhotoView(Context context, Bitmap bitmap) {
		super(context);

		mContext = context;
		initView(mContext);
		setImageView(bitmap);
	}
	
	public GroupPhotoView(Context context, int resId) {
		super(context);
		
		mContext = context;
		initView(mContext);
		setImageView(resId);
	}
	
	
	public GroupPhotoView(Context context) {
		super(context);
		
		mContext = context;
		initView(mContext);
	}
	
	/**
	 * Used when the view is inflated from XML; mContext is not set here, but initView receives the
	 * context directly.
	 */
	public GroupPhotoView(Context context, AttributeSet attribute) {
		super(context, attribute);
		

		initView(context);
		
	}

	private void initView(Context context) {
		
		View aview = inflate(context, R.layout.group_photo_view_layout, this);

		mPhotoView = (ImageView) aview.findViewById(R.id.photo_view);
		
		mRemoveView = (ImageView) aview.findViewById(R.id.remove_view);
		// GONE takes both icons out of the layout entirely, while the name below is INVISIBLE and
		// still takes up its space.
		mRemoveView.setVisibility(View.GONE);

		mMemberTypeView = (ImageView) aview.findViewById(R.id.member_type_view);
		mMemberTypeView.setVisibility(View.GONE);

		mNameView = (TextView) aview.findViewById(R.id.name_view);
		mNameView.setVisibility(View.INVISIBLE);

    }
    
    public void setImageView(Drawable d) {
    	mPhotoView.setImageDrawable(d);
    }
    
    public void setImageView(Bitmap bitmap) {
    	mPhotoView.setImageBitmap(bitmap);
    }
    
    public void setImageView(int resId) {
    	mPhotoView.setImageResource(resId);
    }
    
    public void setRemoveIconVisible(int visibility) {
    	mRemoveView.setVisibility(visibility);
    }
    
    /**
     * Runs the remove icon's click handling, including any listener set on it, even while the icon
     * is hidden.
     */
    public void onClickRemoveView() {
		mRemoveView.performClick();
	}
    
    /**
     * aType is used as a drawable resource id.
     */
    public void setMemberTypeView(int aType) {
    	mMemberTypeView.setImageResource(aType);
    }
    
    public void setMemberTypeIconVisible(int visibility) {
    	mMemberTypeView.setVisibility(visibility);
    }
    
    public void setNameView(String name) {
    	// A null or empty name hides the text but keeps its layout space. Otherwise the name
    	// becomes visible and is set.
    	if(TextUtils.isEmpty(name)) {
    		mNameView.setVisibility(View.INVISIBLE);
    	} else {
        	mNameView.setVisibility(View.VISIBLE);
        	mNameView.setText(name);
    	}
    }
    
    /**
     * Exposes the inner image view so callers can work with it directly.
     */
    public ImageView getPhotoView() {
    	return mPhotoView;
    }
}
