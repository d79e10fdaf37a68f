/*
 * Runs the login screen: it hosts a classroom fragment and an authentication fragment, and it
 * reacts to string action codes sent back by the API and MQTT dispatchers. Those codes decide
 * whether it switches fragments, asks for a pincode, or opens IRSActivity. A scanned QR code fills
 * in server, roster, pincode and password preferences and then starts an ebook or core connection.
 * onResume must run first, because it registers with CoreDispatcher and creates the
 * LoginDispatcher, CheckConfirmUtil and timeoutHandler that the callbacks and QR handlers use.
 * State is shared through the PreferencesUtil, MqttPreferenceUtil and NetworkUtil singletons and
 * the cached fragment fields.
 */
package com.velnedor.hiLearningMobile.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velnedor.commonutils.utils.Base64Utils;
import com.velnedor.commonutils.utils.UIHelper;
import com.velnedor.coreservicelib.coreservice.MemberListParam;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.CoreMessageFormatUtil;
import com.velnedor.hiLearningMobile.coreUtil.CorePreferencesUtil;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.service.HeartBeatService;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.util.QRcodeFormatUtil;
import com.velnedor.hiLearningMobile.util.WidgetUtil;
import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfo;
import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfoUtils;
import com.velnedor.hiteachclient.core.GetPinCodeThread;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

/**
 * Implements both dispatch interfaces so that CoreDispatcher (registered in onResume) and
 * LoginDispatcher (built with this activity as its target) can report results back as action
 * strings.
 */
public class LoginActivity extends FragmentActivity implements APIEventSubject<String>, MqttEventSubject<String> {
    private PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();
    public MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    private NetworkUtil networkUtil = NetworkUtil.getInstance();
    /**
     * Created in onResume, so it is bound to the main thread; the MQTT subscribe flow uses it to
     * delay the announce request and the closing of the progress dialog.
     */
    private Handler timeoutHandler;
    /**
     * Holds the single pincode dialog while it is open and is reset to null on dismiss, so
     * displayPinCodeDialog builds nothing while a dialog is already showing.
     */
    private AlertDialog alertDialog;
    private QRCodeServiceInfo qrCodeServiceInfo;
    private Context mContext;

    private CoreDispatcher coreDispatcher;
    /**
     * Filled by getSize once layout is done; the values are also stored in preferences for other
     * screens.
     */
    private int mainWid, mainHei;

    private FrameLayout frameLayout;
    private ClassroomFragment classroomFragment;
    private AuthenticationFragment authenticationFragment;

    private LoginDispatcher   loginDispatcher;
    private CheckConfirmUtil  checkConfirmUtil;

