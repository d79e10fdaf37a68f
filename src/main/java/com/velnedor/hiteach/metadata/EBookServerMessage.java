/*
 * Holds one server message's type, file key, file count, sender ID and optional timestamp;
 * constructors fill the fields and the class has getters but no setters.
 */
package com.velnedor.hiteach.metadata;

import com.velnedor.hiteach.interfacedef.HiTeachInterface;

public class EBookServerMessage implements HiTeachInterface {
	/**
	 * Placeholder key and count used by the type-only constructor.
	 */
	public static final String NULL_FILE_KEY = "";
	public static final int NULL_FILE_COUNT = -1;

	private int messageType, fileCount, senderID;
	private String fileKey, timestamp;

	/**
	 * Leaves timestamp null; only the five-argument constructor sets it.
	 */
	public EBookServerMessage(int messageType, String fileKey, int fileCount, int senderID) {
		this.messageType = messageType;
		this.fileKey = fileKey;
		this.fileCount = fileCount;
		this.senderID = senderID;
	}
	
	/**
	 * Fills in the placeholders and sender ID 9999; timestamp stays null.
	 */
	public EBookServerMessage(int messageType) {
		this.messageType = messageType;
		fileKey = NULL_FILE_KEY;
		fileCount = NULL_FILE_COUNT;
		senderID = 9999;
	}
	
	public EBookServerMessage(int messageType, String fileKey, int fileCount, int senderID, String timestamp) {
		this.messageType = messageType;
		this.fileKey = fileKey;
		this.fileCount = fileCount;
		this.senderID = senderID;
		this.timestamp = timestamp;
	}

	public int getMessageType() {
		return messageType;
	}

	public String getFileKey() {
		return fileKey;
	}
	
	public int getFileCount() {
		return fileCount;
	}
	
	public int getSenderID() {
		return senderID;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
}
