package com.lanvazo.android.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvazo.android.utils.Compatibility;

/**
 * Base of the app's screens: a reused toast, and the release of the view tree when the screen is
 * destroyed, so views and drawables do not keep the finished activity alive.
 */
public class EasiioActivity extends Activity {
	protected Toast mToast;

	/**
	 * Called by subclasses as the last step of onDestroy().
	 */
	protected void leakCleanUpRootView() {
		try {
			releaseViewTree(getWindow().getDecorView());
		} catch (Throwable t) {
		}
	}

	protected void showToast(String string, int length) {
		if (null == mToast) {
			mToast = Toast.makeText(this, string, length);
		} else {
			mToast.setText(string);
			mToast.setDuration(length);
		}
		if (Compatibility.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mToast.cancel();
		}
		mToast.show();
	}

	protected void showToast(int id, int length) {
		showToast(getString(id), length);
	}

	/**
	 * Drops the drawable callbacks, then empties every view group except adapter views,
	 * which cannot remove their children directly.
	 */
	static void releaseViewTree(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseViewTree(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
