package com.belbefen.android.utils;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls always last the same time; put into a ViewPager for page changes.
 */
public class FixedSpeedScroller extends Scroller {

	private static final int DEFAULT_DURATION_MS = 500;

	private final int mDuration;

	public FixedSpeedScroller(Context context) {
		this(context, DEFAULT_DURATION_MS);
	}

	public FixedSpeedScroller(Context context, int durationMs) {
		super(context);
		mDuration = durationMs;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
