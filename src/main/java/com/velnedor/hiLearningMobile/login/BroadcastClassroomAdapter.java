/*
 * ListView adapter that shows one row per discovered host, giving the class name and the IP, and
 * reuses recycled rows through a tag holder.
 */
package com.velnedor.hiLearningMobile.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.network.metadata.HostServiceInfo;

import java.util.List;

public class BroadcastClassroomAdapter extends BaseAdapter {

	private List<HostServiceInfo> serviceInfoList;
	private Context context;

	/**
	 * Caches the two text views on the row, so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView name;
		TextView ip;
	}

	public BroadcastClassroomAdapter(Context context, List<HostServiceInfo> serviceInfoList) {
		this.context = context;
		this.serviceInfoList = serviceInfoList;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of throwing.
		if (serviceInfoList == null) {
			return 0;
		}

		return serviceInfoList.size();
	}

	@Override
	public HostServiceInfo getItem(int position) {
		return serviceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so item IDs can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		HostServiceInfo serviceInfo = serviceInfoList.get(position);

		if (convertView == null) {
			// Inflated with no parent, so the layout params in the item XML's root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.classroom_listitem, null);

			holder = new Holder();
			holder.ip = (TextView) convertView.findViewById(R.id.classroom_ip);
			holder.name = (TextView) convertView.findViewById(R.id.classroom_name);

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.ip.setText(serviceInfo.getHostIP());
		holder.name.setText(serviceInfo.getClassName());

		return convertView;
	}
}
