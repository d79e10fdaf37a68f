/*
 * Serializes outgoing MQTT work so only one request goes out at a time. Callers enqueue a
 * task-type and message pair, and runQueue() sends the head of the queue only while the runNext
 * gate is open, closing the gate as it sends. The gate stays closed until some caller invokes
 * runNext(), which reopens it and sends the next item. The task type selects which MqttClientAPI
 * call is made, with host and topics read from the preference singletons at send time.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.support.v4.util.Pair;
import android.util.Log;

import com.velnedor.coreservicelib.mqtt.MqttClientAPI;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskQueue {
    private final static String TAG = TaskQueue.class.getSimpleName();

    private static TaskQueue instance = null;

    public final static int TASK_TYPE_GENERAL_MESSAGE = 1;
    public final static int TASK_TYPE_DIRECT_MESSAGE = 2;
    public final static int TASK_TYPE_DIRECT_CALLBACK = 3;
    public final static int TASK_TYPE_KEEP_MESSAGE = 4;
    public final static int TASK_TYPE_CLIENT_LOGOUT = 5;

    /**
     * Thread-safe queue, so enQueue() can add entries outside the synchronized runQueue().
     */
    private final Queue<Pair<Integer, String>> queue = new ConcurrentLinkedQueue<>();
    /**
     * Gate flag. When true, the next runQueue() call may send one item.
     */
    public boolean runNext = true;
    private int count = 0;

    /**
     * These singletons are fetched once, when this queue is constructed.
     */
    public MqttClientAPI mqttClientAPI = MqttClientAPI.getInstance();
    public MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    public CorePreferencesUtil corePreferencesUtil = CorePreferencesUtil.getInstance();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /**
     * A message with no type is sent as a direct message (type 2).
     */
    public void enQueue(String msg) {
        enQueue(TASK_TYPE_DIRECT_MESSAGE, msg);
    }

    public void enQueue(int taskType, String msg) {
        // Any type outside 1 to 5 is dropped without queuing or logging.
        if (taskType != TASK_TYPE_GENERAL_MESSAGE && taskType != TASK_TYPE_DIRECT_MESSAGE && taskType != TASK_TYPE_DIRECT_CALLBACK && taskType != TASK_TYPE_KEEP_MESSAGE && taskType != TASK_TYPE_CLIENT_LOGOUT)
            return;

        Pair<Integer, String> pair = new Pair<>(taskType, msg);
        queue.add(pair);

        // Sent at once only while the gate is open; else it waits for runNext().
        runQueue();
    }

    synchronized private void runQueue() {
        if (!runNext) {
            return;
        }

        // Closes the gate. Nothing else runs until runNext().
        runNext = false;

        Pair<Integer, String> pair = queue.poll();
        // With nothing to send, the gate stays open for the next enQueue().
        if (pair == null) { runNext = true; return; }

        int task = pair.first;
        String msg = pair.second;

        // A null message is consumed and discarded, and the gate reopens.
        if (msg == null) { runNext = true; return; }

        // General and direct messages differ only in the boolean second argument, false for
        // general and true for direct.
        if (task == TASK_TYPE_GENERAL_MESSAGE) {
            Log.d("Wesley", "TASK_TYPE_GENERAL_MESSAGE");
            mqttClientAPI.mqttPublishMessage(msg, false, mqttPreferenceUtil.getHost(), corePreferencesUtil.getSendMsgTopic(), 0);
        } else if (task == TASK_TYPE_DIRECT_MESSAGE) {
            Log.d("Wesley", "TASK_TYPE_DIRECT_MESSAGE");
            mqttClientAPI.mqttPublishMessage(msg, true, mqttPreferenceUtil.getHost(), corePreferencesUtil.getSendMsgTopic(), 0);
        } else if (task == TASK_TYPE_DIRECT_CALLBACK) {
            // The message is appended to the direct-method topic as its suffix, with an empty
            // payload and host. For example, topic "base/" with message "42" publishes to
            // "base/42".
            mqttClientAPI.mqttPublishMessage("", false, "", corePreferencesUtil.getSendDirectMethodTopic() + msg, 0);
        } else if (task == TASK_TYPE_KEEP_MESSAGE) {
            // The message text is not passed on here, but it still had to be non-null to reach
            // this branch.
            mqttClientAPI.mqttGetKeepMessage("", mqttPreferenceUtil.getHost(), corePreferencesUtil.getSendMsgTopic(), 0);
        } else if (task == TASK_TYPE_CLIENT_LOGOUT) {
            // The message is passed as the first argument of the logout call.
            mqttClientAPI.mqttClientLogout(msg, corePreferencesUtil.getSendMsgTopic(), 0);
        }
    }

    /**
     * Reopens the gate and immediately tries to send the next queued item. If the queue is empty,
     * the gate simply stays open.
     */
    public void runNext() {
        runNext = true;
        runQueue();
    }
}
