/*
 * These tests cover joining the classroom StandIn from the login screen, which is shared by the
 * class, started once and stopped after. Most tests first send the StandIn a "mode" command, then
 * launch LoginActivity and connect by typed address, announced classroom or scanned QR code.
 * Depending on the mode, a PIN dialog, a roster pick or a per-student password follows. Each
 * successful path ends on the answer screen, where assertRoster checks who joined. Failing paths
 * are checked through the error text of the fragment tagged CLASSROOM_FRAGMENT or
 * AUTHENTICATION_FRAGMENT, or through a toast.
 */
package com.velnedor.hiLearningMobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.StandIn;
import com.velnedor.hiLearningMobile.TestSupport;
import com.velnedor.hiLearningMobile.irs.IRSActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Joining the classroom server: job 2 by its typed address in each of its modes, job 3 by its UDP
 * announcement, job 4 by QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinClassroomTest {
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn("classroom");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Class and group can be filled in after the screen opens, so the helper waits for those two
     * before checking the name and ID straight away.
     */
    static void assertRoster(Activity irs, String name, String id, String group, String className) throws Exception {
        TestSupport.waitFor("the roster on the answer screen", () -> className.equals(TestSupport.text(irs, R.id.rosterClass)) && group.equals(TestSupport.text(irs, R.id.rosterGroup)));
        assertEquals(name, TestSupport.text(irs, R.id.rosterName));
        assertEquals(id, TestSupport.text(irs, R.id.msg_roster_id));
    }

    @Test
    public void serverModeChecksThePinThenListsTheStudents() throws Exception {
        // The mode is set before launching so the server answers the connect in that mode. The
        // StandIn keeps the mode for later tests.
        server.command("mode 62001");
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "127.0.0.1");
        // A wrong PIN ("0000") leaves the login screen showing info_error; the next connect with
        // "1234" gets through.
        TestSupport.answerDialog("0000");
        assertEquals(login.getString(R.string.info_error), TestSupport.errorText(login, "CLASSROOM_FRAGMENT"));

        TestSupport.connect(login, "127.0.0.1");
        TestSupport.answerDialog("1234");
        TestSupport.pickAndLogin(login, "2 Bob");

        assertRoster(TestSupport.awaitIRS(login), "Bob", "002", "Group A", "Class 7A");
    }

    @Test
    public void rosterShownAgainAfterLeavingTheAppListsEachStudentOnce() throws Exception {
        server.command("mode 62001");
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "127.0.0.1");
        TestSupport.answerDialog("1234");
        // rosterRows returns the rows showing the given entry; exactly one "1 Alice" row is
        // expected once the roster loads.
        TestSupport.waitFor("the roster", () -> TestSupport.rosterRows(login, "1 Alice").size() == 1);

        // Pausing and resuming the activity, then connecting again, must not add the roster a
        // second time: Alice must still have one row.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        TestSupport.idle();
        TestSupport.connect(login, "127.0.0.1");
        TestSupport.pickAndLogin(login, "3 Carol");
        assertEquals(1, TestSupport.rosterRows(login, "1 Alice").size());
        assertRoster(TestSupport.awaitIRS(login), "Carol", "003", "Group B", "Class 7A");
    }

    @Test
    public void addressWithNoServerShowsTheConnectError() throws Exception {
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "127.0.0.2");
        TestSupport.waitFor("the connect error", () -> login.getString(R.string.connect_error).equals(TestSupport.errorText(login, "CLASSROOM_FRAGMENT")));
    }

    @Test
    public void clientModeAsksEachStudentsPassword() throws Exception {
        server.command("mode 62003");
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "127.0.0.1");
        TestSupport.pickAndLogin(login, "3 Carol");
        TestSupport.answerDialog("wrong");
        // A wrong password reaches the server as an AUTH line for roster 3 before the app shows
        // info_error.
        server.await("AUTH device=2 roster=3 wrong-password");
        TestSupport.waitFor("the password error", () -> login.getString(R.string.info_error).equals(TestSupport.errorText(login, "AUTHENTICATION_FRAGMENT")));

        // The authentication fragment's login button asks for the password again without
        // reconnecting.
        login.findViewById(R.id.authentication_login_btn).performClick();
        TestSupport.answerDialog("carol3");
        assertRoster(TestSupport.awaitIRS(login), "Carol", "003", "Group B", "Class 7A");
    }

    @Test
    public void groupModeListsTheGroups() throws Exception {
        server.command("mode 62002");
        LoginActivity login = TestSupport.launch();
        TestSupport.connect(login, "127.0.0.1");
        TestSupport.answerDialog("1234");
        TestSupport.pickAndLogin(login, "2 Group B");

        IRSActivity irs = TestSupport.awaitIRS(login);
        // In this mode the picked group stands where a student name would be, and its ID fills the
        // roster ID field.
        assertEquals("Group B", TestSupport.text(irs, R.id.rosterName));
        assertEquals("002", TestSupport.text(irs, R.id.msg_roster_id));
    }

    @Test
    public void announcedClassroomIsListedAndPickedToConnect() throws Exception {
        server.command("mode 62001");
        LoginActivity login = TestSupport.launch();
        View classroom = login.getSupportFragmentManager().findFragmentByTag("CLASSROOM_FRAGMENT").getView();
        // The count badge only becomes visible once an announcement has been collected; one server
        // gives "1".
        TestSupport.waitFor("the count badge", () -> classroom.findViewById(R.id.udpNum).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) classroom.findViewById(R.id.udpNumText)).getText().toString());

        classroom.findViewById(R.id.udpContent).performClick();
        // Opening the list puts a bitmap copy of the screen behind it as the blurred background.
        assertTrue(login.findViewById(R.id.blur_background).getBackground() instanceof BitmapDrawable);
        ListView list = login.findViewById(R.id.broadcast_classroom);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.classroom_ip)).getText().toString());
        assertEquals("Class 7A", ((TextView) row.findViewById(R.id.classroom_name)).getText().toString());
        // Picking a row closes the list and copies its address into the input field, then the PIN
        // dialog follows as for a typed address.
        list.performItemClick(row, 0, 0);

        assertNull(login.findViewById(R.id.broadcast_classroom));
        assertEquals("127.0.0.1", ((TextView) classroom.findViewById(R.id.inputEdit)).getText().toString());
        TestSupport.answerDialog("1234");
        TestSupport.pickAndLogin(login, "1 Alice");
        assertRoster(TestSupport.awaitIRS(login), "Alice", "001", "Group A", "Class 7A");
    }

    @Test
    public void qrCodeVersion1JoinsWithoutThePinDialog() throws Exception {
        server.command("mode 62001");
        LoginActivity login = TestSupport.launch();
        // The printed code holds address, roster ID and PIN separated by commas. It carries the
        // PIN, so no PIN dialog is answered.
        TestSupport.scan(login, "127.0.0.1,2,1234,");
        TestSupport.pickAndLogin(login, "2 Bob");
        assertRoster(TestSupport.awaitIRS(login), "Bob", "002", "Group A", "Class 7A");
    }

    @Test
    public void qrCodeVersion2JoinsByItsServiceCode() throws Exception {
        server.command("mode 62001");
        LoginActivity login = TestSupport.launch();
        String json = "{\"serviceCode\":\"EBS1\",\"ip\":\"127.0.0.1\",\"studentID\":\"2\",\"userName\":\"Carol\",\"pinCode\":\"1234\"}";
        // This code is a URL whose s parameter is the JSON in URL-safe Base64 with no line breaks.
        // The app reads the address and PIN from it.
        TestSupport.scan(login, "http://127.0.0.1/join?s=" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
        TestSupport.pickAndLogin(login, "3 Carol");
        assertRoster(TestSupport.awaitIRS(login), "Carol", "003", "Group B", "Class 7A");
    }

    @Test
    public void qrCodeThatDoesNotDecodeShowsTheFailureHint() throws Exception {
        LoginActivity login = TestSupport.launch();
        // "%%%" is not Base64, so the scan ends in the qrcode_fail toast and no connect.
        TestSupport.scan(login, "http://127.0.0.1/join?s=%%%");
        assertEquals(login.getString(R.string.qrcode_fail), ShadowToast.getTextOfLatestToast());
        // An interrupted camera permission request gives empty arrays
        login.onRequestPermissionsResult(10, new String[0], new int[0]);
    }
}
