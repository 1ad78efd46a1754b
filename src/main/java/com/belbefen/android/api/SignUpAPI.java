/*
 * Sends four phone-number account requests (sign-up code, registration, password-reset code,
 * password reset) as form-encoded POSTs through the shared Volley queue from EasiioApp. Each reply
 * is reduced to a success flag and an int result code for an IResponseListener. Every method
 * builds a StringRequest from three parts: a success callback that parses the JSON body, an error
 * callback, and a getParams override for the form fields. It then tags the request and queues it.
 * Replies are read as an outer object whose "response" object holds "status" and, when that is not
 * "ok", a numeric "code". Codes it does not recognise, parse failures and transport errors all map
 * to that method's generic failure constant. A null listener makes every outcome silent.
 */
package com.belbefen.android.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpAPI {
    private static final String TAG = "[EASIIO]SignUpAPI";

    /**
     * Result codes for signupGetVerifyCode. The groups reuse the same small ints, so a code only
     * has meaning next to the method that produced it; for example, 2 means the phone already
     * exists for sign-up codes but is the generic failure for forgot-password codes.
     */
    public static final int SIGNUP_GET_VERIFY_CODE_SUCCESS = 0;
    public static final int SIGNUP_GET_VERIFY_CODE_FAILED_SERVER = 1;
    public static final int SIGNUP_GET_VERIFY_CODE_FAILED_EXIST = 2;

    public static final int SIGN_UP_SUCCESS = 0;
    public static final int SIGN_UP_FAILED_SERVER = 1;
    public static final int SIGN_UP_FAILED_VERIFY_CODE = 2;
    public static final int SIGN_UP_FAILED_DUPLICATE = 3;


    /**
     * Result codes for resetPasswordGetVerifyCode.
     */
    public static final int FORGOT_PASSWORD_GET_VERIFY_CODE_SUCCESS = 0;
    public static final int FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED_NOT_EXIST = 1;
    public static final int FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED = 2;
    public static final int FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED_SEND = 3;

    /**
     * Result codes for resetPasswordByVerifyCode.
     */
    public static final int RESET_PASSWORD_SUCCESS = 0;
    public static final int RESET_PASSWORD_FAILED = 1;
    public static final int RESET_PASSWORD_FAILED_VERIFY_CODE = 2;
    public static final int RESET_PASSWORD_FAILED_PASSWORD = 3;

    /**
     * Maps the reply as follows: status "ok" gives (true, RESET_PASSWORD_SUCCESS, null), code 4
     * gives FAILED_VERIFY_CODE, code 2 gives FAILED_PASSWORD, and anything else gives
     * RESET_PASSWORD_FAILED. Unlike the other methods, success and generic failure pass a null
     * message rather than "".
     */
    public static void resetPasswordByVerifyCode(Context mContext,
                                                 final String phone,
                                                 final String newPassword,
                                                 final String verifyCode,
                                                 final IResponseListener listener) {
        RequestQueue queue = EasiioApp.getQueue();
        StringRequest req = new StringRequest(Request.Method.POST,
                EasiioURLs.getResetPasswordByVerifyCodeUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            json = json.getJSONObject("response");
                            // A missing "response" or "status" throws JSONException here, which
                            // the catch turns into the generic failure below.
                            if (json.getString("status").equals("ok")) {
                                if (listener != null) {
                                    listener.onResponseResult(true, SignUpAPI.RESET_PASSWORD_SUCCESS, null);
                                }
                                return;
                            }
                            // Defaults to 0 when "code" is absent, so a non-ok reply without a
                            // code matches neither branch and ends in RESET_PASSWORD_FAILED
                            // without an exception.
                            int code = 0;
                            if (json.has("code")) {
                                code = json.getInt("code");
                            }
                            if (code == 4) {
                                if (listener != null) {
                                    listener.onResponseResult(false, SignUpAPI.RESET_PASSWORD_FAILED_VERIFY_CODE, "");
                                }
                                return;
                            } else if (code == 2) {
                                if (listener != null) {
                                    listener.onResponseResult(false, SignUpAPI.RESET_PASSWORD_FAILED_PASSWORD, "");
                                }
                                return;
                            }
                        } catch (Exception e) {
                            // This is the only method in the class that logs a parse failure; the
                            // others swallow it silently.
                            MarketLog.e(TAG, "resetPasswordByVerifyCode failed, e : " + e.toString());
                        }
                        // Reached after a caught exception or an unmatched code, such as code 0 or
                        // 5, so the listener cannot tell these cases apart.
                        if (listener != null) {
                            listener.onResponseResult(false, RESET_PASSWORD_FAILED, null);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, timeouts and error HTTP statuses, and
                // the listener gets the same generic failure as for an unrecognised server code.
                if (listener != null) {
                    listener.onResponseResult(false, RESET_PASSWORD_FAILED, null);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these fields when it builds the request body and sends them
                // form-encoded. The server receives the new password under the key "newpass".
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                params.put("newpass", newPassword);
                params.put("verify_code", verifyCode);
                return params;
            }
        };
        // The tag groups requests of this kind so that they can be cancelled together through
        // RequestQueue.cancelAll(tag).
        req.setTag(APIConstants.REQUES_TAG.RESET_PASSWORD_BY_VERIFY_CODE_TAG);
        // Queuing returns at once; exactly one of the two callbacks runs later, after the network
        // round trip.
        queue.add(req);
    }

    /**
     * Maps the reply as follows: status "ok" gives FORGOT_PASSWORD_GET_VERIFY_CODE_SUCCESS, code 2
     * gives FAILED_NOT_EXIST, code 3 gives FAILED_SEND, and anything else gives FAILED. Every
     * message is "".
     */
    public static void resetPasswordGetVerifyCode(Context mContext, final String phoneNumber, final IResponseListener listener) {
        RequestQueue queue = EasiioApp.getQueue();
        StringRequest req = new StringRequest(Request.Method.POST,
                EasiioURLs.sendResetPasswordCodeUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            jo = jo.getJSONObject("response");
                            if (jo.getString("status").equals("ok")) {
                                //OK
                                if (listener != null) {
                                    listener.onResponseResult(true, FORGOT_PASSWORD_GET_VERIFY_CODE_SUCCESS, "");
                                }
                                return;
                            } else {
                                // getInt throws if "code" is missing or not numeric; the empty
                                // catch then falls through to the generic failure.
                                int code = jo.getInt("code");
                                if (code == 2) {
                                    if (listener != null) {
                                        listener.onResponseResult(false, FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED_NOT_EXIST, "");
                                    }
                                    return;
                                } else if (code == 3) {
                                    if (listener != null) {
                                        listener.onResponseResult(false, FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED_SEND, "");
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {

                        }
                        //serious error
                        if (listener != null) {
                            // Reached on a parse exception or on any code other than 2 or 3, for
                            // example code 4.
                            listener.onResponseResult(false, FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED, "");
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // Transport-level failures share the generic code with unparseable replies.
                    listener.onResponseResult(false, FORGOT_PASSWORD_GET_VERIFY_CODE_FAILED, "");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The phone number is the only field sent; the server uses it to decide where the
                // reset code goes.
                params.put("phone", phoneNumber);
                return params;
            }
        };
        // This tag is not specific to password reset, so cancelling it also cancels any other
        // request given the same tag elsewhere.
        req.setTag(APIConstants.REQUES_TAG.SEND_VERIFY_CODE_TAG);
        queue.add(req);
    }

    /**
     * Maps the reply as follows: status "ok" gives SIGN_UP_SUCCESS and code 3 gives
     * SIGN_UP_FAILED_VERIFY_CODE. Every other case, including a failed parse or a transport error,
     * gives SIGN_UP_FAILED_SERVER.
     */
    public static void signupRegister(Context ctx, final String phoneNumber, final String verifyCode, final String password, final IResponseListener listener) {
        RequestQueue queue = EasiioApp.getQueue();
        StringRequest req = new StringRequest(Request.Method.POST,
                EasiioURLs.getRegisterUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            jo = jo.getJSONObject("response");
                            if (jo.getString("status").equals("ok")) {
                                if (listener != null) {
                                    listener.onResponseResult(true, SIGN_UP_SUCCESS, "");
                                }
                                return;
                            } else {
                                // getInt throws when "code" is absent, and the catch below routes
                                // that to SIGN_UP_FAILED_SERVER.
                                int code = jo.getInt("code");
                                if (code == 3) {
                                    if (listener != null) {
                                        listener.onResponseResult(false, SIGN_UP_FAILED_VERIFY_CODE, "");
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            //serious error
                        }
                        // Reached after a caught exception or any code other than 3, for example
                        // code 2.
                        if (listener != null) {
                            listener.onResponseResult(false, SIGN_UP_FAILED_SERVER, "");
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // Network errors are reported as SIGN_UP_FAILED_SERVER, the same code as a
                    // rejected or unreadable reply.
                    listener.onResponseResult(false, SIGN_UP_FAILED_SERVER, "");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phoneNumber);
                params.put("verify_code", verifyCode);
                // First and last name are always sent as empty strings.
                params.put("firstname", "");
                params.put("lastname", "");
                params.put("password", password);
                // The repeat field is filled from the same password value, so any server-side
                // check that the two fields match always passes.
                params.put("password_repeat", password);
                return params;
            }
        };
        // The tag lets pending registration requests be cancelled as a group.
        req.setTag(APIConstants.REQUES_TAG.SIGNUP_REGISTER_TAG);
        queue.add(req);

    }

    /**
     * Maps the reply as follows: status "ok" gives SIGNUP_GET_VERIFY_CODE_SUCCESS and code 2 gives
     * SIGNUP_GET_VERIFY_CODE_FAILED_EXIST. All other outcomes give
     * SIGNUP_GET_VERIFY_CODE_FAILED_SERVER.
     */
    public static void signupGetVerifyCode(Context ctx, final String phoneNumber, final IResponseListener listener) {
        RequestQueue queue = EasiioApp.getQueue();
        StringRequest req = new StringRequest(Request.Method.POST,
                EasiioURLs.getVerifyCodeUrl(),
                new Response.Listener<String>() {
                    // In this method we need to parse the server response
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            jo = jo.getJSONObject("response");
                            if (jo.getString("status").equals("ok")) {
                                //OK
                                if (listener != null) {
                                    listener.onResponseResult(true, SIGNUP_GET_VERIFY_CODE_SUCCESS, "");
                                }
                                return;
                            } else {
                                // A missing or non-numeric "code" throws here and ends in
                                // FAILED_SERVER through the catch.
                                int code = jo.getInt("code");
                                if (code == 2) {
                                    if (listener != null) {
                                        listener.onResponseResult(false, SIGNUP_GET_VERIFY_CODE_FAILED_EXIST, "");
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            //serious error
                        }
                        // Reached on a parse exception or any code other than 2.
                        if (listener != null) {
                            listener.onResponseResult(false, SIGNUP_GET_VERIFY_CODE_FAILED_SERVER, "");
                        }
                    }

                }, // Error part
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            // Transport errors are reported with the same code as an unexpected
                            // server reply.
                            listener.onResponseResult(false, SIGNUP_GET_VERIFY_CODE_FAILED_SERVER, "");
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The phone number is the only form field sent for a sign-up code request.
                params.put("phone", phoneNumber);
                return params;
            }

        };
        // This tag is separate from the password-reset code tag, so sign-up and reset code
        // requests can be cancelled independently.
        req.setTag(APIConstants.REQUES_TAG.SIGNUP_GET_VERIFY_CODE_TAG);
        queue.add(req);
    }
}
