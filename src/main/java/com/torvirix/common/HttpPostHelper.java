/*
 * Sends each post on its own new thread with HttpURLConnection. It reads a 200 reply's body as
 * UTF-8 text and passes it to the callback on that thread, or null on any failure. The base URL is
 * a shared static that every later post reads, and TestMocoApplication points it at its local
 * server.
 */
package com.torvirix.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON to the offers backend off the calling thread and hands the reply to a callback.
 */
public class HttpPostHelper {

	private static final String TAG = "asdk";

	public static final String DEFAULT_BASE_URL = "https://offers.apprec.example";

	/**
	 * volatile, so a value set on one thread is seen by posts started on other threads.
	 */
	private static volatile String sBaseUrl = DEFAULT_BASE_URL;

	/** Sets the offers backend's base URL (scheme, host and port, no trailing slash). */
	public static void setBaseUrl(String baseUrl) {
		sBaseUrl = baseUrl;
	}

	public static String getBaseUrl() {
		return sBaseUrl;
	}

	/**
	 * Posts data as JSON to the base URL plus path on a new thread. The callback's mRes is then set
	 * to the reply body (null when the post fails, times out or the status is not 200) and its
	 * processResult() is called on that thread.
	 * @param nReserved callers pass 0; not used
	 * @param logLevel the android.util.Log priority the request and its reply are logged at
	 */
	public void post(final String path, final JSONObject data, final HttpPostCallback callback, final int timeoutMillis, int nReserved, final int logLevel) {
		// The base URL is read once, on the calling thread; a later setBaseUrl does not change
		// where this post goes.
		final String url = sBaseUrl + path;
		// No pool is used: each post creates and starts its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res = null;
				HttpURLConnection conn = null;
				try {
					Log.println(logLevel, TAG, "post " + url + " " + data);
					conn = (HttpURLConnection) new URL(url).openConnection();
					// The same timeout applies to connecting and to each blocking read separately,
					// so a slow reply can take longer than timeoutMillis in total.
					conn.setConnectTimeout(timeoutMillis);
					conn.setReadTimeout(timeoutMillis);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					// A null data throws here. The catch below takes it, and the callback gets
					// null.
					out.write(data.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					// Only 200 counts as success; any other status, even another 2xx, leaves res
					// null.
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						// Reads in 4096-byte chunks until end of stream and keeps all the bytes
						// before decoding. A multibyte UTF-8 character split across two chunks
						// therefore stays intact.
						while ((n = in.read(buf)) != -1) {
							body.write(buf, 0, n);
						}
						in.close();
						res = body.toString("UTF-8");
						Log.println(logLevel, TAG, "reply " + url + " " + res);
					} else {
						Log.println(logLevel, TAG, "reply " + url + " status " + status);
					}
				} catch (Exception e) {
					// Every exception ends here; callers only see a null mRes.
					Log.println(logLevel, TAG, "post " + url + " failed: " + e);
				} finally {
					// disconnect runs on success and on failure alike, before the callback.
					if (conn != null) {
						conn.disconnect();
					}
				}
				// With a null callback the post still runs, and its result is dropped.
				if (callback != null) {
					callback.mRes = res;
					callback.processResult();
				}
			}
		}, "HttpPostHelper").start();
	}
}
