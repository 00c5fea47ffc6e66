/*
 * Sends the two registration lookups for a device serial number through the Volley queue inherited
 * from BaseApiClient. Both are GET requests to fixed resource URLs with no query string; the
 * serial travels in a serial_number header beside the app key under access_key. Success bodies are
 * mapped by Gson onto the redirect response classes, errors yield an empty response passed through
 * markServerUnavailable, and either result goes to the optional callback.
 */
package com.belvanex.xyzapp.webapi.collection2;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.redirect.RedirectBaseResponse;
import com.belvanex.xyzapp.webapi.redirect.RedirectResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationApi extends BaseApiClient {
    public RegistrationApi(Context context) {
        super(context);
    }

    /**
     * The reply is parsed as RedirectBaseResponse; serialNumber is final because the anonymous
     * request subclass reads it inside getHeaders.
     */
    public void checkSerialNumber(final String serialNumber, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_registration_check_serial_number);

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        RedirectBaseResponse response = gson.fromJson(json.toString(), RedirectBaseResponse.class);
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }

                    @Override
                    public void onResponse(JSONObject json) {
                        parseResponse(json);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new RedirectBaseResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // These header names differ from the key and memberID headers that ModelApi sends.
                headers.put("access_key", SessionStore.getAppKey());
                headers.put("serial_number", serialNumber);
                return headers;
            }
        };

        // Same policy as the model calls: 30000 ms first timeout, one retry, multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Sends the same two headers as checkSerialNumber and adds member_token from the session
     * access token; the reply is parsed as RedirectResponse.
     */
    public void getRegistrationRedirect(final String serialNumber, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_registration_redirect);

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        RedirectResponse response = gson.fromJson(json.toString(), RedirectResponse.class);
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }

                    @Override
                    public void onResponse(JSONObject json) {
                        parseResponse(json);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new RedirectResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("access_key", SessionStore.getAppKey());
                headers.put("serial_number", serialNumber);
                // The token is read from SessionStore when Volley builds the headers, so it
                // reflects the session at send time.
                headers.put("member_token", SessionStore.getAccessToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }
}
