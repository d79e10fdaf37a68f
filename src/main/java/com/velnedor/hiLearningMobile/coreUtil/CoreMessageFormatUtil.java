/*
 * Converts between JSON text and app state for a core messaging service. Inbound text goes through
 * analyzeArrivedMSG, which parses it with Gson into a CoreMessageParam and keeps it in the static
 * mCoreMessageParam. It then dispatches on the action string to handlers that copy payload fields
 * into the MqttPreferenceUtil and PreferencesUtil singletons and into static lists. Outbound
 * builders assemble CoreMessageParam and PayloadParam objects and return them serialized as JSON
 * strings. The static fields are shared by both directions, so the latest call of either kind
 * decides what they hold.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.velnedor.coreservicelib.coreservice.CoreMessageParam;
import com.velnedor.coreservicelib.coreservice.MemberListParam;
import com.velnedor.coreservicelib.coreservice.PageListParam;
import com.velnedor.coreservicelib.coreservice.PayloadParam;
import com.velnedor.coreservicelib.mqtt.UpdateTagParam;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;
import com.velnedor.hiLearningMobile.util.HiLearningCoreUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.metadata.StudentInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is static, so each parse replaces the results of the previous one for every caller.
 */
public class CoreMessageFormatUtil {

    /**
     * Last inbound message; setAnnounceinfo, setTextMessage, setPageInfo and syncState all read
     * it, so they only give meaningful results after analyzeArrivedMSG has assigned it.
     */
    public static CoreMessageParam mCoreMessageParam;
    /**
     * Replaced by setPageInfo with the received pages and also by beamPush and pagePush with the
     * pages they send, so after an outbound build it holds outbound pages.
     */
    public static List<PageListParam> pageList;
    /**
     * Insertion order follows pageList; if a file name repeats, the later source name replaces the
     * value but keeps the first position.
     */
    public static LinkedHashMap<String, String> pageListMap;//fileName,sourceName
    public static MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    /**
     * Stays null until the first announce, then a fresh list is built on each announce.
     */
    public static List<StudentInfo> memberIDList = null;
    /**
     * Raw member list from the last announce payload; null when the payload had none.
     */
    public static List<MemberListParam> memberList;
    public static PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();

    /**
     * Parses an arrived message and stores its content in mqttPreferenceUtil.
     *
     * @param arrivedMSG
     */

