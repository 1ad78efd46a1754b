/*
 * Lets the user pick files from two sources, a server listing grouped into sections and the device
 * storage browsed folder by folder, and returns the chosen files to the calling screen. The
 * checkbox handlers of both adapters toggle entries in one shared map keyed by file path, so picks
 * from both tabs add up and the send button counts them all. Server data arrives through a
 * FilesAPI callback that installs a fresh expandable adapter. Local browsing rebuilds a list with
 * getRootFileDir or getFileDir and swaps in a new adapter, while mIsRootDir and mBackPath drive
 * back navigation. Sending packs the map's values into the result intent and finishes.
 */
package com.belbefen.android.messages;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.DevLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.belbefen.android.R;
import com.belbefen.android.api.FilesAPI;
import com.belbefen.android.utils.DateTimeUtils;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class MessageFileSelectorActivity extends EasiioActivity {
	
	/**
	 * Log tag passed to DevLog when a local row click throws.
	 */
	private static final String TAG = "[EASIIO]MessageFileSelectorActivity";
	
	/*-------------------------------------------------------------------
	 * CLOUD: [Cloud Files]
	 * LOCAL: [Local Files]
	 *-------------------------------------------------------------------*/
	private static final int TYPE_CLOUD = 0;
	/**
	 * mType holds one of these two values; onKeyUp walks up local folders only while it is
	 * TYPE_LOCAL.
	 */
	private static final int TYPE_LOCAL = 1;
	
	//UI component
	private ImageButton mButtonBack;
	private Button mButtonSend;
	private Button mButtonSelectCloudFiles;
	private Button mButtonSelectLocalFiles;
	/**
	 * Shows the current local folder path; it is visible only on the local tab while inside a
	 * folder, never on the storage root list.
	 */
	private TextView mPathView; 		// For Local Files
	//cloud file
	private View mCloudFilesView;
	private View mEmptyView;
	private View mQueryProgressView;
	private PullToRefreshExpandableListView mFilesListView;
	//local file
	private ListView mLocalFilesListView;
	
	private LayoutInflater mLayoutInflater;
	private int mType;
	/**
	 * True while the local list shows the storage roots rather than a folder's contents;
	 * initLocalFilesView sets it and refreshLocalFilesView clears it.
	 */
	private boolean mIsRootDir = true; // 当前目录是否为根目录
	/**
	 * The folder most recently listed by getFileDir; the back key goes up from here, so it is
	 * updated only when a listing succeeds.
	 */
	private String mBackPath = "";
	/**
	 * Both paths are filled in onCreate only when storage is accessible; an empty ExtSDCardPath
	 * means no second root entry and no second root check.
	 */
	private String SDCardPath = "";
	private String ExtSDCardPath = "";
	private FilesAdapter mFilesAdapter;
	private LocalFilesAdapter mLocalFilesAdapter;
	private List<MessageFileBean> mLocalFilesList;
	/**
	 * Keyed by file_path, so selecting the same path again removes it instead of adding a
	 * duplicate; it outlives adapter swaps, so picks survive tab changes, refreshes and folder
	 * moves.
	 */
	private Map<String, MessageFileBean> mSelectedList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: buildLayout creates the selection map and views that updateSendButton and
		// the server callback use, and the SD paths must be set before initLocalFilesView, which
		// reads them in getRootFileDir.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_file_layout);
		mType = TYPE_CLOUD;
		mBackPath = FileUtils.getSDPath();
		buildLayout();
		refreshFilesList();
		if(FileUtils.isStorageAccessible()) {
			SDCardPath = FileUtils.getSDPath();
			ExtSDCardPath = FileUtils.getExtSDPath();
		}
		initLocalFilesView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void buildLayout() {
		// Created here, before updateSendButton and either adapter reads it.
		mSelectedList = new HashMap<String, MessageFileBean>();
		
		mButtonBack = (ImageButton)findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mButtonSend = (Button)findViewById(R.id.button_send);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				sendFiles();
			}
		});
		
		mButtonSelectCloudFiles = (Button)findViewById(R.id.button_select_cloud_files);
		mButtonSelectLocalFiles = (Button)findViewById(R.id.button_select_local_files);
		mButtonSelectCloudFiles.setSelected(true);
		mButtonSelectLocalFiles.setSelected(false);
		mButtonSelectCloudFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectCloudFiles();
			}
		});
		mButtonSelectLocalFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectLocalFiles();
			}
		});
		mPathView = (TextView)findViewById(R.id.message_file_path_view);
		mPathView.setVisibility(View.GONE);
		// With the map still empty, this shows a count of "0" and disables sending.
		updateSendButton();
		
		mLocalFilesListView = (ListView)findViewById(R.id.message_local_files_listview);
		mLocalFilesListView.setVisibility(View.GONE);
		mLocalFilesListView.setOnItemClickListener(mOnItemClickListener);
		
		mCloudFilesView = (View)findViewById(R.id.cloud_files_layout);
		mCloudFilesView.setVisibility(View.VISIBLE);
		mEmptyView = findViewById(R.id.empty_layout);
		mQueryProgressView = findViewById(R.id.query_proLoading);
		// Loading and empty placeholders stay visible until the first server response hides them.
		mEmptyView.setVisibility(View.VISIBLE);
		mQueryProgressView.setVisibility(View.VISIBLE);
		
		mLayoutInflater = LayoutInflater.from(this);
		// A separate empty view for the pull-to-refresh list, shown when the adapter has no
		// groups.
		View view = mLayoutInflater.inflate(R.layout.empty_layout, null);
		TextView emptyTextView = (TextView)view.findViewById(R.id.empty_textview);
		emptyTextView.setText(R.string.no_files);
		
		mFilesListView = (PullToRefreshExpandableListView)findViewById(R.id.message_files_listview);
		// Only pulling down from the top triggers a reload.
		mFilesListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mFilesListView.setEmptyView(view);
		mFilesListView.getRefreshableView().setGroupIndicator(getResources().getDrawable(R.drawable.message_file_expand_icon));
		mFilesListView.getRefreshableView().setChildDivider(getResources().getDrawable(R.drawable.bg_listview_divider));
		mFilesListView.getRefreshableView().setSelector(R.drawable.bg_listview_selector_new);
		mFilesListView.getRefreshableView().setOnChildClickListener(mOnChildClickListener);
		mFilesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				refreshFilesList();
			}
		});
	}
	
	/*-------------------------------------------------------------------
	 * 获取服务器文件列表
	 *-------------------------------------------------------------------*/
	private void refreshFilesList() {
		// Each response hides the placeholders, ends the pull animation and replaces the adapter;
		// checked states come back because the new adapter reads mSelectedList.
		FilesAPI.getServerFilesList(this, new FilesAPI.OnGetServerFilesListListener() {
			public void onGetServerFiles(MessageFileDetail fileDetail) {
				mEmptyView.setVisibility(View.GONE);
				mQueryProgressView.setVisibility(View.GONE);
				mFilesListView.onRefreshComplete();
				mFilesAdapter = new FilesAdapter(fileDetail);
				mFilesListView.getRefreshableView().setAdapter(mFilesAdapter);
			}
		});
	}
	
	/*-------------------------------------------------------------------
	 * 更新"发送"按钮
	 *-------------------------------------------------------------------*/
	private void updateSendButton() {
		// The label gets the map size, e.g. three selected files format R.string.send_files with
		// "3" and enable the button.
		if(mSelectedList != null && mSelectedList.size() > 0) {
			mButtonSend.setText(getString(R.string.send_files, ""+mSelectedList.size()));
			mButtonSend.setEnabled(true);
		} else {
			mButtonSend.setText(getString(R.string.send_files, "0"));
			mButtonSend.setEnabled(false);
		}
	}
	
	/*-------------------------------------------------------------------
	 * 发送文件
	 *-------------------------------------------------------------------*/
	private void sendFiles() {
		// Guards against sending with nothing chosen, as the button is disabled in that state.
		if(mSelectedList == null || mSelectedList.size() <= 0) {
			return;
		}

		// Values are copied into an ArrayList because putParcelableArrayListExtra takes one; the
		// order follows HashMap iteration, not the order of selection.
		ArrayList<MessageFileBean> selectedFileList = new ArrayList<MessageFileBean>();
		for(MessageFileBean bean : mSelectedList.values()) {
			selectedFileList.add(bean);
		}
		
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("com.belbefen.android.EXTRA_SEND_FILES_LIST", selectedFileList);
		setResult(RESULT_OK, intent);
		finish();
		// Called after finish so the slide-out animation applies to this screen closing.
		overridePendingTransition(R.anim.keep_position, R.anim.slide_out_bottom);
	}
	
	/**
	 * Switching tabs only toggles visibility; it neither reloads data nor clears selections.
	 */
	private void selectCloudFiles() {
		mType = TYPE_CLOUD;
		mButtonSelectCloudFiles.setSelected(true);
		mButtonSelectLocalFiles.setSelected(false);
		mCloudFilesView.setVisibility(View.VISIBLE);
		mLocalFilesListView.setVisibility(View.GONE);
		mPathView.setVisibility(View.GONE);
	}
	
	private void selectLocalFiles() {
		mType = TYPE_LOCAL;
		mButtonSelectCloudFiles.setSelected(false);
		mButtonSelectLocalFiles.setSelected(true);
		mCloudFilesView.setVisibility(View.GONE);
		mLocalFilesListView.setVisibility(View.VISIBLE);
		// The path bar reappears only if the user had left the storage root list.
		mPathView.setVisibility(mIsRootDir ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Returns to the storage roots; when storage is not accessible, mLocalFilesList keeps its
	 * previous value, and at start-up that is null, which the adapter shows as zero rows.
	 */
	private void initLocalFilesView() {
		mPathView.setText("");
		mPathView.setVisibility(View.GONE);
		if(FileUtils.isStorageAccessible()) {
			mLocalFilesList = getRootFileDir();
		}
		mLocalFilesAdapter = new LocalFilesAdapter(mLocalFilesList);
		mLocalFilesListView.setAdapter(mLocalFilesAdapter);
		mIsRootDir = true;
	}
	
	/**
	 * Shows the given folder; the path bar displays the path even when the listing cannot be read.
	 */
	private void refreshLocalFilesView(String path) {
		mPathView.setText(path);
		mPathView.setVisibility(View.VISIBLE);
		if(FileUtils.isStorageAccessible()) {
			mLocalFilesList = getFileDir(path);
		}
		mLocalFilesAdapter = new LocalFilesAdapter(mLocalFilesList);
		mLocalFilesListView.setAdapter(mLocalFilesAdapter);
		mIsRootDir = false;
	}
	
	private List<MessageFileBean> getRootFileDir() {
		List<MessageFileBean> fileList = new ArrayList<MessageFileBean>();
		
		// Pass 0 always adds the SD card root; pass 1 adds the external card only if its path is
		// non-empty, otherwise it returns the one-entry list. Both use type -2 so tapping opens
		// them like folders.
		for(int i=0;i<2;i++) {
			if(i == 0) {
				MessageFileBean bean = new MessageFileBean();
				bean.file_name  = getString(R.string.file_sd_card);
				bean.file_path 	= SDCardPath;
				bean.file_kind 	= 1;
				bean.file_type 	= "";
				bean.file_type_int = -2;
				fileList.add(bean);
			} else {
				MessageFileBean bean = new MessageFileBean();
				bean.file_name  = getString(R.string.file_ext_sd_card);
				bean.file_path 	= ExtSDCardPath;
				if(TextUtils.isEmpty(bean.file_path)) {
					return fileList;
				}
				bean.file_kind 	= 1;
				bean.file_type 	= "";
				bean.file_type_int = -2;
				fileList.add(bean);
			}
		}
		return fileList;
	}
	
	private List<MessageFileBean> getFileDir(String filePath) {
		List<MessageFileBean> fileList = new ArrayList<MessageFileBean>();
		
		// listFiles gives null when the path is not a readable directory, and then the returned
		// list is null and mBackPath is left unchanged.
		File f = new File(filePath);
		File[] files = f.listFiles();
		
		if(files == null) {
			fileList = null;
		} else {
			mBackPath = filePath;
			//Add back to parent
			MessageFileBean bean;
			// At a storage root the back entry gets an empty path, which the click handler treats
			// as a return to the root list; deeper down it gets the parent, e.g.
			// SDCardPath/Download leads back to SDCardPath. Type -3 marks this entry.
			if(filePath.equals(SDCardPath) || (!TextUtils.isEmpty(ExtSDCardPath) && filePath.equals(ExtSDCardPath))) {
				bean = new MessageFileBean();
				bean.file_name = getString(R.string.files_back_parent);
				bean.file_path = "";
				bean.file_kind 	= 1;
				bean.file_type 	= "";
				bean.file_type_int = -3;
				fileList.add(bean);
			} else {
				bean = new MessageFileBean();
				bean.file_name = getString(R.string.files_back_parent);
				bean.file_path = new File(filePath).getParent();
				bean.file_kind 	= 1;
				bean.file_type 	= "";
				bean.file_type_int = -3;
				fileList.add(bean);
			}

			for(int i=0;i<files.length;i++) {
				File file = files[i];
				bean = new MessageFileBean();
				
				bean.file_name  = file.getName();
				bean.file_path 	= file.getPath();
				bean.file_kind 	= 1;

				// Unreadable entries get type -1 and no size or time, so they show as plain files
				// with a checkbox.
				if(file.canRead()) {
					if(file.isDirectory()) {
						bean.file_type = "";
						bean.file_type_int = -2;
						bean.file_size 	= "";
					} else {
						// The suffix keeps its dot and uses the last one, so "a.tar.gz" gives
						// ".gz" and "report.pdf" gives ".pdf"; a name without a dot gets type -1.
						int tmpIdx = file.getName().lastIndexOf(".");
						if(tmpIdx >= 0) {
							String suffix = file.getName().substring(tmpIdx, file.getName().length());
							bean.file_type = suffix;
							bean.file_type_int = MessageFileUtils.getFileTypeIntByStr(suffix);
						} else {
							bean.file_type = "";
							bean.file_type_int = -1;
						}
						bean.update_time= DateTimeUtils.getFormatTimeStr(file.lastModified());
						bean.file_size 	= MessageFileUtils.formetFileSize(file.length());
					}
				} else {
					bean.file_type = "";
					bean.file_type_int = -1;
				}
				fileList.add(bean);
			}
		}
		return fileList;
	}
	
	/**
	 * position indexes mLocalFilesList, the same list handed to the current adapter. Rows of type
	 * -2 or -3 navigate, and an empty path means back to the roots; any other row clicks its
	 * checkbox so the adapter's toggle logic runs. Errors are only logged.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				MessageFileBean bean = mLocalFilesList.get(position);
				if(bean != null) {
					if(bean.file_type_int == -2
						|| bean.file_type_int == -3) {
						if(TextUtils.isEmpty(bean.file_path)) {
							initLocalFilesView();
						} else {
							refreshLocalFilesView(bean.file_path);
						}
					} else {
						CheckBox checkbox = (CheckBox)view.findViewById(R.id.file_check_box);
						checkbox.performClick();
					}	
				}
			} catch(Exception e) {
				DevLog.e(TAG, "OnItemClickListener failed, e : " + e.getMessage());
			}
		}
	};
	
	/**
	 * A tap anywhere on a cloud file row is forwarded to its checkbox so selection is handled in
	 * one place.
	 */
	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			try {
				CheckBox checkbox = (CheckBox)v.findViewById(R.id.file_check_box);
				checkbox.performClick();
			} catch(Exception e) {}
			return false;
		}
	};
	
	/**
	 * Row widgets cached in the row's tag, used by both adapters, which inflate the same item
	 * layout.
	 */
	private class ViewHolder {
		public CheckBox checkbox;
		public ImageView fileTypeView;
		public TextView fileNameView;
		public TextView fileSizeView;
		public TextView fileTimeView;
	}
	
	/**
	 * Shows a list built by getRootFileDir or getFileDir; a new instance is made for each folder
	 * shown.
	 */
	private class LocalFilesAdapter extends BaseAdapter {
		
		private List<MessageFileBean> mList;
		
		public LocalFilesAdapter(List<MessageFileBean> list) {
			mList = list;
		}

		public int getCount() {
			return (mList != null) ? mList.size() : 0;
		}

		public MessageFileBean getItem(int position) {
			return (mList != null && position < mList.size()) ? mList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.message_file_child_item_layout, null);
				holder.checkbox     = (CheckBox)convertView.findViewById(R.id.file_check_box);
				holder.fileTypeView = (ImageView)convertView.findViewById(R.id.file_type_img);
				holder.fileNameView = (TextView)convertView.findViewById(R.id.file_name_view);
				holder.fileSizeView = (TextView)convertView.findViewById(R.id.file_size_view);
				holder.fileTimeView = (TextView)convertView.findViewById(R.id.file_time_view);
				convertView.setTag(holder);
			} else {
		        holder = (ViewHolder)convertView.getTag();
		    }
			
			final MessageFileBean file = getItem(position);
			if(file == null) {
				convertView = null;
			} else {
				// Folder and back rows hide the checkbox, size and time, so only file rows can be
				// selected.
				if(file.file_type_int == -2
				  || file.file_type_int == -3) {
					holder.checkbox.setVisibility(View.GONE);
					holder.fileSizeView.setVisibility(View.GONE);
					holder.fileTimeView.setVisibility(View.GONE);
				} else {
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.fileSizeView.setVisibility(View.VISIBLE);
					holder.fileTimeView.setVisibility(View.VISIBLE);
				}
				
				holder.fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(file.file_type_int));
				holder.fileNameView.setText(file.file_name);
				holder.fileSizeView.setText(file.file_size);
				holder.fileTimeView.setText(file.update_time);
				// Rows are recycled, so the checked state is read from the map and the listener is
				// set again on each bind to capture this row's bean.
				holder.checkbox.setChecked(mSelectedList.containsKey(file.file_path));
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if(mSelectedList.containsKey(file.file_path)) {
							mSelectedList.remove(file.file_path);
						} else {
							mSelectedList.put(file.file_path, file);
						}
						updateSendButton();
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Turns one MessageFileDetail into sections, keeping groupNameList and childFileList
	 * index-aligned so getChildrenCount and getChild find the list for each header.
	 */
	private class FilesAdapter extends BaseExpandableListAdapter {
		
		private MessageFileDetail fileDetail;
		private List<String> groupNameList;
		private List<List<MessageFileBean>> childFileList;
		
		/**
		 * Section order is organization files, user files, then one section per group_list entry,
		 * whose children are the group_file_list items with a matching group_id. E.g. groups with
		 * ids 5 and 7 and files with ids 5, 7, 5 give the first group two files and the second
		 * one. A null detail yields zero sections, so the empty view shows.
		 */
		public FilesAdapter(MessageFileDetail detail) {
			fileDetail = detail;
			groupNameList = new ArrayList<String>();
			childFileList = new ArrayList<List<MessageFileBean>>();
			
			if(fileDetail != null) {
				groupNameList.add(getString(R.string.org_files));
				childFileList.add(fileDetail.org_file_list != null ? fileDetail.org_file_list : new ArrayList<MessageFileBean>());
				groupNameList.add(getString(R.string.user_files));
				childFileList.add(fileDetail.user_file_list != null ? fileDetail.user_file_list : new ArrayList<MessageFileBean>());
				
				List<MessageFileBean> groupFilesList = fileDetail.group_file_list;
				if(fileDetail.group_list != null && fileDetail.group_list.size() > 0) {
					for(int i=0; i<fileDetail.group_list.size(); i++) {
						MessageFileDetail.GROUP group = fileDetail.group_list.get(i);
						groupNameList.add(getString(R.string.group_files, group.group_name));
						
						List<MessageFileBean> groupChildList = new ArrayList<MessageFileBean>();
						// Every group gets a child list, empty or not, so the two index-aligned
						// lists stay the same length.
						if(groupFilesList != null && groupFilesList.size() > 0) {
							for(int j=0; j<groupFilesList.size(); j++) {
								if(group.group_id == groupFilesList.get(j).group_id) {
									groupChildList.add(groupFilesList.get(j));
								}
							}
							childFileList.add(groupChildList);
						} else {
							childFileList.add(groupChildList);
						}
					}
				}
			}
		}

	    /**
	     * Height is 48dp converted to pixels, but the padding values are raw pixels.
	     */
	    public TextView getGenericView() {
	        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	        		DensityUtils.dp_px(48));
	        TextView textView = new TextView(MessageFileSelectorActivity.this);
	        textView.setLayoutParams(lp);
	        textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
	        textView.setPadding(120, 17, 0, 17);
	        return textView;
	    }
	    
		public int getGroupCount() {
			return groupNameList.size();
		}

		public int getChildrenCount(int groupPosition) {
			return childFileList.get(groupPosition).size();
		}

		public String getGroup(int groupPosition) {
			return groupNameList.get(groupPosition);
		}

		public MessageFileBean getChild(int groupPosition, int childPosition) {
			return childFileList.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are constant here and hasStableIds reports false.
		 */
		public long getGroupId(int id) {
			return 0;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		    // Builds a new header view on every call; convertView is ignored.
		    TextView textView = getGenericView();
		    textView.setTextColor(Color.BLACK);
		    textView.setTextSize(16);
		    textView.setText(getGroup(groupPosition).toString());
		    return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {// 处理child级点击事件
			return true;
		}

		/**
		 * Unlike the local adapter, every row keeps its checkbox, size and time visible, since
		 * server entries are all files.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.message_file_child_item_layout, null);
				holder.checkbox     = (CheckBox)convertView.findViewById(R.id.file_check_box);
				holder.fileTypeView = (ImageView)convertView.findViewById(R.id.file_type_img);
				holder.fileNameView = (TextView)convertView.findViewById(R.id.file_name_view);
				holder.fileSizeView = (TextView)convertView.findViewById(R.id.file_size_view);
				holder.fileTimeView = (TextView)convertView.findViewById(R.id.file_time_view);
				convertView.setTag(holder);
			} else {
		        holder = (ViewHolder)convertView.getTag();
		    }

			final MessageFileBean file = getChild(groupPosition, childPosition);
			if(file == null) {
				convertView = null;
			} else {
				holder.fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(file.file_type_int));
				holder.fileNameView.setText(file.file_name);
				holder.fileSizeView.setText(file.file_size);
				holder.fileTimeView.setText(file.update_time);
				holder.checkbox.setChecked(mSelectedList.containsKey(file.file_path));
				// Same toggle as the local rows: add or remove by file_path, then refresh the
				// button count.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if(mSelectedList.containsKey(file.file_path)) {
							mSelectedList.remove(file.file_path);
						} else {
							mSelectedList.put(file.file_path, file);
						}
						updateSendButton();
					}
				});
			}
			return convertView;
		}
		
	}
	
	/*-------------------------------------------------------------------
	 * Override back key
	 *-------------------------------------------------------------------*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The key is intercepted only when storage is accessible. Back inside a local folder goes
		// up a level; at a storage root it returns to the root list; anywhere else it closes the
		// screen. E.g. mBackPath SDCardPath/DCIM/Camera reloads SDCardPath/DCIM.
		if(FileUtils.isStorageAccessible()) {
			if(KeyEvent.KEYCODE_BACK == keyCode ) {// 在本地子目录中返回上一级, 否则关闭页面
				if(!mIsRootDir && mType == TYPE_LOCAL) {
					// mBackPath holds the folder now shown, so matching a root path means the next
					// level up is the root list.
					if(mBackPath.equals(SDCardPath)) {
						initLocalFilesView();
					} else if(!TextUtils.isEmpty(ExtSDCardPath) && mBackPath.equals(ExtSDCardPath)) {
						initLocalFilesView();
					} else {
						refreshLocalFilesView(new File(mBackPath).getParent());
					}
				} else {
					finish();
				}
			}
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
