/*
 * Shows the members of one group chat, named by a group UUID taken from the launching intent, and
 * lets the user leave it or, as host, close or edit it. onCreate sizes the member tiles from the
 * screen width, binds the views, loads the group and its members from local storage, and registers
 * a receiver that closes the screen on update or leave broadcasts. onResume syncs the group with
 * the server each time and shows the bottom buttons only when that sync succeeds and the group is
 * known locally. Leaving or closing goes through a confirm dialog, then a server call, then local
 * cleanup, a broadcast and finish.
 */
package com.belbefen.android.groupchat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.api.ConferenceNewAPI;
import com.belbefen.android.conference.ConferenceBean;
import com.belbefen.android.conference.ConferenceContactPhotoAdapter;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.conference.ConferenceMember;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactShowInfo;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.GroupPhotoGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 群信息界面
 * 
 */
public class GroupInfoActivity extends EasiioActivity {
  private static final String TAG = "[EASIIO]GroupChatInfoActivity";

  private ImageButton mButtonBack;// 返回按钮
  private TextView mTvConferenceName;// 群名称
  private GroupPhotoGridView mGroupPhotoGridView;// 群内其他成员
  private LinearLayout mBottomLayout;// 底部布局
  private Button mLeaveButton;// 删除并推出按钮
  private Button mEditButton;// 编辑按钮
  /** 图片的宽度和高度 */
  private int mBizcardWidth = 0;
  private int mBizcardHeight = 0;
  /** 名片适配器 */
  private ConferenceContactPhotoAdapter mConferenceContactPhotoAdapter;
  // 其他人的数据
  private ArrayList<ConferenceMember> mConferenceMemberList = null;
  private Bitmap mPhotoBitmap;
  // 用户ID
  private long mUserId;

