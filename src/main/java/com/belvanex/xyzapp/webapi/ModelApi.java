/*
 * Client for the gallery and model endpoints: paged gallery listing, model detail, and reading and
 * posting model comments. Every method builds its URL from a string resource, queues one Volley
 * JSON request carrying the app key header, and reports asynchronously through a ResultCallback.
 * Success bodies are parsed with Gson into the callback's type, and failures become an empty
 * response of that type passed through markServerUnavailable. Gallery paging goes through
 * fetchWithToken, which can also send a "token" header. The comment endpoint is shared by a POST
 * that adds a comment and a GET that lists them.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.Region;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.model.ModelComment;
import com.belvanex.xyzapp.webapi.model.ModelCommentListResponse;
import com.belvanex.xyzapp.webapi.model.ModelDetailResponse;
import com.belvanex.xyzapp.webapi.model.ModelResponse;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelApi extends BaseApiClient {

    public ModelApi(Context context) {
        super(context);
    }

    /**
     * The codes are what the server receives as orderId, and they are not in declaration order:
     * WATCHED is 3 and DOWNLOAD is 4. ORDERBY_NONE sends -1.
     */
    public enum OrderBy {
        ORDERBY_NONE(-1),
        ORDERBY_CREATE_DATE(1),
        ORDERBY_RATING(2),
        ORDERBY_DOWNLOAD(4),
        ORDERBY_WATCHED(3),
        ORDERBY_MEMBER_ID(5);

        private static OrderBy[] VALUES = values();
        private int code;
        private OrderBy(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * GET helper for ModelResponse endpoints. The "token" header is added only when token is
     * non-null, and the "key" header is always sent.
     */
    private void fetchWithToken(String url, final String token, final ResultCallback<ModelResponse> callback) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ModelResponse res = gson.fromJson(response.toString(), ModelResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ModelResponse()));
                }
            }
        }
        )   {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("key", SessionStore.getAppKey());
                if (token != null) {
                    headers.put("token", token);
                }
                return headers;
            }
        };
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(req);

    }

    /**
     * Example: page 2, 20 items, category 5, ORDERBY_RATING, printable gives
     * ?currentPage=2&pageItems=20&categoryID=5&region=<region code>&orderId=2&isPrintable=true.
     */
    public void getGalleryPage(int currentPage, int pageItem, int categoryId, OrderBy orderBy, boolean isPrintable, Region region, final ResultCallback<ModelResponse> callback) {
        String modelUrl = buildApiUrl(R.string.api_get_gallery);
        modelUrl += "?currentPage="+ String.valueOf(currentPage);
        modelUrl += "&pageItems="+ String.valueOf(pageItem);
        // The category is always sent, including 0 or negative values, unlike the collection list,
        // which leaves it out at 0 or below.
        modelUrl += "&categoryID="+ String.valueOf(categoryId);
        // The region and orderBy must be non-null. A null throws here, before any request is
        // queued.
        modelUrl += "&region="+ region.getCode();
        modelUrl += "&orderId="+ String.valueOf(orderBy.getCode());
        modelUrl += "&isPrintable="+ (isPrintable ? "true" : "false");

        // Passes a null token, so the gallery page request carries only the app key header.
        fetchWithToken(modelUrl, null, callback);
    }

    /**
     * Posts to the same endpoint that getModelComments reads with GET. If comment.toJson() throws,
     * the callback gets a server-unavailable ApiResponse at once, and nothing is sent.
     */
    public void addModelComment(ModelComment comment, final ResultCallback<ApiResponse> callback) {
        String collectionUrl = buildApiUrl(R.string.api_model_comment);
        JSONObject obj = null;

        try {
            obj = comment.toJson();
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(markServerUnavailable(new ApiResponse()));
            }
            return;
        }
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

    public void getModelComments(String modelId, final ResultCallback<ModelCommentListResponse> callback) {
        String commentUrl = buildApiUrl(R.string.api_model_comment);
        // Example: modelId "99" gives ?modelID=99. The id is appended without encoding.
        String url = commentUrl+"?modelID="+modelId;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ModelCommentListResponse res = gson.fromJson(response.toString(), ModelCommentListResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ModelCommentListResponse()));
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
     * Example: memberID "7", modelID "99" gives ?memberID=7&modelID=99&region=<region code>. Any
     * error yields a server-unavailable ModelDetailResponse.
     */
    public void getGalleryDetail(String memberId, String modelId, Region region, final ResultCallback<ModelDetailResponse> callback) {
        String commentUrl = buildApiUrl(R.string.api_get_gallery_detail);
        // The region code comes from Region.getCode(), so a null region throws before the request
        // is built.
        String url = commentUrl+"?memberID="+memberId+"&modelID="+modelId+"&region="+region.getCode();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        ModelDetailResponse res = gson.fromJson(response.toString(), ModelDetailResponse.class);
                        if (callback != null) {
                            callback.onResult(res);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(markServerUnavailable(new ModelDetailResponse()));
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
        // First attempt 30 s, one retry at 60 s, about 90 s in all before the error callback.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(req);
    }
}
