/*
 * Checks the launcher path: the splash screen, the classroom fragment showing version 1.0, and the
 * two folders present on external storage after the start.
 */
package com.velnedor.hiLearningMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velnedor.hiLearningMobile.login.ClassroomFragment;
import com.velnedor.hiLearningMobile.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheClassroomScreenWithTheVersion() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets 1.5 s of looper time pass, as launch does, so the splash's delayed work has run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Empty arrays are what an interrupted permission request delivers, and the splash must
        // not finish on them.
        splash.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertFalse("an interrupted permission request decides nothing", splash.isFinishing());

        // launch first resets the app's singletons, so this start does not inherit state from the
        // splash built above.
        LoginActivity login = TestSupport.launch();
        TestSupport.idle();

        ClassroomFragment classroom = (ClassroomFragment) login.getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
        assertTrue(classroom.isVisible());
        assertEquals("1.0", ((TextView) classroom.getView().findViewById(R.id.versionName)).getText().toString());
        assertTrue(new File("/sdcard/HiLearningMobile/pagepush").isDirectory());
        assertTrue(new File("/sdcard/hiLearningMobile/photo").isDirectory());
    }
}
