package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.api.network.HttpClientFactory;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.lanvazo.android.logging.MarketLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A POST StringRequest with a fixed form and one fixed tag, as the API classes send them. The form
 * is built when the call is made, so later changes to the stored account don't reach it.
 */
class FormRequest extends StringRequest {
	private static final String TAG = "[EASIIO]FormRequest";

	/** Code reported when no reply was read. */
	static final int NETWORK_ERROR = -1;

	private final Map<String, String> mParams;

	FormRequest(String url, Map<String, String> params, int tag,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, listener, errorListener);
		mParams = params;
		setTag(tag);
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	/** Queues the request on the app's queue. */
	static void add(String url, Map<String, String> params, int tag,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		EasiioApp.getQueue().add(new FormRequest(url, params, tag, listener, errorListener));
	}

	/**
	 * Sends a call whose reply is {"response":{"status":"ok"|"error","code":n}} and reports it once:
	 * success is status "ok", code is the reply's code (0 for "ok" without one) and msg the raw
	 * body. Without a readable reply the listener gets (false, failCode, null).
	 */
	static void send(String url, Map<String, String> params, int tag,
			final IResponseListener listener, final int failCode) {
		add(url, params, tag, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				boolean ok = false;
				int code = failCode;
				try {
					JSONObject json = new JSONObject(response).getJSONObject("response");
					ok = "ok".equals(json.getString("status"));
					code = json.has("code") ? json.getInt("code") : (ok ? 0 : failCode);
				} catch (Exception e) {
					MarketLog.e(TAG, "unreadable reply : " + e.toString());
				}
				if (listener != null) {
					listener.onResponseResult(ok, code, response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onResponseResult(false, failCode, null);
				}
			}
		});
	}

	static void send(String url, Map<String, String> params, int tag, IResponseListener listener) {
		send(url, params, tag, listener, NETWORK_ERROR);
	}

	/** True when the reply's "response" has status "ok". */
	static boolean isOk(String response) {
		try {
			return "ok".equals(new JSONObject(response).getJSONObject("response").getString("status"));
		} catch (Exception e) {
			return false;
		}
	}

	/** A form of key/value pairs; null values are sent as "". */
	static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		}
		return params;
	}

	/** A form naming the signed-in user (easiio_id, access_token) plus the given pairs. */
	static Map<String, String> userParams(Context context, String... keyValues) {
		Map<String, String> params = params(keyValues);
		if (!params.containsKey(APIConstants.CUSTOM_PARAM.EASIIO_ID)) {
			params.put(APIConstants.CUSTOM_PARAM.EASIIO_ID,
					String.valueOf(EasiioProviderHelper.getCurrentUserId(context)));
		}
		String token = EasiioProviderHelper.getCurrenAccessToken(context);
		params.put("access_token", token == null ? "" : token);
		return params;
	}

	/**
	 * Posts the form over the shared HttpClient and waits: for callers on background threads that
	 * use the reply. Returns the body of a 200 reply, else null.
	 */
	static String postAndWait(String url, Map<String, String> params) {
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.entrySet()) {
				form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = HttpClientFactory.getHttpClient().execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return body;
			}
			MarketLog.e(TAG, "postAndWait " + url + " : HTTP " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			MarketLog.e(TAG, "postAndWait " + url + " failed : " + e.toString());
		}
		return null;
	}
}
