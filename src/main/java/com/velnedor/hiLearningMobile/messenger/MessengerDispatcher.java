/*
 * Feeds messages from the shared TextMessageSynchronizer to one APIEventSubject callback.
 * getTextMessage reports the cached list at once. sendTextMessage trims, length-checks and
 * Base64-encodes the text, sends it on a background thread, and returns the outcome through a
 * Handler to the thread that called it. On success the plain trimmed text is added to the
 * synchronizer before the subject is told.
 */
package com.velnedor.hiLearningMobile.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velnedor.commonutils.utils.Base64Utils;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.util.APIAbstractDispatcher;
import com.velnedor.hiLearningMobile.util.HiLearningCoreUtil;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteachclient.metadata.TextMessageSynchronizer;

public class MessengerDispatcher extends APIAbstractDispatcher {
	private APIEventSubject<TextMessageSynchronizer> subject;
	private Context context;
	@Override
	protected void messageHandler(Message msg) {
		// Codes 1104 and 1003 map to a success callback with the shared synchronizer or with null;
		// any other code is ignored.
		if( msg.what == 1104 ){
			subject.onDispatchSuccessful(HiLearningCoreUtil.getInstance().getTextMessageSynchronizer());
		}
		else if(msg.what == 1003){
			subject.onDispatchSuccessful(null);
		}
	}
	
	public MessengerDispatcher(Context context, APIEventSubject<TextMessageSynchronizer> subject){
		initialize(this);
		this.subject = subject;
		this.context = context;
	}
	
	public void getTextMessage(){
		subject.onDispatchSuccessful(HiLearningCoreUtil.getInstance().getTextMessageSynchronizer());
	}

	public void sendTextMessage(String text){
		final String inputMessageString = text.trim();
		int length = inputMessageString.length();
		// A trimmed length over 450 fails at once: 500 characters give the limit text followed by
		// "  500/450".
		if(length > 450){
			StringBuffer failMessage = new StringBuffer(context.getString(R.string.send_message_limit));
			failMessage.append("  ").append(length).append("/").append(450);
			// Report the limit so the caller closes its progress dialog
			subject.onDispatchError(new Exception(failMessage.toString()));
			return;
		}
		if (!inputMessageString.equals("")) {
			final String toSendMessageBase64 = Base64Utils.encode(inputMessageString);
			if(toSendMessageBase64 != null){
				// The no-argument Handler binds to the calling thread's Looper, so this must be
				// called from a thread that has one, such as the UI thread.
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 0:
								subject.onDispatchError(new Exception(context.getString(R.string.message_send_failed)));
								break;
							case 1:
								HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().addTextMessage(inputMessageString, PreferencesUtil.getInstance().getRosterID());
								subject.onDispatchSuccessful(HiLearningCoreUtil.getInstance().getTextMessageSynchronizer());
								break;
						}
					}
				};
				new Thread() {
					@Override
					public void run() {
						NetworkUtil.getInstance().getEbookClient().sendTextMessage(toSendMessageBase64);
						Message msg = new Message();
						// Success is judged from the client's message ID after the send call
						// returns, then handed to mHandler as code 1 or 0.
						if (NetworkUtil.getInstance().getEbookClient().getMessageID() != EBookHTTPClient.SUCCESS) {
							msg.what = 0;
						} else {
							msg.what = 1;
						}
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		}
	}
	
	@Override
	public void initialize(APIAbstractDispatcher dispatcher) {
		super.initialize(dispatcher);
	}
	
}
