/*
 * Wraps the server's collection endpoints: adding a model to a collection, listing a member's
 * folders, deleting a model from a collection, and paging through the models in a folder. Each
 * public method builds a URL from a string resource via buildApiUrl, queues one Volley JSON
 * request on the inherited requestQueue, and returns at once. The result arrives later through the
 * callback. A success body is parsed with Gson into the callback's response type. Any Volley error
 * becomes an empty response of that type passed through markServerUnavailable. Every request sends
 * the app key from SessionStore in a "key" header and uses the same timeout and retry policy.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.collection.CollectionItem;
import com.belvanex.xyzapp.webapi.collection.CollectionListResponse;
import com.belvanex.xyzapp.webapi.modelsearch.ModelSearchResponse;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionApi extends BaseApiClient {

    /**
     * Sort order for getMemberCollectionList. There is only one constant, and its value 0 is what
     * goes into the orderBy query parameter.
     */
    public enum OrderBy {
        ORDERBY_NEWEST(0);

        private int value;

        private OrderBy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public CollectionApi(Context context) {
        super(context);
    }

    /**
     * The body comes from item.toJson(). If that throws JSONException, the callback gets a
     * server-unavailable ApiResponse straight away on the calling thread, and no request is
     * queued.
     */
    public void addModelToCollection(CollectionItem item, final ResultCallback<ApiResponse> callback) {
        String collectionUrl = buildApiUrl(R.string.api_add_model_collection);
        JSONObject obj = null;

        try {
            obj = item.toJson();
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(markServerUnavailable(new ApiResponse()));
            }
            return;
        }
        // The POST body is the item's JSON. The callback gets whatever ApiResponse Gson builds
        // from the reply, so fields missing from the reply keep their defaults.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, collectionUrl, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ApiResponse res = gson.fromJson(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ApiResponse()));
                }
            }
        }
        )   {
            // The app key is read when Volley asks for headers, not when addModelToCollection is
            // called, so a key changed in between is the one sent.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };
        // Sets a 30 s first timeout and one retry. Volley grows the timeout by the multiplier of
        // 1.0, so the retry waits 60 s. A server that never answers therefore reaches the error
        // listener after about 90 s.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }

    public void getMemberCollectionFolders(String memberId, final ResultCallback<CollectionListResponse> callback) {
        String categoryUrl = buildApiUrl(R.string.api_get_member_collection_folder);
        // The member id is appended exactly as given, with no URL encoding.
        String url = categoryUrl+"?memberID="+memberId;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        CollectionListResponse res = gson.fromJson(response.toString(), CollectionListResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new CollectionListResponse()));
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
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }

    /**
     * Sends an HTTP DELETE with no body. Both ids go in the query string, for example
     * ?memberID=7&modelID=99, and both are appended without encoding.
     */
    public void deleteModelFromCollection(String memberId, String modelId, final ResultCallback<ApiResponse> callback) {
        String collectionUrl = buildApiUrl(R.string.api_delete_model_collection);
        String url = collectionUrl+"?memberID="+memberId+"&modelID="+modelId;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ApiResponse res = gson.fromJson(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ApiResponse()));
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
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }

    /**
     * One page of the models in a collection folder. A category of 0 or below means no filter.
     */
    public void getMemberCollectionList(String memberId, String collectionId, int currentPage, int pageItems, int categoryID, OrderBy order, String region, final ResultCallback<ModelSearchResponse> callback) {
        String listUrl = buildApiUrl(R.string.api_get_member_collection_list);
        // Example: member "7", collection "3", page 1, 20 items, category 0, region "us" and
        // ORDERBY_NEWEST give
        // ?memberID=7&collectionID=3&currentPage=1&pageItems=20&region=us&orderBy=0.
        String url = listUrl+"?memberID="+memberId+"&collectionID="+collectionId
                +"&currentPage="+currentPage+"&pageItems="+pageItems;
        if (categoryID > 0)
            url += "&categoryID="+categoryID;
        // The region is always sent, even when null, in which case the text "null" is appended. A
        // null order throws here, before any request is queued, and the callback is never called.
        url += "&region="+region+"&orderBy="+order.getValue();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ModelSearchResponse res = gson.fromJson(response.toString(), ModelSearchResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ModelSearchResponse()));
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
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);
    }

}
