/*
 * Shows a student response pad of twelve round buttons, ten numbered answers plus two that send
 * KNOW_CLEAR or KNOW_UNCLEAR, and sends each press over the transport named by the stored connect
 * protocol: CoreDispatcher for "CORESERVICE", an IRSDispatcher otherwise. onResume finds the views
 * and fills the roster header, then posts a runnable that runs after layout: setButtons sizes the
 * grid and button centers, setupViews copies them into ImageUtil's static fields and draws the top
 * image, and the badge states are restored from PreferencesUtil. Acknowledgements and notices
 * arrive through the two callback interfaces and update the last-answer label and the header
 * badges. Pressing any answer button plays a wave and locks all twelve buttons until the wave
 * stops.
 */
package com.velnedor.hiLearningMobile.irs;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.beam.BeamPictureActivity;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.dc.DCPictureActivity;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.gallery.GalleryActivity;
import com.velnedor.hiLearningMobile.messenger.MessengerActivity;
import com.velnedor.hiLearningMobile.service.HeartBeatService;
import com.velnedor.hiLearningMobile.settings.SettingActivity;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.DownloadService;
import com.velnedor.hiLearningMobile.util.HiLearningThread;
import com.velnedor.hiLearningMobile.util.ImageUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.widget.WaveCircleView;

/**
 * Integer callbacks receive numeric result codes and String callbacks receive event names; both
 * map their value onto the same header and answer-label updates.
 */
public class IRSActivity extends Activity implements APIEventSubject<Integer>, MqttEventSubject<String> {

    private TextView rosterIdText, rosterGroupNameText, rosterClassNameText, rosterNameText;
    private Vibrator myVibrator;
    private RelativeLayout irsButtonArea;
    /**
     * Last answer button pressed, or null before the first press; the acknowledgement callbacks
     * read its label to show what was answered.
     */
    private Button sendIRSButton;
    private ImageButton settingBtn, messageButton, pagePushButton, dcPictureButton, beamPictureButton;
    private TextView irsButtonRecord;
    private Button irsNumber0, irsNumber1, irsNumber2, irsNumber3, irsNumber4, irsNumber5, irsNumber6, irsNumber7, irsNumber8, irsNumber9;
    private Button understandBtn, notUnderstandBtn;
    /**
     * Built in initializeUI so showWaveForIrsButton can strip and restore every button's listener
     * and background in one loop.
     */
    private Button[] buttons;
    /**
     * Last understanding command sent, read back when its acknowledgement arrives; while it is
     * still empty, an acknowledgement shows "!" because only "KNOW_CLEAR" selects "★".
     */
    private String command = "";
    /**
     * Set only after the bind made in onCreate for "EBOOKSERVER" connects, and reset to null when
     * the service disconnects.
     */
    private DownloadService downloadService;


    private LinearLayout mainLayout;

    private ImageView imageView, imageViewU;
    private LinearLayout layout01;


    private RelativeLayout buttonAreaLayout;

    /**
     * mainWid and mainHei come from preferences; setButtons trims them to drawWid and drawHei and
     * derives radius, the button radius in pixels.
     */
    public int mainWid,mainHei,drawWid,drawHei,radius;

    /**
     * Button centers, xRC and yRC for row R (1 to 4) and column C (1 to 3), in pixels from the
     * grid's top-left; written by setButtons and copied into ImageUtil by setupViews.
     */
    private int x11, y11, x12, y12, x13, y13,
            x21, y21, x22, y22, x23, y23,
            x31, y31, x32, y32, x33, y33,
            x41, y41, x42, y42, x43, y43;

    public int density;



    private PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();
    public MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();
    /**
     * Recreated on every onResume when the protocol is not "CORESERVICE"; sendIRSCommand uses it
     * on that path.
     */
    private IRSDispatcher irsDispatcher;

