package com.belvanex.service.webapi;

import android.content.Context;
import android.util.Log;

import com.a.a.a.q;
import com.a.a.o;
import com.google.gson.Gson;
import com.belvanex.XyzApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class BaseWebApi {
	private static final String TAG = "xyz-web-api";

	public interface ResultListener {
		void onResult(BaseJsonResponse response);
	}
	public static final int MY_SOCKET_TIMEOUT_MS = 30 * 1000;

	private Gson gson;
	private HttpClient mHttpClient;
	private HttpRequestFactory mHttpRequestFactory;
	protected o mQueue;

	private Context mContext;

	public BaseWebApi() {
		mContext = XyzApplication.getAppContext();
		gson = new Gson();
	}

	public BaseWebApi(Context context) {
		mContext = context;
		if (mQueue == null)
			mQueue = q.a(mContext);
	}

	protected Context getContext() { return mContext; }
	protected HttpRequestFactory getHttpRequestFactory() { return mHttpRequestFactory; }

	/**
	 * Forces responseCode to -1 so succeed() reports failure, and sets a generic message.
	 */
	protected BaseJsonResponse resultException(BaseJsonResponse response) {
		response.responseCode = -1;
		response.responseMessage = "Unable to access data from the server, try again later.";
		return response;
	}

	/**
	 * Blocks the calling thread until the reply is read; the URI and elapsed milliseconds are
	 * logged.
	 */
	protected <T> T sendRequest(HttpRequestBase request, Class<T> t) {
		long startTime = (new Date()).getTime();

		T gsonObject = null;
		try {
			Log.d(TAG, request.getURI().toString());
			HttpResponse response = mHttpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			// Any status but 200 becomes an IOException, which escapes undeclared through
			// sneakyThrow.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// Decodes the whole body with the platform default charset before parsing.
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
	 * E is inferred as RuntimeException at the call site, so the cast never fails and the original
	 * exception is thrown unchanged; it never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
