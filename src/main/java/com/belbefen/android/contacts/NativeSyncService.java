/*
 * Runs background syncs for a user one at a time, and keeps a repeating alarm that broadcasts to
 * SyncUserPhoneStatusBroadcast. Bound clients get LocalSyncBinder. Each of its sync methods works
 * under the shared mLock: it cancels the current LocalSyncControl, creates a fresh one with the
 * next id and starts an AsyncTask with it. Except for the messages task, each task hands the
 * control to HistorySync, WhatsUpSync, FriendsSync or GroupChatsSync. The control carries the user
 * id and context and tells the worker whether to run another round or stop. onDestroy clears
 * mActive so later binder calls do nothing, and each start registers the alarm again.
 */
package com.belbefen.android.contacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.account.SyncUserPhoneStatusBroadcast;
import com.belbefen.android.contacts.friends.FriendsSync;
import com.belbefen.android.groupchat.GroupChatsSync;
import com.belbefen.android.history.HistorySync;
import com.belbefen.android.whatsup.WhatsUpSync;

public class NativeSyncService extends Service {
    
    private static final String TAG = "[EASIIO]NativeContactsSyncService";
    private final LocalSyncBinder mBinder = new LocalSyncBinder();
    /**
     * The one lock guarding mActive and mLocalSync. It is also passed into every LocalSyncControl,
     * so binder calls, onDestroy and the control's own checks never interleave.
     */
    private final Object mLock = new Object();
    //true: can do sync Tasks
    private boolean mActive = true;
    //The sync Tasks now is active.
    private LocalSyncControl mLocalSync;
    
    //1 minute
    private static final long SYNC_CONTACT_STATUS = 1 * 60 * 1000;
    
    private static final String COMMAND_TAG = "easiio_sync_command";
    private static final int CALL_LOG_SYNC_COMMAND = 23;
    
    /**
     * Static, so ids keep counting across service instances. getNextSyncId hands out 1 up to
     * MAX_SYNC_ID - 1 and then wraps back to 1.
     */
    private static int mNextSyncId = 1;
    private static int MAX_SYNC_ID = 0x7FFF;
    
    /**
     * Per-request handle shared between the binder call that created it and the background task
     * running it. All reads and writes of its flags and times happen under the lock passed in,
     * which the service sets to its own mLock. takeRequest moves mNewRequestTime forward, and
     * continueOrStop compares it with mRequestTime to decide whether to run another round.
     */
    public static final class LocalSyncControl {
        private volatile long mUserId;
        private volatile boolean mActive = true;
        private volatile boolean mCancel = false;
        
        private volatile long mRequestTime;
        private volatile long mNewRequestTime;
        private volatile int mId;
        private volatile Object mLock;
        private volatile Context mContext;
        
        public LocalSyncControl(Object lock, long userId, Context context, int id) {
            mLock = lock;
            mUserId = userId;
            mContext = context;
            mId = id;
            // Both times start equal, so the first continueOrStop returns false (and cancels)
            // unless takeRequest has recorded a later time since construction.
            mRequestTime = SystemClock.elapsedRealtime();
            mNewRequestTime = mRequestTime;
        }
        
        public long getUserId() {
            return mUserId;
        }
        
        /**
         * mCancel is never cleared once set, so takeRequest and continueOrStop return false from
         * then on. A control that has been replaced by a newer sync or dropped in onDestroy ends
         * up in this state.
         */
        public void cancel() {
            synchronized(mLock) {
                mCancel = true;
            }
        }
        
