/*
 * Turns handler messages from the roster widgets, the pin-code thread and UDP discovery into login
 * state and outcome events. messageHandler switches on msg.what. Each branch updates preferences,
 * NetworkUtil, the shared HiLearningThread or the user-info synchronizer. It then reports to the
 * APIEventSubject through onDispatchSuccessful with a screen or event key, or through
 * onDispatchError with a localized message. The hiTeachMode field is shared between message 52501,
 * which sets it, and message 2000, which reads it, so the order those arrive in decides whether
 * 2000 moves on. login, initializeThread and getPinCode configure and start the shared thread or
 * launch a pin-code request.
 */
package com.velnedor.hiLearningMobile.login;

import android.content.Context;
import android.os.Message;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.util.APIAbstractDispatcher;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.HiLearningCoreUtil;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.HiLearningThread;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.util.WidgetUtil;
import com.velnedor.hiteachclient.core.GetPinCodeThread;
import com.velnedor.hiteachclient.widget.RosterAuthenticationWidget;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;
import com.velnedor.network.UDPAccess;

import java.io.Serializable;

/**
 * Passed between screens as a Serializable: PincodeFragment reads one back from its arguments
 * under the key apiDispatcher.
 */
public class LoginDispatcher  extends APIAbstractDispatcher implements Serializable{
    private static LoginDispatcher instance;
    /**
     * Starts at 61001. Message 52501 replaces it with the value HiLearningThread reports, or
     * resets it to 61001 when no thread instance exists.
     */
    private int hiTeachCompatibility = 61001;
    /**
     * Read from preferences at construction and overwritten by arg1 of message 52501. Message 2000
     * checks it to decide whether to move on to IRS_FRAGMENT.
     */
    private int hiTeachMode;
    /**
     * Set only by message 53504: true for arg1 51801 and false for every other value.
     */
    private boolean validProductUsage = false;
    private String errorMessage = "" ;
    private PreferencesUtil preferencesUtil;
    private APIEventSubject<String> subject;
    private Context  mContext;
    private NetworkUtil networkUtil;
    
    private String receivedServiceString;
    /**
     * This field and the next two are filled from the comma-separated authentication result. The
     * token is cleared when its field is absent, but the user ID and password keep their earlier
     * values.
     */
    private String deviceOwnerToken = "";
    private String deviceOwnerUserID = "";
    private String classModePassword = "";
    private String className = "";
    private String groupName = "";
    private String nameCount = "";
    private String pinCode;
    private String defaultPinCode;

    /**
     * Hands itself to the base class's initialize before anything else. It keeps the context for
     * resource strings and the subject that receives every outcome.
     */
    public LoginDispatcher(Context context, APIEventSubject subject){
        initialize(this);
        this.mContext  = context;
        this.subject = subject;
        networkUtil = NetworkUtil.getInstance();
        preferencesUtil = PreferencesUtil.getInstance();
        hiTeachMode = preferencesUtil.getHiTeachMode();
    }

