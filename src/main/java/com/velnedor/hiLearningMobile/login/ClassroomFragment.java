/*
 * Lets the user join a classroom from the login screen by typing an address or code, scanning a QR
 * code, or picking a host found by UDP broadcast discovery. onCreateView binds the views, and
 * onActivityCreated fetches the shared singleton utilities and, when a login is already stored,
 * reconnects through the saved protocol. A UDP listener runs between onResume and onPause and is
 * also stopped before a six-character connect. updateServiceList refreshes the broadcast indicator
 * from the collector, and a host chosen in the broadcast overlay comes back through
 * onClassroomItemClicked, which fills the input and presses connect.
 */
package com.velnedor.hiLearningMobile.login;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.velnedor.commonclient.adapter.ServiceListAdapter;
import com.velnedor.commonutils.utils.UIHelper;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CorePreferencesUtil;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.network.UDPAccess;
import com.velnedor.network.metadata.HostServiceInfo;
import com.velnedor.network.metadata.HostServiceInfoCollector;

import java.util.List;

public class ClassroomFragment extends Fragment implements View.OnClickListener, TextWatcher, BroadcastClassroomLayout.OnClassroomItemClickedListener {

    private Button connectBtn;
    private EditText inputEdit;
    private TextView udpText, versionName, udpListCount;
    private ImageView udpIcon;
    private RelativeLayout udpNumLayout, qrcodeContent, udpContent, rootLayout;
    private TextView errorText;
    private UDPAccess udpListener;
    private String inputClassName = "";
    private FragmentManager fragmentManager;
    private LoginDispatcher loginDispatcher;
    private PreferencesUtil preferencesUtil;
    private NetworkUtil networkUtil;
    /**
     * Snapshot taken in updateServiceList; the udpContent click listener is only attached once
     * this holds at least one host, so the overlay is built from a filled list.
     */
    private List<HostServiceInfo> serviceInfoList;
    private int deviceOID = -1;
    private int qrScannedDeviceOID = -1;
    private HostServiceInfoCollector serviceInfoCollector;
    private int udpListenPort, udpListenDelay, udpReceiveTimeout;
    public CorePreferencesUtil corePreferencesUtil;
    private ServiceListAdapter serviceListAdapter;
    /**
     * Request code sent with the camera permission request in onClick.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 10;
    private String httpParameters;
    private CheckConfirmUtil checkConfirmUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.classroom_fragment, container, false);
        qrcodeContent = (RelativeLayout) view.findViewById(R.id.qrcodeContent);
        udpContent = (RelativeLayout) view.findViewById(R.id.udpContent);
        inputEdit = (EditText) view.findViewById(R.id.inputEdit);
        connectBtn = (Button) view.findViewById(R.id.connectBtn);
        errorText = (TextView) view.findViewById(R.id.errorText);
        udpListCount = (TextView) view.findViewById(R.id.udpNumText);
        udpIcon = (ImageView) view.findViewById(R.id.udpIcon);
        udpText = (TextView) view.findViewById(R.id.udpClass);
        udpNumLayout = (RelativeLayout) view.findViewById(R.id.udpNum);
        rootLayout = (RelativeLayout) view.findViewById(R.id.root_view);
        versionName = (TextView) view.findViewById(R.id.versionName);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These singletons must be in place here, since initializeUI, the reconnect below and
        // onResume all use them.
        preferencesUtil = PreferencesUtil.getInstance();
        networkUtil = NetworkUtil.getInstance();
        corePreferencesUtil = CorePreferencesUtil.getInstance();
        fragmentManager = getFragmentManager();
        serviceInfoCollector = networkUtil.getServiceInfoCollector();
        checkConfirmUtil = new CheckConfirmUtil(getContext());
        initializeUI();
        // With a stored login the saved protocol picks the reconnect path: "EBOOKSERVER"
        // reconnects to the saved server IP and "CORESERVICE" to the saved group number. Any other
        // protocol value does nothing, and without network only the connect_error text is shown.
        // The eBook path passes loginDispatcher, so setLoginDispatcher has to be called before
        // this runs.
        if (preferencesUtil.getIsLogin()) {
            if (!networkUtil.isNetworkEnable()) {
                setErrorText(getResources().getString(R.string.connect_error));
            } else if (preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")) {
                checkConfirmUtil.setLoginDispatcher(loginDispatcher);
                checkConfirmUtil.handleEbookConnect(preferencesUtil.getServerIP());
            } else if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
                checkConfirmUtil.handleCoreConnect(corePreferencesUtil.getGroupNum());
            }
        }
    }

    /**
     * Shows the installed version name, starts the connect button disabled and gray until the
     * first text edit, wires the listeners and hides the host-count badge until updateServiceList
     * finds hosts.
     */
    private void initializeUI() {
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionNameText = packageInfo.versionName;
        versionName.setText(versionNameText);
        connectBtn.setTextColor(getResources().getColor(R.color.connect_textcolor_gray));
        connectBtn.setEnabled(false);
        inputEdit.addTextChangedListener(this);
        qrcodeContent.setOnClickListener(this);
        connectBtn.setOnClickListener(this);
        udpNumLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery starts only when the network is up. The UDPAccess is built once and reused on
        // later resumes, so port, delay and timeout values read on a later resume are not applied
        // to it. Received packets are handed to the HiLearningHandler singleton.
        if (networkUtil.isNetworkEnable()) {
            udpListenPort = preferencesUtil.getUDPPort();
            udpListenDelay = preferencesUtil.getUDPListenDelay();
            udpReceiveTimeout = preferencesUtil.getUDPReceiveTimeout();
            if (udpListener == null) {
                udpListener = new UDPAccess(udpListenPort, udpListenDelay, udpReceiveTimeout, NetworkUtil.getInstance().getWifiManager(), HiLearningHandler.getInstance(), preferencesUtil.getDebugMode());
            }
            networkUtil.setUDPListener(udpListener);
            networkUtil.startUDPListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the start in onResume so discovery does not run while the fragment is not in
        // the foreground.
        networkUtil.stopUDPListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads the collector on each call. With 3 hosts the badge shows "3", the label turns
     * white, the icon lights up and udpContent becomes clickable. With 0 hosts the badge is hidden
     * and the label and icon go gray.
     */
    public void updateServiceList() {

        serviceInfoList = serviceInfoCollector.getServiceInfoList();

        if (serviceInfoList.size() > 0) {
            udpNumLayout.setVisibility(View.VISIBLE);
            udpListCount.setText(String.valueOf(serviceInfoList.size()));
            udpText.setTextColor(getResources().getColor(R.color.colorWhite));
            udpIcon.setImageResource(R.drawable.hlm_index_broadcastinglogin);
            udpContent.setOnClickListener(this);
        } else if (serviceInfoList.size() < 1) {
            udpNumLayout.setVisibility(View.GONE);
            udpText.setTextColor(getResources().getColor(R.color.udp_textcolor_gray));
            udpIcon.setImageResource(R.drawable.hlm_index_broadcastinglogin_unlight);
        }
    }

    /**
     * Callback from the broadcast overlay that reuses the connect-button path. A dotted IPv4
     * address has at least seven characters, so it always takes the eBook branch rather than the
     * six-character code branch.
     */
    public void onClassroomItemClicked(String hostIP) {
        inputEdit.setText(hostIP);
        connectBtn.performClick();
    }

    public void onClick(View v) {
        int id = v.getId();
        // Any click clears an earlier error message.
        setErrorText("");
        if (id == R.id.qrcodeContent) {
            // From API 23 the camera permission is checked at run time. If it is missing, the
            // permission is requested and this click does not start the scan.
            if (Build.VERSION.SDK_INT >= 23) {
                // Marshmallow+
                if (ActivityCompat.checkSelfPermission(ApplicationContextUtil.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // The zxing integrator launches the scanner activity. The scan result is
                    // delivered to the hosting activity's onActivityResult.
                    IntentIntegrator integrator = new IntentIntegrator(getActivity());
                    integrator.initiateScan();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            } else {
                // Pre-Marshmallow
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.initiateScan();
            }

        } else if (id == R.id.udpContent) {
            // Each tap adds a new overlay on top of the root layout, listing the hosts from the
            // last updateServiceList.
            BroadcastClassroomLayout broadcastClassroomLayout = new BroadcastClassroomLayout(getContext(), serviceInfoList);
            broadcastClassroomLayout.setClassroomItemClickedListener(this);
            rootLayout.addView(broadcastClassroomLayout);

        } else if (id == R.id.connectBtn) {
            // Marks this connection as typed rather than scanned.
            networkUtil.setQRScanned(false);
            int len = inputEdit.getText().toString().length();
            if (!networkUtil.isNetworkEnable()) {
                setErrorText(getResources().getString(R.string.connect_error));
            } else if (len == 6) {
                networkUtil.stopUDPListener();
                checkConfirmUtil.handleCoreConnect(inputEdit.getText().toString());
            } else {
                UIHelper.hideInputMethodKeyboard(getActivity(), inputEdit);
                checkConfirmUtil.setLoginDispatcher(loginDispatcher);
                checkConfirmUtil.handleEbookConnect(inputEdit.getText().toString());
            }
        }
    }

    /**
     * Stored for both the automatic reconnect in onActivityCreated and the eBook connect in
     * onClick.
     */
    public void setLoginDispatcher(LoginDispatcher loginDispatcher) {
        this.loginDispatcher = loginDispatcher;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        setErrorText("");
        connectBtn.setEnabled(true);
        connectBtn.setTextColor(getResources().getColor(R.color.connect_textcolor));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The single place that sets the error label; an empty string clears it.
     */
    public void setErrorText(String errorMsgText){
        errorText.setText(errorMsgText);
    }
}
