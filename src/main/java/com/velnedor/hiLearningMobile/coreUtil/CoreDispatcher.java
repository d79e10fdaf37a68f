/*
 * Drives the device's MQTT session and blob transfers, and reports every result to one registered
 * MqttEventSubject. Before each operation it stores the expected operation in mqttListener and an
 * application action name in mqttPreferenceUtil. MqttActionCallback and MqttListener send results
 * back to messageHandler. Most outgoing payloads are queued in TaskQueue. Connect, subscribe,
 * disconnect, tag update, announce and heartbeat call MqttClientAPI directly instead. When a
 * message arrives, the stored action name picks a follow-up: tag update plus registration success,
 * registration failure, rebinding, or page download. registSubject must be called before results
 * arrive, because the handlers call the subject directly.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velnedor.coreservicelib.coreservice.BlobAPI;
import com.velnedor.coreservicelib.mqtt.MqttActionListener;
import com.velnedor.coreservicelib.mqtt.MqttClientAPI;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;
import com.velnedor.hiLearningMobile.util.ImageDownloaderTask;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

/*
  Singleton Implement
 */
public class CoreDispatcher {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CoreDispatcher instance;
    /**
     * Receives every MQTT result; it is set by registSubject and cleared by unRegistSubject.
     */
    private MqttEventSubject<String> subject;
    private MqttActionCallback mqttActionCallback;
    private MqttListener mqttListener;
    private MqttClientAPI mqttClientAPI;
    private BlobAPI blobAPI;
    /**
     * Holds the last trimmed text given to sendTextMessage.
     */
    private String inputMessageString;
    private Handler blobHandler;
    private MqttPreferenceUtil mqttPreferenceUtil;
    private CorePreferencesUtil corePreferencesUtil;

    /**
     * Both callback singletons are registered with this dispatcher before they are handed to
     * MqttClientAPI, so their results can reach messageHandler.
     */
    private CoreDispatcher() {
        mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
        corePreferencesUtil = CorePreferencesUtil.getInstance();
        mqttActionCallback = MqttActionCallback.getInstance();
        mqttListener = MqttListener.getInstance();
        mqttActionCallback.registerDispatcher(this);
        mqttListener.registerDispatcher(this);
        mqttClientAPI = MqttClientAPI.getInstance(mqttActionCallback, mqttListener);
    }

    public static CoreDispatcher getInstance() {
        if (instance == null) {
            instance = new CoreDispatcher();
        }
        return instance;
    }

    public void registSubject(MqttEventSubject subject) {
        this.subject = subject;
    }

    public void unRegistSubject() {
        this.subject = null;
    }

    /**
     * The outcome is read from the bundle's "result" string; a message without one is ignored. For
     * example, "MESSAGE_ARRIVED" with the stored action "BindingSuccess" first notifies the
     * subject with "BindingSuccess". It then publishes the tag update and queues the
     * registration-success message.
     */
    protected void messageHandler(Message mqttHandlerMsg) {
        Bundle mqttHandlerBundle = mqttHandlerMsg.getData();
        String actionResult = mqttHandlerBundle.getString("result");
        if (actionResult == null) {
            return;
        }
        switch (actionResult) {
            case "MQTT_CONNECT_SUCCESS":
                subject.onMqttDispatchSuccessful("MQTT_CONNECT_SUCCESS");
                break;

            case "MQTT_SUBSCRIBE_SUCCESS":
                subject.onMqttDispatchSuccessful("MQTT_SUBSCRIBE_SUCCESS");
                break;

            case "MESSAGE_ARRIVED":
                // The subject gets the stored action name before any follow-up runs, and the name
                // may be null.
                subject.onMqttDispatchSuccessful(mqttPreferenceUtil.getAction());
                if (mqttPreferenceUtil.getAction() != null) {
                    switch (mqttPreferenceUtil.getAction()) {
                        case "BindingSuccess":
                            updateTag();
                            mqttRegistSuccess();
                            break;

                        case "BindingFail":
                            mqttRegistFail();
                            break;

                        case "Restart":
                            //註冊重選
                            mqttMemberbind();
                            break;

                        case "Page.Push":
                            // Downloads only when the local timestamp is older than the core
                            // service's. For example, local 100 and service 120 start a download.
                            // After DOWNLOAD_SUCCESS the local value becomes 120, so a later push
                            // with the same stamp is skipped.
                            if (PreferencesUtil.getInstance().getDownloadFileTimeStamp() < PreferencesUtil.getInstance().getDownloadFileTimeStamp_CoreService()) {

                                downloadFromBlod();
                            }
                            break;
                    }
                }
                break;

            case "MQTT_PUBLISH_SUCCESS":
                subject.onMqttDispatchSuccessful(mqttPreferenceUtil.getAction());
                break;

            case "MQTT_DISCONNECT_SUCCESS":
                subject.onMqttDispatchSuccessful("MQTT_DISCONNECT_SUCCESS");
                break;

            case "MQTT_CONNECT_FAILED":
                // Disconnects before reporting, so a failed connection leaves no client session
                // open.
                mqttDisconnect();
                subject.onMqttDispatchError(new Exception("MQTT CONNECT FAILED"));
            break;

            default:
                // Any other result string, including unknown ones, reaches the subject as a
                // generic error.
                subject.onMqttDispatchError(new Exception("MQTT FAIL"));
                break;
        }
    }

