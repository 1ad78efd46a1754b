package com.lanvazo.android.config;

/**
 * The config definitions for different brand.
 */
public class Brands {

	/**
	 * APP_BRAND takes one of these ids.
	 */
	public static final int BRAND_EASIIO = 0;
	public static final int BRAND_STAR = 1;
}
