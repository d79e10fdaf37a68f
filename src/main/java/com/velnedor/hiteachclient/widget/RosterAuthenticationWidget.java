package com.velnedor.hiteachclient.widget;

import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteachclient.interfacedef.HiLearningMini;

/**
 * Logs a roster entry in to the classroom server with its password. The answer is posted to the
 * host's handler as what = 52502, arg1 = deviceOID, arg2 = rosterID, obj =
 * "51501,token,userID,password" when authenticated, or obj = the failure code (3300 wrong password,
 * or the client's connection code).
 */
public class RosterAuthenticationWidget {
	public static final int MSG_AUTHENTICATION_RESULT = 52502;

	private HiLearningMini hiLearningMini;

	public RosterAuthenticationWidget(HiLearningMini hiLearningMini) {
		this.hiLearningMini = hiLearningMini;
	}

	/**
	 * Returns at once.
	 */
	public void requestAuthentication(final int deviceOID, final int rosterID, final String password) {
		new Thread() {
			@Override
			public void run() {
				EBookHTTPClient ebookClient = new EBookHTTPClient();
				ebookClient.setServerIP(hiLearningMini.getServerIP());
				ebookClient.setDeviceOID(deviceOID);
				ebookClient.setConnectionTimeout(hiLearningMini.getHttpTimeout());
				ebookClient.setReadTimeout(hiLearningMini.getHttpTimeout() + 5000);
				ebookClient.setDebugMode(hiLearningMini.isDebugMode());
				String answer = ebookClient.requestAuthentication(rosterID, password);
				String result = answer == null ? String.valueOf(ebookClient.getMessageID())
						: EBookHTTPClient.getValue(answer, "code") + "," + EBookHTTPClient.getValue(answer, "token")
						+ "," + EBookHTTPClient.getValue(answer, "user") + "," + password;
				hiLearningMini.getMainThreadHandler().sendMessage(
						hiLearningMini.getMainThreadHandler().obtainMessage(MSG_AUTHENTICATION_RESULT, deviceOID, rosterID, result));
			}
		}.start();
	}
}