    @Override
    protected void messageHandler(Message msg) {
        switch(msg.what) {
        //====== Widget Start ======//
            case 2000:
                // Marks the network online and resets the thread's server status when a thread
                // exists. It also reinitializes text message sync before storing the roster name
                // carried in obj.
                networkUtil.setOffline(false);
                if (HiLearningThread.getInstance()!= null) {
                    HiLearningThread.getInstance().initializeServerStatus();
                }
                HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().initialize();
                preferencesUtil.setRosterName(msg.obj.toString());
                // Moves on only when the mode is 62003 or an earlier login already finished.
                // Otherwise the roster name is stored and no event is sent.
                if (hiTeachMode == 62003 || preferencesUtil.isLoginFlowDone()) {
                    HiLearningThread.getInstance().setEnableProcessCommand(true);
                    subject.onDispatchSuccessful("IRS_FRAGMENT");
                }
                break;
                
            case 2102:
                className = msg.obj.toString();
                PreferencesUtil.getInstance().setRosterClassName(className);
                break;
                
            case 2103:
                if(PreferencesUtil.getInstance().getHiTeachMode() == 62001
                || PreferencesUtil.getInstance().getHiTeachMode() == 62003
                ) {
                    // Only modes 62001 and 62003, read from preferences rather than the field,
                    // store the group. The class name saved with it is whatever the last 2102
                    // message left, or empty if none arrived.
                    groupName = msg.obj.toString();
                    PreferencesUtil.getInstance().setRosterGroupName(groupName);
                    PreferencesUtil.getInstance().setRosterClassName(className);
                }
                break;
                
            case 2104:
                nameCount = msg.obj.toString();
                break;
                
                
        //====== Hiteach Compatibility Start ======//
            case 52501:
                // arg1 carries the mode and arg2 an error code. Mode and class name reach
                // preferences before the Wi-Fi check, so they persist even when that check ends
                // the handling.
                hiTeachMode  = msg.arg1;
                int errorCode = msg.arg2;
                preferencesUtil.setHiTeachMode(hiTeachMode);
                // (1) roster name and classname retrieve(reset data).
                preferencesUtil.setRosterClassName(msg.obj.toString());

                // (2) update hiteachVersion.
                hiTeachCompatibility = (HiLearningThread.getInstance() != null)?(HiLearningThread.getInstance().getHiTeachCompatibility()) :61001;    // default value
                // (3)  check WifI is connected.
                if(networkUtil.isWiFiEnable() == false) {
                    // Without Wi-Fi the message ends here with a connect error, and no mode branch
                    // runs.
                    subject.onDispatchError(new Exception(mContext.getResources().getString(R.string.connect_error)));
                    return;
                }

                // (4) compatible mode.
                if (hiTeachMode == 62000) {                          // unsupport
                    // Mode 62000 closes the progress dialog and reports a connect error.
                    CommonDialogUtil.getInstance().closeLoginProgressDialog();
                    subject.onDispatchError(new Exception(mContext.getResources().getString(R.string.connect_error)));

                } else if(hiTeachMode == 62003){                        // client mode.
                    // Authenticates directly only when stored user info exists for this server IP
                    // and device OID and holds a non-empty password. Otherwise it fetches the
                    // roster list.
                    if (HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().setCurrentUserInfo(networkUtil.getServerIP(),preferencesUtil.getDeviceOID())
                            && !HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().getUserPasswd().isEmpty()) {
                        // request authentication.
                        WidgetUtil.getInstance().getRosterAuthenticationWidget().requestAuthentication(
                                preferencesUtil.getDeviceOID(),
                                preferencesUtil.getRosterID(),
                                HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().getUserPasswd()) ;
                    }else{
                        WidgetUtil.getInstance().getRosterList();
                    }
                    
                } else if((hiTeachMode == 62001 || hiTeachMode == 62002)) {   // server mode.
                    // In modes 62001 and 62002 the eBook client stops requiring auth. Error code
                    // 51402 then does nothing more, and 51404 and 51403 request a pin code. Other
                    // codes enter IRS_FRAGMENT when login was done before, or request a pin code
                    // when it was not.
                    networkUtil.getEBookHTTPClient().setRequireAuth(false);
                    if (errorCode != 51402) {
                        if (errorCode == 51404
                                || errorCode == 51403
                                ) {
                            getPinCode(NetworkUtil.getInstance().getServerIP());
                        } else if (PreferencesUtil.getInstance().isLoginFlowDone()) {                            // login finish -> auto login
                            // login finish is true-> direct enter main flow.
                            HiLearningThread.getInstance().settingEnableProcessCommand(true);
                            subject.onDispatchSuccessful("IRS_FRAGMENT");
                        } else {                                                                                // login not finish -> go to fragment.
                            getPinCode(NetworkUtil.getInstance().getServerIP());
                        }
                    }
                }
                break;

            case RosterAuthenticationWidget.MSG_AUTHENTICATION_RESULT:
                // obj is split on commas into error code, token, user ID and password; for example
                // 51501,tok,u7,pw fills all four. A non-numeric first field leaves errCode at 0,
                // which takes the failure branch.
                String stringArray[] = msg.obj.toString().split(",");
                int errCode = 0;
                try {
                    errCode = stringArray.length > 0 ? Integer.parseInt(stringArray[0]) : 0;
                }
                catch (NumberFormatException e) {
                }
                if (stringArray.length > 1)
                    deviceOwnerToken = stringArray[1];
                else
                    deviceOwnerToken = "";

                if (stringArray.length > 2)
                    deviceOwnerUserID = stringArray[2];
                
                if (stringArray.length > 3)
                    classModePassword = stringArray[3];

                // On 51501 the network is marked offline and its configuration is updated with the
                // server IP, arg1 and arg2. Both the thread and the eBook client switch to token
                // auth before login is flagged done.
                if (errCode == 51501) {
                    networkUtil.setOffline(true);
                    networkUtil.updateConfiguration(networkUtil.getServerIP(),msg.arg1,msg.arg2);
                    HiLearningThread.getInstance().setRequireAuth(true,deviceOwnerToken);
                    networkUtil.getEbookClient().setRequireAuth(true);
                    networkUtil.getEbookClient().setDeviceOwnerToken(deviceOwnerToken);
                    HiLearningThread.getInstance().authPassed();
                    PreferencesUtil.getInstance().setLoginFlowDone(true);
                    PreferencesUtil.getInstance().setRosterPassword(classModePassword);

                    // Existing user info for this server and device is updated in place. Otherwise
                    // a new entry is added and all entries are saved.
                    if (HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().setCurrentUserInfo(networkUtil.getServerIP(), preferencesUtil.getDeviceOID())){
                        HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().updateUserInfo(deviceOwnerUserID, classModePassword);
                    } else {
                        HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().addUserInfo(deviceOwnerUserID, classModePassword, networkUtil.getServerIP(),preferencesUtil.getDeviceOID());
                        HiLearningCoreUtil.getInstance().getUserInfoSynchronizer().saveAllUserInfo();
                    }
                } else {
                    // Any other code clears the stored roster password, the QR-scanned flag and
                    // the login flag before reporting an info error.
                    CommonDialogUtil.getInstance().closeLoginProgressDialog();
                    PreferencesUtil.getInstance().setRosterPassword("");
                    NetworkUtil.getInstance().setQRScanned(false);
                    PreferencesUtil.getInstance().setIsLogin(false);
                    subject.onDispatchError(new Exception(mContext.getResources().getString(R.string.info_error)));
                    return;

                }

                break;
        //====== Hiteach Compatibility End ======//
           
        //====== Network Start ======//
            case RosterSettingWidget.MSG_ROSTER_RESULT:
                int requestMode = msg.arg1;
                int responseCode = msg.arg2;
                // A loaded list reports success only for the authentication-page response code and
                // sends nothing for other codes. Any other request mode is a connect error.
                if(requestMode == RosterSettingWidget.ROSTER_LIST_LOADED) {
                    if(responseCode == CommonInterface.MSG_SENDER_AUTHENTICATION_PAGE ) {
                        subject.onDispatchSuccessful(Integer.toString(CommonInterface.MSG_SENDER_AUTHENTICATION_PAGE));
                    }
                }else{
                    subject.onDispatchError(new Exception(mContext.getResources().getString(R.string.connect_error)));
                }
                
                break;
                
            case GetPinCodeThread.MSG_PINCODE_RESULT:
                int errorCode1 = msg.arg1;
                // A received pin code is stored as both the current and the default pin code. A
                // null obj sends no event, and any other result is a connect error.
                if(errorCode1 == GetPinCodeThread.PINCODE_RECEIVED) {    // ==> handle request get defaultPincode
                    if(msg.obj!= null  ) {
                        pinCode = msg.obj.toString();
                        preferencesUtil.setPinCode(pinCode);
                        preferencesUtil.setDefaultPinCode(pinCode);
                        subject.onDispatchSuccessful(Integer.toString(GetPinCodeThread.PINCODE_RECEIVED));
                    }
                }else{
                    subject.onDispatchError(new Exception(mContext.getResources().getString(R.string.connect_error)));
                }
                break;
                
            case 53504:
                switch (msg.arg1) {
                    case 51801:
                        validProductUsage = true;
                        break;
                    case 700:
                        validProductUsage = false;
                        break;
                    case 2000:
                        validProductUsage = false;
                        break;
                    default:
                        validProductUsage = false;
                        break;
                }
                
                break;
            
            case UDPAccess.MSG_UDP_DATA:
                // A null payload is recorded as an empty string. Each packet is added to the
                // service info collector before listeners are told.
                receivedServiceString =  (msg.obj != null)? msg.obj.toString(): "";
                networkUtil.getServiceInfoCollector().addServiceInfo(receivedServiceString);
                subject.onDispatchSuccessful("RECEIVE_UDP_DATA");
                break;
           
            default: 
                break;
        }
    }
    
    
    // login in success.
    public void login(String serverIP) {
        // Calls getInstance, then the static settingNewNetwork, then points the thread at serverIP
        // using the device OID, HTTP timeout and debug mode from preferences.
        HiLearningThread.getInstance();
        HiLearningThread.settingNewNetwork();
        HiLearningThread.getInstance().setThreadAndServerStatus(serverIP,preferencesUtil.getDeviceOID(),preferencesUtil.getHTTPTimeout(),preferencesUtil.getDebugMode());
    }
    
    // start hilearning thread.
    public void initializeThread() {
        // Starts the same shared thread that login configures.
        HiLearningThread.getInstance().startHiLearningThread();
    }
    
    // default pin code request.
    public void getPinCode(String serverIP) {
        // The request posts its reply to the shared HiLearningHandler, tagged with
        // CommonInterface.GET_PINCODE_SUCCESS. The false flag and the debug mode are passed as
        // they stand.
        GetPinCodeThread getPinCodeThread = new GetPinCodeThread(serverIP
                                                              ,preferencesUtil.getHTTPTimeout()
                                                              ,HiLearningHandler.getInstance()
                                                              ,CommonInterface.GET_PINCODE_SUCCESS
                                                              ,false
                                                              ,preferencesUtil.getDebugMode()
                                                              );
        getPinCodeThread.start();
    }
    
    
}
