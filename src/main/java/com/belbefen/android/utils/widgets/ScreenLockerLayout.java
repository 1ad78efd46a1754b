/*
 * A full-screen overlay that swallows every touch and hosts a LockSlider, blocking input until the
 * user drags the slider. show makes it visible and switches the Activity window to fullscreen;
 * hide reverses both and, when relock is on, schedules show again after LOCK_DELAY_LONG. The timed
 * show(int) and hide(int) post messages to mHandler, each first clearing its own pending message
 * so only the latest delay counts. The lock and relock flags are static, so every instance shares
 * them. The host Context must be an Activity, because show and hide cast it to one.
 */
package com.belbefen.android.utils.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belbefen.android.R;

public class ScreenLockerLayout extends RelativeLayout implements View.OnTouchListener,
        LockSlider.OnUnlockListener {
    private static final String TAG = "[EASIIO]ScreenLockerLayout";
    public static final int LOCK_DELAY_SHORT = 3000;
    public static final int LOCK_DELAY_LONG = 6000;
    private static final int LOCK_DELAYED = 0;
    private static final int UNLOCK_DELAYED = 1;
    /**
     * Set through setRelock; when true, every hide schedules a new lock, and a newly created
     * layout starts locked.
     */
    private static boolean isRelock = false;
    /**
     * Static, so it records whether any instance is showing, and isLocked() reports that same
     * value from every instance.
     */
    private static boolean isLocked = false;

    private LockSlider mUnlockSlider;
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCK_DELAYED:
                    show();
                    break;
                case UNLOCK_DELAYED:
                    hide();
                    break;
            }
        }

    };

    public ScreenLockerLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ScreenLockerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScreenLockerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOnTouchListener(this);

        mUnlockSlider = new LockSlider(getContext());
        mUnlockSlider.setUnlockListener(this);
        mUnlockSlider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(mUnlockSlider);
        // not locked first time
        if (isRelock && !isLocked)
            show();

        if (attrs != null) {
            // The styled attributes are obtained and recycled without any value being read.
            getContext().obtainStyledAttributes(attrs, R.styleable.LockerStyle).recycle();
        }
    }

    public static void setRelock(boolean isLock) {
        isRelock = isLock;
    }
    
    public boolean isLocked() {
        return isLocked;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w1 = r - l;
        int h1 = b - t;

        Drawable drawable = this.getResources().getDrawable(R.drawable.bar_locker_port);
        // layout the unlocker
        int h2 = drawable.getIntrinsicHeight();
        // Top offset for the slider, centring the bar vertically. A 1000 px tall layout and a 100
        // px bar give (1000 - 100) / 2 = 450, so the slider spans 450 to 1000 and the bar is
        // dragged through the lower half.
        int scrollState = (h1 - h2) / 2;
        if (mUnlockSlider != null) {
            mUnlockSlider.layout(0, scrollState, w1, h1);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mUnlockSlider = null;
        // With pending messages and the handler dropped, a later show(int) or hide(int) acts at
        // once instead of posting.
        if (mHandler != null) {
            mHandler.removeMessages(LOCK_DELAYED);
            mHandler.removeMessages(UNLOCK_DELAYED);
            mHandler = null;
        }
    }

    public void show() {
        this.setVisibility(VISIBLE);
        Window win = ((Activity) getContext()).getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        isLocked = true;
    }

    /**
     * Delays locking by ms; the else branch covers a detached layout whose handler has been
     * cleared.
     */
    public void show(int ms) {
        if (mHandler != null) {
            mHandler.removeMessages(LOCK_DELAYED);
            mHandler.sendEmptyMessageDelayed(LOCK_DELAYED, ms);
        } else {
            show();
        }

    }

    public void hide() {
        this.setVisibility(GONE);
        Window win = ((Activity) getContext()).getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isLocked = false;
        // With relock on, each unlock re-arms the lock, so the overlay returns LOCK_DELAY_LONG ms
        // after being hidden.
        if (isRelock) {
            show(LOCK_DELAY_LONG);
        }
    }

    public void hide(int ms) {
        if (mHandler != null) {
            mHandler.removeMessages(UNLOCK_DELAYED);
            mHandler.sendEmptyMessageDelayed(UNLOCK_DELAYED, ms);
        } else {
            hide();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true; // eat all touch event
    }

    @Override
    public void onUnLocked() {
        // Called by the slider after it resets itself; hiding here may schedule the next relock.
        hide();
    }
}
