/*
 * Binds each cursor row of conference chat records into one shared item layout that holds
 * received, sent and notification sections, plus image, voice and file variants inside them. For
 * each row, bindView shows one section and hides the others. newView looks up every sub-view once
 * and stores them in a MessageItem tag. bindView reads a ConferenceChatBean from the cursor, picks
 * the section from chat_type and chat_state, then shows the matching content variant. Voice
 * playback state is pushed in through the setters and read on each bind. Image attachment keys
 * gather in mKeyList until clearCacheImage releases them.
 */
package com.belbefen.android.groupchat;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupChatAdapter extends ResourceCursorAdapter{
	
	/**
	 * Log tag for errors caught in bindView.
	 */
	private static final String TAG = "[EASIIO]GroupChatAdapter";
		
	private Context mContext;
	private ImageLoader mMessageImageLoader;
	/**
	 * Attachment keys of every image shown through mMessageImageLoader, kept without duplicates so
	 * clearCacheImage can release exactly those entries.
	 */
	private List<String> mKeyList;
	private OnGroupChatItemClickListener mOnItemClickListener;
	private OnGroupChatItemLongClickListener mOnItemLongClickListener;
	private OnHeadImageClickListener mOnHeadImageClickListener;
	
    /**
     * Set in bindView when the bound row's _id equals mPlayingId. It points at that row's received
     * or sent voice views, chosen by chat_state.
     */
    private TextView mPlayingDurationView;
    private ImageView mPlayingImageView;
	private View mPlayingProgressView;
	/**
	 * Record _id of the voice message being played. The row whose _id matches shows download
	 * progress or a running animation instead of the static voice icon.
	 */
	private long mPlayingId;
	private boolean mPlayingImageObverse;
	/**
	 * For the row matching mPlayingId, true shows the progress view and the download text, and
	 * false starts the playback animation.
	 */
	private boolean mIsDownloading;
	
	/**
	 * Current user id, read once in the constructor. It is passed to the image loader for images
	 * the user sent, where received images use the sender's easiio_id instead.
	 */
	private Long mUserId;
	private Resources mResources;
	
	public long getPlayingId() {
		return mPlayingId;
	}
	/**
	 * Only rows bound after this call reflect the new id, so the caller has to trigger a rebind
	 * for visible rows to change.
	 */
	public void setPlayingId(long playingId) {
		this.mPlayingId = playingId;
	}
	public boolean getPlayingImageObverse() {
		return mPlayingImageObverse;
	}
	public void setPlayingImageObverse(boolean playingImageObverse) {
		this.mPlayingImageObverse = playingImageObverse;
	}
	public boolean isDownloading() {
		return mIsDownloading;
	}
	/**
	 * Like setPlayingId, this is only read during bindView, so it takes effect on the next bind.
	 */
	public void setDownloading(boolean isDownloading) {
		this.mIsDownloading = isDownloading;
	}
	
	/**
	 * The view argument is the whole row and the position is the cursor position captured when the
	 * row was last bound.
	 */
	public interface OnGroupChatItemClickListener
	{
	    void onItemClick(View view, int position);
	}
	public void setOnItemClickListener(OnGroupChatItemClickListener onItemClickListener)
	{
		this.mOnItemClickListener = onItemClickListener;
	}
	
	public interface OnGroupChatItemLongClickListener
	{
	    void onItemLongClick(View view, int position);
	}
	public void setOnItemLongClickListener(OnGroupChatItemLongClickListener onItemLongClickListener)
	{
		this.mOnItemLongClickListener = onItemLongClickListener;
	}
	
	public interface OnHeadImageClickListener
	{
	    void onHeadImageClick(View view, int position);
	}
	public void setOnHeadImageClickListener(OnHeadImageClickListener onHeadImageClickListener)
	{
		this.mOnHeadImageClickListener = onHeadImageClickListener;
	}
		
	/**
	 * ResourceCursorAdapter inflates group_chat_content_item_layout for each new row. The current
	 * user id is read once here and reused for every bind.
	 */
	public GroupChatAdapter(Context context, Cursor cursor){
		
		super(context, R.layout.group_chat_content_item_layout, cursor);
		
		mContext = context;
		mResources = context.getResources();
		mUserId = EasiioProviderHelper.getCurrentUserId(mContext);
		mMessageImageLoader = new ImageLoader(context, 0);
		mKeyList = new ArrayList<String>();
		mOnItemClickListener = null;
		mOnItemLongClickListener =null;
		mOnHeadImageClickListener = null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// super.newView inflates the layout. Caching every sub-view in the tag lets bindView skip
		// repeated lookups, and bindView casts the tag back to MessageItem, so each row view must
		// come from here.
		final View view = super.newView(context, cursor, parent);
		MessageItem cache = new MessageItem();
		cache.from_layout = view.findViewById(R.id.from_content_layout);
		cache.from_detail_layout = view.findViewById(R.id.from_content_detail_layout);
		cache.from_nameView = (TextView)view.findViewById(R.id.from_name_view);
		cache.from_contentView = (TextView)view.findViewById(R.id.from_content_view);
		cache.from_timeView = (TextView)view.findViewById(R.id.from_time_view);
		cache.from_photoView = (ImageView)view.findViewById(R.id.from_photo_img);
		
		cache.to_layout = view.findViewById(R.id.to_content_layout);
		cache.to_detail_layout = view.findViewById(R.id.to_content_detail_layout);
		cache.to_contentView = (TextView)view.findViewById(R.id.to_content_view);
		cache.to_timeView = (TextView)view.findViewById(R.id.to_time_view);
		cache.to_photoView = (ImageView)view.findViewById(R.id.to_photo_img);
				
		cache.notify_layout = view.findViewById(R.id.conference_notify_layout);
		cache.notify_content_view = (TextView)view.findViewById(R.id.conference_notify_content_view);
		cache.notify_time_view = (TextView)view.findViewById(R.id.conference_notify_time_view);
		
		cache.from_content_imageView = (ImageView)view.findViewById(R.id.from_content_imageview);
		cache.to_content_imageView = (ImageView)view.findViewById(R.id.to_content_imageview);
		
		cache.from_voice_layout = view.findViewById(R.id.from_voice_layout);
		cache.from_voice_progress_view = view.findViewById(R.id.from_progress_view);
		cache.from_voice_duration_view = (TextView)view.findViewById(R.id.from_duration_view);
		cache.from_voice_imageView = (ImageView)view.findViewById(R.id.from_image_voice);
		
		cache.to_voice_layout = view.findViewById(R.id.to_voice_layout);
		cache.to_voice_progress_view = view.findViewById(R.id.to_progress_view);
		cache.to_voice_duration_view = (TextView)view.findViewById(R.id.to_duration_view);
		cache.to_voice_imageView = (ImageView)view.findViewById(R.id.to_image_voice);
		
		cache.from_file_layout = view.findViewById(R.id.from_file_view);
		cache.from_file_name_view = (TextView)view.findViewById(R.id.from_file_name_view);
		cache.from_file_size_view = (TextView)view.findViewById(R.id.from_file_size_view);
		cache.from_file_type_view = (ImageView)view.findViewById(R.id.from_file_type_img);		
		
		cache.to_file_layout = view.findViewById(R.id.to_file_view);
		cache.to_file_name_view = (TextView)view.findViewById(R.id.to_file_name_view);
		cache.to_file_size_view = (TextView)view.findViewById(R.id.to_file_size_view);
		cache.to_file_type_view = (ImageView)view.findViewById(R.id.to_file_type_img);
		view.setTag(cache);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		try {
			// Row views are recycled, so every branch below has to set visibility explicitly or
			// the row keeps whatever the previous row left behind.
			final MessageItem itemView = (MessageItem)view.getTag();
			
			// Get conference record from cursor
			ConferenceChatBean aConferenceChatBean = 
				ConferenceDAO.readConferenceChatBeanByCursor(cursor);
			
			// Chat types 10 and 11 are notification records. They use only the centered notify
			// section with content and time, and both message sections are hidden.
			if ((aConferenceChatBean.chat_type == 10) ||
				(aConferenceChatBean.chat_type == 11))						
			{
				// Conference notification record
				itemView.notify_layout.setVisibility(View.VISIBLE);
				itemView.to_layout.setVisibility(View.GONE);
				itemView.from_layout.setVisibility(View.GONE);
				
				itemView.notify_content_view.setText(aConferenceChatBean.chat_content);
				itemView.notify_time_view.setText(DateTimeUtils.getDateTimeLabel(aConferenceChatBean.update_time));
			}
			else
			{
				// Hidden explicitly because a recycled view may have last shown a notification.
				itemView.notify_layout.setVisibility(View.GONE);
				// Conference Message				
				if(aConferenceChatBean.chat_state != 0){
										
					// State 4: received message
					if (aConferenceChatBean.chat_state == 4){
						// State 4 is the only received state. States 1 to 3 all use the sent
						// section and differ only in colours and time text.
						itemView.to_layout.setVisibility(View.GONE);
						itemView.from_layout.setVisibility(View.VISIBLE);

						itemView.from_nameView.setText(aConferenceChatBean.display_name);
						itemView.from_nameView.setTextColor(mResources.getColor(R.color.received_text_color));
						itemView.from_contentView.setVisibility(View.VISIBLE);
						itemView.from_contentView.setText(aConferenceChatBean.chat_content);

						itemView.from_contentView.setTextColor(mResources.getColor(R.color.received_text_color));
						itemView.from_timeView.setTextColor(mResources.getColor(R.color.received_text_time_color));
						itemView.from_timeView.setText(DateTimeUtils.getDateTimeLabel(aConferenceChatBean.update_time));
						
						// The default photo is set before the asynchronous load, so a recycled row
						// doesn't briefly show the previous sender's photo.
						itemView.from_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
						// Head images go through the activity's static loader. Message images use
						// this adapter's own mMessageImageLoader.
						GroupChatActivity.mImageLoader.displayImage(aConferenceChatBean.head_image,
                                itemView.from_photoView);						
					}
					// State 3: sent message
					else if (aConferenceChatBean.chat_state == 3){
						itemView.to_layout.setVisibility(View.VISIBLE);
						itemView.from_layout.setVisibility(View.GONE);
						itemView.to_contentView.setVisibility(View.VISIBLE);
						itemView.to_contentView.setText(aConferenceChatBean.chat_content);
						
						itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
						itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
						itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(aConferenceChatBean.update_time));
										
						GroupChatActivity.mImageLoader.displayImage(aConferenceChatBean.head_image,
                                itemView.to_photoView);						
					}
					// State 2: sending failed
					else if (aConferenceChatBean.chat_state == 2){
						// Failed sends use the same sent section as state 3, but content and time
						// are drawn in error_color.
						itemView.to_layout.setVisibility(View.VISIBLE);
						itemView.from_layout.setVisibility(View.GONE);
						itemView.to_layout.setVisibility(View.VISIBLE);
						itemView.from_layout.setVisibility(View.GONE);
						
						itemView.to_contentView.setVisibility(View.VISIBLE);
						itemView.to_contentView.setText(aConferenceChatBean.chat_content);
						
						itemView.to_contentView.setTextColor(mResources.getColor(R.color.error_color));
						itemView.to_timeView.setTextColor(mResources.getColor(R.color.error_color));
						itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(aConferenceChatBean.update_time));
						
						GroupChatActivity.mImageLoader.displayImage(aConferenceChatBean.head_image,
                                itemView.to_photoView);						
					}
					// State 1: sending
					else if (aConferenceChatBean.chat_state == 1){
						itemView.to_layout.setVisibility(View.VISIBLE);
						itemView.from_layout.setVisibility(View.GONE);
						itemView.to_contentView.setVisibility(View.VISIBLE);
						itemView.to_contentView.setText(aConferenceChatBean.chat_content);						
						itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
						itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
						// While sending, the time slot shows the sending string instead of a
						// timestamp.
						itemView.to_timeView.setText(R.string.sending);
													
						GroupChatActivity.mImageLoader.displayImage(aConferenceChatBean.head_image,
                                itemView.to_photoView);						
					}
					
					// Captured as final so the listeners below report this bind's row. Listeners
					// are replaced on every bind, so a recycled view never reports a stale
					// position.
					final int position = cursor.getPosition();
					View content_detail_view;
					ImageView content_photo_view;

					// The sent section is visible for states 1 to 3, which selects the sent detail
					// and photo views. Otherwise the received ones are used for the click
					// listeners.
					if (itemView.to_layout.getVisibility() == View.VISIBLE)	{
						content_detail_view = itemView.to_detail_layout;
						content_photo_view = itemView.to_photoView;
					}else{
						content_detail_view = itemView.from_detail_layout;
						content_photo_view = itemView.from_photoView;
					}

					content_detail_view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mOnItemClickListener != null)
							{
								// The whole row view is passed, not the clicked detail view v.
								mOnItemClickListener.onItemClick(view, position);
							}
						}
					});
					
					content_detail_view.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							if (mOnItemLongClickListener != null)
							{
								mOnItemLongClickListener.onItemLongClick(view, position);
							}
							// Returns true even with no listener set, so the long press is always
							// consumed and no click follows it.
							return true;
						}
					});
					
					content_photo_view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (mOnHeadImageClickListener != null)
							{
								mOnHeadImageClickListener.onHeadImageClick(view, position);
							}
						}
					});
					
					// Set all the special content view as hidden
					itemView.from_content_imageView.setVisibility(View.GONE);
					itemView.to_content_imageView.setVisibility(View.GONE);					
					itemView.to_voice_layout.setVisibility(View.GONE);
					itemView.from_voice_layout.setVisibility(View.GONE);
					itemView.to_file_layout.setVisibility(View.GONE);
					itemView.from_file_layout.setVisibility(View.GONE);
					
					// Dump out the special content here
					// Type 0: text, possibly a shared server file
					if (aConferenceChatBean.chat_type 
							== 0)
					{
						// A plain text record may carry a shared server file description. If it
						// parses to a MessageFileBean, the file card replaces the text bubble. If
						// it doesn't parse, the text stays visible.
						if (MessageFileUtils.isShareServerFileContent(aConferenceChatBean.chat_content))
						{
							MessageFileBean messageFile = MessageFileUtils.getServerFileByContent(
									aConferenceChatBean.chat_content);
							if (messageFile != null)
							{
								itemView.to_contentView.setVisibility(View.GONE);
								itemView.from_contentView.setVisibility(View.GONE);
								// Received rows use the left file card and all other states use
								// the right one.
								if (aConferenceChatBean.chat_state ==
										4)
								{
									itemView.from_file_layout.setVisibility(View.VISIBLE);

									itemView.from_file_type_view.setImageResource(
											MessageFileUtils.getFileTypeImageResId(
													messageFile.file_type_int));
									itemView.from_file_name_view.setText(messageFile.file_name);
									itemView.from_file_size_view.setText(messageFile.file_size);
								}
								else
								{
									itemView.to_file_layout.setVisibility(View.VISIBLE);

									itemView.to_file_type_view.setImageResource(
											MessageFileUtils.getFileTypeImageResId(
													messageFile.file_type_int));
									itemView.to_file_name_view.setText(messageFile.file_name);
									itemView.to_file_size_view.setText(messageFile.file_size);
								}
							}
						}
					}
					// Type 2: image
					else if ((aConferenceChatBean.chat_type 
							== 2) 
							&& (!TextUtils.isEmpty(aConferenceChatBean.chat_attachment)))
					{
						itemView.to_contentView.setVisibility(View.GONE);
						itemView.from_contentView.setVisibility(View.GONE);
						if (aConferenceChatBean.chat_state 
								== 4)
						{
							itemView.from_content_imageView.setVisibility(View.VISIBLE);
							// Received images are looked up under the sender's easiio_id, and the
							// user's own images under mUserId.
							mMessageImageLoader.displayImage(aConferenceChatBean.easiio_id,
									aConferenceChatBean.chat_attachment,
									itemView.from_content_imageView);
						}
						else
						{
							itemView.to_content_imageView.setVisibility(View.VISIBLE);
							mMessageImageLoader.displayImage(String.valueOf(mUserId),
									aConferenceChatBean.chat_attachment,
									itemView.to_content_imageView);
						}
						// Recreated if null so bindView can keep collecting keys.
						if(mKeyList == null){
							mKeyList = new ArrayList<String>();
						}
						// Duplicates are skipped, so a row bound many times adds its key only
						// once.
						if(!mKeyList.contains(aConferenceChatBean.chat_attachment)){
							mKeyList.add(aConferenceChatBean.chat_attachment);
						}
					}
					// Type 1: voice
					else if (aConferenceChatBean.chat_type 
							== 1)
					{
						// Voice rows hide the text bubble and show the voice widget on the
						// received or sent side by chat_state.
						itemView.to_contentView.setVisibility(View.GONE);
						itemView.from_contentView.setVisibility(View.GONE);
						
						View voice_layout;
						ImageView voice_imageView;
						View voice_progress_view;
						TextView voice_duration_view;

						if (aConferenceChatBean.chat_state == 4){
							voice_layout = itemView.from_voice_layout;
							voice_imageView = itemView.from_voice_imageView;
							voice_progress_view = itemView.from_voice_progress_view;
							voice_duration_view = itemView.from_voice_duration_view;
						}else{
							voice_layout = itemView.to_voice_layout;
							voice_imageView = itemView.to_voice_imageView;
							voice_progress_view = itemView.to_voice_progress_view;
							voice_duration_view = itemView.to_voice_duration_view;
						}
						voice_layout.setVisibility(View.VISIBLE);
						voice_imageView.setVisibility(View.VISIBLE);
						voice_progress_view.setVisibility(View.GONE);
						// chat_attachment_size is formatted as milliseconds. For example, 65400
						// gives "01:05". A size of zero or less shows the download_first prompt
						// instead.
						voice_duration_view.setText((aConferenceChatBean.chat_attachment_size > 0)?formatDuration(
								aConferenceChatBean.chat_attachment_size):
								context.getString(R.string.download_first));
						// Only the row being played gets the live treatment. Every other voice row
						// falls to the else branch and gets its static icon back.
						if(mPlayingId == aConferenceChatBean._id){
							
							if (aConferenceChatBean.chat_state == 4){
								// These are the same views cached in MessageItem, found again by
								// id and stored as the adapter-wide playing views.
								mPlayingImageView = (ImageView) view.findViewById(R.id.from_image_voice);
								mPlayingProgressView = (View)view.findViewById(R.id.from_progress_view);
								mPlayingDurationView = (TextView)view.findViewById(R.id.from_duration_view);
							}else{
								mPlayingImageView = (ImageView) view.findViewById(R.id.to_image_voice);
								mPlayingProgressView = (View)view.findViewById(R.id.to_progress_view);
								mPlayingDurationView = (TextView)view.findViewById(R.id.to_duration_view);
							}
							
							if(mIsDownloading){
								voice_progress_view.setVisibility(View.VISIBLE);
								voice_duration_view.setText(R.string.download_dots);

							}else{
								// The icon is disabled during playback. The voice drawables are
								// cast to AnimationDrawable and started, so they must stay
								// animation-list resources.
								voice_imageView.setEnabled(false);
								voice_imageView.setImageResource(aConferenceChatBean.chat_state == 4?
										R.drawable.message_voice_anim:R.drawable.message_voice_obverse_anim);
								AnimationDrawable animation_drawable = (AnimationDrawable)voice_imageView.getDrawable();
								animation_drawable.start();
							}
						}else{
							// Re-enabled and reset to the static icon, since a recycled row may
							// still hold a running animation.
							voice_imageView.setEnabled(true);
							voice_imageView.setImageResource(aConferenceChatBean.chat_state == 4?
									R.drawable.icon_message_voice:R.drawable.icon_message_voice_obverse);
						}
					}
					// Type 3: local file
					else if(aConferenceChatBean.chat_type
							== 3)
					{
						// Type 3 content is parsed as a local file description. If parsing returns
						// null, the text bubble stays as set earlier.
						MessageFileBean messageFile = MessageFileUtils.getLocalFileByContent(
								aConferenceChatBean.chat_content);
						if (messageFile != null)
						{
							itemView.to_contentView.setVisibility(View.GONE);
							itemView.from_contentView.setVisibility(View.GONE);
							
							if (aConferenceChatBean.chat_state ==
									4)
							{
								itemView.from_file_layout.setVisibility(View.VISIBLE);

								itemView.from_file_type_view.setImageResource(
										MessageFileUtils.getFileTypeImageResId(
												messageFile.file_type_int));
								itemView.from_file_name_view.setText(messageFile.file_name);
								itemView.from_file_size_view.setText(messageFile.file_size);
							}
							else
							{
								itemView.to_file_layout.setVisibility(View.VISIBLE);

								itemView.to_file_type_view.setImageResource(
										MessageFileUtils.getFileTypeImageResId(
												messageFile.file_type_int));
								itemView.to_file_name_view.setText(messageFile.file_name);
								itemView.to_file_size_view.setText(messageFile.file_size);
							}
						}
					}		
				} else {
					// State 0 shows neither message section, so the row shows only whatever the
					// notify section does, which was hidden above.
					itemView.to_layout.setVisibility(View.GONE);
					itemView.from_layout.setVisibility(View.GONE);
				}
			}
			
		} catch (Throwable Error){
			// Any failure, including a bad cast or a null view, is logged and swallowed, so one
			// malformed row can't crash the list. That row may be left partly bound.
			MarketLog.e(TAG, "bindView() error", Error);
		}		
	}
	
	/**
	 * Releases the cached images for every key collected in mKeyList, then drops the loader. A
	 * second call does nothing, because the null check skips it.
	 */
	public void clearCacheImage(){
		try{
			if(mMessageImageLoader != null){
				mMessageImageLoader.clearCache(mKeyList);
				mMessageImageLoader = null;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Rounds to the nearest second by adding 500 ms, then splits into zero-padded minutes and
	 * seconds. For example, 59600 ms becomes 60100, which gives min 1 and sec 0, so "01:00".
	 * Minutes are not capped, so 6000000 ms gives "100:00".
	 */
	private String formatDuration(long millisecond) {
		long min = (millisecond + 500) / 60000;
		long sec = ((millisecond + 500) - min*60000) / 1000;
		String smin = (min < 10)? ("0" + min):(min + ""), 
		ssec = (sec < 10)? ("0" + sec):(sec + "");
		return smin + ":" +  ssec;
	}
	
	/**
	 * Holder for the sub-views of one row, filled once in newView and stored as the row's tag. The
	 * from fields are the received side and the to fields are the sent side.
	 */
	private class MessageItem{
		
		public View from_layout;
		public View from_detail_layout;
		public TextView from_contentView;
		public ImageView from_photoView;
		public TextView from_nameView;
		public TextView from_timeView;
		
		
		public View to_layout;
		public View to_detail_layout;
		public TextView to_contentView;
		public ImageView to_photoView;
		public TextView to_timeView;
		
		public View notify_layout;
		public TextView notify_content_view;
		public TextView notify_time_view;
		
		public ImageView from_content_imageView;
		public ImageView to_content_imageView;
		
		public View from_voice_layout;
		public View from_voice_progress_view;
		public TextView from_voice_duration_view;	
		public ImageView from_voice_imageView;
		
		public View to_voice_layout;
		public View to_voice_progress_view;
		public TextView to_voice_duration_view;	
		public ImageView to_voice_imageView;
		
		public View from_file_layout;
		public TextView from_file_name_view;
		public TextView from_file_size_view;
		public ImageView from_file_type_view;
		
		public View to_file_layout;
		public TextView to_file_name_view;
		public TextView to_file_size_view;
		public ImageView to_file_type_view;		
	}

}
