/*
 * Reads and writes typed keys in the private SharedPreferences file hilearning_settings, fetched
 * afresh from the application context on every call, so ApplicationContextUtil.onCreate must have
 * run before any getter or setter. Each public getter supplies its own default for an absent key,
 * and each setter writes one key through the private put helpers. getInstance lazily makes one
 * instance that has no fields of its own, so all state lives in the file.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;

/**
 * The app's settings and login state, kept in their own SharedPreferences file (apart from
 * MqttPreferenceUtil's). Server ports and timeouts are settings with defaults here.
 */
public class PreferencesUtil {
	private static PreferencesUtil instance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static PreferencesUtil getInstance() {
		if (instance == null) {
			instance = new PreferencesUtil();
		}
		return instance;
	}

	/**
	 * Fetched on every read and write rather than cached; a null application context makes this
	 * throw NullPointerException.
	 */
	private SharedPreferences pref() {
		return ApplicationContextUtil.getContext().getSharedPreferences("hilearning_settings", Context.MODE_PRIVATE);
	}

	private String getString(String key, String defaultValue) {
		return pref().getString(key, defaultValue);
	}

	private void putString(String key, String value) {
		// apply returns before the disk write, but a read right after still sees the new value,
		// since SharedPreferences updates its in-memory copy first.
		pref().edit().putString(key, value).apply();
	}

	private int getInt(String key, int defaultValue) {
		return pref().getInt(key, defaultValue);
	}

	private void putInt(String key, int value) {
		pref().edit().putInt(key, value).apply();
	}

	/**
	 * Long keys always default to 0, so an unset timestamp reads as 0.
	 */
	private long getLong(String key) {
		return pref().getLong(key, 0);
	}

	private void putLong(String key, long value) {
		pref().edit().putLong(key, value).apply();
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return pref().getBoolean(key, defaultValue);
	}

	private void putBoolean(String key, boolean value) {
		pref().edit().putBoolean(key, value).apply();
	}

	// classroom server and network settings
	public String getServerIP() { return getString("SERVER_IP", ""); }
	public void setServerIP(String serverIP) { putString("SERVER_IP", serverIP); }
	public String getServerPort() { return getString("SERVER_PORT", "18080"); }
	/**
	 * Stored as a string and parsed on each call, so an absent key gives 4000; a stored value that
	 * is not a decimal integer throws NumberFormatException.
	 */
	public int getHTTPTimeout() { return Integer.parseInt(getString("HTTP_TIMEOUT", "4000")); }
	public int getCheckStateFailureCount() { return getInt("CHECK_STATE_FAILURE_COUNT", 3); }
	/**
	 * The FTP ports and timeouts come back as strings, so callers convert them themselves.
	 */
	public String getFTPPort() { return getString("FTP_PORT", "18021"); }
	public String getFTPID() { return getString("FTP_ID", "student"); }
	public String getFTPPWD() { return getString("FTP_PWD", "student"); }
	public String getFTPOpenTimeout() { return getString("FTP_OPEN_TIMEOUT", "70000"); }
	public String getFTPConnectionTimeout() { return getString("FTP_CONNECTION_TIMEOUT", "6000"); }
	public String getFTPDataTimeout() { return getString("FTP_DATA_TIMEOUT", "60000"); }
	public boolean getFTPPassiveMode() { return getBoolean("FTP_PASSIVE_MODE", true); }
	public int getUDPPort() { return getInt("UDP_PORT", 18500); }
	public int getUDPListenDelay() { return getInt("UDP_LISTEN_DELAY", 200); }
	public int getUDPReceiveTimeout() { return getInt("UDP_RECEIVE_TIMEOUT", 1000); }
	/**
	 * Defaults come from the upload classes' constants; a value already stored on the device takes
	 * precedence over them.
	 */
	public int getUploadRetryDelay() { return getInt("UPLOAD_RETRY_DELAY", UploadThread.DEFAULT_UPLOAD_RETRY_DELAY); }
	public int getUploadTimeout() { return getInt("UPLOAD_TIMEOUT", UploadTimerHandler.DEFAULT_TIMEOUT); }
	public boolean getDebugMode() { return getBoolean("DEBUG_MODE", false); }

	// folders
	public String getLogPath() { return "/sdcard/HiLearningMobile/log/"; }
	/**
	 * Comes from EBookUtilities rather than a literal path like the log and upload folders beside
	 * it.
	 */
	public String getPhotoPath() { return EBookUtilities.PhotoFolder; }
	public String getUploadPath() { return "/sdcard/HiLearningMobile/upload/"; }

	// login state
	public String getConnectProtocol() { return getString("CONNECT_PROTOCOL", ""); }
	public void setConnectProtocol(String connectProtocol) { putString("CONNECT_PROTOCOL", connectProtocol); }
	public boolean getIsLogin() { return getBoolean("IS_LOGIN", false); }
	public void setIsLogin(boolean isLogin) { putBoolean("IS_LOGIN", isLogin); }
	public boolean isLoginFlowDone() { return getBoolean("LOGIN_FLOW_DONE", false); }
	public void setLoginFlowDone(boolean loginFlowDone) { putBoolean("LOGIN_FLOW_DONE", loginFlowDone); }
	/**
	 * -1 means no device OID has been saved yet.
	 */
	public int getDeviceOID() { return getInt("DEVICE_OID", -1); }
	public void setDeviceOID(int deviceOID) { putInt("DEVICE_OID", deviceOID); }

	/**
	 * The device OID chosen at login is the user's saved identity.
	 */
	public void saveUserInfo(int deviceOID) { setDeviceOID(deviceOID); }

	public int getHiTeachMode() { return getInt("HITEACH_MODE", 0); }
	public int getPreHiTeachMode() { return getInt("PRE_HITEACH_MODE", 0); }