    /**
     * onRequestPermissionsResult only acts on permission results that carry this code.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 10;

    /**
     * Only inflates the layout here; fragments, dispatchers and the handler are rebuilt in
     * onResume each time the activity returns to the foreground.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        frameLayout = (FrameLayout) findViewById(R.id.fragmentLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mContext = this;

        // Reuses a fragment already registered under the tag, so returning to the activity does
        // not create a second classroom fragment.
        classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
        if (classroomFragment == null) {
            classroomFragment = new ClassroomFragment();
        }

        coreDispatcher = CoreDispatcher.getInstance();
        // Registering is what routes MQTT and API results to onMqttDispatchSuccessful,
        // onDispatchSuccessful and the error callbacks.
        coreDispatcher.registSubject(this);
        // A fresh LoginDispatcher is made on every resume and given to the classroom fragment; the
        // QR handlers later pass the same instance to checkConfirmUtil.
        loginDispatcher = new LoginDispatcher(this, this);
        classroomFragment.setLoginDispatcher(loginDispatcher);

        checkConfirmUtil = new CheckConfirmUtil(this);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // An empty back stack means a first start, so the classroom fragment is added as a
        // back-stack entry. After that, a back-stack count of 1 means only the classroom is
        // showing, which onBackPressed relies on. Otherwise the fragment is only put back into the
        // container.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fragmentTransaction.add(R.id.fragmentLayout, classroomFragment, "CLASSROOM_FRAGMENT");
            fragmentTransaction.addToBackStack("CLASSROOM_FRAGMENT");
        } else {
            fragmentTransaction.replace(R.id.fragmentLayout, classroomFragment, "CLASSROOM_FRAGMENT");
        }

        fragmentTransaction.commit();

        timeoutHandler = new Handler();

        // Posting defers getSize until frameLayout has been laid out, so the visible display frame
        // and the content view top hold real values.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                getSize();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the classroom entry exists, so back leaves the screen. A higher
        // count means an authentication entry is on top: the roster ID is reset to 1, MQTT is
        // disconnected for CORESERVICE, and the stack returns to the classroom.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            preferencesUtil.setRosterID(1);
            if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
                coreDispatcher.mqttDisconnect();
            }
            try{
                // Passing the name with flags 0 pops every entry above "CLASSROOM_FRAGMENT" but
                // keeps that entry itself on the stack.
                getSupportFragmentManager().popBackStack("CLASSROOM_FRAGMENT", 0);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Only the first requested permission and its result are examined. An interrupted
            // request gives empty arrays.
            if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    // Opens the ZXing scanner; its result comes back through onActivityResult.
                    integrator.initiateScan();
                } else {
                    WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.camera_permission_denied), Gravity.CENTER);
                }
            }
        }
    }

    @Override
    @VisibleForTesting
    public void onDispatchSuccessful(String action) {
        // With no login, no QR scan and no stored user pincode, the user is asked for one.
        // Otherwise the stored pincode (for example one set from a QR code) is checked: a match
        // fetches the roster list, and a mismatch shows a connect error on the classroom fragment.
        if (action.equals(Integer.toString(GetPinCodeThread.PINCODE_RECEIVED))) {
            if (!preferencesUtil.getIsLogin() && !networkUtil.isQRScanned() && "".equals(preferencesUtil.getUserPincode())) {
                CommonDialogUtil.getInstance().closeLoginProgressDialog();
                displayPinCodeDialog(preferencesUtil.getRosterClassName());
            } else {
                if (checkConfirmUtil.checkPincode(preferencesUtil.getUserPincode())) {
                    WidgetUtil.getInstance().getRosterList();
                } else {
                    CommonDialogUtil.getInstance().closeLoginProgressDialog();
                    classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
                    classroomFragment.setErrorText(getString(R.string.connect_error));
                }
            }
        }else if (action.equals(Integer.toString(CommonInterface.MSG_SENDER_AUTHENTICATION_PAGE))) {
            // A user who is already logged in goes straight to login confirmation; anyone else is
            // shown the authentication fragment.
            if (preferencesUtil.getIsLogin()) {
                checkConfirmUtil.handleLoginConfirm();
            } else {
                CommonDialogUtil.getInstance().closeLoginProgressDialog();
                transToAuthenticationFragment();
            }
        } else if(action.equals("IRS_FRAGMENT")){
            CommonDialogUtil.getInstance().closeLoginProgressDialog();
            networkUtil.stopUDPListener();
            PreferencesUtil.getInstance().setIsLogin(true);
            startActivity(new Intent(LoginActivity.this, IRSActivity.class));
            finish();
        } else if(action.equals("RECEIVE_UDP_DATA")){
            // The classroom fragment may not be attached when UDP data arrives, so the refresh
            // only runs when it is found.
            classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
            if (classroomFragment!=null){
                classroomFragment.updateServiceList();
            }
        }
    }

    @Override
    public void onDispatchError(Exception error) {
        // The error text goes to whichever of the two fragments is visible, and is dropped if
        // neither is. replaceAll removes the "java.lang.Exception:" prefix that toString adds for
        // a plain Exception, so "java.lang.Exception: timeout" becomes " timeout".
        classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
        authenticationFragment = (AuthenticationFragment) getSupportFragmentManager().findFragmentByTag("AUTHENTICATION_FRAGMENT");

        if ( classroomFragment!=null && classroomFragment.isVisible()){
            classroomFragment.setErrorText(error.toString().replaceAll("java.lang.Exception:", ""));
        }else if(authenticationFragment !=null && authenticationFragment.isVisible()){
            authenticationFragment.setErrorText(error.toString().replaceAll("java.lang.Exception:", ""));
        }
    }

    //Mqtt
    @Override
    public void onMqttDispatchSuccessful(String action) {
        if (!preferencesUtil.getIsLogin() && !networkUtil.isQRScanned()) {

        }
        switch (action) {
            // Connecting leads to subscribing, and a successful subscription leads to the announce
            // request below.
            case "MQTT_CONNECT_SUCCESS":
                coreDispatcher.mqttSubscribe();
                break;
            case "MQTT_SUBSCRIBE_SUCCESS":
                // Runs 3000 ms after the announce request. If no Announce has been recorded and
                // the user is still not logged in, it treats the server as silent: it disconnects
                // and shows a connect error.
                final Runnable runnableForCloseDialog = new Runnable() {
                    public void run() {
                        CommonDialogUtil.getInstance().closeLoginProgressDialog();
                        if (!mqttPreferenceUtil.getAction().equals("Announce") &&
                                !preferencesUtil.getIsLogin()) {
                            coreDispatcher.mqttDisconnect();
                            classroomFragment.setErrorText(getString(R.string.connect_error));
                        }
                    }
                };

                // Skips the request when an Announce has already arrived or the user is logged in,
                // so a late timer does not undo a finished login.
                final Runnable announceRunnable = new Runnable() {
                    public void run() {
                        if (!mqttPreferenceUtil.getAction().equals("Announce") &&
                                !preferencesUtil.getIsLogin()) {
                            coreDispatcher.getAnnounce();
                            timeoutHandler.postDelayed(runnableForCloseDialog, 3000);
                        }
                    }
                };

                // The first-connect flag is stored as the string "true". On a first connect the
                // announce is asked for at once; otherwise it waits 3000 ms, so a silent server is
                // reported about 6 s after subscribing instead of 3 s.
                if ("true".equals(CorePreferencesUtil.getInstance().getIsFirstConnect())) {
                    timeoutHandler.post(announceRunnable);
                } else {
                    timeoutHandler.postDelayed(announceRunnable, 3000);
                }
                break;
            case "MemberBinding":
                Runnable runnableForMemberBinding = new Runnable() {
                    @Override
                    public void run() {
                        CommonDialogUtil.getInstance().closeLoginProgressDialog();
                    }
                };
                // The progress dialog is closed after 8000 ms whatever happens; the binding result
                // itself arrives as BindingSuccess or BindingFail.
                timeoutHandler.postDelayed(runnableForMemberBinding, 8000);
                break;
            case "Announce":
                // In Class verify mode, the user is known if any member's tag equals the stored
                // member tag. The loop does not break, it only sets the flag. A known user with a
                // non-empty password and tag gets the authentication fragment and an automatic
                // password check; anyone else is logged out and left to sign in by hand.
                if ("Class".equals(mqttPreferenceUtil.getVerifyMode())) {
                    boolean isRecordInMemberList = false;
                    List<MemberListParam> memberListParam = CoreMessageFormatUtil.getMemberList();
                    for (int i = 0; i < memberListParam.size(); i++) {
                        if (memberListParam.get(i).getTag().getMemberTag().equals(mqttPreferenceUtil.getMemberTag())) {
                            isRecordInMemberList = true;
                        }
                    }
                    if (isRecordInMemberList == true&&
                            !"".equals(mqttPreferenceUtil.getPassword())&&
                            !"".equals(mqttPreferenceUtil.getMemberTag())) {
                        transToAuthenticationFragment();
                        checkConfirmUtil.checkPassword(mqttPreferenceUtil.getPassword());
                    }else{
                        CommonDialogUtil.getInstance().closeLoginProgressDialog();
                        PreferencesUtil.getInstance().setIsLogin(false);
                        transToAuthenticationFragment();
                    }
                } else {
                    // Otherwise pincode mode applies. A valid stored pincode and a device OID from
                    // 0 up to the member list size (inclusive) confirm the login. For example,
                    // with 30 members, OID 30 passes and -1 fails. An invalid pincode reopens the
                    // pincode dialog with the group name. A valid pincode with an out-of-range OID
                    // falls back to manual authentication.
                    if (checkConfirmUtil.checkPincode(preferencesUtil.getUserPincode())
                            && (preferencesUtil.getDeviceOID() > -1)
                            && preferencesUtil.getDeviceOID() <= mqttPreferenceUtil.getMemberListSize()) {
                        preferencesUtil.saveUserInfo(preferencesUtil.getDeviceOID());
                        checkConfirmUtil.handleLoginConfirm();
                        transToAuthenticationFragment();
                    } else if (!checkConfirmUtil.checkPincode(preferencesUtil.getUserPincode())) {
                        CommonDialogUtil.getInstance().closeLoginProgressDialog();
                        displayPinCodeDialog(mqttPreferenceUtil.getGroupName());
                    }else{
                        CommonDialogUtil.getInstance().closeLoginProgressDialog();
                        PreferencesUtil.getInstance().setIsLogin(false);
                        transToAuthenticationFragment();
                    }
                }
                break;
            case "AUTHENTICATION_FRAGMENT":
                // Also reached directly from the pincode dialog's confirm button when the protocol
                // is CORESERVICE.
                CommonDialogUtil.getInstance().closeLoginProgressDialog();
                transToAuthenticationFragment();
                break;
            case "BindingSuccess":
                // Unlike the IRS_FRAGMENT path, this one also starts HeartBeatService before
                // opening IRSActivity and finishing.
                networkUtil.stopUDPListener();
                PreferencesUtil.getInstance().setIsLogin(true);
                startService(new Intent(LoginActivity.this, HeartBeatService.class));
                startActivity(new Intent(LoginActivity.this, IRSActivity.class));
                finish();
                break;
            case "BindingFail":
                // Uses the authenticationFragment field as last assigned, without looking it up
                // again, and shows the error only if that fragment is visible. The stored password
                // is cleared so it is not tried again.
                CommonDialogUtil.getInstance().closeLoginProgressDialog();
                PreferencesUtil.getInstance().setIsLogin(false);
                if (authenticationFragment!=null && authenticationFragment.isVisible()) {
                    authenticationFragment.setErrorText(getResources().getString(R.string.info_error));
                }
                PreferencesUtil.getInstance().clearUserPassword();
                break;
        }
    }

    /**
     * Swaps in the authentication fragment with card-flip animations; the last two animations play
     * when back pops the entry. The existing tagged instance is reused if there is one. Each call
     * pushes another back-stack entry, and onBackPressed removes them all by popping to the
     * classroom entry.
     */
    private void transToAuthenticationFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out);
        authenticationFragment = (AuthenticationFragment) getSupportFragmentManager().findFragmentByTag("AUTHENTICATION_FRAGMENT");
        if (authenticationFragment == null) {
            authenticationFragment = new AuthenticationFragment();
        }

        fragmentTransaction.replace(R.id.fragmentLayout, authenticationFragment, "AUTHENTICATION_FRAGMENT");
        fragmentTransaction.addToBackStack("AUTHENTICATION_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onMqttDispatchError(Exception error) {
        // MQTT errors are always reported on the classroom fragment, whichever fragment is
        // showing.
        classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
        classroomFragment.setErrorText(getString(R.string.connect_error));
    }

    /**
     * Usable height is the screen height minus the status bar, the title bar and 110 dp of fixed
     * bars (58 plus 52, scaled by density). The status bar height comes from the visible frame
     * top, with a reflection fallback when that is 0. Example: 1920 px tall, status bar 75,
     * content top 75 gives a title bar of 0; at density 3 that is 1920 - 75 - 330 = 1515.
     */
    private void getSize() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        if (statusBarHeight == 0) {
            statusBarHeight = getStatusBarHeight(this);
        }

        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = 0;// 通知欄下的標題
        if (contentViewTop > 0) {
            titleBarHeight = contentViewTop - statusBarHeight;

        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int width = dm.widthPixels;
        // The cast truncates the density, so 2.625 becomes 2 and 1.5 becomes 1, and the fixed bars
        // are subtracted with that whole number.
        int density = (int) dm.density;

        mainWid = width;
        mainHei = screenHeight - (titleBarHeight + statusBarHeight);

        mainHei = mainHei - (58 * density) - (52 * density);
        PreferencesUtil.getInstance().setMainWidth(mainWid);
        PreferencesUtil.getInstance().setMainHeight(mainHei);
        PreferencesUtil.getInstance().setDensity(density);

    }

    /**
     * Reads the status_bar_height field of the platform's internal dimen class by reflection to
     * get a resource ID, then converts it to pixels. Any failure along the way is printed and 0 is
     * returned.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * The message shows rosterClassName in the pincode prompt. Views are inflated on every call,
     * but a dialog is built and shown only when none is open. Confirm with a valid pincode
     * continues through the CORESERVICE or EBOOKSERVER path. Confirm with an invalid pincode
     * disconnects MQTT (for CORESERVICE) and shows an info error. Cancel disconnects as well.
     */
    public void displayPinCodeDialog(String rosterClassName) {
        LayoutInflater inflater = LayoutInflater.from(this);

        View titleView = inflater.inflate(R.layout.alert_title_dialog, null);
        ((TextView) titleView.findViewById(R.id.title)).setText(mContext.getString(R.string.pincode_title));

        View layout = inflater.inflate(R.layout.alert_dialog, null);
        final EditText editText = (EditText) layout.findViewById(R.id.inputEdit);
        // Phone input type brings up a numeric-style keypad for the pincode.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        ((TextView) layout.findViewById(R.id.textInfo)).setText(
                String.format(getString(R.string.pincode_message), rosterClassName));

        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setCustomTitle(titleView)
                    .setView(layout)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UIHelper.hideInputMethodKeyboard(mContext, editText);
                            if (checkConfirmUtil.checkPincode(editText.getText().toString())) {
                                if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
                                    onMqttDispatchSuccessful("AUTHENTICATION_FRAGMENT");
                                } else if (preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")) {
                                    WidgetUtil.getInstance().getRosterList();
                                }

                            } else {
                                if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
                                    coreDispatcher.mqttDisconnect();
                                }
                                classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
                                classroomFragment.setErrorText(getString(R.string.info_error));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UIHelper.hideInputMethodKeyboard(mContext, editText);
                            if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
                                coreDispatcher.mqttDisconnect();
                            }
                            dialog.cancel();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the field lets the next displayPinCodeDialog call build a
                            // new dialog.
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    }).create();
            alertDialog.show();
            // Focuses the field and forces the soft keyboard open so the pincode can be typed
            // straight away.
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


    //QRcodeVersion1:印出的QRcode內容:ServerIP,RosterID,PinCode,password。
    //QRcodeVersion2:由驗證伺服器產生的QRcode內容，參數s帶有編碼後的資料
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored. A scan with no contents, or a scan made
        // while the network is off, shows a connect error on the classroom fragment.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        classroomFragment = (ClassroomFragment) getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");

        if (resultCode == RESULT_OK) {
            if (result != null && result.getContents() != null && networkUtil.isNetworkEnable()) {
                String qrContent = result.getContents();

                //掃描結果有可能帶有BOM字元\ufeff，而影響後續判斷，因此先進行過濾
                if (!qrContent.isEmpty() && qrContent.startsWith("\uFEFF")) {
                    qrContent = qrContent.substring(1);
                }

                if (qrContent.contains(",")) {
                    //含有逗號,表示QRcodeVersion1
                    handleQRcodeVersion1(qrContent);
                }else{
                    //否則表示QRcodeVersion2
                    handleQRcodeVersion2(qrContent);
                }

            } else {
                classroomFragment.setErrorText(getString(R.string.connect_error));
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sets the server IP, roster ID, pincode and roster password from the parsed fields. The
     * pincode is also stored as the user pincode, and the QR-scanned flag is set, so
     * onDispatchSuccessful checks that pincode instead of opening the dialog. It then starts the
     * ebook connection to the server IP read from preferences.
     */
    private void handleQRcodeVersion1(String qrContent) {
        qrCodeServiceInfo = QRCodeServiceInfoUtils.parseFields(qrContent);

        networkUtil.setServerIP(qrCodeServiceInfo.getHostIP());
        preferencesUtil.setRosterID(qrCodeServiceInfo.getRosterID());
        preferencesUtil.setPinCode(qrCodeServiceInfo.getPinCode());//QRcode有Pin則設定進去，有可能沒有有可能有，因暫放共用。
        preferencesUtil.setUserPincode(preferencesUtil.getPinCode());
        preferencesUtil.setRosterPassword(qrCodeServiceInfo.getPassword());
        networkUtil.setQRScanned(true);
        checkConfirmUtil.setLoginDispatcher(loginDispatcher);
        checkConfirmUtil.handleEbookConnect(preferencesUtil.getServerIP());
    }

    /**
     * Version 2 codes carry their data in the "s" query parameter of a URI; without that parameter
     * a failure hint is shown and nothing is stored.
     */
    private void handleQRcodeVersion2(String qrContent) {
        QRcodeFormatUtil qrcodeFormatUtil = null;

        Uri qrcodeUri = Uri.parse(qrContent);
        String qrcodeAuthority = qrcodeUri.getAuthority();
        String qrcodeSvalue= qrcodeUri.getQueryParameter("s");//將字串進行UTF8解碼與Base64解密

        if (qrcodeSvalue == null) {
            WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.qrcode_fail), Gravity.CENTER);
            return;
        }

        Gson gson = new Gson();

        try {
            //先使用URLDecoder.decode+Decode64解碼
            String jsonStr = "";
            // Tries URL-decoding and then Base64. If that yields an empty string, it
            // Base64-decodes the raw value instead. A JSON parse error also triggers one more
            // attempt on the raw Base64 value.
            String qrcodeJson = URLDecoder.decode(qrcodeSvalue, "UTF-8");
            jsonStr = Base64Utils.decode(qrcodeJson);
            if (jsonStr.equals("")) {
                //URLDecoder.decode+Decode64解碼失敗再使用純Decode64解碼
                jsonStr = Base64Utils.decode(qrcodeSvalue);
            }

            qrcodeFormatUtil = gson.fromJson(jsonStr, QRcodeFormatUtil.class);//將字串轉成物件，方便使用
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (JsonParseException e) {
            e.printStackTrace();
            try {
                //URLDecoder.decode+Decode64解碼失敗再使用純Decode64解碼
                qrcodeFormatUtil = gson.fromJson(Base64Utils.decode(qrcodeSvalue), QRcodeFormatUtil.class);
            } catch (JsonParseException e2) {
                e2.printStackTrace();
                WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.qrcode_fail), Gravity.CENTER);
            }
        }


        // Everything below runs only when one of the decode paths produced an object.
        if (qrcodeFormatUtil != null) {
            String qrcodeProductCode = qrcodeFormatUtil.getProductCode();
            String qrcodeServiceCode = qrcodeFormatUtil.getServiceCode();
            String qrcodeHostName = qrcodeFormatUtil.getHostName();
            String qrcodeGroupNum = qrcodeFormatUtil.getGroupNum();
            String qrcodeUserName = qrcodeFormatUtil.getUserName();
            String qrcodePassword = qrcodeFormatUtil.getPassword();
            String qrcodeStrudentID = qrcodeFormatUtil.getStrudentID();
            String qrcodePinCode = qrcodeFormatUtil.getPinCode();
            String qrcodeIp = qrcodeFormatUtil.getIp();

            // A missing student ID or the literal "null" becomes "0", and a value that is not a
            // number also ends up as 0.
            if (qrcodeStrudentID == null || qrcodeStrudentID.equals("null")) {
                qrcodeStrudentID = "0";
            }

            int stuID = 0;
            try {
                stuID = Integer.parseInt(qrcodeStrudentID);
            } catch (NumberFormatException e) {
                stuID = 0;
            }

            // A missing password is stored as an empty string.
            if (qrcodePassword == null) {
                qrcodePassword = "";
            }

            networkUtil.setServerIP(qrcodeIp);
            // The roster ID is the student ID plus one, so a QR student ID of "4" stores roster ID
            // 5.
            preferencesUtil.setRosterID(stuID + 1);//QRcode帶的id為從0開始認定，因此+1使名單從1開始計算
            preferencesUtil.setRosterName(qrcodeUserName);//QRcode有名字則設定進去
            preferencesUtil.setPinCode(qrcodePinCode);//QRcode有Pin則設定進去，有可能沒有有可能有，因暫放共用。
            preferencesUtil.setUserPincode(qrcodePinCode);//QRcode有Pin則設定進去，有可能沒有有可能有，因暫放共用。
            preferencesUtil.setRosterPassword(qrcodePassword);
            networkUtil.setQRScanned(true);

            // EBS1 starts the ebook connection and CSU starts the core connection with the group
            // number. For any other service code the preferences are still saved, but no
            // connection is started.
            if ("EBS1".equals(qrcodeServiceCode)) {
                checkConfirmUtil.setLoginDispatcher(loginDispatcher);
                checkConfirmUtil.handleEbookConnect(preferencesUtil.getServerIP());
            } else if ("CSU".equals(qrcodeServiceCode)) {
                checkConfirmUtil.handleCoreConnect(qrcodeGroupNum);
            }
        } else {
            WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.qrcode_fail), Gravity.CENTER);
        }
    }

}