    public static void analyzeArrivedMSG(String arrivedMSG) {
        // The action stored in mqttPreferenceUtil is cleared first, so a message without a usable
        // action never leaves the previous action in place.
        Log.d("Alden", "message :" + arrivedMSG);
        Gson gson = new Gson();
        String action = "";
        int alertTipCode = 0;
        mqttPreferenceUtil.setAction("");
        // If the parsed object has no action field, the text is treated below as an envelope whose
        // inner value holds the real message.
        mCoreMessageParam = gson.fromJson(arrivedMSG, CoreMessageParam.class);
        if (mCoreMessageParam.getAction()!=null) {
            String strAction = mCoreMessageParam.getAction();
            action = (!strAction.equals("")) ? strAction : "";
            mqttPreferenceUtil.setAction(action);
            // Maps the action to a code, e.g. "Page.Push" gives 4 and the next switch calls
            // setPageInfo; BindingSuccess (1), BindingFail (2), Restart (6) and unknown actions
            // (-1) have no handler, so for them only the action is recorded.
            switch  (action){
                case "Announce":
                    alertTipCode = 0;
                    break;
                case "Page.Push":
                    alertTipCode = 4;
                    break;
                case "Message":
                    alertTipCode = 3;
                    break;
                case "State":
                    alertTipCode = 5;
                    break;
                case "Restart":
                    alertTipCode = 6;
                    break;
                case "BindingSuccess":
                    alertTipCode = 1;
                    break;
                case "BindingFail":
                    alertTipCode = 2;
                    break;
                default:
                    alertTipCode = -1;
            }
            switch (alertTipCode) {
                case 0:
                    setAnnounceinfo();
                    break;
                case 3:
                    setTextMessage();
                    break;
                case 4:
                    setPageInfo();
                    break;
                case 5:
                    syncState();
                    break;
            }
        }else {
            // the message is wrapped in an outer JSON object: use the last value as the message
            try {
                String key;
                String message = arrivedMSG;
                JSONObject jsonObj = new JSONObject(message);
                // Walks every key of the envelope; the message kept is the string value of the
                // last key the iterator yields, and a key whose getString throws is skipped,
                // leaving the earlier value.
                Iterator  keys = jsonObj.keys();
                // Reset so that only a value taken from one of the envelope's keys can become the
                // inner message.
                message = "";
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    try {
                        message = jsonObj.getString(key);
                    } catch (JSONException e) {
                    }
                }
                gson = new Gson();
                action = "";

                mqttPreferenceUtil.setAction("");
                mCoreMessageParam = gson.fromJson(message, CoreMessageParam.class);
                // An inner message without an action is dropped; the action was already cleared
                // just above.
                if(mCoreMessageParam.getAction()==null) return;
                String strAction = mCoreMessageParam.getAction();
                action = (!strAction.equals("")) ? strAction : "";
                mqttPreferenceUtil.setAction(action);
                // The codes here differ from the first switch: 0 means Message and 1 means
                // Page.Push, and these are the only two actions handled in wrapped form.
                switch  (action){
                    case "Message":
                        alertTipCode = 0;
                        break;
                    case "Page.Push":
                        alertTipCode = 1;
                        break;
                    default:
                        alertTipCode = -1;
                }
                switch (alertTipCode) {
                    case 0:
                        setTextMessage();
                        break;
                    case 1:
                        setPageInfo();
                        break;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Copies announce data from the payload into mqttPreferenceUtil, writing "" for null or empty
     * strings and 0 for zero numbers; it reads getPayload() without a check, so the announce must
     * carry a payload.
     */
    public static void setAnnounceinfo() {
        mqttPreferenceUtil.setSender((mCoreMessageParam.getSender() != null && !mCoreMessageParam.getSender().equals("")) ? mCoreMessageParam.getSender() : "");
        mqttPreferenceUtil.setTimestamp(mCoreMessageParam.getTimestamp() != 0 ? mCoreMessageParam.getTimestamp() : 0);
        mqttPreferenceUtil.setHost((mCoreMessageParam.getPayload().getHost() != null && !mCoreMessageParam.getPayload().getHost().equals("")) ? mCoreMessageParam.getPayload().getHost() : "");
        mqttPreferenceUtil.setHostTag((mCoreMessageParam.getPayload().getHostTag() != null && !mCoreMessageParam.getPayload().getHostTag().equals("")) ? mCoreMessageParam.getPayload().getHostTag() : "");
        mqttPreferenceUtil.setHostSSID((mCoreMessageParam.getPayload().getHostSSID() != null  && !mCoreMessageParam.getPayload().getHostSSID().equals("")) ? mCoreMessageParam.getPayload().getHostSSID() : "");
        mqttPreferenceUtil.setHostIP((mCoreMessageParam.getPayload().getHostIP() != null && !mCoreMessageParam.getPayload().getHostIP().equals("") )? mCoreMessageParam.getPayload().getHostIP() : "");
        mqttPreferenceUtil.setHostName((mCoreMessageParam.getPayload().getHostName()!=null&&!mCoreMessageParam.getPayload().getHostName().equals("")) ?mCoreMessageParam.getPayload().getHostName() : "");
        mqttPreferenceUtil.setGroupName((mCoreMessageParam.getPayload().getGroupName() != null &&!mCoreMessageParam.getPayload().getGroupName().equals(""))? mCoreMessageParam.getPayload().getGroupName() : "");
        mqttPreferenceUtil.setGroupMemberNum((mCoreMessageParam.getPayload().getGroupMemberNum() != 0)?mCoreMessageParam.getPayload().getGroupMemberNum():0);
        mqttPreferenceUtil.setGroupTag((mCoreMessageParam.getPayload().getGroupTag() !=null && !mCoreMessageParam.getPayload().getGroupTag().equals(""))? mCoreMessageParam.getPayload().getGroupTag() : "");
        mqttPreferenceUtil.setVerifyMode((mCoreMessageParam.getPayload().getVerifyMode() != null && !mCoreMessageParam.getPayload().getVerifyMode().equals("") )? mCoreMessageParam.getPayload().getVerifyMode() : "");
        mqttPreferenceUtil.setPincode((mCoreMessageParam.getPayload().getPincode() != 0) ? mCoreMessageParam.getPayload().getPincode():0);
        // The pincode is also saved as a decimal string, e.g. 1234 becomes "1234" and a missing
        // pincode becomes "0".
        preferencesUtil.setPinCode(String.valueOf((mCoreMessageParam.getPayload().getPincode() != 0) ? mCoreMessageParam.getPayload().getPincode():0));
        memberList = mCoreMessageParam.getPayload().getMemberList();
        // A new list replaces the previous one each time. When the member list is null or empty,
        // memberIDList stays empty and setMemberListSize is not called, so the stored size keeps
        // its earlier value.
        memberIDList = new ArrayList<>();
        if (memberList != null && memberList.size()>0){
            mqttPreferenceUtil.setMemberListSize(memberList.size());
            for (int i = 0 ;i < memberList.size(); i++ ){
                StudentInfo studentInfo = new StudentInfo();
                studentInfo.setStudentName(memberList.get(i).getName());
                studentInfo.setStudentSID(memberList.get(i).getMemberID());
                // Index i always equals the current size, so this appends in payload order.
                memberIDList.add(i, studentInfo);
            }
        }
    }

    /**
     * A payload without text changes nothing, not even the new-message flag.
     */
    public static void setTextMessage(){
        String message = mCoreMessageParam.getPayload().getText();
        if(message!=null){
            preferencesUtil.setHasNewMessage(true);
            // Removes only the literal tag markers and keeps the enclosed text, e.g.
            // "a<url>b</url>" becomes "ab".
            message = message.replace("<url>", "").replace("</url>", "");
            HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().addTextMessage(message, 9999);
        }
    }


    /**
     * Page ID and title are stored as received, including null, unlike sender and timestamp, which
     * are normalized. The message timestamp is also saved as the download timestamp in
     * PreferencesUtil.
     */
    public static void setPageInfo(){
        mqttPreferenceUtil.setSender((mCoreMessageParam.getSender() != null && !mCoreMessageParam.getSender().equals("")) ? mCoreMessageParam.getSender() : "");
        mqttPreferenceUtil.setTimestamp(mCoreMessageParam.getTimestamp() != 0 ? mCoreMessageParam.getTimestamp() : 0);
        mqttPreferenceUtil.setPagesID(mCoreMessageParam.getPayload().getPageID());
        mqttPreferenceUtil.setPagesTitle(mCoreMessageParam.getPayload().getPageTitle());
        PreferencesUtil.getInstance().setDownloadFileTimeStamp_CoreService(mCoreMessageParam.getTimestamp() != 0 ? mCoreMessageParam.getTimestamp() : 0);

        pageList = mCoreMessageParam.getPayload().getPageList();
        // Rebuilt on every page push, so a push without pages leaves an empty map rather than the
        // previous pages.
        pageListMap = new LinkedHashMap<>();
        if (pageList != null && pageList.size() > 0){
            for (int i = 0; i < pageList.size(); i++){
                pageListMap.put(pageList.get(i).getFileName(), pageList.get(i).getSourceName());
            }
       }
    }

    /**
     * Returns the live static list, not a copy; it is null before the first announce.
     */
    public static List<StudentInfo> getMemberIDList(){
        return memberIDList;
    }

    public static LinkedHashMap<String, String> getPageListMap(){
        return pageListMap;
    }

    public static List<MemberListParam> getMemberList(){
        return memberList;
    }

    /**
     * Builds a MemberBinding request. A non-null password is sent as its SHA-1 hex string, while a
     * null password is sent as the four-character text "null". The group API version is fixed at
     * 1.0 and the timestamp is the current time.
     */
    public static String memberBindParam(String masterID, int memberID, String deviceID, String password) throws NoSuchAlgorithmException {
        CoreMessageParam mCoreMessageParam = new CoreMessageParam();
        mCoreMessageParam.setAction("MemberBinding");
        mCoreMessageParam.setSender(masterID);
        mCoreMessageParam.setTimestamp(System.currentTimeMillis());

        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setMeberID(memberID);
        payloadParam.setDeviceID(deviceID);
        if (password != null) {
            payloadParam.setPassword(getSHA(password));
        } else {
            payloadParam.setPassword("null");
        }
        payloadParam.setGroupAPIVersion(1.0D);
        mCoreMessageParam.setPayload(payloadParam);
        return new Gson().toJson(mCoreMessageParam);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, two
     * digits per byte, so a SHA-1 digest of 20 bytes gives 40 characters; if the algorithm is
     * unavailable, the error is printed and "" is returned.
     */
    private static String getSHA(String source) throws NoSuchAlgorithmException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(source.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask turns the signed byte into 0..255, e.g. byte -1 becomes "ff" rather
                // than "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, e.g. byte 10 gives "a" and then "0a", keeping every
                // byte at two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Carries only action, sender and current time; no payload is set.
     */
    public static String registerSuccessParam(String masterId) {
        CoreMessageParam registerSuccessParam = new CoreMessageParam();
        registerSuccessParam.setAction("RegisterSuccess");
        registerSuccessParam.setSender(masterId);
        registerSuccessParam.setTimestamp(System.currentTimeMillis());
        return new Gson().toJson(registerSuccessParam);
    }

    /**
     * Same shape as registerSuccessParam, with the action RegisterFail.
     */
    public static String registerFailParam(String masterId) {
        CoreMessageParam registerFailParam = new CoreMessageParam();
        registerFailParam.setAction("RegisterFail");
        registerFailParam.setSender(masterId);
        registerFailParam.setTimestamp(System.currentTimeMillis());
        return new Gson().toJson(registerFailParam);
    }

    /**
     * The text is sent unchanged; no tag stripping is done on the outbound side.
     */
    public static String sendMessage(String masterId, String message) {
        CoreMessageParam messageParam = new CoreMessageParam();
        messageParam.setAction("Message");
        messageParam.setSender(masterId);
        messageParam.setTimestamp(System.currentTimeMillis());
        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setText(message);
        messageParam.setPayload(payloadParam);
        return new Gson().toJson(messageParam);
    }

    /**
     * Converts a 1-based answer to 0-based before sending, e.g. answer 3 is sent as the array [2].
     */
    public static String sendIRS(String masterId, int answer) {
        answer--;
        int[] answerArray = {answer};
        CoreMessageParam messageParam = new CoreMessageParam();
        messageParam.setAction("IRS.Answer");
        messageParam.setSender(masterId);
        messageParam.setTimestamp(System.currentTimeMillis());
        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setAnswer(answerArray);
        messageParam.setPayload(payloadParam);
        return new Gson().toJson(messageParam);
    }

    /**
     * Accepts only the two command strings, KNOW_CLEAR giving [9] and KNOW_UNCLEAR giving [11];
     * any other value, including null, returns "" without building a message.
     */
    public static String sendIRSCmd(String masterId, String answer) {
        int[] answerArray = {};
        if("KNOW_CLEAR".equals(answer)){
            answerArray = new int[]{9};
        }else if("KNOW_UNCLEAR".equals(answer)){
            answerArray = new int[]{11};
        }else{
            return "";
        }
        CoreMessageParam messageParam = new CoreMessageParam();
        messageParam.setAction("IRS.Answer");
        messageParam.setSender(masterId);
        messageParam.setTimestamp(System.currentTimeMillis());
        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setAnswer(answerArray);
        messageParam.setPayload(payloadParam);
        return new Gson().toJson(messageParam);
    }

    /**
     * Reports the device's Wi-Fi IPv4 address together with the given tags.
     */
    public static String updateTag(String groupTag, String memberTag, String subGroupTag) {
        WifiManager wifiManager = (WifiManager) ApplicationContextUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        UpdateTagParam updateTagParam = new UpdateTagParam();
        updateTagParam.setLocalIp(ip);
        updateTagParam.setGroupTag(groupTag);
        updateTagParam.setMemberTag(memberTag);
        updateTagParam.setSubGroupTag(subGroupTag);
        return new Gson().toJson(updateTagParam);
    }

    /**
     * The timestamp comes from preferencesUtil, not the clock, and the zone is the literal "Beam".
     * The single page also replaces the static pageList.
     */
    public static String beamPush(String masterId, String pageId, String fileName, String sourceName, String pageMeta) {
        CoreMessageParam beamPush = new CoreMessageParam();
        beamPush.setAction("Beam.Push");
        beamPush.setSender(masterId);
        beamPush.setTimestamp(preferencesUtil.getTimeStamp());

        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setPageID(pageId);
        payloadParam.setPageTitle("");
        PageListParam pageListParam = new PageListParam();
        pageListParam.setFileName(fileName);
        pageListParam.setSourceName(sourceName);
        pageList = new ArrayList<>();
        pageList.add(pageListParam);
        payloadParam.setPageList(pageList);
        payloadParam.setPageMeta(pageMeta);
        payloadParam.setZone("Beam");
        beamPush.setPayload(payloadParam);
        return new Gson().toJson(beamPush);
    }


    /**
     * One page entry is sent per fileTable entry, in the map's insertion order; an empty table
     * sends an empty page list. The int zone is sent as text, e.g. 2 becomes "2".
     */
    public static String pagePush(String masterId, String pageId, String pageTitle, LinkedHashMap<String, String> fileTable, String pageMeta, int zone) {
        CoreMessageParam pagePush = new CoreMessageParam();
        pagePush.setAction("Page.Push");
        pagePush.setSender(masterId);
        pagePush.setTimestamp(preferencesUtil.getTimeStamp());
        PayloadParam payloadParam = new PayloadParam();
        payloadParam.setPageID(pageId);
        payloadParam.setPageTitle(pageTitle);
        pageList = new ArrayList<>();
        // Overwrites the static pageList with the outbound pages as a side effect of building this
        // message.
        for (Map.Entry<String, String> entry : fileTable.entrySet()) {
            PageListParam pageListParam = new PageListParam();
            pageListParam.setFileName(entry.getKey());
            pageListParam.setSourceName(entry.getValue());
            pageList.add(pageListParam);
        }

        payloadParam.setPageList(pageList);
        payloadParam.setPageMeta(pageMeta);
        payloadParam.setZone(String.valueOf(zone));
        pagePush.setPayload(payloadParam);
        return new Gson().toJson(pagePush);
    }

    /**
     * Whatever irsState sets, both beamState branches then set the action to Beam.Push, so the
     * action ends as Beam.Push and beamState only decides the compare-notice flag.
     */
    private static void syncState() {
        if (mCoreMessageParam.getPayload().getIrsState()){
            mqttPreferenceUtil.setAction("IRS.Answer");
        }
        if (mCoreMessageParam.getPayload().getBeamState()){
            mqttPreferenceUtil.setAction("Beam.Push");
            PreferencesUtil.getInstance().setCmpareNotice(true);
        }else{
            mqttPreferenceUtil.setAction("Beam.Push");
            PreferencesUtil.getInstance().setCmpareNotice(false);
        }
        boolean stateTimer = mCoreMessageParam.getPayload().getTimerState();
        boolean stateLock = mCoreMessageParam.getPayload().getLockState();
    }

    /**
     * The device ID comes from CorePreferencesUtil rather than a parameter, and the timestamp is
     * the current time.
     */
    public static String clientLogout(String senderid) {
        CoreMessageParam coreMessageParam = new CoreMessageParam();
        coreMessageParam.setAction("ClientLogout");
        coreMessageParam.setSender(senderid);
        coreMessageParam.setTimestamp(System.currentTimeMillis());
        PayloadParam param = new PayloadParam();
        param.setDeviceID(CorePreferencesUtil.getInstance().getDeviceId());
        coreMessageParam.setPayload(param);

        return new Gson().toJson(coreMessageParam);
    }
}