        /**
         * Records that more work was asked for while this sync runs, and returns false on a
         * cancelled control so the caller knows the request was not taken. Times are
         * elapsedRealtime milliseconds, so a call in the same millisecond as the last recorded
         * time leaves the two times equal and does not count as newer.
         */
        public boolean takeRequest() {
            synchronized(mLock) {
                if (mActive && !mCancel) {
                    mNewRequestTime = SystemClock.elapsedRealtime();
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        /**
         * Called between rounds. If a request was taken after the current round's time, it adopts
         * that time and returns true for one more round; otherwise it marks the control cancelled
         * and returns false. Example: created at t=1000, takeRequest at t=1500, then
         * continueOrStop sets mRequestTime to 1500 and returns true; a second call with no new
         * request sets mCancel and returns false.
         */
        public boolean continueOrStop() {
            synchronized(mLock) {
                if (!mActive || mCancel) {
                    return false;
                }
                 
                if (mNewRequestTime > mRequestTime) {
                    mRequestTime = mNewRequestTime;
                    return true;
                } else {
                    mCancel = true;
                    return false;
                }
            }
        }
        
        public boolean isActive() {
            synchronized(mLock) {
                return mActive;
            }
        }
        
        /**
         * True both after cancel() and after continueOrStop found no newer request.
         */
        public boolean isTerminated() {
            synchronized(mLock) {
                return mCancel;
            }
        }
        
        public Context getContext() {
            return mContext;
        }
        
        @Override
        public String toString() {
            // Fallback text if building the string throws. Normal output looks like (id:3;
            // userId:42; cancel:false).
            String str = "sync(null)";
            try {
                StringBuffer sb = new StringBuffer("(id:");
                sb.append(mId);
                sb.append("; userId:");
                sb.append(mUserId);
                sb.append("; cancel:");
                sb.append(mCancel);
                sb.append(")");
                str = sb.toString();
            } catch (Throwable e) {
                
            }
            return str;
        }
    }
        
    /**
     * Returned by onBind. Only the latest control is kept in mLocalSync, so starting any kind of
     * sync cancels whichever kind was running before, and the next id is taken inside the lock.
     */
    public class LocalSyncBinder extends Binder {
        
        public NativeSyncService getService() {
            return NativeSyncService.this;
        }
        
        public void syncMessages(long userId) {
            synchronized(mLock) {
                // Once onDestroy has cleared mActive, requests are dropped without starting a
                // task.
                if (!mActive) {
                    return;
                }
                
                // Cancel first, so the running task, which still holds the old control, sees it as
                // terminated at its next check. The new control gets a fresh id that tells the two
                // apart in the logs.
                if (mLocalSync != null) {
                    mLocalSync.cancel();
                }
                mLocalSync = new LocalSyncControl(mLock, userId, NativeSyncService.this, getNextSyncId());
                MessagesSyncTask mMessagesSyncTask = new MessagesSyncTask();
                mMessagesSyncTask.execute(mLocalSync);
            }
        }
        
        public void syncHistory(long userId) {
            synchronized(mLock) {
                if (!mActive) {
                    return;
                }
                
                if (mLocalSync != null) {
                    mLocalSync.cancel();
                }
                mLocalSync = new LocalSyncControl(mLock, userId, NativeSyncService.this, getNextSyncId());
                HistorySyncTask mHistorySyncTask = new HistorySyncTask();
                mHistorySyncTask.execute(mLocalSync);
            }
        }
        
        public void syncWhatsUp(long userId) {
            synchronized(mLock) {
                if (!mActive) {
                    return;
                }
                
                if (mLocalSync != null) {
                    mLocalSync.cancel();
                }
                mLocalSync = new LocalSyncControl(mLock, userId, NativeSyncService.this, getNextSyncId());
                WhatsUpSyncTask mWhatsUpSyncTask = new WhatsUpSyncTask();
                mWhatsUpSyncTask.execute(mLocalSync);
            }
        }
        
        public void syncFriends(long userId) {
            synchronized(mLock) {
                if (!mActive) {
                    return ;
                }
                
                if (mLocalSync != null) {
                    mLocalSync.cancel();
                }
                mLocalSync = new LocalSyncControl(mLock, userId, NativeSyncService.this, getNextSyncId());
                FriendsSyncTask mFriendsSyncTask = new FriendsSyncTask();
                mFriendsSyncTask.execute(mLocalSync);
            }
        }
        
        public void syncGroupsChat(long userId) {
            synchronized(mLock) {
                if (!mActive) {
                    return;
                }
                
                if (mLocalSync != null) {
                    mLocalSync.cancel();
                }
                mLocalSync = new LocalSyncControl(mLock, userId, NativeSyncService.this, getNextSyncId());
                GroupChatsSyncTask mGroupChatsSyncTask = new GroupChatsSyncTask();
                mGroupChatsSyncTask.execute(mLocalSync);
            }
        }
    }
    
    /**
     * Returns the current id and then advances the counter. When the counter reaches MAX_SYNC_ID
     * it resets to 1, so the id after 0x7FFE is 1 and 0 is never returned.
     */
    private static int getNextSyncId() {
        int id = mNextSyncId;
        mNextSyncId ++;
        if (mNextSyncId >= MAX_SYNC_ID) {
            mNextSyncId = 1;
        }
        return id;
    }
    
    /**
     * Starts the service with an explicit intent; the start path then registers the status alarm
     * in onStart.
     */
    public static final void startNativeContactsSync(Context context) {
        Intent intent = new Intent(context, NativeSyncService.class);

        context.startService(intent);
    }
    
    private class MessagesSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {
        
        @Override
        protected Void doInBackground(LocalSyncControl... params) {
            // Only the first control is read; each binder method passes exactly one.
            LocalSyncControl mc = params[0];
            // elapsedRealtime counts from boot, so the logged duration is not affected by
            // wall-clock changes.
            long startTime = SystemClock.elapsedRealtime();
            try {
                MarketLog.d(TAG, "Messages sync started " + mc.toString());
            } catch (Exception e) {
                
            }
            
            try {
                long endTime = SystemClock.elapsedRealtime();
                long usedTime = endTime - startTime;
                MarketLog.d(TAG, "Messages sync finished [time=" + usedTime + "] " + mc.toString());
            } catch (Exception e) {

            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    private class HistorySyncTask extends AsyncTask<LocalSyncControl, Void, Void> {
        
        @Override
        protected Void doInBackground(LocalSyncControl... params) {
            LocalSyncControl mc = params[0];
            long startTime = SystemClock.elapsedRealtime();
            try {
                MarketLog.d(TAG, "History sync started " + mc.toString());
            } catch (Exception e) {
                
            }
            
            try {
                // The control is what HistorySync receives to read the user id and context and to
                // check whether to keep going. A true result is logged as an update.
                if (HistorySync.sync(mc)) {
                    MarketLog.i(TAG, "History updated.");
                }
            } catch (Throwable t) {
                // Catching Throwable means an exception or error in the sync is logged with the
                // control's id instead of being thrown out of doInBackground, and the finish line
                // below is still written.
                MarketLog.e(TAG, "Exception in HistorySyncTask sync " + mc.toString());
                MarketLog.e(TAG, "Exception in HistorySyncTask:", t);
            }
            
            try {
                long endTime = SystemClock.elapsedRealtime();
                long usedTime = endTime - startTime;
                MarketLog.d(TAG, "History sync finished [time=" + usedTime + "] " + mc.toString());
            } catch (Exception e) {

            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    private class WhatsUpSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {
        
        @Override
        protected Void doInBackground(LocalSyncControl... params) {
            LocalSyncControl mc = params[0];
            long startTime = SystemClock.elapsedRealtime();
            try {
                MarketLog.d(TAG, "WhatsUp sync started " + mc.toString());
            } catch (Exception e) {
                
            }
            
            try {
                if (WhatsUpSync.sync(mc)) {
                    MarketLog.i(TAG, "WhatsUp updated.");
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "Exception in WhatsUp sync " + mc.toString());
                MarketLog.e(TAG, "Exception in WhatsUp:", t);
            }
            
            try {
                long endTime = SystemClock.elapsedRealtime();
                long usedTime = endTime - startTime;
                MarketLog.d(TAG, "WhatsUp sync finished [time=" + usedTime + "] " + mc.toString());
            } catch (Exception e) {

            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    private class FriendsSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {
        
        @Override
        protected Void doInBackground(LocalSyncControl... params) {
            LocalSyncControl mc = params[0];
            long startTime = SystemClock.elapsedRealtime();
            try {
                MarketLog.d(TAG, "Friends sync started " + mc.toString());
            } catch (Exception e) {
                
            }
            
            try {
                if (FriendsSync.sync(mc)) {
                    MarketLog.i(TAG, "Friends updated.");
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "Exception in Friends sync " + mc.toString());
                MarketLog.e(TAG, "Exception in Friends:", t);
            }
            
            try {
                long endTime = SystemClock.elapsedRealtime();
                long usedTime = endTime - startTime;
                MarketLog.d(TAG, "Friends sync finished [time=" + usedTime + "] " + mc.toString());
            } catch (Exception e) {

            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    /**
     * Follows the same start-log, sync, catch-all, finish-log sequence as the other tasks, with
     * GroupChatsSync as the worker.
     */
    private class GroupChatsSyncTask extends AsyncTask<LocalSyncControl, Void, Void> {
        
        @Override
        protected Void doInBackground(LocalSyncControl... params) {
            LocalSyncControl mc = params[0];
            long startTime = SystemClock.elapsedRealtime();
            try {
                MarketLog.d(TAG, "Group chats sync started " + mc.toString());
            } catch (Exception e) {
                
            }
            
            try {
                if (GroupChatsSync.sync(mc)) {
                    MarketLog.i(TAG, "Group chats updated.");
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "Exception in GroupChatsSyncTask sync " + mc.toString());
                MarketLog.e(TAG, "Exception in GroupChatsSyncTask:", t);
            }
            
            try {
                long endTime = SystemClock.elapsedRealtime();
                long usedTime = endTime - startTime;
                MarketLog.d(TAG, "Group chats sync finished [time=" + usedTime + "] " + mc.toString());
            } catch (Exception e) {

            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, and all its calls act on this service instance.
        return mBinder;
    }
    
    @Override
    public void onDestroy() {      
        // Clearing mActive under the lock stops new syncs from starting. The current control is
        // cancelled before being dropped, so its task still sees termination through the reference
        // it holds.
        synchronized(mLock) {
            mActive = false;
            if (mLocalSync != null) {
                mLocalSync.cancel();
                mLocalSync = null;
            }
        }
        
        //Start the service again so it keeps running.
        Intent intent = new Intent();
        intent.setClass(this, NativeSyncService.class);
        this.startService(intent);
        super.onDestroy();
    }

    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        //Register Sync contact status alarm.
        AlarmManager am;
        PendingIntent pi;
        am=(AlarmManager)getSystemService(ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
        // created, so the alarm below is tied to a fresh intent on each start.
        pi=PendingIntent.getBroadcast(this,0,
                new Intent(this,SyncUserPhoneStatusBroadcast.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        
        long timeNow = System.currentTimeMillis();
        
        // Wall-clock alarm that may wake the device. It is first due now and then about every
        // SYNC_CONTACT_STATUS milliseconds; because it is inexact, the system may shift it to
        // batch it with other alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,//time type
                timeNow, 
                SYNC_CONTACT_STATUS, 
                pi);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {             
        // The base implementation calls onStart, which registers the alarm, and supplies the
        // restart mode returned here.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);   
    }
}
