package com.lanvazo.android.sip.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.lanvazo.android.sip.service.ServicePJSIP;
import com.lanvazo.android.utils.execution.CommandProcessor;
import com.lanvazo.android.utils.execution.ExecutionWakeLock;
import com.belbefen.android.EasiioApp;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * This class is a proxy for managing the SIP service
 * manage the connections between the SIP client(s) and the SIP service
 * The manager view the service as single singleton object
 * The service will expose the SIProxyClient's objects for notifications according
 * to their interface
 * The SIProxy handles the state of the service and offers API to be used as a proxy for
 * communicating to the SIP service
 *
 * The synchronization between the SIP service and the manager is achieved over sLock static lock
 * which will be used as mutex in all methods
 */

public final class SIProxy {

	/*
	 * Define the state of the service
	 */
	public final static int CONNECTING = 0;
	public final static int CONNECTED = 1;
	public final static int RECONNECTING = 2;
	public final static int SHUTDOWN = 3;

	private static final String LTAG_PREFIX = "SIProxy(";

	//lock for synchronization
	private final static Object sLock = new Object();
	private static int m_PID = 0;

	private static SIProxy sInstance = null;  //the instance
	private static CommandProcessor mCommandProcessor = null;
	private static SIPProxyWakeLock mWakeLock = null;
	private static String TAG = "SIProxy(";

	//a list of all registered clients.
	//A list of weak references for active clients
	private Vector<WeakReference<SIProxyClient>> mClients = new Vector<WeakReference<SIProxyClient>>();

	private volatile int mServiceConnectionState = CONNECTING;

	private boolean KILL_TEST_CASE_INPROGRESS = false;
	private IServicePJSIP mService = null;			/* locked field */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			MarketLog.d(TAG,"onServiceConnected");

			/*
			 * This is called when the connection with the service has been
			 * established, giving us the service we can interact with. We
			 * are communicating with our service through an IDL interface,
			 * so get a client-side representation of that from the raw service
			 * object.
			 */
			synchronized (sLock) {
			    /*
			     * this might occure in case the service connection was considered
			     * to be terminated
			     */
			    if ( mServiceConnectionState == SHUTDOWN ) {
		    		forceUnbind();
			    	return;
			    }
			    mBound = true;
			}

