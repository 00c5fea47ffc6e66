/*
 * Base for web API clients with two request paths. postJson sends a Gson-serialized body as an
 * asynchronous Volley POST and passes the listener either the parsed reply or a failure response
 * from resultException. sendRequest runs an Apache HttpClient request on the calling thread,
 * parses a 200 reply with Gson and rethrows failures unchecked. Only the Context constructor
 * creates the Volley queue that postJson needs.
 */
package com.belvanex.service.webapi;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.belvanex.XyzApplication;
import com.belvanex.xyzapp.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebApi {
	private static final String TAG = "xyz-web-api";

	/**
	 * Gets the outcome of postJson, success or failure alike; check succeed() before reading
	 * reply-specific fields.
	 */
	public interface ResultListener {
		void onResult(BaseJsonResponse response);
	}
	public static final int MY_SOCKET_TIMEOUT_MS = 30 * 1000;

	private Gson gson = new Gson();
	private HttpClient mHttpClient = new DefaultHttpClient();
	private HttpRequestFactory mHttpRequestFactory;
	protected RequestQueue mQueue;

	private Context mContext;

	public BaseWebApi() {
		mContext = XyzApplication.getAppContext();
		gson = new Gson();
	}

	public BaseWebApi(Context context) {
		mContext = context;
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(mContext);
	}

	protected Context getContext() { return mContext; }
	protected HttpRequestFactory getHttpRequestFactory() { return mHttpRequestFactory; }

	/**
	 * Stamps code -1 and a generic message onto the given object and returns that same object, so
	 * succeed() is false for it.
	 */
	protected BaseJsonResponse resultException(BaseJsonResponse response) {
		response.responseCode = -1;
		response.responseMessage = "Unable to access data from the server, try again later.";
		return response;
	}

	/**
	 * Posts the Gson JSON of body to the API path on the Volley queue. The reply, read as
	 * replyClass, or a resultException response when the request fails, goes to the listener.
	 */
	protected void postJson(int pathResId, Object body, final Class<? extends BaseJsonResponse> replyClass,
							final ResultListener listener) {
		String url = mContext.getString(R.string.api_base_url) + mContext.getString(pathResId);
		final Gson jsonGson = new Gson();
		JSONObject json;
		try {
			// Gson writes the body as a string, which is reparsed into the JSONObject that
			// JsonObjectRequest requires.
			json = new JSONObject(jsonGson.toJson(body));
		} catch (JSONException e) {
			listener.onResult(resultException(new BaseJsonResponse()));
			return;
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject reply) {
						listener.onResult(jsonGson.fromJson(reply.toString(), replyClass));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley error, such as a timeout or a non-2xx status, gives the same
						// -1 response; the error detail is dropped.
						listener.onResult(resultException(new BaseJsonResponse()));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Log.d(TAG, url);
		// Returns at once; Volley calls one of the two listeners later.
		mQueue.add(request);
	}

	/**
	 * Blocks on the calling thread. Only status 200 yields a parsed object; for 404, for example,
	 * an IOException "http status : 404" reaches the caller without being declared.
	 */
	protected <T> T sendRequest(HttpRequestBase request, Class<T> t) {
		long startTime = (new Date()).getTime();

		T gsonObject = null;
		try {
			Log.d(TAG, request.getURI().toString());
			HttpResponse response = mHttpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads the whole body into memory; toString decodes it with the platform default
				// charset.
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				long stopTime = (new Date()).getTime();
				String costTimeDebugMessage = "[" + (stopTime - startTime) + "] " + responseString;
				Log.d(TAG, costTimeDebugMessage);
				gsonObject = gson.fromJson(responseString, t);
				return gsonObject;
			} else {
				throw new IOException("http status : " + statusLine.getStatusCode());
			}
		} catch (Throwable e) {
			// rethrow checked exceptions without declaring them
			throw sneakyThrow(e);
		}
	}

	/**
	 * Erasure removes the cast, and E is inferred as RuntimeException at the call site, so the
	 * compiler lets checked exceptions through; the return type lets callers write throw
	 * sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
