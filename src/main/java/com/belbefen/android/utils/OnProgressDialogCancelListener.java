/*
 * Callback for code that must react when a progress dialog is cancelled.
 */
package com.belbefen.android.utils;

public interface OnProgressDialogCancelListener {

	void onProgressDialogCancel();
}
