/*
 * These tests cover the in-class jobs against a StandIn started as "classroom", which is shared by
 * the whole class and stopped after it. Each test joins as Bob through
 * TestSupport.joinAsBob(server) and then works on the answer screen or a screen opened from it.
 * The tests check answers and their echoes, a send failure, two-way messages with the length and
 * blank checks, and the settings screen with its about and terms pages and logout. They also check
 * what the teacher's compare, mode and revoke commands do to a logged-in student. Server lines
 * differ from the cloud ones: they carry device=1 and the button's own number, and the understand
 * buttons send COMMAND lines.
 */
package com.velnedor.hiLearningMobile.irs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.StandIn;
import com.velnedor.hiLearningMobile.TestSupport;
import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiLearningMobile.messenger.MessengerActivity;
import com.velnedor.hiLearningMobile.settings.SettingActivity;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteachclient.metadata.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * In class over the classroom server: job 6 answers, 7 messages, 11 settings, 12 logout, 13 the
 * teacher's events.
 */
@RunWith(RobolectricTestRunner.class)
public class InClassroomTest {
    /**
     * One server for all tests. Settings a test changes, such as the HTTP port or the mode, must
     * be put back or will reach later tests.
     */
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn("classroom");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void answersReachTheTeacherAndAreEchoed() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        // Against the classroom server, button 3 is sent as answer=3, unlike the cloud's answer=2
        // (3).
        TestSupport.answer(irs, server, R.id.irsNumber3, R.id.irsNumberWave3, "ANSWER device=1 name=Bob answer=3");
        TestSupport.waitFor("the echo", () -> "3".equals(TestSupport.text(irs, R.id.irsButtonRecord)));
        // The understand buttons go to the classroom server as COMMAND lines with KNOW_CLEAR or
        // KNOW_UNCLEAR instead of ANSWER lines.
        TestSupport.answer(irs, server, R.id.understandBtn, R.id.understandBtnWave, "COMMAND device=1 name=Bob KNOW_CLEAR");
        TestSupport.waitFor("the star", () -> "★".equals(TestSupport.text(irs, R.id.irsButtonRecord)));
        TestSupport.answer(irs, server, R.id.notUnderstandBtn, R.id.notUnderstandBtnWave, "COMMAND device=1 name=Bob KNOW_UNCLEAR");
        TestSupport.waitFor("the mark", () -> "!".equals(TestSupport.text(irs, R.id.irsButtonRecord)));

