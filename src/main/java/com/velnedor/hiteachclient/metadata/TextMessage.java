/*
 * Holds one chat message's text, sender and three display flags (inBound, selected, updated) as
 * plain fields with no checks.
 */
package com.velnedor.hiteachclient.metadata;

/**
 * One chat message; sender 9999 is the teacher.
 */
public class TextMessage {
	/**
	 * text and senderName start as empty strings, so their getters give non-null values until a
	 * null is set; the three flags start false.
	 */
	private String text = "";
	private int senderID;
	private String senderName = "";
	private boolean inBound;
	private boolean selected;
	private boolean updated;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSenderID(int senderID) {
		this.senderID = senderID;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public boolean isInBound() {
		return inBound;
	}

	public void setInBound(boolean inBound) {
		this.inBound = inBound;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
}
