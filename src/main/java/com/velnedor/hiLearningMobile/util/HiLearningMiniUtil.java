/*
 * Implements the HiLearningMini callback interface that the shared client library uses, mostly by
 * forwarding each call to one of this app's singletons. PreferencesUtil supplies stored settings
 * and flags, and NetworkUtil supplies Wi-Fi, the server address, the service list and the HTTP and
 * FTP clients. CommonDialogUtil and WidgetUtil show dialogs and hints, while HiLearningHandler and
 * HiLearningThread connect the library to message handling and the server-check thread. The class
 * keeps no state of its own, so every result reflects those singletons at the time of the call.
 * HiLearningCoreUtil.initalize passes this singleton to its TextMessageSynchronizer.
 */
package com.velnedor.hiLearningMobile.util;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnedor.commonclient.adapter.ServiceListAdapter;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiteach.EBookFTPClient;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.metadata.GroupInfo;
import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfo;
import com.velnedor.hiteach.metadata.StudentInfo;
import com.velnedor.hiteachclient.adapter.ConfigGroupListAdapter;
import com.velnedor.hiteachclient.adapter.ConfigStudentListAdapter;
import com.velnedor.hiteachclient.adapter.TextMessageListAdapter;
import com.velnedor.hiteachclient.interfacedef.HiLearningMini;
import com.velnedor.hiteachclient.metadata.TextMessage;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;
import com.velnedor.network.UDPAccess;

import java.util.List;

public class HiLearningMiniUtil implements HiLearningMini
{
	private static HiLearningMiniUtil instance;
	/**
	 * Creates the shared object on the first call and returns that same object on every later
	 * call.
	 */
	public static HiLearningMiniUtil getInstance()
	{
		if( instance == null )
		{
			instance = new HiLearningMiniUtil();
		}
		
		return instance;
	}
	
	@Override
	public void setRememberPWD ( boolean input )
	{
		PreferencesUtil.getInstance().setRememberPWD( input );
	}
	
	@Override
	public boolean isRememberPWD () 
	{
		return PreferencesUtil.getInstance().getRememberPWD();
	}
	
	@Override
	public Handler getMainThreadHandler() 
	{
		// Returns the shared HiLearningHandler. Messages posted through it go through that
		// handler's code checks and then to its registered dispatcher.
		return HiLearningHandler.getInstance();
	}
	
	@Override
	public String getDefaultPinCode () 
	{
		return PreferencesUtil.getInstance().getDefaultPinCode();
	}
	
	@Override
	public void logout () 
	{
		
	}
	
	@Override
	public String getPinCode () 
	{
		return PreferencesUtil.getInstance().getPinCode();
	}
	
	@Override
	public void displayHintMessage( int message , int gravity )
	{
		// Resolves the string resource id through the application context, then shows the text
		// through the String overload, which goes to WidgetUtil.
		String displayString = ApplicationContextUtil.getContext().getString( message );
		displayHintMessage( displayString, gravity );
	}
	
	//NetworkUtil
	@Override
	public WifiManager getWifiManager()
	{
		return NetworkUtil.getInstance().getWifiManager();
	}
	
	@Override
	public UDPAccess getUDPListener()
	{
		return NetworkUtil.getInstance().getUDPListener();
	}
	
	@Override
	public void updateServiceList()
	{
		NetworkUtil.getInstance().updateServiceList();
	}

	@Override
	public void updateConfiguration( String serverIP, int deviceOID, int rosterID, boolean isQRScannedPinCodeCorrect )
	{
		// Both overloads pass their arguments straight to NetworkUtil; this one also carries the
		// flag for whether the QR-scanned pin code was correct.
		NetworkUtil.getInstance().updateConfiguration( serverIP, deviceOID, rosterID, isQRScannedPinCodeCorrect );
	}
	
	@Override
	public void updateConfiguration( String serverIP, int deviceOID, int rosterID )
	{
		NetworkUtil.getInstance().updateConfiguration( serverIP, deviceOID, rosterID );
	}
	
	@Override
	public void setCheckServerThreadNewNetwork()
	{
		// settingNewNetwork is static and acts on HiLearningThread's stored instance. That
		// instance is null before HiLearningThread.getInstance runs and after
		// shutdownServerThread.
		HiLearningThread.settingNewNetwork();
	}
	
	//CommonDlgUtil
	@Override
	public void displayLoginProgressDialog()
	{
		// Dialogs are created with the application context rather than an Activity.
		CommonDialogUtil.getInstance().displayLoginProgressDialog( ApplicationContextUtil.getContext() );
	}
	
	@Override
	public void closeLoginProgressDialog()
	{
		CommonDialogUtil.getInstance().closeLoginProgressDialog();
	}
	
	@Override
	public void displayCommonProgressDialog( int progress )
	{
		CommonDialogUtil.getInstance().displayCommonProgressDialog( ApplicationContextUtil.getContext(), progress );
	}
	
	@Override
	public void displayCommonProgressDialog( String progress )
	{
		CommonDialogUtil.getInstance().displayCommonProgressDialog( ApplicationContextUtil.getContext(), progress );
	}
	
	@Override
	public void closeCommonProgressDialog()
	{
		CommonDialogUtil.getInstance().closeCommonProgressDialog();
	}


	@Override
	public void fillQRScanInputForPincodeFragment(
			QRCodeServiceInfo qrcodeServiceInfo) 
	{

	}

	@Override
	public void fillQRScanInputForClassroomFragment(
			QRCodeServiceInfo qrcodeServiceInfo) 
	{

	}

