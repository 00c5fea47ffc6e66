/*
 * Builds the gallery, search, comment and rating requests for the model service and sends them
 * through the Volley request queue inherited from BaseApiClient. Each public method forms its URL
 * from a string resource via buildApiUrl plus hand-built query parameters, and adds the app key
 * from SessionStore as a header. Almost every path then enqueues a JsonObjectRequest with a
 * 30-second timeout and one retry; postComment can instead stop before sending. On success Gson
 * maps the body onto the response class that method expects, and on any Volley error a fresh empty
 * instance of that class passes through markServerUnavailable instead. Results reach the caller
 * only through the ResultCallback, and a null callback drops them.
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
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.model.ModelComment;
import com.belvanex.xyzapp.webapi.model.ModelCommentListResponse;
import com.belvanex.xyzapp.webapi.model.ModelDetailResponse;
import com.belvanex.xyzapp.webapi.model.ModelListResponse;
import com.belvanex.xyzapp.webapi.model.ModelRatingResponse;
import com.belvanex.xyzapp.webapi.title.TitleListResponse;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelApi extends BaseApiClient {

    // API sort order
    public enum GalleryOrder {
        ORDERBY_CREATE_DATE(1), // Order by created date
        ORDERBY_WATCHED(2),
        ORDERBY_COLLECTION_TIMES(3),
        ORDERBY_DOWNLOAD(4),
        ORDERBY_RATING(5);

        /**
         * Held in declaration order, so fromValue treats its argument as a zero-based position
         * rather than a wire value: 0 gives ORDERBY_CREATE_DATE (value 1) and 4 gives
         * ORDERBY_RATING (value 5).
         */
        private static GalleryOrder[] all = GalleryOrder.values();
        private int value;

        private GalleryOrder(int value) {
            this.value = value;
        }

        public static GalleryOrder fromValue(int orderIndex) {
            // Any position outside 0..4, negative or too large, falls back to ORDERBY_CREATE_DATE
            // instead of throwing.
            if (orderIndex < 0 || orderIndex > all.length - 1)
                return ORDERBY_CREATE_DATE;
            return all[orderIndex];
        }

        /**
         * This number is what getGalleryHome and searchModelsByTag write into the orderID query
         * parameter.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Sort direction for getArtistGallery, sent as orderBy; unlike GalleryOrder its values start
     * at 0.
     */
    public enum ArtistOrder {
        ORDERBY_NEWEST(0),
        ORDERBY_OLDEST(1);

        private static ArtistOrder[] all = ArtistOrder.values();
        private int value;

        private ArtistOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each nonzero mask is a distinct power of two, so formats combine with bitwise OR into a
     * value from 1 to 15.
     */
    public enum ModelExtension {
        EXTENSION_NONE(0),
        EXTENSION_STL(0x01),
        EXTENSION_OBJ(0x02),
        EXTENSION_3W(0x04),
        EXTENSION_3CP(0x08);

        private static ModelExtension[] all = ModelExtension.values();
        private int mask;

        private ModelExtension(int mask) {
            this.mask = mask;
        }

        /**
         * Checks the flags in the fixed order STL, OBJ, 3W, 3CP and adds a comma only once
         * something is already in the builder. For mask 5 (STL plus 3W) the result is stl,dot3w;
         * for 15 it is stl,obj,dot3w,dot3cp.
         */
        public static String toExtensionNames(int mask) {
            StringBuilder builder = new StringBuilder();

            if ((mask & EXTENSION_STL.getValue()) == EXTENSION_STL.getValue()) {
                builder.append("stl");
            }

            if ((mask & EXTENSION_OBJ.getValue()) == EXTENSION_OBJ.getValue()) {
                builder.append(builder.length() == 0 ? "obj" : ",obj");
            }

            if ((mask & EXTENSION_3W.getValue()) == EXTENSION_3W.getValue()) {
                builder.append(builder.length() == 0 ? "dot3w" : ",dot3w");
            }

            if ((mask & EXTENSION_3CP.getValue()) == EXTENSION_3CP.getValue()) {
                builder.append(builder.length() == 0 ? "dot3cp" : ",dot3cp");
            }

            // The range check runs after the bit tests and discards whatever they appended: 17
            // matches STL but returns an empty string, and -1 sets all four bits yet also returns
            // empty, as does 0.
            if (mask <= 0 || mask > 15)
                builder = new StringBuilder("");

            return builder.toString();
        }

        public int getValue() {
            return mask;
        }
    }

    public ModelApi(Context context) {
        super(context);
    }

    /**
     * Shared GET path for getGalleryHome, searchModelsByTag and getArtistGallery; the body is
     * always parsed as MemberCollectionResponse whichever endpoint the URL names. A token header
     * is added only when accessToken is non-null, and every caller here passes null.
     */
    private void sendRequest(String url, String accessToken, final ResultCallback callback) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    // onResponse delegates here; Gson re-reads the JSONObject's text to fill the
                    // typed response class.
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        MemberCollectionResponse response = gson.fromJson(json.toString(), MemberCollectionResponse.class);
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
                    // Any VolleyError, whether a timeout, a network failure or an error status,
                    // reports an empty response marked through markServerUnavailable.
                    callback.onResult(markServerUnavailable(new MemberCollectionResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it performs the request, so the session key and
                // member ID current at that moment are sent.
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                if (accessToken != null)
                    headers.put("token", accessToken);
                return headers;
            }
        };

        // Volley's DefaultRetryPolicy: a 30000 ms first timeout, one retry, and a multiplier of
        // 1.0 that grows the retry's timeout to 60000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));

        // Enqueuing returns at once; the callback runs later from Volley's delivery.
        requestQueue.add(jsonRequest);
    }

    /**
     * Appends parameters in a fixed order. For example page 2, 20 items, category 0,
     * ORDERBY_RATING, region us and extensions stl,obj give
     * ?currentPage=2&pageItems=20&region=us&orderID=5&extension=stl,obj&priceID=0.
     */
    public void getGalleryHome(int currentPage, int pageItems, int categoryID, GalleryOrder order, String region, String extensions, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_get_gallery_home_v2);
        apiUrl += "?currentPage=" + String.valueOf(currentPage) + "&pageItems=" + String.valueOf(pageItems);
        // A category of 0 or below leaves the category parameter out; this endpoint names it
        // category, while the search and artist endpoints use categoryID.
        if (categoryID > 0)
            apiUrl += "&category=" + String.valueOf(categoryID);
        apiUrl += "&region=" + region + "&orderID=" + String.valueOf(order.getValue());
        // extensions must not be null, since its length is read; an empty string leaves the
        // extension parameter out.
        if (extensions.length() > 0)
            apiUrl += "&extension=" + extensions;
        // priceID is always sent as 0 by the methods in this class.
        apiUrl += "&priceID=0";

        sendRequest(apiUrl, null, callback);
    }

    /**
     * Same parameter layout as getGalleryHome except for the added tagName and the categoryID
     * parameter name.
     */
    public void searchModelsByTag(int currentPage, int pageItems, int categoryID, GalleryOrder order, String region, String tagName, String extensions, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_gallery_search_model_by_tag);

        try {
            // Percent-encodes the tag as UTF-8 so spaces and symbols survive the query string; if
            // encoding throws, the tag is used as given.
            tagName = URLEncoder.encode(tagName, "utf-8");
        } catch (Exception ex) {
        }

        apiUrl += "?currentPage=" + String.valueOf(currentPage) + "&pageItems=" + String.valueOf(pageItems) + "&tagName=" + tagName;
        if (categoryID > 0)
            apiUrl += "&categoryID=" + String.valueOf(categoryID);
        apiUrl += "&region=" + region + "&orderID=" + String.valueOf(order.getValue());
        if (extensions.length() > 0)
            apiUrl += "&extension=" + extensions;
        apiUrl += "&priceID=0";

        sendRequest(apiUrl, null, callback);
    }

    /**
     * The artist is always the signed-in member from SessionStore, and no extension or priceID
     * parameter is sent.
     */
    public void getArtistGallery(int currentPage, int pageItems, int categoryID, ArtistOrder order, String region, final ResultCallback callback) {
        String apiUrl = buildApiUrl(R.string.api_get_gallery_Artist_v2);
        apiUrl += "?currentPage=" + String.valueOf(currentPage) + "&pageItems=" + String.valueOf(pageItems);
        if (categoryID > 0)
            apiUrl += "&categoryID=" + String.valueOf(categoryID);
        apiUrl += "&region=" + region + "&orderBy=" + String.valueOf(order.getValue())
                + "&artistID=" + SessionStore.getMemberId();

        sendRequest(apiUrl, null, callback);
    }

    /**
     * Sends the comment as a JSON body with only the app key header; the same resource URL serves
     * getModelComments (GET) and deleteComment (DELETE).
     */
    public void postComment(ModelComment comment, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_model_comment_v2);
        JSONObject req = null;
        // If the comment cannot be turned into JSON, the callback receives a server-unavailable
        // ApiResponse and nothing is sent.
        try {
            req = comment.toJson();
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onResult(markServerUnavailable(new ApiResponse()));
            }
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, req,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ApiResponse response = gson.fromJson(json.toString(), ApiResponse.class);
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
                    callback.onResult(markServerUnavailable(new ApiResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * modelID is appended to the query as given.
     */
    public void getModelComments(String modelID, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_model_comment_v2);
        url += "?modelID=" + modelID;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ModelCommentListResponse response = gson.fromJson(json.toString(), ModelCommentListResponse.class);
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
                    callback.onResult(markServerUnavailable(new ModelCommentListResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));

        requestQueue.add(request);
    }

    /**
     * A PUT with no body: model and score travel in the query string, the member identity in the
     * memberID header read from SessionStore, and the reply is parsed as ModelListResponse.
     */
    public void postRating(String memberID, String modelID, int rating, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_rating_v2);
        url += "?modelID=" + modelID + "&score=" + String.valueOf(rating);

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ModelListResponse response = gson.fromJson(json.toString(), ModelListResponse.class);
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
                    callback.onResult(markServerUnavailable(new ModelListResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * A GET whose reply is parsed as ModelRatingResponse; the member identity comes from the
     * session header.
     */
    public void getRating(String memberID, String modelID, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_get_rating_v2);
        url += "?modelID=" + modelID;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ModelRatingResponse response = gson.fromJson(json.toString(), ModelRatingResponse.class);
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
                    callback.onResult(markServerUnavailable(new ModelRatingResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Unlike the other member-aware calls, the memberID header here comes from the memberId
     * argument rather than from SessionStore.
     */
    public void getGalleryDetail(String memberId, String modelId, String region, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_get_gallery_detail_v2);
        url += "?modelID=" + modelId + "&region=" + region;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ModelDetailResponse response = gson.fromJson(json.toString(), ModelDetailResponse.class);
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
                    callback.onResult(markServerUnavailable(new ModelDetailResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", memberId);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * The keyword is appended as given, so the caller supplies it ready for a query string;
     * matches come back as TitleListResponse.
     */
    public void searchKeyword(String keyword, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_gallery_search_keyword);
        url += "?keyword=" + keyword;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        TitleListResponse response = gson.fromJson(json.toString(), TitleListResponse.class);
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
                    callback.onResult(markServerUnavailable(new TitleListResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * A DELETE on the comment resource identified by both modelID and commentID in the query; the
     * reply is a plain ApiResponse.
     */
    public void deleteComment(String modelID, String commentID, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_model_comment_v2);
        url += "?modelID=" + modelID + "&commentID=" + commentID;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ApiResponse response = gson.fromJson(json.toString(), ApiResponse.class);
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
                    callback.onResult(markServerUnavailable(new ApiResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * A POST with no body: the keyword goes in the query string and the reply is a plain
     * ApiResponse.
     */
    public void addSearchKeyword(String keyword, final ResultCallback callback) {
        String url = buildApiUrl(R.string.api_gallery_add_search_keyword);
        url += "?keyword=" + keyword;

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    public void parseResponse(JSONObject json) {
                        Gson gson = new Gson();
                        ApiResponse response = gson.fromJson(json.toString(), ApiResponse.class);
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
                    callback.onResult(markServerUnavailable(new ApiResponse()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("key", SessionStore.getAppKey());
                headers.put("memberID", SessionStore.getMemberId());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, 1.0F));
        requestQueue.add(request);
    }
}
