/*
 * Binds rows of a history cursor into list items showing a contact label, relative time, type
 * icon, photo and an optional selection checkbox. newView builds each row once and keeps its child
 * views in the view tag. bindView then turns the cursor row into a HistoryBean through
 * HistoryUtils and fills those views. In edit mode a checkbox click toggles the row's id in a
 * shared selection map and notifies the registered listener. Each distinct partner contact bound
 * is remembered so clearImageCache can pass that list to the item loader.
 */
package com.belbefen.android.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryAdapter extends ResourceCursorAdapter{

	private static final String TAG = "[EASIIO]HistoryAdapter";
	
	private Context mContext; 
	private HistoryItemLoader mHistoryItemLoader;
	public LruCache<Long, Bitmap> mMemoryCache;
	/**
	 * Maps a selected row's _id to its Create_Time; clearSelectMap sets it to null and the next
	 * checkbox click recreates it.
	 */
	private HashMap<Long, Long> mSelectMap;
	private boolean mIsEditMode;
	private String mUnsavedStr;
	private OnUpdateSelectListener mOnUpdateSelectListener;
    /**
     * Distinct partner_contact values seen in bindView, handed to the loader by clearImageCache.
     */
    private List<String> mKeyList;

	public HistoryAdapter(Context context, Cursor c) {
		super(context, R.layout.history_item_layout, c);
		mContext = context;
		mUnsavedStr = context.getResources().getString(R.string.unsaved);
		mIsEditMode = false;
		mSelectMap = new HashMap<Long, Long>();
		mKeyList = new ArrayList<String>();
		mHistoryItemLoader = new HistoryItemLoader(context);
	}

	/**
	 * Only sets the flag, so rows already on screen keep their checkbox state until bindView runs
	 * on them again.
	 */
	public void setEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
	}
	
	/**
	 * Returns the live map, not a copy, and returns null after clearSelectMap until a checkbox is
	 * clicked again.
	 */
	public HashMap<Long, Long> getSelectMap() {
		return mSelectMap;
	}
	
	public void clearSelectMap() {
		if (mSelectMap != null) {
			mSelectMap.clear();
			mSelectMap = null;
		}
	}

	// Holds the item's child views so bindView need not look them up again
	private class HistoryListItemCache {
		TextView nameView;
		TextView timeView;
		TextView contentView;
		ImageView photoView;
		ImageView typeView;
		CheckBox checkbox;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		HistoryListItemCache collapsedViewCache = new HistoryListItemCache();
		collapsedViewCache.nameView = (TextView) view.findViewById(R.id.contact_view);
		collapsedViewCache.timeView = (TextView) view.findViewById(R.id.time_view);
		collapsedViewCache.contentView = (TextView) view.findViewById(R.id.content_view);
		collapsedViewCache.photoView = (ImageView) view.findViewById(R.id.photo_img);
		collapsedViewCache.typeView = (ImageView) view.findViewById(R.id.type_img);
		collapsedViewCache.checkbox = (CheckBox) view.findViewById(R.id.check_box);
		
		view.setTag(collapsedViewCache);
		return view;
	}
	
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			if (TextUtils.isEmpty(mUnsavedStr)) {
				mUnsavedStr = mContext.getResources().getString(R.string.unsaved);
			}
			
			final HistoryListItemCache itemView = (HistoryListItemCache) view.getTag();
			final HistoryBean history = HistoryUtils.readHistory(cursor);
			
			// With no saved name, the number becomes the title and the content line shows the
			// unsaved label. For example, an empty partner_name with contact 12345 gives title
			// 12345, while a named row shows the name over the number.
			itemView.nameView.setText(TextUtils.isEmpty(history.partner_name) ? 
					    history.partner_contact : history.partner_name);
			itemView.contentView.setText(TextUtils.isEmpty(history.partner_name) ? 
					    mUnsavedStr : history.partner_contact);
			itemView.contentView.setVisibility(View.VISIBLE);
			
			itemView.timeView.setText(DateTimeUtils.getRelativeDateLabel(history.create_time));
			itemView.typeView.setImageResource(HistoryUtils.getTypeImgResId(history.type));
			// Both branches set visibility and checked state because a recycled row may still
			// carry an earlier item's state.
			if(!mIsEditMode){
				itemView.checkbox.setVisibility(View.GONE);
			}else{
				itemView.checkbox.setVisibility(View.VISIBLE);
				if(mSelectMap != null){
					if(mSelectMap.containsKey(history._id)){
						itemView.checkbox.setChecked(true);
					}else{
						itemView.checkbox.setChecked(false);
					}
				}else{
					itemView.checkbox.setChecked(false);
				}
			}
			
			// A new listener is set on every bind so the click acts on the history now shown in
			// this recycled view.
			itemView.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(mSelectMap == null){
						mSelectMap = new HashMap<Long, Long>();
					}
					// The first click stores the id with its create time and a second click
					// removes it.
					if(!mSelectMap.containsKey(history._id)){
						mSelectMap.put(history._id, history.create_time);
					}else{
						mSelectMap.remove(history._id);
					}
					if(mOnUpdateSelectListener != null){
						mOnUpdateSelectListener.onUpdateSelect();
					}
				}
			});
			
			mHistoryItemLoader.displayItem(history, itemView.nameView, itemView.photoView);
			// The containment check keeps entries unique, so each contact reaches clearCache once.
			if(!mKeyList.contains(history.partner_contact)) {
				mKeyList.add(history.partner_contact);
			}
			
		} catch (Throwable e) {
			MarketLog.e(TAG, "bindView() error", e);
		}
	}
	
	public void clearImageCache() {
        try {
            if (mKeyList != null && mKeyList.size() > 0) {
                mHistoryItemLoader.clearCache(mKeyList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	public void setOnUpdateSelectListener(OnUpdateSelectListener listener){
		mOnUpdateSelectListener = listener;
	}

    public interface OnUpdateSelectListener{
    	public void onUpdateSelect();
    }
}
