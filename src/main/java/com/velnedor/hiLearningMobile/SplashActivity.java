/*
 * Shows the splash layout and, after a 1.5-second delay, sets up the app-wide utilities and
 * working folders before opening the login screen. On Android 6.0 and later it first checks camera
 * and storage permissions. If both are already granted, it records them in preferences and goes
 * straight to login. Otherwise it asks for them, and onRequestPermissionsResult decides whether
 * login opens or the app closes. A plain relaunch that only brings an existing task forward closes
 * the splash at once.
 */
package com.velnedor.hiLearningMobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.velnedor.commonutils.file.FileUtils;
import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;
import com.velnedor.hiLearningMobile.util.HiLearningCoreUtil;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.util.WidgetUtil;

public class SplashActivity extends Activity {


    /**
     * Delay in milliseconds before init and navigation run on the main thread.
     */
    private static int SPLASH_DELAY_TIME = 1500;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this same value.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The system sets this flag when the launch brought an existing task forward instead of
        // starting a fresh one.
        boolean isOtherTaskAlive = (getIntent().getFlags() &
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        boolean isBackKeyToHomeBooked = getIntent().getExtras() == null;
        // Both conditions must hold: the task already exists and the intent has no extras. In that
        // case this duplicate splash closes, and the running task stays visible.
        if (isOtherTaskAlive & isBackKeyToHomeBooked) {
            finish();
        } else {
            setContentView(R.layout.splash);
            // The Handler is created on the main thread, so the Runnable also runs there, after
            // the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // init runs before any permission check, so the core, network and widget
                    // utilities are already set up when LoginActivity starts.
                    init();
                    Intent gotoLoginActivity = new Intent(SplashActivity.this, LoginActivity.class);
                    gotoLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//reset history.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//6.0 runtime permission
                        int hasCameraPermission = ActivityCompat.checkSelfPermission(ApplicationContextUtil.getContext(), Manifest.permission.CAMERA);
                        int hasStoragePermission = ContextCompat.checkSelfPermission(ApplicationContextUtil.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Both permissions must be granted for the direct path; if either is
                        // missing, the user is asked for both together.
                        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
                            PreferencesUtil.getInstance().setCameraPermission(true);
                            PreferencesUtil.getInstance().setStoragePermission(true);
                            startActivity(gotoLoginActivity);
                            finish();
                        } else {
                            // The splash stays open after this call. Navigation moves to
                            // onRequestPermissionsResult, which receives the answer.
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS);
                        }
                    } else {
                        // Below Android 6.0 there are no runtime permission checks here, so login
                        // opens directly and only the camera flag is recorded.
                        PreferencesUtil.getInstance().setCameraPermission(true);
                        startActivity(gotoLoginActivity);
                        finish();
                    }
                }
            }, SPLASH_DELAY_TIME);
        }
    }


    /**
     * 初始化應用程式環境變數
     */
    public void init() {
        // Each utility receives this activity as its context, and the folder paths below are read
        // from preferences.
        HiLearningCoreUtil.getInstance().initalize(SplashActivity.this);
        NetworkUtil.getInstance().initalize(SplashActivity.this);
        WidgetUtil.getInstance().initializeUIWidget(SplashActivity.this);
        //Create Log Folder
        FileUtils.createFolder(PreferencesUtil.getInstance().getLogPath());
        //Create Photo  Folder
        FileUtils.createFolder(PreferencesUtil.getInstance().getPhotoPath());
        //Cretate Upload File Folder
        FileUtils.createFolder(PreferencesUtil.getInstance().getUploadPath());

        FileUtils.createFolder("/sdcard/HiLearningMobile/pagepush/");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // Results with any request code other than REQUEST_CODE_ASK_PERMISSIONS are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An interrupted request gives empty arrays and decides nothing.
                if (grantResults.length < 2) break;
                // The indices follow the order of the request array: 0 is the camera and 1 is
                // storage. The camera answer is only stored and does not affect navigation.
                if (permissions[0].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PreferencesUtil.getInstance().setCameraPermission(true);
                    } else {
                        PreferencesUtil.getInstance().setCameraPermission(false);
                    }

                }
                // Storage alone decides what happens next. If granted, login opens with the
                // history cleared; if denied, the splash finishes without opening login.
                if (permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Intent gotoLoginActivity = new Intent(SplashActivity.this, LoginActivity.class);
                        gotoLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//reset history.

                        startActivity(gotoLoginActivity);
                        finish();
                    } else {

                        finish();
                    }

                }
                break;
            default:
                break;
        }
    }

}
