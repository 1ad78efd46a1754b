package com.lanvazo.android.sip.client;

/**
 * How a call screen's work ended. Ending reasons: 1 ended by the user, 2 disconnected, 3 no
 * active call, 4 service or binding error (the error code tells which), 5 rejected by the other
 * party.
 */
public class CompletionInfo {
	private final boolean mSuccess;
	private final boolean mCallLevel;
	private final int mEndingReason;
	private final int mErrorCode;
	private final int mStatusCode;
	private final String mDescription;
	private final boolean mByService;

	public CompletionInfo(boolean success, boolean callLevel, int endingReason, int errorCode, int statusCode,
			String description, boolean byService) {
		mSuccess = success;
		mCallLevel = callLevel;
		mEndingReason = endingReason;
		mErrorCode = errorCode;
		mStatusCode = statusCode;
		mDescription = description;
		mByService = byService;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public int getEndingReason() {
		return mEndingReason;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return "CompletionInfo[success=" + mSuccess + ", callLevel=" + mCallLevel + ", endingReason=" + mEndingReason
				+ ", errorCode=" + mErrorCode + ", statusCode=" + mStatusCode + ", description=" + mDescription
				+ ", byService=" + mByService + "]";
	}
}
