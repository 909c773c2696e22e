/*
 * Runs one HTTP request per call and reports the outcome through an Android Handler. Every public
 * method funnels into requestFull. It starts a fresh thread, builds a URL-encoded query from the
 * params map, and sends that query in the URL for a GET or in the body for a POST. It reads a 200
 * reply in full as UTF-8 text. The instance keeps no state, so calls never affect each other. The
 * message is sent after the try block, so the handler still hears back when an exception is
 * caught.
 */
package com.sellaza.net;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one HTTP request on a background thread. The reply reaches the handler as a message whose
 * what is the tag and whose obj is an HttpResult; a failed request gives success false.
 */
public class HttpClientTask {

	public HttpClientTask(Context context) {
	}

	public void requestWithReferer(int tag, String url, String referer, Handler handler) {
		requestFull(tag, url, null, handler, false, referer);
	}

	public void requestAsync(int tag, String url, String referer, Handler handler) {
		requestFull(tag, url, null, handler, false, referer);
	}

	public void requestWithParams(int tag, String url, Map<String, String> params, Handler handler, boolean post) {
		requestFull(tag, url, params, handler, post, null);
	}

	/**
	 * Params go into the query string, or into the body when post is true.
	 */
	public void requestFull(final int tag, final String url, final Map<String, String> params,
			final Handler handler, final boolean post, final String referer) {
		// Each request gets its own thread with no pool, so concurrent calls run in parallel and
		// their replies can arrive in any order; the tag is what tells them apart.
		new Thread() {
			@Override
			public void run() {
				// The result starts with success false and result null, and only a 200 reply
				// changes either.
				HttpResult res = new HttpResult();
				res.url = url;
				try {
					StringBuilder query = new StringBuilder();
					if (params != null) {
						for (Map.Entry<String, String> e : params.entrySet()) {
							// Keys are appended as given, so they must already be URL-safe; only
							// values pass through URLEncoder. A null value throws, and the request
							// then ends as a failure. The pair order follows the map's iteration
							// order.
							query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=')
									.append(URLEncoder.encode(e.getValue(), "utf-8"));
						}
					}
					String address = url;
					if (!post && query.length() > 0) {
						address += (url.indexOf('?') < 0 ? "?" : "&") + query;
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					// The connect and read limits are 15 seconds each; a timeout throws and is
					// caught below, leaving success false.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (referer != null) {
						conn.setRequestProperty("Referer", referer);
					}
					if (post) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(query.toString().getBytes("utf-8"));
						out.close();
					}
					// Any code other than 200 leaves success false and result null, even one that
					// carries a body.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0;) {
							bytes.write(buf, 0, n);
						}
						in.close();
						// The body is decoded as UTF-8 whatever charset the server declares.
						res.result = bytes.toString("utf-8");
						res.success = true;
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.obtainMessage(tag, res).sendToTarget();
			}
		}.start();
	}
}
