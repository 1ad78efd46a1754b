/*
 * Client-side proxy from the app to a remote SIP service. It gets the service handle through the
 * SIProxy singleton and registers a callback with it. It then forwards call, audio-routing and
 * video requests as small TimedSIProxyTask commands, each built and executed synchronously with a
 * timeout. Results and state changes go back as Android Messages posted to the Handler given at
 * construction, with the voip_call_* codes as Message.what. Public requests do nothing while
 * mService is null, so bind or onServiceConnectionStateChange must hand over a service first.
 * mCurrentCallInfo is shared state that syncCallInfo refreshes and the hold and state updaters
 * edit.
 */
package com.lanvazo.android.sip.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.sip.service.IServicePJSIP;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;
import com.lanvazo.android.utils.media.AudioState;

public class SipClient implements SIProxyClient {

	private final static String TAG = "[EASIIO]SipClient";

	/**
	 * Message.what codes posted to the handler. voip_call_completion always carries a
	 * CompletionInfo as obj, with its error code in arg1. The other codes carry whatever sub-code
	 * and object the sending method passes.
	 */
	public final static int voip_call_update_control = 1000;
	public final static int voip_call_completion = 1001;
	public final static int voip_call_update_state = 1002;
	public final static int voip_call_sync_state = 1003;
	public final static int voip_call_update_duration = 1004;
	public final static int voip_call_update_audio = 1005;
	public final static int voip_call_consistency_check = 1006;
	public final static int voip_call_lock_screen = 1007;
	public final static int voip_call_unlock_screen = 1008;

	public final static int voip_call_update_orientation = 1011;
	public final static int voip_call_hide_call_control = 1012;
    public final static int voip_call_notify_screen_orientation_changed = 1013;
    public final static int voip_call_update_call_info = 1014;

	
	
	/**
	 * Snapshot of the call the service reported on the last successful syncCallInfo. It is null
	 * until then or when the service has no call, and every updater checks for null before
	 * touching it.
	 */
	private CallInfo mCurrentCallInfo;
	
	private TelephonyManager mTelephonyMng = null;
	
	/**
	 * Remote service handle. It is null until SIProxy reports state 1 and is reset to null when it
	 * reports state 3. Nearly every public request checks it first and silently does nothing when
	 * it is null.
	 */
	private IServicePJSIP mService = null;

	// All updating status messages are sent to this handler.
	private Handler m_handler = null;

	// This listener receives call back events from the service.
	private SipClientServiceCallback m_callback = null;

	/**
	 * Volatile, so a registration done on one thread is seen by the others. It is set only after a
	 * confirmed registration and cleared whenever the service is lost or the callback is
	 * unregistered, so the next connect registers again.
	 */
	private volatile boolean isCallBackRegistered = false;

	/**
	 * Constructor
	 */
	public SipClient(Handler handler, Context context) {
		if (mTelephonyMng == null)
			mTelephonyMng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The callback wrapper gets a reference back to this client. It is created once here and
		// dropped only by unregisterCallback, after which getCallback returns null and
		// registration is refused.
		m_callback = new SipClientServiceCallback(this);
		m_handler = handler;		
	}

	public CallInfo getCurrentCallInfo() {
		return mCurrentCallInfo;
	}
	
