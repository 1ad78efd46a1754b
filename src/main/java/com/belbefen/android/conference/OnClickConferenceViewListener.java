/*
 * Callbacks a conference screen fires when the user starts a conference, selects contacts,
 * finishes selecting, or opens the dialpad.
 */
package com.belbefen.android.conference;

import android.os.Bundle;

public interface OnClickConferenceViewListener {
	
	public void onClickStartConference(Bundle bundle);
	public void onClickSelectContacts(Bundle bundle);
	public void onClickDoneSelectContacts(Bundle bundle);
	public void onClickDialpad();

}
