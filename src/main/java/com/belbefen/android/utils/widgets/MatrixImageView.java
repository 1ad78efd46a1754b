/*
 * Shows a drawable through one matrix that every gesture edits in place. fit() resets the matrix
 * to a centred fit whenever the image or the view size changes, and records that scale as the zoom
 * floor. Pinches scale around the fingers within 1x to 4x of that floor and drags translate. After
 * each change keepInView pulls the image back, so no gap shows on an axis where the image
 * overflows the view.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image viewer: the image starts fitted to the view, two fingers zoom it (1x to 4x of the
 * fitted size), one finger pans a zoomed image, and a single tap is reported.
 */
public class MatrixImageView extends ImageView {

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	/**
	 * Scale of the fitted image and the lower bound for zoom; it stays 1 until fit() has run on a
	 * laid-out view with a sized drawable.
	 */
	private float mFitScale = 1f;
	private OnSingleTapListener mSingleTapListener;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) {
					mSingleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mMatrix.postTranslate(-dx, -dy);
				keepInView();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				float factor = detector.getScaleFactor();
				// Clamps the wanted scale, then turns it back into a relative factor: with fit
				// 0.5, current 1.8 and gesture 1.5, the 2.7 is cut to 2.0 and the matrix is scaled
				// by 2.0/1.8.
				float target = Math.max(mFitScale, Math.min(mFitScale * MAX_SCALE, current * factor));
				factor = target / current;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		// Before layout, or without a drawable of known size, there is nothing to fit;
		// onSizeChanged runs fit again once the view has a size.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mFitScale = currentScale();
		setImageMatrix(mMatrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The X scale stands for the whole zoom because the matrix only ever gets equal X and Y
		// scales and translations, never rotation or skew.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Centres the image along an axis where it is smaller than the view, and keeps its edges at
	 * the view's edges where it is larger.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Keeping drags out of a running pinch stops the fingers' movement from also panning the
		// image; returning true keeps the rest of each gesture coming here.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
