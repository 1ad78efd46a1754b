package com.belbefen.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view in from, or out to, the bottom.
 */
public class EasiioAnimation {

	/**
	 * With show the view becomes visible and slides up into place; otherwise it slides down and is
	 * gone at the end.
	 */
	public static void bottomInOrBottomOutAniamtion(final View view, int durationMs, final boolean show) {
		if (view == null) {
			return;
		}
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, show ? 1f : 0f, Animation.RELATIVE_TO_SELF, show ? 0f : 1f);
		animation.setDuration(durationMs);
		if (show) {
			view.clearAnimation();
			view.setVisibility(View.VISIBLE);
		} else {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					view.setVisibility(View.GONE);
				}
			});
		}
		view.clearAnimation();
		view.startAnimation(animation);
	}
}
