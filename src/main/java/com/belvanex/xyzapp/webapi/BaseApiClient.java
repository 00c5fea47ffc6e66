package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

/**
 * Base of the web API clients. All clients share one request queue, so creating a client per
 * request does not start new network threads.
 */
public class BaseApiClient {

    public interface ResultCallback<T extends ApiResponse> {
        void onResult(T result);
    }

    private static RequestQueue sharedQueue;

    protected RequestQueue requestQueue;

    private Context context;

    public BaseApiClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (BaseApiClient.class) {
            if (sharedQueue == null)
                sharedQueue = Volley.newRequestQueue(this.context);
        }
        requestQueue = sharedQueue;
    }

    /**
     * The API host followed by the path resource, e.g. api_login gives <api_base_url>/api/login.
     */
    public String buildApiUrl(int pathResId) {
        return context.getString(R.string.api_base_url) + context.getString(pathResId);
    }

    /**
     * The developer (banner) host followed by the path resource.
     */
    protected String buildDeveloperUrl(int pathResId) {
        return context.getString(R.string.developer_base_url) + context.getString(pathResId);
    }

    /**
     * Forces returnCode to -1 so isSuccess() reports failure, and sets a generic message.
     */
    protected <T extends ApiResponse> T markServerUnavailable(T response) {
        response.returnCode = -1;
        response.returnMessage = "Unable to access data from the server, try again later.";
        return response;
    }
}
