package com.belbefen.android.whatsup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.messages.MessageBean;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This cursor adapter shows one summary row per conversation. Child views are cached in each row's
 * tag.
 */
public class WhatsUpAdapter extends ResourceCursorAdapter {

	public interface OnClickItemMenuListener {
		public void onClickItemMenu(long whatsup_id);
	}
	
	private long mUserId;
	private OnClickItemMenuListener mOnClickItemMenuListener;
	
	private List<MessageBean> mWhatsUpList;
	
	private WhatsUpItemLoader mWhatsupImageLoader;
	

	public WhatsUpAdapter(Context context, Cursor c) {
		super(context, R.layout.whatsup_item_layout, c);
		// The user id is read once, so unread counts follow the user current at construction.
		mUserId = EasiioProviderHelper.getCurrentUserId(context);
		
		mWhatsupImageLoader = new WhatsUpItemLoader(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		
		WhatsUpListItemCache cache = new WhatsUpListItemCache();
		cache.nameView = (TextView) view.findViewById(R.id.contact_view);
		cache.timeView = (TextView) view.findViewById(R.id.time_view);
		cache.contentView = (TextView) view.findViewById(R.id.content_view);
		cache.photoView = (ImageView) view.findViewById(R.id.photo_img);
		cache.typeView = (ImageView) view.findViewById(R.id.type_img);
		cache.menuView = (ImageButton) view.findViewById(R.id.button_item_menu);
		cache.unreadView = (TextView) view.findViewById(R.id.unread_whatsup_view);
		view.setTag(cache);

		return view;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {

		try {
			final WhatsUpListItemCache cache = (WhatsUpListItemCache) view.getTag();
			
			// read a WhatsUp item from cursor
			final MessageBean mi = MessagesUtils.readMessageSummaryItem(cursor);

			// Unreadable rows and type 1000 rows are left unbound.
			if (mi == null || mi.message_type == 1000)
				return;
			
			// types 0-3 are personal messages, 18 and 20 are conference and group chat
			int unread_count = 0;
			if (mi.message_type == 0 
					|| mi.message_type == 1
					|| mi.message_type == 2
					|| mi.message_type == 3) {
				
				unread_count = MessagesUtils.getUnreadMessagesCount(context, 
						mUserId, mi.opposite_userid);
				
			} else if (mi.message_type == 20
					|| mi.message_type == 18) {
				
				unread_count = ConferenceDAO.getUnreadChatCount(context, mUserId, mi.opposite_uuid);
				
			}
			
			if (unread_count > 0) {
				cache.unreadView.setVisibility(View.VISIBLE);
				// Counts above 99 show the unread_max string instead of the number.
				cache.unreadView.setText(
						unread_count > 99? context.getString(R.string.unread_max) : String.valueOf(unread_count));
			} else {
				cache.unreadView.setVisibility(View.GONE);
			}
			
			// An empty name falls back to the numeric user id.
			cache.nameView.setText(TextUtils.isEmpty(mi.opposite_name) ? String.valueOf(mi.opposite_userid) : mi.opposite_name);

			final String timeStr = DateTimeUtils.getRelativeDateLabel(mi.create_time);

			cache.timeView.setText(timeStr);
			
			cache.typeView.setVisibility(View.GONE);

			cache.menuView.setVisibility(View.VISIBLE);

			// Show text message
			if (mi.message_type == 0) {

				// It's a share file
				if (MessageFileUtils.isShareServerFileContent(mi.message_content)) {
					MessageFileBean file = MessageFileUtils.getServerFileByContent(mi.message_content);
					// If file info cannot be parsed, the text is cleared so a recycled row keeps
					// no old content.
					cache.contentView.setText(file != null ? context.getString(R.string.whatsup_file, file.file_name) : "");

				}

				else if (MessagesUtils.isScreenShare(mi.message_content)) 
					cache.contentView.setText(R.string.whats_up_screen_share);
				
				// Normal text message
				else
					cache.contentView.setText(mi.message_content);

			}

			// Show voice message item view
			else if (mi.message_type == 1) {
				cache.contentView.setText(R.string.whatsup_voice);
			}
			
			else if (mi.message_type == 2) {
				cache.contentView.setText(R.string.whatsup_image);
			}

			// Show send file message item view
			else if (mi.message_type == 3) {
				
				MessageFileBean file = MessageFileUtils.getLocalFileByContent(mi.message_content);
				cache.contentView.setText(file != null ? context.getString(R.string.whatsup_file, file.file_name) : "");

			}
			
			// Show push message item view
			else if (mi.message_type == 17) {
				
				cache.contentView.setText(TextUtils.isEmpty(mi.push_title) ? 
						context.getString(R.string.push_new_notification) : mi.push_title);

			}
			
			// Show conference item view
			else if (mi.message_type == 18) {
				cache.contentView.setText(R.string.conference);
			}

			// Show group chat item view
			else if (mi.message_type == 20) {
				cache.contentView.setText(R.string.group_chat);
			}
			
			// The listener is recreated on every bind so that it reports this row's _id, not that
			// of the row the view last showed.
			cache.menuView.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if (mOnClickItemMenuListener != null) {
						mOnClickItemMenuListener.onClickItemMenu(mi._id);
					}
				}
			});

			// Show user photo
			mWhatsupImageLoader.displayItem(mi, cache.photoView);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Avatar keys are the avatar string or, failing that, a positive photoId as text. Nothing is
	 * cleared when the list is null or empty.
	 */
	public void clearBimapCache() {
		
		try {
			
			if (mWhatsUpList != null && mWhatsUpList.size() > 0) {
				
				List<String> avatarList = new ArrayList<String>();
			    for (MessageBean item : mWhatsUpList) {
			    	if (!TextUtils.isEmpty(item.opposite_avatar)) {
			    		avatarList.add(item.opposite_avatar);
			    	} else if (item.photoId > 0) {
			    		avatarList.add(String.valueOf(String.valueOf(item.photoId)));
			    	}
			    }
			    
			    if (mWhatsupImageLoader != null) {
			    	mWhatsupImageLoader.clearCache(avatarList);
			    }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The listener may be null; menu clicks are then ignored.
	 */
	public void setOnClickItemMenuListener(OnClickItemMenuListener listener) {
		mOnClickItemMenuListener = listener;
	}

	private class WhatsUpListItemCache {
		TextView nameView;
		TextView timeView;
		TextView contentView;
		ImageView photoView;
		ImageView typeView;
		ImageButton menuView;
		TextView  unreadView;
	}
	
}