			IServicePJSIP srvc = IServicePJSIP.Stub.asInterface(service);
			if ( srvc == null )
			{
				//verify service was obtained == it is possible that more an error will occur
				MarketLog.e( TAG , "onServiceConnected : service interface is null:");

		    	forceUnbind();

				MarketLog.w(TAG, "Attempt to bind SIP service postponed.");
				mInternalHandler.removeMessages(INT_CMD_RECONNECT);
		        mInternalHandler.sendMessageDelayed(mInternalHandler.obtainMessage(INT_CMD_RECONNECT), RE_CONECTION_TIMEOUT_IN_MS);
			}
			else
			{
				//verify that the service is responsive
				try {
					// The PID call only probes responsiveness. A failure is logged and the
					// connection is still accepted.
					int pid = srvc.getSipServicePID();
					mLatestServicePID = pid;

					MarketLog.e( TAG , "onServiceConnected : PID " + pid);
				} catch (Throwable t) {
					MarketLog.e( TAG , "onServiceConnected : error obtaining service PID");
				}

				/*
				 * successfuly obtained valid service handle
				 */
				synchronized (sLock) {
					if ( mServiceConnectionState == SHUTDOWN ) {
						forceUnbind();
						return;
					}
					mService = srvc;
					mServiceConnectionState = CONNECTED;
					mBound = true;
				}

				notifyOnServiceConnectionStateChange();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// A disconnect after destroy() must not schedule a rebind.
			synchronized (sLock) {
				if ( mServiceConnectionState == SHUTDOWN )
				{
					return;
				}
			}

			MarketLog.w(TAG, "onServiceDisconnected");

			forceUnbind();

			boolean notify = false;
			synchronized (sLock) {
				mService = null;
				mBound = false;
				// Only CONNECTED -> RECONNECTING notifies clients. A disconnect while CONNECTING
				// is silent, but a rebind is still scheduled.
				if ( mServiceConnectionState == CONNECTED )
				{
					notify = true;
					mServiceConnectionState = RECONNECTING;
				}
			}

			if (notify) {
				notifyOnServiceConnectionStateChange();
			}

			MarketLog.w(TAG, "Attempt to bind SIP service postponed.");
			// Removing before sending keeps at most one reconnect pending.
			mInternalHandler.removeMessages(INT_CMD_RECONNECT);
	        mInternalHandler.sendMessageDelayed(mInternalHandler.obtainMessage(INT_CMD_RECONNECT), RE_CONECTION_TIMEOUT_IN_MS);
		}
	};

	private volatile int mLatestServicePID = 0;

	//static data member for using by connection callback
	private boolean mBound = false;
	private int mLastReconnectionsAttempts = 0;
	private int mTotalReconnectionsAttempts = 0;//used for debugging
	private static final int MAX_RE_CONECTIONS_ATTEMPTS = 15;  //attempts to bind the service in case at least one binded
	//the minimal number of retries in case we need to kill the service PID
	private static final int RE_CONECTIONS_ATTEMPTS_WHEN_TRY_TO_KILL_SERVICE = 7;
	private static final long RE_CONECTION_TIMEOUT_IN_MS = 1000;//wait for a timeout before the next bindService

	/*
	 * Timeout for executing one command
	 */
	private static final long MAX_TIME_FOR_COMMAND_EXECUTION = 1000;
	/*
	 * Timeout for executing a message - It might includes number of attempts to
	 * execute the command
	 */
	private static final long MAX_TIME_FOR_COMMAND_TOTAL_EXECUTION = 2000;

	private static final int INT_CMD_RECONNECT = 0;

	// handles the delayed rebind attempts
	private Handler mInternalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ( msg != null ) {
				switch ( msg.what ) {
					case INT_CMD_RECONNECT:
						onReconnectAttempt();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * get a text name for the service state
	 */
	public final String getServiceConnectionStateAsString() {

		return (mServiceConnectionState == CONNECTED) ? "CONNECTED"
				: (mServiceConnectionState == RECONNECTING) ? "RECONNECTING"
						: (mServiceConnectionState == CONNECTING) ? "CONNECTING"
								: "SHUTDOWN";

	}

	/**
	 * This is a query method. The query would be executed from the calling thread
	 * An exception might occur in case the remote interface was already disposed
	 * 
	 * @return The handle for the service if connected
	 *         null will be returned in case there is no connection to the service
	 * 
	 */
	public final IServicePJSIP getService() {
		synchronized (sLock) {
			// null is returned unless the state is CONNECTED and a connection callback has bound
			// the service.
			if (mServiceConnectionState != CONNECTED || !mBound )
				return null;

			return mService;
		}
	}

	public static class ServiceRequest {
		/**
		 * The service handle. Only if the service is in CONNECTED state
		 * then the handle would be valid
		 */
		public IServicePJSIP serviceHandle = null;
		/**
		 * If the service state is not SHUTDOWN then true would be returned if
		 * the client was added/registered to the service
		 */
		public boolean clientAdded = false;
		/**
		 * The state of the connection to the service. It can be CONNECTING,
		 * CONNECTED, RECONNECTING or SHUTDOWN
		 */
		public int serviceState;

		public int servicePID = 0;

	}

	/**
	 * retrieve the service. This is a query method so the executing thread
	 * would be any thread.
	 * the caller must not call to a public API of the client during the call to
	 * the proxy as it might lead to dead locks or undefined behaviour
	 * 
	 * @return Service. It will define the state of the service connection,
	 *         whether a service handle was obtained and if the client was added
	 *         to the connections
	 * 
	 */
	public final ServiceRequest getService(SIProxyClient client)
	{
		// The state snapshot and the registration share one lock. A client that sees a
		// non-CONNECTED state is already registered for the next change.
		synchronized (sLock) {
			ServiceRequest r = new ServiceRequest();

			r.serviceState = mServiceConnectionState;
			r.servicePID = mLatestServicePID;

			// Unlike getService(), this does not check mBound.
			if ( mServiceConnectionState == CONNECTED )
				r.serviceHandle = mService;

			if ( (mServiceConnectionState != SHUTDOWN) && (null != client) ) {
				r.clientAdded = addClient(client);
			}

			return r;
		}
	}

	/**
	 * get the current service connection state: CONNECTING, CONNECTED,
	 * RECONNECTING or SHUTDOWN
	 * 
	 * @return The state of the service, for the definition of the state see the
	 *         defined constants
	 */
	public final int getServiceConnectionState() {
		return mServiceConnectionState;
	}

	/**
	 * Add/register a client to the manager. Once a client added it would
	 * receive notifications from the service
	 * The method would run under sLock so it is important not to call to a public
	 * service's API from it as there is a potential to reach to a dead lock
	 * 
	 * @param client
	 *            The client that needs to receive events from the service
	 * @return true if the client was added, otherwise false. The client will not
	 *         be added once the object destroy was called
	 */
	public final boolean addClient(SIProxyClient client) {
		// verify that a valid argument was passed
		if (client == null) {
		    // A null client throws here, while removeClient silently ignores null.
		    throw new IllegalArgumentException(TAG + "addClient:null");
		}

		boolean res = false;
		synchronized (sLock) {
			if ( mServiceConnectionState != SHUTDOWN ) {
				/*
				 * verify others do not reference the same client under another WeakReference
				 */
				Vector<SIProxyClient> activeClients = cleanupAndGetActiveClients();
				if (!activeClients.contains(client))
				{
				    mClients.add(new WeakReference<SIProxyClient>(client));
				}

				// true is also returned when the client was already registered.
				res = true;
			}
		}
		return res;
	}

	/**
	 * Remove a client from the proxy. The list is rebuilt under the internal lock
	 * 
	 * @param client
	 */
	public final void removeClient(SIProxyClient client) {

		if (client != null) {
			synchronized (sLock) {
				/*
				 * rebuild the list without the client
				 */
				Vector<WeakReference<SIProxyClient>> newList = new Vector<WeakReference<SIProxyClient>>();

				for (WeakReference<SIProxyClient> ref : mClients) {
					SIProxyClient c = ref.get();

					if (c != null && c != client) {
						newList.add(new WeakReference<SIProxyClient>(c));
					}
				}

				mClients = newList;
			}
		}
	}

	/**
	 * get an instance of the proxy.
	 * if the instance was not allocated then it would be created
	 */
	public final static SIProxy getInstance() {
		synchronized (sLock) {

			if (sInstance == null) {
				sInstance = new SIProxy();
			}

			return sInstance;
		}
	}

	/**
	 * Desciption:
	 *   Ensure the binding is started of SIP service
	 */
	public final static void ensureBindingStarted(int processType) {
		synchronized (sLock) {
			if (sInstance != null) {
				// If the existing instance was created under another PID, it is destroyed without
				// stopping the command processor and a new one is created.
				if (m_PID != Process.myPid()) {
					MarketLog.e(  TAG , "ensureBindingStarted: Instance exists : PID " + m_PID + "->" + Process.myPid() );
					sInstance.destroy(false);
					sInstance = null;
				}
			}
			m_PID = Process.myPid();
			getInstance();
		}
	}

	private SIProxy() {

		// TAG is static, so every new instance overwrites it with the current PID.
		TAG = LTAG_PREFIX + Process.myPid() + ")";

		// The wake lock and command processor are static and outlive a destroy(false). A new
		// instance reuses them, and a wake lock left held is released first.
		if ( mWakeLock == null )
		{
			mWakeLock = new SIPProxyWakeLock((PowerManager)(EasiioApp.getContextEasiio().getSystemService(Context.POWER_SERVICE)));
		}
		else
		{
			mWakeLock.releaseAll();
		}

		if ( mCommandProcessor == null )
		{
			mCommandProcessor = new CommandProcessor(TAG, Process.THREAD_PRIORITY_URGENT_DISPLAY, mWakeLock);
		}

		// The constructor starts the first bind at once, on the calling thread.
		onReconnectAttempt();

	}

	/**
	 * Callers hold sLock. It returns strong references so clients cannot be collected while being
	 * notified, and it drops collected entries from mClients.
	 */
	private Vector<SIProxyClient> cleanupAndGetActiveClients() {

		Vector<WeakReference<SIProxyClient>> newList = new Vector<WeakReference<SIProxyClient>>();
		Vector<SIProxyClient> activeClients = new Vector<SIProxyClient>();

		for (WeakReference<SIProxyClient> ref : mClients)
		{
			SIProxyClient c = ref.get();

			if (c != null)
			{
			    activeClients.add(c);
		        newList.add(new WeakReference<SIProxyClient>(c));
			}
		}

		mClients = newList;

		return activeClients;
	}


	private void onReconnectAttempt() {

		synchronized (sLock) {
			// No bind while shut down, connected, or after a connection callback set mBound.
			if ( mServiceConnectionState == SHUTDOWN || mServiceConnectionState == CONNECTED || mBound) {
				return;
			}

		}

		MarketLog.i(TAG, "onRebindAttempt: "
								+ mLastReconnectionsAttempts + '/' + MAX_RE_CONECTIONS_ATTEMPTS
										+ ", total:" + mTotalReconnectionsAttempts);

		Intent intent = null;
		// shutdown stays true only when there is no application context. destroy(true) then also
		// stops the command processor.
		boolean shutdown = true;
		int mode = Context.BIND_AUTO_CREATE;
		Context ctx = EasiioApp.getContextEasiio(); //gain the attached context to service
		if ( ctx != null ) {
		    shutdown = false;
			try {
			    synchronized (sLock) {
			        mLastReconnectionsAttempts++;
			        mTotalReconnectionsAttempts++;
			    }

				intent = new Intent(ctx,ServicePJSIP.class);
				// A true result only means the bind request was accepted; onServiceConnected
				// arrives later. The failure counter is reset as soon as the request is accepted.
				if (ctx.bindService(intent, mConnection,
						mode)) {
					MarketLog.i( TAG, "ServicePJSIP was bound successfuly");
				    synchronized (sLock) {
				        mLastReconnectionsAttempts = 0;
				    }
				}
				else {

                    MarketLog.e( TAG, "Failed to bind to SIP service" );

                    synchronized (sLock) {
                        if (RE_CONECTIONS_ATTEMPTS_WHEN_TRY_TO_KILL_SERVICE == mLastReconnectionsAttempts) {
                            EasiioApp.tryToKillSIPService();
                        }

                        // The counter was incremented before this check, so retries stop on the
                        // 16th consecutive failure. No further attempt is scheduled and the state
                        // is left unchanged.
                        if ( mLastReconnectionsAttempts > MAX_RE_CONECTIONS_ATTEMPTS )  {
                            MarketLog.e(TAG, "Attemts to bind SIP service exceeded. Terminating...");
                        }
                        else
                        {
                            MarketLog.w(TAG, "Attempt to bind SIP service postponed.");
                            mInternalHandler.removeMessages(INT_CMD_RECONNECT);
                            mInternalHandler.sendMessageDelayed(mInternalHandler.obtainMessage(INT_CMD_RECONNECT), RE_CONECTION_TIMEOUT_IN_MS);
                        }
                    }
				}
			}
			catch (Throwable t) {
				MarketLog.e( TAG, "onReconnectAttempt:error:" + t.toString() );
			}
		}

		if ( shutdown ) {
			destroy(true);
		}
	}

	/**
	 * Notify all the client on the current state. The operation is executed
	 * asynchronously under command thread
	 */
	private void notifyOnServiceConnectionStateChange() {
		boolean execute = false;

		/*
		 * Fast mechanism to identify that there are no clients that actually need
		 * to receive notification
		 */
		synchronized (sLock) {
			// After shutdown, destroy() sends the final notification itself.
			if ( mServiceConnectionState == SHUTDOWN ) {
			    return;
			}

			// Nothing is queued when no live client is registered.
			if (!cleanupAndGetActiveClients().isEmpty() ) {
				execute = true;
			}
		}

		// do the notification under the execution thread
		if ( execute ) {
			try {
				mCommandProcessor.execute(new CommandProcessor.Command("onServiceConnectionStateChange",
						MAX_TIME_FOR_COMMAND_EXECUTION,MAX_TIME_FOR_COMMAND_TOTAL_EXECUTION){

					@Override
					public void run()
					{
			            Vector<SIProxyClient> clients;
			            synchronized (sLock) {
			                clients = cleanupAndGetActiveClients();
			            }

			            if (!clients.isEmpty())
			            {
			                for (SIProxyClient client : clients)
			                {
			                    try {
			                        // A throwing client is ignored so the remaining clients are
			                        // still notified.
			                        client.onServiceConnectionStateChange();
			                    } catch (Throwable t) {}

			                }
			            }
					}
				});
			} catch (Throwable t) {
			    return;
			}
		}
	}

	/**
	 * The first call switches to SHUTDOWN; later calls return at once. From then on addClient
	 * refuses clients. With true, the command processor is stopped after the last notification.
	 */
	public void destroy(final boolean withCommandProcessor)
	{
		boolean isShutdown = true;

		synchronized (sLock)
		{
			MarketLog.e(TAG, "destroy()");

			if ( mServiceConnectionState == SHUTDOWN )
			{
				return;
			}

			mServiceConnectionState = SHUTDOWN;
			isShutdown = false;

			try {
				mBound = false;

				EasiioApp.getContextEasiio().unbindService(mConnection);
			} catch (Throwable t) {
			}

			mLastReconnectionsAttempts = 0; //reset the internal attempts to rebind
		}

		if ( !isShutdown ) {
		if (withCommandProcessor || !cleanupAndGetActiveClients().isEmpty()){
				mCommandProcessor.execute(new CommandProcessor.Command("SHUTDOWN") {
					@Override
					public void run() {
						Vector<SIProxyClient> clients = cleanupAndGetActiveClients();

						if ( !clients.isEmpty() ) {
							for (SIProxyClient client : clients ) {
								try {
									client.onServiceConnectionStateChange();
								} catch ( Throwable t ) { }
							}
						}

						// The processor is destroyed from inside its own last command, so the
						// SHUTDOWN notification runs first.
						if ( withCommandProcessor ) {

				            //kill the command processor thread
				            mCommandProcessor.destroy( true );
				            mCommandProcessor = null;
						}

					}
				});
		    }
		}

		// Without a connection object this instance cannot bind again.
		mService = null;
		mConnection = null;
	}

	/**
	 * Description:
	 *   Retrieach the latest service PID
	 * Return:
	 *   Latest service PID
	 */
	public int getServicePID() {
		return mLatestServicePID;
	}

	/**
	 * Descrition:
	 * 	unbind the service it might be useful in case the connection
	 *  was not terminated
	 */
	private void forceUnbind() {
		try {
			if ( mBound ) {
				mBound = false;
				EasiioApp.getContextEasiio().unbindService(mConnection);

			}
		} catch (Throwable t) {
		}
		finally {
			mService = null;
		}
	}

	/**
	 * Description:
	 *   Retrieve the total number of reconnect attempts
	 *   for debug use only
	 * Return:
	 * 	 Total reconnections attempts before the current time
	 */
	public int getTotalNumberOfReconnects() {
		return mTotalReconnectionsAttempts;
	}

	/**
	 * Maintain a PARTIAL_WAKE_LOCK wake lock to maintain communication with
	 * the server
	 *
	 */
	private class SIPProxyWakeLock implements ExecutionWakeLock
	{
		private static final int MAX_ACQUIRES_WHEN_WARN = 5;

		private static final String LOG_TAG = "[EASIIO]SIProxyWakeLock";

		private long mCounter;
		private Object	_lock = new Object();

		private PowerManager.WakeLock mPartialWakeLock;
		private PowerManager mPowerManager;


		public SIPProxyWakeLock(PowerManager powerManager)
		{
			mPowerManager = powerManager;
		}

		@Override
		public void acquire(String token) {
			synchronized( _lock )
			{

				try
				{
					if ( mPartialWakeLock == null )
					{
						mPartialWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Examplecorp VoIP Proxy");

						// A single release() drops the lock regardless of how many acquire() calls
						// preceded it.
						mPartialWakeLock.setReferenceCounted(false);
					}
				}
				catch ( Throwable t )
				{
					MarketLog.w(LOG_TAG, " acquire:newWakeLock:exception:" + t.toString());
					return;
				}

				try
				{
					if ( !mPartialWakeLock.isHeld() )
						mPartialWakeLock.acquire();
				}
				catch (Throwable t)
				{
					MarketLog.w(LOG_TAG, " acquire:acquire:exception:" + t.toString());
					return;
				}

				mCounter++;
				// Warns from 5 outstanding acquires on.
				if ( mCounter >= MAX_ACQUIRES_WHEN_WARN )
				{
				    MarketLog.w(LOG_TAG,  " acquire:limit:" + mCounter);
				}
			}
		}

		@Override
		public void release(String token) {
			synchronized( _lock )
			{
				mCounter--;

				// Extra releases are clamped to zero so a later acquire starts from a valid count.
				if ( mCounter < 0 )
				{
				    MarketLog.w(LOG_TAG,  " relase:negative counter:");
				    mCounter = 0;
				}

				try
				{
					if ( mCounter == 0 && mPartialWakeLock != null && mPartialWakeLock.isHeld() )
					{
						mPartialWakeLock.release();
					}
				}
				catch (Throwable t)
				{
					MarketLog.w(LOG_TAG, " release:release:exception:" + t.toString());
				}
			}
		}

		@Override
		public void releaseAll() {

			synchronized( _lock )
			{
				if ( mCounter > 0 )
				{
					MarketLog.d(LOG_TAG,  " releaseAll:counter is " + mCounter);
				}


				mCounter = 0;

				try
				{
					if ( mPartialWakeLock != null && mPartialWakeLock.isHeld() )
					{
						mPartialWakeLock.release();
					}
				}
				catch (Throwable t)
				{
					MarketLog.w(LOG_TAG, " releaseAll:release:exception:" + t.toString());
				}
			}
		}

		@Override
		public boolean isHeld() {

			synchronized( _lock )
			{
				try
				{
					if ( mPartialWakeLock == null )
					{
						return false;
					}

					return mPartialWakeLock.isHeld();
				}
				catch (Throwable t)
				{
				}

			}

			return false;
		}

	}
}
