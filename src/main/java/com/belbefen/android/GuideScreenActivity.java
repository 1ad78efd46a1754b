/*
 * Builds a swipeable first-run guide whose pages come from parallel resource arrays, with one
 * indicator dot per page. onCreate inflates each page and adds its dot, turns on the start button
 * of the last page, and gives the pager an adapter that hands back the prebuilt views. Each page
 * change calls selectDot, which relights the dot row. The start button opens the login screen and
 * finishes this activity.
 */
package com.belbefen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.logging.MarketLog;

import java.util.ArrayList;

/**
 * First-run guide: a few pages about the app, then the login screen.
 */
public class GuideScreenActivity extends Activity {

	private static final String TAG = "[EASIIO] GuideScreenActivity";

	/**
	 * TITLES sets the page count, and CONTENTS is read at the same position, so CONTENTS must be
	 * at least as long as TITLES.
	 */
	private static final int[] TITLES = { R.string.guide_title0, R.string.guide_title1,
			R.string.guide_title2, R.string.guide_title3 };
	private static final int[] CONTENTS = { R.string.guide_content0, R.string.guide_content1,
			R.string.guide_content2, R.string.guide_content3 };
	private static final int[] IMAGES = { R.drawable.first_login_guide_img00,
			R.drawable.first_login_guide_img01, R.drawable.first_login_guide_img02 };

	private LinearLayout mDotLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketLog.i(TAG, "onCreate...");
		setContentView(R.layout.guide_screen);
		mDotLayout = (LinearLayout) findViewById(R.id.bottom_dot_layout);

		LayoutInflater inflater = LayoutInflater.from(this);
		final ArrayList<View> pages = new ArrayList<View>();
		for (int i = 0; i < TITLES.length; i++) {
			View page = inflater.inflate(R.layout.guide_screen_page, null);
			ImageView image = (ImageView) page.findViewById(R.id.guide_page_image);
			// With three images and four titles, pages 0 to 2 show an image and page 3 fails this
			// check, so its image view is hidden.
			if (i < IMAGES.length) {
				image.setImageResource(IMAGES[i]);
			} else {
				image.setVisibility(View.GONE);
			}
			((TextView) page.findViewById(R.id.guide_page_title)).setText(TITLES[i]);
			((TextView) page.findViewById(R.id.guide_page_content)).setText(CONTENTS[i]);
			pages.add(page);

			// Each dot is added with no drawable; it stays blank until selectDot gives every dot
			// its image.
			ImageView dot = new ImageView(this);
			dot.setPadding(8, 0, 8, 0);
			mDotLayout.addView(dot);
		}

		// Only the last page's button is made visible and given a click listener.
		Button startButton = (Button) pages.get(pages.size() - 1).findViewById(R.id.guide_page_start);
		startButton.setVisibility(View.VISIBLE);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideScreenActivity.this, LoginScreenActivity.class));
				// Finishing takes the guide off the back stack, so pressing Back on the login
				// screen does not return here.
				finish();
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself, so comparing by identity finds the
				// right page.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		// Lights the first dot for the starting page before any swipe has fired onPageSelected.
		selectDot(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call, so the statistics service marks both the start and the end
		// of each visible period.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void selectDot(int position) {
		// Sets every dot, which turns off the one lit before; a position outside 0 to count-1
		// leaves all dots unlit.
		for (int i = 0; i < mDotLayout.getChildCount(); i++) {
			((ImageView) mDotLayout.getChildAt(i)).setImageResource(
					i == position ? R.drawable.icon_guide_point : R.drawable.icon_guide_point_nor);
		}
	}
}
