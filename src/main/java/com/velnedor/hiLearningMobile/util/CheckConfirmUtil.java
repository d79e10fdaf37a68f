/*
 * Runs the login flow for two connection protocols, which are recorded in preferences as
 * "EBOOKSERVER" or "CORESERVICE". handleEbookConnect and handleCoreConnect each record their
 * protocol, show the shared login progress dialog and start their own login request.
 * handleLoginConfirm later reads that protocol, the verify mode, the HiTeach mode and the login
 * flag, and picks one next step: ask for a password, resend a stored one, bind the member, or
 * reconfigure the network. checkPassword sends a password to the member bind or to roster
 * authentication, depending on the protocol. setLoginDispatcher must be called before
 * handleEbookConnect.
 */
package com.velnedor.hiLearningMobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnedor.commonutils.utils.UIHelper;
import com.velnedor.coreservicelib.coreservice.CoreServiceAPI;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.CorePreferencesUtil;
import com.velnedor.hiLearningMobile.coreUtil.CoreServiceHandler;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.login.LoginDispatcher;
import com.velnedor.hiLearningMobile.service.HeartBeatService;
import com.velnedor.hiteachclient.core.CheckServerStatusThread;

import java.util.UUID;

public class CheckConfirmUtil {
    private Context mContext = null;
    /**
     * Shared by the password dialog and the group-close dialog. While it is non-null, both display
     * methods do nothing, so only one of these dialogs is shown at a time; each dialog's dismiss
     * listener sets it back to null.
     */
    private AlertDialog alertDialog = null;
    private NetworkUtil networkUtil = NetworkUtil.getInstance();
    private PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();
    private CoreDispatcher coreDispatcher = CoreDispatcher.getInstance();
    /**
     * Null until setLoginDispatcher is called, and handleEbookConnect dereferences it.
     */
    private LoginDispatcher loginDispatcher;
    private int ipHiTeachMode;
    private String coreHiTeachMode;
    private String httpParameters;
    private CoreServiceHandler coreServiceHandler;
    private CoreServiceAPI coreServiceAPI;
    private MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    private int deviceOID = -1;
    /**
     * -1 means no QR-scanned device OID is held, and handleEbookConnect then falls back to the
     * stored device OID.
     */
    private int qrScannedDeviceOID = -1;
    private boolean isQRScannedPinCodeCorrect = false;
    private CorePreferencesUtil corePreferencesUtil;

    public CheckConfirmUtil(Context context) {
        mContext = context;
        corePreferencesUtil = CorePreferencesUtil.getInstance();
    }

    public void handleEbookConnect(String serverIP) {
        preferencesUtil.setConnectProtocol("EBOOKSERVER");
        // Marks the login flow as not done; handleLoginConfirm's no-QR branch and the CORESERVICE
        // path of checkPassword set it back to true.
        preferencesUtil.setLoginFlowDone(false);
        CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);

        // Prefers the QR-scanned OID over the stored one. For example, with QR -1 and stored 17
        // the result is 17; with both -1 it is -1, which the next check turns into 0.
        deviceOID = (qrScannedDeviceOID == -1) ? preferencesUtil.getDeviceOID() : qrScannedDeviceOID;

