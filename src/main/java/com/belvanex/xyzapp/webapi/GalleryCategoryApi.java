/*
 * Fetches the gallery category list for one language with a GET request that carries the app key
 * header. The callback receives either the Gson-parsed CategoryListResponse or an empty response
 * marked server-unavailable, always after the method has returned.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.category.CategoryListResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GalleryCategoryApi extends BaseApiClient {

    public GalleryCategoryApi(Context context) {
        super(context);
    }

    public void getGalleryCategories(String targetLang, final ResultCallback<CategoryListResponse> callback) {
        String categoryUrl = buildApiUrl(R.string.api_get_gallery_category);
        // Example: "en" gives ?language=en. A null language is sent as the text "null", since the
        // value is concatenated without a check or encoding.
        String url = categoryUrl+"?language="+targetLang;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        CategoryListResponse res = gson.fromJson(response.toString(), CategoryListResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The callback cannot tell a timeout from an HTTP error here. Both produce the
                    // same server-unavailable response.
                    callback.onResult(markServerUnavailable(new CategoryListResponse()));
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
        // The same policy as the other clients: 30 s, then one retry at 60 s.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }
}
