package com.velnedor.network.metadata;

import com.velnedor.commonutils.utils.CommonLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the classroom servers announced over UDP. An announcement is the text
 * "SERVICE,hostIP,className"; a host is listed once, with the class name it announced last.
 */
public class HostServiceInfoCollector {
	public static final String ANNOUNCEMENT_PREFIX = "SERVICE";

	private List<HostServiceInfo> serviceInfoList = new ArrayList<HostServiceInfo>();
	private boolean isDebugMode;

	public HostServiceInfoCollector(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public void initializeServiceInfoList() {
		serviceInfoList = new ArrayList<HostServiceInfo>();
	}

	public List<HostServiceInfo> getServiceInfoList() {
		return serviceInfoList;
	}

	/**
	 * Text that is not an announcement is ignored.
	 */
	public void addServiceInfo(String announcement) {
		String[] fields = announcement.trim().split(",", 3);
		if (fields.length < 3 || !fields[0].equals(ANNOUNCEMENT_PREFIX) || fields[1].isEmpty()) {
			if (isDebugMode) {
				CommonLogger.log(getClass().getSimpleName(), "Not an announcement : " + announcement);
			}
			return;
		}
		for (HostServiceInfo serviceInfo : serviceInfoList) {
			if (serviceInfo.getHostIP().equals(fields[1])) {
				serviceInfo.setClassName(fields[2]);
				return;
			}
		}
		serviceInfoList.add(new HostServiceInfo(fields[1], fields[2]));
	}
}
