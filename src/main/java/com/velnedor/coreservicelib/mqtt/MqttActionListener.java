package com.velnedor.coreservicelib.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

/**
 * Completion listener of the MQTT operations. The action set before an operation tells what the
 * next completion is for.
 */
public abstract class MqttActionListener implements IMqttActionListener {
	public enum Action {
		CONNECT, SUBSCRIBE, DISCONNECT, PUBLISH
	}

	protected volatile Action action;

	public void setAction(Action action) {
		this.action = action;
	}
}
