/*
 * Callbacks for taps on settings items, one method per item; the message-content and
 * call-history-detail taps also pass a Bundle of arguments.
 */
package com.belbefen.android.settings;

import android.os.Bundle;

public interface OnClickSettingViewListener {
	void onClickMyAccount();
	void onClickMessageItem();
	void onClickMessageContent(Bundle args);
	void onClickCallHistoryItem();
	void onClickCallHistoryDetail(Bundle args);
	void onClickVoipSetting();
	void onClickRebindPhone();
	void onClickRebindEmail();
	void onClickResetPassword();
	void onClickDefaultCard();
	void onClickSubmitFeedback();
	void onClickFeedback();
	void onClickRateApp();
	void onClickAboutApp();
}
