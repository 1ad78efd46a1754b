/*
 * Shows the current user's call history as a paged list backed by a database cursor, with actions
 * on each row, multi-select deletion and clearing of every row. Queries run on worker threads
 * started by startQuery and hand their cursor to mLimitQueryHandler on the main thread, which
 * swaps it into HistoryAdapter, or closes it once the activity is destroyed. The row limit grows
 * by 30 when the list is scrolled to its footer. A requery at the current row count follows
 * resume, deletions and the update-history broadcast. A bound sync service is asked to sync
 * history on connect, on resume and after each applied query result, and the edit-mode flag is
 * shared by the click, scroll and back handlers.
 */
package com.belbefen.android.history;

import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.contacts.ContactsUtils.BindSync;
import com.belbefen.android.contacts.NativeSyncService;
import com.belbefen.android.contacts.NativeSyncService.LocalSyncBinder;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.history.HistoryAdapter.OnUpdateSelectListener;
import com.belbefen.android.messages.MessagesDAO;
import com.belbefen.android.messages.MessagesNotification;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DensityUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;
import com.belbefen.android.utils.widgets.EasiioAlertDialog.Builder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.TextUtils;

/**
 * Acts as its own scroll listener for paging and as the adapter's select listener, so the delete
 * button label follows the selection count.
 */
