package com.velnedor.commonclient.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velnedor.network.metadata.HostServiceInfo;

import java.util.List;

/**
 * Lists the discovered services; each row shows the service's toString().
 */
public class ServiceListAdapter extends ArrayAdapter<HostServiceInfo> {
	public ServiceListAdapter(Context context, int layoutResId, List<HostServiceInfo> serviceInfoList) {
		super(context, layoutResId, serviceInfoList);
	}
}
