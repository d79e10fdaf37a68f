package com.velnedor.hiteach.metadata;

/**
 * A printed classroom QR code of version 1: "ServerIP,RosterID,PinCode,password".
 */
public class QRCodeInfo {

	public static class QRCodeServiceInfo {
		private String hostIP = "";
		private int rosterID = 1;
		private String pinCode = "";
		private String password = "";

		public String getHostIP() {
			return hostIP;
		}

		public int getRosterID() {
			return rosterID;
		}

		public String getPinCode() {
			return pinCode;
		}

		public String getPassword() {
			return password;
		}
	}

	public static class QRCodeServiceInfoUtils {
		/**
		 * Missing fields stay "" (roster ID 1, also for a roster ID that is not a number).
		 */
		public static QRCodeServiceInfo parseFields(String qrText) {
			QRCodeServiceInfo info = new QRCodeServiceInfo();
			String[] fields = qrText.split(",", -1);
			info.hostIP = fields[0].trim();
			if (fields.length > 1) {
				try {
					info.rosterID = Integer.parseInt(fields[1].trim());
				} catch (NumberFormatException e) {
					info.rosterID = 1;
				}
			}
			if (fields.length > 2) {
				info.pinCode = fields[2].trim();
			}
			if (fields.length > 3) {
				info.password = fields[3];
			}
			return info;
		}
	}
}