    private CoreDispatcher coreDispatcher = CoreDispatcher.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.irs_fragment);
        // Any protocol string other than the two compared here starts neither the download service
        // nor the kept-message request.
        if(preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")){
            Intent intent = new Intent(this, DownloadService.class);
            bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is cast to DownloadService.ServiceBinder, so the bound service
                    // must return that type; the page download thread starts only once the
                    // connection exists.
                    downloadService = ((DownloadService.ServiceBinder) service).getService();
                    downloadService.startDownloadPageThread();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    downloadService = null;
                }
            }, Context.BIND_AUTO_CREATE);

        }else if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
            // Reads back the same singleton the field already holds, then asks it for kept
            // messages.
            coreDispatcher = CoreDispatcher.getInstance();
            coreDispatcher.getKeepMsg();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the login progress dialog, which stays up until this screen is resumed.
        CommonDialogUtil.getInstance().closeLoginProgressDialog();
        if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
            // In core mode this activity is registered with the dispatcher as a subject, so
            // callbacks reach it from the core service; the other path builds a new IRSDispatcher
            // with this activity as both arguments.
            coreDispatcher.registSubject(this);
        }else{
            irsDispatcher = new IRSDispatcher(this,this);
        }
        // initializeUI must run first: updateRosterInfoArea and the posted runnable both use the
        // views it finds.
        initializeUI();
        updateRosterInfoArea();
        // Posted to run after the layout pass, so layout01.getHeight() used by setButtons is the
        // measured height rather than 0.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                // setButtons must precede setupViews, which reads radius, drawWid, drawHei and the
                // centers it computes; the badge setters then reapply the persisted flags to the
                // freshly found buttons.
                setButtons();
                setupViews();
                imageViewU.setVisibility(View.GONE);
                set_compare_notice(preferencesUtil.isCmpareNotice());
                setPagePushButtonState(preferencesUtil.isNewPageState());
                setMessageButtonState(preferencesUtil.isHasNewMessage());
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Shuts down the HiLearningThread server thread and stops HeartBeatService together with
        // this screen.
        HiLearningThread.getInstance().shutdownServerThread();
        stopService(new Intent(this, HeartBeatService.class));
        super.onDestroy();
    }

    /**
     * Runs on every resume, so the views are looked up again and all listeners are reattached each
     * time.
     */
    private void initializeUI() {
        rosterNameText = (TextView) findViewById(R.id.rosterName);
        rosterIdText = (TextView) findViewById(R.id.msg_roster_id);
        rosterGroupNameText = (TextView) findViewById(R.id.rosterGroup);
        rosterClassNameText = (TextView) findViewById(R.id.rosterClass);
        settingBtn = (ImageButton) findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(nagivateBtnOnClickListener);
        messageButton = (ImageButton) findViewById(R.id.messageButton);
        pagePushButton = (ImageButton) findViewById(R.id.pagePushButton);
        dcPictureButton = (ImageButton) findViewById(R.id.dcPictureButton);
        beamPictureButton = (ImageButton) findViewById(R.id.beamPictureButton);
        messageButton.setOnClickListener(nagivateBtnOnClickListener);
        pagePushButton.setOnClickListener(nagivateBtnOnClickListener);
        dcPictureButton.setOnClickListener(nagivateBtnOnClickListener);
        beamPictureButton.setOnClickListener(nagivateBtnOnClickListener);
        // The vibrator gives the 30 ms tap feedback used by both answer listeners.
        myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        irsNumber1 = (Button) findViewById(R.id.irsNumber1);
        irsNumber2 = (Button) findViewById(R.id.irsNumber2);
        irsNumber3 = (Button) findViewById(R.id.irsNumber3);
        irsNumber4 = (Button) findViewById(R.id.irsNumber4);
        irsNumber5 = (Button) findViewById(R.id.irsNumber5);
        irsNumber6 = (Button) findViewById(R.id.irsNumber6);
        irsNumber7 = (Button) findViewById(R.id.irsNumber7);
        irsNumber8 = (Button) findViewById(R.id.irsNumber8);
        irsNumber9 = (Button) findViewById(R.id.irsNumber9);
        irsNumber0 = (Button) findViewById(R.id.irsNumber0);
        irsNumber1.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber2.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber3.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber4.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber5.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber6.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber7.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber8.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber9.setOnClickListener(basicIRSBtnOnClickListener);
        irsNumber0.setOnClickListener(basicIRSBtnOnClickListener);
        understandBtn = (Button) findViewById(R.id.understandBtn);
        notUnderstandBtn = (Button) findViewById(R.id.notUnderstandBtn);
        understandBtn.setOnClickListener(understandBtnOnClickListener);
        notUnderstandBtn.setOnClickListener(understandBtnOnClickListener);
        irsButtonArea = (RelativeLayout) findViewById(R.id.irsButtonArea);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageViewU = (ImageView) findViewById(R.id.imageViewU);
        layout01 = (LinearLayout)findViewById(R.id.layout01); 
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout); 

        irsButtonArea = (RelativeLayout) findViewById(R.id.irsButtonArea);

        irsButtonRecord = (TextView) findViewById(R.id.irsButtonRecord);

        // Preferred sizes stored in preferences; setButtons later clamps mainHei to the measured
        // layout height.
        mainWid = preferencesUtil.getMainWidth();
        mainHei = preferencesUtil.getMainHeight();
        density = preferencesUtil.getDensity();	

        // Holds all twelve answer buttons; every entry must also be handled in
        // showWaveForIrsButton or a press would lock nothing and play no wave.
        buttons = new Button[]{
                irsNumber1,irsNumber2,irsNumber3,irsNumber4,irsNumber5,
                irsNumber6,irsNumber7,irsNumber8,irsNumber9,irsNumber0,
                understandBtn, notUnderstandBtn
        };

    }

    /**
     * Routes header buttons by view id; each branch starts its screen from the application
     * context.
     */
    private View.OnClickListener nagivateBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent = new Intent();
            if(id == R.id.settingBtn){
                intent.setClass(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }else if(id == R.id.messageButton){
                // Opening the messenger clears the badge icon and the persisted new-message flag
                // before leaving.
                messageButton.setImageResource(R.drawable.btn_message);
                preferencesUtil.setHasNewMessage(false);
                intent.setClass(getApplicationContext(), MessengerActivity.class);
                startActivity(intent);
            }else if(id == R.id.pagePushButton){
                // Clears the new-page badge (and its persisted flag) and opens the gallery with
                // FLAG_ACTIVITY_NEW_TASK.
                setPagePushButtonState(false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getApplicationContext(), GalleryActivity.class);
                startActivity(intent);
            }else if(id == R.id.dcPictureButton){
                intent.setClass(getApplicationContext(), DCPictureActivity.class);
                startActivity(intent);
            }else if(id == R.id.beamPictureButton){
                // This branch is only reachable until set_compare_notice runs in the posted
                // runnable, because that method replaces the beam button's listener.
                if(preferencesUtil.isCmpareNotice()){
                    intent.setClass(getApplicationContext(), BeamPictureActivity.class);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onBackPressed(){
        // Back sends the whole task to the background instead of finishing, so onDestroy and its
        // thread shutdown are not reached this way.
        moveTaskToBack(true);
    }

    private View.OnClickListener basicIRSBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored so a later acknowledgement can echo this button's label into irsButtonRecord.
            sendIRSButton = (Button)v;
            myVibrator.vibrate(30);
            // The answer is the button's visible label; on the non-core path sendIRSCommand parses
            // it with Integer.parseInt, so labels must be plain integers.
            String answer = sendIRSButton.getText().toString();
            sendIRSCommand("IRS.Answer", answer);
            showWaveForIrsButton((Button)v);
        }
    };

    private View.OnClickListener understandBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            myVibrator.vibrate(30);
            // The chosen command is kept in command before sending so the acknowledgement can tell
            // which of the two was confirmed.
            if (id == R.id.understandBtn) {
                command = "KNOW_CLEAR";
                sendIRSCommand("IRS_COMMAND", "KNOW_CLEAR");
            }else if(id == R.id.notUnderstandBtn){
                command = "KNOW_UNCLEAR";
                sendIRSCommand("IRS_COMMAND", "KNOW_UNCLEAR");
            }
            showWaveForIrsButton((Button)v);
        }
    };

    /**
     * Maps the pressed button to its own WaveCircleView by id; a button outside the twelve returns
     * here before any view is changed or locked.
     */
    private void showWaveForIrsButton(Button button){
        int wave = 0;
        if(button.getId() == irsNumber1.getId()){
            wave = R.id.irsNumberWave1;
        }else if(button.getId() == irsNumber2.getId()){
            wave = R.id.irsNumberWave2;
        }else if(button.getId() == irsNumber3.getId()){
            wave = R.id.irsNumberWave3;
        }else if(button.getId() == irsNumber4.getId()){
            wave = R.id.irsNumberWave4;
        }else if(button.getId() == irsNumber5.getId()){
            wave = R.id.irsNumberWave5;
        }else if(button.getId() == irsNumber6.getId()){
            wave = R.id.irsNumberWave6;
        }else if(button.getId() == irsNumber7.getId()){
            wave = R.id.irsNumberWave7;
        }else if(button.getId() == irsNumber8.getId()){
            wave = R.id.irsNumberWave8;
        }else if(button.getId() == irsNumber9.getId()){
            wave = R.id.irsNumberWave9;
        }else if(button.getId() == irsNumber0.getId()){
            wave = R.id.irsNumberWave0;
        }else if(button.getId() == understandBtn.getId()){
            wave = R.id.understandBtnWave;
        }else if(button.getId() == notUnderstandBtn.getId()){
            wave = R.id.notUnderstandBtnWave;
        }else{
            return;
        }

        // The wave grows over 4000 ms; for a 240 px wide button it starts at 240/4 = 60 px and
        // expands to 240/1.5 = 160 px.
        WaveCircleView waveCircle = (WaveCircleView) findViewById(wave);
        waveCircle.setDuration(4000);
        waveCircle.setStyle(Style.FILL);
        waveCircle.setColor(Color.parseColor("#828282"));
        waveCircle.setInterpolator(new LinearOutSlowInInterpolator());
        waveCircle.setInitialRadius(button.getWidth()/4);
        waveCircle.setMaxRadius(button.getWidth()/1.5f);
        // Runs when the wave stops and reverses the lock below: each button gets back its listener
        // and its two-state background.
        waveCircle.setOnStopCallback(new Runnable(){
            @Override
            public void run() {
                for(Button btn : buttons){
                    if(btn.getId() == understandBtn.getId()){
                        btn.setOnClickListener(understandBtnOnClickListener);
                    }else if(btn.getId() == notUnderstandBtn.getId()){
                        btn.setOnClickListener(understandBtnOnClickListener);
                    }else{
                        btn.setOnClickListener(basicIRSBtnOnClickListener);
                    }
                    btn.setBackgroundDrawable(convertColorIntoBitmap("#00000000", "#ffffff"));
                }
            }
        });

        // The cast assumes the wave view sits in a FrameLayout; copying the button's layout size
        // (radius*2 from setButtons) makes the wave match the button.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) waveCircle.getLayoutParams();
        param.width = button.getLayoutParams().width;
        param.height = button.getLayoutParams().height;
        waveCircle.setLayoutParams(param);
        waveCircle.start();

        // Locks all buttons for the wave's duration: listeners are removed and backgrounds set to
        // a single white state, so presses do nothing until the stop callback.
        for(Button btn : buttons){
            btn.setOnClickListener(null);
            btn.setBackgroundDrawable(convertColorIntoBitmap("#ffffff"));
        }

    }

    /**
     * Core mode forwards name and value unchanged; otherwise the name picks between an integer
     * answer and an understanding command, and any other name is dropped.
     */
    private void sendIRSCommand(String name, String value){
        if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
            coreDispatcher.sendIRS(name, value);
        }else{
            if(name.equals("IRS.Answer")){
                irsDispatcher.sendIRS(Integer.parseInt(value));
            }else if(name.equals("IRS_COMMAND")){
                irsDispatcher.sendUnderstand(value);
            }
        }
    }

    /**
     * Both protocols fill the same four header fields from different preference stores; any other
     * protocol leaves the header as laid out.
     */
    private void updateRosterInfoArea() {
        if(preferencesUtil.getConnectProtocol().equals("EBOOKSERVER")){
            rosterNameText.setText(preferencesUtil.getRosterName());
            // Zero-pads the roster id to three digits, e.g. "7" becomes "007"; Integer.valueOf
            // throws if the stored id is not numeric.
            rosterIdText.setText(String.format("%03d", Integer.valueOf(preferencesUtil.getRosterID())));
            rosterGroupNameText.setText(preferencesUtil.getRosterGroupName());
            rosterClassNameText.setText(preferencesUtil.getRosterClassName());
        }else if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")){
            rosterNameText.setText(mqttPreferenceUtil.getMemberName());
            rosterIdText.setText(String.format("%03d", Integer.valueOf(mqttPreferenceUtil.getMemberID())));
            rosterGroupNameText.setText(mqttPreferenceUtil.getSubGroup());
            rosterClassNameText.setText(mqttPreferenceUtil.getGroupName());
        }
    }

    /**
     * Null-checked because it can be called before initializeUI has found the view; the value
     * always comes from PreferencesUtil, whichever protocol is active.
     */
    private void updateRosterGroupName(){
        if(rosterGroupNameText != null){
            rosterGroupNameText.setText(preferencesUtil.getRosterGroupName());
        }
    }

    private void updateRosterClassName(){
        if(rosterClassNameText != null){
            rosterClassNameText.setText(preferencesUtil.getRosterClassName());
        }
    }

    /**
     * Each recognized result code triggers one header update; any other code is ignored.
     */
    @Override
    public void onDispatchSuccessful(Integer resultCode) {
        if(resultCode == 1104){
            setMessageButtonState(true);
        }else if(resultCode == 51002){
            setPagePushButtonState(true);
        }else if(resultCode == 1001){
            set_compare_notice(true);
        }else if(resultCode == 1002){
            set_compare_notice(false);
        }else if(resultCode == 2102){
            updateRosterClassName();
        }else if(resultCode == 2103){
            updateRosterClassName();
            updateRosterGroupName();
        }else if(resultCode == 1){
            // Code 1 echoes the label of the last pressed answer button into the record label.
            irsButtonRecord.setText(sendIRSButton.getText().toString());
        }else if(resultCode == 3){
            // Code 3 shows "★" if the last understanding command was KNOW_CLEAR and "!" for
            // anything else.
            if(command.equals("KNOW_CLEAR")){
                irsButtonRecord.setText("★");
            }else{
                irsButtonRecord.setText("!");
            }
        }
    }

    @Override
    public void onDispatchError(Exception error) {
        // Strips the exception-class prefix from the message, e.g. "java.lang.Exception: Timeout"
        // is shown as " Timeout".
        Toast.makeText(this, error.toString().replaceAll("java.lang.Exception:", ""), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMqttDispatchSuccessful(String checkType) {
        // Event names that match no case are ignored.
        switch (checkType){
            case "Message":
                setMessageButtonState(true);
                break;
            case "DOWNLOAD_SUCCESS":
                setPagePushButtonState(true);
                break;
            case "Beam.Push":
                // Reapplies the persisted compare-notice flag instead of forcing it on, so the
                // beam button follows whatever the flag now holds.
                set_compare_notice(preferencesUtil.isCmpareNotice());
                break;
            case "GroupClose":
                // A group-close event opens a confirmation dialog built on this activity.
                CheckConfirmUtil checkConfirmUtil = new CheckConfirmUtil(this);
                checkConfirmUtil.displayGroupCloseDialog();
                break;
            case "IRS.Answer":
                 // Mirrors result code 1 on the MQTT path: shows the last pressed button's label.
                 irsButtonRecord.setText(sendIRSButton.getText().toString());
                break;
            case "IRS_COMMAND":
                if(command.equals("KNOW_CLEAR")){
                    irsButtonRecord.setText("★");
                }else{
                    irsButtonRecord.setText("!");
                }
                break;
        }
    }

    @Override
    public void onMqttDispatchError(Exception error) {
        Toast.makeText(this, error.toString().replaceAll("java.lang.Exception:", ""), Toast.LENGTH_SHORT).show();
    }

    /**
     * Persists the flag first, then sets the beam button's alpha, icon and listener; with the flag
     * off the button is dimmed to 0.6 and clicks do nothing.
     */
    private void set_compare_notice(boolean isShow){
        preferencesUtil.setCmpareNotice(isShow);
        if(isShow){
        	beamPictureButton.setAlpha(1.0f);
        	beamPictureButton.setImageResource(R.drawable.btn_compare_notice);
            // Replaces any listener set in initializeUI, including the navigation listener.
            beamPictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), BeamPictureActivity.class);
                    startActivity(intent);
                }
            });
        }else{
        	beamPictureButton.setAlpha(0.6f);
        	beamPictureButton.setImageResource(R.drawable.btn_compare);
            beamPictureButton.setOnClickListener(null);
        }
    }

    /**
     * Persists the new-page flag so the badge is restored by the next onResume, then swaps the
     * icon.
     */
    private void setPagePushButtonState(boolean isNewPushOn){
        preferencesUtil.setNewPageState(isNewPushOn);
        if(isNewPushOn){
        	pagePushButton.setImageResource(R.drawable.pagereceive_new);
        }else{
        	pagePushButton.setImageResource(R.drawable.pagereceive);
        }
    }

    /**
     * Same pattern for messages: the flag is saved before the icon changes.
     */
    private void setMessageButtonState(boolean isNewMessageOn){
        preferencesUtil.setHasNewMessage(isNewMessageOn);
        if(isNewMessageOn){
        	messageButton.setImageResource(R.drawable.btn_message_notice);
        }else{
        	messageButton.setImageResource(R.drawable.btn_message);
        }
    }

    /**
     * Trims the grid to 3 columns by 5 rows with even sizes, then places 4 rows of 3 button
     * centers below an empty top row. E.g. mainWid 1085, mainHei 1507: drawWid 1083 then 1080,
     * drawHei 1505 then 1500, units 360 by 300, radius 120.
     */
    private void setButtons() {
        // 用來計算主畫面區域的尺寸的設定函數   
        if (mainHei >  layout01.getHeight()) {
        	// 主選單高度不超過 layout01 的高度
            mainHei = layout01.getHeight();
        }
        int unitWidth, unitHeight;	
        unitWidth = mainWid / 3;
        unitHeight = mainHei / 5;
        int wRemainder = mainWid % 3;   // 整除後餘數
        int hRemainder = mainHei % 5;   // 整除後餘數

        // 經過上述除法後所設定的單位寬高
        // 單位寬度最終的設定，不能單位寬度的三倍不能超出 mainWid
        if (wRemainder == 0) {
            drawWid = mainWid;
        } else {
            drawWid = mainWid - wRemainder;
        }
        // Subtracting 3 from an odd multiple of 3 gives an even one, so this loop runs at most
        // once and leaves drawWid a multiple of 6, e.g. 1083 becomes 1080.
        while (true) {
            if (drawWid % 2 <= 0) {
                break;
            } else {
                drawWid = drawWid - 3;
            }
        }
        // 單位高度最終的設定，不能單位高度的五倍不能超出 mainHeight
        if (hRemainder == 0) {
            drawHei = mainHei;
        } else {
            drawHei = mainHei - hRemainder;
        }
        // Same for height: subtracting 5 once turns an odd multiple of 5 even, leaving a multiple
        // of 10, e.g. 1505 becomes 1500.
        while (true) {
            if (drawHei % 2 <= 0) {
                break;
            } else {
                drawHei = drawHei - 5;
            }
        }

        // 畫面尺寸的數據處理
        unitWidth = drawWid / 3;    // 再將最後的寬度轉換為單位寬度
        unitHeight = drawHei / 5;   // 再將最後的高度轉換為單位高度
        // 獲取上述結果後，用來設定按鈕的圖層尺寸與按鈕位置

        radius = Math.min(unitWidth, unitHeight) / 10 * 4;
        // Columns sit at half, one and a half and two and a half units; rows use unit rows 1 to 4,
        // leaving row 0 free. With 360 by 300 units: x = 180, 540, 900 and y = 450, 750, 1050,
        // 1350.
        x11 = unitWidth / 2; 
        y11 = unitHeight / 2 + unitHeight * 1;
        x12 = x11 + unitWidth; 
        y12 = y11;
        x13 = x12 + unitWidth; 
        y13 = y11;
        x21 = unitWidth / 2;
        y21 = unitHeight / 2 + unitHeight * 2;
        x22 = x21 + unitWidth; 
        y22 = y21;
        x23 = x22 + unitWidth; 
        y23 = y21;
        x31 = unitWidth / 2; 
        y31 = unitHeight / 2 + unitHeight * 3;
        x32 = x31 + unitWidth; 
        y32 = y31;
        x33 = x32 + unitWidth; 
        y33 = y31;
        x41 = unitWidth / 2; 
        y41 = unitHeight / 2 + unitHeight * 4;
        x42 = x41 + unitWidth; 
        y42 = y41;
        x43 = x42 + unitWidth; 
        y43 = y41;

        // The button area is resized to exactly the trimmed grid so the centers line up with it.
        ViewGroup.LayoutParams vl = irsButtonArea.getLayoutParams();
        vl.width = drawWid;
        vl.height = drawHei;
        irsButtonArea.setLayoutParams(vl);

        // One LayoutParams object is shared by all twelve buttons, so changing its size later
        // resizes every button at once.
        ViewGroup.LayoutParams layoutParams = irsNumber1.getLayoutParams();
        layoutParams.width  = radius * 2;
        layoutParams.height = radius * 2;

        irsNumber1.setLayoutParams(layoutParams);
        irsNumber2.setLayoutParams(layoutParams);
        irsNumber3.setLayoutParams(layoutParams);
        irsNumber4.setLayoutParams(layoutParams);
        irsNumber5.setLayoutParams(layoutParams);
        irsNumber6.setLayoutParams(layoutParams);
        irsNumber7.setLayoutParams(layoutParams);
        irsNumber8.setLayoutParams(layoutParams);
        irsNumber9.setLayoutParams(layoutParams);
        irsNumber0.setLayoutParams(layoutParams);
        understandBtn.setLayoutParams(layoutParams);
        notUnderstandBtn.setLayoutParams(layoutParams);

        // Buttons get their round backgrounds here rather than in initializeUI because
        // convertColorIntoBitmap sizes its bitmap from radius, which is only now set.
        irsNumber1.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber2.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber3.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber4.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber5.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber6.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber7.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber8.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber9.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        irsNumber0.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        understandBtn.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));
        notUnderstandBtn.setBackgroundDrawable(convertColorIntoBitmap("#00000000","#ffffff"));

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    private void setupViews()
    {
        // ImageUtil keeps these as static fields, so this activity writes shared state that other
        // ImageUtil users read; gap is set equal to density.
        ImageUtil.density  = ImageUtil.gap = density;
        // 獲取按鈕的半徑、中心點
        ImageUtil.radius = radius;

        ImageUtil.x11 = x11; ImageUtil.y11 = y11;
        ImageUtil.x12 = x12; ImageUtil.y12 = y12;
        ImageUtil.x13 = x13; ImageUtil.y13 = y13;
        ImageUtil.x21 = x21; ImageUtil.y21 = y21;
        ImageUtil.x22 = x22; ImageUtil.y22 = y22;
        ImageUtil.x23 = x23; ImageUtil.y23 = y23;
        ImageUtil.x31 = x31; ImageUtil.y31 = y31;
        ImageUtil.x32 = x32; ImageUtil.y32 = y32;
        ImageUtil.x33 = x33; ImageUtil.y33 = y33;
        ImageUtil.x41 = x41; ImageUtil.y41 = y41;
        ImageUtil.x42 = x42; ImageUtil.y42 = y42;
        ImageUtil.x43 = x43; ImageUtil.y43 = y43;

        // 上面一區域 (區域1) 圖片的顯示
        Resources resources = this.getResources();
        // The top background drawable is turned into a bitmap and passed to ImageUtil.zoomBitmap
        // with the grid size drawWid by drawHei.
        Drawable drawable = resources.getDrawable(R.drawable.bgupper);
        Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);

        bitmap = ImageUtil.zoomBitmap(bitmap, drawWid, drawHei);
        bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, 10);	// 將圓角設為 10

        imageView.setImageBitmap(bitmap);
    }

    
    /**
     * One-color overload: passing the same string twice makes every state, pressed included, use
     * the round bitmap.
     */
    public StateListDrawable convertColorIntoBitmap(String normalColor){
        return convertColorIntoBitmap(normalColor,normalColor);
    }
    /**
     * Builds a two-state background. A 1x1 bitmap is filled with normalColor; the round bitmap is
     * radius*2 square from getRoundedCornerBitmap. pressedColor is only compared with normalColor:
     * when they differ the pressed state uses the 1x1 bitmap, otherwise the round one; all other
     * states use the round one.
     */
    public StateListDrawable convertColorIntoBitmap(String normalColor, String pressedColor){
        Rect rect = new Rect(0,0,1,1);
        Bitmap bitmap = Bitmap.createBitmap(rect.width(),rect.height(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int colorValue = Color.parseColor(normalColor);
        Paint paint = new Paint();
        paint.setColor(colorValue);
        canvas.drawRect(rect, paint);
        RectF rectF = new RectF();
        rectF.round(rect);      

        // Depends on radius being positive, since it sets the bitmap's width and height;
        // setButtons must have run first.
        Bitmap bm = Bitmap.createBitmap(radius * 2, radius * 2, Config.ARGB_8888);
        Bitmap conerBitmap = getRoundedCornerBitmap(bm);
        StateListDrawable drawable = new StateListDrawable();
        if(!normalColor.equals(pressedColor)){
            drawable.addState(new int[] { android.R.attr.state_pressed}, new BitmapDrawable(bitmap));
        }else{
            drawable.addState(new int[] { android.R.attr.state_pressed}, new BitmapDrawable(conerBitmap));
        }
        // Drawable for all other states.
        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(conerBitmap));
        return drawable;

    }
    /**
     * Copies the input into a new ARGB_8888 bitmap of the same size, then paints a #f3f5f7 circle
     * of the current radius at its center; outside the circle the copy keeps the input's pixels.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap){
        int x = bitmap.getWidth();
        int y = bitmap.getHeight();
        Config config = Config.ARGB_8888;

        Bitmap outputBitmap = Bitmap.createBitmap(x, y, config);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is blended with LIGHTEN rather than painted over; the transfer mode is
        // cleared afterwards.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.parseColor("#f3f5f7"));
        canvas.drawCircle(x/2, y/2, radius, paint);    // 以 bitmap 中心為圓心
        paint.setXfermode(null);
        return outputBitmap;
    }  

}
