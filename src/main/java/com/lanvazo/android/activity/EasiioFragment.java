/*
 * Base fragment that lets a subclass ask to be replaced by another fragment and tag, with an
 * optional toast shown first. replace stores the target and its tag, then onReplace shows the
 * replace toast if there is text and calls the onReplaceFragment hook, which does nothing here, so
 * subclasses must do the actual switch. The toast text goes back to a default string resource on
 * every attach. A single Toast instance is reused by all showToast calls.
 */
package com.lanvazo.android.activity;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanvazo.android.utils.Compatibility;
import com.belbefen.android.R;

public class EasiioFragment extends Fragment{
	protected Toast mToast;
	/**
	 * Resource id of the default replace toast text, loaded by resetReplaceToast.
	 */
	private static final int DEFAULT_REPLACE_TOAST_INDEX = R.string.not_allowed_exit_fragment;
	
	private boolean mAllowedDirectlyReplace = true;
	/**
	 * Null or empty means onReplace shows no toast.
	 */
	private String mReplaceToastStr = null;
	/**
	 * Non-null only while a target has been passed to replace; isRequestedJumping depends on it.
	 */
	private Fragment mNewFragment = null;
	private String mNewFragmentTag = null;

	public boolean isAllowedDirectlyReplace() {
		return mAllowedDirectlyReplace;
	}
	public void setAllowedDirectlyReplace(boolean allowedDirectlyReplace) {
		this.mAllowedDirectlyReplace = allowedDirectlyReplace;
	}
	
	/* disable toast message for directly replace */
	protected void disableReplaceToast() { 
		mReplaceToastStr = null;
	}
	
	protected void resetReplaceToast() {
		// getString needs an attached fragment, which is why onAttach calls this.
		mReplaceToastStr = getString(DEFAULT_REPLACE_TOAST_INDEX);
	}
	
	protected void setReplaceToast(String toastString) {
		mReplaceToastStr = toastString;
	}
	
	protected boolean isRequestedJumping() {
		return (mNewFragment != null) ? true : false ;
	}
	
	public Fragment getNewFragment() {
		return mNewFragment;
	}
	
	public String getNewFragmentTag() {
		return mNewFragmentTag;
	}
	
	@Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Runs on each attach, so a custom or disabled toast set earlier is overwritten by the
            // default.
            resetReplaceToast();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key and does nothing else here.
        return true;
    }
    
    /* wrap with call back for toast messages */
    public void replace(Fragment newFragment, String newFragmentTag) {
		// Fields are set before onReplace so the hook can read them through getNewFragment and
		// getNewFragmentTag.
		mNewFragment = newFragment;
		mNewFragmentTag = newFragmentTag;
		onReplace();
	}
	
    public void replace() {
		// Clears the target, so isRequestedJumping becomes false, but the toast and hook still
		// run.
		replace(null, null);
	}
	
    private void onReplace() {
        // isEmpty covers both the null from disableReplaceToast and an empty string.
        if(!TextUtils.isEmpty(mReplaceToastStr)) {
            showToast(mReplaceToastStr, Toast.LENGTH_LONG);
        }
        onReplaceFragment(); /* subclasses commit the fragment change here */
    }
    
    protected void onReplaceFragment() {}
    
    protected void showToast(String string, int length) {
        // When detached there is no activity, and the toast is skipped silently.
        if(getActivity() != null){
			// Reusing one Toast updates the text and duration instead of stacking new toasts.
			if(null == mToast){
				mToast = Toast.makeText(getActivity(), string,length);
			}else{
				mToast.setText(string);
				mToast.setDuration(length);
			}
			if(Compatibility.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				mToast.cancel();
			}
			mToast.show();
    	}
	}
    
	protected void showToast(int id, int length) {
		String string = getString(id);
		showToast(string,length);
	}
}
