/*
 * A Dialog without the system title whose Builder collects an icon, title, message, content view
 * and two button texts with listeners. create() then inflates one layout and shows or hides its
 * parts from what was set. Each button click calls its listener with the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE; a button with no listener dismisses the dialog itself.
 */
package com.belbefen.android.utils.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.android.R;

/**
 * The app's alert dialog: a title bar with icon, a message or a content view, and up to two
 * buttons. The buttons only call their listeners; the listeners dismiss the dialog.
 */
public class EasiioAlertDialog extends Dialog {

	public EasiioAlertDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before any content is set; doing it in the
		// constructor keeps it ahead of the setContentView call in create().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context mContext;
		/**
		 * Zero means no icon, because a valid resource id is never 0.
		 */
		private int mIconRes;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mContentView;
		private CharSequence mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setIcon(int iconRes) {
			mIconRes = iconRes;
			return this;
		}

		public Builder setTitle(int titleRes) {
			// Resource text is resolved at once with the builder's context, and getText keeps any
			// styling in the string.
			mTitle = mContext.getText(titleRes);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageRes) {
			mMessage = mContext.getText(messageRes);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		/**
		 * Button text is taken only as a resource id; setting the same button again replaces both
		 * its text and its listener.
		 */
		public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textRes);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textRes);
			mNegativeListener = listener;
			return this;
		}

		/**
		 * Builds the dialog with its content view already set, so its views can be looked up
		 * before show().
		 */
		public EasiioAlertDialog create() {
			final EasiioAlertDialog dialog = new EasiioAlertDialog(mContext);
			// Inflated without a parent, so the layout params of the layout's root element are not
			// applied; the dialog window becomes the parent at setContentView.
			View root = LayoutInflater.from(mContext).inflate(R.layout.easiio_alert_dialog_layout, null);

			ImageView iconView = (ImageView) root.findViewById(R.id.alert_dialog_icon);
			if (mIconRes != 0) {
				iconView.setImageResource(mIconRes);
			} else {
				iconView.setVisibility(View.GONE);
			}
			((TextView) root.findViewById(R.id.alert_dialog_title)).setText(mTitle);
			// The whole title bar is hidden only when there is neither an icon nor a title; a
			// title alone keeps the bar with the icon hidden.
			if (mIconRes == 0 && TextUtils.isEmpty(mTitle)) {
				root.findViewById(R.id.alert_dialog_title_layout).setVisibility(View.GONE);
			}

			// Message and content view are handled separately, so a dialog that sets both shows
			// both.
			if (mMessage != null) {
				TextView messageView = (TextView) root.findViewById(R.id.alert_dialog_message);
				messageView.setText(mMessage);
				messageView.setVisibility(View.VISIBLE);
			}
			if (mContentView != null) {
				FrameLayout content = (FrameLayout) root.findViewById(R.id.alert_dialog_content);
				// The content view is added to this dialog's frame; a view that already has a
				// parent makes addView throw IllegalStateException.
				content.addView(mContentView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				content.setVisibility(View.VISIBLE);
			}

			boolean positive = bindButton(dialog, (Button) root.findViewById(R.id.alert_dialog_positive),
					mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			boolean negative = bindButton(dialog, (Button) root.findViewById(R.id.alert_dialog_negative),
					mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			// The button bar is made visible only when at least one button has text; otherwise its
			// visibility stays as the layout inflated it.
			if (positive || negative) {
				root.findViewById(R.id.alert_dialog_buttons).setVisibility(View.VISIBLE);
			}

			dialog.setContentView(root);
			return dialog;
		}

		private static boolean bindButton(final EasiioAlertDialog dialog, Button button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Null text means the button was never set, so it is left as inflated and false tells
			// create() it does not count toward showing the button bar.
			if (text == null) {
				return false;
			}
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener the dialog stays open unless the listener dismisses it;
					// without one, the click just dismisses.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			return true;
		}
	}
}
