package com.velnedor.hiteach.metadata;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What this client tells the classroom server about itself.
 */
public class HiTeachClientInfo {
	private int deviceOID;
	private String softwareType = "";
	private String softwareVersion = "";
	private String connectionType = "";
	private String deviceResolution = "";
	private String deviceUUID = "";

	public void setDeviceOID(int deviceOID) {
		this.deviceOID = deviceOID;
	}

	public void setSoftwareType(String softwareType) {
		this.softwareType = softwareType;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	/**
	 * Keeps the type name of the active network, such as "WIFI".
	 */
	public void setConnectionType(ConnectivityManager connectivityManager) {
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		connectionType = networkInfo == null ? "" : networkInfo.getTypeName();
	}

	public void setDeviceResolution(String deviceResolution) {
		this.deviceResolution = deviceResolution;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	/**
	 * One line for the server's log, e.g. "HLM 1.0 WIFI 1080X1920 uuid".
	 */
	@Override
	public String toString() {
		return softwareType + " " + softwareVersion + " " + connectionType + " " + deviceResolution + " " + deviceUUID;
	}
}
