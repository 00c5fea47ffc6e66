/*
 * Signs a user in to the web API through two chained GET requests, and also requests a
 * forgot-password mail and fetches the app key. Each request is a Volley JsonObjectRequest added
 * to the inherited requestQueue. Gson maps the JSON reply onto an ApiResponse subtype. On a Volley
 * error the callback instead gets a fresh response passed through markServerUnavailable. Headers
 * are built in getHeaders and read the app key from SessionStore, so prepare has to have stored a
 * key before the other calls. login runs requestLogin first, then passes the token from its reply
 * to loginWithPassword, which sends the password only as a salted hash.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.auth.LoginErrorResponse;
import com.belvanex.xyzapp.webapi.auth.MailErrorResponse;
import com.belvanex.xyzapp.webapi.auth.ResponseMessage;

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

        // An empty array is the fallback, so a failed encoding step makes the method return an
        // empty string rather than throw.
        byte[] digest = new byte[]{};

        try {
            digest = md.digest((password + salt).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();

        // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so leading
        // zeros survive: byte 0x0A gives 10+256=266, "10a", then "0a". Byte -1 gives 255+256=511,
        // "1ff", then "ff". A 20-byte SHA-1 digest becomes 40 characters.
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * The token comes from a successful requestLogin reply and serves as the salt, so the server
     * can rebuild the same hash. The plain password never leaves the device; only its hex hash
     * goes out, in the PASS header.
     */
    private void loginWithPassword(final String token, final String email, final String password, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_login);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any parsed reply is handed on whatever its retCode, so callers have to
                        // check isSuccess themselves.
                        LoginErrorResponse resultObj = new Gson().fromJson(response.toString(), LoginErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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

        // Volley's DefaultRetryPolicy takes a 30000 ms first timeout, 1 retry and a backoff
        // multiplier of 1.0. The retry's timeout grows by timeout × 1.0, so a slow server gets a
        // 30 s try and then a 60 s try before the error listener runs.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        requestQueue.add(request);
    }

    /**
     * First step of login: a successful reply carries in returnMessage the token that
     * loginWithPassword uses as the salt.
     */
    private void requestLogin(final String email, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_send_login_request);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("requestLogin", response.toString());
                        LoginErrorResponse resultObj = new Gson().fromJson(response.toString(), LoginErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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

        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        requestQueue.add(request);
    }

    public void forgotPassword(final String email, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_forgot_password) + "?EMAIL=" + Uri.encode(email);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("forgotPassword", response.toString());
                        MailErrorResponse resultObj = new Gson().fromJson(response.toString(), MailErrorResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("forgotPassword", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new MailErrorResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Only the app key is sent as a header here, because the email already travels in
                // the URL.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };

        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        requestQueue.add(request);
    }

    /**
     * Makes sure the app key is there before the other calls: when SessionStore has none, one is
     * fetched from the developer host and stored. The callback gets the key reply, or a success
     * carrying the stored key when none had to be fetched.
     */
    public void prepare(final ResultCallback callback) {
        // When a key is already cached, the callback is answered at once and no request is made.
        if (SessionStore.getAppKey() != null) {
            if (null != callback) {
                ResponseMessage resultObj = new ResponseMessage();
                // returnCode is left at its int default of 0, so isSuccess() on this object is
                // true.
                resultObj.returnMessage = SessionStore.getAppKey();
                callback.onResult(resultObj);
            }
            return;
        }
        // This request goes to the developer host rather than buildApiUrl's host, and it carries
        // no key header, since no key exists yet.
        String apiUrl = buildDeveloperUrl(R.string.api_get_access_key);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseMessage resultObj = new Gson().fromJson(response.toString(), ResponseMessage.class);
                        // The key is stored only on success, so a failed reply leaves SessionStore
                        // without a key and the next prepare call fetches again.
                        if (resultObj.isSuccess())
                            SessionStore.setAppKey(resultObj.getMessage());
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("prepare", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new ResponseMessage()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("groupid", "GROUP_ID_PLACEHOLDER");
                headers.put("sourcename", "XYZgallery");
                return headers;
            }
        };

        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        requestQueue.add(request);
    }

    public void login(final String email, final String password, final ResultCallback callback) {
        // The first request returns a token that salts the password hash of the second
        requestLogin(email, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // A failed first step, whether a server reply or the unavailable marker, is passed
                // straight to the caller, and the password request is never sent.
                if (response.isSuccess()) {
                    // The reply's returnMessage is the salt. The inner callback forwards the final
                    // reply to the caller unchanged.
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
