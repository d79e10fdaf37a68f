package com.velnedor.coreservicelib.mqtt;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnedor.coreservicelib.coreservice.CoreMessageParam;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.Charset;

/**
 * The device's MQTT client (Paho). Every operation is asynchronous and completes through the
 * listener; arriving messages go to the callback. Requests the device makes of the teacher are
 * {"action", "sender" (the client ID), "timestamp"}; a message for the host (the teacher) is
 * wrapped as {"to": host, "message": the message's JSON}.
 */
public class MqttClientAPI {
	private static MqttClientAPI instance;

	private MqttActionListener listener;
	private MqttAsyncClient mqttClient;
	private String clientId = "";

	public static MqttClientAPI getInstance(MqttCallback callback, MqttActionListener listener) {
		getInstance().listener = listener;
		return instance;
	}

	public static MqttClientAPI getInstance() {
		if (instance == null) {
			instance = new MqttClientAPI();
		}
		return instance;
	}

	/**
	 * A new client for the broker, e.g. "tcp://host:port"; the previous one is dropped.
	 */
	public void setMqttAndroidClient(Context context, String brokerHost, String clientId, MqttCallback callback, MqttActionListener listener) {
		this.listener = listener;
		this.clientId = clientId;
		if (mqttClient != null) {
			try {
				mqttClient.disconnectForcibly(0, 1000);
				mqttClient.close(true);
			} catch (MqttException e) {
				// it was not connected
			}
		}
		try {
			mqttClient = new MqttAsyncClient(brokerHost, clientId, new MemoryPersistence());
			mqttClient.setCallback(callback);
		} catch (MqttException | IllegalArgumentException e) {
			mqttClient = null;
		}
	}

	public MqttAsyncClient getMqttAndroidClient() {
		return mqttClient;
	}

	/**
	 * The broker publishes willPayload on willTopic if this client drops without disconnecting.
	 */
	public void mqttConnect(String userName, String password, String willTopic, String willPayload) {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		options.setConnectionTimeout(10);
		options.setUserName(userName);
		options.setPassword(password.toCharArray());
		options.setWill(willTopic, willPayload.getBytes(Charset.forName("UTF-8")), 0, false);
		try {
			mqttClient.connect(options, null, listener);
		} catch (MqttException | RuntimeException e) {
			listener.onFailure(null, e);
		}
	}

	public void mqttSubscribe(String[] topics, int[] qos) {
		try {
			mqttClient.subscribe(topics, qos, null, listener);
		} catch (MqttException | RuntimeException e) {
			listener.onFailure(null, e);
		}
	}

	/**
	 * Leaves the topic and disconnects; a client that is not connected counts as disconnected.
	 */
	public void mqttDisconnect(String topic) {
		try {
			if (!mqttClient.isConnected()) {
				listener.onSuccess(null);
				return;
			}
			mqttClient.unsubscribe(topic);
			mqttClient.disconnect(null, listener);
		} catch (MqttException e) {
			listener.onFailure(null, e);
		}
	}

	public void mqttUpdateTag(String twinPayload, String patchTwinTopic) {
		publish(patchTwinTopic, twinPayload, 0);
	}

	public void mqttGetAnnounce(String topic) {
		publish(topic, request("GetAnnounce"), 0);
	}

	public void mqttHeartBeat(String topic) {
		publish(topic, request("HeartBeat"), 0);
	}

	public void mqttPublishMessage(String payload, boolean direct, String host, String topic, int qos) {
		publish(topic, direct ? wrapForHost(host, payload) : payload, qos);
	}

	/**
	 * Asks the host to send again what it keeps for this device (the class state, the last page).
	 */
	public void mqttGetKeepMessage(String payload, String host, String topic, int qos) {
		publish(topic, wrapForHost(host, request("GetKeepMessage")), qos);
	}

	public void mqttClientLogout(String payload, String topic, int qos) {
		publish(topic, payload, qos);
	}

	private String request(String action) {
		CoreMessageParam request = new CoreMessageParam();
		request.setAction(action);
		request.setSender(clientId);
		request.setTimestamp(System.currentTimeMillis());
		return new Gson().toJson(request);
	}

	private static String wrapForHost(String host, String payload) {
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty("to", host);
		wrapper.addProperty("message", payload);
		return wrapper.toString();
	}

	private void publish(String topic, String payload, int qos) {
		try {
			mqttClient.publish(topic, payload.getBytes(Charset.forName("UTF-8")), qos, false, null, listener);
		} catch (MqttException | RuntimeException e) {
			listener.onFailure(null, e);
		}
	}
}