        if (deviceOID == -1) {
            deviceOID = 0;
        }
        networkUtil.updateConfiguration(serverIP, deviceOID, preferencesUtil.getRosterID(), isQRScannedPinCodeCorrect);
        // The dispatcher's thread is initialised before login is called on it.
        loginDispatcher.initializeThread();
        loginDispatcher.login(serverIP);
    }

    public void handleCoreConnect(String serverIP) {
        String method;
        preferencesUtil.setConnectProtocol("CORESERVICE");

        coreServiceHandler = new CoreServiceHandler(mContext,coreDispatcher);

        // In core mode the string passed as serverIP is stored as the group number, not used as an
        // address.
        corePreferencesUtil.setGroupNum(serverIP);
        corePreferencesUtil.setMethod("Regist");

        // A device id is generated only when none is stored, so the same UUID is reused on later
        // connects.
        if(corePreferencesUtil.getDeviceId().equals("")) {
            corePreferencesUtil.setDeviceId(UUID.randomUUID().toString());
        }

        // Reads back the "Regist" method set just above; setCoreServiceParam builds the request
        // parameter string for that method.
        method = corePreferencesUtil.getMethod();
        httpParameters = corePreferencesUtil.setCoreServiceParam(method);
        coreServiceAPI = new CoreServiceAPI(coreServiceHandler, httpParameters,
                                            corePreferencesUtil.getMethod(),
                                            corePreferencesUtil.getUrl(),
                                            corePreferencesUtil.getHeaderToken());
        CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);
        coreServiceAPI.start();
    }

    public void handleLoginConfirm() {
        String connectProtocol = preferencesUtil.getConnectProtocol();
        boolean isCoreConnect = "CORESERVICE".equals(connectProtocol),
                isEbookServiceConnect = "EBOOKSERVER".equals(connectProtocol);

        coreHiTeachMode = mqttPreferenceUtil.getVerifyMode();
        ipHiTeachMode = preferencesUtil.getHiTeachMode();

        // CoreConnSuccess is the same test as isCoreConnect. EBookConnSuccess holds when offline,
        // or when the HiTeach mode is anything but the unreachable mode.
        boolean CoreConnSuccess = preferencesUtil.getConnectProtocol().equals("CORESERVICE"),
                EBookConnSuccess = networkUtil.isOffline() || ipHiTeachMode != CheckServerStatusThread.UNREACHABLE_MODE,
                IsLoginStatus = preferencesUtil.getIsLogin(),
                MemberCheckStatus = "Class".equals(coreHiTeachMode),
                MemberbindStatus = "Fixed".equals(coreHiTeachMode),
                RosterCheckStatus = ipHiTeachMode == 62003,
                HitEachForNQServer = (ipHiTeachMode == 62001) || (ipHiTeachMode == 62002),
                RosterPasswordFromQRCode = NetworkUtil.getInstance().isQRScanned()
                        && !preferencesUtil.getRosterPassword().equals("");

        // Each guard below returns silently, with no dialog and no message, when the state does
        // not fit a login path.
        if (!(isCoreConnect || isEbookServiceConnect)) {
            return;
        }

        if (!CoreConnSuccess && !EBookConnSuccess) {
            return;
        }

        if (isEbookServiceConnect && !EBookConnSuccess) {
            return;
        }

        // The core path needs verify mode "Class" (member check) or "Fixed" (member bind).
        if (isCoreConnect && !(MemberCheckStatus || MemberbindStatus)) {
            return;
        }

        // The ebook path needs HiTeach mode 62001 or 62002 (no-QR server) or 62003 (roster check).
        if (isEbookServiceConnect && !(HitEachForNQServer || RosterCheckStatus)) {
            return;
        }

        // Once the guards pass, one of these flags is always true, and the ifs below run the first
        // true one. A core connect always lands on isMemberCheck, recallLogin or isMemberBind; an
        // ebook connect lands on a roster flag or isNoQRServer. For example, EBOOKSERVER with mode
        // 62003, not logged in, and a non-empty roster password from a QR scan gives
        // checkRosterPassword.
        boolean isMemberCheck =
                    CoreConnSuccess && MemberCheckStatus && !IsLoginStatus,
                recallLogin      =
                    CoreConnSuccess && MemberCheckStatus && IsLoginStatus,
                isMemberBind     =
                    CoreConnSuccess && MemberbindStatus,
                isRosterCheck    =
                    EBookConnSuccess && RosterCheckStatus && !IsLoginStatus & !RosterPasswordFromQRCode,
                checkRosterPassword =
                    EBookConnSuccess && RosterCheckStatus && !IsLoginStatus & RosterPasswordFromQRCode,
                isAudienceCheck  =
                    EBookConnSuccess && RosterCheckStatus && IsLoginStatus,
                isNoQRServer     =
                    EBookConnSuccess && HitEachForNQServer;

        if (isMemberCheck) {
            displayPasswordDialog(mqttPreferenceUtil.getMemberName());
            return;
        }

        // Already logged in, so the stored MQTT password is resent without asking the user.
        if (recallLogin) {
            checkPassword(mqttPreferenceUtil.getPassword());
            return;
        }

        if (isMemberBind) {
            CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);
            coreDispatcher.mqttMemberbind();
            return;
        }

        if (isRosterCheck) {
            displayPasswordDialog(preferencesUtil.getRosterName());
            return;
        }

        if (checkRosterPassword) {
            checkPassword(preferencesUtil.getRosterPassword());
            return;
        }

        if (isAudienceCheck) {
            checkPassword(HiLearningCoreUtil.getInstance()
                                            .getUserInfoSynchronizer()
                                            .getUserPasswd());
            return;
        }

        // A no-QR server needs no password. The flow is marked done, the network is reconfigured
        // with the stored device OID and roster ID (the three-argument overload, without the QR
        // pin flag), and HiLearningThread restarts its networking.
        if (isNoQRServer) {
            preferencesUtil.setLoginFlowDone(true);
            CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);
            networkUtil.updateConfiguration(networkUtil.getServerIP(),
                                            preferencesUtil.getDeviceOID(),
                                            preferencesUtil.getRosterID());
            HiLearningThread.settingNewNetwork();
        }
    }

    /**
     * Builds a custom title and body from layouts and puts the member or roster name into the
     * password_message format string.
     */
    private void displayPasswordDialog(String name) {
        LayoutInflater adbInflater = LayoutInflater.from(mContext);
        View adbTitle = adbInflater.inflate(R.layout.alert_title_dialog,
                                            null),
             adbView = adbInflater.inflate(R.layout.alert_dialog,
                                           null);
        final EditText editText = (EditText) adbView.findViewById(R.id.inputEdit);
        TextView titleText = (TextView) adbTitle.findViewById(R.id.title),
                 infoText = (TextView) adbView.findViewById(R.id.textInfo);

        titleText.setText(mContext.getString(R.string.password_title));
        infoText.setText(String.format(
                mContext.getString(R.string.password_message), name));

         // If a dialog is already open, the views inflated above are discarded and nothing is
         // shown.
         if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setCustomTitle(adbTitle)
                .setView(adbView)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIHelper.hideInputMethodKeyboard(mContext, editText);
                        String password = editText.getText().toString();

                        // An empty entry is not sent, and the dialog still closes through the
                        // button's default dismiss.
                        if (!"".equals(password)) {
                            checkPassword(password);
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIHelper.hideInputMethodKeyboard(mContext, editText);
                        dialog.cancel();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the shared field here lets the next display call build a new
                        // dialog.
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }).create();
            alertDialog.show();
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open so the user can type into the focused input at once.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Returns true whatever happens, so the return value carries no result of the check. Under
     * neither protocol it only shows the progress dialog.
     */
    public boolean checkPassword(String password) {
        CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);
        if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
            mqttPreferenceUtil.setPassword(password);
            preferencesUtil.setLoginFlowDone(true);
            CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);
            coreDispatcher.mqttMemberbind();
        } else if (preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")){
            // An empty password is sent as a single space, so "" becomes " ".
            String dPassword = password.equals("")? " " : password;
            WidgetUtil.getInstance().getRosterAuthenticationWidget().requestAuthentication(
                    PreferencesUtil.getInstance().getDeviceOID(),
                    PreferencesUtil.getInstance().getRosterID(),
                    dPassword);
        }
        return true;
    }

    /**
     * Accepts either the stored pin code or the default one. On a match it saves the stored pin
     * code as the user pin, even when the default pin matched, and leaves the progress dialog
     * open. On a mismatch it clears the login flag and closes the dialog.
     */
    public boolean checkPincode(String pincode) {
        CommonDialogUtil.getInstance().displayLoginProgressDialog(mContext);

        if (pincode.equals(preferencesUtil.getPinCode()) ||
            pincode.equals(preferencesUtil.getDefaultPinCode())) {
            preferencesUtil.setUserPincode(preferencesUtil.getPinCode());
            return true;
        } else {
            PreferencesUtil.getInstance().setIsLogin(false);
            CommonDialogUtil.getInstance().closeLoginProgressDialog();
        }
        return false;
    }

    public void setLoginDispatcher(LoginDispatcher loginDispatcher) {
        this.loginDispatcher = loginDispatcher;
    }

    public void displayGroupCloseDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(mContext);
        View adbTitle = adbInflater.inflate(R.layout.alert_title_dialog, null),
             adbView = adbInflater.inflate(R.layout.alert_dialog, null);
        TextView titleText = (TextView) adbTitle.findViewById(R.id.title),
                 infoText = (TextView) adbView.findViewById(R.id.textInfo);
        EditText editText = (EditText) adbView.findViewById(R.id.inputEdit);
        editText.setVisibility(View.GONE);

        titleText.setText(mContext.getString(R.string.group_close_title));
        infoText.setText(mContext.getString(R.string.group_close));

        // Dialog binding
        if (alertDialog == null) {
            // Not cancelable and with no negative button, so confirming is the only way to close
            // it. Confirming stops the heartbeat service before logging out.
            alertDialog = new AlertDialog.Builder(mContext)
            .setCancelable(false)
            .setCustomTitle(adbTitle)
            .setView(adbView)
            .setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.stopService(new Intent(mContext, HeartBeatService.class));

                            NetworkUtil.getInstance().logout(mContext,false);

                        }
                    })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }).create();
            alertDialog.show();
        }
    }
}
