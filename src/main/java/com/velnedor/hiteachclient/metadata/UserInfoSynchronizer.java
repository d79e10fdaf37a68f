package com.velnedor.hiteachclient.metadata;

import android.content.Context;

import com.velnedor.commonutils.utils.CommonLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved logins, one per server address and device OID, kept in a file of the app as lines
 * "serverIP TAB deviceOID TAB userID TAB password". One of them is the current one.
 */
public class UserInfoSynchronizer {
	private File userInfoFile;
	private List<String[]> userInfoList = new ArrayList<String[]>();
	private String[] currentUserInfo;
	private boolean isDebugMode;

	public UserInfoSynchronizer(Context context) {
		userInfoFile = new File(context.getFilesDir(), "user_info");
	}

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public void loadAllUserInfo() {
		userInfoList.clear();
		currentUserInfo = null;
		if (!userInfoFile.isFile()) {
			return;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(userInfoFile))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] fields = line.split("\t", -1);
				if (fields.length == 4) {
					userInfoList.add(fields);
				}
			}
		} catch (IOException e) {
			CommonLogger.log(getClass().getSimpleName(), "loadAllUserInfo : " + e.getMessage());
		}
	}

	public void saveAllUserInfo() {
		try (PrintWriter out = new PrintWriter(new FileWriter(userInfoFile, false))) {
			for (String[] userInfo : userInfoList) {
				out.println(userInfo[0] + "\t" + userInfo[1] + "\t" + userInfo[2] + "\t" + userInfo[3]);
			}
		} catch (IOException e) {
			CommonLogger.log(getClass().getSimpleName(), "saveAllUserInfo : " + e.getMessage());
		}
	}

	/**
	 * Makes the saved login of that server and device the current one; false when there is none.
	 */
	public boolean setCurrentUserInfo(String serverIP, int deviceOID) {
		currentUserInfo = null;
		for (String[] userInfo : userInfoList) {
			if (userInfo[0].equals(serverIP) && userInfo[1].equals(String.valueOf(deviceOID))) {
				currentUserInfo = userInfo;
			}
		}
		if (isDebugMode) {
			CommonLogger.log(getClass().getSimpleName(), serverIP + "/" + deviceOID + " saved : " + (currentUserInfo != null));
		}
		return currentUserInfo != null;
	}

	/**
	 * The current login's password, "" without one.
	 */
	public String getUserPasswd() {
		return currentUserInfo == null ? "" : currentUserInfo[3];
	}

	public void updateUserInfo(String userID, String password) {
		if (currentUserInfo != null) {
			currentUserInfo[2] = userID;
			currentUserInfo[3] = password;
		}
	}

	public void addUserInfo(String userID, String password, String serverIP, int deviceOID) {
		currentUserInfo = new String[]{serverIP, String.valueOf(deviceOID), userID, password};
		userInfoList.add(currentUserInfo);
	}

	public void clearUserInfo() {
		userInfoList.clear();
		currentUserInfo = null;
	}

	/**
	 * Deletes the saved file.
	 */
	public void deleteMataData() {
		userInfoFile.delete();
	}
}
