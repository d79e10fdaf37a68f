package com.velnedor.hiteachclient.core;

import android.os.Handler;

import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.interfacedef.HiTeachInterface;
import com.velnedor.hiteach.metadata.EBookServerMessage;
import com.velnedor.hiteach.metadata.HiTeachClientInfo;
import com.velnedor.hiteach.metadata.HiTeachServerInfo;
import com.velnedor.hiteachclient.interfacedef.HiTeachClient;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Polls the classroom server's status and tells the handler what changed:
 * - after setNewNetwork, the first answer: 52501, arg1 = mode, arg2 = error code, obj = class
 *   name; when the server can't be reached checkStateFailureCount times, 52501 with mode 62000;
 * - the server knows this device (and, in mode 62003, its token): 2000, obj = roster name; then
 *   2102 class name, 2103 group name and 2104 roster size whenever they change;
 * - once command processing is enabled: 2101 mode changed (arg1 mode, arg2 compatibility),
 *   2001 invalid token (arg2 = 4000), 1104 message (obj = Base64 text), 1001 / 1002 compare
 *   notice on / off, and pushed pages queued for download.
 * Everything goes to the handler, so the HiTeachClient may be null.
 */
public class CheckServerStatusThread extends Thread implements HiTeachInterface {
	public static final int POLL_INTERVAL = 500;
	public static final int UNREACHABLE_MODE = 62000;

	private Handler handler;
	private BlockingQueue<EBookServerMessage> pagePushMsgQueue;
	private int checkStateFailureCount;
	private EBookHTTPClient ebookClient = new EBookHTTPClient();
	private HiTeachClientInfo hiTeachClientInfo = new HiTeachClientInfo();
	private HiTeachServerInfo hiTeachServerInfo = new HiTeachServerInfo();
	private Set<String> downloadFileKeySet = new HashSet<String>();
	private volatile String targetIP = "";
	private volatile boolean running = true, paused, handshakePending, enableProcessCommand, authPassed, statusOK;
	private int hiTeachMode, hiTeachCompatibility = 61001, failureCount;
	private String className, groupName, nameCount;

	protected CheckServerStatusThread(HiTeachClient hiTeachClient, Handler handler, BlockingQueue<EBookServerMessage> pagePushMsgQueue, int sockTimeout, int checkStateFailureCount) {
		super("CheckServerStatusThread");
		setDaemon(true);
		this.handler = handler;
		this.pagePushMsgQueue = pagePushMsgQueue;
		this.checkStateFailureCount = checkStateFailureCount;
		ebookClient.setConnectionTimeout(sockTimeout);
		ebookClient.setReadTimeout(sockTimeout + 5000);
	}

	public void setDebugMode(boolean isDebugMode) {
		ebookClient.setDebugMode(isDebugMode);
	}

	public void setHiTeachClientInfo(HiTeachClientInfo hiTeachClientInfo) {
		this.hiTeachClientInfo = hiTeachClientInfo;
	}

	public void setHiTeachServerInfo(HiTeachServerInfo hiTeachServerInfo) {
		this.hiTeachServerInfo = hiTeachServerInfo;
	}

	/**
	 * Pages whose keys are in the set were downloaded already and are not queued again.
	 */
	public void setDownloadFileKeySet(Set<String> downloadFileKeySet) {
		this.downloadFileKeySet = downloadFileKeySet;
	}

	/**
	 * A new server address drops the state of the old one (status, authentication).
	 */
	public void initializeThreadAndServerStatus(String targetIP, int deviceOID, int sockTimeout, boolean isDebugMode) {
		if (!targetIP.equals(this.targetIP)) {
			statusOK = false;
			authPassed = false;
			enableProcessCommand = false;
			ebookClient.setRequireAuth(false);
			initializeServerStatus();
		}
		this.targetIP = targetIP;
		ebookClient.setServerIP(targetIP);
		ebookClient.setDeviceOID(deviceOID);
		ebookClient.setConnectionTimeout(sockTimeout);
		ebookClient.setReadTimeout(sockTimeout + 5000);
		ebookClient.setDebugMode(isDebugMode);
	}

