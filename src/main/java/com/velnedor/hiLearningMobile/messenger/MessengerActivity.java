/*
 * Shows the chat screen. onCreate binds the views, and onResume fills the header with roster
 * details and loads messages by a path chosen from the stored connect protocol. With CORESERVICE
 * the activity registers with the shared CoreDispatcher, which it also serves through the
 * topic-based onMqtt callbacks; otherwise a MessengerDispatcher reports through the API callbacks.
 * Sending opens a progress dialog that each success and error callback closes. Every refresh
 * builds a new adapter, scrolls to the last message and clears the input box.
 */
package com.velnedor.hiLearningMobile.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.HiLearningCoreUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteachclient.metadata.TextMessageSynchronizer;

public class MessengerActivity extends FragmentActivity
		implements View.OnClickListener, APIEventSubject<TextMessageSynchronizer>, MqttEventSubject<String> {
	private TextView msgRosterName, msgRosterId, msgRosterGroupName, msgRosterClassName;
	private ImageView msgBack, msgSend;
	private ListView msgListView;
	private EditText msgEdit;
	private MessageListAdapter messageListAdapter;
	private CoreDispatcher coreDispatcher;
	/**
	 * Built here and built again in each non-CORESERVICE onResume; the activity itself serves as
	 * both the Context and the callback subject.
	 */
	private MessengerDispatcher messengerDispatcher = new MessengerDispatcher(this, this);
	private PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();
	public MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_activity);
		msgRosterName = (TextView) findViewById(R.id.msg_roster_name);
		msgRosterId = (TextView) findViewById(R.id.msg_roster_id);
		msgRosterGroupName = (TextView) findViewById(R.id.msg_roster_group_name);
		msgRosterClassName = (TextView) findViewById(R.id.msg_roster_class_name);
		msgBack = (ImageView) findViewById(R.id.msg_back);
		msgSend = (ImageView) findViewById(R.id.msg_send);
		msgEdit = (EditText) findViewById(R.id.msg_edit);
		msgListView = (ListView) findViewById(R.id.msg_list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header source depends on the protocol: EBOOKSERVER reads roster values from
		// PreferencesUtil, and any other value reads member values from MqttPreferenceUtil.
		if (preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")) {
			msgRosterName.setText(PreferencesUtil.getInstance().getRosterName());
			// The stored ID must parse as an integer; it is zero-padded to three digits, so "7"
			// shows as "007" and "1234" stays "1234".
			msgRosterId.setText(String.format("%03d", Integer.valueOf(PreferencesUtil.getInstance().getRosterID())));
			msgRosterGroupName.setText(PreferencesUtil.getInstance().getRosterGroupName());
			msgRosterClassName.setText(PreferencesUtil.getInstance().getRosterClassName());
		} else {
			msgRosterName.setText(mqttPreferenceUtil.getMemberName());
			msgRosterId.setText(String.format("%03d", Integer.valueOf(mqttPreferenceUtil.getMemberID())));
			msgRosterGroupName.setText(mqttPreferenceUtil.getSubGroup());
			msgRosterClassName.setText(mqttPreferenceUtil.getGroupName());
		}
		msgBack.setOnClickListener(this);
		msgSend.setOnClickListener(this);
		// This check differs from the header check above: only CORESERVICE uses CoreDispatcher, so
		// EBOOKSERVER and any other value load through MessengerDispatcher, which reports the
		// cached synchronizer at once.
		if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
			coreDispatcher = CoreDispatcher.getInstance();
			coreDispatcher.registSubject(this);
			coreDispatcher.getTextMessage();
		} else {
			messengerDispatcher = new MessengerDispatcher(this, this);
			messengerDispatcher.getTextMessage();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.msg_back:
				finish();
				break;
			case R.id.msg_send:
				// Only text that is not blank opens the progress dialog and sends.
				if (!msgEdit.getText().toString().trim().equals("")) {
					// The dialog opened here is closed by whichever success or error callback the
					// chosen dispatcher triggers.
					CommonDialogUtil.getInstance().displayCommonProgressDialog(this, getString(R.string.sending));
					if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
						// CoreDispatcher takes the topic "Message", the same topic that
						// onMqttDispatchSuccessful handles.
						coreDispatcher.sendTextMessage("Message", msgEdit.getText().toString());
					} else {
						messengerDispatcher.sendTextMessage(msgEdit.getText().toString());
					}
				}
				break;
		}
	}

	@Override
	public void onDispatchSuccessful(TextMessageSynchronizer messages) {
		CommonDialogUtil.getInstance().closeCommonProgressDialog();
		// MessengerDispatcher passes null for its message code 1003; that case opens IRSActivity
		// instead of refreshing the list.
		if (messages != null) {
			preferencesUtil.setHasNewMessage(false);
			messageListAdapter = new MessageListAdapter(this, messages.getTextMessageList());
			msgListView.setAdapter(messageListAdapter);
			// Scrolls to the newest message; with 3 messages the selection is index 2.
			msgListView.setSelection(messages.getTextMessageList().size() - 1);
			msgEdit.setText("");
		}
		else {
			startActivity(new Intent(this, IRSActivity.class));
		}
	}

	@Override
	public void onDispatchError(Exception e) {
		CommonDialogUtil.getInstance().closeCommonProgressDialog();
		// Strips the class prefix from toString, so new Exception("Send failed") shows as " Send
		// failed" with its leading space.
		Toast.makeText(this, e.toString().replaceAll("java.lang.Exception:", ""), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMqttDispatchSuccessful(String topic) {
		CommonDialogUtil.getInstance().closeCommonProgressDialog();
		switch (topic) {
			case "Message":
				// Reads the edit box before it is cleared below and appends the trimmed text under
				// the roster ID, so the sent message appears in the rebuilt list.
				if (!msgEdit.getText().toString().equals("")) {
					HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().addTextMessage(msgEdit.getText().toString().trim(), PreferencesUtil.getInstance().getRosterID());
				}
				messageListAdapter = new MessageListAdapter(this, HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().getTextMessageList());
				msgListView.setAdapter(messageListAdapter);
				msgListView.setSelection(HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().getTextMessageList().size() - 1);
				msgEdit.setText("");
				break;
			case "IRS.Answer":
				startActivity(new Intent(this, IRSActivity.class));
				break;
			case "GroupClose":
				new CheckConfirmUtil(this).displayGroupCloseDialog();
				break;
		}
	}

	@Override
	public void onMqttDispatchError(Exception e) {
		CommonDialogUtil.getInstance().closeCommonProgressDialog();
		Toast.makeText(this, e.toString().replaceAll("java.lang.Exception:", ""), Toast.LENGTH_SHORT).show();
	}

}
