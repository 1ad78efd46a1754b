/*
 * Converts between dp and pixels using the screen density of the app context, rounding half up for
 * non-negative values; for example, at density 2.0, 10.25 dp gives 20.5 + 0.5 = 21 px.
 */
package com.belbefen.android.utils;

import com.belbefen.android.EasiioApp;

public class DensityUtils {

	public static int dp_px(float dpValue){
		float scale = EasiioApp.getContextEasiio().getResources().getDisplayMetrics().density;
		return (int) (dpValue*scale + 0.5f);
	}
	
	public static int px_dp(float pxValue){
		float scale = EasiioApp.getContextEasiio().getResources().getDisplayMetrics().density;
		return (int) (pxValue/scale + 0.5f);
	}
}
