/*
 * Clears stored data for one user in the background. onStartCommand reads a user id and a list of
 * contact strings from the start intent. When both are usable, it starts a worker thread. The
 * worker copies those two fields when it is built. Then, for each contact in turn, it clears
 * history entries and call-summary messages through the two DAOs.
 */
package com.belbefen.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.messages.MessagesDAO;

import java.util.ArrayList;

public class ClearHistoryService extends Service {
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                break;
            }
        }
    };
    private long userId;
    private ArrayList<String> list;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Intent startIntent = intent;
            // The default of -1 means a missing extra fails the userId > 0 test, so no thread
            // starts; zero or negative ids are rejected the same way.
            userId = startIntent.getLongExtra("userId", -1);
            list = startIntent.getStringArrayListExtra("list");
            // A null list also skips the work, so the worker can iterate the list without a null
            // check.
            if (userId > 0 && list != null) {
                new Thread(new updateRunnable()).start();
            }
        } catch (Exception e) {
        }

        return super.onStartCommand(intent, flags, startId);
    }

    class updateRunnable implements Runnable {
        /**
         * Copied when the runnable is constructed, so a later start command that overwrites the
         * service fields cannot change the user or list this pass works on.
         */
        private final long userId = ClearHistoryService.this.userId;
        private final ArrayList<String> list = ClearHistoryService.this.list;

        @Override
        public void run() {
            try {
                // The catch sits outside the loop, so an exception for one contact ends the pass
                // for all remaining contacts.
                for (int i = 0; i < list.size(); i++) {
                    HistoryDAO.clearHistoryByContactForFirst(EasiioApp.getContextEasiio(), userId, list.get(i));
                    MessagesDAO.clearVoIPCallSummaryMessageByContactForFirst(EasiioApp.getContextEasiio(),
                            userId, list.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
