package com.velnedor.hiteachclient.metadata;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps this device's ID in a file of the app, so that it stays the same across launches.
 */
public class DeviceInfoSynchronizer {
	private File deviceIDFile;

	public DeviceInfoSynchronizer(Context context) {
		deviceIDFile = new File(context.getFilesDir(), "device_id");
	}

	/**
	 * Null when no ID was saved yet.
	 */
	public String loadDeviceIDFromFile() {
		if (!deviceIDFile.isFile()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(deviceIDFile)) {
			byte[] data = new byte[(int) deviceIDFile.length()];
			int length = in.read(data);
			String deviceID = new String(data, 0, Math.max(length, 0), "UTF-8").trim();
			return deviceID.isEmpty() ? null : deviceID;
		} catch (IOException e) {
			return null;
		}
	}

	public void saveDeviceIDToFile(String deviceID) {
		try (FileOutputStream out = new FileOutputStream(deviceIDFile)) {
			out.write(deviceID.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
