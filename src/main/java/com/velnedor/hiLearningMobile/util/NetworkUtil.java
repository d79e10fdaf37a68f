/*
 * Keeps one shared set of network settings and clients for the app. initalize loads the server
 * address, HTTP and FTP settings, pin codes and login flags from PreferencesUtil, then builds one
 * HTTP client and two FTP clients (upload and download) from those values. Most methods read
 * fields that stay null until initalize has run, so it must be called first. updateConfiguration
 * sends a new server IP and device OID to preferences, the three clients, the client info and
 * HiLearningThread in one step. logout tears down the session for the stored protocol, can clear
 * stored credentials, and then reopens the login screen.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velnedor.commonclient.adapter.ServiceListAdapter;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiteach.EBookFTPClient;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.metadata.HiTeachClientInfo;
import com.velnedor.network.UDPAccess;
import com.velnedor.network.metadata.HostServiceInfo;
import com.velnedor.network.metadata.HostServiceInfoCollector;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {
	private PreferencesUtil preferencesUtil;
	private MqttPreferenceUtil mqttPreferenceUtil;
	private EBookHTTPClient ebookClient;
	private UDPAccess udpListener;
	private ConnectivityManager connectivityManager;
	/**
	 * Captured once in initalize and never refreshed, so isNetworkEnable reports the state from
	 * that moment.
	 */
	private NetworkInfo networkInfo;
	private WifiManager wifiManager;
	private HiTeachClientInfo hiTeachClientInfo;
	private Context mContext;
	private String serverIP, serverPort, ftpPort, ftpID, ftpPWD, pinCode, defaultPinCode;
	/**
	 * Starts true, and logout sets it back to true for the EBOOKSERVER protocol.
	 */
	private boolean isOffline = true;
	private boolean fixedModeAutoLogin = false;
	private boolean isQRScanedPinCodeCorrect;
	public boolean isQRScanned;
	private boolean isLogin;
	/**
	 * deviceOID 0 and rosterID 1 apply only until initalize reads the stored values.
	 */
	private int httpTimeout, checkStateFailureCount, ftpOpenTimeout, ftpConnectionTimeout, ftpDataTimeout, deviceOID = 0, rosterID = 1,uploadTimeout,uploadRetryDelay;
	private boolean ftpPassiveMode = true, rememberPWD = true;
	private HostServiceInfoCollector serviceInfoCollector;
	private List<HostServiceInfo> serviceInfoList;
	private EBookFTPClient uploadFTPClient, downloadFTPClient;
	private ServiceListAdapter serviceListAdapter;
	private CoreDispatcher coreDispatcher;
	
	/**
	 * Created on the first getInstance call; it has no Context or clients until initalize is
	 * called.
	 */
	private static NetworkUtil instance = null;
	public static NetworkUtil getInstance() {
		if(instance == null) {
			instance = new NetworkUtil();
		}
		return instance;
	}

	/**
	 * Each timeout read from a string setting falls back to a fixed value when it will not parse;
	 * Integer.parseInt also throws NumberFormatException on null. For example, a stored "abc" for
	 * the FTP open timeout yields 70000.
	 */
	public void initalize(Context context) {
		mContext = context;
		preferencesUtil = PreferencesUtil.getInstance();
		mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
		
		// The connectivity service comes from the application context, while the Wi-Fi service
		// comes from the context passed in.
		connectivityManager = (ConnectivityManager) ApplicationContextUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();
		wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

		serverIP = preferencesUtil.getServerIP();
		serverPort = preferencesUtil.getServerPort();
		try {
			httpTimeout = preferencesUtil.getHTTPTimeout();
		} catch(NumberFormatException e) {
			httpTimeout = 4000;
		}
		checkStateFailureCount = preferencesUtil.getCheckStateFailureCount();
		
		ftpPort = preferencesUtil.getFTPPort();
		ftpID = preferencesUtil.getFTPID();
		ftpPWD = preferencesUtil.getFTPPWD();
		
		try {
			ftpOpenTimeout = Integer.parseInt(preferencesUtil.getFTPOpenTimeout());
		} catch(NumberFormatException e) {
			ftpOpenTimeout = 70000;
		}
		try { 
			ftpConnectionTimeout = Integer.parseInt(preferencesUtil.getFTPConnectionTimeout());
		} catch(NumberFormatException e) {
			ftpConnectionTimeout = 6000;
		}
		try {
			ftpDataTimeout = Integer.parseInt(preferencesUtil.getFTPDataTimeout());
		} catch(NumberFormatException e) {
			ftpDataTimeout = 60000;
		}
		ftpPassiveMode = preferencesUtil.getFTPPassiveMode();
		
		defaultPinCode = preferencesUtil.getDefaultPinCode();
		pinCode = preferencesUtil.getPinCode();
		
		deviceOID = preferencesUtil.getDeviceOID();
		try {
			rosterID = preferencesUtil.getRosterID();
		} catch(NumberFormatException e) {
			rosterID = 1;
		}
		rememberPWD = preferencesUtil.getRememberPWD();
		
		uploadRetryDelay = preferencesUtil.getUploadRetryDelay();
		uploadTimeout = preferencesUtil.getUploadTimeout();
		
		// The QR flags are reset on every initalize, but the login flag is restored from
		// preferences.
		isQRScanedPinCodeCorrect = false;
		isLogin = PreferencesUtil.getInstance().getIsLogin();
		isQRScanned = false;
		
		// Must come after the settings are loaded, because the clients are built from these
		// fields.
		initializeNetworkComponents();
	}
	
	private void initializeNetworkComponents() {
		// Called on the class, not on the instance created on the next line.
		EBookHTTPClient.setServerPort(serverPort);
		ebookClient = new EBookHTTPClient();
		ebookClient.setServerIP(serverIP);
		ebookClient.setDeviceOID(deviceOID);
			
		ebookClient.setConnectionTimeout(httpTimeout);
		// The read timeout is always 5000 more than the connect timeout, so the fallback 4000
		// gives a read timeout of 9000.
		ebookClient.setReadTimeout(httpTimeout + 5000);
		ebookClient.setDebugMode(false);
		
		// The upload client gets the connection, default and data timeouts; only the download
		// client below is given the passive-mode setting.
		uploadFTPClient = new EBookFTPClient(serverIP, ftpPort, ftpID, ftpPWD);
		uploadFTPClient.setConnectionTimeout(ftpConnectionTimeout);
		uploadFTPClient.setDefaultTimeout(ftpOpenTimeout);
		uploadFTPClient.setDataTimeout(ftpDataTimeout);
		
		downloadFTPClient = new EBookFTPClient(serverIP, ftpPort, ftpID, ftpPWD);
		downloadFTPClient.setPassiveMode(ftpPassiveMode);
		downloadFTPClient.setDefaultTimeout(ftpOpenTimeout);
		downloadFTPClient.setConnectionTimeout(ftpConnectionTimeout);
		// This fixed path stays in use until setDownloadPath replaces it.
		downloadFTPClient.setDownloadPath("/sdcard/HiLearningMobile/pagepush/");
		
		serviceInfoCollector = new HostServiceInfoCollector(false);
		serviceInfoCollector.initializeServiceInfoList();
		// Kept so that updateConfiguration can write a new device OID into the same shared object.
		hiTeachClientInfo = HiLearningCoreUtil.getInstance().getHiTeachClientInfo();
		coreDispatcher = CoreDispatcher.getInstance();
	}
	
	public EBookHTTPClient getEBookHTTPClient() {
		return ebookClient;
	}
	
	public String getServerIP() {
		return serverIP;
	}
	
	/**
	 * Changes only the field and the stored preference; the HTTP and FTP clients keep their old
	 * address until updateConfiguration is called.
	 */
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
		preferencesUtil.setServerIP(serverIP);
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}
	
	public UDPAccess getUDPListener() {
		return udpListener;
	}
	
	public void setUDPListener(UDPAccess udpListener) {
		this.udpListener = udpListener;
	}
	
	/**
	 * Requires setUDPListener first. The listener's message ID is read after listenUDPData
	 * returns, and the two error outcomes are passed to displayStatusMessage.
	 */
	public void startUDPListener() {
		udpListener.listenUDPData();
		if(udpListener.getMessageID() == UDPAccess.BIND_ADDRESS_IN_USE) {
			displayStatusMessage(mContext.getString(R.string.Bind_address_in_use));
		}
		if(udpListener.getMessageID() == UDPAccess.SOCKET_ERROR) {
			displayStatusMessage(mContext.getString(R.string.Socket_error));
		}
	}
	
	/**
	 * Drops the listener after releasing it, so a new one must be set before startUDPListener is
	 * called again; later calls do nothing.
	 */
	public void stopUDPListener() {
		if(udpListener != null) {
			udpListener.stopListenUDP();
			udpListener.cleanResources();
			udpListener = null;
		}
	}
	
	public void updateServiceList() {
		if(serviceListAdapter != null) {
			serviceListAdapter.notifyDataSetChanged();
		}
	}
	
	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}
	
	public boolean isWiFiEnable() {
		return wifiManager.isWifiEnabled();
	}

	//用來確認是否有抓到QR Code(是否有取得位置Server IP及deviceOID)
	public void setQRScanned(Boolean isScanned){
		this.isQRScanned = isScanned;
	}
	
	public boolean isQRScanned(){
		return isQRScanned;
	}

	/**
	 * Returns false when no active network existed at initalize time.
	 */
	public boolean isNetworkEnable() {
        if(networkInfo != null) 
            return networkInfo.isConnected();
        else
            return false;
    }
	
	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}
	
	public boolean isOffline() {
		return isOffline;
	}
	
	public HostServiceInfoCollector getServiceInfoCollector() {
		return serviceInfoCollector;
	}

	public void setFixedModeAutoLogin(boolean fixedModeAutoLogin) {
		this.fixedModeAutoLogin = fixedModeAutoLogin;
	}
	
	/**
	 * Updates fields, stored preferences, all three clients, the client info and the worker thread
	 * together, so they point at the same server. rosterID is stored but not passed to any client.
	 */
	public void updateConfiguration(String serverIP, int deviceOID, int rosterID) {
		this.serverIP = serverIP;
		this.rosterID = rosterID;
		this.deviceOID = deviceOID;
		
		preferencesUtil.setServerIP(serverIP);
		preferencesUtil.setRosterID(rosterID);
		preferencesUtil.setDeviceOID(deviceOID);
		
		ebookClient.setServerIP(serverIP);
		ebookClient.setDeviceOID(deviceOID);
		
		uploadFTPClient.setServerIP(serverIP);
		downloadFTPClient.setServerIP(serverIP);
		
		hiTeachClientInfo.setDeviceOID(deviceOID);
		
		// The thread takes the current httpTimeout and the stored debug flag along with the new
		// address.
		HiLearningThread.getInstance().setThreadAndServerStatus(serverIP, deviceOID, httpTimeout, PreferencesUtil.getInstance().getDebugMode());
		
	}

	/**
	 * The flag is set before delegating, so it is already in place when the shared update runs.
	 */
	public void updateConfiguration(String serverIP, int deviceOID, int rosterID, boolean isQRScanedPinCodeCorrect) {
		this.isQRScanedPinCodeCorrect = isQRScanedPinCodeCorrect;
		updateConfiguration(serverIP, deviceOID, rosterID);
	}

	public boolean isQRScanedPinCodeCorrect() {
		return isQRScanedPinCodeCorrect;
	}

	
	public EBookHTTPClient getEbookClient() {
		return ebookClient;
	}
	public EBookFTPClient getUploadFTPClient() {
		return uploadFTPClient;
	}
	
	/**
	 * Does nothing unless the stored login flag is true. Any protocol other than the two named
	 * skips the teardown, but the login flag is still cleared and the login screen still opens.
	 */
	public void logout(Context context, boolean clearPreferences) {
		if(PreferencesUtil.getInstance().getIsLogin()){
			if(preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")){
				HiLearningThread.getInstance().setPause(true);
				setOffline(true);
				setQRScanned(false);
			}else if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
				coreDispatcher.sendClientLogout();
				coreDispatcher.mqttDisconnect();
			}
			
			if(clearPreferences) {
				// Blanks the server IP and sets device OID -1 everywhere the three-argument update
				// reaches, including the running thread.
				updateConfiguration("", -1, 1);
				HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().clearUserInfo();
				HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().deleteMataData();
				preferencesUtil.setDeviceOID(-1);
				preferencesUtil.setRosterPassword("");
				preferencesUtil.setHiTeachMode(0);
				preferencesUtil.setConnectProtocol("");
				preferencesUtil.setRosterID(1);
				preferencesUtil.setPinCode("");
				preferencesUtil.setUserPincode("");
				mqttPreferenceUtil.setPassword("");
				mqttPreferenceUtil.setMemberTag("");
			}
			preferencesUtil.setIsLogin(false);
			
			Intent intent = new Intent(context, LoginActivity.class);
			// NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
			// existing back stack so the login screen becomes the only activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}
	
	public void displayStatusMessage(String message) {
	}
	
	/**
	 * Maps server status codes to localized text and returns an empty string for any code not
	 * listed. Several codes share a message: 51003 and 51006, 51005 and 62000, and 2000, 51601 and
	 * 199901. Only 41003 uses the description argument.
	 */
	public String getEbookServerStatusMessage(int messageID, String description) {
		String message = "";
		if(messageID == 51002) {
			message = mContext.getString(R.string.connect_failure);
		} else if(messageID == 42001) {
			message = mContext.getString(R.string.url_format_error);
		} else if(messageID == 51003) {
			message = mContext.getString(R.string.connect_exception);
		} else if(messageID == 51005) {
			message = mContext.getString(R.string.unknown_host_exception);
		} else if(messageID == 51006) {
			message = mContext.getString(R.string.connect_exception);
		} else if(messageID == 51007) {
			message = mContext.getString(R.string.connection_timeout);
		} else if(messageID == 52201) {
			message = mContext.getString(R.string.unavailable_network_service);
		} else if(messageID == 51101) {
			message = mContext.getString(R.string.no_wifi_service_warning);
		} else if(messageID == 51403) {
			message = mContext.getString(R.string.group_info_not_found);
		} else if(messageID == 51404) {
			message = mContext.getString(R.string.student_info_not_found);
		} else if(messageID == 62000) {
			message = mContext.getString(R.string.unknown_host_exception);
		} else if(messageID == 3300) {
			message = mContext.getString(R.string.password_error);
		} else if(messageID == 51502) {
			message = mContext.getString(R.string.password_blank);
		} else if(messageID == 4000) {
			message = mContext.getString(R.string.relogin_for_invalid_token);
		} else if(messageID == 4001) {
			message = mContext.getString(R.string.relogin_for_mode_changed);
		} else if(messageID == 2000 || messageID == 51601) {
			message = mContext.getString(R.string.system_error);
		} else if(messageID == 41003) {
			message = "Error : " + description;
		} else if(messageID == 199901) {
			message = mContext.getString(R.string.system_error);
		}
		return message;
	}
	
	public String displayEbookServerStatus(int messageID, String description) {
		return "";
	}
	
	public EBookFTPClient getDownloadFTPClient() {
		return downloadFTPClient;
	}
	
	/**
	 * Asks for the active network again instead of using the cached field. On mobile data, it
	 * returns the first IPv4 address that is not loopback, in the order the interfaces are listed;
	 * a SocketException is printed and the method returns null. On Wi-Fi, the address comes from
	 * the Wi-Fi connection info. Other network types give null.
	 */
	public String getIpAddress() {
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if(networkInfo == null || !networkInfo.isConnected()) {
			return null;
		}
		if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface networkInterface = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddress.nextElement();
						if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		} else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            return intIP2StringIP(wifiManager.getConnectionInfo().getIpAddress());
		}
        return null;
	}

	private String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
               + (ip >> 24 & 0xFF);
	}
	
	/**
	 * Replaces the fixed download path set during initalize; the download client must already
	 * exist.
	 */
	public void setDownloadPath(String downloadPath) {
		this.downloadFTPClient.setDownloadPath(downloadPath);
	}
}