    public void mqttConnect(){
        // Last-will payload sent by the broker if the client drops
        String lostWillPayload = CoreMessageFormatUtil.clientLogout(mqttPreferenceUtil.getMemberTag());

        // Clears the stored action so that results from this connection are not tied to an earlier
        // action.
        mqttPreferenceUtil.setAction("");
        mqttListener.setAction(MqttActionListener.Action.CONNECT);
        // A client is built from the broker host and device id before every connect.
        mqttClientAPI.setMqttAndroidClient(ApplicationContextUtil.getContext(),
                                            corePreferencesUtil.getBrokerHostName(),
                                            corePreferencesUtil.getDeviceId(),
                                           mqttActionCallback, mqttListener);
       mqttClientAPI.mqttConnect(corePreferencesUtil.getUserName(),
                                    corePreferencesUtil.getPasswd(),
                                    corePreferencesUtil.getSendMsgTopic(),
                                    lostWillPayload);
    }

    public void mqttSubscribe(){
        mqttListener.setAction(MqttActionListener.Action.SUBSCRIBE);
        // Subscribes to the receive topic and the direct-method topic together; both use QoS 0,
        // which in MQTT means delivery at most once.
        String [] subTopics = new String[] {corePreferencesUtil.getReceiveMsgTopic(), corePreferencesUtil.getReceiveDirectMethod()};
        int[] subQoS = new int []{0,0};
        mqttClientAPI.mqttSubscribe(subTopics, subQoS);
    }

    public void mqttDisconnect(){
        mqttListener.setAction(MqttActionListener.Action.DISCONNECT);
        // A disconnect only goes out when a client exists; the listener action is set either way.
        if (mqttClientAPI.getMqttAndroidClient() != null) {
            mqttClientAPI.mqttDisconnect(corePreferencesUtil.getReceiveMsgTopic());
        }
    }

