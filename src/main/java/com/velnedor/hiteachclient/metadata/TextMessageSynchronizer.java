/*
 * Keeps the list of chat text messages shown by the client and builds each entry from a raw string
 * and sender ID. The host activity supplies its own roster ID, which decides whether a message
 * counts as outbound, and it builds the list adapter around this same list. Other methods read and
 * set per-message flags by list index.
 */
package com.velnedor.hiteachclient.metadata;

import com.velnedor.hiteach.interfacedef.HiTeachInterface;
import com.velnedor.hiteachclient.adapter.TextMessageListAdapter;
import com.velnedor.hiteachclient.interfacedef.HiTeachClient;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextMessageSynchronizer implements HiTeachInterface {
	/**
	 * CopyOnWriteArrayList lets iteration run on a snapshot while other threads add messages; each
	 * add copies the backing array.
	 */
	private List<TextMessage> textMessageList = new CopyOnWriteArrayList<TextMessage>();
	/**
	 * Holds the most recently built message; each add or test entry overwrites it.
	 */
	private TextMessage textMessage;
	/**
	 * Titles stay empty strings until setMessageTitleString is called.
	 */
	private String inBoundMessageTitle = "", outBoundMessageTitle = "";
	private HiTeachClient mainActivity;
	
	public TextMessageSynchronizer(HiTeachClient mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public void setMessageTitleString(String inBoundMessageTitle, String outBoundMessageTitle) {
		this.inBoundMessageTitle = inBoundMessageTitle;
		this.outBoundMessageTitle = outBoundMessageTitle;
	}

	public void initialize() {
		textMessageList.clear();
	}

	/**
	 * Example with roster ID 5: sender 5 is outbound and uses the outbound title, sender 9999 is
	 * inbound with the inbound title, and sender 12 is inbound with an empty name. A null
	 * messageString leaves the text unset.
	 */
	public void addTextMessage(String messageString, int senderID) {
		textMessage = new TextMessage();
		if (messageString != null) {
			textMessage.setText(messageString);
		}
		textMessage.setSenderID(senderID);
		if (senderID == mainActivity.getRosterID()) {	// OutBound message
			textMessage.setSenderName(outBoundMessageTitle);
			textMessage.setInBound(false);
		} else {	// InBound message
			if (senderID == 9999) {
				textMessage.setSenderName(inBoundMessageTitle);
			} else {
				textMessage.setSenderName("");
			}
			textMessage.setInBound(true);
		}
		textMessageList.add(textMessage);
	}
	
	public TextMessageListAdapter getTextMessageListAdapter() {
		// Passes the live list reference, not a copy, to the host's adapter factory.
		return mainActivity.getTextMessageListAdapter(textMessageList);
	}

	public List<TextMessage> getTextMessageList() {
		return textMessageList;
	}
	
	/**
	 * The index accessors throw IndexOutOfBoundsException for an index outside the list.
	 */
	public TextMessage getTextMessage(int index) {
		return textMessageList.get(index);
	}
	
	public boolean isTextMessageInBound(int index) {
		return textMessageList.get(index).isInBound();
	}
	
	public boolean isTextMessageSelected(int index) {
		return textMessageList.get(index).isSelected();
	}
	
	public boolean isTextMessageUpdated(int index) {
		return textMessageList.get(index).isUpdated();
	}

	public void setTextMessageSelected(int index, boolean selected) {
		textMessageList.get(index).setSelected(selected);
	}
	
	public void setTextMessageUpdated(int index, boolean updated) {
		textMessageList.get(index).setUpdated(updated);
	}
	
	/**
	 * Adds three outbound sample messages under the host's roster ID without sender names.
	 */
	public void setTestData() {
		textMessage = new TextMessage();
		textMessage.setText("I have a question!!!");
		textMessage.setSenderID(mainActivity.getRosterID());
		textMessage.setInBound(false);
		textMessageList.add(textMessage);
		
		textMessage = new TextMessage();
		textMessage.setText("20 * 34 - 40 = ?");
		textMessage.setSenderID(mainActivity.getRosterID());
		textMessage.setInBound(false);
		textMessageList.add(textMessage);

		textMessage = new TextMessage();
		textMessage.setText("Where is the capitol of us ?");
		textMessage.setSenderID(mainActivity.getRosterID());
		textMessage.setInBound(false);
		textMessageList.add(textMessage);
	}

	/**
	 * Resets only the selected flag; updated flags are left as they are.
	 */
	public void cleanSelection() {
		Iterator<TextMessage> iterator = textMessageList.iterator();
		TextMessage textMessage;
		while (iterator.hasNext()) {
			textMessage = iterator.next();
			textMessage.setSelected(false);
		}
	}

	/**
	 * Clears the list and drops both references held by this object.
	 */
	public void cleanResources() {
		textMessageList.clear();
		textMessageList = null;
		textMessage = null;
	}
}
