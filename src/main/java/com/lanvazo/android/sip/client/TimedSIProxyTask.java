/*
 * Runs one request against the SIP service on a separate thread, while the caller blocks for no
 * longer than a given time. execute() starts the thread while holding mLock and then waits. run()
 * gets the service handle from the SIProxy singleton. If the service is not ready, run() waits for
 * a registered callback, then calls the subclass's doServiceRequest and posts COMPLETED or FAILED
 * with notifyAll. mLock guards the state that both threads share, and mSIProxyLock pairs the
 * service wait with that callback.
 */
package com.lanvazo.android.sip.client;

import android.os.RemoteException;
import android.os.SystemClock;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.IServicePJSIP;

public abstract class TimedSIProxyTask extends Thread {
	public static final int COMPLETED = 2;
	public static final int FAILED = 3;
	public static final int PENDING = 0;
	public static final int TIMEOUT = 1;
	
	private static final long SERVICE_WAITING_TIMEOUT = 5 * 1000; //5 seconds	
	private static final String TAG = "[EASIIO]TimedSIProxyTask";

	/**
	 * Guards mState and mCompletedWithError, and is the monitor that execute waits on and run
	 * notifies.
	 */
	private volatile Object mLock = new Object();
	
	private volatile int	mState = PENDING;
	private volatile String	mName = null;
	
	private volatile boolean mCompletedWithError = false;
	
	/**
	 * When true, run still calls doServiceRequest after execute has already returned TIMEOUT.
	 */
	private volatile boolean mdoServiceRequestEvenTimeoutOccured = false;	
	
	private volatile Object mSIProxyLock = new Object();
	/**
	 * True only while run waits on mSIProxyLock, so the callback notifies only a thread that is
	 * really waiting.
	 */
	private volatile boolean mWaitingService = false;
	private class SIProxyClientClass implements SIProxyClient{
		public SIProxyClientClass(){
			super();
		}
		@Override
		public void onServiceConnectionStateChange(){
			synchronized(mSIProxyLock) {				
				if(mWaitingService){					
					int connState = 3;					
					try{
						connState = SIProxy.getInstance().getServiceConnectionState();
					} catch (Throwable ign){
					}					
					// Connection states 3 and 1 wake the waiting run. Any other value returns
					// early and leaves this client registered, so a later change can still wake
					// it.
					if(	(connState == 3) ||
						(connState == 1))
					{
						MarketLog.i(TAG, mName + ": onServiceConnectionStateChange:notifyAll");
						mSIProxyLock.notifyAll();
					} else {
						MarketLog.d(TAG, mName + ": onServiceConnectionStateChange:(re)-connecting");
						return;						
					}	
				}
			}// synchronized
			
			// Reached after a wake-up or when nobody is waiting; the client unregisters itself so
			// it gets no further callbacks.
			try{
				SIProxy.getInstance().removeClient(this);
			}catch (Throwable ign){
			}
		}		
	}//class SIProxyClientClass
	
	private volatile SIProxyClientClass mSIProxyClient = 
			new SIProxyClientClass();
	
	private volatile long mStartExecutionTime = 0;
	

	public TimedSIProxyTask(String name) {
		super (( null == name ) ? "NONAME" : name );
		mName = ( null == name ) ? "NONAME" : name;
	}
	
	public boolean wasCompletedWithError(){
		boolean rc = false;
		synchronized(mLock){
			rc = mCompletedWithError;
		}
		return rc;
	}	
	
	
	/**
	 * Returns COMPLETED or FAILED if run finished first, and TIMEOUT otherwise. A timeout of 0
	 * makes Object.wait block until run notifies.
	 */
	public int execute(long timeout,boolean doServiceRequestEvenTimeoutOccured){
		if(timeout < 0)
			throw new IllegalArgumentException
				( TAG + ":" + mName + ":execute:negative timeout.");
		synchronized(mLock){
			
			mdoServiceRequestEvenTimeoutOccured = doServiceRequestEvenTimeoutOccured;
			
			if(mState != PENDING) 
				throw new IllegalStateException
					(TAG + ":" + mName + ":execute:invalid state.");
			
			mStartExecutionTime = SystemClock.elapsedRealtime();			
			
			// start is called while holding mLock, and run begins by locking mLock, so run cannot
			// finish and notify before the wait below releases the lock.
			start();
			try {
				mLock.wait(timeout);
			}
			catch(Throwable ignored){
			}	
			
			// Still being PENDING means the wait ended before run set a result. TIMEOUT is stored
			// so that a late run can see it.
			if(mState == PENDING) {
				MarketLog.w(TAG, mName + ":execute:timeout expired" );
				mState = TIMEOUT;
			}
			return mState;
		}
	}
	
	/**
	 * Takes mLock, which is reentrant if the caller already holds it, so the state change and the
	 * wake-up of execute happen together.
	 */
	private int wakeUpAndReturnState(int newState){
		synchronized(mLock){
			mState = newState;
			mLock.notifyAll();
			return mState;
		}		
	}
	
