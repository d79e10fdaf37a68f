package com.velnedor.hiLearningMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiLearningMobile.util.HiLearningThread;
import com.velnedor.hiLearningMobile.util.NetworkUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: a fresh app state, the launcher's start, waiting on the main looper.
 */
public class TestSupport {
    /**
     * The app keeps its state in singletons, and Robolectric keeps static fields from one test to
     * the next: each test starts from new ones, as a new process would.
     */
    public static void resetApp() throws Exception {
        NetworkUtil.getInstance().stopUDPListener();
        HiLearningThread.getInstance().shutdownServerThread();
        for (String name : new String[]{"util.NetworkUtil", "util.HiLearningCoreUtil", "util.WidgetUtil",
                "util.CommonDialogUtil", "coreUtil.CoreDispatcher", "coreUtil.TaskQueue", "coreUtil.MqttListener",
                "coreUtil.MqttActionCallback", "coreUtil.MqttPreferenceUtil"}) {
            setStatic(Class.forName("com.velnedor.hiLearningMobile." + name), "instance", null);
        }
        setStatic(com.velnedor.coreservicelib.mqtt.MqttClientAPI.class, "instance", null);
        Class<?> format = com.velnedor.hiLearningMobile.coreUtil.CoreMessageFormatUtil.class;
        setStatic(format, "mqttPreferenceUtil", com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil.getInstance());
        setStatic(format, "memberList", null);
        setStatic(format, "memberIDList", null);
        setStatic(format, "pageListMap", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The launcher's part: starts SplashActivity, grants the permissions it asks for, lets the
     * splash delay pass, and opens the login screen it starts.
     */
    public static LoginActivity launch() throws Exception {
        resetApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, permissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        splash.onRequestPermissionsResult(10, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return (LoginActivity) startNext(splash).get();
    }

    /**
     * Builds and resumes the activity that `from` started last.
     */
    public static ActivityController<? extends Activity> startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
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
     * Runs the main looper until the condition holds; the network answers on other threads.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
