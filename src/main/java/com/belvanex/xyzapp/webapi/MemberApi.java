/*
 * Calls the member endpoints with a session token: a GET loads the member profile for the token,
 * and a PUT sets a new password for it. Both requests carry the app key from SessionStore and the
 * token as headers. Gson maps each JSON reply onto a member response type, and a Volley error
 * reaches the callback as a fresh response passed through markServerUnavailable. Header values are
 * read only when Volley sends the request, so the app key must be in SessionStore by then.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.member.MemberBaseResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;
import com.belvanex.xyzapp.webapi.member.PasswordRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberApi extends BaseApiClient {

    public MemberApi(Context ctx) {
        super(ctx);
    }

    /**
     * The reply is parsed as MemberListResponse whatever its retCode, so the caller checks
     * isSuccess before reading the profile.
     */
    public void findProfileByToken(final String token, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_find_member_profile_by_token);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("findProfileByToken", response.toString());
                        MemberListResponse resultObj = new Gson().fromJson(response.toString(), MemberListResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("requestLogin", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new MemberListResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("token", token);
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
     * The new password is sent as written, inside a JSON body, unlike login's hashed header.
     */
    public void changePassword(final String token, final String newPassword, final ResultCallback callback) {
        String path = buildApiUrl(R.string.api_change_password_by_token);
        JSONObject obj = null;
        try {
            obj = new PasswordRequest(newPassword).toJson();
        } catch (JSONException e) {
            // If building the body fails, nothing is queued and the callback gets the marked
            // response straight away.
            if (null != callback)
                callback.onResult(markServerUnavailable(new MemberListResponse()));
            return;
        }
        // A PUT carrying a JSONObject body, which JsonObjectRequest sends as UTF-8 JSON.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, path, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("changePassword", response.toString());
                        // This reply maps onto MemberBaseResponse rather than the list type used
                        // by findProfileByToken.
                        MemberBaseResponse resultObj = new Gson().fromJson(response.toString(), MemberBaseResponse.class);
                        if (null != callback)
                            callback.onResult(resultObj);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("requestLogin", error.getMessage(), error);
                        if (null != callback)
                            callback.onResult(markServerUnavailable(new MemberBaseResponse()));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("token", token);
                return headers;
            }
        };

        // 30 s first timeout with one retry; a backoff of 1.0 doubles the retry's timeout to 60 s.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        requestQueue.add(request);
    }

}
