package com.velnedor.coreservicelib.coreservice;

/**
 * A message of the cloud service over MQTT, as JSON: {"action", "sender", "timestamp", "payload"}.
 */
public class CoreMessageParam {
	private String action;
	private String sender;
	private long timestamp;
	private PayloadParam payload;

	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public PayloadParam getPayload() { return payload; }
	public void setPayload(PayloadParam payload) { this.payload = payload; }
}
