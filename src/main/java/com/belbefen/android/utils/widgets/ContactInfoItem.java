/*
 * Inflates a details row into itself and keeps its label, content text and three buttons. The type
 * given at construction sets which buttons start visible, and each button click is passed to the
 * matching listener method when a listener exists. Setters change the texts and visibilities
 * later, and getCompanyContactTypeId maps a company contact label to a string resource id.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.android.R;

/**
 * One row of a contact's details: a label, the number or address, and action buttons. Type 0 is a
 * user id (call, message and video), 1 a phone number (call and message), 2 an e-mail address (no
 * buttons).
 */
public class ContactInfoItem extends LinearLayout {

	public interface OnClickItemButtonListener {
		void onClickCallButton();

		void onClickMessageButton();

		void onClickVideoButton();
	}

	private TextView mTypeView;
	private TextView mContentView;
	private Button mCallButton;
	private Button mMessageButton;
	private Button mVideoButton;
	private OnClickItemButtonListener mListener;

	public ContactInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rows built from XML use type 2, so every button starts hidden and no listener is set;
		// buttons later shown with setButtonVisibility do nothing when clicked.
		init(2);
	}

	public ContactInfoItem(Context context, int type, OnClickItemButtonListener listener) {
		super(context);
		mListener = listener;
		init(type);
	}

	private void init(int type) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Inflating with this as root attaches the layout's views to this row, which is why the
		// findViewById calls below can find them right away.
		inflate(getContext(), R.layout.contact_info_item_layout, this);
		mTypeView = (TextView) findViewById(R.id.contact_info_item_type);
		mContentView = (TextView) findViewById(R.id.contact_info_item_content);
		mCallButton = (Button) findViewById(R.id.contact_info_item_call);
		mMessageButton = (Button) findViewById(R.id.contact_info_item_message);
		mVideoButton = (Button) findViewById(R.id.contact_info_item_video);

		// Type 0 shows all three buttons, 1 hides only video, and any other value, 2 included,
		// hides all of them.
		mCallButton.setVisibility(type == 0 || type == 1 ? VISIBLE : GONE);
		mMessageButton.setVisibility(type == 0 || type == 1 ? VISIBLE : GONE);
		mVideoButton.setVisibility(type == 0 ? VISIBLE : GONE);

		mCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so clicks before one is set, or with a null
				// one, are ignored.
				if (mListener != null) {
					mListener.onClickCallButton();
				}
			}
		});
		mMessageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickMessageButton();
				}
			}
		});
		mVideoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickVideoButton();
				}
			}
		});
	}

	public void setTypeText(String text) {
		mTypeView.setText(text);
	}

	public void setContentText(String text) {
		mContentView.setText(text);
	}

	/**
	 * Shows or hides all three buttons.
	 */
	public void setButtonVisibility(int visibility) {
		// This overrides the type rule: for example, VISIBLE on a type-1 row also shows the video
		// button.
		mCallButton.setVisibility(visibility);
		mMessageButton.setVisibility(visibility);
		mVideoButton.setVisibility(visibility);
	}

	public void setMessageButtonVisibility(int visibility) {
		mMessageButton.setVisibility(visibility);
	}

	/**
	 * The string resource for a company contact label ("userid", "ext", "easiiophone", "phone",
	 * "mobile"), or -1 for any other label.
	 */
	public static int getCompanyContactTypeId(String tag) {
		// Matching is exact and case-sensitive; null or any other label, e.g. "Mobile", gives -1,
		// which is not a valid resource id to look up.
		if ("userid".equals(tag)) {
			return R.string.userid;
		} else if ("ext".equals(tag)) {
			return R.string.company_label_ext;
		} else if ("easiiophone".equals(tag)) {
			return R.string.easiio_phone_tag;
		} else if ("phone".equals(tag)) {
			return R.string.company_label_phone;
		} else if ("mobile".equals(tag)) {
			return R.string.company_label_mobile;
		}
		return -1;
	}
}
