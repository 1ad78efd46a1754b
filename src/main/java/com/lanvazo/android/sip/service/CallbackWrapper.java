/*
 * Fans each service event out to every registered remote IServicePJSIPCallback, keyed by an
 * integer hash. Each event method returns at once when nothing is registered. Otherwise it builds
 * a task holding the event's arguments and runs it through executeNotification with a 1000 ms
 * limit, logging when the run times out. The task copies the keys under the lock and looks up each
 * callback under the lock. It then calls the callback outside the lock. A client found dead is
 * removed; other remote failures are only logged.
 */
package com.lanvazo.android.sip.service;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.utils.execution.TimedProxyTask;
import com.lanvazo.android.utils.media.AudioState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CallbackWrapper implements IServicePJSIPCallback {
	private static final String TAG = "[EASIIO]CallbackWrapper";
	
	/**
	 * Shared by the public add and remove methods and the inner tasks; every read or write of it
	 * takes this wrapper's monitor.
	 */
	private HashMap<Integer, IServicePJSIPCallback> m_callback = new HashMap<Integer, IServicePJSIPCallback>();
	/**
	 * Time limit in milliseconds that executeNotification passes to TimedProxyTask.execute for one
	 * fan-out.
	 */
	private static final long CALLBACK_TIMEOUT = 1000;

	public  synchronized boolean isEmpty(){
		return m_callback.size() == 0;
	}
	
	/**
	 * A null callback is ignored, and a hash already present keeps its first callback, so
	 * registering twice under one key has no effect.
	 */
	public synchronized void add(Integer hash, IServicePJSIPCallback callback){
		if(callback != null){
			if(!m_callback.containsKey(hash)){
				m_callback.put(hash, callback);
				MarketLog.i(TAG, "Register callback Added: " + hash + " size: " + m_callback.size());
			}
		}
	}

	public synchronized void remove(Integer hash){
		MarketLog.i(TAG, "Remove callback: " + hash + " callbacks: " + m_callback.size());
		if(m_callback != null) {
			// Removes the key equal to hash through the iterator, which keeps the map consistent;
			// an unknown hash leaves the map unchanged.
			for(Iterator<Integer> it = m_callback.keySet().iterator(); it.hasNext(); ){
				Integer i_hash = (Integer) it.next();
				if(i_hash.equals(hash)){
					it.remove();
					break;
				}
			}
			
			MarketLog.i(TAG, "Removed callback: " + hash + " callbacks: " + m_callback.size());
		}
	}
	@Override
	public void on_notify_call_state(final int easiCallId, final String callState, final String resultCode) {
		// The empty check is only a shortcut under the lock; registrations may change before the
		// task runs, and doTask reads the map again.
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnNotifyCallStateTask task = new OnNotifyCallStateTask(this, easiCallId, callState,resultCode);
		task.executeNotification();
	}
	
	@Override
	public void on_notify_new_message(final EasiioMessage message) {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnNotifyNewMessageTask task = new OnNotifyNewMessageTask(this, message);
		task.executeNotification();
	}

	@Override
	public IBinder asBinder() {
		// Returns null because this wrapper is a local dispatcher, not a binder object.
		return null;
	}
	
	@Override
	public void on_audio_route_changed(AudioState audioState) throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnAudioRouteChangedTask task = new OnAudioRouteChangedTask(this, audioState);
		task.executeNotification();
	}
	
	@Override
	public void on_update_call_control() throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnUpdateCallControlTask task = new OnUpdateCallControlTask(this);
		task.executeNotification();
	}
	
	@Override
	public void on_nofity_conference_state(int callId, String callState, String resultCode) throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnNotifyConferenceStateTask task = new OnNotifyConferenceStateTask(this, callId, callState, resultCode);
		task.executeNotification();
	}
	
	@Override
	public void on_hold_call() throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnHoldCallTask task = new OnHoldCallTask(this);
		task.executeNotification();
	}
	
	@Override
	public void on_unhold_call() throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnUnHoldCallTask task = new OnUnHoldCallTask(this);
		task.executeNotification();
	}
	
	@Override
	public void on_update_orientation(int orientation) throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnUpdateOrientationTask task = new OnUpdateOrientationTask(this, orientation);
		task.executeNotification();
	}
	
	@Override
	public void on_update_call_info() throws RemoteException {
		synchronized(this){
			if(m_callback != null && !m_callback.isEmpty()){
			}else{
				return;
			}
		}
		
		OnUpdateCallInfoTask task = new OnUpdateCallInfoTask(this);
		task.executeNotification();
	}
	
	private class OnNotifyCallStateTask extends AsyncNotificatonTask {
		private int 	easiCallId;
		private String 	callState;
		private String  resultCode;

		
		public OnNotifyCallStateTask(CallbackWrapper wrapper, int easiCallId, String callState, String resultCode) {
			super("OnNotifyCallStateTask", wrapper);
			
			this.callState = callState;
			this.resultCode = resultCode;
			this.easiCallId = easiCallId;
		}

		@Override
		public void doNotification(IServicePJSIPCallback callback)
				throws RemoteException {
			callback.on_notify_call_state(easiCallId,callState, resultCode);
		}
	}
	private class OnAudioRouteChangedTask extends AsyncNotificatonTask {
		private AudioState 	audioState;
		
		public OnAudioRouteChangedTask(CallbackWrapper wrapper, AudioState state) {
			super("OnAudioRouteChangedTask", wrapper);
			this.audioState = state;
		}

		@Override
		public void doNotification(IServicePJSIPCallback callback)
				throws RemoteException {
			callback.on_audio_route_changed(audioState);
		}
	}
	
	