	/**
	 * The mode replaced here becomes the previous mode.
	 */
	public void setHiTeachMode(int hiTeachMode) {
		// The current mode is read before it is overwritten; swapping the two writes would store
		// the new mode as the previous one too. E.g. with 2 stored, setHiTeachMode(5) leaves
		// PRE_HITEACH_MODE 2 and HITEACH_MODE 5.
		putInt("PRE_HITEACH_MODE", getHiTeachMode());
		putInt("HITEACH_MODE", hiTeachMode);
	}

	/**
	 * Write-only in this class: no getter reads HITEACH_COMPATIBILITY here.
	 */
	public void setHiTeachCompatibility(int hiTeachCompatibility) { putInt("HITEACH_COMPATIBILITY", hiTeachCompatibility); }
	public String getPinCode() { return getString("PINCODE", ""); }
	public void setPinCode(String pinCode) { putString("PINCODE", pinCode); }

	/**
	 * The classroom server's own pin code; null until the server has given one.
	 */
	public String getDefaultPinCode() { return getString("DEFAULT_PINCODE", null); }
	/**
	 * Passing null to putString removes the key, so getDefaultPinCode returns null again.
	 */
	public void setDefaultPinCode(String defaultPinCode) { putString("DEFAULT_PINCODE", defaultPinCode); }
	public String getUserPincode() { return getString("USER_PINCODE", ""); }
	public void setUserPincode(String userPincode) { putString("USER_PINCODE", userPincode); }
	/**
	 * Defaults to true, so the password is remembered until the user turns this off.
	 */
	public boolean getRememberPWD() { return getBoolean("REMEMBER_PWD", true); }
	public void setRememberPWD(boolean rememberPWD) { putBoolean("REMEMBER_PWD", rememberPWD); }

	// roster
	public int getRosterID() { return getInt("ROSTER_ID", 1); }
	public void setRosterID(int rosterID) { putInt("ROSTER_ID", rosterID); }
	public String getRosterName() { return getString("ROSTER_NAME", ""); }
	public void setRosterName(String rosterName) { putString("ROSTER_NAME", rosterName); }
	public String getRosterClassName() { return getString("ROSTER_CLASS_NAME", ""); }
	public void setRosterClassName(String rosterClassName) { putString("ROSTER_CLASS_NAME", rosterClassName); }
	public String getRosterGroupName() { return getString("ROSTER_GROUP_NAME", ""); }
	public void setRosterGroupName(String rosterGroupName) { putString("ROSTER_GROUP_NAME", rosterGroupName); }
	public String getRosterPassword() { return getString("ROSTER_PASSWORD", ""); }
	public void setRosterPassword(String rosterPassword) { putString("ROSTER_PASSWORD", rosterPassword); }

	/**
	 * Forgets the password of either protocol, so that the next login asks again.
	 */
	public void clearUserPassword() {
		// Writes "" rather than removing the key; getRosterPassword returns "" in both cases.
		setRosterPassword("");
		MqttPreferenceUtil.getInstance().setPassword("");
	}

	// in-class state
	public boolean isCmpareNotice() { return getBoolean("COMPARE_NOTICE", false); }
	/**
	 * Saved values are found by the string COMPARE_NOTICE, not by the method names, so that key
	 * must stay as it is.
	 */
	public void setCmpareNotice(boolean compareNotice) { putBoolean("COMPARE_NOTICE", compareNotice); }
	public boolean isHasNewMessage() { return getBoolean("HAS_NEW_MESSAGE", false); }
	public void setHasNewMessage(boolean hasNewMessage) { putBoolean("HAS_NEW_MESSAGE", hasNewMessage); }
	public boolean isNewPageState() { return getBoolean("NEW_PAGE_STATE", false); }
	public void setNewPageState(boolean newPageState) { putBoolean("NEW_PAGE_STATE", newPageState); }
	/**
	 * Two separate download timestamps are kept, this one and the _CoreService one below; each
	 * reads 0 until first set.
	 */
	public long getDownloadFileTimeStamp() { return getLong("DOWNLOAD_FILE_TIMESTAMP"); }
	public void setDownloadFileTimeStamp(long timeStamp) { putLong("DOWNLOAD_FILE_TIMESTAMP", timeStamp); }
	public long getDownloadFileTimeStamp_CoreService() { return getLong("DOWNLOAD_FILE_TIMESTAMP_CORESERVICE"); }
	public void setDownloadFileTimeStamp_CoreService(long timeStamp) { putLong("DOWNLOAD_FILE_TIMESTAMP_CORESERVICE", timeStamp); }
	public long getTimeStamp() { return getLong("TIMESTAMP"); }
	public void setTimeStamp(long timeStamp) { putLong("TIMESTAMP", timeStamp); }
	public String getUploadFileName() { return getString("UPLOAD_FILE_NAME", ""); }
	public void setUploadFileName(String uploadFileName) { putString("UPLOAD_FILE_NAME", uploadFileName); }

	// screen
	public int getMainWidth() { return getInt("MAIN_WIDTH", 0); }
	public void setMainWidth(int mainWidth) { putInt("MAIN_WIDTH", mainWidth); }
	public int getMainHeight() { return getInt("MAIN_HEIGHT", 0); }
	public void setMainHeight(int mainHeight) { putInt("MAIN_HEIGHT", mainHeight); }
	public int getDensity() { return getInt("DENSITY", 1); }
	public void setDensity(int density) { putInt("DENSITY", density); }

	// permissions as the splash screen found them
	public void setCameraPermission(boolean granted) { putBoolean("CAMERA_PERMISSION", granted); }
	public void setStoragePermission(boolean granted) { putBoolean("STORAGE_PERMISSION", granted); }
}
