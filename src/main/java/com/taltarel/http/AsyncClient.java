/*
 * Runs GET and form-encoded POST requests on a shared cached thread pool and reports each one
 * through its own AnyncHandler. request registers the handler in a shared list and posts START
 * from the caller's thread. The worker then posts SUCCESS with the body or FAILURE, always
 * followed by FINISH, and unregisters the handler. cancelTasks cancels every registered handler,
 * so the list is guarded by its own lock: workers and callers touch it from different threads.
 */
package com.taltarel.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests off the UI thread; each request reports onStart, then onSuccess with the body
 * or onFailure with a message, then onFinish, on the UI thread.
 */
public class AsyncClient {

	private static final int TIMEOUT = 15000;
	private static final ExecutorService mExecutor = Executors.newCachedThreadPool();
	/**
	 * Handlers of requests still running. The worker removes its entry when it ends, and
	 * cancelTasks removes all of them at once.
	 */
	private static final List<AnyncHandler> mHandlers = new ArrayList<AnyncHandler>();

	public static void get(String url, AnyncHandler.HandlerListener listener) {
		request(url, null, listener);
	}

	/** A null params posts an empty body. */
	public static void post(String url, List<NameValuePair> params, AnyncHandler.HandlerListener listener) {
		// Builds name=value pairs joined by '&', both parts URL-encoded as UTF-8. For example, a=1
		// and b="x y" give "a=1&b=x+y".
		StringBuilder body = new StringBuilder();
		try {
			if (params != null) {
				for (NameValuePair pair : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		// An empty params list still yields a non-null empty string, so fetch treats the call as a
		// POST rather than a GET.
		request(url, body.toString(), listener);
	}

	/** Drops every pending request: none of them delivers anything afterwards. */
	public static void cancelTasks() {
		synchronized (mHandlers) {
			for (AnyncHandler handler : mHandlers) {
				handler.cancel();
			}
			mHandlers.clear();
		}
	}

	private static void request(final String url, final String body,
			AnyncHandler.HandlerListener listener) {
		final AnyncHandler handler = new AnyncHandler(listener);
		synchronized (mHandlers) {
			mHandlers.add(handler);
		}
		// Posted before the task is queued, so START always sits ahead of any result in this
		// handler's queue.
		handler.sendStart();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendSuccess(fetch(url, body));
				} catch (Throwable e) {
					// Any throwable, including a non-200 status thrown by fetch, becomes a
					// failure. The listener gets a fixed message with the original error.
					handler.sendFailure(e, "网络请求失败");
				} finally {
					// Being in finally, FINISH follows either outcome, and the handler leaves the
					// shared list even when delivery is cancelled.
					handler.sendFinish();
					synchronized (mHandlers) {
						mHandlers.remove(handler);
					}
				}
			}
		});
	}

	private static String fetch(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A non-null body selects POST even when it is empty; otherwise the connection's
			// default GET is used.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any final status other than 200, including 204, is thrown as "HTTP <code>" and
			// reaches onFailure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				data.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return data.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
