/*
 * Holds one server's host address, set only at construction, and a class name that code in the
 * same package can replace.
 */
package com.velnedor.network.metadata;

/**
 * One classroom server found by its UDP announcement.
 */
public class HostServiceInfo {
	private String hostIP;
	private String className;

	public HostServiceInfo(String hostIP, String className) {
		this.hostIP = hostIP;
		this.className = className;
	}

	public String getHostIP() {
		return hostIP;
	}

	public String getClassName() {
		return className;
	}

	void setClassName(String className) {
		this.className = className;
	}
}
