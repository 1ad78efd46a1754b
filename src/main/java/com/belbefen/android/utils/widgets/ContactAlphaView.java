/*
 * Draws 27 index characters ("#" then A to Z) in equal vertical cells and maps a touch's Y
 * position to a cell. Touch down tints the background; each move into a different cell highlights
 * it, redraws and notifies the listener once; up or cancel clears the highlight and the tint. The
 * index passed is the character's position in the string, so "A" is 1 and "Z" is 26.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The vertical "#A-Z" index bar beside contact lists. Touching or dragging over a letter reports
 * the letter and its section index ("#" is 0).
 */
public class ContactAlphaView extends View {

	public interface OnAlphaChangedListener {
		void OnAlphaChanged(String letter, int sectionIndex);
	}

	private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnAlphaChangedListener mListener;
	private int mChosen = -1;

	public ContactAlphaView(Context context) {
		this(context, null);
	}

	public ContactAlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = ALPHABET.length();
		float cell = getHeight() / (float) count;
		// The text size is 80% of the smaller of cell height and view width, so narrow bars shrink
		// the letters too.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mChosen ? Color.rgb(0x2E, 0x7D, 0xC6) : Color.DKGRAY);
			mPaint.setFakeBoldText(i == mChosen);
			// Ascent is negative, so subtracting half of descent plus ascent moves the baseline
			// down until the glyph's middle sits on the cell's middle.
			canvas.drawText(String.valueOf(ALPHABET.charAt(i)), getWidth() / 2f,
					cell * i + cell / 2f - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChosen = -1;
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
			return true;
		}
		// Example: height 540 gives 20 px cells; y = 35 gives 35 / 540 × 27 = 1.75, truncated to
		// 1, which is "A". The clamp keeps drags above or below the view on "#" or "Z".
		int index = (int) (event.getY() / getHeight() * ALPHABET.length());
		index = Math.max(0, Math.min(ALPHABET.length() - 1, index));
		if (action == MotionEvent.ACTION_DOWN) {
			setBackgroundColor(0x40000000);
		}
		// Only a change of cell notifies, so moving within one letter's cell does not repeat the
		// callback.
		if (index != mChosen) {
			mChosen = index;
			invalidate();
			if (mListener != null) {
				mListener.OnAlphaChanged(String.valueOf(ALPHABET.charAt(index)), index);
			}
		}
		return true;
	}
}
