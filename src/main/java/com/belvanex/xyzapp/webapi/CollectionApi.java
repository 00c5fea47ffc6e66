package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.a.a.a.m;
import com.a.a.p;
import com.a.a.u;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.collection.CollectionItem;
import com.belvanex.xyzapp.webapi.collection.CollectionListResponse;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection add, list and delete calls. Every request sends the app key as the "key" header.
 */
public class CollectionApi extends BaseApiClient {

    public CollectionApi(Context context) {
        super(context);
    }

    /**
     * The item's JSON becomes the POST body. The callback gets the parsed ApiResponse, or a
     * server-unavailable ApiResponse on failure.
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
        m req = new m(1 /* POST */, collectionUrl, obj,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.a.e gson = new com.google.a.e();
                        ApiResponse res = gson.a(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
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
        req.setRetryPolicy(new com.a.a.e(30000,1,1.0f));
        requestQueue.a(req);
    }

    /**
     * The member id goes into the query string unchanged. For example, "42" gives ?memberID=42.
     */
    public void getMemberCollectionFolders(String memberId, final ResultCallback<CollectionListResponse> callback) {
        String categoryUrl = buildApiUrl(R.string.api_get_member_collection_folder);
        String url = categoryUrl+"?memberID="+memberId;
        m req = new m(0 /* GET */, url, null,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.a.e gson = new com.google.a.e();
                        CollectionListResponse res = gson.a(response.toString(), CollectionListResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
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
        req.setRetryPolicy(new com.a.a.e(30000,1,1.0f));
        requestQueue.a(req);
    }

    /**
     * Both ids go in the query string, and no body is sent. The reply is handled like the other
     * calls: parsed ApiResponse, or a server-unavailable one on error.
     */
    public void deleteModelFromCollection(String memberId, String modelId, final ResultCallback<ApiResponse> callback) {
        String collectionUrl = buildApiUrl(R.string.api_delete_model_collection);
        String url = collectionUrl+"?memberID="+memberId+"&modelID="+modelId;
        m req = new m(3 /* DELETE */, url, null,
                new p.b<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.a.e gson = new com.google.a.e();
                        ApiResponse res = gson.a(response.toString(), ApiResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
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
        req.setRetryPolicy(new com.a.a.e(30000,1,1.0f));
        requestQueue.a(req);
    }

}
