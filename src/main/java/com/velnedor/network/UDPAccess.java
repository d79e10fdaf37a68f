/*
 * Binds one UDP socket on the given port and reads it on a background thread, posting each
 * datagram as UTF-8 text. The socket field links the two: the reader runs only while the field
 * still holds its own socket. stopListenUDP clears and closes that field to end it, and bind
 * errors come back through getMessageID.
 */
package com.velnedor.network;

import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velnedor.commonutils.commoninterface.MessageInterface;
import com.velnedor.commonutils.utils.CommonLogger;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * Listens on a UDP port for the classroom servers' announcements and posts each one to the
 * handler as what = 82201, obj = the datagram's text.
 */
public class UDPAccess implements MessageInterface {
	public static final int MSG_UDP_DATA = 82201;
	public static final int LISTENING = 58100;
	public static final int SOCKET_ERROR = 58101;
	public static final int BIND_ADDRESS_IN_USE = 58102;

	private int port, listenDelay, receiveTimeout;
	private WifiManager wifiManager;
	private WifiManager.MulticastLock multicastLock;
	private Handler handler;
	private boolean isDebugMode;
	private volatile DatagramSocket socket;
	private int messageID;
	private String exceptionMessage;

	public UDPAccess(int port, int listenDelay, int receiveTimeout, WifiManager wifiManager, Handler handler, boolean isDebugMode) {
		this.port = port;
		this.listenDelay = listenDelay;
		this.receiveTimeout = receiveTimeout;
		this.wifiManager = wifiManager;
		this.handler = handler;
		this.isDebugMode = isDebugMode;
	}

	/**
	 * Binds the port and returns; the datagrams are read on a thread of their own until
	 * stopListenUDP. Does nothing while already listening.
	 */
	public void listenUDPData() {
		if (socket != null) {
			return;
		}
		try {
			// Created unbound so SO_REUSEADDR can be set before bind, where it takes effect,
			// letting the port be rebound while an earlier socket lingers.
			final DatagramSocket listenSocket = new DatagramSocket(null);
			listenSocket.setReuseAddress(true);
			// Makes receive return every receiveTimeout ms so the loop can recheck the field; 0
			// would block until a datagram arrives or the socket is closed.
			listenSocket.setSoTimeout(receiveTimeout);
			listenSocket.bind(new InetSocketAddress(port));
			socket = listenSocket;
		} catch (BindException e) {
			// BindException is a SocketException, so it must be caught first.
			setResult(BIND_ADDRESS_IN_USE, e.getMessage());
			return;
		} catch (SocketException e) {
			setResult(SOCKET_ERROR, e.getMessage());
			return;
		}
		if (wifiManager != null) {
			// The multicast lock lets Wi-Fi pass broadcast and multicast datagrams up to the app;
			// stopListenUDP does not release it, only cleanResources does.
			multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
			multicastLock.acquire();
		}
		messageID = LISTENING;
		final DatagramSocket listenSocket = socket;
		new Thread("UDPAccess") {
			@Override
			public void run() {
				// Datagrams longer than 2048 bytes are cut to that length; reusing the buffer
				// works because each datagram is copied into a String before the next receive.
				byte[] buffer = new byte[2048];
				while (socket == listenSocket) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						listenSocket.receive(packet);
						String text = new String(packet.getData(), 0, packet.getLength(), Charset.forName("UTF-8"));
						if (isDebugMode) {
							CommonLogger.log("UDPAccess", "Received : " + text);
						}
						handler.sendMessage(handler.obtainMessage(MSG_UDP_DATA, text));
					} catch (SocketTimeoutException e) {
						sleepQuietly(listenDelay);
					} catch (Exception e) {
						// Closing the socket in stopListenUDP makes receive throw, which ends the
						// loop here.
						break;
					}
				}
				listenSocket.close();
			}
		}.start();
	}

	public void stopListenUDP() {
		DatagramSocket listenSocket = socket;
		// Cleared before closing so the reader thread sees the stop when receive wakes.
		socket = null;
		if (listenSocket != null) {
			listenSocket.close();
		}
	}

	public void cleanResources() {
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		multicastLock = null;
	}

	private void setResult(int messageID, String exceptionMessage) {
		this.messageID = messageID;
		this.exceptionMessage = exceptionMessage;
		CommonLogger.log(getClass().getSimpleName(), "Port " + port + " : " + exceptionMessage);
	}

	private static void sleepQuietly(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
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