	public void setEnableProcessCommand(boolean enableProcessCommand) {
		this.enableProcessCommand = enableProcessCommand;
	}

	/**
	 * The next answer is reported as 52501 again; a paused thread resumes.
	 */
	public void setNewNetwork() {
		failureCount = 0;
		handshakePending = true;
		paused = false;
	}

	/**
	 * The class, group and roster size are reported again at the next answer.
	 */
	public void initializeServerStatus() {
		className = null;
		groupName = null;
		nameCount = null;
	}

	public int getHiTeachCompatibility() {
		return hiTeachCompatibility;
	}

	public void setRequireAuth(boolean requireAuth, String deviceOwnerToken) {
		ebookClient.setRequireAuth(requireAuth);
		ebookClient.setDeviceOwnerToken(deviceOwnerToken);
	}

	public void authPassed() {
		authPassed = true;
	}

	public void setPause(boolean paused) {
		this.paused = paused;
	}

	public void shutdown() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			if (!paused && !targetIP.isEmpty()) {
				poll();
			}
			try {
				sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				// shutdown() ends the loop
			}
		}
	}

	private void poll() {
		String answer = ebookClient.getServerStatus(hiTeachClientInfo.toString());
		if (answer == null) {
			if (handshakePending && ++failureCount >= checkStateFailureCount) {
				handshakePending = false;
				post(52501, UNREACHABLE_MODE, ebookClient.getMessageID(), "");
			}
			return;
		}
		failureCount = 0;
		int mode = Integer.parseInt(EBookHTTPClient.getValue(answer, "mode"));
		String name = EBookHTTPClient.getValue(answer, "name");
		hiTeachServerInfo.update(mode, EBookHTTPClient.getValue(answer, "class"), EBookHTTPClient.getValue(answer, "group"));
		if (handshakePending) {
			handshakePending = false;
			hiTeachMode = mode;
			post(52501, mode, Integer.parseInt(EBookHTTPClient.getValue(answer, "error")), EBookHTTPClient.getValue(answer, "class"));
		}
		if (enableProcessCommand && mode != hiTeachMode) {
			enableProcessCommand = false;
			hiTeachMode = mode;
			post(2101, mode, hiTeachCompatibility, null);
			return;
		}
		if (enableProcessCommand && "invalid".equals(EBookHTTPClient.getValue(answer, "token"))) {
			enableProcessCommand = false;
			post(2001, 0, 4000, null);
			return;
		}
		boolean known = name != null && (mode != 62003 || authPassed);
		if (known && !statusOK) {
			post(2000, 0, 0, name);
		}
		statusOK = known;
		if (statusOK) {
			className = postOnChange(2102, className, EBookHTTPClient.getValue(answer, "class"));
			groupName = postOnChange(2103, groupName, EBookHTTPClient.getValue(answer, "group"));
			nameCount = postOnChange(2104, nameCount, EBookHTTPClient.getValue(answer, "count"));
		}
		if (enableProcessCommand) {
			for (String event : EBookHTTPClient.getValues(answer, "event")) {
				processCommand(event.split(",", 2));
			}
		}
	}

	private void processCommand(String[] event) {
		if (event[0].equals("message")) {
			post(1104, 0, 0, event[1]);
		} else if (event[0].equals("compare")) {
			post(event[1].equals("on") ? 1001 : 1002, 0, 0, null);
		} else if (event[0].equals("page") && !downloadFileKeySet.contains(event[1])) {
			pagePushMsgQueue.offer(new EBookServerMessage(51002, event[1], 1, 9999));
		}
	}

	private String postOnChange(int what, String oldValue, String newValue) {
		if (newValue != null && !newValue.equals(oldValue)) {
			post(what, 0, 0, newValue);
		}
		return newValue;
	}

	private void post(int what, int arg1, int arg2, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}
}
