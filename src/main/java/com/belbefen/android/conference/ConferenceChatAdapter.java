/*
 * Binds conference chat rows from a cursor into one shared row layout. The layout has a received
 * side, a sent side and a system-notice strip. newView finds each child view once and keeps them
 * in a MessageItem tag. bindView turns the cursor row into a ConferenceChatBean through
 * ConferenceDAO and shows the side chosen by chat_type and chat_state. It then wires the click,
 * long-click and avatar-click callbacks with the row position, and fills in text, image or file
 * content according to chat_type. The image keys loaded along the way are recorded, so
 * clearCacheImage can drop them from the two loaders' caches.
 */
package com.belbefen.android.conference;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessageFileBean;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ConferenceChatAdapter extends ResourceCursorAdapter {
    private static final String TAG = "[EASIIO]ConferenceChatAdapter";
    private Context mContext;
    private Resources mResources;
    /**
     * The current user's id, used as the owner key when loading images this user sent.
     */
    private Long mUserId;
    
    /**
     * Attachment keys and avatar keys loaded so far; clearCacheImage hands them to the matching
     * loader.
     */
    private List<String> mKeyList;
    private List<String> mHeadKeyList;
    private ImageLoader mMessageImageLoader ; //消息image图片加载器
    private ImageLoader mHeadImageLoader ; //好友头像 
    
    public ConferenceChatAdapter(Context context, Cursor c) {
        super(context, R.layout.group_chat_content_item_layout, c);
        mContext = context;
        mResources = context.getResources();
        mUserId = EasiioProviderHelper.getCurrentUserId(context);
        
        // Two separate loaders, one for message images and one for avatars, each paired with its
        // own key list.
        mMessageImageLoader = new ImageLoader(context, 0);
        mHeadImageLoader = new ImageLoader(context, 2);
        mKeyList = new ArrayList<String>();
        mHeadKeyList = new ArrayList<String>();
        
        // All three callbacks start as null, so clicks do nothing until the matching setter is
        // called.
        mOnItemClickListener = null;
        mOnItemLongClickListener = null;
        mOnHeadImageClickListener = null;
    }

    /**
     * Holds every child view of a row. from_* views are for messages received from others, to_*
     * views for the user's own messages, and notify_* views for system notices, plus an image card
     * and a file card for each side. Rows are recycled, so bindView must set the visibility of
     * every part it relies on.
     */
    private class MessageItem {
        public View from_layout;
        public View from_detail_layout;
        public TextView from_contentView;
        public TextView from_nameView;
        public TextView from_timeView;
        public ImageView from_photoView;

        public View to_layout;
        public View to_detail_layout;
        public TextView to_contentView;
        public TextView to_timeView;
        public ImageView to_photoView;
        
        public View notify_layout;
        public TextView notify_content_view;
        public TextView notify_time_view;
        
        public ImageView from_content_imageView;
        public ImageView to_content_imageView;
        
        // 文件
        public View from_file_layout;
        public TextView from_file_name_view;
        public TextView from_file_size_view;
        public ImageView from_file_type_view;
        
        public View to_file_layout;
        public TextView to_file_name_view;
        public TextView to_file_size_view;
        public ImageView to_file_type_view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // super.newView inflates group_chat_content_item_layout. The lookups below then run once
        // per inflated view, not on every bind.
        View view = super.newView(context, cursor, parent);

        MessageItem viewHolder = new MessageItem();
        viewHolder.from_layout = view.findViewById(R.id.from_content_layout);
        viewHolder.from_detail_layout = view.findViewById(R.id.from_content_detail_layout);
        viewHolder.from_nameView = (TextView)view.findViewById(R.id.from_name_view);
        viewHolder.from_contentView = (TextView)view.findViewById(R.id.from_content_view);
        viewHolder.from_timeView = (TextView)view.findViewById(R.id.from_time_view);
        viewHolder.from_photoView = (ImageView)view.findViewById(R.id.from_photo_img);

        viewHolder.to_layout = view.findViewById(R.id.to_content_layout);
        viewHolder.to_detail_layout = view.findViewById(R.id.to_content_detail_layout);
        viewHolder.to_contentView = (TextView)view.findViewById(R.id.to_content_view);
        viewHolder.to_timeView = (TextView)view.findViewById(R.id.to_time_view);
        viewHolder.to_photoView = (ImageView)view.findViewById(R.id.to_photo_img);
        
        viewHolder.notify_layout = view.findViewById(R.id.conference_notify_layout);
        viewHolder.notify_content_view = (TextView)view.findViewById(R.id.conference_notify_content_view);
        viewHolder.notify_time_view = (TextView)view.findViewById(R.id.conference_notify_time_view);
        
        viewHolder.from_content_imageView = (ImageView)view.findViewById(R.id.from_content_imageview);
        viewHolder.to_content_imageView = (ImageView)view.findViewById(R.id.to_content_imageview);
        
        
        // 文件
        viewHolder.from_file_layout = view.findViewById(R.id.from_file_view);
        viewHolder.from_file_name_view = (TextView) view.findViewById(R.id.from_file_name_view);
        viewHolder.from_file_size_view = (TextView) view.findViewById(R.id.from_file_size_view);
        viewHolder.from_file_type_view = (ImageView) view.findViewById(R.id.from_file_type_img);
        
        viewHolder.to_file_layout = view.findViewById(R.id.to_file_view);
        viewHolder.to_file_name_view = (TextView) view.findViewById(R.id.to_file_name_view);
        viewHolder.to_file_size_view = (TextView) view.findViewById(R.id.to_file_size_view);
        viewHolder.to_file_type_view = (ImageView) view.findViewById(R.id.to_file_type_img);
        
        // The holder is stored in the view's tag, and bindView reads it back with getTag.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        try {
            // The bean is read from the cursor's current row, so the bean and the position taken
            // below refer to the same row.
            final MessageItem itemView = (MessageItem)(view.getTag());
            final ConferenceChatBean bean = ConferenceDAO.readConferenceChatBeanByCursor(cursor);
            
            // 1 系统消息
            if(bean.chat_type == 10 
                    || bean.chat_type == 11) {
                // chat_type 10 or 11 marks a system notice. Only the notice strip is shown, and no
                // click listeners or content cards are set for it.
                itemView.notify_layout.setVisibility(View.VISIBLE);
                itemView.to_layout.setVisibility(View.GONE);
                itemView.from_layout.setVisibility(View.GONE);
                itemView.notify_content_view.setText(bean.chat_content);
                itemView.notify_time_view.setText(DateTimeUtils.getDateTimeLabel(bean.update_time));
            } else {
                // 2 消息
                itemView.notify_layout.setVisibility(View.GONE);
                // chat_state 为 0 时不绑定消息内容
                if (bean.chat_state == 0) {
                    // For state 0 the notice and the to/from layouts are all hidden, so this
                    // recycled view shows nothing from its previous row.
                    itemView.to_layout.setVisibility(View.GONE);
                    itemView.from_layout.setVisibility(View.GONE);
                    return;
                }
                // State 4 is a message from someone else. The name and the HTML-parsed content are
                // shown, the default avatar is set first, and then the sender's picture is loaded
                // by easiio_id.
                if (bean.chat_state == 4) {// send by
                    // other
                    itemView.to_layout.setVisibility(View.GONE);
                    itemView.from_layout.setVisibility(View.VISIBLE);
                    itemView.from_nameView.setText(bean.display_name);
                    itemView.from_nameView.setTextColor(mResources.getColor(R.color.received_text_color));
                    itemView.from_contentView.setVisibility(View.VISIBLE);
                    itemView.from_contentView.setText(Html.fromHtml(bean.chat_content));
                    itemView.from_contentView.setTextColor(mResources.getColor(R.color.received_text_color));
                    itemView.from_timeView.setTextColor(mResources.getColor(R.color.received_text_time_color));
                    itemView.from_timeView.setText(DateTimeUtils.getDateTimeLabel(bean.update_time));
                    // load photo
                    itemView.from_photoView.setImageResource(R.drawable.icon_contact_list_default_photo);
                    ConferenceChatActivity.mImageLoader.displayImage(bean.easiio_id, itemView.from_photoView);
                } else if (bean.chat_state == 3) {// send by
                    // self
                    itemView.to_layout.setVisibility(View.VISIBLE);
                    itemView.from_layout.setVisibility(View.GONE);
                    itemView.to_contentView.setVisibility(View.VISIBLE);
                    // State 3 sets the content as plain text, while states 4 and 2 pass it through
                    // Html.fromHtml. Markup in a state 3 message therefore appears literally.
                    itemView.to_contentView.setText(bean.chat_content);
                    itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
                    itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
                    itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(bean.update_time));
                    // load photo
                    ConferenceChatActivity.mImageLoader.displayImage(bean.easiio_id, itemView.to_photoView);
                } else if(bean.chat_state == 2) {
                    // send fail
                    itemView.to_layout.setVisibility(View.VISIBLE);
                    itemView.from_layout.setVisibility(View.GONE);
                    itemView.to_layout.setVisibility(View.VISIBLE);
                    itemView.from_layout.setVisibility(View.GONE);
                    itemView.to_contentView.setVisibility(View.VISIBLE);
                    itemView.to_contentView.setText(Html.fromHtml(bean.chat_content));
                    // A failed send shows both the content and the time in the error colour.
                    itemView.to_contentView.setTextColor(mResources.getColor(R.color.error_color));
                    itemView.to_timeView.setTextColor(mResources.getColor(R.color.error_color));
                    itemView.to_timeView.setText(DateTimeUtils.getDateTimeLabel(bean.update_time));
                    // load photo
                    ConferenceChatActivity.mImageLoader.displayImage(bean.easiio_id, itemView.to_photoView);
                } else if(bean.chat_state == 1) {
                    // sending
                    itemView.to_layout.setVisibility(View.VISIBLE);
                    itemView.from_layout.setVisibility(View.GONE);
                    itemView.to_contentView.setVisibility(View.VISIBLE);
                    itemView.to_contentView.setText(bean.chat_content);
                    itemView.to_contentView.setTextColor(mResources.getColor(R.color.sent_text_color));
                    itemView.to_timeView.setTextColor(mResources.getColor(R.color.sent_text_time_color));
                    // While a message is sending, the time slot shows the sending label instead of
                    // a timestamp. It changes only when the row is bound again with another state.
                    itemView.to_timeView.setText(R.string.sending);
                    // load photo
                    ConferenceChatActivity.mImageLoader.displayImage(bean.easiio_id, itemView.to_photoView);
                }
                
                // The position is fixed now and captured by the listeners below. Each bind
                // replaces the listeners on a recycled view, so a click reports the row last bound
                // to that view.
                final int position = cursor.getPosition();
                View detailLayout;
                ImageView photoView;
                // Listeners go on the sent side when to_layout is visible, and on the received
                // side otherwise.
                if(itemView.to_layout.getVisibility() == View.VISIBLE) {
                    detailLayout = itemView.to_detail_layout;
                    photoView = itemView.to_photoView;
                } else {
                    detailLayout = itemView.from_detail_layout;
                    photoView = itemView.from_photoView;
                }
                
                // 添加点击事件
                detailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(view, position);
                        }
                    }
                });
                // 添加长按事件
                detailLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if(mOnItemLongClickListener != null) {
                            mOnItemLongClickListener.onItemLongClick(view, position);
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
                // 添加头像点击事件
                photoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(mOnHeadImageClickListener != null) {
                            mOnHeadImageClickListener.onHeadImageClick(view, position);
                        }
                    }
                });
                
                // 动态加载头像
                mHeadImageLoader.displayImage(bean.head_image, photoView);
                // The avatar key is recorded for clearCacheImage.
                mHeadKeyList.add(bean.head_image);
                
                // All image and file cards are hidden first, so a recycled row does not keep the
                // card of its previous message. The type branches below turn one card back on.
                itemView.from_content_imageView.setVisibility(View.GONE);
                itemView.to_content_imageView.setVisibility(View.GONE);
                itemView.to_file_layout.setVisibility(View.GONE);
                itemView.from_file_layout.setVisibility(View.GONE);
                
                // Type 0 is text. When its content is a shared server file reference that parses,
                // the text view is replaced by a file card.
                if (bean.chat_type == 0) {// text_type
                    
                    // 共享服务器文件
                    if (MessageFileUtils.isShareServerFileContent(bean.chat_content)) {
                        
                        MessageFileBean server_file = MessageFileUtils.getServerFileByContent(bean.chat_content);
                        if(server_file != null) {
                            itemView.to_contentView.setVisibility(View.GONE);
                            itemView.from_contentView.setVisibility(View.GONE);  
                            // Only state 4 uses the received card; states 1, 2 and 3 all use the
                            // sent card.
                            if (bean.chat_state == 4) {// other send
                                itemView.from_file_layout.setVisibility(View.VISIBLE);
                                itemView.from_file_type_view.setImageResource(MessageFileUtils.getFileTypeImageResId(server_file.file_type_int));
                                itemView.from_file_name_view.setText(server_file.file_name);
                                itemView.from_file_size_view.setText(server_file.file_size);
                            }
                            else {// self send
                                itemView.to_file_layout.setVisibility(View.VISIBLE);
                                itemView.to_file_type_view.setImageResource(MessageFileUtils.getFileTypeImageResId(server_file.file_type_int));
                                itemView.to_file_name_view.setText(server_file.file_name);
                                itemView.to_file_size_view.setText(server_file.file_size);
                            }
                        }
                        
                    }
                    
                }
                else if (bean.chat_type == 2) { // image_type
                    
                    // Type 2 is an image. With an empty attachment, the text view stays as it was
                    // bound above.
                    if(!TextUtils.isEmpty(bean.chat_attachment)){
                        
                        itemView.to_contentView.setVisibility(View.GONE);
                        itemView.from_contentView.setVisibility(View.GONE);
                        if (bean.chat_state == 4) {// send by
                            // other
                            itemView.from_content_imageView.setVisibility(View.VISIBLE);
                            // A received image is looked up under the sender's easiio_id and the
                            // user's own image under mUserId. In both cases chat_attachment is the
                            // second key.
                            mMessageImageLoader.displayImage(bean.easiio_id, bean.chat_attachment, itemView.from_content_imageView);
                            
                        } else {// self send
                            itemView.to_content_imageView.setVisibility(View.VISIBLE);
                            mMessageImageLoader.displayImage(String.valueOf(mUserId), bean.chat_attachment, itemView.to_content_imageView);
                        }
                        
                         if(mKeyList == null) {
                             mKeyList = new ArrayList<String>();
                         }
                        // Each attachment key is stored once, so binding the same row again does
                        // not grow the list.
                        if(!mKeyList.contains(bean.chat_attachment)){
                            mKeyList.add(bean.chat_attachment);
                        } 
                    }// end if chat_attachment
                    
                }else if (bean.chat_type == 3) {// 本地分享的文件
                    
                    // Type 3 is a file shared from the device. Its name, size and type icon are
                    // parsed from chat_content; a null result leaves the text view in place.
                    MessageFileBean file_item = MessageFileUtils.getLocalFileByContent(bean.chat_content);
                    if(file_item != null) {
                        
                        itemView.to_contentView.setVisibility(View.GONE);
                        itemView.from_contentView.setVisibility(View.GONE);
                        if (bean.chat_state == 4) {// other send
                            itemView.from_file_layout.setVisibility(View.VISIBLE);
                            itemView.from_file_type_view.setImageResource(MessageFileUtils.getFileTypeImageResId(file_item.file_type_int));
                            itemView.from_file_name_view.setText(file_item.file_name);
                            itemView.from_file_size_view.setText(file_item.file_size);
                        }
                        else {// self send
                            itemView.to_file_layout.setVisibility(View.VISIBLE);
                            itemView.to_file_type_view.setImageResource(MessageFileUtils.getFileTypeImageResId(file_item.file_type_int));
                            itemView.to_file_name_view.setText(file_item.file_name);
                            itemView.to_file_size_view.setText(file_item.file_size);
                        }
                    }
                }
                
            }
            
        } catch (Throwable error) {
        	// Any error, even a Throwable that is not an Exception, is logged, and the row is left
        	// as far as it was bound.
        	MarketLog.e(TAG, "bindView() error", error);
        }
    }

    /**
     * Hands each loader its recorded keys to clear, then sets the loader to null. After this, a
     * bind would reach a null loader and end in bindView's catch, so call this only once the list
     * is no longer shown.
     */
    public void clearCacheImage() {
        try {
            if(mMessageImageLoader != null) {
                mMessageImageLoader.clearCache(mKeyList);
                mMessageImageLoader = null;
            }
            if(mHeadImageLoader != null) {
                mHeadImageLoader.clearCache(mHeadKeyList);
                mHeadImageLoader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * These are set through the setters below. Each one is checked for null at click time, so it
     * can be changed or cleared while rows are on screen.
     */
    private OnConferenceItemClickListener mOnItemClickListener;
    private OnConferenceItemLongClickListener mOnItemLongClickListener;
    private OnHeadImageClickListener mOnHeadImageClickListener;
    
    /**
     * Each callback receives the whole row view and the cursor position captured at bind time.
     */
    public interface OnConferenceItemClickListener {
        public void onItemClick(View view, int position);
    }
    
    public interface OnConferenceItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }
    
    public interface OnHeadImageClickListener {
        public void onHeadImageClick(View view, int position);
    }
    
    public void setOnItemClickListener(OnConferenceItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    public void setOnItemLongClickListener(OnConferenceItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }
    
    public void setOnHeadImageClickListener(OnHeadImageClickListener listener) {
        mOnHeadImageClickListener = listener;
    }
    
}
