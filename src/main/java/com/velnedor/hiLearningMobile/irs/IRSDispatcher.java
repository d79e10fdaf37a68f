/*
 * Sends IRS button presses and understand commands to the HiTeach client on background threads,
 * and turns their outcomes, along with roster messages, into callbacks on the event subject.
 * sendIRS and sendUnderstand each post a Message to the shared HiLearningHandler: what 1 or 0 for
 * an IRS press, 3 or 2 for a command. messageHandler maps each code to a success or error
 * callback. Roster codes 2102, 2103 and 2104 also store their text in this object's fields and in
 * preferences. The class name saved by 2102 is written again when 2103 arrives, so the order of
 * those two messages matters.
 */
package com.velnedor.hiLearningMobile.irs;

import android.content.Context;
import android.os.Message;

import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.util.APIAbstractDispatcher;
import com.velnedor.hiLearningMobile.util.DownloadService;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.EBookHTTPClient;

public class IRSDispatcher extends APIAbstractDispatcher {

	/**
	 * Receives every success or error produced by messageHandler; messages with codes not in its
	 * switch reach it never.
	 */
	private APIEventSubject<Integer> subject;
	private NetworkUtil networkUtil;
	private Context mContext;
	private DownloadService downloadService;

	/**
	 * Kept between messages: 2103 re-saves this value, so a 2103 with no earlier 2102 writes the
	 * empty string as the roster class name.
	 */
	private String className = "";
	private String groupName = "";
	private String nameCount = "";

	public IRSDispatcher(Context mContext, APIEventSubject subject) {
		initialize(this);
		this.mContext = mContext;
		this.subject = subject;

		networkUtil = NetworkUtil.getInstance();
	}

	@Override
	protected void messageHandler(Message msg) {
		// Codes without a case, for example 2105, fall through the switch with no callback and no
		// state change.
		switch (msg.what) {
			case 1:
				subject.onDispatchSuccessful(1);
				break;
			case 0:
				subject.onDispatchError(new Exception("SEND_IRS_FAIL"));
				break;
			case 3:
				subject.onDispatchSuccessful(3);
				break;
			case 2:
				subject.onDispatchError(new Exception("SEND_UNDERSTAND_IRS_FAIL"));
				break;
			case 2102:
				// Uses msg.obj.toString(), so the 2102, 2103 and 2104 messages must carry a
				// non-null obj or this throws.
				className = msg.obj.toString();
				PreferencesUtil.getInstance().setRosterClassName(className);
				subject.onDispatchSuccessful(2102);
				break;
			case 2103:
				// the selected name is only taken over in HiTeach modes 62001 and 62003
				if (PreferencesUtil.getInstance().getHiTeachMode() != 62001 &&
						PreferencesUtil.getInstance().getHiTeachMode() != 62003) {
					break;
				}
				groupName = msg.obj.toString();
				PreferencesUtil.getInstance().setRosterGroupName(groupName);
				PreferencesUtil.getInstance().setRosterClassName(className);
				subject.onDispatchSuccessful(2103);
				break;
			case 2104:
				// Only stored; unlike 2102 and 2103 it sends no callback.
				nameCount = msg.obj.toString();
				break;
			case 1001:
				subject.onDispatchSuccessful(1001);
				break;
			case 1002:
				subject.onDispatchSuccessful(1002);
				break;
			case 1101:
				subject.onDispatchSuccessful(1101);
				break;
			case 1104:
				subject.onDispatchSuccessful(1104);
				break;
			case 51002:
				subject.onDispatchSuccessful(51002);
				break;
		}
	}

	public void sendIRS(final int buttonID) {
		// Created before the branch so the worker thread and the offline path both fill and post
		// the same kind of message; the thread sets what before sending.
		final Message msg = new Message();
		// With no client or while offline, failure 0 is posted at once on the calling thread, so
		// the subject still gets an error without a network call.
		if (networkUtil.getEbookClient() != null && !NetworkUtil.getInstance().isOffline()) {
			new Thread() {
				@Override
				public void run() {
					// Blocks inside the worker thread; the result is then read back from the
					// client's message ID rather than from a return value.
					networkUtil.getEbookClient().sendIRS(buttonID);
					// any message ID other than 52000 counts as a failure
					if (networkUtil.getEbookClient().getMessageID() != EBookHTTPClient.SUCCESS) {
						msg.what = 0;
					} else {
						msg.what = 1;
					}
					HiLearningHandler.getInstance().sendMessage(msg);
				}
			}.start();
		} else {
			msg.what = 0;
			HiLearningHandler.getInstance().sendMessage(msg);
		}
	}

	public void sendUnderstand(final String irsCommand) {
		final Message msg = new Message();
		// Same guard as sendIRS, but the failure code here is 2 and success is 3.
		if (networkUtil.getEbookClient() != null && !NetworkUtil.getInstance().isOffline()) {

			new Thread() {
				@Override
				public void run() {
					// The command string is passed to the client unchanged.
					networkUtil.getEbookClient().sendControlCommand(irsCommand);
					// any message ID other than 52000 counts as a failure
					if (networkUtil.getEbookClient().getMessageID() != EBookHTTPClient.SUCCESS) {
						msg.what = 2;
					} else {
						msg.what = 3;
					}
					HiLearningHandler.getInstance().sendMessage(msg);
				}
			}.start();
		} else {
			msg.what = 2;
			HiLearningHandler.getInstance().sendMessage(msg);
		}
	}

	public void setDownloadService(DownloadService downloadService) {
		this.downloadService = downloadService;
	}
}
