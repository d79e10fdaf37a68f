package com.velnedor.hiLearningMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velnedor.hiLearningMobile.login.ClassroomFragment;
import com.velnedor.hiLearningMobile.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheClassroomScreenWithTheVersion() throws Exception {
        LoginActivity login = TestSupport.launch();
        TestSupport.idle();

        ClassroomFragment classroom = (ClassroomFragment) login.getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT");
        assertTrue(classroom.isVisible());
        assertEquals("1.0", ((TextView) classroom.getView().findViewById(R.id.versionName)).getText().toString());
        assertTrue(new File("/sdcard/HiLearningMobile/pagepush").isDirectory());
        assertTrue(new File("/sdcard/hiLearningMobile/photo").isDirectory());
    }
}
