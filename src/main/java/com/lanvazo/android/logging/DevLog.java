package com.lanvazo.android.logging;

import com.belbefen.android.LogLevel;

/**
 * Developer logging: the calls of {@link MarketLog}, written only in a debug build
 * ({@link LogLevel#DEV}), so a release build keeps what it logs (SIP settings, SQL failures) out
 * of the log.
 */
public class DevLog {

	public static void d(String tag, String msg) {
		if (LogLevel.DEV) {
			MarketLog.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (LogLevel.DEV) {
			MarketLog.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (LogLevel.DEV) {
			MarketLog.e(tag, msg);
		}
	}
}
