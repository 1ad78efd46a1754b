/*
 * Binds a list of ConferenceMember objects to ListView rows and attaches delete, mute and reinvite
 * buttons to non-host rows when the adapter is built for a manager. Button clicks go to private
 * helpers that call ConferenceNewAPI, DoActionForConferenceOrMemberTask, CallControlAPI or the
 * app's sendMessage, and each of these does nothing useful without mConferenceBean. Mute state is
 * not stored in ConferenceMember; it is kept per easiio_id in mMuteStateMap, which task callbacks
 * update before calling notifyDataSetChanged, and clearMemberState drops it. The list is held by
 * reference, so callers change it and then call notifyDataSetChanged.
 */
package com.belbefen.android.conference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.utils.Compatibility;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.SipInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.api.CallControlAPI;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.messages.MessagesUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class ConferenceMemberAdapter extends BaseAdapter
{
    private final static String TAG = "[EASIIO]ConferenceMemberAdapter";
    
    /**
     * May be null; getCount and getItem then treat the adapter as empty.
     */
    private List<ConferenceMember> mMemberList;
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    /**
     * Decides whether the delete, mute and reinvite buttons show on non-host rows.
     */
    private boolean mIsManager;
    private ConferenceBean mConferenceBean;
    
    private OnClickPhotoViewListener mClickPhotoViewListener;
    
    /**
     * Maps easiio_id to true when the member is muted as far as this adapter knows; a missing key
     * means unmuted. clearMemberState can set it to null, so every reader recreates it first.
     */
    private Map<String, Boolean> mMuteStateMap;
    
    /**
     * One Toast is reused so that repeated invite results replace each other instead of queueing.
     */
    private Toast mToast;
    
    /**
     * A null listener is allowed; photo taps then do nothing.
     */
    public void setOnClickPhotoViewListener(OnClickPhotoViewListener listener)
    {
        this.mClickPhotoViewListener = listener;
    }
    
    /**
     * Reinviting by message casts context to Activity, so that path needs an Activity here.
     */
    public ConferenceMemberAdapter(Context context, ConferenceBean conferenceBean, List<ConferenceMember> list,
            boolean isManager)
    {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mMemberList = list;
        this.mConferenceBean = conferenceBean;
        this.mIsManager = isManager;
        mMuteStateMap = new HashMap<String, Boolean>();
    }
    
    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, which shift when the list changes, so they are not stable.
        return false;
    }

    @Override
    public int getCount()
    {
        return (null != mMemberList ? mMemberList.size() : 0);
    }

    @Override
    public ConferenceMember getItem(int position)
    {
        // With a non-null list, an out-of-range position throws from List.get.
        return (null != mMemberList ? mMemberList.get(position) : null);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // The holder is stored in the row's tag so the findViewById lookups run only once per
        // inflated row.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.conference_group_member_item_layout, null);
            holder.mPhotoView = (ImageView)convertView.findViewById(R.id.conference_item_photo_view);
            holder.mSpeakerView = (ImageView)convertView.findViewById(R.id.conference_item_speaker_imgview);
            holder.mNameView = (TextView)convertView.findViewById(R.id.conference_item_name_view);
            holder.mStatusView = (TextView)convertView.findViewById(R.id.conference_item_status_view);
            holder.mMemberTypeView = (ImageView)convertView.findViewById(R.id.conferenct_item_member_type_view);
            holder.mMuteView = (ImageView)convertView.findViewById(R.id.button_conference_member_mute);
            holder.mDeleteView = (ImageView)convertView.findViewById(R.id.button_conference_member_delete);
            holder.mInviteView = (ImageView)convertView.findViewById(R.id.button_conference_member_reinvite);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        final ConferenceMember bean = getItem(position);
        if (null == bean)
        {
            return null;
        }
        
        // Listeners are set again on every bind because a recycled row may have belonged to
        // another member; each closure captures this position's bean.
        holder.mPhotoView.setOnClickListener(new View.OnClickListener()
        {  
            @Override
            public void onClick(View v)
            {
                if (null != mClickPhotoViewListener)
                {
                    mClickPhotoViewListener.onClickPhotoView(bean);
                }
            }
        });
        
        holder.mMemberTypeView.setImageResource(R.drawable.icon_group_host);
        // Falls back to easiio_id when display_name is null or empty.
        holder.mNameView.setText(TextUtils.isEmpty(bean.display_name) ? bean.easiio_id : bean.display_name);
        holder.mSpeakerView.setImageResource(R.drawable.icon_conference_voice_animation);
        AnimationDrawable mLoadingAnimationDrawable = (AnimationDrawable)holder.mSpeakerView.getDrawable();
        // Stops any animation left from a recycled row; the state icon set below then replaces
        // this drawable.
        mLoadingAnimationDrawable.stop();
        // Host rows hide every management button whatever mIsManager is, so the host cannot be
        // deleted, muted or reinvited from the list.
        if (bean.is_host_user)
        {
            holder.mDeleteView.setVisibility(View.GONE);
            holder.mMuteView.setVisibility(View.GONE);
            holder.mStatusView.setText(R.string.conference_host_user);
            holder.mMemberTypeView.setVisibility(View.VISIBLE);
            holder.mMemberTypeView.setImageResource(R.drawable.icon_group_host);
            holder.mInviteView.setVisibility(View.GONE);
        }
        else
        {
            holder.mMemberTypeView.setVisibility(View.GONE);
            holder.mStatusView.setText(R.string.conference_member);
            holder.mDeleteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
            holder.mMuteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
            holder.mInviteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
        }
        
        // State 2 and state 1 both show the online icon and any other value shows offline. State 1
        // also overwrites the status text set above, so a host with state 1 reads as a temporary
        // member.
        if (bean.state == 2)
            holder.mSpeakerView.setImageResource(R.drawable.icon_conf_member_online);
        else if (bean.state == 1)//temp member
        {
            holder.mSpeakerView.setImageResource(R.drawable.icon_conf_member_online);
            holder.mStatusView.setText(R.string.temporary_member);
        }
        else
            holder.mSpeakerView.setImageResource(R.drawable.icon_conf_member_offline);
        
        // The map may have been nulled by clearMemberState, so it is recreated lazily.
        if (mMuteStateMap == null)
            mMuteStateMap = new HashMap<String, Boolean>();
        
        // A selected mute button means muted; a missing key gives false.
        holder.mMuteView.setSelected(mMuteStateMap.containsKey(bean.easiio_id) ? (boolean)mMuteStateMap
                .get(bean.easiio_id) : false);
        
        holder.mDeleteView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Deletion happens only after the user confirms in the dialog; any exception
                    // is swallowed.
                    showDeleteDialog(bean);
                }
                catch(Exception ex){}
            }
            
        });
        
        holder.mMuteView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (mMuteStateMap == null)
                        mMuteStateMap = new HashMap<String, Boolean>();
                    
                    // Passes the current state, and muteConferenceMember sends the opposite
                    // action. With no key, false is passed, "mute" is sent, and on success the map
                    // stores true.
                    muteConferenceMember(bean.easiio_id, mMuteStateMap.containsKey(bean.easiio_id) ? (boolean)mMuteStateMap
                            .get(bean.easiio_id) : false);
                }
                catch(Exception ex){}
            } 
        });
        
        holder.mInviteView.setOnClickListener(new View.OnClickListener()
        {  
            @Override
            public void onClick(View v)
            {
                // A phone number takes precedence and only a call is placed. Otherwise an
                // easiio_id gets both an invite message and a call. If both are empty, nothing
                // happens.
                if (!TextUtils.isEmpty(bean.phone_number))
                {
                    reinviteMemberByMakeCall(bean.phone_number);
                }
                else if (!TextUtils.isEmpty(bean.easiio_id))
                {
                    reinviteMember(bean.easiio_id);
                    reinviteMemberByMakeCall(bean.easiio_id);
                }
            }
            
        });
        
        // Loads the photo by easiio_id through the static loader on ConferenceChatActivity, so
        // that field must be set before rows are bound.
        ConferenceChatActivity.mImageLoader.displayImage(bean.easiio_id, holder.mPhotoView);
        
        return convertView;
    }
    
    /**
     * Builds the prompt with the display name, or easiio_id when the name is empty; no listener is
     * given for the cancel side.
     */
    private void showDeleteDialog(final ConferenceMember member)
    {
        if (null == member)
        {
            MarketLog.e(TAG, "showDeleteDialog failed, member is null.");
            return;
        }
        
        String alertMessage = mContext.getString(R.string.delete_conference_member_msg, 
                TextUtils.isEmpty(member.display_name) ? member.easiio_id : member.display_name);
        
        DialogUtils.showEasiioAlertDialog(mContext, R.string.delete, alertMessage, R.string.dialog_delete,
                new DialogUtils.OnClickConfirmButtonListener()
                {
                    @Override
                    public void onClick()
                    {
                        deleteConferenceMember(member);
                    }
                }, null);
    }
    
    /**
     * Sends two server requests. The one keyed by server_conf_name has no listener, so its result
     * is ignored. The one keyed by group_uuid drives the dialog and, on success, the local
     * ConferenceDAO delete. mMemberList is not changed here, so the row stays until the list is
     * updated and notifyDataSetChanged is called.
     */
    private void deleteConferenceMember(final ConferenceMember member)
    {
        if (null == member)
        {
            MarketLog.e(TAG, "deleteConferenceMember failed, member is null.");
            return;
        }
        
        if (null == mConferenceBean)
        {
            MarketLog.e(TAG, "deleteConferenceMember failed, mConferenceBean is null.");
            return;
        }
        
        final Dialog processDialog = DialogUtils.showProgressDialog(mContext, R.string.deleting, 
                false, new OnProgressDialogCancelListener()
                {
                    @Override
                    public void onProgressDialogCancel()
                    {
                    }
                });
        
        ConferenceNewAPI.deleteConferenceMemberWithToken(mContext, mConferenceBean.server_conf_name,
                member.easiio_id, null);
        
        ConferenceNewAPI.deleteSingleConferenceMember(mContext, mConferenceBean.group_uuid, member.easiio_id,
                new ConferenceNewAPI.OnConferenceDeleteMemberListener()
                {
                    @Override
                    public void onConferenceDeleteMemberResponse(boolean isSuccess)
                    {
                        if (isSuccess)
                        {
                            // The local stored member is removed only after the server reports
                            // success.
                            ConferenceDAO.deleteConferenceMember(mContext,
                                    mConferenceBean.group_uuid, member.easiio_id);
                            processDialog.dismiss();
                        }
                        else
                        {
                            processDialog.dismiss();
                            Toast.makeText(mContext, R.string.delete_conference_member_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    
    /*
     * clear member mute state.
     */
    public void clearMemberState()
    {
        if ( null != mMuteStateMap )
        {
            mMuteStateMap.clear();
            mMuteStateMap=null;
            notifyDataSetChanged();    
        }

    }
    
    /**
     * isMute is the member's current state: true sends "unmute" and false sends "mute". On success
     * the flipped state is stored; on failure the unchanged state is stored and the matching
     * failure toast is shown. Either way the list redraws.
     */
    private void muteConferenceMember(final String easiioId, final boolean isMute)
    {
        if (TextUtils.isEmpty(easiioId))
        {
            MarketLog.e(TAG, "muteConferenceMember failed, easiioId is null.");
            return;
        }
        
        if (null == mConferenceBean)
        {
            MarketLog.e(TAG, "muteConferenceMember failed, mConferenceBean is null.");
            return;
        }
        
        new DoActionForConferenceOrMemberTask(mContext, false, mConferenceBean.server_conf_name, easiioId,
                isMute ? "unmute" : "mute", new DoActionForConferenceOrMemberTask.OnCompleteDoActionListener()
                {
                    @Override
                    public void onCompleteDoAction(boolean isSuccess)
                    {
                        // clearMemberState may have nulled the map while the task was running.
                        if (mMuteStateMap == null)
                            mMuteStateMap = new HashMap<String, Boolean>();
                        
                        if (isSuccess)
                        {
                            mMuteStateMap.put(easiioId, !isMute);  
                            notifyDataSetChanged();
                        }
                        else
                        {
                            mMuteStateMap.put(easiioId, isMute);  
                            Toast.makeText(mContext, isMute ? R.string.unmute_conference_member_failed
                                    : R.string.mute_conference_member_failed, Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        }
                    }
                }).execute();
    }
    
    
    /**
     * Asks CallControlAPI to call the number and join it to the conference. Does nothing when
     * mConferenceBean is null.
     */
    private void reinviteMemberByMakeCall(String phoneNumber)
    {
        if (null != mConferenceBean)
        {
            final Dialog processDialog = DialogUtils.showProgressDialog(mContext, 
                    R.string.conference_inviting, true, null);
            
            // Dial string is the dial-in number, then "x", then the guest access code; for example
            // "100" and "22" give "100x22".
            String conNumAndGuest = mConferenceBean.dialin_number
                    + "x" + mConferenceBean.guest_access;
            
            CallControlAPI.makeCallWhithAllphone(mContext, true, phoneNumber, 
                    conNumAndGuest, mConferenceBean.group_uuid, 
                    new CallControlAPI.OnMakeCallWithAllphoneCompleteListener()
                    {
                        @Override
                        public void onMakeCallWithAllphoneComplete(int result)
                        {
                            try
                            {
                                // Exceptions from dismiss are ignored so the result toast below
                                // still shows.
                                processDialog.dismiss();
                            }
                            catch(Exception ex){}
                            
                            // A result of 0 counts as success; any other value counts as failure.
                            showToast((0 == result) ? R.string.rinvite_member_success : R.string.rinvite_member_failed, 
                                    Toast.LENGTH_SHORT);
                        }
                    });
        }
    }
    
    /**
     * Sends the member a chat message whose content is the conference invite JSON, addressed to
     * the group, at the member's SIP address built from the realm. Nothing is sent without
     * SipInfo. Any exception, including a failed Activity or EasiioApp cast, is only printed.
     */
    private void reinviteMember(String easiioId)
    {
        try
        {
            if (null == mConferenceBean)
            {
                MarketLog.e(TAG, "reinviteMember failed, mConferenceBean is null.");
                return;
            }
            
            long userId = EasiioProviderHelper.getCurrentUserId(mContext);
            Activity activity = (Activity)mContext;
            EasiioApp app = (EasiioApp) activity.getApplication();
            SipInfo sip_info = UserInfoDAO.getSipInfo(mContext);
            if (null != sip_info)
            {
                MessageJSONBean messageJsonBean = new MessageJSONBean();
                messageJsonBean.msg_type = 10;
                messageJsonBean.from_user_id = String.valueOf(userId);
                
                /*set msg content*/
                messageJsonBean.msg_content = ConferenceUtils.createInviteJsonStr(mConferenceBean);
                messageJsonBean.to_group_uuid = mConferenceBean.group_uuid;
                
                /*send msg*/
                String desturl = MessagesUtils.getDestUrl(easiioId, sip_info.sip_realm);
                int result = app.sendMessage(desturl, String.valueOf(userId),
                        "text/html", MessageJSONUtils.createMessageJSON(
                                System.currentTimeMillis(), messageJsonBean));
                
                // A sendMessage result of 0 counts as success.
                showToast((0 == result) ? R.string.rinvite_member_success : R.string.rinvite_member_failed, Toast.LENGTH_SHORT);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The first call creates the Toast; later calls change its text and duration. Below API level
     * 14 the previous toast is cancelled before showing it again.
     */
    private void showToast(int resId, int duration){
        if(mToast ==null )
            mToast = Toast.makeText(mContext, resId, duration);
        else
        {
            mToast.setText(resId);
            mToast.setDuration(duration);
        }
        if(Compatibility.getApiLevel() < 14)
        {
            mToast.cancel();
        }
        mToast.show();
    }
    
    /**
     * Called with the member of the row whose photo was tapped.
     */
    public interface OnClickPhotoViewListener
    {
        void onClickPhotoView(ConferenceMember member);
    }
    
    /**
     * Caches one row's child views; it is kept in the row view's tag.
     */
    private class ViewHolder
    {
        public ImageView mPhotoView;
        public ImageView mSpeakerView;
        public TextView mNameView;
        public TextView mStatusView;
        public ImageView mMemberTypeView;
        
        public ImageView mMuteView;
        public ImageView mDeleteView;
        public ImageView mInviteView;
    }

}
