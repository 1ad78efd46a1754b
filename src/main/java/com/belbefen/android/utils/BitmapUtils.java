/*
 * Shapes avatars and decodes image files at reduced size. The two shaping methods clear a new ARGB
 * bitmap to transparent, draw an opaque mask on it, then draw the source with SRC_IN so that only
 * pixels under the mask remain. The three decode methods all go through decodeSampled and differ
 * only in the bound they pass.
 */
package com.belbefen.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanvazo.android.logging.MarketLog;

import java.io.File;

/**
 * Avatar shaping and sampled decoding of image files.
 */
public class BitmapUtils {
	private static final String TAG = "[EASIIO] BitmapUtils";

	private static final int SMALL_MAX_WIDTH = 480;
	private static final int SMALL_MAX_HEIGHT = 800;

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The centred square of the bitmap, cut to a circle.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source rectangle is centred on the longer side. A 300 x 200 bitmap gives size 200
		// and src (50, 0, 250, 200).
		Rect src = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
		canvas.drawBitmap(bitmap, src, new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Decodes the file sampled down to fit within maxW x maxH. Null when it is missing or cannot
	 * be decoded.
	 */
	public static Bitmap getBigBitmapByPath(String path, int maxW, int maxH) {
		return decodeSampled(path, maxW, maxH);
	}

	public static Bitmap getBitmapThumbnail(String path, int w, int h) {
		return decodeSampled(path, w, h);
	}

	/**
	 * The image sampled down to at most 480 x 800, as sent in messages.
	 */
	public static Bitmap getSmallBitmap(String path) {
		return decodeSampled(path, SMALL_MAX_WIDTH, SMALL_MAX_HEIGHT);
	}

	private static Bitmap decodeSampled(String path, int maxW, int maxH) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample until both sides, rounded up, fit. For example, 2000 x 1500
			// within 480 x 800 tries 1, 2 and 4 and stops at 8, giving 250 x 188. A bound of zero
			// or less leaves the sample at 1 and decodes the image at full size.
			if (maxW > 0 && maxH > 0) {
				while ((options.outWidth + sample - 1) / sample > maxW || (options.outHeight + sample - 1) / sample > maxH) {
					sample *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			MarketLog.e(TAG, "decode failed, out of memory: " + path);
			return null;
		}
	}
}
