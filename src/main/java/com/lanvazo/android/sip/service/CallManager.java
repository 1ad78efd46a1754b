/*
 * Keeps one record of the current call and a separate record of a conference leg, and guards both
 * with this object's monitor. An outgoing record starts with call id -1 and is given its real id
 * through updateCallId. Every later update must carry the same id, or it is logged and refused
 * with false. Accept and end times are also written to call history, keyed by the record's create
 * time. After cancelCallMng clears the record, every update on it returns false.
 */
package com.lanvazo.android.sip.service;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Message;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.history.HistoryUtils;

public class CallManager
{
	private static final String TAG = "[EASIIO]CallManager";
	
	public static final int MAKE_VOIP_CALL_SUCCESS = 0;			//PJSIP call成功
	public static final int MAKE_VOIP_CALL_FAILED = -1;			//PJSIP call失败
	public static final int MAKE_VOIP_CALL_FAILED_CLOSED = 1;		//PJSIP没有打开
	public static final int MAKE_VOIP_CALL_FAILED_NOT_SUPPORT_3G_4G = 2;	//不支持3G/4G网络下网络电话功能
	
	/**当前呼叫的数据*/
	private CallInfo mCallInfo = new CallInfo();
	/**
	 * Held apart from mCallInfo so a conference leg can be tracked alongside the main call;
	 * cancelConference sets it to null, while unAliveConference only marks it ended.
	 */
	private CallInfo mConferenceCallInfo = new CallInfo();
	
	/**
	 * 号码呼叫失败，因为此时还处于通话中
	 */
	public static final int MAKE_VOIP_CALL_FAILED_BUSY = 3;
	
	/**
	 * 号码呼叫失败，因为SIP仍在启动中
	 */
	public static final int MAKE_VOIP_CALL_FAILED_SIP_STARTING = 4;
	