    public void mqttMemberbind() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        try {
            // The action is set before the payload is queued, so a reply that arrives later is
            // matched to "MemberBinding".
            mqttPreferenceUtil.setAction("MemberBinding");
            String memberBindPayload = CoreMessageFormatUtil.memberBindParam(
                    mqttPreferenceUtil.getMemberTag(),
                    mqttPreferenceUtil.getMemberID(),
                    corePreferencesUtil.getDeviceId(),
                    mqttPreferenceUtil.getPassword());

            TaskQueue.getInstance().enQueue(memberBindPayload);
        } catch (NoSuchAlgorithmException e) {
            // If building the payload fails, the stack trace is printed and nothing is queued.
            e.printStackTrace();
        }
    }

    private void mqttRegistSuccess() {
        // The action is cleared before queueing, so the next arrived message does not run the
        // binding branch again.
        mqttPreferenceUtil.setAction("");
        String registMessage = CoreMessageFormatUtil.registerSuccessParam(mqttPreferenceUtil.getMemberTag());
        TaskQueue.getInstance().enQueue(registMessage);
    }

    private void mqttRegistFail() {
        mqttPreferenceUtil.setAction("");
        String registMessage = CoreMessageFormatUtil.registerFailParam(mqttPreferenceUtil.getMemberTag());
        TaskQueue.getInstance().enQueue(registMessage);
    }

    public void mqttFail() {
        subject.onMqttDispatchError(new Exception("FAIL"));
    }

    private void updateTag() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        String twinPayload = CoreMessageFormatUtil.updateTag(
                mqttPreferenceUtil.getGroupTag(), mqttPreferenceUtil.getMemberTag(), mqttPreferenceUtil.getSubGroupTag());
        // Sent straight to the patch-twin target, without going through TaskQueue.
        mqttClientAPI.mqttUpdateTag(twinPayload, corePreferencesUtil.getPatchTwin());
    }

    public void getAnnounce() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        mqttPreferenceUtil.setAction("");
            mqttClientAPI.mqttGetAnnounce( corePreferencesUtil.getSendMsgTopic());
    }

    public void heartBeat() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        mqttPreferenceUtil.setAction("");
        mqttClientAPI.mqttHeartBeat(corePreferencesUtil.getSendMsgTopic());
    }

    public void sendIRS(String irsType, String irsData) {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        // For "IRS.Answer", irsData must be an integer string, such as "3" becoming 3; other text
        // makes parseInt throw NumberFormatException. A type that matches neither branch queues
        // nothing, but the listener action is still set to PUBLISH.
        if (irsType.equals("IRS.Answer")) {
            mqttPreferenceUtil.setAction("IRS.Answer");
            String irsAnswer = CoreMessageFormatUtil.sendIRS(
                    mqttPreferenceUtil.getMemberTag(),
                    Integer.parseInt(irsData));
            TaskQueue.getInstance().enQueue(irsAnswer);
        } else if (irsType.equals("IRS_COMMAND")) {
            mqttPreferenceUtil.setAction("IRS_COMMAND");
            String irsCmd = CoreMessageFormatUtil.sendIRSCmd(mqttPreferenceUtil.getMemberTag(), irsData);
            TaskQueue.getInstance().enQueue(irsCmd);
        }
    }

    public void getTextMessage() {
        // Only sets the action name and reports it to the subject; nothing is sent.
        mqttPreferenceUtil.setAction("Message");
        subject.onMqttDispatchSuccessful(mqttPreferenceUtil.getAction());
    }

    public void sendTextMessage(String actionName, String textMessage) {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        // Text is trimmed first. For example, "  hi  " becomes "hi". Text longer than 450
        // characters after trimming, or empty, is not sent, and nothing is reported.
        inputMessageString = textMessage.trim();
        if (inputMessageString.length() > 450) {
            return;
        }
        if (!inputMessageString.equals("")) {
                mqttPreferenceUtil.setAction(actionName);
                String sendMessageParam = CoreMessageFormatUtil.sendMessage(
                        mqttPreferenceUtil.getMemberTag(),
                        inputMessageString);
                TaskQueue.getInstance().enQueue(sendMessageParam);
            }
        }

    public void getKeepMsg() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        mqttPreferenceUtil.setAction("KEEP_MESSAGE");
        // Queued with the keep-message task type and an empty payload.
        TaskQueue.getInstance().enQueue(TaskQueue.TASK_TYPE_KEEP_MESSAGE, "");
    }

    public void sendClientLogout() {
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        mqttPreferenceUtil.setAction("ClientLogout");
        String clientLogoutMessage = CoreMessageFormatUtil.clientLogout(
                                                        mqttPreferenceUtil.getMemberTag());
        // Queued with the client-logout task type rather than as a plain payload.
        TaskQueue.getInstance().enQueue(TaskQueue.TASK_TYPE_CLIENT_LOGOUT, clientLogoutMessage);
    }

    public void uploadSuccess(String actionName, String message){
        mqttListener.setAction(MqttActionListener.Action.PUBLISH);
        // The caller supplies both the action name and the already formatted message.
        mqttPreferenceUtil.setAction(actionName);
        TaskQueue.getInstance().enQueue(message);
    }

    public void uploadtoBlod(String groupNum, String imageName){
        try{
            blobHandler = new BlobHandler(subject);
            // The URI is the blob endpoint with the SAS token appended. If it is malformed, the
            // stack trace is printed and no transfer starts.
            blobAPI = new BlobAPI(blobHandler, new URI(corePreferencesUtil.getBlobEndpoint()
                                    + corePreferencesUtil.getBlobSasToken()),
                                    "UPLOAD",
                                    corePreferencesUtil.getGroupNum(),
                                    groupNum,
                                    imageName);
            // The transfer runs on its own, and its outcome comes back through the new
            // BlobHandler.
            blobAPI.start();
        }catch (URISyntaxException e){
            e.printStackTrace();
        }

    }

    public void downloadFromBlod(){

        // The page list map is taken from CoreMessageFormatUtil and given to the download task as
        // is.
        LinkedHashMap<String, String> pageListMap = CoreMessageFormatUtil.getPageListMap();
        blobHandler = new BlobHandler(subject);
        ImageDownloaderTask imagDownloaderTask = new ImageDownloaderTask(blobHandler, pageListMap);
        imagDownloaderTask.execute();
    }

    /**
     * A static nested class holds no reference to the dispatcher. It keeps the subject that was
     * registered when it was created, so a later unRegistSubject does not affect it.
     */
    private static class BlobHandler extends Handler{

        private MqttEventSubject<String> subject;

        BlobHandler(MqttEventSubject<String> subject){
            this.subject = subject;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle blobHandlerBundle = msg.getData();
            // A message without a "result" string is ignored, and so is any result not listed
            // below.
            String actionResult = blobHandlerBundle.getString("result");
            if(actionResult == null){
                return;
            }
            switch (actionResult){
                case "UPLOAD_SUCCESS":
                    subject.onMqttDispatchSuccessful(actionResult);
                    break;

                case "UPLOAD_FAILED":
                    subject.onMqttDispatchError(new Exception(actionResult));
                    break;

                case "DOWNLOAD_SUCCESS":
                    // Copies the core-service timestamp into the local one, so the same Page.Push
                    // does not trigger another download. It also marks a new page as available
                    // before notifying the subject.
                    PreferencesUtil.getInstance().setDownloadFileTimeStamp(
                            PreferencesUtil.getInstance().getDownloadFileTimeStamp_CoreService());
                    PreferencesUtil.getInstance().setNewPageState(true);
                    subject.onMqttDispatchSuccessful(actionResult);
                    break;

                case "DOWNLOAD_FAILED":
                    subject.onMqttDispatchError(new Exception(actionResult));
                    break;
            }
        }
    }
}
