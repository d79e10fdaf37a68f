package com.velnedor.network;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.velnedor.commonutils.commoninterface.MessageInterface;
import com.velnedor.commonutils.utils.CommonLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketAccess implements MessageInterface {

	public static final String URI_PORT_PREFIX = ":";
	public static final String WS_URI_PREFIX = "ws://";
	public static final String WSS_URI_PREFIX = "wss://";

	public static final int MSG_WEBSOCKET_STATUS = 71001;

	public static final int CREATE_WEBSOCKET_SUCCESS = 56001;
	public static final int INVALID_IPADDRESS_OR_PORT = 56002;
	public static final int URL_FORMAT_ERROR = 56003;
	public static final int CONNECT_FAIL_DUETO_OBJECT_UNREUSEABLE = 56101;
	public static final int NOT_YET_CONNECTION_EXCEPTION = 56102;
	public static final int WEBSOCKET_ERROR = 56103;
	public static final int SEND_STRING_SUCCESS = 56104;
	public static final int SEND_BYTES_SUCCESS = 56105;
	public static final int RECEIVE_MESSAGE = 56106;

	/**
	 * Last status code, written both by caller-invoked methods and by the socket callbacks, so it
	 * reflects whichever ran last.
	 */
	private int messageID;
	private String exceptionMessage;
	private StringBuffer hostURIString = null;
	private URI hostURI;
	private Handler mainThreadHandler;
	private WebSocketClient webSocketClient;

	private boolean isDebugMode = false;

	public WebSocketAccess(
		String hostIPAddress, String hostPort,
		Handler mainThreadHandler, boolean isDebugMode) {

		//--- Save Handler instance
		this.mainThreadHandler = mainThreadHandler;
		this.isDebugMode = isDebugMode;

		// Returning here leaves webSocketClient null, so connect, close and both send methods
		// silently do nothing afterwards.
		if(hostIPAddress == null || hostPort == null){
			messageID = INVALID_IPADDRESS_OR_PORT;
			CommonLogger.log(
				getClass().getSimpleName(),
				"hostIPAddress or hostPort is null!");
			return;
		}

		hostURIString = new StringBuffer(WS_URI_PREFIX);
		hostURIString.append(hostIPAddress);
		if(!hostPort.equals("")) {
			hostURIString.append(URI_PORT_PREFIX).append(hostPort);
		}

		if(isDebugMode) {
			CommonLogger.log(
					getClass().getSimpleName(),
					"New instance URI = " + hostURIString);
		}

		//--- Create Web Socket instance
		try {
			hostURI = new URI(hostURIString.toString());
		} catch (URISyntaxException e) {
			messageID = URL_FORMAT_ERROR;
			CommonLogger.log(
					getClass().getSimpleName(),
					"URI format error : " + e.getMessage());
			return;
		}

		webSocketClient = new WebSocketClient(hostURI) {

			@Override
			public void onOpen(ServerHandshake handshakedata) {

				messageID = 51001;
				String message = "Connect to " + hostURIString;
				if(isDebugMode) {
					CommonLogger.log(
						"WebSocketClient",
						message);
				}
				// Posts the status code and text to the main thread; the other callbacks forward
				// their outcomes the same way.
				updateUI(messageID, message);
				// Greet the host when debugging
				if(isDebugMode) {
					webSocketClient.send("Hello from " + Build.MODEL);
				}
			}

			@Override
			public void onMessage(String message) {

				messageID = RECEIVE_MESSAGE;
				String logMessage = "Receive message = " + message;
				if(isDebugMode) {
					CommonLogger.log(
						"WebSocketClient",
						logMessage);
				}
				// The handler receives the raw message, while the log line carries the "Receive
				// message = " prefix.
				updateUI(messageID, message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {

				messageID = 51004;
				// The remote flag tells whether the host or this side started the close.
				String message = "Websocket close by " +
						(remote ? "host" : "client");
				if(isDebugMode) {
					CommonLogger.log(
						"WebSocketClient",
						message);
				}
				updateUI(messageID, message);
			}

			@Override
			public void onError(Exception ex) {

				messageID = WEBSOCKET_ERROR;
				exceptionMessage = ex.getMessage();
				// exceptionMessage keeps the raw value, which may be null, but the handler is
				// always given a non-null string.
				String message = ex.getMessage() != null ? ex.getMessage() : "";
				if(isDebugMode) {
					CommonLogger.log(
						"WebSocketClient",
						message);
				}
				updateUI(messageID, message);
			}
		};

		messageID = CREATE_WEBSOCKET_SUCCESS;
	}

	@Override
	public String getExceptionMessage() {

		return exceptionMessage;
	}

	@Override
	public int getMessageID() {

		return messageID;
	}

	public String getHostURIString() {

		return hostURIString.toString();
	}

	public void connect(){

		if (webSocketClient != null) {
			try {
				if(isDebugMode) {
					CommonLogger.log(
						getClass().getSimpleName(),
						"Connecting " + hostURIString);
				}

				// The open completes asynchronously, so success is reported later by onOpen, not
				// here.
				webSocketClient.connect();
			} catch (IllegalStateException ise) {

				messageID = CONNECT_FAIL_DUETO_OBJECT_UNREUSEABLE;
				exceptionMessage = ise.getMessage();
				if(isDebugMode) {
					CommonLogger.log(
							getClass().getSimpleName(),
							"Connect error = " + ise.getMessage());
				}
			} catch (Exception ex) {

				messageID = 41003;
				exceptionMessage = ex.getMessage();
				CommonLogger.log(
					getClass().getSimpleName(),
					"Connect error = " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public void close(){

		if (webSocketClient != null) {
			if(isDebugMode) {
				CommonLogger.log(
					getClass().getSimpleName(),
					"Closing connection from " + hostURIString);
			}

			webSocketClient.close();
		}
	}

	public void sendString(String message){

		if (webSocketClient != null) {
			try {

				webSocketClient.send(message);
				// Set only if send returned without throwing, so a failure leaves one of the error
				// codes instead.
				messageID = SEND_STRING_SUCCESS;
			} catch(NotYetConnectedException nyce){

				messageID = NOT_YET_CONNECTION_EXCEPTION;
				CommonLogger.log(
					getClass().getSimpleName(),
					"sendString : Not yet connected error !");
			} catch (Exception ex) {

				messageID = 41003;
				exceptionMessage = ex.getMessage();
				CommonLogger.log(
					getClass().getSimpleName(),
					"sendString : error = " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public void sendBytes(byte[] data){

		if (webSocketClient != null) {
			try {

				webSocketClient.send(data);
				messageID = SEND_BYTES_SUCCESS;
			} catch(NotYetConnectedException nyce) {

				messageID = NOT_YET_CONNECTION_EXCEPTION;
				CommonLogger.log(
					getClass().getSimpleName(),
					"sendBytes : Not yet connected error !");
			} catch (Exception ex) {

				messageID = 41003;
				exceptionMessage = ex.getMessage();
				CommonLogger.log(
					getClass().getSimpleName(),
					"sendBytes : error = " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public void updateUI(int message_id, String message){

		if(mainThreadHandler != null) {
			// what is MSG_WEBSOCKET_STATUS, arg1 carries the status code and obj the text; with no
			// handler, nothing is posted and only messageID changes.
			Message msg = mainThreadHandler.obtainMessage(
					MSG_WEBSOCKET_STATUS, message_id, 0, message);
			mainThreadHandler.sendMessage(msg);
		}
	}

	public void destroy() {

		// Clearing the client makes connect, close and the send methods no-ops from here on.
		hostURIString = null;
		hostURI = null;
		webSocketClient = null;
	}
}
