/*
 * Builds EasiioAlertDialog alerts and confirm dialogs and plain progress dialogs, shows them
 * through one private show step, and sizes their windows from the display width. The two-button
 * overloads resolve string resources and fill in defaults (OK and Cancel labels, and cancelable
 * true unless given) before reaching the eight-argument form, so button handling is changed there.
 * show() skips an activity that is finishing and otherwise shows the dialog and then sets its
 * width, so the width rules live only in setWindowWidth.
 */
package com.belbefen.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

/**
 * The alert, confirm and progress dialogs the screens show, and their window sizes.
 */
public class DialogUtils {

	public interface OnClickConfirmButtonListener {
		void onClick();
	}

	public interface OnClickCancelButtonListener {
		void onClick();
	}

	/**
	 * A message with one OK button.
	 */
	public static void showEasiioAlertDialog(Context context, int titleRes, int msgRes) {
		showEasiioAlertDialog(context, context.getString(titleRes), context.getString(msgRes));
	}

	public static void showEasiioAlertDialog(Context context, String title, String msg) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(title);
		builder.setMessage(msg);
		// The only button just dismisses the dialog, and no listener is offered for it.
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		show(context, builder.create());
	}

	/**
	 * The overloads below differ only in which of the message text, the confirm label and the
	 * cancelable flag the caller supplies.
	 */
	public static void showEasiioAlertDialog(Context context, int titleRes, int msgRes,
			OnClickConfirmButtonListener confirm, OnClickCancelButtonListener cancel) {
		showEasiioAlertDialog(context, titleRes, context.getString(msgRes), R.string.dialog_ok,
				R.string.dialog_cancel, true, confirm, cancel);
	}

	public static void showEasiioAlertDialog(Context context, int titleRes, int msgRes, int confirmTextRes,
			OnClickConfirmButtonListener confirm, OnClickCancelButtonListener cancel) {
		showEasiioAlertDialog(context, titleRes, context.getString(msgRes), confirmTextRes,
				R.string.dialog_cancel, true, confirm, cancel);
	}

	public static void showEasiioAlertDialog(Context context, int titleRes, String msg, int confirmTextRes,
			OnClickConfirmButtonListener confirm, OnClickCancelButtonListener cancel) {
		showEasiioAlertDialog(context, titleRes, msg, confirmTextRes, R.string.dialog_cancel, true, confirm, cancel);
	}

	public static void showEasiioAlertDialog(Context context, int titleRes, int msgRes, boolean cancelable,
			OnClickConfirmButtonListener confirm, OnClickCancelButtonListener cancel) {
		showEasiioAlertDialog(context, titleRes, context.getString(msgRes), R.string.dialog_ok,
				R.string.dialog_cancel, cancelable, confirm, cancel);
	}

	/**
	 * A question with a confirm and a cancel button. Each button closes the dialog, then calls its
	 * listener (either may be null). Not cancelable means the back key does not close it.
	 */
	public static void showEasiioAlertDialog(Context context, int titleRes, String msg, int confirmTextRes,
			int cancelTextRes, boolean cancelable, final OnClickConfirmButtonListener confirm,
			final OnClickCancelButtonListener cancel) {
		EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon_dialog_title);
		builder.setTitle(titleRes);
		builder.setMessage(msg);
		builder.setPositiveButton(confirmTextRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (confirm != null) {
					confirm.onClick();
				}
			}
		});
		builder.setNegativeButton(cancelTextRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (cancel != null) {
					cancel.onClick();
				}
			}
		});
		EasiioAlertDialog dialog = builder.create();
		dialog.setCancelable(cancelable);
		show(context, dialog);
	}

	private static void show(Context context, Dialog dialog) {
		// A finishing activity gets no dialog, since its window is going away; the dialog is
		// dropped without being shown.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		dialog.show();
		// Every dialog shown through here gets its width after show(), the same order
		// EmailSelectorDialog uses.
		setDialogWidth(context, dialog);
	}

	public static Dialog showProgressDialog(Context context, int msgRes, boolean cancelable,
			OnProgressDialogCancelListener listener) {
		return showProgressDialog(context, msgRes, cancelable, listener, true);
	}

	/**
	 * A spinner with a message. Cancelling it (back key, when cancelable) calls the listener. With
	 * show false the dialog is only built; the caller shows it later.
	 */
	public static Dialog showProgressDialog(Context context, int msgRes, boolean cancelable,
			final OnProgressDialogCancelListener listener, boolean show) {
		// The view is inflated with no parent, so the MATCH_PARENT params passed to setContentView
		// below set its size within the loading_dialog window.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_progressing, null);
		((TextView) view.findViewById(R.id.loading_text_view)).setText(msgRes);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setCancelable(cancelable);
		dialog.setContentView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Without a listener, cancelling just closes the dialog. The cancel listener fires on a
		// cancel such as the back key, not on dismiss().
		if (listener != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					listener.onProgressDialogCancel();
				}
			});
		}
		// With show false the width is not set either, so a caller that shows the dialog itself
		// must size it if it wants the 80% width.
		if (show) {
			show(context, dialog);
		}
		return dialog;
	}

	/**
	 * 80% of the display width (250 dp when that comes out as zero), height wrapping the content.
	 */
	public static void setDialogWidth(Context context, Dialog dialog) {
		setWindowWidth(context, dialog, 0.8f);
	}

	/**
	 * 95% of the display width.
	 */
	public static void setDialogWidthBig(Context context, Dialog dialog) {
		setWindowWidth(context, dialog, 0.95f);
	}

	/**
	 * As setDialogWidth: the height stays the least the content needs.
	 */
	public static void setDialogWidthHeightMin(Context context, Dialog dialog) {
		setWindowWidth(context, dialog, 0.8f);
	}

	private static void setWindowWidth(Context context, Dialog dialog, float fraction) {
		if (dialog == null || dialog.getWindow() == null) {
			return;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
		// For example, a 1080 px display gives 864 px at 0.8 and 1026 px at 0.95. The
		// WindowManager's display is used when available, and the resource metrics otherwise.
		int width = (int) ((display != null ? display.getWidth() : metrics.widthPixels) * fraction);
		// A zero result falls back to 250 dp rounded to pixels, which is 500 px at density 2.0.
		if (width <= 0) {
			width = (int) (250 * metrics.density + 0.5f);
		}
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = width;
		// The height always wraps the content, whatever the fraction.
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
	}
}
