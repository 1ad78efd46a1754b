/*
 * Binds a list of conference members to list rows. Each row shows the member's name, photo and a
 * host or member label, and, for a manager, delete, mute and re-invite buttons. getView wires each
 * row's clicks to showDeleteDialog, muteConferenceMember and reinviteMember. Delete asks for
 * confirmation, calls the server, and removes the member from the database when the server reports
 * success. Mute state is kept in mMuteStateMap, keyed by member id; the async task's callback
 * writes it and notifyDataSetChanged makes rows read it back. clearMemberState drops the map, and
 * every other path recreates it before use.
 */
package com.belbefen.android.groupchat;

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
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.ConferenceMember;
import com.belbefen.android.conference.ConferenceUtils;
import com.belbefen.android.conference.DoActionForConferenceOrMemberTask;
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

public class GroupChatMemberAdapter extends BaseAdapter {

	private static final String TAG = "[EASIIO]GroupChatMemberAdapter";
	
	/**
	 * Lets the hosting screen react when a row's photo is tapped; it receives the member bound to
	 * that row.
	 */
	public interface OnClickPhotoViewListener {
		void onClickPhotoView(ConferenceMember member);
	}
	
	private OnClickPhotoViewListener mClickPhotoViewListener;
	
	public void setOnClickPhotoViewListener(OnClickPhotoViewListener listener) {
		this.mClickPhotoViewListener = listener;
	}

	private class ViewHolder {
		public ImageView mPhotoView;
		public ImageView mSpeakerView;
		public TextView mNameView;
		public TextView mStatusView;
		public ImageView mMemberTypeView;
		public ImageView mMuteView;
		public ImageView mDeleteView;
		public ImageView mInviteView;
	}

	private Context mContext;
	private List<ConferenceMember> mMemberList;
	private LayoutInflater mInflater;
	private ConferenceBean mConferenceBean;
	private Toast mToast;
	private boolean mIsManager;
	/**
	 * Mute state per member id, where a missing key counts as not muted; it can be null after
	 * clearMemberState, so each reader recreates it first.
	 */
	private Map<String, Boolean> mMuteStateMap;

