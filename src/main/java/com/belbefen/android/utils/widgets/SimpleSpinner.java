/*
 * A Spinner that forces the selected item's text to a set size. Each constructor installs
 * mSuperOnItemSelectedListener through super. setOnItemSelectedListener is overridden to store the
 * caller's listener in mOnItemSelectedListener rather than replace the internal one, which stays
 * registered. On each selection the internal listener sets the selected view's text size in
 * pixels, then forwards the event to the caller's listener when one is set.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbefen.android.R;

public class SimpleSpinner extends Spinner {
    private float mTextSize;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * As a field initializer this runs after super(...) returns and before each constructor body,
     * so it is non-null when the constructors register it.
     */
    private AdapterView.OnItemSelectedListener mSuperOnItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's item view must be a TextView, or this cast throws.
            TextView tv = (TextView) view;
            if (tv != null) {
                // COMPLEX_UNIT_PX, because getDimension already returns pixels.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onNothingSelected(parent);
            }
        }
    };

    public SimpleSpinner(Context context) {
        super(context);
        super.setOnItemSelectedListener(mSuperOnItemSelectedListener);
        // default text size
        mTextSize = getResources().getDimension(R.dimen.text_size_small);
    }

    public SimpleSpinner(Context context, int mode) {
        super(context, mode);
        super.setOnItemSelectedListener(mSuperOnItemSelectedListener);
        // default text size
        mTextSize = getResources().getDimension(R.dimen.text_size_small);
    }

    public SimpleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(mSuperOnItemSelectedListener);
        // default text size
        mTextSize = getResources().getDimension(R.dimen.text_size_small);
    }

    public SimpleSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnItemSelectedListener(mSuperOnItemSelectedListener);
        // default text size
        mTextSize = getResources().getDimension(R.dimen.text_size_small);
    }

    public SimpleSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        super.setOnItemSelectedListener(mSuperOnItemSelectedListener);
        // default text size
        mTextSize = getResources().getDimension(R.dimen.text_size_small);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }
    
    /**
     * res is a dimension resource id; the new size applies from the next selection and does not
     * resize the view currently shown.
     */
    public void setTextSize(int res) {
        mTextSize = getResources().getDimension(res);
    }
}
