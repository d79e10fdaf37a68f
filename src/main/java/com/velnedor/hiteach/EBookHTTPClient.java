/*
 * Builds each request as a GET URL from the shared server port and this instance's server IP,
 * device OID, optional token and command parameters, sends it with HttpURLConnection and reads the
 * whole body as UTF-8. The typed send and get methods only name the command and its parameter
 * pairs; request does the work, and getValue and getValues pull fields from the answer. Each
 * request overwrites messageID and exceptionMessage, so a caller must read them before the next
 * call on the same instance.
 */
package com.velnedor.hiteach;

import com.velnedor.commonutils.commoninterface.MessageInterface;
import com.velnedor.commonutils.utils.CommonLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP client of the classroom server. Every request is a GET of
 * http://serverIP:serverPort/COMMAND?device=OID[&token=T]&..., answered with "key=value" lines
 * (the protocol is written down in the server stand-in, stubs/). A call is synchronous, returns
 * the answer's text or null, and leaves its result in getMessageID(): 52000 success, 4000 invalid
 * token, 3300 wrong password, 51002 connect failure, 51005 unknown host, 51007 timeout, 42001 bad
 * address, 51003 other I/O error.
 */
public class EBookHTTPClient implements MessageInterface {
	public static final int SUCCESS = 52000;

	/**
	 * Static, so a setServerPort call changes the port for every client, including ones already
	 * set up.
	 */
	private static String serverPort = "";

	private String serverIP = "";
	private int deviceOID;
	/**
	 * Milliseconds, applied to each connection before it is opened, together with readTimeout
	 * below.
	 */
	private int connectionTimeout = 4000;
	private int readTimeout = 9000;
	private boolean isDebugMode;
	private boolean requireAuth;
	private String deviceOwnerToken = "";
	/**
	 * Set by setResult on every request path; it stays 0 until the first request.
	 */
	private int messageID;
	private String exceptionMessage;

	/**
	 * The server's HTTP port, shared by every client.
	 */
	public static void setServerPort(String port) {
		serverPort = port;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void setDeviceOID(int deviceOID) {
		this.deviceOID = deviceOID;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	/**
	 * With auth required, every request carries the token that authentication gave.
	 */
	public void setRequireAuth(boolean requireAuth) {
		this.requireAuth = requireAuth;
	}

	public void setDeviceOwnerToken(String deviceOwnerToken) {
		this.deviceOwnerToken = deviceOwnerToken;
	}

	public String sendIRS(int buttonID) {
		return request("irs", "answer", String.valueOf(buttonID));
	}

	public String sendControlCommand(String command) {
		return request("command", "name", command);
	}

	public String sendTextMessage(String base64Text) {
		return request("message", "text", base64Text);
	}

	public String sendUploadNotification(String fileKey, int fileType, int workArea) {
		// Parameters go in as key, value pairs; e.g. type 2 and area 1 add &file=K&type=2&area=1
		// after the device and any token.
		return request("upload", "file", fileKey, "type", String.valueOf(fileType), "area", String.valueOf(workArea));
	}

	public String sendDemoUploadNotification(String fileKey) {
		return request("demo", "file", fileKey);
	}

	public String getServerStatus(String clientInfo) {
		return request("status", "client", clientInfo);
	}

	public String getDefaultPinCode() {
		// No parameters, so the URL ends after the device OID or the token.
		return request("pincode");
	}

	public String getRosterList() {
		return request("roster");
	}

	public String requestAuthentication(int rosterID, String password) {
		return request("auth", "roster", String.valueOf(rosterID), "password", password);
	}

	/**
	 * The first value of key in an answer, or null.
	 */
	public static String getValue(String answer, String key) {
		List<String> values = getValues(answer, key);
		// E.g. answer "code=4000\nmsg=bad" with key "code" gives "4000"; an absent key or a null
		// answer gives null.
		return values.isEmpty() ? null : values.get(0);
	}

	public static List<String> getValues(String answer, String key) {
		List<String> values = new ArrayList<String>();
		if (answer != null) {
			for (String line : answer.split("\n")) {
				// Appending = keeps key "code" from matching a line such as "codes=1"; only a
				// match at the very start of a line counts.
				if (line.startsWith(key + "=")) {
					// The value is everything after the first =, so any further = signs stay in
					// it.
					values.add(line.substring(key.length() + 1));
				}
			}
		}
		return values;
	}

	private String request(String command, String... parameters) {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder("http://").append(serverIP).append(':').append(serverPort)
					.append('/').append(command).append("?device=").append(deviceOID);
			if (requireAuth) {
				// The token is URL-encoded like parameter values, while the command and parameter
				// names are appended as they are.
				url.append("&token=").append(encode(deviceOwnerToken));
			}
			// Steps by two over key, value pairs; an odd trailing key has no value and is skipped.
			for (int i = 0; i + 1 < parameters.length; i += 2) {
				url.append('&').append(parameters[i]).append('=').append(encode(parameters[i + 1]));
			}
			if (isDebugMode) {
				CommonLogger.log(getClass().getSimpleName(), "GET " + url);
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			int status = connection.getResponseCode();
			// A status of 400 or above sends its body on the error stream, which may be null; the
			// answer is then empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : read(in);
			// Only 200 counts as success; any other status, even one below 400, goes on to the
			// code lookup.
			if (status == HttpURLConnection.HTTP_OK) {
				setResult(SUCCESS, null);
				return answer;
			}
			String code = getValue(answer, "code");
			// A code= line in the body becomes the message ID, e.g. HTTP 401 with body "code=4000"
			// gives 4000 and "HTTP 401 code=4000"; with no such line the ID is 51003.
			setResult(code == null ? 51003 : Integer.parseInt(code), "HTTP " + status + " " + answer.trim());
		} catch (MalformedURLException | IllegalArgumentException e) {
			setResult(42001, e.getMessage());
		} catch (UnknownHostException e) {
			setResult(51005, e.getMessage());
		} catch (SocketTimeoutException e) {
			setResult(51007, e.getMessage());
		} catch (ConnectException e) {
			setResult(51002, e.getMessage());
		} catch (IOException e) {
			setResult(51003, e.getMessage());
		} finally {
			// Runs on every path, including the successful return, after the answer has already
			// been read.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only on failure paths, each of which set its message ID first.
		return null;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096-byte chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Decodes the body once at the end, so a multibyte character split across two chunks stays
		// intact.
		return out.toString("UTF-8");
	}

	private void setResult(int messageID, String exceptionMessage) {
		this.messageID = messageID;
		this.exceptionMessage = exceptionMessage;
	}

	@Override
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public int getMessageID() {
		return messageID;
	}
}