	/**
	 * Unlike the other updaters this does not compare ids, because a fresh outgoing record still
	 * holds -1; it returns false only when no record exists.
	 */
	public boolean updateCallId(int callId)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{		
				mCallInfo.setCallId(callId);
				result = true;
			}
		}
		return result;
	}
	
	public boolean updateHoldState(int callId, boolean isHold)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				// Events for any other call id are dropped, so a late event from an earlier call
				// cannot change the current record.
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateHoldState failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setHold(isHold);		
					result = true;
				}
				
			}
		}
		return result;
	}
	
	public boolean updateRejectState(int callId, boolean isReject)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateRejectState failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setReject(isReject);
					result = true;
				}
				
			}
		}
		return result;
	}
	
	public boolean setAcceptTime(int callId, long acceptTime)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "setAcceptTime failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setAcceptTime(acceptTime);
					// The history row is found by the record's create time, so this relies on
					// createNewOutCallInfo or the incoming record having set it.
					HistoryDAO.updateHistoryAcceptTime(EasiioApp.getContextEasiio(), mCallInfo.getCreateTime(), acceptTime);
					result = true;
				}
				
			}
		}
		return result;
	}
	
	public void setEndTime(int callId, long endTime)
	{
		synchronized (this)
		{
			if (mCallInfo != null)
			{
				if (mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "setEndTime failed, callId = " + callId);
				}
				else
				{
					// Total bytes received plus sent for the uid Binder.getCallingUid() reports,
					// counted since boot rather than per call.
					long traffic = (TrafficStats.getUidRxBytes(Binder.getCallingUid()))
							+ (TrafficStats.getUidTxBytes(Binder.getCallingUid()));

					// Subtracting the count stored for this call's create time leaves the bytes
					// used during the call; e.g. 5,242,880 now minus 4,194,304 stored gives
					// 1,048,576.
					traffic -= HistoryUtils.getTrafficStatics(EasiioApp.getContextEasiio(), mCallInfo.getCreateTime());

					HistoryDAO.updateHistoryEndTimeAndTraffic(EasiioApp.getContextEasiio(), mCallInfo.getCreateTime(),
							endTime, traffic);

					// Integer division by 1024 rounds down, so 1,048,576 bytes shows as "1024KB"
					// and 800 bytes still sends a toast reading "0KB"; no toast is sent when
					// traffic is zero or negative.
					if (traffic > 0)
					{
						try
						{
							String traffic_str = EasiioApp.getContextEasiio().getString(R.string.msg_call_traffic_statistics,
									traffic / 1024 + "KB");
							Intent intent = new Intent("com.belbefen.android.action.ACTION_SHOW_TOAST");
							intent.putExtra("com.belbefen.android.extra.EXTRA_TOAST_CONTENT", traffic_str);
							EasiioApp.getContextEasiio().sendBroadcast(intent);
						}
						catch (Exception e)
						{
							// A failure while building or broadcasting the toast is only printed,
							// and the history update above has already been written.
							e.printStackTrace();
						}

					}
				}

			}
		}
	}
	
	public boolean updateCallState(int callId, String callState)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateCallState failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setCallState(callState);
					result = true;
				}
				
				
			}
		}
		return result;
	}
	
	public boolean updateCallAlive(int callId, boolean callAlive)
	{
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateCallAlive failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setAlive(callAlive);
					result = true;
				}
			}
		}
		return result;
	}	
	public boolean updateVideoEnableState(int callId, boolean enable) {
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateVideoEnableState failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setVideoEnable(enable);
					result = true;
				}
			}
		}
		return result;
	}
	
	public boolean updateCameraIndex(int callId, int cameraIndex) {
		boolean result = false;
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				if(mCallInfo.getCallId() != callId)
				{
					MarketLog.e(TAG, "updateCameraIndex failed, callId = " + callId);
				}
				else
				{
					mCallInfo.setCameraIndex(cameraIndex);
					result = true;
				}
			}
		}
		return result;
	}
	//得到当前的呼叫
	public CallInfo getCurrentCallInfo()
	{
		synchronized (this)
		{
			// Returns the shared record itself, not a copy, and null after cancelCallMng; changes
			// made through it bypass this lock.
			return mCallInfo;
		}
	}
	
	//初始化呼入的参数
	public void createNewInCallInfo(CallInfo callInfo)
	{
		synchronized (this)
		{
			synchronized (this)
			{
				// Adopts the caller's object as it is, so every field of an incoming call must be
				// set before this call.
				mCallInfo = callInfo;
			}
		}
	}

	//初始化呼出去的参数
	public synchronized void createNewOutCallInfo(
			String numer,
			String partnerUUID,
			String partnerName,
			long makecalltime,	
			String domain,
			int hasVideo)
	{
		// Plain calls carry no custom header: withHeader is false and the header name and value
		// are empty strings.
		createNewOutCallInfo(numer, partnerUUID, partnerName, makecalltime,domain , false, "", "", hasVideo);
	}
	public void createNewOutCallInfo
			(
					String numer,
					String partnerUUID,
					String partnerName,
					long makecalltime,	
					String domain,
					boolean withHeader,
					String m_headerName,
					String m_headerValue,
					int hasVideo
			) {
		synchronized (this)
		{
			synchronized (this)
			{
				mCallInfo = new CallInfo();
				// -1 marks a call id not yet known; updateCallId must run before any id-checked
				// update can match.
				mCallInfo.setCallId(-1);
				mCallInfo.setCallState("init");
				mCallInfo.setIncoming(false);
				mCallInfo.setHold(false);
				mCallInfo.setAlive(true);
				mCallInfo.setPartnerContact(numer);
				mCallInfo.setPartnerUUID(partnerUUID);
				mCallInfo.setPartnerName(partnerName);
				mCallInfo.setCallDomain(domain);
				mCallInfo.setCreateTime(makecalltime);
				mCallInfo.setAcceptTime(0);
				mCallInfo.setReject(false);
				mCallInfo.setWithHeader(withHeader);
				mCallInfo.setHeaderName(m_headerName);
				mCallInfo.setHeaderValue(m_headerValue);
				mCallInfo.setHasVideo(hasVideo);
				// Video starts enabled only when hasVideo is exactly 1; any other value leaves it
				// off.
				mCallInfo.setVideoEnable(hasVideo == 1);
				// With zero or one camera the index is 0, otherwise 1; e.g. a device reporting two
				// cameras starts at index 1.
				mCallInfo.setCameraIndex(ServicePJSIP.getInstance().getCameraNumber() <= 1 ? 0 : 1);
			}
		}
	}

	public void cancelCallMng()
	{
		synchronized (this)
		{
			if(mCallInfo != null)
			{
				// The record is marked ended before the reference is dropped, so anyone still
				// holding it from getCurrentCallInfo sees isAlive false.
				mCallInfo.setAlive(false);
				mCallInfo = null;
			}
		}
	}
	
	public boolean hasCallAlive()
	{
		synchronized (this)
		{
			return mCallInfo != null ? mCallInfo.isAlive() : false;
		}
	}
	
	public int make_conference_call(String callnumber, String fromnumber,String domain) {
		
		MarketLog.w(TAG, "make conference call, call numer = " + callnumber + ", fromnumber=" + fromnumber + ", domain = " +domain);
			
		// Whatever PJSIP_make_call returns is both returned to the caller and stored as the
		// conference record's call id.
		int result = ServicePJSIP.getInstance().getWrapper().PJSIP_make_call(callnumber, fromnumber, domain, 0);
		
		make_conference_call_complete(result, callnumber, fromnumber);
	
		return result;
		
	}
	
	public void make_conference_call_complete(int call_id, String partner_number, String network_type)
	{	
		long now = System.currentTimeMillis();
	
		createConferenceCallInfo(
				call_id,
				partner_number,
				now
		);

		// Posts MSG_MAKE_CONFERENCE_CALL_COMPLETE to the service handler after the conference
		// record is built, so the handler can read it through getConferenceCallInfo.
		Message msg = ServicePJSIP.getInstance().getHandler().obtainMessage(ServicePJSIP.MSG_MAKE_CONFERENCE_CALL_COMPLETE);
		ServicePJSIP.getInstance().getHandler().sendMessage(msg);
	
	}
	
	//初始化CONFERENCE 呼出去的参数
	public synchronized void createConferenceCallInfo(
			int mCall_id,
			String numer,	
			long makecalltime)
	{		
		// Each conference call replaces any earlier conference record outright; partner UUID,
		// name, domain and video fields stay at their CallInfo defaults.
		mConferenceCallInfo = new CallInfo();
		mConferenceCallInfo.setCallId(mCall_id);
		mConferenceCallInfo.setCallState("init");
		mConferenceCallInfo.setIncoming(false);
		mConferenceCallInfo.setHold(false);
		mConferenceCallInfo.setAlive(true);
		mConferenceCallInfo.setPartnerContact(numer);
		mConferenceCallInfo.setCreateTime(makecalltime);
		mConferenceCallInfo.setAcceptTime(0);
		mConferenceCallInfo.setReject(false);
	}
	
	public synchronized CallInfo getConferenceCallInfo()
	{
		return mConferenceCallInfo;
	}
	
	public synchronized void setConferenceAcceptTime(long acceptTime)
	{
		if(mConferenceCallInfo != null)
		{
			mConferenceCallInfo.setAcceptTime(acceptTime);
		}		
	}
	
	public synchronized boolean cancelConference()
	{
		boolean result = false;
		if(mConferenceCallInfo != null)
		{		
			mConferenceCallInfo.setAlive(false);
			mConferenceCallInfo = null;
			result = true;
		}
		return result;
	}	
	
	/**
	 * Needs both a record and a live flag, so it is false after either cancelConference or
	 * unAliveConference.
	 */
	public synchronized boolean isInConference()
	{
		if ((mConferenceCallInfo != null) && (mConferenceCallInfo.isAlive()) )
		{
			return true;
		}
		return false;
	}
	
	public synchronized void unAliveConference()
	{
		if(mConferenceCallInfo != null)
		{
			mConferenceCallInfo.setAlive(false);
		}
	}
}
