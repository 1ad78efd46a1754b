/*
 * Maps each dialpad key view to its DTMF tone id, Android key code and dialed digit through a
 * fixed table, and getHandler finds a row by view id.
 */
package com.belbefen.android.voip;

import android.view.KeyEvent;

import com.belbefen.android.R;

public class KeypressHandler {
	/**
	 * Tone index: star and pound take 10 and 11, while zero takes 0.
	 */
	int toneId;	
	public int keycodeId;
	int viewId;
	String dtmfTone;
	
	// view id, DTMF tone id, key code, DTMF digit
	static final KeypressHandler[] HANDLERS = {
		new KeypressHandler(R.id.one, 1, KeyEvent.KEYCODE_1, "1"),
		new KeypressHandler(R.id.two, 2, KeyEvent.KEYCODE_2, "2"),
	    new KeypressHandler(R.id.three, 3, KeyEvent.KEYCODE_3, "3"),
	    new KeypressHandler(R.id.four, 4, KeyEvent.KEYCODE_4, "4"),
	    new KeypressHandler(R.id.five, 5, KeyEvent.KEYCODE_5, "5"),
	    new KeypressHandler(R.id.six, 6, KeyEvent.KEYCODE_6, "6"),
	    new KeypressHandler(R.id.seven, 7, KeyEvent.KEYCODE_7, "7"),
	    new KeypressHandler(R.id.eight, 8, KeyEvent.KEYCODE_8, "8"),
	    new KeypressHandler(R.id.nine, 9, KeyEvent.KEYCODE_9, "9"),
	    new KeypressHandler(R.id.star, 10, KeyEvent.KEYCODE_STAR, "*"),
	    new KeypressHandler(R.id.zero, 0, KeyEvent.KEYCODE_0, "0"),
	    new KeypressHandler(R.id.pound, 11, KeyEvent.KEYCODE_POUND, "#")
	};
	
	KeypressHandler(int viewId, int toneId, int keycodeId, String dtmfTone) {
		this.viewId = viewId;
		this.toneId = toneId;
		this.keycodeId = keycodeId;
		this.dtmfTone = dtmfTone;
	}
	
	/**
	 * Scans the twelve table rows in order and returns the first match, or null when no row has
	 * this view id, so callers must handle null.
	 */
	public static KeypressHandler getHandler(int viewId) {
		KeypressHandler handler=null;
		for (KeypressHandler h: HANDLERS)
			if (h.viewId==viewId) {
				handler = h;
				break;
			}
		return handler;
	}
}
