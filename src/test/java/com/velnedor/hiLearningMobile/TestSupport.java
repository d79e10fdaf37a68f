package com.velnedor.hiLearningMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnedor.coreservicelib.mqtt.MqttClientAPI;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiLearningMobile.util.DownloadService;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.HiLearningThread;
import com.velnedor.hiLearningMobile.util.NetworkUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: a fresh app state, the launcher's start, waiting on the main looper.
 */
public class TestSupport {
    public static final File PICTURE = new File("src/main/res/drawable/bgupper.png");
    public static final File PAGE_PUSH = new File("/sdcard/HiLearningMobile/pagepush");

    /**
     * Empties the pagepush folder of earlier runs' pages.
     */
    public static void clearPages() {
        File[] pages = PAGE_PUSH.listFiles();
        for (int i = 0; pages != null && i < pages.length; i++) {
            pages[i].delete();
        }
    }

    /**
     * The app keeps its state in singletons, and Robolectric keeps static fields from one test to
     * the next: each test starts from new ones, as a new process would.
     */
    public static void resetApp() throws Exception {
        NetworkUtil.getInstance().stopUDPListener();
        Thread statusThread = (Thread) getStatic(HiLearningThread.class, "instance");
        if (statusThread != null) {
            HiLearningThread.getInstance().shutdownServerThread();
            statusThread.join(5000);
        }
        MqttClientAPI mqtt = (MqttClientAPI) getStatic(MqttClientAPI.class, "instance");
        if (mqtt != null && mqtt.getMqttAndroidClient() != null) {
            mqtt.getMqttAndroidClient().disconnectForcibly(0, 1000);
        }
        HiLearningHandler.getInstance().removeCallbacksAndMessages(null);
        for (String name : new String[]{"util.NetworkUtil", "util.HiLearningCoreUtil", "util.WidgetUtil",
                "util.CommonDialogUtil", "coreUtil.CoreDispatcher", "coreUtil.TaskQueue", "coreUtil.MqttListener",
                "coreUtil.MqttActionCallback", "coreUtil.MqttPreferenceUtil"}) {
            setStatic(Class.forName("com.velnedor.hiLearningMobile." + name), "instance", null);
        }
        setStatic(MqttClientAPI.class, "instance", null);
        Class<?> format = com.velnedor.hiLearningMobile.coreUtil.CoreMessageFormatUtil.class;
        setStatic(format, "mqttPreferenceUtil", com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil.getInstance());
        setStatic(format, "memberList", null);
        setStatic(format, "memberIDList", null);
        setStatic(format, "pageListMap", null);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The launcher's part: starts SplashActivity, lets the splash delay pass, grants the
     * permissions it asks for (none once granted), and opens the login screen it starts.
     */
    public static LoginActivity launch() throws Exception {
        resetApp();
        DownloadService downloadService = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), downloadService.onBind(null));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.CAMERA, permissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            splash.onRequestPermissionsResult(10, permissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        return (LoginActivity) startNext(splash).get();
    }

    /**
     * Builds and resumes the activity that `from` started last.
     */
    public static ActivityController<? extends Activity> startNext(Activity from) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        } while (intent.getComponent() == null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets 50 ms pass on the main looper's clock and runs what is due.
     */
    public static void tick() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper until the condition holds; the network answers on other threads.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Types the address or class code on the classroom screen and taps Connect.
     */
    public static void connect(LoginActivity login, String address) {
        View classroom = login.getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT").getView();
        ((EditText) classroom.findViewById(R.id.inputEdit)).setText(address);
        classroom.findViewById(R.id.connectBtn).performClick();
    }

    public static String errorText(FragmentActivity activity, String fragmentTag) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView()
                .findViewById(R.id.errorText)).getText().toString().trim();
    }

    /**
     * Waits for the pin or password dialog, types the text and confirms.
     */
    public static void answerDialog(String text) throws Exception {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputEdit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits for the roster on the authentication screen, taps the row with that text and logs in.
     */
    public static void pickAndLogin(FragmentActivity login, String row) throws Exception {
        waitFor("the roster", () -> !rosterRows(login, row).isEmpty());
        rosterRows(login, row).get(0).performClick();
        idle();
        login.findViewById(R.id.authentication_login_btn).performClick();
        idle();
    }

    /**
     * The rows of the authentication screen's roster that show that text.
     */
    public static List<View> rosterRows(FragmentActivity login, String row) {
        List<View> rows = new ArrayList<>();
        RecyclerView list = login.findViewById(R.id.student_list_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.student_info)).getText().toString().equals(row)) {
                rows.add(item);
            }
        }
        return rows;
    }

    public static IRSActivity awaitIRS(LoginActivity login) throws Exception {
        waitFor("the answer screen", login::isFinishing);
        return (IRSActivity) startNext(login).get();
    }

    /**
     * Joins as the user does: the address of the classroom server or a cloud class code, then
     * the pin (classroom modes 62001, 62002; a "Fixed" cloud class), the roster row, the password
     * (classroom mode 62003; a "Class" cloud class).
     */
    public static IRSActivity join(String address, String pin, String row, String password) throws Exception {
        LoginActivity login = launch();
        connect(login, address);
        if (address.length() == 6) {
            awaitAnnounce(login, pin != null);
        }
        if (pin != null) {
            answerDialog(pin);
        }
        pickAndLogin(login, row);
        if (password != null) {
            answerDialog(password);
        }
        return awaitIRS(login);
    }

    /**
     * Joins the classroom server's mode 62001 as Bob, the roster's second student.
     */
    public static IRSActivity joinAsBob(StandIn server) throws Exception {
        server.command("mode 62001");
        server.await("MODE 62001");
        return join("127.0.0.1", "1234", "2 Bob", null);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits until the class's announce is in (the pin dialog or the member list shows), then lets
     * the login screen's 3 s announce check pass, as a user's typing would.
     */
    public static void awaitAnnounce(LoginActivity login, boolean pinDialog) throws Exception {
        waitFor("the announce", () -> pinDialog ? ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() : login.findViewById(R.id.student_list_view) != null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * Taps the QR area, and the scanner app answers with that content.
     */
    public static void scan(LoginActivity login, String content) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        scanner.isDefault = true;
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        login.findViewById(R.id.qrcodeContent).performClick();
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(scan.getAction(), started.getAction());
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
    }

    /**
     * Picks the picture from the album, as the album app answers.
     */
    public static void pickFromAlbum(Activity screen) throws Exception {
        screen.findViewById(R.id.radioButtonL).performClick();
        screen.findViewById(R.id.imgRelativeLayout).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new FileInputStream(PICTURE));
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Taps an answer button and, once the teacher's side has it, lets its wave end (the buttons
     * take no taps while it runs).
     */
    public static void answer(Activity irs, StandIn server, int button, int wave, String record) throws Exception {
        irs.findViewById(button).performClick();
        server.await(record);
        Thread.sleep(900);
        irs.findViewById(wave).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }
}
