/*
 * Shows the settings screen: roster and network details, About and Terms rows that swap fragments
 * into a container, a return arrow to IRSActivity and a confirmed logout. onResume does the setup
 * each time the screen returns: it looks up views and binds listeners, registers the activity with
 * CoreDispatcher as an MQTT event subject, creates the fragments and fills the info areas. Roster
 * data comes from PreferencesUtil or MqttPreferenceUtil, depending on the stored connect protocol.
 * MQTT results close the shared progress dialog and then disconnect or show the group-close
 * dialog.
 */
package com.velnedor.hiLearningMobile.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.service.HeartBeatService;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteachclient.interfacedef.HiLearningMiniFragmentTraceInterface;

public class SettingActivity extends Activity implements HiLearningMiniFragmentTraceInterface,
        MqttEventSubject<String> {
    private TextView rosterNameText, rosterIDText, rosterClassNameText, rosterGroupNameText,
                     networkSSIDText, networkHostAddressText;
    private LinearLayout aboutLay, termOfUseLay;
    private ImageView setting_return;
    private PreferencesUtil preferencesUtil;
    /**
     * White is the idle and released tint for the rows; gray marks a pressed row and the logout
     * button once logout is confirmed.
     */
    private int white = Color.rgb(255, 255, 255), gray = Color.rgb(127, 127, 127);
    private String rosterName = "";
    private FragmentManager fragmentManager;
    private LegalFragment legalFragment;
    private AboutFragment aboutFragment;

    private MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    /**
     * Both singletons are fetched when the activity object is constructed, before onCreate runs.
     */
    private CoreDispatcher coreDispatcher = CoreDispatcher.getInstance();
    private Button logoutButton;
    private AlertDialog logoutDialog;

    private View.OnClickListener returnToIRS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //移动到这个Activity
            Intent intent = new Intent(SettingActivity.this, IRSActivity.class);
            // Finishing after the start keeps this screen off the back stack, so Back from
            // IRSActivity does not return here.
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener gotoLogout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows a confirmation dialog; Cancel has a null listener and so only dismisses, and
            // only the confirm button logs out.
            new AlertDialog.Builder(SettingActivity.this)
                    .setTitle(getResources().getString(R.string.logout_confirm_title))
                    .setMessage(getResources().getString(R.string.logout_confirm_content))
                    .setNegativeButton(getResources().getString(R.string.logout_cancel), null)
                    .setPositiveButton(getResources().getString(R.string.logout_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Greys the button, stops HeartBeatService so no more
                                    // heartbeats go out, then hands the logout to NetworkUtil; a
                                    // ClientLogout result, when one arrives, disconnects MQTT in
                                    // onMqttDispatchSuccessful.
                                    logoutButton.setBackgroundColor(gray);
                                    stopService(
                                            new Intent(SettingActivity.this,HeartBeatService.class));
                                    NetworkUtil.getInstance().logout(SettingActivity.this,true);
                                }
                            }
                    ).create().show();
        }
    };

    private View.OnClickListener gotoAbout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentSettingLayout, aboutFragment, "ABOUT_FRAGMENT");
            // The back-stack entry lets Back undo the replace instead of finishing the activity.
            fragmentTransaction.addToBackStack("ABOUT_FRAGMENT");
            fragmentTransaction.commit();
        }
    };

    private View.OnTouchListener aboutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                aboutLay.setBackgroundColor(white);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                aboutLay.setBackgroundColor(gray);
            }
            // Returning false leaves the event unconsumed, so the row's click listener still fires
            // after the tint change.
            return false;
        }
    };

    private View.OnClickListener gotoLegal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentSettingLayout, legalFragment, "LEGAL_FRAGMENT");
            fragmentTransaction.addToBackStack("LEGAL_FRAGMENT");
            // Same back-stack handling as the About row, under its own tag.
            fragmentTransaction.commit();
        }
    };

    /**
     * Same press tint as the About row.
     */
    private View.OnTouchListener legalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                termOfUseLay.setBackgroundColor(white);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                termOfUseLay.setBackgroundColor(gray);
            }
            return false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; view lookup and listener binding happen in onResume, so
        // they repeat on every resume.
        setContentView(R.layout.setting_fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeUI();
        // Registers this activity to receive MQTT dispatch results through
        // onMqttDispatchSuccessful and onMqttDispatchError.
        coreDispatcher.registSubject(this);
        // Must be set before updateRosterInfoArea, which reads it; the field stays null until the
        // first onResume.
        preferencesUtil = PreferencesUtil.getInstance();
        // Fresh fragment instances are made on every resume and used by the next About or Terms
        // click.
        legalFragment = new LegalFragment();
        aboutFragment = new AboutFragment();
        // The network area is filled first so that, for CORESERVICE, the roster update can
        // overwrite the host address with the MQTT host IP.
        updateNetworkInfoArea();
        updateRosterInfoArea();
        // Only the click listeners use fragmentManager, so setting it last is enough.
        fragmentManager = getFragmentManager();
    }

    @Override
    public void onMqttDispatchSuccessful(String description) {
        // The progress dialog is closed for every description, including ones neither case
        // handles.
        CommonDialogUtil.getInstance().closeCommonProgressDialog();
        // Descriptions other than these two cause no further action.
        switch(description){
            case "ClientLogout" :
                coreDispatcher.mqttDisconnect();
                break;
            case "GroupClose":
                new CheckConfirmUtil(this).displayGroupCloseDialog();
                break;
        }
    }

    @Override
    public void onMqttDispatchError(Exception error) {}

    private void initializeUI(){
        aboutLay = (LinearLayout) findViewById(R.id.aboutLay);
        termOfUseLay = (LinearLayout) findViewById(R.id.termOfUseLay);
        setting_return = (ImageView) findViewById(R.id.setting_return);

        aboutLay.setOnClickListener(gotoAbout);
        aboutLay.setOnTouchListener(aboutTouchListener);
        termOfUseLay.setOnClickListener(gotoLegal);
        termOfUseLay.setOnTouchListener(legalTouchListener);
        setting_return.setOnClickListener(returnToIRS);
        rosterNameText = (TextView) findViewById(R.id.settingRosterName);
        rosterIDText = (TextView) findViewById(R.id.settingRosterID);
        rosterClassNameText = (TextView) findViewById(R.id.settingClassName);
        rosterGroupNameText = (TextView) findViewById(R.id.settingGroupName);
        networkSSIDText = (TextView) findViewById(R.id.settingssid);
        networkHostAddressText = (TextView) findViewById(R.id.settinghostaddr);
        logoutButton = (Button) findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(gotoLogout);

        // Reset on each resume, which also undoes the gray that a confirmed logout sets on the
        // logout button.
        aboutLay.setBackgroundColor(white);
        termOfUseLay.setBackgroundColor(white);
        int color = getResources().getColor(R.color.minibar_lightgreen);
        logoutButton.setBackgroundColor(color);
    }

    private void updateRosterInfoArea () {
        // Any protocol other than these two leaves the roster fields with their layout text. The
        // stored ID must parse as an integer, or Integer.valueOf throws NumberFormatException.
        if (preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")){
            // "%03d" turns 7 into "007", as in the CORESERVICE branch.
            rosterIDText.setText(String.format("%03d", Integer.valueOf(preferencesUtil.getRosterID())));
            rosterNameText.setText(preferencesUtil.getRosterName());
            rosterGroupNameText.setText(preferencesUtil.getRosterGroupName());
            rosterClassNameText.setText(preferencesUtil.getRosterClassName());
        } else if (preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
            rosterNameText.setText(mqttPreferenceUtil.getMemberName());
            rosterIDText.setText(String.format("%03d", Integer.valueOf(mqttPreferenceUtil.getMemberID())));
            rosterGroupNameText.setText(mqttPreferenceUtil.getSubGroup());
            rosterClassNameText.setText(mqttPreferenceUtil.getGroupName());
            // Only this branch sets the host address, replacing any server IP written by
            // updateNetworkInfoArea.
            networkHostAddressText.setText(mqttPreferenceUtil.getHostIP());
        }
    }

    private void updateNetworkInfoArea () {
        // The SSID is shown exactly as WifiManager's connection info reports it.
        networkSSIDText.setText(NetworkUtil.getInstance().
                getWifiManager().getConnectionInfo().getSSID());
        // A null or blank server IP leaves the host address unchanged.
        if(NetworkUtil.getInstance().getServerIP() != null &&
                !NetworkUtil.getInstance().getServerIP().trim().equals("")) {
            networkHostAddressText.setText(NetworkUtil.getInstance().getServerIP());
        }
    }
}