	@Override
	public ConfigGroupListAdapter getGroupListAdapter(List<GroupInfo> groupList) 
	{
		// Builds a new adapter over the given list on every call, binding each row of
		// config_group_list_item to its group id and group name views.
		ConfigGroupListAdapter groupListAdapter = new ConfigGroupListAdapter( ApplicationContextUtil.getContext(), R.layout.config_group_list_item, groupList );
		groupListAdapter.setListItemFieldResourceID( R.id.configGID, R.id.configGroupName );
		return groupListAdapter;
	}
	
	@Override
	public ConfigStudentListAdapter getStudentListAdapter(List<StudentInfo> studentInfoList) 
	{
		// Builds a new adapter over the given list on every call, binding each row of
		// config_student_list_item to its student id, gender and name views.
		ConfigStudentListAdapter studentListAdapter = new ConfigStudentListAdapter( ApplicationContextUtil.getContext(), R.layout.config_student_list_item, studentInfoList );
		studentListAdapter.setListItemFieldResourceID( R.id.configSID, R.id.configGender, R.id.configStudentName );
		return studentListAdapter;
	}

	@Override
	public void showLegalFragment() 
	{

	}

	@Override
	public void showAboutFragment() 
	{

	}

	@Override
	public void backToPrevFragment(String tag) 
	{

	}

	@Override
	public void backToPrevFragment() 
	{
		
	}

	@Override
	public void setServerIP(String serverIP) 
	{
		NetworkUtil.getInstance().setServerIP( serverIP );
	}

	@Override
	public String getServerIP() 
	{
		return NetworkUtil.getInstance().getServerIP();
	}
	
	@Override
	public void showSettingFragment() 
	{

	}

	@Override
	public void closeLoginDialog() 
	{

	}

	@Override
	public void showIRSFragment() 
	{

	}

	@Override
	public void showDCPictureFragment() 
	{

	}

	@Override
	public void showBeamPictureFragment() 
	{

	}

	@Override
	public void showMessageFragment() 
	{

	}

	@Override
	public boolean isWiFiEnable() 
	{
		return NetworkUtil.getInstance().isWiFiEnable();
	}

	@Override
	public RosterSettingWidget getRosterSettingWidget( TextView rosterTimeStampTextView, Spinner rosterSpinner, EditText rosterPassword) 
	{
		return WidgetUtil.getInstance().getRosterSettingWidget();
	}

	@Override
	public void displayHintMessage( String message, int gravity )
	{
		WidgetUtil.getInstance().displayHintMessage( message, gravity );
	}
	
	@Override
	public String getPhotoPath()
	{
		return PreferencesUtil.getInstance().getPhotoPath();
	}

	@Override
	public String getUploadPath()
	{
		return PreferencesUtil.getInstance().getUploadPath();
	}

	@Override
	public int getHiTeachCompatibility()
	{
		return 0;
	}

	@Override
	public void setFixedModeAutoLogin( boolean fixedModeAutoLogin ) 
	{
		// Auto login for fixed mode is kept in NetworkUtil, while the flow-done flag below goes to
		// preferences.
		NetworkUtil.getInstance().setFixedModeAutoLogin( fixedModeAutoLogin );
	}
	
	@Override
	public void setFixedModeLoginFlowDone( boolean fixedModeLoginFlowDone ) 
	{
		PreferencesUtil.getInstance().setLoginFlowDone( fixedModeLoginFlowDone );
	}
	
	@Override
	public String getCurrentFragmentTrace() 
	{
		return null;
	}
	
	@Override
	public void displayLoginDialog ( String userName ) {
		
	}

	@Override
	public void setCurrentFragmentTrace ( String currentFragmentTag ) {
		
	}

	@Override
	public int getHiTeachMode() {
		// Reads the mode that HiLearningHandler writes to preferences when the mode-changed
		// message arrives.
		return PreferencesUtil.getInstance().getHiTeachMode();
	}

	@Override
	public int getRosterID() {
		return PreferencesUtil.getInstance().getRosterID();
	}

	@Override
	public int getDeviceOID() {
		return PreferencesUtil.getInstance().getDeviceOID();
	}
	
	@Override
	public boolean isDebugMode() {
		return PreferencesUtil.getInstance().getDebugMode();
	}
	
	@Override
	public boolean isLogin() {
		return PreferencesUtil.getInstance().getIsLogin();
	}
	
	@Override
	public boolean isOffline() {
		// NetworkUtil's offline flag is set to true by HiLearningHandler on both the mode-changed
		// and the invalid-token messages.
		return NetworkUtil.getInstance().isOffline();
	}
	
	@Override
	public boolean isHiTeachModeChange() {
		int prevMode = PreferencesUtil.getInstance().getPreHiTeachMode();
		// Returns true whenever the stored previous mode differs from the current one; for
		// example, previous 1 and current 2 give true, and 2 and 2 give false.
		return !( prevMode == PreferencesUtil.getInstance().getHiTeachMode() );
	}
	
	@Override
	public int getHttpTimeout() {
		return PreferencesUtil.getInstance().getHTTPTimeout();
	}

	@Override
	public ServiceListAdapter getServiceListAdapter () {
		return null;
	}

	@Override
	public EBookHTTPClient getEbookClient () {
		return NetworkUtil.getInstance().getEbookClient();
	}

	@Override
	public TextMessageListAdapter getTextMessageListAdapter ( List<TextMessage> messageList ) {
		return null;
	}

	@Override
	public int getMessageID () {
		return 0;
	}

	@Override
	public void displayEbookServerStatus ( int groupStatus, String classroomName )
	{
		
	}

	@Override
	public EBookFTPClient getUploadFTPClient ()
	{
		return NetworkUtil.getInstance().getUploadFTPClient();
	}
}