	public GroupChatMemberAdapter(Context context, ConferenceBean conferenceBean,
			List<ConferenceMember> memberList, boolean isManager) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mMemberList = memberList;
		this.mConferenceBean = conferenceBean;
		this.mIsManager = isManager;
		this.mMuteStateMap = new HashMap<String, Boolean>();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		return mMemberList != null ? mMemberList.size() : 0;
	}

	@Override
	public ConferenceMember getItem(int position) {
		return mMemberList != null ? mMemberList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions and change when the list changes, which is why hasStableIds
		// returns false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Views are inflated and looked up only for new rows; recycled rows reuse the holder
		// stored in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.conference_group_member_item_layout,
					null);
			holder.mPhotoView = (ImageView) convertView
					.findViewById(R.id.conference_item_photo_view);
			holder.mSpeakerView = (ImageView) convertView
					.findViewById(R.id.conference_item_speaker_imgview);
			holder.mNameView = (TextView) convertView
					.findViewById(R.id.conference_item_name_view);
			holder.mStatusView = (TextView) convertView
					.findViewById(R.id.conference_item_status_view);
			holder.mMemberTypeView = (ImageView) convertView.findViewById(R.id.conferenct_item_member_type_view);
			holder.mMuteView = (ImageView) convertView.findViewById(R.id.button_conference_member_mute);
			holder.mDeleteView = (ImageView) convertView.findViewById(R.id.button_conference_member_delete);
			holder.mInviteView = (ImageView) convertView.findViewById(R.id.button_conference_member_reinvite);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ConferenceMember bean = getItem(position);

		// getItem returns null only when the list itself is null, and in that case the row view
		// returned is null.
		if (bean == null) {
			convertView = null;
		} else {
			//photo_view
			holder.mPhotoView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mClickPhotoViewListener != null) {
						mClickPhotoViewListener.onClickPhotoView(bean);
					}
				}
			});
			// Every field is reset on each bind, including stopping the speaker animation, so a
			// recycled row never keeps the previous member's icon or animation.
			holder.mMemberTypeView.setImageResource(R.drawable.icon_group_host);
			holder.mNameView.setText(bean.display_name);
			holder.mSpeakerView.setImageResource(R.drawable.icon_conference_voice_animation);
			AnimationDrawable speakerAnimation = (AnimationDrawable) holder.mSpeakerView.getDrawable();
			speakerAnimation.stop();
			// The host row hides all management buttons, while other rows show them only when this
			// user is the manager.
			if (bean.is_host_user) {
				holder.mDeleteView.setVisibility(View.GONE);
				holder.mMuteView.setVisibility(View.GONE);
				holder.mStatusView.setText(R.string.conference_host_user);
				holder.mMemberTypeView.setVisibility(View.VISIBLE);
				holder.mMemberTypeView.setImageResource(R.drawable.icon_group_host);
				holder.mInviteView.setVisibility(View.GONE);
			} else {
				holder.mMemberTypeView.setVisibility(View.GONE);
				holder.mStatusView.setText(R.string.conference_member);
				holder.mDeleteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
				holder.mMuteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
				holder.mInviteView.setVisibility(mIsManager ? View.VISIBLE : View.GONE);
			}
			if (mMuteStateMap == null) {
				mMuteStateMap = new HashMap<String, Boolean>();
			}
			// Selected means muted; a member with no entry in the map is shown as unmuted.
			holder.mMuteView.setSelected(mMuteStateMap.containsKey(bean.easiio_id) ? mMuteStateMap.get(bean.easiio_id) : false);
			holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						showDeleteDialog(bean);
					} catch (Exception e) {
					}
				}
			});
			// The current state is passed in and muteConferenceMember sends the opposite action:
			// for example, false here sends "mute".
			holder.mMuteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if (mMuteStateMap == null) {
							mMuteStateMap = new HashMap<String, Boolean>();
						}
						muteConferenceMember(bean.easiio_id,
								mMuteStateMap.containsKey(bean.easiio_id) ?
										mMuteStateMap.get(bean.easiio_id) : false);
					} catch (Exception e) {
					}
				}
			});
			holder.mInviteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					reinviteMember(bean.easiio_id);
				}
			});
			//get photo
			GroupChatActivity.mImageLoader.displayImage(bean.easiio_id, holder.mPhotoView);
		}
		return convertView;
	}
	
	private void showDeleteDialog(final ConferenceMember member) {
		if (member == null) {
			MarketLog.e(TAG, "showDeleteDialog failed, member is null.");
			return;
		}
		// The prompt names the member by display name, falling back to the id when the name is
		// empty.
		String string = mContext.getString(R.string.delete_conference_member_msg,
				TextUtils.isEmpty(member.display_name) ? member.easiio_id : member.display_name);
		DialogUtils.showEasiioAlertDialog(mContext, R.string.delete,
				string, R.string.dialog_delete, new DialogUtils.OnClickConfirmButtonListener() {

					@Override
					public void onClick() {
						deleteConferenceMember(member);
					}
				}, null);
	}
	
	private void deleteConferenceMember(final ConferenceMember member) {
		if (member == null) {
			MarketLog.e(TAG, "deleteConferenceMember failed, member is null.");
			return;
		}
		if (mConferenceBean == null) {
			MarketLog.e(TAG, "deleteConferenceMember failed, mConferenceBean is null.");
			return;
		}
		// The progress dialog is dismissed only inside the server callback, on both the success
		// and failure branches.
		final Dialog processDialog = DialogUtils.showProgressDialog(mContext, R.string.deleting, false,
				new OnProgressDialogCancelListener() {
					
					@Override
					public void onProgressDialogCancel() {
						
					}
				});
		//delete member
		ConferenceNewAPI.deleteConferenceMemberWithToken(mContext, mConferenceBean.server_conf_name, member.easiio_id, null);
		ConferenceNewAPI.deleteSingleConferenceMember(mContext, mConferenceBean.group_uuid,
				member.easiio_id, new ConferenceNewAPI.OnConferenceDeleteMemberListener() {
					
					@Override
					public void onConferenceDeleteMemberResponse(boolean result) {
						if (result) {
							//delete member in db
							ConferenceDAO.deleteConferenceMember(mContext, mConferenceBean.group_uuid, member.easiio_id);
							processDialog.dismiss();
						} else {
							processDialog.dismiss();
							Toast.makeText(mContext, R.string.delete_conference_member_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	/**
	 * Forgets every mute state, so all rows redraw as unmuted; nothing happens if the map is
	 * already null.
	 */
	public void clearMemberState() {
		if (mMuteStateMap != null) {
			mMuteStateMap.clear();
			mMuteStateMap = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * isMute is the member's current state, so true sends "unmute" and false sends "mute". On
	 * success the stored state becomes the opposite of isMute. On failure it stays isMute and a
	 * toast names the action that failed. Either way the list redraws.
	 */
	private void muteConferenceMember(final String easiioId, final boolean isMute) {
		if (TextUtils.isEmpty(easiioId)) {
			MarketLog.e(TAG, "muteConferenceMember failed, easiioId is null.");
			return;
		}
		if (mConferenceBean == null) {
			MarketLog.e(TAG, "muteConferenceMember failed, mConferenceBean is null.");
			return;
		}
		new DoActionForConferenceOrMemberTask(mContext, false,
				mConferenceBean.server_conf_name, easiioId,
				isMute ? "unmute" : "mute",
				new DoActionForConferenceOrMemberTask.OnCompleteDoActionListener() {

					@Override
					public void onCompleteDoAction(boolean isSuccess) {
						if (mMuteStateMap == null) {
							mMuteStateMap = new HashMap<String, Boolean>();
						}
						if (isSuccess) {
							mMuteStateMap.put(easiioId, !isMute);
							notifyDataSetChanged();
						} else {
							mMuteStateMap.put(easiioId, isMute);
							Toast.makeText(mContext, isMute ? R.string.unmute_conference_member_failed :
								R.string.mute_conference_member_failed, Toast.LENGTH_SHORT).show();
							notifyDataSetChanged();
						}
					}
				}).execute();
	}
	
	/**
	 * Sends a type 10 message carrying the conference invite JSON, addressed to the member within
	 * the current user's SIP realm. It casts mContext to an Activity whose application is
	 * EasiioApp, and any exception is printed and swallowed. Nothing is sent if no SIP info is
	 * stored.
	 */
	private void reinviteMember(String easiioId) {
		try {
			if (mConferenceBean == null) {
				MarketLog.e(TAG, "reinviteMember failed, mConferenceBean is null.");
				return;
			}
			long userId = EasiioProviderHelper.getCurrentUserId(mContext);
			Activity conferenceActivity = (Activity) mContext;
			EasiioApp easiioApp = (EasiioApp) conferenceActivity.getApplication();
			SipInfo sipInfo = UserInfoDAO.getSipInfo(mContext);
			if (sipInfo != null) {
				MessageJSONBean msgJSONBean = new MessageJSONBean();
				msgJSONBean.msg_type = 10;
				msgJSONBean.from_user_id = String.valueOf(userId);
				msgJSONBean.msg_content = ConferenceUtils.createInviteJsonStr(mConferenceBean);
				msgJSONBean.to_group_uuid = mConferenceBean.group_uuid;
				String desturl = MessagesUtils.getDestUrl(easiioId, sipInfo.sip_realm);
				int uuid = easiioApp.sendMessage(desturl,
						String.valueOf(userId), "text/html",
						MessageJSONUtils.createMessageJSON(System.currentTimeMillis(), msgJSONBean));
				// A return of 0 from sendMessage is treated as success.
				showToast(uuid == 0 ? R.string.rinvite_member_success :
					R.string.rinvite_member_failed, Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses one Toast, so repeated taps replace the text instead of queueing new toasts; below
	 * API level 14 the toast is cancelled before it is shown again.
	 */
	private void showToast(int resId, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, resId, duration);
		} else {
			mToast.setText(resId);
			mToast.setDuration(duration);
		}
		if (Compatibility.getApiLevel() < 14) {
			mToast.cancel();
		}
		mToast.show();
	}

}
