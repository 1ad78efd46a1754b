/*
 * Stand-in for the native SIP and media engine (libpjsua_app.so with its media libraries), whose
 * JNI entry points this class declares on a phone. Plain Java, without network or media: it keeps
 * the account and the calls, and reports what the engine reports as notifications of nine strings
 * (function name and eight parameters) that PJSIP.getnotify() returns to ServicePJSIP. Each
 * notification falls due EVENT_STEP ms or a multiple after the action that causes it. The other
 * party of a call or message acts through the remote...() methods. Video, tone and codec calls
 * have nothing to act on here.
 */
package org.pjsip.pjsua;

import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class pjsua_appJNI {

	public static final long EVENT_STEP = 500;

	private static final class Call {
		final boolean incoming;
		String state;
		boolean held;
		final StringBuilder dtmf = new StringBuilder();

		Call(boolean incoming, String state) {
			this.incoming = incoming;
			this.state = state;
		}
	}

	private static final class Notification implements Comparable<Notification> {
		final long due;
		final long seq;
		final String[] fields;

		Notification(long due, long seq, String[] fields) {
			this.due = due;
			this.seq = seq;
			this.fields = fields;
		}

		@Override
		public int compareTo(Notification other) {
			return due != other.due ? (due < other.due ? -1 : 1) : (seq < other.seq ? -1 : (seq == other.seq ? 0 : 1));
		}
	}

	private static final PriorityQueue<Notification> sPending = new PriorityQueue<Notification>();
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();
	private static final Map<String, Integer> sCodecs = new HashMap<String, Integer>();
	private static final Map<Integer, String> sEndCodes = new HashMap<Integer, String>();
	private static final Map<Integer, String> sCalled = new HashMap<Integer, String>();
	private static long sSeq = 0;
	private static int sNextCallId = 0;
	private static String sPhone = null;
	private static String sRealm = null;
	private static boolean sRegistered = false;
	private static boolean sCalleeAnswers = true;
	private static int sMicLevel = -1;
	private static int sEchoType = -1;
	private static int sRegistrations = 0;
	private static String sLastTransfer = null;
	private static String sTransport = null;
	private static final List<String[]> sSent = new ArrayList<String[]>();

	private static long now() {
		return System.nanoTime() / 1000000L;
	}

	private static void post(int steps, String... fields) {
		String[] n = new String[9];
		for (int i = 0; i < n.length; i++) {
			n[i] = i < fields.length ? fields[i] : "";
		}
		sPending.add(new Notification(now() + steps * EVENT_STEP, sSeq++, n));
	}

	private static void postCallState(int steps, int callId, String state, String code) {
		post(steps, "onCallState", state, String.valueOf(callId), code);
	}

	private static String contact(String user) {
		return "sip:" + user + "@" + sRealm;
	}

	private static boolean isAnswered(Call call) {
		return "connecting".equals(call.state) || "confirmed".equals(call.state);
	}

	private static Call liveCall(int callId) {
		Call call = sCalls.get(callId);
		return (call == null || "disconnected".equals(call.state)) ? null : call;
	}

	private static Call confirmedCall(int callId) {
		Call call = sCalls.get(callId);
		return (call != null && "confirmed".equals(call.state)) ? call : null;
	}

	/**
	 * Ends the call now and reports it one step later with the given SIP code.
	 */
	private static int end(int callId, String code) {
		Call call = liveCall(callId);
		if (call == null) {
			return -1;
		}
		call.state = "disconnected";
		sEndCodes.put(callId, code);
		postCallState(1, callId, "disconnected", code);
		return 0;
	}

	/**
	 * The next notification that is due, or null. A call-state step planned for a call that has
	 * ended since is dropped.
	 */
	public static synchronized Object getnotify() {
		while (!sPending.isEmpty() && sPending.peek().due <= now()) {
			String[] n = sPending.poll().fields;
			if (!"onCallState".equals(n[0])) {
				return n;
			}
			int callId = Integer.parseInt(n[2]);
			Call call = sCalls.get(callId);
			if ("disconnected".equals(n[1])) {
				sCalls.remove(callId);
				return n;
			}
			if (call != null && !"disconnected".equals(call.state)) {
				call.state = n[1];
				return n;
			}
		}
		return null;
	}

	public static synchronized int setupuac(int accountId, String phone, String password, String realm,
			String proxy, int useProxy, String authId, String transport, String port, String instanceId) {
		if (isEmpty(phone) || isEmpty(realm) || isEmpty(proxy)) {
			return -1;
		}
		sPhone = phone;
		sRealm = realm;
		sTransport = transport;
		sRegistered = !isEmpty(password);
		sRegistrations += sRegistered ? 1 : 0;
		post(1, "onRegisterStatus", sRegistered ? "200" : "401");
		return 0;
	}

	public static synchronized int teardownuac() {
		sRegistered = false;
		sPhone = null;
		sRealm = null;
		sCalls.clear();
		sPending.clear();
		return 0;
	}

	public static synchronized void keepAliveFunction(int seconds) {
		if (sRegistered) {
			post(1, "onRegisterStatus", "200");
		}
	}

	public static synchronized int makecall(String callNumber, String fromNumber, String domain, int hasVideo) {
		if (!sRegistered || isEmpty(callNumber)) {
			return -1;
		}
		int callId = sNextCallId++;
		sCalls.put(callId, new Call(false, "outgoing"));
		sCalled.put(callId, callNumber);
		postCallState(1, callId, "early", "180");
		if (sCalleeAnswers) {
			postCallState(2, callId, "confirmed", "200");
		}
		return callId;
	}

	public static synchronized int makecallwithheader(String callNumber, String fromNumber, String domain,
			int hasVideo, String headerName, String headerValue) {
		return makecall(callNumber, fromNumber, domain, hasVideo);
	}

	public static synchronized int answercall(int callId, int code, int hasVideo) {
		Call call = liveCall(callId);
		if (call == null || !call.incoming || isAnswered(call)) {
			return -1;
		}
		if (code >= 300) {
			return end(callId, String.valueOf(code));
		}
		if (code >= 200) {
			call.state = "connecting";
			postCallState(1, callId, "connecting", "");
			postCallState(2, callId, "confirmed", "200");
		}
		return 0;
	}

	public static synchronized int hangcall(int callId) {
		Call call = liveCall(callId);
		if (call == null) {
			return -1;
		}
		return end(callId, isAnswered(call) ? "200" : (call.incoming ? "603" : "487"));
	}

	public static synchronized int hangcallwithheader(int callId, int hasVideo, String headerName,
			String headerValue) {
		return hangcall(callId);
	}

	public static synchronized int hold(int callId) {
		Call call = confirmedCall(callId);
		if (call == null) {
			return -1;
		}
		call.held = true;
		return 0;
	}

	public static synchronized int unhold(int callId) {
		Call call = confirmedCall(callId);
		if (call == null) {
			return -1;
		}
		call.held = false;
		return 0;
	}

	public static synchronized int dialdtmf(int callId, String digits) {
		Call call = confirmedCall(callId);
		if (call == null || digits == null) {
			return -1;
		}
		call.dtmf.append(digits);
		return 0;
	}

	/**
	 * The far end accepts the transfer (202) and the call leaves this phone.
	 */
	public static synchronized int transfercall(int callId, String dialString, String domain) {
		if (confirmedCall(callId) == null || isEmpty(dialString)) {
			return -1;
		}
		sLastTransfer = dialString + "@" + domain;
		return end(callId, "202");
	}

	public static synchronized int sendmessage(String destUrl, String fromNumber, String mimeType,
			String content) {
		if (!sRegistered || isEmpty(destUrl)) {
			return -1;
		}
		sSent.add(new String[] { destUrl, content });
		post(1, "onMessageStatus", "1", "200", destUrl, content, "OK");
		return 0;
	}

	/**
	 * The SIP MESSAGEs sent so far, each as destination URL and content, as the other parties get
	 * them.
	 */
	public static synchronized List<String[]> sentMessages() {
		return new ArrayList<String[]>(sSent);
	}

	/**
	 * The other party calls this phone. Returns the new call id, or -1 when no account is
	 * registered to receive the call.
	 */
	public static synchronized int remoteIncomingCall(String from, int hasVideo) {
		if (!sRegistered || isEmpty(from)) {
			return -1;
		}
		int callId = sNextCallId++;
		sCalls.put(callId, new Call(true, "incoming"));
		post(1, "onIncomingCall", contact(from), contact(sPhone), String.valueOf(callId), "",
				hasVideo == 1 ? "1" : "0", "");
		return callId;
	}

	/**
	 * The other party ends the call: 200 after the call was answered, 487 when the caller gives up
	 * on a ringing incoming call, 603 when the callee declines an outgoing one.
	 */
	public static synchronized boolean remoteHangup(int callId) {
		Call call = liveCall(callId);
		if (call == null) {
			return false;
		}
		return end(callId, isAnswered(call) ? "200" : (call.incoming ? "487" : "603")) == 0;
	}

	/**
	 * Whether the called party answers an outgoing call by itself one step after it rings (the
	 * default); if not, the call rings until remoteAnswer or remoteHangup.
	 */
	public static synchronized void remoteAnswersByItself(boolean answers) {
		sCalleeAnswers = answers;
	}

	/**
	 * The called party answers a ringing outgoing call.
	 */
	public static synchronized boolean remoteAnswer(int callId) {
		Call call = liveCall(callId);
		if (call == null || call.incoming || isAnswered(call)) {
			return false;
		}
		postCallState(1, callId, "confirmed", "200");
		return true;
	}

	/**
	 * The other party sends a SIP MESSAGE to this phone. False when no account is registered.
	 */
	public static synchronized boolean remoteMessage(String from, String mimeType, String body) {
		if (!sRegistered || isEmpty(from)) {
			return false;
		}
		post(1, "onMessage", contact(from), contact(sPhone), "", mimeType, body);
		return true;
	}

	/**
	 * The engine's state of a call (outgoing, early, incoming, connecting, confirmed,
	 * disconnected), or null when it has none.
	 */
	public static synchronized String registeredAccount() {
		return sRegistered ? sPhone : null;
	}

	/** The transport (UDP, TCP, TLS) of the last account set up. */
	public static synchronized String registeredTransport() {
		return sTransport;
	}

	/** How many times an account has been registered since the engine was loaded. */
	public static synchronized int registrations() {
		return sRegistrations;
	}

	/** The number an outgoing call dialled, or null. */
	public static synchronized String calledNumber(int callId) {
		return sCalled.get(callId);
	}

	/** The SIP code a call ended with (486 busy, 603 declined, 606 not acceptable, ...), or null. */
	public static synchronized String endCode(int callId) {
		return sEndCodes.get(callId);
	}

	/** The microphone level last set (0 mutes), or -1. */
	public static synchronized int micLevel() {
		return sMicLevel;
	}

	/** The echo canceller type the stack was last set up with, or -1. */
	public static synchronized int echoType() {
		return sEchoType;
	}

	/** Where the last accepted transfer sent its call (number@domain), or null. */
	public static synchronized String lastTransfer() {
		return sLastTransfer;
	}

	public static synchronized String callState(int callId) {
		Call call = sCalls.get(callId);
		return call == null ? null : call.state;
	}

	public static synchronized boolean isHeld(int callId) {
		Call call = sCalls.get(callId);
		return call != null && call.held;
	}

	public static synchronized String dtmfDigits(int callId) {
		Call call = sCalls.get(callId);
		return call == null ? null : call.dtmf.toString();
	}

	public static synchronized int resetcodec() {
		sCodecs.clear();
		return 0;
	}

	public static synchronized int setcodec(String name, int priority) {
		sCodecs.put(name, priority);
		return 0;
	}

	/** The codecs set since the last reset, with their priorities. */
	public static synchronized Map<String, Integer> codecs() {
		return new HashMap<String, Integer>(sCodecs);
	}

	public static int setuaversion(String version) {
		return 0;
	}

	public static synchronized void setEchoType(int echoType) {
		sEchoType = echoType;
	}

	public static synchronized int adjustmiclevel(int level) {
		sMicLevel = level;
		return 0;
	}

	public static int adjustspeakerlevel(int level) {
		return 0;
	}

	public static synchronized int streamfile(int callId, String fileName) {
		return liveCall(callId) == null ? -1 : 0;
	}

	public static int reinittoneplayer() {
		return 0;
	}

	public static int destroytoneplayer() {
		return 0;
	}

	public static int playtone(String filePath) {
		return 0;
	}

	public static int playfile(String filePath) {
		return 0;
	}

	public static void rotateVideoWindow(int orientation) {
	}

	public static void positionVideoWindow(int xCenter, int yCenter) {
	}

	public static void stopSendVideo(int callId) {
	}

	public static void startSendVideo(int callId) {
	}

	public static void sendInfoXmlRequest(int callId, String request) {
	}

	public static void setIncomingVideoRenderer(Surface surface) {
	}

	public static void videoSupportP2P(int enable) {
	}

	public static void setOpenGlRotation(float orientation) {
	}

	public static void setOpenGlTranslation(float tx, float ty, float sx) {
	}

	public static void videoSetSettings(int width, int height, int fps, int bitRate) {
	}

	public static void setCameraRotation(int rotation) {
	}

	public static void startSendKeyframe(int callId) {
	}

	public static void startDesktopShare() {
	}

	public static void stopDesktopShare() {
	}

	public static void setVideoSkipFrames(int skippedFrames) {
	}

	public static int getVideoStreamWidth() {
		return 0;
	}

	public static int getVideoStreamHeight() {
		return 0;
	}

	public static synchronized int sendUserData(int callId, int type, int start, int length, String payload) {
		return liveCall(callId) == null ? -1 : 0;
	}

	public static synchronized int switchCamera(int callId, int camera) {
		return liveCall(callId) == null ? -1 : 0;
	}

	public static synchronized int notifyScreenOrientationChanged(int callId, int orientation) {
		return liveCall(callId) == null ? -1 : 0;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
