/*
 * Static wrappers around android.util.Log for the verbose, debug, info, warn and error levels,
 * each in three forms: message only, message with a throwable, and throwable only. Every method
 * checks its arguments and silently drops the entry when any of them is null, so Log itself never
 * receives a null. The throwable forms turn the stack trace into text with Log.getStackTraceString
 * and pass it through the two-argument Log method.
 */
package com.lanvazo.android.logging;

import android.util.Log;

/**
 * Customize wrapper for enhancing {@link android.util.Log android.util.Log} logging.
 */
public class MarketLog {

    public static void v(String tag, String msg) {
		if (null != tag && null != msg) {
			Log.v(tag, msg);
		}
    }

    /**
     * Example: msg "fail" with an exception logs "fail", a space, then the full trace text as one
     * entry.
     */
    public static void v(String tag, String msg, Throwable tr) {
		if (null != tag && null !=tr && null != msg) {
			Log.v(tag, msg+" " + Log.getStackTraceString(tr));
		}
    }

    /**
     * Needs only tag and throwable; if either is null, nothing is logged.
     */
    public static void v(String tag, Throwable tr) {
		if (null != tag && null !=tr) {
			Log.v(tag, Log.getStackTraceString(tr));
		}
    }

    public static void d(String tag, String msg) {
		if (null != tag && null != msg) {
			Log.d(tag, msg);
		}
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (null != tag && null !=tr && null != msg) {
        	Log.d(tag, msg+" " + Log.getStackTraceString(tr));
        }
    }

    public static void d(String tag, Throwable tr) {
        if (null != tag && null !=tr) {
        	Log.d(tag, Log.getStackTraceString(tr));
        }
    }

    public static void i(String tag, String msg) {
		if (null != tag && null != msg) {
			Log.i(tag, msg);
		}
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (null != tag && null !=tr && null != msg) {
        	Log.i(tag, msg+" " + Log.getStackTraceString(tr));
        }
    }

    /**
     * Same rule at info level; the trace text becomes the whole message.
     */
    public static void i(String tag, Throwable tr) {
        if (null != tag && null !=tr) {
        	Log.i(tag, Log.getStackTraceString(tr));
        }
    }

    public static void w(String tag, String msg) {
		if (null != tag && null != msg) {
			Log.w(tag, msg);
		}
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (null != tag && null !=tr && null != msg) {
        	Log.w(tag, msg+" " + Log.getStackTraceString(tr));
        }
    }

    public static void w(String tag, Throwable tr) {
        if (null != tag && null !=tr) {
        	Log.w(tag, Log.getStackTraceString(tr));
        }
    }

    public static void e(String tag, String msg) {
		if (null != tag && null != msg) {
			Log.e(tag, msg);
		}
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (null != tag && null !=tr && null != msg) {
        	Log.e(tag, msg+" " + Log.getStackTraceString(tr));
        }
    }

    /**
     * A null tag or throwable drops the error entry entirely, with no fallback.
     */
    public static void e(String tag, Throwable tr) {
        if (null != tag && null !=tr) {
        	Log.e(tag, Log.getStackTraceString(tr));
        }
    }

}
