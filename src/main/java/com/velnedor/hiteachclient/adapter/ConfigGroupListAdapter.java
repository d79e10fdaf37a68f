/*
 * Binds each GroupInfo to a list row. getView reuses the recycled row or inflates the layout given
 * at construction, then writes the group ID as text and the name into the two views named by
 * setListItemFieldResourceID. That setter must be called before the list first draws, since both
 * view IDs are 0 until then.
 */
package com.velnedor.hiteachclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnedor.hiteach.metadata.GroupInfo;

import java.util.List;

/**
 * Rows of the roster's groups: the group ID and name, in the text views the app names.
 */
public class ConfigGroupListAdapter extends ArrayAdapter<GroupInfo> {
	private int layoutResId, gidViewId, nameViewId;

	public ConfigGroupListAdapter(Context context, int layoutResId, List<GroupInfo> groupList) {
		super(context, layoutResId, groupList);
		this.layoutResId = layoutResId;
	}

	public void setListItemFieldResourceID(int gidViewId, int nameViewId) {
		this.gidViewId = gidViewId;
		this.nameViewId = nameViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so both fields are rewritten below to replace the
		// previous item's text.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		// Reads from the list handed to the super constructor.
		GroupInfo groupInfo = getItem(position);
		((TextView) view.findViewById(gidViewId)).setText(String.valueOf(groupInfo.getGroupID()));
		((TextView) view.findViewById(nameViewId)).setText(groupInfo.getGroupName());
		return view;
	}
}
