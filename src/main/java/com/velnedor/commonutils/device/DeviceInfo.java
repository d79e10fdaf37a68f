package com.velnedor.commonutils.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velnedor.commonutils.utils.CommonLogger;

public class DeviceInfo {
	/**
	 * Logs the app and the device it runs on. The metrics are filled here from the context.
	 */
	public static void reportFullDeviceInfo(String appName, String versionName, Point displayDimension, DisplayMetrics metrics, Context context) {
		metrics.setTo(context.getResources().getDisplayMetrics());
		CommonLogger.log("DeviceInfo", appName + " " + versionName + " on " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE + ", display " + displayDimension.x + "x" + displayDimension.y
				+ ", density " + metrics.density);
	}
}
