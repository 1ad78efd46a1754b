package com.lanvazo.android.sip.service;

import com.lanvazo.android.sip.client.EasiioSIP;

/**
 * State of the SIP stack in the service: 1 off, 2 start requested, 7 initialising, 40 on,
 * 50 stopping. state() reports initialising as 2, so callers that test for a starting stack see
 * both steps; detailedState() gives the value last set. The reason is that of the last switch
 * off. Callers also lock this object to change several values together.
 */
public class ServiceState {
	private int mState = 1;
	private EasiioSIP.SipCode mReason = null;
	private boolean mSipStackCreated = false;
	private boolean mSipStackStarted = false;

	public synchronized int state() {
		return mState == 7 ? 2 : mState;
	}

	public synchronized int detailedState() {
		return mState;
	}

	public synchronized void set(int state) {
		mState = state;
	}

	public synchronized void set(int state, EasiioSIP.SipCode reason) {
		mState = state;
		mReason = reason;
	}

	public synchronized boolean isSipStackCreated() {
		return mSipStackCreated;
	}

	public synchronized void setSipStackCreated(boolean created) {
		mSipStackCreated = created;
	}

	public synchronized boolean isSipStackStarted() {
		return mSipStackStarted;
	}

	public synchronized void setSipStackStarted(boolean started) {
		mSipStackStarted = started;
	}

	@Override
	public synchronized String toString() {
		return "ServiceState[state=" + mState + ", reason=" + mReason + ", created=" + mSipStackCreated
				+ ", started=" + mSipStackStarted + "]";
	}
}
