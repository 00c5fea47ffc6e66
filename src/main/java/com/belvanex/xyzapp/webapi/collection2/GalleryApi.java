/*
 * Fetches banner data from a remote developer API over Volley: each call builds a GET URL from a
 * string resource plus query parameters, queues a JsonObjectRequest, and hands the reply to a
 * ResultCallback. A reply is parsed with Gson; on a network error an empty response passed through
 * markServerUnavailable goes to the callback instead. The static accessKey is shared by every
 * instance and sent as the "key" header. requestAccessKey fills it from the server and
 * displaySoftwareBanner overwrites it from SessionStore. getSoftwareBanner chains a key fetch
 * before its banner request whenever the key is null.
 */
package com.belvanex.xyzapp.webapi.collection2;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.auth.ResponseMessage;
import com.belvanex.xyzapp.webapi.banner2.BannerListResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GalleryApi extends BaseApiClient {

    /**
     * Static, so a key fetched or overwritten through one instance is used by all instances;
     * getSoftwareBanner only fetches a new one when this is null, and it is read again each time a
     * request builds its headers.
     */
    private static String accessKey = "ACCESS_KEY_PLACEHOLDER";

    public GalleryApi(Context context) {
        super(context);
    }


    /**
     * Asks the server for an access key, identifying the caller with fixed groupid and sourcename
     * headers instead of the key header. The callback receives the parsed ResponseMessage on a
     * reply, or an empty one passed through markServerUnavailable on a network error; a null
     * callback is allowed.
     */
    private void requestAccessKey(final ResultCallback callback) {

        String url = buildDeveloperUrl(R.string.api_get_access_key);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("getAccesskey", response.toString());
                        Gson gson = new Gson();
                        ResponseMessage result = gson.fromJson(response.toString(), ResponseMessage.class);
                        // Only a successful reply replaces the shared key; on failure the previous
                        // value stays and the caller decides what to do from the result.
                        if (result.isSuccess()) {
                            accessKey = result.getMessage();
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("getAccesskey", error.getMessage(), error);
                        if (callback != null) {
                            ResponseMessage responseMessage = new ResponseMessage();
                            callback.onResult(markServerUnavailable(responseMessage));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("groupid", "GROUP_ID_PLACEHOLDER");
                headers.put("sourcename", "XYZgallery");
                return headers;
            }
        };

        // 30000 ms is the initial timeout, while the retry count and backoff multiplier are
        // Volley's defaults, so a slow server may be asked more than once before the error
        // listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Fetches the banner list for the given language, page, region, app type and banner type,
     * joining the values into the query string as given. Delivers a parsed BannerListResponse on a
     * reply, or an empty one passed through markServerUnavailable on error; it is called only from
     * getSoftwareBanner.
     */
    private void requestSoftwareBanner(String targetLang, String targetPage, String region, int appType, String bannerType, final ResultCallback callback) {

        String url = buildDeveloperUrl(R.string.api_get_software_banner)
                + "?targetlang=" + targetLang
                + "&targetpage=" + targetPage
                + "&region=" + region
                + "&appType=" + appType
                + "&bannerType=" + bannerType;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        BannerListResponse result = gson.fromJson(response.toString(), BannerListResponse.class);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            BannerListResponse responseMessage = new BannerListResponse();
                            callback.onResult(markServerUnavailable(responseMessage));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // getHeaders runs when Volley sends the request, so the header carries accessKey
                // as it is at send time, not when the request was built; a change made in between
                // by displaySoftwareBanner is picked up.
                headers.put("key", accessKey);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Requests view banner data for a page, region and image group, always tagged with the fixed
     * app name, and parses the reply as a plain ApiResponse. Unlike getSoftwareBanner it never
     * fetches a key first and sends whatever accessKey holds.
     */
    public void getViewSoftwareBanner(String targetPage, String region,
                                                                 int imageGroup, final ResultCallback callback) {
        String url = buildDeveloperUrl(R.string.api_get_view_software_banner)
                + "?targetpage=" + targetPage
                + "&region=" + region
                + "&imageGroup=" + imageGroup
                + "&app=" + "XYZgallery";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        ApiResponse result = gson.fromJson(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            ApiResponse responseMessage = new ApiResponse();
                            callback.onResult(markServerUnavailable(responseMessage));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", accessKey);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Entry point for banner lists: when accessKey is null it fetches one and only then requests
     * the banners, otherwise it requests them straight away. In every branch the caller's callback
     * is skipped when it is null.
     */
    public void getSoftwareBanner(final String targetLang, final String targetPage, final String region, final int appType, final String bannerType, final ResultCallback callback) {
        if (accessKey == null) {
            requestAccessKey(new ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    if (result.isSuccess()) {
                        // Runs only after the key reply has been handled, and requestAccessKey
                        // stores the new key before calling back, so this request sends the
                        // freshly fetched key.
                        requestSoftwareBanner(targetLang, targetPage, region, appType, bannerType, new ResultCallback() {
                            @Override
                            public void onResult(ApiResponse result) {
                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        });
                    } else {
                        // On key failure the banner request is skipped, and the caller receives a
                        // BannerListResponse carrying the key reply's return code and message.
                        if (callback != null) {
                            BannerListResponse responseMessage = new BannerListResponse();
                            responseMessage.returnCode = result.returnCode;
                            responseMessage.returnMessage = result.returnMessage;
                            callback.onResult(responseMessage);
                        }
                    }
                }
            });
        } else {
            requestSoftwareBanner(targetLang, targetPage, region, appType, bannerType, new ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Same request shape as getViewSoftwareBanner against a different endpoint, but the key it
     * sends is taken from SessionStore.
     */
    public void displaySoftwareBanner(String targetPage, String region, int imageGroup, final ResultCallback callback) {

        String url = buildDeveloperUrl(R.string.api_display_software_banner)
                + "?targetpage=" + targetPage
                + "&region=" + region
                + "&imageGroup=" + imageGroup
                + "&app=" + "XYZgallery";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        ApiResponse result = gson.fromJson(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            ApiResponse responseMessage = new ApiResponse();
                            callback.onResult(markServerUnavailable(responseMessage));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Overwrites the shared static key with the stored app key each time these headers
                // are built, so later getSoftwareBanner and getViewSoftwareBanner calls send this
                // value too; if it is null, the next getSoftwareBanner fetches a key from the
                // server.
                accessKey = SessionStore.getAppKey();
                headers.put("key", accessKey);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
