/*
 * Checks how the history list merges and replaces its two sources of rows, and how the phone call
 * log is read, grouped and deleted through CallLogUtils. calls builds in-memory beans whose
 * numbers encode kind and date, and shown flattens whatever the adapter holds, so each assertion
 * compares one readable string. The second test seeds a contact and call log rows through AppHost
 * before querying them.
 */
package com.belbefen.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.CallLog.Calls;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogRulesTest extends HostedTest {

	/**
	 * Each bean's number is the kind prefix plus its date, so calls(true, 40) yields number v40
	 * dated 40; passing no dates gives an empty list, not null.
	 */
	static List<RingOutHistoryBean> calls(boolean voip, long... dates) {
		List<RingOutHistoryBean> list = new ArrayList<RingOutHistoryBean>();
		for (long date : dates) {
			RingOutHistoryBean bean = new RingOutHistoryBean();
			bean.isVoipCall = voip;
			bean.number = (voip ? "v" : "p") + date;
			bean.date = date;
			list.add(bean);
		}
		return list;
	}

	/**
	 * Joins the numbers in adapter order with single spaces; trim drops the trailing space, so an
	 * empty adapter gives an empty string.
	 */
	static String shown(RingOutHistoryAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(((RingOutHistoryBean) adapter.getItem(i)).number).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void appAndPhoneCallsMergeNewestFirstAndEachKindIsReplacedAlone() {
		RingOutHistoryAdapter adapter = new RingOutHistoryAdapter(mApp);
		adapter.updateCallLog(calls(false, 50, 30));
		adapter.updateVoipCall(calls(true, 40, 30, 10));
		// Rows sort by date, newest first; at the tie on 30 the app call v30 comes before the
		// phone call p30.
		assertEquals("p50 v40 v30 p30 v10", shown(adapter));
		adapter.updateCallLog(calls(false, 60));
		assertEquals("p60 v40 v30 v10", shown(adapter));
		// null leaves the app calls as they were, while the empty list two steps later removes
		// them all.
		adapter.updateVoipCall(null);
		assertEquals("p60 v40 v30 v10", shown(adapter));
		adapter.updateVoipCall(calls(true));
		assertEquals("p60", shown(adapter));
	}

	@Test
	public void phoneCallLogGivesHistoryTypesAndOneRowPerNumber() {
		long t = System.currentTimeMillis();
		AppHost.phoneContact("Ann", "13800000001");
		AppHost.callLog("13800000001", Calls.INCOMING_TYPE, 0, t - 4000);
		AppHost.callLog("13800000002", Calls.OUTGOING_TYPE, 5, t - 3000);
		AppHost.callLog("13800000001", Calls.INCOMING_TYPE, 20, t - 2000);
		AppHost.callLog("13800000003", Calls.MISSED_TYPE, 0, t - 1000);
		List<String> rows = new ArrayList<String>();
		for (RingOutHistoryBean bean : CallLogUtils.getCallLogSummarys(mApp)) {
			rows.add(bean.number + ":" + bean.type + ":" + bean.name);
		}
		// One row per number, ordered by its newest entry: ...03 at t-1000, ...01 at t-2000, ...02
		// at t-3000; only ...01 has a contact, so the others carry a null name.
		assertEquals(Arrays.asList("13800000003:11:null", "13800000001:10:Ann", "13800000002:13:null"), rows);
		List<RingOutHistoryBean> ann = CallLogUtils.getCallLogsByNumber(mApp, "13800000001");
		assertEquals(2, ann.size());
		// Packs both types into one number so one assertion also checks the order: the newer
		// entry, 20 s long, comes first.
		assertEquals("answered, then rejected", 10 * 100 + 12, ann.get(0).type * 100 + ann.get(1).type);
		assertNull(CallLogUtils.getCallLogsByNumber(mApp, ""));
		CallLogUtils.deleteCallLogsByNumber(mApp, "13800000001");
		assertEquals(0, CallLogUtils.getCallLogsByNumber(mApp, "13800000001").size());
		assertEquals(2, CallLogUtils.getCallLogSummarys(mApp).size());
		// 3725 s is 1 h, 2 min and 5 s; a negative length gives all zeros.
		assertEquals("01:02:05", CallLogUtils.getLength(3725));
		assertEquals("00:00:00", CallLogUtils.getLength(-5));
	}
}
