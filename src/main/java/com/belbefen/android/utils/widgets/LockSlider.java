/*
 * A drag-to-unlock control: one ToggleButton bar fills the top of this ViewGroup, and dragging it
 * down until its lower edge passes the group's bottom reports an unlock to the registered
 * OnUnlockListener. onInterceptTouchEvent starts a drag only on an ACTION_DOWN inside the bar, and
 * it checks the button. While the drag is tracked it then claims every later event, so
 * onTouchEvent receives the moves. onTouchEvent shifts the bar, fires the unlock once, or abandons
 * the drag; each ending path goes through resetView, which unchecks the bar and lays it back at
 * the top. The flags isTracking and isTriggered carry the drag state between these calls.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.belbefen.android.R;
import com.belbefen.android.utils.DeviceUtils;

public class LockSlider extends ViewGroup{
    private static final String TAG = "[EASIIO]LockSlider";
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PRESSED = 1;
    /**
     * Minimum downward gap in pixels between the finger and the bar's centre before the bar is
     * moved; smaller gaps and any upward drag leave it in place.
     */
    private static final int DELTA_Y_REPAINT = 5;
    
    public interface OnUnlockListener {
        void onUnLocked();
    }

    private ToggleButton mLockBar;
    private boolean isTracking = false;
    private boolean isTriggered = false;
    private OnUnlockListener mOnUnlockListener;

    public LockSlider(Context context) {
        super(context);
        initSlider(context);
    }
    
    private void initSlider(Context context)
    {
        mLockBar = new ToggleButton(getContext());
        int screenOrientation = DeviceUtils.getDisplayOrientation(context);
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        mLockBar.setBackgroundResource(R.drawable.bar_locker_port);
        mLockBar.setTextColor(this.getResources().getColor(R.color.home_text_deep_color));;
        mLockBar.setTextSize(this.getContext()
                .getResources().getDimension(R.dimen.voip_call_screen_unlock_text_size));
        mLockBar.setText("");
        mLockBar.setTextOn("");
        mLockBar.setTextOff("");
        mLockBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mLockBar);
    }
    
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLockBar = null;
        mOnUnlockListener = null;
    }

    /**
     * Width takes the larger of the offered size and the background's intrinsic width scaled by
     * density. Height is always the scaled intrinsic height, whatever the spec allows. For
     * example, an intrinsic height of 60 at density 2.0 gives (int)(120 + 0.5) = 120.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        
        final float density = getResources().getDisplayMetrics().density;
        final int wmin = (int) (mLockBar.getBackground().getIntrinsicWidth() * density + 0.5f);
        final int hmin = (int) (mLockBar.getBackground().getIntrinsicHeight() * density + 0.5f);

        w = Math.max(w, wmin);
        setMeasuredDimension(w, hmin);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bar is stretched over the whole slider only when size or position changed; otherwise
        // it keeps its current, possibly dragged, position.
        if (changed) {
           mLockBar.layout(0, 0, right - left, bottom - top);
           mLockBar.invalidate();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean hit = false;
        // The hit area spans the bar's width and runs down from its top for the drawable's
        // intrinsic height, not for the bar's laid-out height.
        Rect rect = new Rect(mLockBar.getLeft(), mLockBar.getTop(), mLockBar.getRight(),
                mLockBar.getTop() + mLockBar.getBackground().getIntrinsicHeight());
        hit = rect.contains((int) event.getX(), (int) event.getY());
        // While a drag is live, every event is intercepted even outside the hit area, so moves and
        // the final up reach onTouchEvent; other actions inside the area are claimed without
        // changing state.
        if (isTracking || hit) {
            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    isTracking = true;
                    isTriggered = false;
                    setState(STATE_PRESSED);
                    break;
            }
            return true;
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (isTracking) {
            float currentY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Distance from the bar's centre to the finger. With the bar top at 0, an
                    // intrinsic height of 40 and the finger at y 30, deltaY is 30 - 0 - 20 = 10,
                    // above 5, so the bar drops 10 px and its centre lands under the finger.
                    int deltaY = (int) currentY - mLockBar.getTop()
                            - (mLockBar.getBackground().getIntrinsicHeight() / 2);
                    if (deltaY > DELTA_Y_REPAINT) {
                        mLockBar.offsetTopAndBottom(deltaY);
                        invalidate();
                    }
                    // The unlock fires once the bar's lower edge passes the group height; clearing
                    // isTracking here stops later moves of this gesture from being handled.
                    if (!isTriggered
                            && ((mLockBar.getTop() + mLockBar.getBackground().getIntrinsicHeight()) > getHeight())) {
                        isTriggered = true;
                        isTracking = false;
                        onUnlocked();
                    }
                    // A finger that leaves the bar's vertical band cancels the drag and snaps the
                    // bar back.
                    if (currentY > (mLockBar.getTop() + mLockBar.getBackground()
                            .getIntrinsicHeight())
                            || currentY < mLockBar.getTop()) {
                        isTracking = false;
                        isTriggered = false;
                        resetView();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTracking = false;
                    isTriggered = false;
                    resetView();
                    break;
            }
        }

        // Keeps consuming while a drag is live; otherwise defers to the default handling.
        return isTracking || super.onTouchEvent(event);
    }

    public void setUnlockListener(OnUnlockListener l) {
        mOnUnlockListener = l;
    }

    private void setState(int state) {
        if (state == STATE_PRESSED) {
            mLockBar.setChecked(true);
        } else {
            mLockBar.setChecked(false);
        }
    }

    private void onUnlocked() {
        // Resetting before notifying puts the bar back in place before the listener runs.
        resetView();
        if (mOnUnlockListener != null)
            mOnUnlockListener.onUnLocked();
    }

    private void resetView() {
        setState(STATE_NORMAL);
        // Laying out again at full size undoes the offsets applied by offsetTopAndBottom.
        mLockBar.layout(0, 0, getWidth(), getHeight());
    }

}