public class HistoryActivity extends EasiioActivity implements
		OnScrollListener, OnUpdateSelectListener {

	private static final String TAG = "[EASIIO] HistoryActivity";

	private HistoryAdapter mAdapter;

	private ImageButton mBackButton;
	private ListView mHistoryListView;
	private View mEmptyView;
	private View mEmptyTextView;
	private View mLoadingProgressView;
	private TextView mLoadingTextView;
	private ImageButton mMenuButton;
	private PopupWindow mPopupWindow;
	private View mEditBottomLayout;
	private Button mCancelButton;
	private Button mDeleteButton;
	private View mProgressView;

	/**
	 * Set only in onCreate, so the first onResume after creation shows the empty layout with its
	 * progress spinner until the first query result arrives; later resumes leave the list as it
	 * is.
	 */
	private boolean isNewCreate = false;

	/**
	 * Delay in milliseconds before a paging result is delivered; only scroll-triggered queries use
	 * it, and every other requery delivers at once.
	 */
	private static final int LOADING_DELAY_LENGTH = 200;

	/**
	 * While true, a row click toggles its check box, scrolling loads no more rows, and back leaves
	 * edit mode instead of closing the screen.
	 */
	private boolean isInEditMode = false;

	/**
	 * Serves both as the minimum row limit of every query and as the step added per page when
	 * scrolling; a requery asking for fewer rows still loads 30.
	 */
	private static final int MAX_QUERY_COUNT_IN_DB = 30;

	/**
	 * Read in onCreate before the first query and again on each resume, so later queries, counts
	 * and deletions use the user current at that time.
	 */
	private long mUserId;

	private RingOutAgent mRingOutAgent;
	private NewMessageAgent mNewMessageAgent;

	/**
	 * Choose the confirmation text: one selected row, several selected rows, or clearing
	 * everything, which also switches the positive button to the clear label and the task to clear
	 * mode.
	 */
	private static final int TYPE_SINGLE = 0;
	private static final int TYPE_MULTI = 1;
	private static final int TYPE_ALL = 2;

	/**
	 * Null until the service connects and again after disconnect or destroy; syncHistory does
	 * nothing while it is null.
	 */
	private LocalSyncBinder syncService;

	private ServiceConnection syncSvcConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			syncService = (LocalSyncBinder) rawBinder;
			// Sync starts as soon as the binding completes, because an onResume that ran earlier
			// found no binder to call.
			syncHistory(syncService.getService());
		}

		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			MarketLog.d(TAG, "Sync service disconnected.");
		}
	};

	/**
	 * Created with the activity on the main thread, so cursors built on startQuery's worker
	 * threads are applied to the list on the UI thread here.
	 */
	private Handler mLimitQueryHandler = new Handler() {
		public void handleMessage(Message msg) {
			Cursor cursor = (Cursor) msg.obj;
			// A null adapter means onDestroy has already run; the cursor then has no owner and is
			// closed below instead of being attached.
			if (null != mAdapter) {
				if (cursor != null && !cursor.isClosed()) {

					syncHistory(HistoryActivity.this);

					// A non-empty result hides the whole empty layout; an empty one swaps the
					// loading spinner for the empty text, undoing the state set on the first
					// resume.
					if (cursor.getCount() > 0) {
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
						mEmptyTextView.setVisibility(View.VISIBLE);
						mProgressView.setVisibility(View.GONE);
					}

					// A cursor that arrives already closed is neither attached nor closed again.
					mAdapter.changeCursor(cursor);
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	};

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// In edit mode a tap anywhere on the row acts as a tap on its check box.
				if (isInEditMode) {
					CheckBox checkbox = (CheckBox) view
							.findViewById(R.id.check_box);
					checkbox.performClick();
				} else {
					Cursor cursor = (Cursor) mAdapter.getItem(position);
					if (null != cursor) {
						// Column 5 of the history cursor is passed as the contact extra to the
						// detail screen; an empty value stops the navigation.
						String contact = cursor.getString(5);
						if (TextUtils.isEmpty(contact)) {
							MarketLog
									.e(TAG,
											"onItemClick contact is null.");
							return;
						}
						Intent intent = new Intent(HistoryActivity.this,
								HistoryDetailActivity.class);
						intent.putExtra(
								"com.belbefen.android.extra.EXTRA_HISTORY_CONTACT", contact);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				// Any failure while reading the row or starting the detail screen is logged and
				// the click is dropped.
				MarketLog.e(TAG,
						"onItemClick FAILED : " + e.toString());
			}
		}
	};

	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (null == mAdapter) {

				MarketLog.e(TAG,
						"onItemLongClickListener mContactsAdapter = null");
			} else {
				try {
					Cursor cursor = (Cursor) mAdapter.getItem(position);
					if (null != cursor) {
						showLongClickDialog(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The long click is reported as consumed even when no dialog could be shown, so a
			// normal click does not fire as well.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);

		// The user id must be set before the first cursor is built below, because
		// getHistoryItemCursor filters by it.
		mUserId = EasiioProviderHelper.getCurrentUserId(this);

		initPopupWindow();
		buildLayout();

		// This first query runs synchronously on the main thread so the adapter has a cursor at
		// once; later loads go through startQuery.
		mAdapter = new HistoryAdapter(this, getHistoryItemCursor(MAX_QUERY_COUNT_IN_DB));
		mAdapter.setOnUpdateSelectListener(this);
		mHistoryListView.setAdapter(mAdapter);
		mHistoryListView.setOnItemClickListener(onItemClickListener);
		mHistoryListView.setOnItemLongClickListener(onItemLongClickListener);

		mRingOutAgent = new RingOutAgent(this);
		mNewMessageAgent = new NewMessageAgent(this);

		Intent syncSvcIntent = new Intent(this, NativeSyncService.class);
		// Binding is asynchronous; syncing begins in syncSvcConn once the service connects.
		bindService(syncSvcIntent, syncSvcConn, Service.BIND_AUTO_CREATE);

		mHistoryListChangeReceiver = new HistoryListChangeReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.belbefen.android.action.ACTION_UPDATE_HISTORY_LIST");
		// The receiver requeries the list whenever the update-history action is broadcast, until
		// onDestroy unregisters it.
		registerReceiver(mHistoryListChangeReceiver, intentFilter);

		isNewCreate = true;
	}

	/**
	 * Asks the bound service to sync history for the user id read from the provider at call time;
	 * it does nothing before binding, and any throwable is logged rather than passed to the
	 * caller.
	 */
	private void syncHistory(Context context) {
		if (null != syncService) {
			try {
				syncService.syncHistory(EasiioProviderHelper
						.getCurrentUserId(this));

			} catch (Throwable error) {
				MarketLog.e(TAG,
						"syncHistory() call sync failed: ", error);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);

		// Missed-call notifications are cleared each time the list comes to the foreground, and
		// again in onDestroy.
		MessagesNotification.cancelMissedCallNotification(this);

		mUserId = EasiioProviderHelper.getCurrentUserId(this);

		// load history from database
		if (isNewCreate) {
			isNewCreate = false;
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}

		syncHistory(this);

		// Requeries at the current row count so rows added while paused appear without shrinking
		// the pages already loaded; for example, 60 loaded rows reload as a 60-row query, while 0
		// rows still query 30.
		startQuery(mAdapter.getCount(), false, false);

		// The footer switches to the all-loaded text once the adapter holds as many rows as the
		// database count; this uses the adapter count at this moment, since the requery above
		// finishes later.
		if (mAdapter.getCount() >= HistoryDAO
				.getHistoryCountInDB(this, mUserId)) {
			mLoadingTextView.setText(R.string.all_history_loaded);
			mLoadingProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MessagesNotification.cancelMissedCallNotification(this);

		if (mHistoryListChangeReceiver != null) {
			unregisterReceiver(mHistoryListChangeReceiver);
			mHistoryListChangeReceiver = null;
		}

		// The image cache is cleared, the cursor closed and the adapter dropped. Pending query
		// results check for a null adapter and are closed after this.
		if (null != mAdapter) {
			mAdapter.clearImageCache();
			mAdapter.changeCursor(null);
			mAdapter = null;
		}

		try {
			// Unbinding is done while the connection object is still held. Errors from
			// unbindService are logged and not rethrown.
			if (null != syncSvcConn) {
				unbindService(syncSvcConn);
				// Clearing both fields makes later syncHistory calls do nothing and keeps a
				// repeated pass from unbinding twice.
				syncService = null;
				syncSvcConn = null;
			}
		} catch (Throwable error) {
			MarketLog.e(TAG,
					"onDestroy() error: " + error.getMessage());
		}

		// The agents are only dropped here; click handlers in dialogs still open check them for
		// null before calling.
		if (mRingOutAgent != null) {
			mRingOutAgent = null;
		}

		if (mNewMessageAgent != null) {
			mNewMessageAgent = null;
		}

		leakCleanUpRootView();
	}

	private void buildLayout() {

		mBackButton = (ImageButton) findViewById(R.id.button_back);

		// Back leaves edit mode first and finishes the activity only from normal mode, the same as
		// onKeyDown.
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInEditMode) {
					outEditMode();
				} else {

					finish();
				}
			}
		});

		mMenuButton = (ImageButton) findViewById(R.id.button_little_edit);
		mMenuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				MarketLog.d(TAG,
						"User click menu history button.");

				// The menu button toggles the popup, which is anchored below the button itself.
				if (null != mPopupWindow) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(v);
					}
				}
			}
		});

		mHistoryListView = (ListView) findViewById(R.id.history_listview);
		mEmptyView = findViewById(R.id.empty_layout);
		mEmptyTextView = findViewById(R.id.empty_textview);
		mProgressView = findViewById(R.id.query_proLoading);
		// The empty layout starts hidden; onResume shows it with a spinner on the first resume
		// after creation.
		mEmptyView.setVisibility(View.GONE);

		// The footer is always the last list position, so onScrollStateChanged sees it at count -
		// 1 and uses it as the trigger for the next page; it also carries the all-loaded text.
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.footer_loading_layout, null);
		mLoadingTextView = (TextView) footerView
				.findViewById(R.id.loading_text_view);
		mLoadingProgressView = footerView.findViewById(R.id.loading_progressbar);

		// Added inside buildLayout, which onCreate calls before setAdapter, the order older
		// Android versions require for footers.
		mHistoryListView.addFooterView(footerView);

		mHistoryListView.setOnScrollListener(this);

		mEditBottomLayout = findViewById(R.id.history_edit_bottom_layout);
		mEditBottomLayout.setVisibility(View.GONE);

		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				outEditMode();
			}
		});

		mDeleteButton = (Button) findViewById(R.id.button_delete_message);
		mDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the same empty check as the popup; showEditDeleteDialog then picks single
				// or multi wording from the selection size and shows nothing when no row is
				// selected.
				if (null == mAdapter || mAdapter.getCount() <= 0) {
					Toast.makeText(HistoryActivity.this,
							R.string.toast_no_history, Toast.LENGTH_SHORT)
							.show();
				} else {
					showEditDeleteDialog();
				}
			}
		});
	}

	/**
	 * Each call starts a new named thread that builds a cursor and posts it to mLimitQueryHandler,
	 * after LOADING_DELAY_LENGTH when needDelay is set; calls are not serialized, so results are
	 * applied in the order they arrive.
	 */
	private void startQuery(final int queryCount, final boolean needDelay,
			final boolean isSwitch) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Cursor cursor = getHistoryItemCursor(queryCount);
				Message msg = mLimitQueryHandler.obtainMessage();
				msg.obj = cursor;
				if (needDelay) {
					mLimitQueryHandler
							.sendMessageDelayed(msg, LOADING_DELAY_LENGTH);
				} else {
					mLimitQueryHandler.sendMessage(msg);
				}
			}
		}, "[EASIIO] HistoryActivityQuery").start();
	}

	private Cursor getHistoryItemCursor(int queryCount) {

		// Clamps the limit to at least MAX_QUERY_COUNT_IN_DB: a request for 12 becomes 30 and one
		// for 45 stays 45, so a reload never drops below one page.
		int limitedCount = queryCount < MAX_QUERY_COUNT_IN_DB ? MAX_QUERY_COUNT_IN_DB
				: queryCount;

		return HistoryDAO.getHistoryCursor(this, mUserId, limitedCount);
	}

	/**
	 * Binds the history row to a contact.
	 * 
	 * @param cursor history cursor
	 * @return the binding, or null on failure
	 */
	private BindSync bindSync(Cursor cursor) {

		BindSync bindSync = null;

		// Reading and syncing the binding share one try, so any exception leaves bindSync null and
		// the dialog falls back to the create and add buttons unless a company user matches.
		try {
			// read binding
			ContactBinding bind = HistorySync.readSyncBind(
					HistoryActivity.this, cursor);

			// bind
			bindSync = ContactsUtils.syncBind(HistoryActivity.this, mUserId,
					bind);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bindSync;
	}

	private void showLongClickDialog(Cursor cursor) {
		// The row and its binding are read before the dialog is built, and the click handlers
		// below capture these values rather than the cursor.
		final HistoryBean history = HistoryUtils.readHistory(cursor);
		final BindSync bindSync = bindSync(cursor);

		View v = LayoutInflater.from(this).inflate(
				R.layout.dialog_long_click_history_layout, null);

		Builder builder = new Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title_for_menu);
		builder.setTitle(R.string.main_tab_history);
		builder.setContentView(v);

		final EasiioAlertDialog dialog = builder.create();

		Button callBtn = (Button) dialog.findViewById(R.id.button_call_contact);
		Button viewContactBtn = (Button) dialog
				.findViewById(R.id.button_view_contact);
		Button createContactBtn = (Button) dialog
				.findViewById(R.id.button_create_new_contact);
		Button addContactBtn = (Button) dialog
				.findViewById(R.id.button_add_to_existing_contact);
		Button deleteBtn = (Button) dialog
				.findViewById(R.id.button_delete_history);
		Button sendMessageBtn = (Button) dialog
				.findViewById(R.id.button_send_message);

		// A company user matched by the row's partner contact takes priority over a local contact
		// binding when choosing which buttons to show.
		final CompanyUser user = CompanyDAO.getCompanyUserByEasiioId(this,
				mUserId, history.partner_contact);

		callBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				if (null != mRingOutAgent) {
					mRingOutAgent
							.call(
									history.partner_contact,
									bindSync != null ? bindSync.bind.displayName
											: null,
									0);
				}
			}
		});

		sendMessageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				dialog.dismiss();
				if (null != mNewMessageAgent) {
					mNewMessageAgent
							.sendMessage(history.partner_contact);
				}
			}
		});

		deleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Deletion goes through a second confirmation dialog keyed by the row id and
				// create time.
				showDeleteHistoryDialog(history._id, history.create_time);
			}
		});

		// check view contact visibility
		sendMessageBtn.setVisibility(View.GONE);
		// Messaging is offered only for a company user whose partner contact is a user id; each
		// branch shows either the view button or the create and add pair, never both.
		if (user != null) {
			if (UserInfoUtils.isUserId(history.partner_contact)) {
				sendMessageBtn.setVisibility(View.VISIBLE);
			}
			viewContactBtn.setVisibility(View.VISIBLE);
			createContactBtn.setVisibility(View.GONE);
			addContactBtn.setVisibility(View.GONE);

			viewContactBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					dialog.dismiss();
					openContactInfo(user.contact_id, true);
				}
			});

		} else if (bindSync != null && bindSync.bind.hasContact) {
			// A bound contact opens by its contact id in non-company mode.
			viewContactBtn.setVisibility(View.VISIBLE);

			final long personId = bindSync.bind.contact_id;
			viewContactBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					dialog.dismiss();
					openContactInfo(personId, false);
				}
			});

			createContactBtn.setVisibility(View.GONE);
			addContactBtn.setVisibility(View.GONE);
		} else {

			// With neither a company user nor a bound contact, the number can only be saved as a
			// new contact or added to an existing one; a missing target activity is logged.
			createContactBtn.setVisibility(View.VISIBLE);
			createContactBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					try {

						Intent intent = ContactsUtils
								.getCreateNewContactIntent(
										HistoryActivity.this, null,
										history.partner_contact);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {

						MarketLog
								.e(TAG,
										"create new contact start activity error: "
												+ e.toString());
					}
				}
			});

			addContactBtn.setVisibility(View.VISIBLE);
			addContactBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					try {

						Intent intent = ContactsUtils.getAddToContactIntent(
								HistoryActivity.this, history.partner_contact);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {

						MarketLog
								.e(TAG,
										"add to exsiting contact start activity error: "
												+ e.toString());
					}
				}
			});

			viewContactBtn.setVisibility(View.GONE);
		}

		dialog.show();

		DialogUtils.setDialogWidth(this, dialog);
	}

	private void openContactInfo(long psersonId, boolean isCompany) {

		// Company users are opened with mode 1 and bound local contacts with mode 2.
		ContactsUtils.startContactInfoActivity(this, psersonId, isCompany ? 1
				: 2);
	}

	private void showDeleteHistoryDialog(final long _id, final long createTime) {
		// Negative ids are rejected before any dialog is built.
		if (_id < 0) {
			MarketLog
					.e(TAG,
							"Show delete dialog failed, _id < 0.");
			return;
		}

		Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_history);
		builder.setMessage(R.string.delete_history_message);

		builder.setPositiveButton(R.string.dialog_delete,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Both deletes run synchronously on the UI thread once confirmed, and the
						// summary message is matched by user and create time, not by history id;
						// only SQLiteException is caught and shown as a failure dialog.
						try {
							// single delete
							HistoryDAO.deleteSingleHistory(HistoryActivity.this,
									_id);

							MessagesDAO.deleteSingleSummaryMessageByCreateTime(
									HistoryActivity.this, mUserId, createTime);

							// reload
							startQuery(mAdapter != null ? mAdapter.getCount()
									: MAX_QUERY_COUNT_IN_DB, false, false);
						} catch (SQLiteException e) {

							MarketLog
									.e(TAG,
											"Cannot delete history : "
													+ e.toString());

							DialogUtils
									.showEasiioAlertDialog(
											HistoryActivity.this,
											R.string.delete_history_failed_title,
											R.string.delete_history_failed);
						}
					}
				});

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		EasiioAlertDialog dialog = builder.create();
		dialog.show();

		DialogUtils.setDialogWidth(this, dialog);
	}

	/**
	 * Paging is driven only by scroll state changes, so this callback does nothing.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging is checked only when scrolling stops, and never in edit mode, so the list does
		// not grow while rows are being selected.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (!isInEditMode) {
				int lastPos = view.getLastVisiblePosition();
				int count = view.getCount();
				// lastPos equals count - 1 when the footer is visible. For example, with 30 rows
				// loaded, 75 in the database and the footer reached, the next query asks for 30 +
				// 30 = 60 rows after 200 ms, and a later stop asks for 90, which returns all 75.
				if (lastPos == count - 1
						&& mAdapter.getCount() < HistoryDAO
								.getHistoryCountInDB(this, mUserId)) {
					// query more
					startQuery(mAdapter != null ? mAdapter.getCount()
							+ MAX_QUERY_COUNT_IN_DB : MAX_QUERY_COUNT_IN_DB,
							true, false);
				} else if (mAdapter.getCount() >= HistoryDAO
						.getHistoryCountInDB(this, mUserId)) {
					mLoadingTextView.setText(R.string.all_history_loaded);
					mLoadingProgressView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Built once in onCreate, before the layout; both entries dismiss the popup and refuse to act
	 * on an empty list.
	 */
	private void initPopupWindow() {
		View v = LayoutInflater.from(this).inflate(
				R.layout.popup_of_history, null);

		View buttonEdit = v.findViewById(R.id.button_popup_delete);
		View buttonClear = v.findViewById(R.id.button_popup_clear_all);

		buttonEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mPopupWindow.dismiss();
				if (null == mAdapter || mAdapter.getCount() <= 0) {
					Toast.makeText(HistoryActivity.this,
							R.string.toast_no_history, Toast.LENGTH_SHORT)
							.show();
				} else {
					inEditMode();
				}
			}
		});

		buttonClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mPopupWindow.dismiss();
				if (null == mAdapter || mAdapter.getCount() <= 0) {
					Toast.makeText(HistoryActivity.this,
							R.string.toast_no_history, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Clearing skips edit mode and goes straight to the all-rows confirmation.
					showEditDeleteDialog(TYPE_ALL);
				}
			}
		});

		mPopupWindow = new PopupWindow(v,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable together with outside touch lets a tap outside the popup dismiss
		// it, and focusability lets back close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	/**
	 * The adapter switches to check-box rows with an empty selection, and the bottom bar with the
	 * delete button replaces the menu button.
	 */
	private void inEditMode() {
		isInEditMode = true;
		updateDeleteButton();

		mEditBottomLayout.setVisibility(View.VISIBLE);
		mMenuButton.setVisibility(View.INVISIBLE);

		if (null != mAdapter) {
			mAdapter.setEditMode(isInEditMode);
			mAdapter.clearSelectMap();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the selection as well, so the next edit session starts empty; DeleteHistoryTask calls
	 * this after deleting.
	 */
	private void outEditMode() {
		isInEditMode = false;

		mEditBottomLayout.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.VISIBLE);

		if (null != mAdapter) {
			mAdapter.setEditMode(isInEditMode);
			mAdapter.clearSelectMap();
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showEditDeleteDialog() {
		if (null != mAdapter) {
			// The select map holds history ids with each row's create time as the value; one entry
			// chooses the single wording, two or more the multi wording, and zero shows nothing.
			HashMap<Long, Long> selectMap = mAdapter.getSelectMap();
			if (null != selectMap) {
				int selectIdSize = selectMap.entrySet().size();
				if (selectIdSize > 0) {
					if (selectIdSize == 1) {
						showEditDeleteDialog(TYPE_SINGLE);
					} else {
						showEditDeleteDialog(TYPE_MULTI);
					}
				}
			}
		}
	}

	private void showEditDeleteDialog(final int type) {
		Builder builder = new EasiioAlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(R.string.delete_history);
		int msgId;
		if (type == TYPE_SINGLE) {
			msgId = R.string.delete_single_history;
		} else if (type == TYPE_MULTI) {
			msgId = R.string.delete_multi_history;
		} else {
			msgId = R.string.delete_all_history;
		}
		builder.setMessage(msgId);
		builder.setPositiveButton((type == TYPE_ALL ? R.string.clear
				: R.string.dialog_delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletion runs in DeleteHistoryTask; the flag tells it to clear
						// everything instead of walking the selection.
						new DeleteHistoryTask(type == TYPE_ALL).execute();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		EasiioAlertDialog dialog = builder.create();
		dialog.show();

		DialogUtils.setDialogWidth(this, dialog);
	}

	/**
	 * Runs the deletes off the UI thread behind a non-cancelable progress dialog, then leaves edit
	 * mode and requeries.
	 */
	private class DeleteHistoryTask extends
			AsyncTask<Object, Integer, Void> {

		private Dialog mDeleteDialog;

		private boolean mIsClear = false;

		public DeleteHistoryTask(boolean isClearAll) {
			mIsClear = isClearAll;
		}

		@Override
		protected void onPreExecute() {
			View deleteDialogView = LayoutInflater.from(HistoryActivity.this)
					.inflate(R.layout.dialog_progressing, null);
			mDeleteDialog = new Dialog(HistoryActivity.this,
					R.style.loading_dialog);
			mDeleteDialog.setCancelable(false);
			mDeleteDialog.setContentView(deleteDialogView,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mDeleteDialog.show();

			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			LayoutParams lp = mDeleteDialog.getWindow().getAttributes();
			// The dialog is 80% of the display width, for example 576 px on a 720 px display, with
			// 250 dp as a fallback when the display reports no width.
			int width = (int) (display.getWidth() * 0.8);
			if (width <= 0) {
				width = DensityUtils.dp_px(250.0F);
			}

			lp.width = width;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mDeleteDialog.getWindow().setAttributes(lp);
		}

		@Override
		protected Void doInBackground(Object... params) {

			try {
				// delete selected, or clear all
				if (!mIsClear) {
					// Each selected entry deletes its history row by id and the matching summary
					// message by create time; the map is read on the background thread while the
					// modal progress dialog is up.
					if (mAdapter != null) {
						HashMap<Long, Long> selectMap = mAdapter
								.getSelectMap();
						Iterator<Map.Entry<Long, Long>> iter = selectMap
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Long, Long> entry = iter.next();
							long id = entry.getKey();
							long createTime = entry.getValue();
							HistoryDAO.deleteSingleHistory(
									HistoryActivity.this, id);

							MessagesDAO
									.deleteSingleSummaryMessageByCreateTime(
											HistoryActivity.this, mUserId,
											createTime);
						}
					}
				} else {
					// Clear mode removes all of this user's history along with the user's VoIP
					// call summary messages.
					HistoryDAO.clearAllHistory(HistoryActivity.this, mUserId);
					MessagesDAO.clearVoIPCallSummaryMessage(
							HistoryActivity.this, mUserId);
				}
			} catch (Exception e) {
				// A failed delete is printed and the task still completes, so onPostExecute closes
				// the dialog and reloads.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Leaving edit mode clears the selection, and the requery then shows the remaining
			// rows at the current count.
			try {
				mDeleteDialog.dismiss();

				// out to normal mode
				outEditMode();

				// reload
				startQuery(mAdapter != null ? mAdapter.getCount()
						: MAX_QUERY_COUNT_IN_DB, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disables the button with the plain label for a null or empty selection; otherwise the label
	 * is formatted with the count, so 3 selected rows fill the delete_text template with "3".
	 */
	private void updateDeleteButton() {
		if (null != mAdapter) {
			HashMap<Long, Long> selectMap = mAdapter.getSelectMap();
			if (null == selectMap) {
				mDeleteButton.setEnabled(false);
				mDeleteButton.setText(R.string.delete);
				return;
			}

			int selectIdSize = selectMap.entrySet().size();
			if (selectIdSize > 0) {
				mDeleteButton.setEnabled(true);
				mDeleteButton.setText(getResources().getString(
						R.string.delete_text, String.valueOf(selectIdSize)));
			} else {
				mDeleteButton.setEnabled(false);
				mDeleteButton.setText(R.string.delete);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// In edit mode, back only leaves edit mode; outside it the key goes to the base activity,
		// which closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isInEditMode) {
				outEditMode();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUpdateSelect() {
		updateDeleteButton();
	}

	private HistoryListChangeReceiver mHistoryListChangeReceiver;

	/**
	 * Requeries at the current row count, or 30 once the adapter is gone, in which case the
	 * handler closes the new cursor.
	 */
	private class HistoryListChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			startQuery(mAdapter != null ? mAdapter.getCount()
					: MAX_QUERY_COUNT_IN_DB, false, false);
		}
	}
}
