/*
 * Pin-code entry screen for the login flow. onCreateView inflates the layout and looks up its
 * views. onActivityCreated then fetches preferences and the LoginDispatcher passed in the
 * arguments, and wires the QR, back and next buttons to onClick. The QR button launches a zxing
 * scan, and a scanned result arrives through fillQRScanInput, which fills the pin-code field. The
 * back button returns to the classroom screen. handlePinCodeConfirm reads the typed pin and starts
 * a pin-code request thread.
 */
package com.velnedor.hiLearningMobile.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.interfacedef.QRCodeServiceInfoHandler;
import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfo;
import com.velnedor.hiteachclient.core.GetPinCodeThread;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;

public class PincodeFragment extends Fragment implements QRCodeServiceInfoHandler, View.OnClickListener{
    private Button pincodeBackBtn;
    private Button pincodeNextBtn;
    private EditText pincodeEdit;
    private ImageButton qrcodeBtn;
    private String inputPinCode = "";
    private LoginDispatcher loginDispatcher;
    private PreferencesUtil preferencesUtil;
    private TextView errorMessageText;
    private RosterSettingWidget rosterSettingWidget;

    private GetPinCodeThread getPinCodeThread;

    public PincodeFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only looks up views here. Listeners are attached in onActivityCreated, which runs after
        // this once preferences and the dispatcher are available.
        View view = inflater.inflate(R.layout.pincode_fragment, container, false);
        pincodeEdit = (EditText) view.findViewById(R.id.inputPincodeEdit);
        errorMessageText = (TextView) view.findViewById(R.id.error_msg_text);
        qrcodeBtn = (ImageButton) view.findViewById(R.id.qrcodeBtn);
        pincodeBackBtn = (Button) view.findViewById(R.id.pincodeBackBtn);
        pincodeNextBtn = (Button) view.findViewById(R.id.pincodeNextBtn);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferencesUtil = PreferencesUtil.getInstance();
        // Requires arguments holding a LoginDispatcher under the key apiDispatcher.
        loginDispatcher = (LoginDispatcher) getArguments().getSerializable("apiDispatcher");
        qrcodeBtn.setOnClickListener(this);
        pincodeBackBtn.setOnClickListener(this);
        pincodeNextBtn.setOnClickListener(this);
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
    public void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    public void fillQRScanInput(QRCodeServiceInfo qRCodeInfo) {
        // A scan with an empty pin code falls back to the pin code last stored in preferences,
        // such as the one LoginDispatcher saves when a pin code is received.
        if (!qRCodeInfo.getPinCode().isEmpty()) {
            pincodeEdit.setText(qRCodeInfo.getPinCode());
        } else {
            pincodeEdit.setText(preferencesUtil.getPinCode());
        }
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.qrcodeBtn:
            // Starts a scan through zxing's IntentIntegrator on the host activity. The scan result
            // is returned to that activity, not to this method.
            IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
            intentIntegrator.initiateScan();
            break;
        case R.id.pincodeBackBtn:
            try {
                // With flags 0, every entry above CLASSROOM_FRAGMENT is popped and that entry
                // stays. A failure, such as having no attached activity, is printed and the screen
                // stays as it is.
                getActivity().getSupportFragmentManager().popBackStack("CLASSROOM_FRAGMENT", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.pincodeNextBtn:
            break;

        default:
            break;

        }

    }
    
    private void handlePinCodeConfirm() {
        // Saves the typed text in inputPinCode, then starts a pin-code request to the current
        // server. It passes CommonInterface.MSG_SENDER_PINCODE_PAGE where
        // LoginDispatcher.getPinCode passes GET_PINCODE_SUCCESS.
        inputPinCode = pincodeEdit.getText().toString();
        GetPinCodeThread getPinCodeThread = new GetPinCodeThread(NetworkUtil.getInstance().getServerIP()
                                                                ,preferencesUtil.getHTTPTimeout()
                                                                ,HiLearningHandler.getInstance()
                                                                ,CommonInterface.MSG_SENDER_PINCODE_PAGE
                                                                ,false
                                                                ,preferencesUtil.getDebugMode()
                                                                );
        getPinCodeThread.start();
    }

}