        // Port 1 is one the StandIn does not listen on, so the next answer cannot be sent and the
        // app shows SEND_IRS_FAIL.
        EBookHTTPClient.setServerPort("1");
        irs.findViewById(R.id.irsNumber5).performClick();
        // The toast text starts with a space, which the comparison must include.
        TestSupport.waitFor("the error", () -> " SEND_IRS_FAIL".equals(ShadowToast.getTextOfLatestToast()));
        // The port is restored from the stored preferences because EBookHTTPClient keeps it in a
        // static setting that later tests reuse.
        EBookHTTPClient.setServerPort(PreferencesUtil.getInstance().getServerPort());
    }

    @Test
    public void messagesComeAndGo() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        server.command("msg Page 12, please");
        TestSupport.waitFor("the message notice", () -> TestSupport.imageOf(irs, R.id.messageButton) == R.drawable.btn_message_notice);

        irs.findViewById(R.id.messageButton).performClick();
        MessengerActivity messenger = (MessengerActivity) TestSupport.startNext(irs).get();
        ListView list = messenger.findViewById(R.id.msg_list);
        TextMessage teacher = (TextMessage) list.getAdapter().getItem(0);
        assertEquals("Page 12, please", teacher.getText());
        // Teacher messages show the teacher_message_title string as the sender name, not a roster
        // name.
        assertEquals(messenger.getString(R.string.teacher_message_title), teacher.getSenderName());

        ((EditText) messenger.findViewById(R.id.msg_edit)).setText("Which exercise?");
        messenger.findViewById(R.id.msg_send).performClick();
        // The question mark is escaped because await takes a regular expression.
        server.await("MESSAGE device=1 name=Bob text=Which exercise\\?");
        TestSupport.waitFor("the sent message", () -> list.getAdapter().getCount() == 2);
        assertFalse(((TextMessage) list.getAdapter().getItem(1)).isInBound());

        char[] tooLong = new char[451];
        Arrays.fill(tooLong, 'x');
        ((EditText) messenger.findViewById(R.id.msg_edit)).setText(new String(tooLong));
        messenger.findViewById(R.id.msg_send).performClick();
        // The toast is a space, the limit string, two spaces, then length/limit. For 451
        // characters against a 450 limit this gives "451/450". The list stays at 2 items because
        // nothing is sent.
        assertEquals(" " + messenger.getString(R.string.send_message_limit) + "  451/450", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) messenger.findViewById(R.id.msg_edit)).setText("   ");
        messenger.findViewById(R.id.msg_send).performClick();
        // A normal send opens a progress dialog, so the latest dialog here is the one from the
        // send above. Whitespace-only text must leave it closed.
        assertFalse("blank text opens no progress dialog", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsShowTheRosterAndTheirPagesThenLogOut() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        irs.findViewById(R.id.settingBtn).performClick();
        SettingActivity settings = (SettingActivity) TestSupport.startNext(irs).get();
        // The roster name, ID, class, group and host address come from what the server returned at
        // join time.
        assertEquals("Bob", TestSupport.text(settings, R.id.settingRosterName));
        assertEquals("002", TestSupport.text(settings, R.id.settingRosterID));
        assertEquals("Class 7A", TestSupport.text(settings, R.id.settingClassName));
        assertEquals("Group A", TestSupport.text(settings, R.id.settingGroupName));
        assertEquals("127.0.0.1", TestSupport.text(settings, R.id.settinghostaddr));

        // Each row opens a fragment on the back stack. The loop checks that both the about and the
        // terms-of-use rows open exactly one entry and close it again.
        for (int row : new int[]{R.id.aboutLay, R.id.termOfUseLay}) {
            View view = settings.findViewById(row);
            // The rows react to raw touches, not clicks, so a down at time 0 and an up at time 50
            // at point (1,1) are dispatched by hand.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
            TestSupport.idle();
            // Pending fragment transactions are run at once so the back stack count is current.
            settings.getFragmentManager().executePendingTransactions();
            assertEquals(1, settings.getFragmentManager().getBackStackEntryCount());
            // Back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
            assertTrue(settings.getFragmentManager().popBackStackImmediate());
            assertEquals(0, settings.getFragmentManager().getBackStackEntryCount());
        }
        settings.findViewById(R.id.setting_return).performClick();
        // The return button starts IRSActivity rather than only finishing the settings screen.
        assertEquals(IRSActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.startNext(settings).get() instanceof LoginActivity);
        // Logout clears the login flag, empties the connect protocol and resets the device OID to
        // -1.
        assertFalse(PreferencesUtil.getInstance().getIsLogin());
        assertEquals("", PreferencesUtil.getInstance().getConnectProtocol());
        assertEquals(-1, PreferencesUtil.getInstance().getDeviceOID());
    }

    @Test
    public void teacherEventsReachTheAnswerScreen() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        server.command("compare on");
        TestSupport.waitFor("the beam button lit", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare_notice);
        server.command("compare off");
        TestSupport.waitFor("the beam button dimmed", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare);

        // A mode change pushed while logged in logs the student out. The login screen is started
        // from the application, so shadowOf(app) is asked for it, not the answer screen.
        server.command("mode 62002");
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor("the logout", () -> !PreferencesUtil.getInstance().getIsLogin());
        assertEquals(app.getString(R.string.relogin_for_mode_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.command("mode 62003");
        // The test joins again as Carol with her password "carol3" so the revoke below has a
        // logged-in session to end.
        TestSupport.join("127.0.0.1", null, "3 Carol", "carol3");
        // Revoking the session logs out with the relogin_for_invalid_token hint instead of the
        // mode-change one.
        server.command("revoke");
        TestSupport.waitFor("the logout", () -> !PreferencesUtil.getInstance().getIsLogin());
        assertEquals(app.getString(R.string.relogin_for_invalid_token), ShadowToast.getTextOfLatestToast());
    }
}
