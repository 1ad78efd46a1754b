package com.lanvazo.android.config;

import com.belbefen.android.utils.DeviceUtils;

/**
 * The config for different brand.
 */
public class Build {
	
	/** The log level. */
	public static final int LOG_LEVEL = 0;
	
	/** The brand of the app to be built.
	 * <br>NOTE: Please make sure that the brand is valid.
	 */
	public static final int APP_BRAND = Brands.BRAND_STAR;
	
	/**
	 * Computed once, when this class is initialised.
	 */
	public static final String VERSION = DeviceUtils.getAppVersionName();
	/*
	the version when open app for first time
	 */
	public static final String FIRST_OPEN_VERSION = "V2.0.0";
	/** 
	User agent information.
	*/
	public static final String EASIIO_UA_VERSION = "Examplepbx-Mobile-UA/Android" +" ["+Build.BRAND+"-"+VERSION+"]";
	/** @hide */
	public static final String BRAND = "example-pbx";
	/*
	 the static url for api request
	 */
	public static final String STATIC_API_URL = "http://pbx.example/api/";
	/**
	 * The brand id is the second-to-last path segment. With BRAND_STAR the path ends in "/1/1".
	 */
	public static final String APP_CHECK_VERSION_URL = "https://pbx.example/api/GetAppVersion2/"+APP_BRAND+"/"+1;
	/** @hide */
	public static final String APP_DOWNLOAD_URL = "https://pbx.example";
	
	/** Email to receive debug log */
	public static final String DEBUG_LOG_RECEIVER_EMAIL="android_dev@mail.example";
	
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	//crash report
	public static final String BUGLY_CRASH_REPORT_APP_ID  = "YOUR_BUGLY_APP_ID";		//app id for Bugly
	public static final boolean BUGLY_DEBUG            = false;		//log for Bugly

    public static final boolean OPEN_BAIDU_STATISTICS    = true;		//baidu Statistics
}
