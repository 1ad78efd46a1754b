/*
 * Holds log-level constants and release/debug flags, with MARKET true and DEV false.
 */
package com.belbefen.android;

public class LogLevel {

	public static final int LEVEL_MARKET	= 0;	// release version
	public static final int LEVEL_DEV		= 1;	// debug version
	
	public static final boolean MARKET	= true;
	public static final boolean DEV		= false;
}
