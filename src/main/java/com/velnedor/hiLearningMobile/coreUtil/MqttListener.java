/*
 * Paho calls onSuccess and onFailure on its own thread. The listener names the result from the
 * action set before the operation and posts it to CoreDispatcher on the main thread; for example,
 * a failed PUBLISH becomes "MQTT_PUBLISH_FAILED". The token is not used to tell operations apart,
 * so the action has to be set before each operation is started. TaskQueue.runNext is called after
 * a connect succeeds and after every publish, whether it succeeded or failed.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.coreservicelib.mqtt.MqttActionListener;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Reports each finished MQTT operation to CoreDispatcher on the main thread, as the result of the
 * action set before it, and lets TaskQueue send its next message after a publish or a connect.
 */
public class MqttListener extends MqttActionListener {
    private static MqttListener instance;
    private CoreDispatcher coreDispatcher;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MqttListener getInstance() {
        if (instance == null) {
            instance = new MqttListener();
        }
        return instance;
    }

    public void registerDispatcher(CoreDispatcher coreDispatcher) {
        this.coreDispatcher = coreDispatcher;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // The volatile field is read once, so the checks below all see the same value. A null
        // action matches no branch and reports nothing.
        Action finished = action;
        if (finished == Action.CONNECT) {
            report("MQTT_CONNECT_SUCCESS");
            // A new connection has no task in flight.
            TaskQueue.getInstance().runNext();
        } else if (finished == Action.SUBSCRIBE) {
            report("MQTT_SUBSCRIBE_SUCCESS");
        } else if (finished == Action.DISCONNECT) {
            report("MQTT_DISCONNECT_SUCCESS");
        } else if (finished == Action.PUBLISH) {
            report("MQTT_PUBLISH_SUCCESS");
            TaskQueue.getInstance().runNext();
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Action failed = action;
        CommonLogger.log(getClass().getSimpleName(), failed + " failed : " + exception);
        // CONNECT gives "MQTT_CONNECT_FAILED" and SUBSCRIBE gives "MQTT_SUBSCRIBE_FAILED"; a null
        // action gives "MQTT_null_FAILED".
        report(failed == Action.CONNECT ? "MQTT_CONNECT_FAILED" : "MQTT_" + failed + "_FAILED");
        // Only a failed publish moves the queue on; a failed connect, subscribe or disconnect does
        // not call runNext.
        if (failed == Action.PUBLISH) {
            TaskQueue.getInstance().runNext();
        }
    }

    private void report(String result) {
        // The message is built now on the calling thread and delivered later on the main thread.
        final Message message = MqttActionCallback.result(result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                coreDispatcher.messageHandler(message);
            }
        });
    }
}