	@Override
	public void run() {
		try{
			synchronized(mLock){
				if(mState == TIMEOUT){
					if(! mdoServiceRequestEvenTimeoutOccured){
						MarketLog.i(TAG, mName + ":run:ignore execution as expired");
						mLock.notifyAll();
						return;
					}
				}				
				else if(mState != PENDING){
					MarketLog.w(TAG, mName + ":run:ignore execution due to invalid state");
					mLock.notifyAll();
					return;
				}
			}// synchronized			
			
			SIProxy proxy = SIProxy.getInstance();
			if(null == proxy){
				MarketLog.e(TAG, mName + ":FAILED:SIProxy null" );
				wakeUpAndReturnState(FAILED);
			}
			else {
				boolean removeProxy = false;
				boolean no_acquire = false;
				int servicePID = 0;
				IServicePJSIP pjService = null;
				synchronized(mSIProxyLock) {	
					SIProxy.ServiceRequest srvReq = proxy.getService(mSIProxyClient);
					servicePID = srvReq.servicePID;
					// Value 3 fails at once and value 1 hands over the handle directly. Any other
					// value waits for the callback or SERVICE_WAITING_TIMEOUT, then asks the proxy
					// for the handle again; that handle may still be null, which ends in FAILED.
					if(srvReq.serviceState == 3){
						MarketLog.e(TAG, mName + ":FAILED: proxy is shutdown" );
						no_acquire = true;
					}else if(srvReq.serviceState != 1){
						// Set inside mSIProxyLock before the wait, so a callback cannot slip in
						// between registration and the wait.
						mWaitingService = true;						
						MarketLog.i(TAG, mName + ": Waiting service..." );
						try {
							mSIProxyLock.wait(SERVICE_WAITING_TIMEOUT);
						}catch(Throwable ignored){
							MarketLog.w(TAG, mName + ": TIMEOUT Waiting service.");
							no_acquire = true;
						}
						finally{
							mWaitingService = false;
						}
						removeProxy = true; // must remove it from active consumers
						pjService = proxy.getService();
						servicePID = proxy.getServicePID();
					}else {
						removeProxy = true;
						pjService = srvReq.serviceHandle;
					}
				}

				if(removeProxy){
					try {
						proxy.removeClient(mSIProxyClient);
					}catch(Throwable ignored){
					}
				}
				mSIProxyClient = null;				

				if((no_acquire) || (pjService == null)) {
					MarketLog.w(TAG, mName + ": SERVICE ERROR" );					
					wakeUpAndReturnState(FAILED);					
				} else {
					// If the proxy's PID differs from the one recorded when the handle was taken,
					// the task ends as FAILED without calling doServiceRequest.
					if(servicePID != proxy.getServicePID()) {
						MarketLog.e(TAG, mName + ":doServiceRequest:ignore execution: service PID changed");					
						wakeUpAndReturnState(FAILED);
					} else {
					/* Perform action if no time out occurs in state machine. */
					synchronized(mLock){
						// execute may have given up while the service was being acquired, so the
						// state is checked again just before the payload runs.
						if(mState == TIMEOUT){
							if(! mdoServiceRequestEvenTimeoutOccured){							
								MarketLog.i(TAG, mName + ":doServiceRequest:ignore execution as expired");
								mLock.notifyAll();
								return;
							}
						}				
						else if(mState != PENDING){
							MarketLog.w(TAG, mName + ":doServiceRequest:ignore execution due to invalid state");
							mLock.notifyAll();
							return;
						}
					}// synchronized					

					boolean payloadFailed = false;
					try {
						doServiceRequest(pjService);
					}catch(Throwable ign){
						MarketLog.e(TAG, mName + ":doServiceRequest:error:", ign);											
						// An exception from the payload still ends in COMPLETED; callers tell the
						// two outcomes apart through wasCompletedWithError.
						payloadFailed = true;						
					}

					// For example, a start at 1000 and a finish at 1250 logs 250 ms; this figure
					// includes any time spent waiting for the service.
					MarketLog.d(TAG, mName + ":completed in: " + 
							(SystemClock.elapsedRealtime() - mStartExecutionTime) + " ms" );
					synchronized(mLock){
						// The flag is set under the same lock before the COMPLETED notification,
						// so a woken caller reads its final value.
						mCompletedWithError = payloadFailed;
						wakeUpAndReturnState(COMPLETED);
					}
					}//if servicePID - checked					
				}//if(pjService != null)
			}//if(proxy != null)
		} catch (Throwable ign){
			// Any unexpected throwable unregisters the client and reports FAILED, so execute is
			// not left waiting until its timeout.
			MarketLog.e(TAG, mName + ":mainloop:error:" , ign);
			mWaitingService = false;
			try {
				SIProxy.getInstance().removeClient(mSIProxyClient);
			}catch(Throwable ignored){
			}			
			wakeUpAndReturnState(FAILED);
		}
	}
	
	public abstract void doServiceRequest(IServicePJSIP service) throws RemoteException;
}
