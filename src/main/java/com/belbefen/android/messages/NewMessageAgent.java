/*
 * Opens the conversation screen for a number from a held Activity, optionally passing the id of a
 * message to forward.
 */
package com.belbefen.android.messages;

import android.app.Activity;
import android.content.Intent;

import com.lanvazo.android.logging.MarketLog;

public class NewMessageAgent {
    private static final String TAG = "[Easiio]NewMessageAgent";

    private Activity mActivity;

    public NewMessageAgent(final Activity activity) {
        mActivity = activity;
    }

    /**
     * -1 is passed as the forward id when there is no message to forward.
     */
    public boolean sendMessage(String toNumber){
        return sendMessage(toNumber,-1L);
    }

    public boolean sendMessage(String toNumber,long forward_message_id) {

        MarketLog.i(TAG, "sendMessage : toNumber = " + toNumber);

        boolean result = false;

        // Returns false without starting anything when the activity is null or already finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            Intent intent = new Intent(mActivity, MessagesContentActivity.class);
            intent.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID", toNumber);
            intent.putExtra("com.belbefen.android.extra.EXTRA_FORWARD_MESSAGE_ID", forward_message_id);
            mActivity.startActivity(intent);
            result = true;
        }
        return result;
    }
}
