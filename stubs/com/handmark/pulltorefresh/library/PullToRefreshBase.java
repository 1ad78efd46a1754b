/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which is not
 * available here: a vertical layout holding a list whose pull at the top (or, for an
 * OnRefreshListener2, at the end) is reported to the refresh listener and shown in a header row
 * until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/**
		 * This stub has only two modes; the library also has PULL_FROM_END, BOTH and
		 * MANUAL_REFRESH_ONLY.
		 */
		DISABLED, PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdatedLabel = label;
			updateHeader();
		}
	}

	private final T mRefreshableView;
	private final TextView mHeaderView;
	private final LoadingLayoutProxy mLoadingLayoutProxy = new LoadingLayoutProxy();
	private final int mTouchSlop;
	private final float mPullThreshold;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mOverScrollEnabled = true;
	private CharSequence mLastUpdatedLabel;
	private boolean mRefreshing;
	private float mInitialY;
	private int mPullDirection;
	private float mPullDistance;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullThreshold = 48 * context.getResources().getDisplayMetrics().density;
		mHeaderView = new TextView(context);
		mHeaderView.setPadding(0, mTouchSlop, 0, mTouchSlop);
		mHeaderView.setGravity(android.view.Gravity.CENTER);
		mHeaderView.setVisibility(GONE);
		FrameLayout frame = new FrameLayout(context);
		frame.addView(mHeaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mRefreshableView = createRefreshableView(context, attrs);
		if (mRefreshableView instanceof ListView) {
			((ListView) mRefreshableView).addHeaderView(frame, null, false);
		} else {
			addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/**
	 * Turning this off stops every pull in this stub, unlike the library, where it only governs
	 * refreshes set off by scrolling past an edge.
	 */
	public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
		mOverScrollEnabled = enabled;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mPullDirection = 0;
		updateHeader();
	}

	public void setEmptyView(View emptyView) {
		if (emptyView.getParent() == null) {
			addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		((AdapterView<?>) mRefreshableView).setEmptyView(emptyView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mInitialY = event.getY();
			mPullDirection = 0;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			detectPull(event.getY() - mInitialY);
		}
		return mPullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mPullDirection = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPullDirection == 0) {
				detectPull(event.getY() - mInitialY);
			}
			mPullDistance = (event.getY() - mInitialY) * mPullDirection;
			updateHeader();
			return true;
		case MotionEvent.ACTION_UP:
			if (mPullDirection != 0 && mPullDistance >= mPullThreshold) {
				startRefresh();
			} else {
				mPullDirection = 0;
				updateHeader();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPullDirection = 0;
			updateHeader();
			return true;
		default:
			return true;
		}
	}

	private boolean isPullEnabled() {
		return mMode != Mode.DISABLED && mOverScrollEnabled && !mRefreshing
				&& (mOnRefreshListener != null || mOnRefreshListener2 != null);
	}

	private void detectPull(float dy) {
		if (dy > mTouchSlop && isReadyForPullStart()) {
			mPullDirection = 1;
		} else if (dy < -mTouchSlop && mOnRefreshListener2 != null && isReadyForPullEnd()) {
			mPullDirection = -1;
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		updateHeader();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mPullDirection > 0) {
			mOnRefreshListener2.onPullDownToRefresh(this);
		} else {
			mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	private void updateHeader() {
		String state = mRefreshing ? "Refreshing..."
				: (mPullDistance >= mPullThreshold ? "Release to refresh" : "Pull to refresh");
		mHeaderView.setText(mLastUpdatedLabel == null ? state : state + "\n" + mLastUpdatedLabel);
		mHeaderView.setVisibility(mRefreshing || mPullDirection != 0 ? VISIBLE : GONE);
	}

	private boolean isReadyForPullStart() {
		AbsListView list = (AbsListView) mRefreshableView;
		if (list.getVisibility() != VISIBLE || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isReadyForPullEnd() {
		AbsListView list = (AbsListView) mRefreshableView;
		if (list.getVisibility() != VISIBLE || list.getChildCount() == 0) {
			return true;
		}
		return list.getLastVisiblePosition() >= list.getCount() - 1
				&& list.getChildAt(list.getChildCount() - 1).getBottom()
						<= list.getHeight() - list.getPaddingBottom();
	}
}