private class OnUpdateCallControlTask extends AsyncNotificatonTask {
		
		public OnUpdateCallControlTask(CallbackWrapper wrapper) {
			super("OnUpdateCallControlTask", wrapper);
		}

		@Override
		public void doNotification(IServicePJSIPCallback callback)
				throws RemoteException {
			callback.on_update_call_control();
		}
	}

private class OnNotifyConferenceStateTask extends AsyncNotificatonTask {
	private String callState;
	private String resultCode;
	private int 	callId;
	
	public OnNotifyConferenceStateTask(CallbackWrapper wrapper, int id, String callState, String resultCode) {
		super("OnNotifyCallStateTask", wrapper);
	
		this.callState = callState;
		this.resultCode = resultCode;
		callId = id;
	}

	@Override
	public void doNotification(IServicePJSIPCallback callback)
			throws RemoteException {
		callback.on_nofity_conference_state(callId,callState, resultCode);
	}
}

private class OnHoldCallTask extends AsyncNotificatonTask {
	
	public OnHoldCallTask(CallbackWrapper wrapper) {
		super("OnHoldCallTask", wrapper);
	}

	@Override
	public void doNotification(IServicePJSIPCallback callback)
			throws RemoteException {
		callback.on_hold_call();
	}
}

private class OnUnHoldCallTask extends AsyncNotificatonTask {
	
	public OnUnHoldCallTask(CallbackWrapper wrapper) {
		super("OnHoldCallTask", wrapper);
	}

	@Override
	public void doNotification(IServicePJSIPCallback callback)
			throws RemoteException {
		callback.on_unhold_call();
	}
}

private class OnNotifyNewMessageTask extends AsyncNotificatonTask {
	private EasiioMessage message;
	
	public OnNotifyNewMessageTask(CallbackWrapper wrapper, EasiioMessage message) {
		super("OnNotifyNewMessageTask", wrapper);
		this.message = message;
	}

	@Override
	public void doNotification(IServicePJSIPCallback callback)
			throws RemoteException {
		callback.on_notify_new_message(message);
	}
}

	
	private class OnUpdateOrientationTask extends AsyncNotificatonTask {
		private int mOrientation = 0;
		
		public OnUpdateOrientationTask(CallbackWrapper wrapper,int orientation) {
			super("OnUpdateOrientationTask", wrapper);
			mOrientation = orientation;
		}

		@Override
		public void doNotification(IServicePJSIPCallback callback)
				throws RemoteException {
			callback.on_update_orientation(mOrientation);
		}
	}
	
	private class OnUpdateCallInfoTask extends AsyncNotificatonTask {
		
		public OnUpdateCallInfoTask(CallbackWrapper wrapper) {
			super("OnUpdateCallInfoTask", wrapper);
		}

		@Override
		public void doNotification(IServicePJSIPCallback callback)
				throws RemoteException {
			callback.on_update_call_info();
		}
	}
	/**
	 * Base for every event task: a subclass stores its event's arguments and names the single
	 * callback method in doNotification, and doTask supplies the fan-out, locking and dead-client
	 * cleanup.
	 */
	public abstract class AsyncNotificatonTask extends TimedProxyTask {
		private CallbackWrapper	wrapper;

		public AsyncNotificatonTask(String taskName, CallbackWrapper wrapper) {
			super(taskName);
			
			this.wrapper = wrapper;
		}

		public void executeNotification() {
			// The true flag is passed through to TimedProxyTask.execute unchanged; only a returned
			// state of 1 leads to a log line.
			final int state = execute(CALLBACK_TIMEOUT, true);

			// 1: the task timed out
			if (state == 1) {
				MarketLog.w(TAG, getTaskName() + ":TIMEOUT");
			}

		}

		public abstract void doNotification(IServicePJSIPCallback callback)
				throws RemoteException;

		@Override
		public void doTask() {
			Set<Integer> clientsHash = null;

			synchronized (wrapper) {
				if (wrapper.m_callback != null) {
					// copy the keys so dead callbacks can be removed while iterating
					clientsHash = new HashSet<Integer>(m_callback.keySet());
				}
			}

			if (clientsHash == null) {
				return;
			}

			for (Integer hash : clientsHash) {
				
				IServicePJSIPCallback callback = null;
				
				// Each callback is looked up again under the lock, so one removed since the
				// snapshot comes back null and is skipped.
				synchronized (wrapper) {
					callback = (IServicePJSIPCallback)wrapper.m_callback.get(hash);
				}

				if (callback != null) {
					try {
						// Called without holding the wrapper's lock, so a slow client does not
						// block add, remove or other notifications waiting on that lock.
						doNotification(callback);
					}catch (DeadObjectException dE) {
						MarketLog.w(TAG, getTaskName()
									+ ":Callback removed. DeadObjectException: hash " + hash);
						synchronized (wrapper) {
							wrapper.m_callback.remove(hash);
						}
					}
					catch (RemoteException re) {
						// Other remote failures keep the callback registered, so it is tried again
						// on the next event.
						MarketLog.w(TAG, getTaskName() + ":RemoteException:", re);
					}
				}
			}
		}
	}
}
