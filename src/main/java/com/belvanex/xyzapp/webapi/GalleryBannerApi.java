/*
 * Fetches the gallery banner list for a language, a page and a region with one GET request. It
 * sends the app key header and delivers either the Gson-parsed BannerListResponse or a
 * server-unavailable response to the callback. The method returns before the request completes.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.banner2.BannerListResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GalleryBannerApi extends BaseApiClient {

    public GalleryBannerApi(Context context) {
        super(context);
    }

    public void getGalleryBanner(String targetLang, String targetPage, String region, final ResultCallback<BannerListResponse> callback) {
        String bannerUrl = buildApiUrl(R.string.api_get_gallery_banner);
        // Example: targetLang "en", targetPage "home" and region "us" give
        // ?targetlang=en&targetpage=home&region=us. The lowercase parameter names are sent exactly
        // as written, and the values are not encoded.
        String url = bannerUrl+"?targetlang=" +targetLang+"&targetpage="+targetPage+"&region="+region;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BannerListResponse res = gson.fromJson(response.toString(), BannerListResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Every Volley failure, whether a timeout, an HTTP error status or an
                    // unparsable body, reaches the callback the same way, as an empty response
                    // marked unavailable.
                    callback.onResult(markServerUnavailable(new BannerListResponse()));
                }
            }
        }
        )   {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };

        // A 30 s timeout and one retry at 60 s give roughly 90 s before the failure path runs.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }
}
