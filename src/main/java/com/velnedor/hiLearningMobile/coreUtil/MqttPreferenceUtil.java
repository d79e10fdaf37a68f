/*
 * Keeps one process-wide object that mirrors MQTT session, host, group and member values stored in
 * the app's default SharedPreferences. The first getInstance() call creates the object, and
 * initial() copies every persisted key into fields, using a default for each absent key. Each
 * setter updates its field and then writes the same key with apply(), so later getters read the
 * in-memory copy rather than the preferences. Setters depend on the static pref that initial()
 * assigns, so the object must be obtained through getInstance() before any setter runs.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;

public class MqttPreferenceUtil {
    /**
     * Shared preferences handle. It is assigned only inside initial() and stays null until
     * getInstance() has run once.
     */
    static private SharedPreferences pref;
    /**
     * Lazily created on the first getInstance() call and reused for the rest of the process.
     */
    static private MqttPreferenceUtil instance = null;
    static private String TAG = MqttPreferenceUtil.class.getSimpleName();
    public String mqttPassword;
    public float groupApiVersion;
    public String host;
    public String hostTag;
    public String hostSSID;
    public String hostIP;
    public String hostName;
    public String groupName;
    public int groupMemberNum;
    public String groupTag;
    public String verifyMode;
    public int pincode;
    public String textMessage;
    public int memberID;
    private String action;
    private String sender;
    private long timestamp;
    public String memberName;
    public String memberTag;
    public String subGroupTag;
    public String pagesID;
    public String pagesTitle;
    public String subGroup;
    /**
     * Held only in memory, with no preference key, so it starts at 0 again in every new process.
     */
    public int memberListSize = 0;
    

    private MqttPreferenceUtil() {}

    /**
     * Creates and loads the object only when none exists, so later calls return the same fields
     * without rereading preferences.
     */
    public static MqttPreferenceUtil getInstance() {
        if(instance == null) {
            instance = new MqttPreferenceUtil();
            try {
                initial();
            } catch (ClassCastException e) {
                // A stored value has an unexpected type: clear everything and reload defaults.
                pref.edit().clear().apply();
                // clear() removes every key in the default preferences file, not only the keys
                // read below. apply() updates the in-memory preference map at once, so this second
                // load sees only defaults and cannot hit the same type mismatch. Any exception it
                // throws is not caught here.
                initial();
            }
        }
        return instance;
    }

    /**
     * Fills the fields of the already-created instance and must run after instance is assigned. A
     * key stored with a different type makes the typed getter throw ClassCastException, which
     * getInstance() handles.
     */
    private static void initial() {
        pref = PreferenceManager.getDefaultSharedPreferences(ApplicationContextUtil.getContext());
        // The private action, sender and timestamp fields are loaded here like the public ones,
        // but they are reachable only through their accessors.
        instance.action = pref.getString("ACTION", "");
        instance.sender = pref.getString("SENDER", "");
        instance.timestamp = pref.getLong("TIMESTAMP", 0);
        instance.memberID = pref.getInt("MEMBERID", 0);
        instance.mqttPassword = pref.getString("MQTT_PWD", "");
        // With no stored value the version reads as 1.0.
        instance.groupApiVersion = pref.getFloat("GROUPAPI_VER", 1.0f);
        instance.host = pref.getString("HOST", "");
        instance.hostTag = pref.getString("HOST_TAG", "");
        instance.hostSSID = pref.getString("HOST_SSID", "");
        instance.hostIP = pref.getString("HOST_IP", "");
        instance.hostName = pref.getString("HOST_NAME", "");
        instance.groupName = pref.getString("GROUP_NAME", "");
        instance.groupMemberNum = pref.getInt("GROUPMEMBER_NUM", 0);
        instance.groupTag = pref.getString("GROUP_TAG", "");
        instance.verifyMode = pref.getString("VERIFYMODE", "");
        // Unlike the other int keys, which default to 0, the PIN code falls back to a fixed
        // non-zero default when nothing is stored.
        instance.pincode = pref.getInt("PINCODE", 80650390);
        instance.textMessage = pref.getString("TEXT_MESSAGE", "");
        instance.memberName = pref.getString("MEMBER_NAME", "");
        instance.memberTag = pref.getString("MEMBER_TAG", "");
        instance.subGroupTag = pref.getString("SUBGROUP_TAG", "");
        instance.subGroup = pref.getString("SUBGROUP", "");
        instance.pagesID = pref.getString("PAGESID", "");
        instance.pagesTitle = pref.getString("PAGESTITLE", "");
    }

    public int getMemberID() { return memberID; }

    /**
     * Each setter follows the same pattern: write the field first, then persist the value under
     * the key that initial() reads. apply() writes to disk asynchronously and reports no failure,
     * so the value is always visible in memory right away.
     */
    public void setMemberID(int memberID) {
        this.memberID = memberID;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MEMBERID", memberID);
        editor.apply();
    }

    public String getPassword() { return mqttPassword; }

    public void setPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MQTT_PWD", mqttPassword);
        editor.apply();
    }

    /**
     * The stored float is widened to double on return. For example, 1.5f comes back as 1.5, but a
     * value such as 0.1f comes back as about 0.10000000149.
     */
    public double getGroupApiVersion() {
        return groupApiVersion;
    }

    /**
     * Takes a float because the value is persisted with putFloat, which keeps the type matching
     * what initial() reads with getFloat.
     */
    public void setGroupApiVersion(float version) {
        this.groupApiVersion = version;
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("GROUPAPI_VER", version);
        editor.apply();
    }

    public String getHost() { return host; }

    public void setHost(String host) {
        this.host = host;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HOST", host);
        editor.apply();
    }

    public String getHostTag() { return hostTag; }

    public void setHostTag(String hostTag) {
        this.hostTag = hostTag;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HOST_TAG", hostTag);
        editor.apply();
    }

    public String getHostSSID() { return hostSSID; }

    public void setHostSSID(String hostSSID) {
        this.hostSSID = hostSSID;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HOST_SSID", hostSSID);
        editor.apply();
    }

    public String getHostIP() { return hostIP; }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HOST_IP", hostIP);
        editor.apply();
    }

    public String getHostName() { return hostName; }

    public void setHostName(String hostName) {
        this.hostName = hostName;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HOST_NAME", hostName);
        editor.apply();
    }

    public String getGroupName() { return groupName; }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("GROUP_NAME", groupName);
        editor.apply();
    }

    public int getGroupMemberNum() { return groupMemberNum; }

    public void setGroupMemberNum(int groupMemberNum) {
        this.groupMemberNum = groupMemberNum;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("GROUPMEMBER_NUM", groupMemberNum);
        editor.apply();
    }

    public String getGroupTag() { return groupTag; }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("GROUP_TAG", groupTag);
        editor.apply();
    }

    public String getVerifyMode() { return verifyMode; }

    public void setVerifyMode(String verifyMode) {
        this.verifyMode = verifyMode;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("VERIFYMODE", verifyMode);
        editor.apply();
    }

    public int getPincode() { return pincode; }

    public void setPincode(int pincode) {
        this.pincode = pincode;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PINCODE", pincode);
        editor.apply();
    }

    public String getTextMessage() { return textMessage; }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("TEXT_MESSAGE", textMessage);
        editor.apply();
    }

    public String getAction() { return action; }

    public void setAction(String action) {
        this.action = action;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ACTION", action);
        editor.apply();
    }

    public String getSender() { return sender; }

    public void setSender(String sender) {
        this.sender = sender;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SENDER", sender);
        editor.apply();
    }

    /**
     * Defaults to 0 when no timestamp has been stored.
     */
    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("TIMESTAMP", timestamp);
        editor.apply();
    }

    public String getMemberName() { return memberName; }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MEMBER_NAME", memberName);
        editor.apply();
    }

    public String getMemberTag() { return memberTag; }

    public void setMemberTag(String memberTag) {
        this.memberTag = memberTag;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MEMBER_TAG", memberTag);
        editor.apply();
    }

    public String getSubGroupTag() { return subGroupTag; }

    public void setSubGroupTag(String subGroupTag) {
        this.subGroupTag = subGroupTag;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SUBGROUP_TAG", subGroupTag);
        editor.apply();
    }

    public String getSubGroup() { return subGroup; }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SUBGROUP", subGroup);
        editor.apply();
    }

    public String getPagesID() { return pagesID; }

    public void setPagesID(String pagesID) {
        this.pagesID = pagesID;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PAGESID", pagesID);
        editor.apply();
    }

    public String getPagesTitle() { return pagesTitle; }

    public void setPagesTitle(String pagesTitle) {
        this.pagesTitle = pagesTitle;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PAGESTITLE", pagesTitle);
        editor.apply();
    }
    public int getMemberListSize() {
        return memberListSize;
    }

    /**
     * Only the field changes. Nothing is written to preferences, unlike every other setter.
     */
    public void setMemberListSize(int size) {
        this.memberListSize = size;
    }
}