	/**
	 * Applies the state string only when the given id matches the cached call. For example, callId
	 * 7 against a cached call 5 returns false and leaves the cache untouched, as does a null
	 * cache.
	 */
	public boolean updateCurrentCallState(int callId, String state) {
		
		boolean ret = false;
		
		if (mCurrentCallInfo != null && mCurrentCallInfo.getCallId() == callId) {
			mCurrentCallInfo.setCallState(state);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Unlike updateCurrentCallState, this does not compare call ids: whatever call is cached gets
	 * the hold flag. A false result means only that no call is cached.
	 */
	public boolean updateCurrentCallHold(boolean isHold) {
		boolean ret=false;
		if (mCurrentCallInfo != null) {
			mCurrentCallInfo.setHold(isHold);
			ret = true;
		}
		return ret;
		
	}
	/**
	 * The handler is fixed at construction; when it is null, every sendMessage call is a no-op.
	 */
	protected final Handler getHandler() {
		return m_handler;
	}

	/**
	 * Synchronized on the same monitor as getService and the synchronized command methods. Returns
	 * null once unregisterCallback has cleared the wrapper, which both registration methods treat
	 * as nothing to do.
	 */
	public synchronized IServicePJSIPCallback getCallback() {
		if (m_callback == null)
			return null;
		else
			return m_callback.getCallback();
	}

	public synchronized IServicePJSIP getService() {
		return mService;
	}

	private class RegisterCallBackCommand extends TimedSIProxyTask {

		/**
		 * Set only when the remote registerCallback returns without throwing. The exception is
		 * swallowed inside doServiceRequest, so execute sees a normal return either way and
		 * registerCallback must check this flag too.
		 */
		boolean done = false;

		public RegisterCallBackCommand() {
			super("RegisterCallBackCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service) {
			try {
				// The callback's hashCode is its registration key; UnRegisterCallBackCommand
				// passes the same key to remove it.
				service.registerCallback(getCallback().hashCode(),
						getCallback());
				done = true;
			} catch (Throwable t) {
				MarketLog.w(TAG, "RegisterCallBackCommand:" + t.toString());
			}
		}
	}

	private class UnRegisterCallBackCommand extends TimedSIProxyTask {

		public UnRegisterCallBackCommand() {
			super("UnRegisterCallBackCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service) {
			try {
				// Uses the same hashCode key as registration. getCallback must still be non-null
				// here, which unregisterCallback checks before creating the task.
				service.unregisterCallback(getCallback().hashCode());
			} catch (Throwable t) {
				MarketLog.w(TAG, "UnRegisterCallBackCommand:" + t.toString());
			}
		}
	}

	/**
	 * Registers the local callback in remote service. A flag keeps the
	 * callback from being registered twice.
	 */
	public boolean registerCallback() {
		// Returns true when already registered or when this call succeeds. A failed or timed-out
		// registration posts a CompletionInfo to the handler and returns false. With no service or
		// no callback, it returns false without posting anything.
		boolean ret = false;
        
	 	if( this.isCallBackRegistered ){
	 		ret = true;	
	 	}else{
	 		MarketLog.d(TAG, "registerCallback() started");
	 		// run this command synchronously.
			if(mService != null && getCallback() != null){	 		
		 		RegisterCallBackCommand regCallBackCommand = new RegisterCallBackCommand();
		 		// Both checks are needed: an exception from the remote call still lets execute
		 		// return normally, and only done reveals it.
		 		if(regCallBackCommand.execute(2000, true)!= 2 || !regCallBackCommand.done){
		 			MarketLog.w(TAG, "RegisterCallBackCommand:failed");
					this.sendMessage(new CompletionInfo(false, false, 4, 5, 0, null, false));
		 		}else{
		 			MarketLog.d(TAG, "registerCallback(): finished...");
		 			this.isCallBackRegistered = true;
		 			ret = true;
					
		 		}
			}else{
				MarketLog.w(TAG, "registerCallback() failed. Service is null.");
				this.isCallBackRegistered = false;
			}
	 	}
		return ret;
		
	}
	
	
	// Unregisters the callback from remote service.
	public void unregisterCallback(){
		MarketLog.d(TAG, "unregisterCallback(): starting...");
		// The flag and the callback wrapper are cleared even when the remote unregistration fails
		// or times out. Afterwards getCallback returns null, so this client cannot register a
		// callback again.
		if(this.mService != null && this.getCallback() != null){
			UnRegisterCallBackCommand task = new UnRegisterCallBackCommand();
			if(task.execute(2000, true)!= 2){
				MarketLog.w("[EASIIO]SipClient",   "UnRegisterCallBackCommand:failed");
			}
			this.isCallBackRegistered = false;
			this.m_callback = null;
		}
		MarketLog.d(TAG, "unregisterCallback(): finished...");
	}

	/**
	 * Binds(Lock) the underlying service.
	 * 
	 * @see SIProxy
	 */
	public boolean bind(Context context) {
		boolean ret = false;
		// SIProxy may answer with a handle (state 1) or with state 3, or with neither. In the last
		// case bind still returns true, and only onServiceConnectionStateChange can later set
		// mService.
		SIProxy.ServiceRequest sr = SIProxy.getInstance().getService(this);
		if (sr.serviceState == 3) {
			this.sendMessage(new CompletionInfo(false, false,
					4,
					1, 0,
					null, false));
		} else {
			if (sr.serviceState == 1) {
				mService = sr.serviceHandle;
				onServiceConnected();
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Unbinds the sip service.
	 * 
	 * @param context
	 */
	public void unBindSipServiceRoutine(Context context) {
				
		// Detaches this client from SIProxy and drops the telephony manager reference. When a
		// context is given, it also starts a named background thread running unbindServiceThread.
		SIProxy.getInstance().removeClient(this);
		if (mTelephonyMng != null)
			mTelephonyMng = null;
		if (context != null)
		{
			Thread unbindService = new Thread( new unbindServiceThread(context),"unBindSipServiceRoutine");      
		    unbindService.start();
		}
	}
	
	private class unbindServiceThread implements Runnable {
		
		public unbindServiceThread(Context context){
		}
		
		@Override
		public void run() {
			
			MarketLog.d(TAG,"unBindSipServiceRoutine():start...");		
		}
	}


	
	@Override
	public void onServiceConnectionStateChange() {
		// Re-reads the state from SIProxy rather than taking it as a parameter. State 3 posts a
		// completion message, forgets the handle and the registration, and detaches from SIProxy.
		// State 1 adopts the handle and runs the connect sequence. Any other state keeps the old
		// handle but clears the registration flag, so the next connect registers again.
		SIProxy.ServiceRequest sr = SIProxy.getInstance().getService(this);

		if (sr.serviceState == 3) {
			this
					.sendMessage(new CompletionInfo(
							true, false, 4,
							12,
							0,
							null, false));
			mService = null;
			this.isCallBackRegistered = false;
			SIProxy.getInstance().removeClient(this);
		} else {
			if (sr.serviceState == 1) {
				mService = sr.serviceHandle;
				this.onServiceConnected();
			} else {
				this.isCallBackRegistered = false;
			}
		}
	}

	/**
	 * The callback must be registered first; if registration fails, nothing else happens
	 * (registerCallback posts its own failure when its command fails). Then a running SIP stack
	 * triggers a voip_call_sync_state message, while a stopped one is started. Finally, audio
	 * state is fetched on a separate thread and posted as voip_call_update_audio.
	 */
	private void onServiceConnected() {  
		MarketLog.i(TAG, "onServiceConnected is starting...");
		if(this.mService == null){
			MarketLog.e(TAG, "onServiceConnected(): Failed to get IServicePJSIP");
			this.sendMessage(new CompletionInfo(false, false, 4, 2, 0, null, false));
		}else{
			if (registerCallback()) {
				try {
					boolean sip_stat = mService.isStartedSipStack();
					MarketLog.i(TAG, "onServiceConnected(): SIP stack started: " + sip_stat);
					if(sip_stat){
						MarketLog.w(TAG, " onServiceConnected: Send voip_call_sync_state");
						this.sendMessage(voip_call_sync_state, 1, null);
					}else{
						mService.startSipStack();
					}
					
					// The audio query is a remote call, so it runs on its own thread; a
					// RemoteException is only logged and no audio message is posted. The thread
					// reads mService when it runs, not when it is created.
					new Thread(new Runnable(){
										
						@Override
						public void run() {		
							try {
								AudioState audioState = mService.getAudioState();
								sendMessage(voip_call_update_audio,0, audioState);
							}
							catch (RemoteException e) {
								MarketLog.e(TAG, "onServiceConnected(): Failed to call isPossibleToUseBluetooth;", e);
							}
						}
						
						
					},"SIPClient:onServiceConnected").start();
					
				} catch (Throwable t) {
					// Any failure checking or starting the stack posts a completion message and
					// returns before the finished log. If startSipStack throws, the audio thread
					// is never started.
					MarketLog.e(TAG, "onServiceConnected(): Failed to start SIP Stack: RemoteException;",t);
					this.sendMessage(new CompletionInfo(false, false, 4, 6, 0, null, false));
					return;
				}
				MarketLog.i(TAG,"onServiceConnected finished");
			}
		}
	}

	/**
	 * Posts the completion as voip_call_completion with the error code copied into arg1, or 0 for
	 * a null info. Without a handler nothing is sent, and any exception from obtaining or sending
	 * the message is swallowed, so callers never fail while reporting.
	 */
	public void sendMessage(CompletionInfo compInfo) {
		Handler h = this.getHandler();
		if (h != null) {
			try {
				Message msg = Message.obtain(h, voip_call_completion);
				msg.arg1 = compInfo != null ? compInfo.getErrorCode() : 0;
				msg.obj = compInfo;
				msg.sendToTarget();
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * code becomes Message.what, sub_code becomes arg1 and obj the payload. The same no-handler
	 * and swallowed-exception rules apply as in the completion variant.
	 */
	public void sendMessage(int code, int sub_code, Object obj) {
		Handler h = this.getHandler();
		if (h != null) {
			try {
				Message msg = Message.obtain(h, code);
				msg.arg1 = sub_code;
				msg.obj = obj;
				msg.sendToTarget();
			} catch (Throwable t) {
			}
		}
	}
	
	private class HangupCallCommand extends TimedSIProxyTask {

		/**
		 * Holds the service's return code; it stays 0 if the remote call throws or has not
		 * finished.
		 */
		int result = 0;
		int mCallId;

		public HangupCallCommand(int callId) {
			super("HangupCallCommand");
			mCallId = callId;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.hangcall(mCallId);
		}
	}

	
	public void hangup(int callId) {
		MarketLog.i(TAG, "hangup");
		if (this.mService != null) {
			// run this command synchronously.
			HangupCallCommand task = new HangupCallCommand(callId);
			// Hangup waits up to 3500 ms, longer than the 2000 ms most commands use. A timeout or
			// failure is only logged, and nothing is posted to the handler either way.
			if (task.execute(3500, true) != 2) {
				MarketLog.w("[EASIIO]SipClient", "HangupCallCommand:failed");
			} else {
				MarketLog.i("[EASIIO]SipClient", "hangup Call Result:" + task.result);
				if (task.result != 0){
				}	
			}
		}
	}

	private class SwitchCallCommand extends TimedSIProxyTask {

		int result = 0;
		int hasVideo = 0;
		int mCallId;

		public SwitchCallCommand(int callId, int hasVideo) {
			super("SwitchCallCommand");
			mCallId = callId;
			this.hasVideo = hasVideo;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			// Ends the call with an extra X-Reason header whose text names it a switch call;
			// hasVideo is passed through unchanged.
			this.result = service.hangcallwithheader(mCallId, hasVideo, "X-Reason", "SIP;cause=200;text=\"Switch Call\"");
		}
	}
	
	public void switchCall(int callId, int hasVideo) {
		MarketLog.i(TAG, "hangup");
		if (this.mService != null) {
			// run this command synchronously.
			SwitchCallCommand task = new SwitchCallCommand(callId, hasVideo);
			if (task.execute(3500, true) != 2) {
				MarketLog.w("[EASIIO]SipClient", "HangupCallCommand:failed");
			} else {
				MarketLog.i("[EASIIO]SipClient", "hangup Call Result:" + task.result);
				// Only a zero result from the service posts a completion message. A non-zero
				// result or a failed execute leaves the handler uninformed.
				if (task.result == 0){
					this.sendMessage(new CompletionInfo(true, true, 1, 0, 0, null, true));
				}	
			}
		}
	}

	private class CallHoldCommand extends TimedSIProxyTask {

		int result = 0;
		int mCallId;

		public CallHoldCommand(int callId) {
			super("CallHoldCommand");
			mCallId = callId;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.hold(mCallId);
		}
	}

	/**
	 * The cached call is marked held as soon as execute returns, whatever the outcome or the
	 * command's result. voip_call_update_control is posted even after an exception, so the handler
	 * hears of every attempt made while a service is present.
	 */
	public synchronized void hold(int callId) {
		if (mService != null) {
			// run this command synchronously.
			try {
				CallHoldCommand task = new CallHoldCommand(callId);
				task.execute(2000, true);
				
				if(mCurrentCallInfo != null){
					mCurrentCallInfo.setHold(true);
				}
				
			} catch (Throwable t) {
				MarketLog.e(TAG, "hold failed ", t);
			}
			sendMessage(voip_call_update_control,0, null);
		}
	}

	private class CallUnHoldCommand extends TimedSIProxyTask {

		int result = 0;
		int mCallId;

		public CallUnHoldCommand(int callId) {
			super("CallUnHoldCommand");
			mCallId = callId;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.unhold(mCallId);
		}
	}

	/**
	 * Mirror of hold: clears the cached hold flag after execute returns regardless of result, then
	 * posts voip_call_update_control.
	 */
	public synchronized void unhold(int callId) {
		if (mService != null) {
			// run this command synchronously.
			try {
				CallUnHoldCommand task = new CallUnHoldCommand(callId);
				task.execute(2000, true);
				
				if(mCurrentCallInfo != null){
					mCurrentCallInfo.setHold(false);
				}
			} catch (Throwable t) {
				MarketLog.e(TAG, "hold failed ", t);
			}
			sendMessage(voip_call_update_control,0, null);
		}
	}

	private class TransferCallCommand extends TimedSIProxyTask {

		int result = 0;
		int mCallId;
		String mCallNumber = null;
		String domain = null;

		public TransferCallCommand(int callId, String number, String domain) {
			super("TransferCallCommand");
			mCallId = callId;
			mCallNumber = number;
			this.domain = domain;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.transfercall(mCallId, mCallNumber, domain);
		}
	}

	/**
	 * Both the execute result and the service's return code are ignored and no message is posted;
	 * only exceptions are logged.
	 */
	public synchronized void transferCall(int callId, String number,
			String domain) {
		if (mService != null) {
			// run this command synchronously.
			try {
				TransferCallCommand task = new TransferCallCommand(callId,
						number, domain);
				task.execute(2000, true);
			} catch (Throwable t) {
				MarketLog.e(TAG, "transfer call failed ", t);
			}
		}
	}

	private class AdjustMicLevelCommand extends TimedSIProxyTask {

		int level;
		int result = 0;

		public AdjustMicLevelCommand(int level) {
			super("AdjustMicLevelCommand");
			this.level = level;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.adjustmiclevel(this.level);
		}
	}

	/**
	 * level is passed through unchecked, with a 3500 ms wait. A failed or timed-out execute is
	 * logged and nothing else happens.
	 */
	public synchronized void adjustMicLevel(int level) {
		if (mService != null) {

			try {
				AdjustMicLevelCommand task = new AdjustMicLevelCommand(level);

				// run this command synchronously.
				if (task.execute(3500, true) != 2) {
					MarketLog.w(TAG, "adjustMicLevel:failed");
				}

			} catch (Throwable t) {
				MarketLog.e(TAG, "adjustMicLevel failed, level : " + level, t);
			}
		}
	}

	private class DTMFCommand extends TimedSIProxyTask {

		String digit;
		int callId;
		int result = 0;

		public DTMFCommand(int callId, String digit) {
			super("DTMFCommand");
			this.digit = digit;
			this.callId = callId;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.result = service.dialdtmf(this.callId, this.digit);
		}
	}

	/**
	 * Sends the digit string as given for the call id, waiting up to 3500 ms; failures are only
	 * logged.
	 */
	public synchronized void dialDTMF(int callId, String digit) {
		if (mService != null) {

			try {
				DTMFCommand task = new DTMFCommand(callId, digit);
				// run this command synchronously.
				if (task.execute(3500, true) != 2) {
					MarketLog.w(TAG, "dialDTMF:failed");
				}

			} catch (Throwable t) {
				MarketLog.e(TAG, "dialDTMF failed, digit : " + digit, t);
			}
		}
	}

	private class SetMuteCommand extends TimedSIProxyTask {

		boolean state;
		int level;

		public SetMuteCommand(boolean s, int l) {
			super("SetMuteCommand");
			state = s;
			level = l;
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.set_mute_state(state, level);
		}

	}

	/**
	 * The result of execute is not checked; only an Exception thrown by it is logged.
	 */
	public synchronized void setMuteState(boolean state, int level) {
		if (null != mService) {
			try {
				new SetMuteCommand(state, level).execute(2000, true);
			} catch (Exception e) {
				MarketLog.e(TAG, "setMuteState failed ", e);
			}
		}
	}
	
	
	/**
	 * Fetches the call info and then the audio state in one task. If the first remote call throws,
	 * both fields stay null.
	 */
	private class SyncCallInfoCommand extends TimedSIProxyTask {

		AudioState audioState;
		CallInfo callInfo;

		public SyncCallInfoCommand() {
			super("SyncCallInfoCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			this.callInfo = service.get_current_call_info();
			this.audioState = service.getAudioState();
			
		}
	}
	
	/**
	 * Returns 1 only when the service reports a call whose isAlive is true; it then posts
	 * voip_call_update_call_info followed by voip_call_update_audio. With no live call, the cache
	 * is still replaced (possibly by null) and only voip_call_update_call_info is posted. With no
	 * service or a failed execute, the cache is kept and 0 is returned.
	 */
	public int syncCallInfo(){
		int ret = 0;
		
		MarketLog.d(TAG, "syncCallInfo is starting...");
		if (mService == null)
			MarketLog.i(TAG, "syncCallInfo finished. Service is not started");
		else {
			SyncCallInfoCommand task = new SyncCallInfoCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG,  "UnRegisterCallBackCommand:failed");
			} else {				
				mCurrentCallInfo = task.callInfo;
				if (mCurrentCallInfo != null && mCurrentCallInfo.isAlive()) {
					sendMessage(voip_call_update_call_info, 0, null);
					AudioState audioState = task.audioState;
					sendMessage(voip_call_update_audio,0, audioState);
					ret = 1;
				} else {
					MarketLog.w(TAG, "syncCallInfo() finished No active calls.");
					sendMessage(voip_call_update_call_info, 0, null);
				}
			}
		}
		
		return ret;
	}
	
	
	
	private class ChangeSpeakerRouteCommand extends TimedSIProxyTask {

		public ChangeSpeakerRouteCommand() {
			super("ChangeSpeakerRouteCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.toggleSpeakerState();
		}
	}

	/**
	 * Asks the service to toggle the speaker. No local routing state is kept or updated, and a
	 * failed execute is only logged.
	 */
	public void changeSpeakerRoute() {
		MarketLog.i(TAG, "changeSpeakerRoute()");
		if (this.mService == null) {
		} else {
			ChangeSpeakerRouteCommand task = new ChangeSpeakerRouteCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG, "ChangeSpeakerRouteCommand:failed");
			}
		}
	}
	
	private class ChangeBluetoothRouteCommand extends TimedSIProxyTask {

		public ChangeBluetoothRouteCommand() {
			super("ChangeBluetoothRouteCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.toggleBluetoothState();
		}
	}

	/**
	 * Same pattern as changeSpeakerRoute, but for the Bluetooth toggle.
	 */
	public void changeBluetoothRoute() {
		if (this.mService == null) {
		} else {
			ChangeBluetoothRouteCommand task = new ChangeBluetoothRouteCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG, "ChangeBluetoothRouteCommand:failed");
			}
		}
	}
	
	
	private class RouteInternalSpeakerCommand extends TimedSIProxyTask {

		public RouteInternalSpeakerCommand() {
			super("RouteInternalSpeakerCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.routeInternal();
		}
	}

	/**
	 * routeInternalSpeaker, routeExternalSpeaker and routeBluetooth each map onto one service
	 * route call. They use the same 2000 ms wait and log-only failure handling as the toggle
	 * methods.
	 */
	public void routeInternalSpeaker() {
		if (this.mService == null) {
		} else {
			RouteInternalSpeakerCommand task = new RouteInternalSpeakerCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG, "RouteInternalSpeakerCommand:failed");
			}
		}
	}
	
	private class RouteExternalSpeakerCommand extends TimedSIProxyTask {

		public RouteExternalSpeakerCommand() {
			super("RouteExternalSpeakerCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.routeSpeaker();
		}
	}

	public void routeExternalSpeaker() {
		if (this.mService == null) {
		} else {
			RouteExternalSpeakerCommand task = new RouteExternalSpeakerCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG, "RouteExternalSpeakerCommand:failed");
			}
		}
	}

	private class RouteBluetoothCommand extends TimedSIProxyTask {

		public RouteBluetoothCommand() {
			super("RouteBluetoothCommand");
		}

		@Override
		public void doServiceRequest(IServicePJSIP service)
				throws RemoteException {
			service.routeBluetooth();
		}
	}

	public void routeBluetooth() {
		if (this.mService == null) {
		} else {
			RouteBluetoothCommand task = new RouteBluetoothCommand();
			if (task.execute(2000, false) != 2) {
				MarketLog.w(TAG, "RouteBluetoothCommand:failed");
			}
		}
	}

	/**
	 * Unlike the other requests, this calls the service directly on the caller's thread, without a
	 * timed task or timeout; any Throwable is logged.
	 */
	public void ringOff() {
		if (null != mService) {
			try {
				mService.ring_stop();
			} catch (Throwable t) {
				MarketLog.e(TAG, "ringOff failed ", t);
			}
		}
	}
	
	private class SetVideoSurfaceCMD extends TimedSIProxyTask {
        private Surface surface;
        
        public SetVideoSurfaceCMD(Surface surface) {
            super("SetVideoSurfaceCMD");
            this.surface = surface;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            service.setVideoSurface(this.surface);
        }
    }
	
	/**
	 * The Surface is handed to the service as given; a failed execute is only logged.
	 */
	public void setVideoSurface(Surface surface) {
        if (this.mService == null) {
        } else {
            SetVideoSurfaceCMD task = new SetVideoSurfaceCMD(surface);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "SetVideoSurfaceCMD");
            }
        }
    }
    
    /**
     * Clears the renderer by sending a null surface through the same command setVideoSurface uses.
     */
    public void destroyVideoRenderer(){
        if (this.mService == null) {
        } else {
            SetVideoSurfaceCMD task = new SetVideoSurfaceCMD(null);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "destroyVideoRenderer");
            }
        }
    }
    
    private class GetVideoStreamWidthCMD extends TimedSIProxyTask {

        int width;

        public GetVideoStreamWidthCMD() {
            super("GetVideoStreamWidthCMD");
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)
                throws RemoteException {
            this.width = mService.getVideoStreamWidth();
        }
    }
    
    /**
     * Returns 0 when there is no service. After a failed or timed-out execute, it still returns
     * whatever task.width holds at that moment, which is 0 unless the remote call has stored a
     * value.
     */
    public int getVideoStreamWidth() {
        int width = 0;
        if (this.mService == null) {
        } else {
            GetVideoStreamWidthCMD task = new GetVideoStreamWidthCMD();
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "getVideoStreamWidth");
            }
            width = task.width;
        }
        return width;
    }

    private class GetVideoStreamHeightCMD extends TimedSIProxyTask {

        int height;

        public GetVideoStreamHeightCMD() {
            super("GetVideoStreamHeightCMD");
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)
                throws RemoteException {
            this.height = mService.getVideoStreamHeight();
        }
    }
    
    /**
     * Same rules as getVideoStreamWidth: 0 without a service, and otherwise the field's current
     * value, initially 0, even after a failure.
     */
    public int getVideoStreamHeight() {
        int height = 0;
        if (this.mService == null) {
        } else {
            GetVideoStreamHeightCMD task = new GetVideoStreamHeightCMD();
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "getVideoStreamHeight");
            }
            height = task.height;
        }
        return height;
    }

    private class SetReceiveRotationCMD extends TimedSIProxyTask {
        int degree;
        
        public SetReceiveRotationCMD(int degree) {
            super("SetReceiveRotationCMD");
            this.degree = degree;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            mService.setReceiveRotation(degree);
        }
    }
    
    /**
     * degree is forwarded without any range check; failures are only logged.
     */
    public void setReceiveRotation(int degree) {
        if (this.mService == null) {
        } else {
            SetReceiveRotationCMD task = new SetReceiveRotationCMD(degree);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "setReceiveRotation");
            }
        }
    }
    
    private class StartSendVideoCMD extends TimedSIProxyTask {
        int callId;
        
        public StartSendVideoCMD(int callId) {
            super("StartSendVideoCMD");
            this.callId = callId;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            mService.startSendVideo(this.callId);
        }
    }
    
    /**
     * voip_call_update_control is posted after the attempt whether or not execute succeeded, as
     * stopSendVideo also does.
     */
    public void startSendVideo(int callId) {
        if (this.mService == null) {
        } else {
            StartSendVideoCMD task = new StartSendVideoCMD(callId);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "startSendVideo");
            }
            this.sendMessage(voip_call_update_control,0, null);
        }
    }
    
    private class StopSendVideoCMD extends TimedSIProxyTask {
        int callId;
        
        public StopSendVideoCMD(int callId) {
            super("StopSendVideoCMD");
            this.callId = callId;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            mService.stopSendVideo(this.callId);
        }
    }
    
    
    public void stopSendVideo(int callId) {
        if (this.mService == null) {
        } else {
            StopSendVideoCMD task = new StopSendVideoCMD(callId);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "stopSendVideo");
            }
            this.sendMessage(voip_call_update_control,0, null);
        }
    }
    
    private class StartSendKeyFrameCMD extends TimedSIProxyTask {
        int callId;
        
        public StartSendKeyFrameCMD(int callId) {
            super("StartSendKeyFrameCMD");
            this.callId = callId;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            mService.startSendKeyFrame(this.callId);
        }
    }
    
    /**
     * Unlike start and stop video, no message is posted to the handler after the request.
     */
    public void startSendKeyFrame(int callId) {
        if (this.mService == null) {
        } else {
            StartSendKeyFrameCMD task = new StartSendKeyFrameCMD(callId);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "startSendKeyFrame");
            }
        }
    }
    
    
    private class StartDesktopShareCMD extends TimedSIProxyTask {
        public StartDesktopShareCMD() {
            super("StartDesktopShareCMD");
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            mService.startDesktopShare();
        }
    }

    
    /**
     * Takes no call id; a failed execute is only logged.
     */
    public void startDesktopShare() {
        if (this.mService == null) {
        } else {
            StartDesktopShareCMD task = new StartDesktopShareCMD();
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "startDesktopShare");
            }
        }
    }
    
    private class SendUserDataCMD extends TimedSIProxyTask {

        int callId;
        int type;
        int seq;
        int length;
        String content;
        
        public SendUserDataCMD(int callId, int type, int seq, int length, String content) {
            super("SendUserDataCMD");
            this.callId = callId;
            this.type = type;  
            this.seq = seq;
            this.length = length;
            this.content = content;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)
                throws RemoteException {
            mService.sendUserData(this.callId, this.type, this.seq, this.length, this.content);
            
        }
    }
    
    
    
    /**
     * All five values are forwarded unchanged. length is passed separately and is not checked
     * against content here.
     */
    public void sendUserData(int callId, int type, int seq, int length, String content) {
        if (this.mService == null) {
        } else {
            SendUserDataCMD task = new SendUserDataCMD(callId,type,seq,length,content);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "sendUserData");
            }
        }
    }
    
    
    private class SwitchCameraCMD extends TimedSIProxyTask {
        int callId;
        int index;
        
        public SwitchCameraCMD(int callId, int index) {
            super("SwitchCameraCMD");
            this.callId = callId;
            this.index = index;
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)throws RemoteException {
            SipClient.this.mService.switchCamera(this.callId, this.index);
        }
    }
  
    
    /**
     * index is forwarded unchanged for the given call, with the usual 2000 ms wait and log-only
     * failure handling.
     */
    public void switchCamera(int callId, int index) {
        if (this.mService == null) {
        } else {
            SwitchCameraCMD task = new SwitchCameraCMD(callId, index);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "startSendVideo");
            }
        }
    }
    
    
private class NotifyScreenOrientationChangedCMD extends TimedSIProxyTask {
        int callId;
        int orientation;
        
        public NotifyScreenOrientationChangedCMD(int callId, int orientation) {
            super("SendUserDataCMD");
            this.callId = callId;
            this.orientation = orientation;  
        }

        @Override
        public void doServiceRequest(IServicePJSIP service)
                throws RemoteException {
            mService.notifyScreenOrientationChanged(this.callId, this.orientation);
            
        }
    }
    
    /**
     * Forwards callId and orientation unchanged with the usual 2000 ms wait; nothing is posted to
     * the handler.
     */
    public void notifyScreenOrientationChanged(int callId, int orientation) {
        if (this.mService == null) {
        } else {
            NotifyScreenOrientationChangedCMD task = new NotifyScreenOrientationChangedCMD(callId,orientation);
            if (task.execute(2000, false) != 2) {
                MarketLog.w(TAG, "notifyScreenOrientationChanged");
            }
        }
    }
    
    

}
