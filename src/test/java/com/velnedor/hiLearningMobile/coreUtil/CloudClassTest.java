/*
 * Runs the app against a cloud StandIn process shared by the class. It checks joining by class
 * code, by saved login after a restart and by QR code, then the heartbeat, logout, and a class
 * closed by the teacher. Each test starts with TestSupport.launch or join, which reset the app's
 * singletons, and checks the server's printed records alongside what the screens show. Code 123456
 * asks for a pin, 654321 asks for a member password, and the server rejects 999999 as unknown.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.velnedor.coreservicelib.mqtt.MqttClientAPI;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.StandIn;
import com.velnedor.hiLearningMobile.TestSupport;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.login.LoginActivity;
import com.velnedor.hiLearningMobile.service.HeartBeatService;
import com.velnedor.hiLearningMobile.settings.SettingActivity;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Joining through the cloud service: job 5 by class code (and again by the saved login when the
 * app starts anew), job 4 by a CSU QR code, job 14 the heartbeat, job 12 logout, job 13 the class
 * closed by the teacher.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClassTest {
    private static StandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new StandIn("cloud");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    /**
     * Compares the name, id, subgroup and class labels on the answer screen with the expected
     * text.
     */
    static void assertMember(Activity irs, String name, String id, String subGroup, String className) {
        assertEquals(name, TestSupport.text(irs, R.id.rosterName));
        assertEquals(id, TestSupport.text(irs, R.id.msg_roster_id));
        assertEquals(subGroup, TestSupport.text(irs, R.id.rosterGroup));
        assertEquals(className, TestSupport.text(irs, R.id.rosterClass));
    }

    @Test
    public void classCodeOfAFixedClassAsksThePinThenBindsTheMember() throws Exception {
        LoginActivity login = TestSupport.launch();
        // A six-character address counts as a class code, so the test waits for the announce
        // before the pin dialog.
        TestSupport.connect(login, "123456");
        TestSupport.awaitAnnounce(login, true);
        TestSupport.answerDialog("0000");
        // A wrong pin leaves the classroom screen showing info_error, and the same code can be
        // tried again.
        assertEquals(login.getString(R.string.info_error), TestSupport.errorText(login, "CLASSROOM_FRAGMENT"));

        TestSupport.connect(login, "123456");
        TestSupport.awaitAnnounce(login, true);
        TestSupport.answerDialog("4321");
        TestSupport.pickAndLogin(login, "2 Bob");
        // The server prints ok for the binding of member 2, Bob, and the answer screen then shows
        // Bob, 002, Team A, Class 7A.
        cloud.await("BINDING device=.* member=2 name=Bob ok");
        assertMember(TestSupport.awaitIRS(login), "Bob", "002", "Team A", "Class 7A");
    }

    @Test
    public void classCodeOfAClassClassChecksTheMembersPassword() throws Exception {
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "654321");
        // No pin dialog here: the member list shows directly, and the password is asked after a
        // row is picked.
        TestSupport.awaitAnnounce(login, false);
        TestSupport.pickAndLogin(login, "1 Carol");
        TestSupport.answerDialog("wrong");
        cloud.await("BINDING device=.* member=1 name=Carol fail");
        TestSupport.waitFor("the password error", () -> login.getString(R.string.info_error).equals(TestSupport.errorText(login, "AUTHENTICATION_FRAGMENT")));

        // Tapping login again reopens the password dialog, and the right password lets Carol in.
        login.findViewById(R.id.authentication_login_btn).performClick();
        TestSupport.answerDialog("carol3");
        assertMember(TestSupport.awaitIRS(login), "Carol", "001", "Team B", "Class 8B");
    }

    /**
     * Starts the app anew with the saved login: the class announces itself to the returning
     * device, which binds the member ("member=N name=X") again with no typing.
     */
    static IRSActivity relaunch(String member) throws Exception {
        // The device id appears in both the RETURN and BINDING lines, so it is read once and
        // matched in each.
        String device = CorePreferencesUtil.getInstance().getDeviceId();
        LoginActivity login = TestSupport.launch();
        cloud.await("RETURN device=" + device + " " + member);
        IRSActivity irs = TestSupport.awaitIRS(login);
        // Two ok bindings for this device and member: one from the first join and one from the
        // relaunch.
        assertEquals(2, cloud.count("BINDING device=" + device + " " + member + " ok"));
        return irs;
    }

    @Test
    public void relaunchAfterTheProcessDiedRebindsTheFixedClassMember() throws Exception {
        TestSupport.join("123456", "4321", "2 Bob", null).finish();
        // the process dies: the link drops with no DISCONNECT, and the broker sends the last will
        MqttClientAPI.getInstance().getMqttAndroidClient().disconnectForcibly(0, 0, false);
        // The server logs the last will as a LOGOUT for this device before the app is started
        // again.
        cloud.await("LOGOUT device=" + CorePreferencesUtil.getInstance().getDeviceId());
        assertMember(relaunch("member=2 name=Bob"), "Bob", "002", "Team A", "Class 7A");
    }

    @Test
    public void relaunchInAClassClassRebindsWithTheSavedPassword() throws Exception {
        // Here the link is not dropped first, and relaunch still expects Carol to be bound again
        // with the saved password.
        TestSupport.join("654321", null, "1 Carol", "carol3").finish();
        assertMember(relaunch("member=1 name=Carol"), "Carol", "001", "Team B", "Class 8B");
    }

    @Test
    public void unknownClassCodeShowsTheConnectError() throws Exception {
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "999999");
        // The server logs the unknown code, and the classroom screen shows connect_error.
        cloud.await("REGIST code=999999 device=.* unknown");
        TestSupport.waitFor("the connect error", () -> login.getString(R.string.connect_error).equals(TestSupport.errorText(login, "CLASSROOM_FRAGMENT")));
    }

    @Test
    public void qrCodeWithServiceCodeCSUJoinsTheClass() throws Exception {
        LoginActivity login = TestSupport.launch();
        String json = "{\"serviceCode\":\"CSU\",\"groupNum\":\"123456\",\"pinCode\":\"4321\"}";
        // The link's s parameter carries the JSON as URL-safe Base64 without line breaks: service
        // code CSU, the class code and its pin.
        TestSupport.scan(login, "http://127.0.0.1/join?s=" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
        // The pin comes from the QR code, so the member list shows with no pin dialog.
        TestSupport.awaitAnnounce(login, false);
        TestSupport.pickAndLogin(login, "3 Dave");
        assertMember(TestSupport.awaitIRS(login), "Dave", "003", "Team B", "Class 7A");
    }

    @Test
    public void heartBeatRunsWhileTheSessionLasts() throws Exception {
        IRSActivity irs = TestSupport.join("123456", "4321", "1 Alice", null);
        // Joining only records a start of HeartBeatService, so the test builds the service from
        // that intent and runs its start command.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        ServiceController<HeartBeatService> heartBeat = Robolectric.buildService(HeartBeatService.class, started).create().startCommand(0, 1);
        cloud.await("HEARTBEAT device=" + CorePreferencesUtil.getInstance().getDeviceId());
        // Once a heartbeat has reached the server, destroys the service and finishes the screen.
        heartBeat.destroy();
        irs.finish();
    }

    @Test
    public void logoutTellsTheTeacherAndReturnsToTheLoginScreen() throws Exception {
        IRSActivity irs = TestSupport.join("123456", "4321", "1 Alice", null);
        irs.findViewById(R.id.settingBtn).performClick();
        SettingActivity settings = (SettingActivity) TestSupport.startNext(irs).get();
        assertEquals("Alice", TestSupport.text(settings, R.id.settingRosterName));
        // Logout asks for confirmation in an alert dialog, and its positive button confirms.
        settings.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        cloud.await("LOGOUT device=" + CorePreferencesUtil.getInstance().getDeviceId());
        assertTrue(TestSupport.startNext(settings).get() instanceof LoginActivity);
        // Logout clears the saved connect protocol and member tag to empty strings.
        assertEquals("", PreferencesUtil.getInstance().getConnectProtocol());
        assertEquals("", MqttPreferenceUtil.getInstance().getMemberTag());
    }

    @Test
    public void closedClassShowsItsDialogAndConfirmLogsOut() throws Exception {
        IRSActivity irs = TestSupport.join("123456", "4321", "1 Alice", null);
        // The dialog is recognised by its group_close text.
        cloud.command("close");
        TestSupport.waitFor("the class closed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textInfo)).getText().toString().equals(irs.getString(R.string.group_close)));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the dialog takes the answer screen back to the login screen.
        assertTrue(TestSupport.startNext(irs).get() instanceof LoginActivity);
    }
}
