/*
 * Declares, as signatures only, what the host app supplies, and implementers must also provide
 * HiTeachClient's getRosterID and getTextMessageListAdapter. The roster widgets read getServerIP,
 * getDeviceOID, getHttpTimeout and isDebugMode to set up a fresh EBookHTTPClient for each request.
 * They then post their results to getMainThreadHandler, so that handler must stay usable while
 * their threads run.
 */
package com.velnedor.hiteachclient.interfacedef;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnedor.commonclient.adapter.ServiceListAdapter;
import com.velnedor.hiteach.EBookFTPClient;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.metadata.GroupInfo;
import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfo;
import com.velnedor.hiteach.metadata.StudentInfo;
import com.velnedor.hiteachclient.adapter.ConfigGroupListAdapter;
import com.velnedor.hiteachclient.adapter.ConfigStudentListAdapter;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;
import com.velnedor.network.UDPAccess;

import java.util.List;

/**
 * What the hiteachclient widgets and threads need from the app that hosts them: its settings,
 * dialogs, hints, adapters and network objects.
 */
public interface HiLearningMini extends HiTeachClient {
	void setRememberPWD(boolean input);
	boolean isRememberPWD();
	/**
	 * RosterAuthenticationWidget and RosterSettingWidget call this from their own request threads
	 * and send what = 52502 or 53501 through it, so it must be callable off the main thread.
	 */
	Handler getMainThreadHandler();
	String getDefaultPinCode();
	void logout();
	String getPinCode();
	void displayHintMessage(int message, int gravity);
	WifiManager getWifiManager();
	UDPAccess getUDPListener();
	void updateServiceList();
	void updateConfiguration(String serverIP, int deviceOID, int rosterID, boolean isQRScannedPinCodeCorrect);
	void updateConfiguration(String serverIP, int deviceOID, int rosterID);
	void setCheckServerThreadNewNetwork();
	void displayLoginProgressDialog();
	void closeLoginProgressDialog();
	void displayCommonProgressDialog(int progress);
	void displayCommonProgressDialog(String progress);
	void closeCommonProgressDialog();
	void fillQRScanInputForPincodeFragment(QRCodeServiceInfo qrcodeServiceInfo);
	void fillQRScanInputForClassroomFragment(QRCodeServiceInfo qrcodeServiceInfo);
	ConfigGroupListAdapter getGroupListAdapter(List<GroupInfo> groupList);
	ConfigStudentListAdapter getStudentListAdapter(List<StudentInfo> studentInfoList);
	void showLegalFragment();
	void showAboutFragment();
	void backToPrevFragment(String tag);
	void backToPrevFragment();
	void setServerIP(String serverIP);
	/**
	 * RosterAuthenticationWidget reads this once inside its request thread, so a later change does
	 * not redirect a request already set up.
	 */
	String getServerIP();
	void showSettingFragment();
	void closeLoginDialog();
	void showIRSFragment();
	void showDCPictureFragment();
	void showBeamPictureFragment();
	void showMessageFragment();
	boolean isWiFiEnable();
	/**
	 * The constructor of RosterSettingWidget keeps none of these three views, so the widget works
	 * without a visible roster form.
	 */
	RosterSettingWidget getRosterSettingWidget(TextView rosterTimeStampTextView, Spinner rosterSpinner, EditText rosterPassword);
	void displayHintMessage(String message, int gravity);
	String getPhotoPath();
	String getUploadPath();
	int getHiTeachCompatibility();
	void setFixedModeAutoLogin(boolean fixedModeAutoLogin);
	void setFixedModeLoginFlowDone(boolean fixedModeLoginFlowDone);
	String getCurrentFragmentTrace();
	void displayLoginDialog(String userName);
	void setCurrentFragmentTrace(String currentFragmentTag);
	int getHiTeachMode();
	int getDeviceOID();
	boolean isDebugMode();
	boolean isLogin();
	boolean isOffline();
	boolean isHiTeachModeChange();
	/**
	 * RosterAuthenticationWidget uses this value as the connection timeout and this value plus
	 * 5000 as the read timeout.
	 */
	int getHttpTimeout();
	ServiceListAdapter getServiceListAdapter();
	EBookHTTPClient getEbookClient();
	int getMessageID();
	void displayEbookServerStatus(int groupStatus, String classroomName);
	EBookFTPClient getUploadFTPClient();
}
