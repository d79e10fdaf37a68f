/*
 * Sends one JSON POST on its own thread and hands the outcome to a Handler, so the caller starts
 * the thread and reads the result in handleMessage on the handler's thread. run opens the
 * connection, writes the body, and reads either the response or the error stream through read,
 * which drains a stream into UTF-8 text. Only HTTP 200 is reported as REQUEST_SUCCESS; any other
 * status, and any I/O or URL error, is reported as REQUEST_FAILED.
 */
package com.velnedor.coreservicelib.coreservice;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the cloud service's REST API: POST url/method with the JSON parameters, the
 * header token (when there is one) as Authorization. The answer is posted to the handler:
 * what = REQUEST_SUCCESS, obj = the answer's JSON, or what = REQUEST_FAILED, obj = the reason.
 */
public class CoreServiceAPI extends Thread {
	/**
	 * These are the Message.what codes; CoreServiceHandler checks what against REQUEST_SUCCESS.
	 */
	public static final int REQUEST_FAILED = 0;
	public static final int REQUEST_SUCCESS = 1;

	private Handler handler;
	private String httpParameters, method, url, headerToken;

	public CoreServiceAPI(Handler handler, String httpParameters, String method, String url, String headerToken) {
		this.handler = handler;
		this.httpParameters = httpParameters;
		this.method = method;
		this.url = url;
		this.headerToken = headerToken;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			// The method is joined to the URL with a slash: a url ending in "/api" with method "x"
			// posts to ".../api/x".
			connection = (HttpURLConnection) new URL(url + "/" + method).openConnection();
			// Connecting and reading each give up after 10 seconds; the resulting IOException is
			// caught below and reported as REQUEST_FAILED.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A null or empty token sends no Authorization header at all.
			if (headerToken != null && !headerToken.isEmpty()) {
				connection.setRequestProperty("Authorization", headerToken);
			}
			OutputStream out = connection.getOutputStream();
			out.write(httpParameters.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Statuses of 400 and up carry their body on the error stream, which can be null; read
			// then returns "". Statuses from 201 to 399 are read but still fail the check below.
			String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status == HttpURLConnection.HTTP_OK) {
				handler.sendMessage(handler.obtainMessage(REQUEST_SUCCESS, answer));
			} else {
				handler.sendMessage(handler.obtainMessage(REQUEST_FAILED, "HTTP " + status + " " + answer));
			}
		} catch (IOException | IllegalArgumentException e) {
			// String.valueOf turns a null exception message into "null", so obj is never null.
			handler.sendMessage(handler.obtainMessage(REQUEST_FAILED, String.valueOf(e.getMessage())));
		} finally {
			// Runs after success and after a caught error alike, releasing the connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			// Copies up to 4096 bytes at a time until read no longer returns a positive count.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
