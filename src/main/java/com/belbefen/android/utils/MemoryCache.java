package com.belbefen.android.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory bitmap cache of the image and item loaders. Bitmaps are not recycled on removal, as
 * views may still show them.
 */
public class MemoryCache {

	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public Bitmap get(String key) {
		return key == null ? null : mCache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mCache.put(key, bitmap);
		}
	}

	/**
	 * Removes the listed keys only.
	 */
	public void clear(List<String> keys) {
		if (keys != null) {
			for (String key : keys) {
				mCache.remove(key);
			}
		}
	}
}
