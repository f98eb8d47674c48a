/*
 * Sends single GET, PUT and POST requests over HttpURLConnection and passes the status code and
 * body stream to a caller-supplied ResponseListener; a multipart POST is built through
 * MultipartUploader. Every request carries two custom headers, "apptype" from the current session
 * priority and "conn" from getConnectionType, and turns off automatic redirects. The
 * listener-based methods call onResponse synchronously, then close the body stream and disconnect
 * in a finally block, so the stream is valid only inside the callback. openRedirectingGet instead
 * returns the open connection and leaves reading and disconnecting to the caller.
 */
package com.pririvia.io.network.light.request;

import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.io.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpUtils {

	public static final String TAG = HttpUtils.class.getCanonicalName();
	
	/**
	 * Receives the status code and body stream; the stream is closed as soon as onResponse
	 * returns, so an implementation must read everything it needs before returning.
	 */
	public interface ResponseListener {
		void onResponse(int code, InputStream inputStream);
	}
	
	/**
	 * Returns "wifi" when the application context is on Wi-Fi and "cell" in all other cases,
	 * including no connection at all; MultipartUploader also uses it for the same "conn" header.
	 */
	static String getConnectionType() {
		if (NetworkUtils.isWifiConnected(AppManager.getInstance().getContext())) {
			return "wifi";
		}
		else {
			return "cell";
		}
	}
	
	/**
	 * Issues a GET and, on 301, 302 or 303, recurses on the Location header with the same timeouts
	 * and listener; any other code is passed to the listener. If a redirect has no Location
	 * header, the listener is never called and the method returns normally.
	 */
	public static void get(String urlOrApi,
			int connectTimeout, int readTimeout, ResponseListener responseListener)
			throws IOException {
		HttpURLConnection connection = null;
		InputStream iStream = null;

		try {
			// The check sits inside try, so the finally block still runs, though nothing has been
			// opened yet.
			if (responseListener == null) {
				throw new IllegalArgumentException("null listener");
			}

			URL url = new URL(urlOrApi);
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("apptype",
					String.valueOf(AppManager.getInstance().getState().getSession().getPriority()));
			connection.setRequestProperty("conn", getConnectionType());
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// Redirects are handled by hand below, so each hop is sent again with the custom
			// headers.
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);

			connection.connect();
			int code = connection.getResponseCode();
		
			// Redirects are followed by hand
			if (code == HttpURLConnection.HTTP_MOVED_TEMP || 
					code == HttpURLConnection.HTTP_MOVED_PERM ||
					code == HttpURLConnection.HTTP_SEE_OTHER) {
				String redirectPoint = connection.getHeaderField("Location");
				if (!TextUtils.isEmpty(redirectPoint)) {
					get(redirectPoint, connectTimeout, readTimeout, responseListener);
				}
			}
			else {
				// getInputStream throws an IOException for status codes of 400 and above, so for
				// those the listener is skipped and the exception reaches the caller.
				iStream = connection.getInputStream();
				responseListener.onResponse(code, iStream);
			}
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ignored) {
						
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	/**
	 * Uses the same header setup and manual redirect handling as get, but returns the final
	 * non-redirect connection for the caller to read and disconnect. Returns null when a redirect
	 * lacks a Location header.
	 */
	public static HttpURLConnection openRedirectingGet(String urlOrApi,
			int connectTimeout, int readTimeout)
			throws IOException {
		HttpURLConnection connection = null;

		URL url = new URL(urlOrApi);
		connection = (HttpURLConnection) url.openConnection();

		connection.setRequestMethod("GET");
		connection.setRequestProperty("apptype",
				String.valueOf(AppManager.getInstance().getState().getSession().getPriority()));
		connection.setRequestProperty("conn", getConnectionType());
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);

		connection.connect();
		int code = connection.getResponseCode();

		if (code == HttpURLConnection.HTTP_MOVED_TEMP || 
				code == HttpURLConnection.HTTP_MOVED_PERM ||
				code == HttpURLConnection.HTTP_SEE_OTHER) {
			String redirectPoint = connection.getHeaderField("Location");
			if (!TextUtils.isEmpty(redirectPoint)) {
				return openRedirectingGet(redirectPoint, connectTimeout, readTimeout);
			}
		}
		else {
			return connection;
		}
		return null;
	}
	
	/**
	 * Sends a PUT without writing any request body and passes the response to the listener, with
	 * the same cleanup as get.
	 */
	public static void put(String urlOrApi,
			int connectTimeout, int readTimeout, ResponseListener responseListener)
			throws IOException {
		HttpURLConnection connection = null;
		InputStream iStream = null;

		try {
			if (responseListener == null) {
				throw new IllegalArgumentException("null listener");
			}

			URL url = new URL(urlOrApi);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("apptype",
					String.valueOf(AppManager.getInstance().getState().getSession().getPriority()));
			connection.setRequestProperty("conn", getConnectionType());
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			// A chunk length of 0 tells HttpURLConnection to use its default chunk size.
			connection.setChunkedStreamingMode(0);
			
			connection.connect();
			int code = connection.getResponseCode();
			iStream = connection.getInputStream();
			responseListener.onResponse(code, iStream);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ignored) {
						
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * The first part is body under the name "stub", followed by one text part per entry in fields,
	 * in HashMap iteration order. MultipartUploader opens the connection and streams each part as
	 * it is added.
	 */
	public static void postMultipart(String urlOrApi,
			int connectTimeout, int readTimeout, String body,
			HashMap<String, String> fields,
			ResponseListener responseListener)
			throws IOException {
		HttpURLConnection connection = null;
		InputStream iStream = null;

		try {
			if (responseListener == null) {
				throw new IllegalArgumentException("null listener");
			}

			// The boundary comes from the current time in milliseconds; for example, 12345 gives
			// "===12345===".
			String boundary = "===" + System.currentTimeMillis() + "===";
			MultipartUploader uploader = new MultipartUploader(urlOrApi, 
					"UTF-8", 
					boundary,
					connectTimeout, 
					readTimeout);
			
			uploader.addStubPart(body);
			
			if (fields != null) {
				 for (String k : fields.keySet()) {
					 uploader.addFormField(k, fields.get(k));
				 }
			}
			
			// finish writes the closing boundary and closes the body; getResponseCode then
			// completes the exchange and waits for the reply.
			connection = uploader.finish();
			
			int code = connection.getResponseCode();
			iStream = connection.getInputStream();
			responseListener.onResponse(code, iStream);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ignored) {
						
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * POSTs body as UTF-8 bytes with chunked streaming and passes the reply to the listener. A
	 * null body throws NullPointerException after the connection has been opened, and disconnect
	 * still runs.
	 */
	public static void post(String urlOrApi,
			int connectTimeout, int readTimeout, String body,
			ResponseListener responseListener)
			throws IOException {
		HttpURLConnection connection = null;
		InputStream iStream = null;

		try {
			if (responseListener == null) {
				throw new IllegalArgumentException("null listener");
			}

			URL url = new URL(urlOrApi);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("apptype",
					String.valueOf(AppManager.getInstance().getState().getSession().getPriority()));
			connection.setRequestProperty("conn", getConnectionType());
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);
						
			connection.connect();
			
			// The output stream must be closed before getResponseCode so that the final chunk is
			// sent and the request is complete.
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			
			int code = connection.getResponseCode();
			iStream = connection.getInputStream();
			responseListener.onResponse(code, iStream);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ignored) {}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
