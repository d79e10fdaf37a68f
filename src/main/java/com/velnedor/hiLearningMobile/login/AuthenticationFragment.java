/*
 * Lets the user pick which student or group to sign in as, then saves that choice before login
 * confirmation. onCreateView binds the views. onActivityCreated reads the roster ID and HiTeach
 * mode, builds the row text from the CoreService member list or from the roster widget, and
 * attaches the adapter. The back button resets the roster ID, disconnects MQTT under CoreService
 * and returns to the classroom screen. The login button saves the selected row through
 * setSelectedInfo and then runs CheckConfirmUtil. The row index is used as a position in the
 * source lists, so setSelectedInfo branches on the same protocol and mode tests that chose the
 * rows.
 */
package com.velnedor.hiLearningMobile.login;

import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnedor.coreservicelib.coreservice.MemberListParam;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.CoreMessageFormatUtil;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.util.WidgetUtil;
import com.velnedor.hiteach.metadata.GroupInfo;
import com.velnedor.hiteach.metadata.StudentInfo;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationFragment extends Fragment implements View.OnClickListener{

	private PreferencesUtil preferencesUtil;
	private RosterSettingWidget rosterSettingWidget;
	private MqttPreferenceUtil mqttPreferenceUtil;
	private StudentListAdapter studentListAdapter;
	private CheckConfirmUtil checkConfirmUtil;

	private ImageView authenticationBackBtn;
	private Button authenticationLoginBtn;
	private TextView errorText;
	private FragmentManager fragmentManager;
	private RecyclerView studentListView;
	private PercentRelativeLayout listContainer;
	private LinearLayoutManager layoutManager;

	/**
	 * Row labels of the form "ID name"; the list object is created once per instance and reused
	 * whenever the activity is recreated.
	 */
	private List<String> studentStringList;
	private String coreHiTeachMode;
	private int rosterID;
	private int hiTeachMode;

	/**
	 * rosterID starts at 1 and holds that value until onActivityCreated reads the stored one.
	 */
	public AuthenticationFragment() {
		studentStringList = new ArrayList<>();
		preferencesUtil = PreferencesUtil.getInstance();
		mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
		rosterID = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.authentication_fragment, container, false);

		authenticationBackBtn = (ImageView) view.findViewById(R.id.authentication_back_btn);
		studentListView = (RecyclerView) view.findViewById(R.id.student_list_view);
		errorText = (TextView) view.findViewById(R.id.errorText);
		authenticationLoginBtn = (Button) view.findViewById(R.id.authentication_login_btn);
		listContainer = (PercentRelativeLayout) view.findViewById(R.id.midLayout);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		fragmentManager = getActivity().getSupportFragmentManager();
		rosterID = preferencesUtil.getRosterID();
		hiTeachMode = preferencesUtil.getHiTeachMode();
		// The same instance comes back from the back stack: its rows are built again.
		studentStringList.clear();

		// equals is called on the stored protocol, so a null protocol would throw here; any value
		// other than "CORESERVICE" takes the roster-widget path.
		if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
			coreHiTeachMode = mqttPreferenceUtil.getVerifyMode();
			// A null member list leaves the row list empty rather than failing.
			if (CoreMessageFormatUtil.getMemberIDList() != null) {
				for (StudentInfo studentInfo : CoreMessageFormatUtil.getMemberIDList()) {
					studentStringList.add(studentInfo.getStudentSID() + " " + studentInfo.getStudentName());
				}
			}
		} else {
			rosterSettingWidget = WidgetUtil.getInstance().getRosterSettingWidget();
			// modes 62001 and 62003 list students, other modes list groups
			if (rosterSettingWidget.getStudentList() == null || rosterSettingWidget.getGroupList() == null) {
				/* Non-handle */
			} else if (hiTeachMode == 62001 || hiTeachMode == 62003) {
				for (StudentInfo studentInfo : rosterSettingWidget.getStudentList()) {
					studentStringList.add(studentInfo.getStudentSID() + " " + studentInfo.getStudentName());
				}
			} else {
				for (GroupInfo groupInfo : rosterSettingWidget.getGroupList()) {
					studentStringList.add(groupInfo.getGroupID() + " " + groupInfo.getGroupName());
				}
			}
		}

		// dynamic item icon size
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		double height = displayMetrics.heightPixels;
		double density = displayMetrics.density;
		// The icon side is 29% of the screen height, converted from pixels to dp; for example 1920
		// px at density 3 gives 1920 × 0.58 / 2 / 3 = 185.6, which is cast down to 185.
		int iconSize = (int) ((height * 0.58 / 2) / density);

		layoutManager = new LinearLayoutManager(getContext());
		studentListAdapter = new StudentListAdapter(getContext(), studentStringList, rosterID, iconSize);
		// Rows stack vertically; the adapter is built before this, but it is attached only after
		// the manager is set.
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		studentListView.setLayoutManager(layoutManager);
		studentListView.setAdapter(studentListAdapter);

		authenticationBackBtn.setOnClickListener(this);
		authenticationLoginBtn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.authentication_back_btn:
				// Restores the same default roster ID of 1 that the constructor uses, so a later
				// visit starts unselected.
				preferencesUtil.setRosterID(1);

				// CoreService mqtt disconnect
				if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
					CoreDispatcher.getInstance().mqttDisconnect();
				}

				try {
					// Flag 0 pops the entries above the named CLASSROOM_FRAGMENT entry and keeps
					// that entry; any exception is printed and the click does nothing further.
					fragmentManager.popBackStack("CLASSROOM_FRAGMENT", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.authentication_login_btn:
				// Clears the message from an earlier attempt before the new selection is saved.
				setErrorText("");
				setSelectedInfo(studentListAdapter.getSelectedIndex());

				checkConfirmUtil = new CheckConfirmUtil(getContext());
				checkConfirmUtil.handleLoginConfirm();
				break;
			default:
				break;
		}
	}

	/**
	 * In every branch the device OID is set to the row index. The CoreService branch fills the
	 * MQTT member fields from getMemberList, and the other branches store the student or group ID
	 * and name in preferences.
	 */
	private void setSelectedInfo(int index) {
		if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
			MemberListParam selectedStudentObj = CoreMessageFormatUtil.getMemberList().get(index);
			mqttPreferenceUtil.setMemberID(selectedStudentObj.getMemberID());
			mqttPreferenceUtil.setMemberName(selectedStudentObj.getName());
			mqttPreferenceUtil.setSubGroup(selectedStudentObj.getSubGroup());
			mqttPreferenceUtil.setMemberTag(selectedStudentObj.getTag().getMemberTag());
			mqttPreferenceUtil.setSubGroupTag(selectedStudentObj.getTag().getSubGroupTag());
			preferencesUtil.setDeviceOID(index);
		} else if (hiTeachMode == 62001 || hiTeachMode == 62003) {
			StudentInfo selectedStudentObj = rosterSettingWidget.getStudentList().get(index);

			preferencesUtil.setDeviceOID(index);
			preferencesUtil.setRosterID(selectedStudentObj.getStudentSID());
			preferencesUtil.setRosterName(selectedStudentObj.getStudentName());
		} else {
			GroupInfo selectedGroupObj = rosterSettingWidget.getGroupList().get(index);

			preferencesUtil.setDeviceOID(index);
			preferencesUtil.setRosterID(selectedGroupObj.getGroupID());
			preferencesUtil.setRosterName(selectedGroupObj.getGroupName());
		}
	}

	/**
	 * errorText is bound in onCreateView, so calling this before the view exists throws a
	 * NullPointerException.
	 */
	public void setErrorText(String errorMessage) {
		errorText.setText(errorMessage);
	}
}
