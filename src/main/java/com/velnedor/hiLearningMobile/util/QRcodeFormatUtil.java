package com.velnedor.hiLearningMobile.util;

/**
 * The JSON inside a version 2 classroom QR code (parameter s of its URL, Base64), filled by Gson:
 * {"productCode", "serviceCode" (EBS1 or CSU), "hostName", "groupNum", "userName", "password",
 * "studentID" (counted from 0), "pinCode", "ip"}.
 */
public class QRcodeFormatUtil {
	private String productCode;
	private String serviceCode;
	private String hostName;
	private String groupNum;
	private String userName;
	private String password;
	private String studentID;
	private String pinCode;
	private String ip;

	public String getProductCode() { return productCode; }
	public String getServiceCode() { return serviceCode; }
	public String getHostName() { return hostName; }
	public String getGroupNum() { return groupNum; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public String getStrudentID() { return studentID; }
	public String getPinCode() { return pinCode; }
	public String getIp() { return ip; }
}
