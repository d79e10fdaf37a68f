/*
 * Binds each StudentInfo to a list row. getView reuses the recycled row or inflates the layout
 * given at construction, then writes the SID as text, the gender and the name into the three views
 * named by setListItemFieldResourceID. That setter must be called before the list first draws,
 * since all three view IDs are 0 until then.
 */
package com.velnedor.hiteachclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnedor.hiteach.metadata.StudentInfo;

import java.util.List;

/**
 * Rows of the roster's students: the seat ID, gender and name, in the text views the app names.
 */
public class ConfigStudentListAdapter extends ArrayAdapter<StudentInfo> {
	private int layoutResId, sidViewId, genderViewId, nameViewId;

	public ConfigStudentListAdapter(Context context, int layoutResId, List<StudentInfo> studentInfoList) {
		super(context, layoutResId, studentInfoList);
		this.layoutResId = layoutResId;
	}

	public void setListItemFieldResourceID(int sidViewId, int genderViewId, int nameViewId) {
		this.sidViewId = sidViewId;
		this.genderViewId = genderViewId;
		this.nameViewId = nameViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so all three fields are rewritten below to replace
		// the previous student's text.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		// Reads from the list handed to the super constructor.
		StudentInfo studentInfo = getItem(position);
		((TextView) view.findViewById(sidViewId)).setText(String.valueOf(studentInfo.getStudentSID()));
		((TextView) view.findViewById(genderViewId)).setText(studentInfo.getGender());
		((TextView) view.findViewById(nameViewId)).setText(studentInfo.getStudentName());
		return view;
	}
}
