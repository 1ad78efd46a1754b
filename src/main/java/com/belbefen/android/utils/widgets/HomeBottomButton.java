/*
 * Builds a vertical, centred, clickable bar button that holds an icon above an optional label.
 * Both are filled from the layout attributes at construction, and setImage later swaps only the
 * icon.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of the home screen's bottom bar: an icon over a label, taken from the layout's
 * android:src and android:text. Its selected state passes to both.
 */
public class HomeBottomButton extends LinearLayout {

	/**
	 * The indexes into this array are the indexes read from the TypedArray below: 0 is the
	 * drawable and 1 is the text.
	 */
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };

	private final ImageView mImageView;
	private final TextView mTextView;

	public HomeBottomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		mImageView = new ImageView(context);
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mImageView.setImageDrawable(a.getDrawable(0));
		CharSequence text = a.getText(1);
		a.recycle();
		mTextView.setText(text);
		// A layout without android:text gives null here, and the label is removed from layout so
		// the icon is centred alone.
		mTextView.setVisibility(text == null ? GONE : VISIBLE);
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setImage(int drawableRes) {
		mImageView.setImageResource(drawableRes);
	}
}
