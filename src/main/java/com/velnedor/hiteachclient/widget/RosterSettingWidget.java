package com.velnedor.hiteachclient.widget;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.metadata.GroupInfo;
import com.velnedor.hiteach.metadata.StudentInfo;
import com.velnedor.hiteachclient.interfacedef.HiLearningMini;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the classroom server's roster (students and groups). When the roster is in, it posts
 * what = 53501, arg1 = 51401, arg2 = senderCode to the host's handler; when the request failed,
 * arg1 is the client's failure code instead. This app shows the roster itself, so it gives no
 * views.
 */
public class RosterSettingWidget {
	public static final int MSG_ROSTER_RESULT = 53501;
	public static final int ROSTER_LIST_LOADED = 51401;

	private HiLearningMini hiLearningMini;
	private int senderCode;
	private boolean isDebugMode;
	private volatile List<StudentInfo> studentList;
	private volatile List<GroupInfo> groupList;

	public RosterSettingWidget(HiLearningMini hiLearningMini, TextView rosterTimeStampTextView, Spinner rosterSpinner, EditText rosterPassword, int senderCode, boolean isDebugMode) {
		this.hiLearningMini = hiLearningMini;
		this.senderCode = senderCode;
		this.isDebugMode = isDebugMode;
	}

	/**
	 * The seat ID and group ID views of a roster spinner's rows; without a spinner there are none
	 * to fill.
	 */
	public void setRosterListItemFieldResID(int sidViewId, int gidViewId) {
	}

	/**
	 * Null until the roster is in.
	 */
	public List<StudentInfo> getStudentList() {
		return studentList;
	}

	public List<GroupInfo> getGroupList() {
		return groupList;
	}

	/**
	 * Returns at once; the result is posted to the host's handler.
	 */
	public void getRosterList(final String serverIP) {
		new Thread() {
			@Override
			public void run() {
				EBookHTTPClient ebookClient = new EBookHTTPClient();
				ebookClient.setServerIP(serverIP);
				ebookClient.setDeviceOID(hiLearningMini.getDeviceOID());
				ebookClient.setConnectionTimeout(hiLearningMini.getHttpTimeout());
				ebookClient.setReadTimeout(hiLearningMini.getHttpTimeout() + 5000);
				ebookClient.setDebugMode(isDebugMode);
				String answer = ebookClient.getRosterList();
				if (answer == null) {
					post(ebookClient.getMessageID());
					return;
				}
				List<StudentInfo> students = new ArrayList<StudentInfo>();
				for (String student : EBookHTTPClient.getValues(answer, "student")) {
					String[] fields = student.split(",", 3);
					StudentInfo studentInfo = new StudentInfo();
					studentInfo.setStudentSID(Integer.parseInt(fields[0]));
					studentInfo.setGender(fields[1]);
					studentInfo.setStudentName(fields[2]);
					students.add(studentInfo);
				}
				List<GroupInfo> groups = new ArrayList<GroupInfo>();
				for (String group : EBookHTTPClient.getValues(answer, "group")) {
					String[] fields = group.split(",", 2);
					groups.add(new GroupInfo(Integer.parseInt(fields[0]), fields[1]));
				}
				studentList = students;
				groupList = groups;
				post(ROSTER_LIST_LOADED);
			}
		}.start();
	}

	private void post(int result) {
		hiLearningMini.getMainThreadHandler().sendMessage(
				hiLearningMini.getMainThreadHandler().obtainMessage(MSG_ROSTER_RESULT, result, senderCode));
	}
}
