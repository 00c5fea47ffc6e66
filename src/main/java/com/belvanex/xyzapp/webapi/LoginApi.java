package com.belvanex.xyzapp.webapi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.a.a.a.m;
import com.a.a.p;
import com.a.a.u;
import com.google.a.e;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.auth.LoginErrorResponse;
import com.belvanex.xyzapp.webapi.auth.MailErrorResponse;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginApi extends BaseApiClient {

    public LoginApi(Context ctx) {
        super(ctx);
    }

    // SHA-1 of password followed by salt, as lower-case hex
    private String hashPassword(String password, String salt) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] digest = new byte[]{};

        try {
            digest = md.digest((password + salt).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    private void loginWithPassword(final String token, final String email, final String password, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_login);
        m request = new m(0, apiUrl, null,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LoginErrorResponse resultObj = new e().a(response.toString(), LoginErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new LoginErrorResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("EMAIL", email);
                headers.put("PASS", hashPassword(password, token));
                return headers;
            }
        };

        request.setRetryPolicy(new com.a.a.e(
                30000,
                1,
                1.0F));

        requestQueue.a(request);
    }

    private void requestLogin(final String email, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_send_login_request);
        m request = new m(0, apiUrl, null,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("requestLogin", response.toString());
                        LoginErrorResponse resultObj = new e().a(response.toString(), LoginErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        Log.e("requestLogin", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new LoginErrorResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("EMAIL", email);
                return headers;
            }
        };

        request.setRetryPolicy(new com.a.a.e(
                30000,
                1,
                1.0F));

        requestQueue.a(request);
    }

    public void forgotPassword(final String email, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_forgot_password) + "?EMAIL=" + Uri.encode(email);
        m request = new m(0, apiUrl, null,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("forgotPassword", response.toString());
                        MailErrorResponse resultObj = new e().a(response.toString(), MailErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        Log.e("forgotPassword", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new MailErrorResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };

        request.setRetryPolicy(new com.a.a.e(
                30000,
                1,
                1.0F));

        requestQueue.a(request);
    }

    public void login(final String email, final String password, final ResultCallback callback) {
        // The first request returns a token that salts the password hash of the second
        requestLogin(email, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.isSuccess()) {
                    loginWithPassword(response.returnMessage, email, password, new ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            if (null != callback)
                                callback.onResult(response);
                        }
                    });
                } else {
                    if (null != callback)
                        callback.onResult(response);
                }
            }
        });
    }
}
