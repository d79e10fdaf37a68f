package com.velnedor.hiteachclient.core;

import android.os.Handler;

import com.velnedor.hiteach.EBookHTTPClient;

/**
 * Asks the classroom server for its default pin code and posts what = 53503 to the handler:
 * arg1 = 65331 with obj = the pin code, or arg1 = the client's failure code; arg2 = senderCode.
 */
public class GetPinCodeThread extends Thread {
	public static final int MSG_PINCODE_RESULT = 53503;
	public static final int PINCODE_RECEIVED = 65331;

	private EBookHTTPClient ebookClient = new EBookHTTPClient();
	private Handler handler;
	private int senderCode;

	/**
	 * requireAuth says whether the request needs a token; this client has none, so it stays off.
	 */
	public GetPinCodeThread(String serverIP, int httpTimeout, Handler handler, int senderCode, boolean requireAuth, boolean isDebugMode) {
		this.handler = handler;
		this.senderCode = senderCode;
		ebookClient.setServerIP(serverIP);
		ebookClient.setConnectionTimeout(httpTimeout);
		ebookClient.setReadTimeout(httpTimeout + 5000);
		ebookClient.setRequireAuth(requireAuth);
		ebookClient.setDebugMode(isDebugMode);
	}

	@Override
	public void run() {
		String pinCode = EBookHTTPClient.getValue(ebookClient.getDefaultPinCode(), "pin");
		if (pinCode != null) {
			handler.sendMessage(handler.obtainMessage(MSG_PINCODE_RESULT, PINCODE_RECEIVED, senderCode, pinCode));
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_PINCODE_RESULT, ebookClient.getMessageID(), senderCode));
		}
	}
}
