/*
 * Paho calls this class on its own thread. Each callback copies what it needs and posts a Runnable
 * to the main looper, where CoreDispatcher gets a Message whose bundle "result" names the event.
 * MqttListener builds its reports with the same result method, so CoreDispatcher reads both
 * sources alike. registerDispatcher has to run before the first message or lost connection is
 * posted.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnedor.commonutils.utils.CommonLogger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.nio.charset.Charset;

/**
 * Takes the messages that arrive over MQTT: on the main thread, CoreMessageFormatUtil reads each
 * one and CoreDispatcher acts on it. A lost connection is reported as a failure.
 */
public class MqttActionCallback implements MqttCallback {
    private static MqttActionCallback instance;
    private CoreDispatcher coreDispatcher;
    /**
     * Posting through this handler moves all dispatcher work off Paho's thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MqttActionCallback getInstance() {
        if (instance == null) {
            instance = new MqttActionCallback();
        }
        return instance;
    }

    public void registerDispatcher(CoreDispatcher coreDispatcher) {
        this.coreDispatcher = coreDispatcher;
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // The payload is decoded as UTF-8 on Paho's thread, so the Runnable captures only a
        // String. The topic is not used.
        final String payload = new String(mqttMessage.getPayload(), Charset.forName("UTF-8"));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // On the main thread the message is analyzed first, and only then is the
                // dispatcher told that a message arrived.
                CoreMessageFormatUtil.analyzeArrivedMSG(payload);
                coreDispatcher.messageHandler(result("MESSAGE_ARRIVED"));
            }
        });
    }

    @Override
    public void connectionLost(final Throwable cause) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonLogger.log("MqttActionCallback", "Connection lost : " + cause);
                coreDispatcher.messageHandler(result("MQTT_CONNECTION_LOST"));
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    static Message result(String result) {
        // Message.obtain reuses a pooled message. Its what stays 0, so only the bundle's "result"
        // string identifies the event.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("result", result);
        message.setData(data);
        return message;
    }
}
