/*
 * Reads and writes the cloud service settings as strings in one private SharedPreferences file,
 * which is fetched again from the application context on every call. Keys that were never stored
 * fall back to defaults, mostly "". setServiceInfo writes each field of the registration answer
 * under its own name, so a getter such as getBrokerHostName returns a real value only when the
 * answer used that exact key. setCoreServiceParam builds the registration request from the stored
 * group number and device ID.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Settings of the cloud service (CORESERVICE). The registration URL and header token are settings;
 * the broker, MQTT account, topics and blob storage are what the registration answered for the
 * class code (see setServiceInfo).
 */
public class CorePreferencesUtil {
    /**
     * Created on first use. The object holds no settings itself; all state lives in the
     * preferences file.
     */
    private static CorePreferencesUtil instance;

    public static CorePreferencesUtil getInstance() {
        if (instance == null) {
            instance = new CorePreferencesUtil();
        }
        return instance;
    }

    /**
     * Every access goes through ApplicationContextUtil, so its context has to be set before any
     * getter or setter runs.
     */
    private SharedPreferences pref() {
        return ApplicationContextUtil.getContext().getSharedPreferences("core_service_settings", Context.MODE_PRIVATE);
    }

    private String get(String key, String defaultValue) {
        return pref().getString(key, defaultValue);
    }

    private void set(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a set already returns the new value.
        pref().edit().putString(key, value).apply();
    }

    public String getUrl() { return get("url", "http://127.0.0.1:18090/api"); }
    /**
     * The empty default is the case that CoreServiceAPI treats as having no Authorization header.
     */
    public String getHeaderToken() { return get("headerToken", ""); }
    public String getMethod() { return get("method", ""); }
    public void setMethod(String method) { set("method", method); }
    public String getGroupNum() { return get("groupNum", ""); }
    public void setGroupNum(String groupNum) { set("groupNum", groupNum); }
    public String getDeviceId() { return get("deviceId", ""); }
    public void setDeviceId(String deviceId) { set("deviceId", deviceId); }

    // answered by the registration
    public String getBrokerHostName() { return get("brokerHostName", ""); }
    public String getUserName() { return get("userName", ""); }
    public String getPasswd() { return get("passwd", ""); }
    public String getSendMsgTopic() { return get("sendMsgTopic", ""); }
    public String getReceiveMsgTopic() { return get("receiveMsgTopic", ""); }
    public String getReceiveDirectMethod() { return get("receiveDirectMethod", ""); }
    public String getSendDirectMethodTopic() { return get("sendDirectMethodTopic", ""); }
    public String getPatchTwin() { return get("patchTwin", ""); }
    public String getBlobEndpoint() { return get("blobEndpoint", ""); }
    public String getBlobSasToken() { return get("blobSasToken", ""); }
    /**
     * Kept as a string, not a boolean; it reads "true" until something stores another value under
     * that key.
     */
    public String getIsFirstConnect() { return get("isFirstConnect", "true"); }

    /**
     * Keeps every field of the registration's JSON answer under its own name.
     */
    public void setServiceInfo(JSONObject serviceInfo) throws JSONException {
        // A single editor gathers all the fields, so they are applied together.
        SharedPreferences.Editor editor = pref().edit();
        for (Iterator<String> keys = serviceInfo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString coerces numbers, booleans and nested objects to text, so a numeric field 5
            // is kept as "5". Keys that are missing from this answer keep whatever was stored
            // before.
            editor.putString(key, serviceInfo.getString(key));
        }
        editor.apply();
    }

    /**
     * The registration request's JSON: {"method", "groupNum", "deviceId"}.
     */
    public String setCoreServiceParam(String method) {
        // With groupNum "A1" and deviceId "d9", passing "m" gives
        // {"method":"m","groupNum":"A1","deviceId":"d9"}. The method passed in is not stored.
        JsonObject param = new JsonObject();
        param.addProperty("method", method);
        param.addProperty("groupNum", getGroupNum());
        param.addProperty("deviceId", getDeviceId());
        return param.toString();
    }
}
