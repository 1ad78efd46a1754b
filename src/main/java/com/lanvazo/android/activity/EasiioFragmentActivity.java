package com.lanvazo.android.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the fragment screens, with the view-tree release of {@link EasiioActivity}.
 */
public class EasiioFragmentActivity extends FragmentActivity {

	/**
	 * Called by subclasses as the last step of onDestroy().
	 */
	protected void leakCleanUpRootView() {
		try {
			EasiioActivity.releaseViewTree(getWindow().getDecorView());
		} catch (Throwable t) {
		}
	}
}