  private String mGroupUUID;
  private ConferenceBean mConferenceBean;
  // 退出或删除群的广播
  private UpdateReceiver mUpdateReceiver = null;
  private NewMessageAgent mNewMessageAgent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_info_view_layout);
    Intent mIntent = getIntent();
    if (mIntent != null) {
      // A null or empty group id finishes at once, and the return skips the rest of setup, so no
      // receiver is registered and mUpdateReceiver stays null for onDestroy.
      mGroupUUID = mIntent.getStringExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID");
      if (TextUtils.isEmpty(mGroupUUID)) {
        MarketLog.e(TAG, "group id is null, finish...");
        finish();
        return;
      }
    }
    WindowManager wm = this.getWindowManager();
    Display display = wm.getDefaultDisplay();
    // Tile width is a quarter of the screen width less 34dp, with integer division; e.g. a 1080 px
    // display where dp_px(34) gives 102 yields (1080-102)/4 = 244, and if dp_px(20) gives 60 the
    // height is 304.
    mBizcardWidth = (display.getWidth() - DensityUtils.dp_px(34)) / 4;
    mBizcardHeight = mBizcardWidth + DensityUtils.dp_px(20);
    // 获取用户ID
    mUserId = EasiioProviderHelper.getCurrentUserId(this);
    // 初始化
    buildLayout();
    // Must follow buildLayout, because initView writes to the edit and leave buttons, the name
    // view and the grid, which buildLayout looks up.
    initView();
    mUpdateReceiver = new UpdateReceiver();
    final IntentFilter filter = new IntentFilter("com.belbefen.android.action.ACTION_UPDATE_GROUP_CHAT");
    filter.addAction("com.belbefen.android.action.ACTION_LEAVE_GROUP_CHAT");
    // Stays registered until onDestroy unregisters it.
    registerReceiver(mUpdateReceiver, filter);
    mNewMessageAgent = new NewMessageAgent(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    StatService.onResume(this);
    // The user id is read again on every resume, so the host checks and later calls use the
    // current value.
    mUserId = EasiioProviderHelper.getCurrentUserId(this);
    // 同步下群
    ConferenceNewAPI.syncConferenceInfoAndMember(this, false, true, mGroupUUID,
            new ConferenceNewAPI.OnConferenceSyncResponseListener() {

              @Override
              public void onConferenceSyncResponse(boolean success) {
                // The bean is loaded here only if initView found none; a bean already loaded is
                // not reread after the sync, so the name and member grid keep what onCreate
                // showed.
                if (success && mConferenceBean == null) {
                  mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(GroupInfoActivity.this,
                          mGroupUUID);
                }
                // The leave button lives in this layout and its handler reads mConferenceBean, so
                // keeping the layout hidden without a bean keeps that handler from being reached
                // with null.
                mBottomLayout.setVisibility(success && mConferenceBean != null ? View.VISIBLE
                        : View.GONE);
              }
            });
  }

  @Override
  public void onPause() {
    super.onPause();
    StatService.onPause(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // 取消广播
    if (mConferenceContactPhotoAdapter != null) {
      // Releases the adapter before the reference is dropped.
      mConferenceContactPhotoAdapter.onDestroy();
      mConferenceContactPhotoAdapter = null;
    }
    if (mPhotoBitmap != null) {
      mPhotoBitmap.recycle();
      mPhotoBitmap = null;
    }
    // Null when onCreate returned early, which skips an unregister of a receiver that was never
    // registered.
    if (mUpdateReceiver != null) {
      unregisterReceiver(mUpdateReceiver);
      mUpdateReceiver = null;
    }
    leakCleanUpRootView();
  }

  /**
   * 建立布局
   */
  private void buildLayout() {
    // 返回按钮
    mButtonBack = (ImageButton) findViewById(R.id.button_back);
    mButtonBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // 群名称
    mTvConferenceName = (TextView) findViewById(R.id.tvGroupName);
    // 群内其他成员
    mGroupPhotoGridView = (GroupPhotoGridView) findViewById(R.id.group_grid_view);
    mGroupPhotoGridView.setOnItemClickListener(mOnOtherPhotoItemClickListener);
    // Touching the scroll view hides the keyboard; returning false leaves the event to the scroll
    // view so scrolling still works.
    findViewById(R.id.create_group_scroll_view).setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          hideSoftInputFromWindow();
        }
        return false;
      }
    });
    mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
    // Hidden until the onResume sync shows it.
    mBottomLayout.setVisibility(View.GONE);
    // 退出群按钮
    mLeaveButton = (Button) findViewById(R.id.button_leave_group_chat);
    mLeaveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        int titleResId = R.string.leave_group_chat_title;
        int messageResId = R.string.leave_group_chat_message;
        int confirmButtonStringId = R.string.dialog_leave;
        // The host is found by comparing the numeric user id, as a string, with host_user_id; a
        // host sees the close texts instead of the leave texts.
        if (String.valueOf(mUserId).equals(mConferenceBean.host_user_id)) {
          titleResId = R.string.close_group_chat_title;
          messageResId = R.string.close_group_chat_msg;
          confirmButtonStringId = R.string.dialog_close;
        }
        DialogUtils.showEasiioAlertDialog(GroupInfoActivity.this, titleResId, messageResId,
                confirmButtonStringId, new DialogUtils.OnClickConfirmButtonListener() {

                  @Override
                  public void onClick() {
                    startToLeave();
                  }
                }, new DialogUtils.OnClickCancelButtonListener() {

                  @Override
                  public void onClick() {

                  }
                });
      }
    });
    // 编辑按钮
    mEditButton = (Button) findViewById(R.id.button_edit_group_chat);
    // Hidden by default; initView shows it only for the host.
    mEditButton.setVisibility(View.GONE);
    mEditButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Opens the create screen in edit mode for this same group id.
        Intent mIntent = new Intent(GroupInfoActivity.this, CreateNewGroupChatActivity.class);
        mIntent.putExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE", true);
        mIntent.putExtra("com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID", mGroupUUID);
        startActivity(mIntent);
      }
    });
  }

  /**
   * 初始化群成员
   */
  private void initView() {
    // Created even when no group is found, so the adapter always gets a non-null list.
    mConferenceMemberList = new ArrayList<ConferenceMember>();
    mConferenceBean = ConferenceDAO.getConferenceByGroupUUID(this, mGroupUUID);
    // Host-only setup: the edit button appears and the leave button reads as close.
    if (mConferenceBean != null && String.valueOf(mUserId).equals(mConferenceBean.host_user_id)) {
      mEditButton.setVisibility(View.VISIBLE);
      mLeaveButton.setText(R.string.close_group_chat);
    }
    try {
      if (mConferenceBean != null) {
        List<ConferenceMember> memberList = ConferenceDAO.getConferenceMemberList(this,
                mConferenceBean);
        // Each member is resolved in order: company user gives type 0 and the company contact id,
        // else friend gives type 3 and the friend id, else a local contact found by easiio_id as a
        // number gives type 1 and its phone id, else type 1 with -1. Each branch adds the member,
        // so list order matches the stored member order.
        if (memberList != null && memberList.size() > 0) {
          for (int i = 0; i < memberList.size(); i++) {
            ConferenceMember member = memberList.get(i);
            CompanyUser companyUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId,
                    member.easiio_id);
            if (companyUser != null) {
              member.contact_type = 0;// 通过row id exist
              member.contact_id = companyUser.contact_id;
              mConferenceMemberList.add(member);
            } else {
              EasiioFriendBean friend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(this,
                      mUserId, member.easiio_id);
              if (friend != null) {
                member.contact_type = 3;// 通过row id exist
                member.contact_id = friend.id;
                mConferenceMemberList.add(member);
              } else {
                ContactBinding contactInfo = ContactsUtils.bindContactByNumber(this,
                        member.easiio_id);
                if (contactInfo != null && contactInfo.hasContact) {
                  member.contact_type = 1;// 只有本地联系人，没有在服务器注册
                  member.contact_id = contactInfo.phoneId;
                  mConferenceMemberList.add(member);
                } else {
                  member.contact_type = 1;
                  member.contact_id = -1;
                  mConferenceMemberList.add(member);
                }
              }
            }
          }
        }
        // The name is set only when the group was found; otherwise the view keeps its layout text.
        mTvConferenceName.setText(this.getString(R.string.group_name_with_parameter,
                mConferenceBean.conf_name));
      }
    } catch (Exception e) {
      // Members added before the failure stay in the list and the adapter is still built below.
      MarketLog.e(TAG, "init group members failed: " + e);
    }
    // Built after the loop so it is given the filled list.
    mConferenceContactPhotoAdapter = new ConferenceContactPhotoAdapter(this, mConferenceMemberList,
            mBizcardWidth, mBizcardHeight, true, true);
    mConferenceContactPhotoAdapter.setInEdit(false);
    mGroupPhotoGridView.setAdapter(mConferenceContactPhotoAdapter);
  }

  /** 隐藏键盘 */
  private void hideSoftInputFromWindow() {
    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // getCurrentFocus is null when no view has focus, and then there is no window token to hide
    // from.
    if (im != null && this.getCurrentFocus() != null) {
      im.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }
  }

  /** 其他参与人头像的点击事件 */
  private AdapterView.OnItemClickListener mOnOtherPhotoItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      try {
        // position indexes mConferenceMemberList directly, which holds only while the adapter
        // shows that list in the same order.
        if ((mConferenceContactPhotoAdapter != null) && (mConferenceMemberList != null)) {
          ConferenceMember mConferenceMember = mConferenceMemberList.get(position);
          // For type 0, the user's own tile opens contact info with mode 1 and any other member
          // starts a message to that easiio id.
          if (mConferenceMember.contact_type == 0) {// easiio 联系人
            // 是否是 自己
            if (String.valueOf(mUserId).equals(mConferenceMember.easiio_id)) {
              ContactsUtils.startContactInfoActivity(GroupInfoActivity.this,
                      mConferenceMember.contact_id, 1);
            } else {
              mNewMessageAgent.sendMessage(mConferenceMember.easiio_id);
            }
          } else {
            // Every other type, including 3 and the -1 placeholder, is looked up by contact_id as
            // a phone id; a null result throws inside this try and is only printed.
            ContactShowInfo contactBean = ContactsUtils.getContactByPhoneId(
                    GroupInfoActivity.this, mConferenceMember.contact_id);
            ContactsUtils.startContactInfoActivity(GroupInfoActivity.this, contactBean.contact_id,
                    2);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  @Override
  public void finish() {
    super.finish();
  }

  /**
   * 退出操作
   */
  private void startToLeave() {
    // Shown before the server call and dismissed in every callback branch, on success and on
    // failure alike.
    final Dialog pDialog = DialogUtils.showProgressDialog(this, R.string.delete_dots, false, null);
    // The host deletes the whole conference on the server; any other member removes only their own
    // id from it.
    if (String.valueOf(mUserId).equals(mConferenceBean.host_user_id)) {// 主持人
      ConferenceNewAPI.deleteConference(this, mGroupUUID, new ConferenceNewAPI.OnDeleteConferenceListener() {

        @Override
        public void onDeleteConferenceResponse(boolean success) {
          if (success) {
            // This broadcast also reaches this activity's own UpdateReceiver, which calls finish
            // as well.
            sendBroadcast(new Intent("com.belbefen.android.action.ACTION_LEAVE_GROUP_CHAT"));
            // Local cleanup runs only after the server confirms, so a failed call leaves the
            // stored group and its summary message in place.
            MessagesDAO.deleteSingleSummaryMessageByOppositeUUID(GroupInfoActivity.this, mUserId,
                    mGroupUUID);
            ConferenceDAO.deleteEntireConference(GroupInfoActivity.this, mUserId, mGroupUUID);
            finish();
          } else {
            // On failure the screen stays open so the user can try again.
            Toast.makeText(GroupInfoActivity.this, R.string.leave_group_chat_failed,
                    Toast.LENGTH_SHORT).show();
          }
          pDialog.dismiss();
        }
      });
    } else {// 普通成员
      ConferenceNewAPI.deleteSingleConferenceMember(this, mGroupUUID, String.valueOf(mUserId),
              new ConferenceNewAPI.OnConferenceDeleteMemberListener() {

                @Override
                public void onConferenceDeleteMemberResponse(boolean success) {
                  if (success) {
                    // Same cleanup sequence as the host branch: broadcast, drop the summary
                    // message, delete the stored group, then finish.
                    sendBroadcast(new Intent("com.belbefen.android.action.ACTION_LEAVE_GROUP_CHAT"));
                    MessagesDAO.deleteSingleSummaryMessageByOppositeUUID(GroupInfoActivity.this,
                            mUserId, mGroupUUID);
                    ConferenceDAO.deleteEntireConference(GroupInfoActivity.this, mUserId,
                            mGroupUUID);
                    finish();
                  } else {
                    Toast.makeText(GroupInfoActivity.this, R.string.leave_group_chat_failed,
                            Toast.LENGTH_SHORT).show();
                  }
                  pDialog.dismiss();
                }
              });
    }
  }

  /**
   * Any ACTION_UPDATE_GROUP_CHAT or ACTION_LEAVE_GROUP_CHAT broadcast closes this screen. The
   * intent is not checked for which group it concerns.
   */
  private class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      MarketLog.e(TAG, "Received LeaveReceiver notification");
      // Since startToLeave sends ACTION_LEAVE_GROUP_CHAT itself, a successful leave also ends up
      // here.
      finish();
    }
  }
}
