/*
 * These tests drive the student app against a StandIn started as "cloud". One StandIn is started
 * before the class and stopped after it, so every test shares it. Each test first joins through
 * joinAsAlice. It then either taps the UI and waits for the StandIn to print a line matching a
 * regular expression, or sends the StandIn a command and waits for a view to change.
 * TestSupport.startNext(...).get() gives the activity that the given one started, so each screen
 * reached by a click can be checked.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.velnedor.hiLearningMobile.DCBeamActivity;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.StandIn;
import com.velnedor.hiLearningMobile.TestSupport;
import com.velnedor.hiLearningMobile.beam.BeamPictureActivity;
import com.velnedor.hiLearningMobile.dc.DCPictureActivity;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.messenger.MessengerActivity;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteachclient.metadata.TextMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * In class over the cloud service: job 6 answers, 7 messages, 8 pushed pages, 9 a photo as a page,
 * 10 a photo as a beam, 13 the compare notice.
 */
@RunWith(RobolectricTestRunner.class)
public class InCloudClassTest {
    /**
     * Shared by every test in the class, so state a test changes on it, such as the compare state,
     * carries over to the tests run after it.
     */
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
     * Package-private and static so other tests can join the same way. The "123456" passed here is
     * the code that reappears in the SEND line and the blob paths the tests expect.
     */
    static IRSActivity joinAsAlice() throws Exception {
        return TestSupport.join("123456", "4321", "1 Alice", null);
    }

    @Test
    public void answersReachTheTeacherAndAreEchoed() throws Exception {
        IRSActivity irs = joinAsAlice();
        // answer taps the answer button and its wave view, then awaits a StandIn line. Button 3
        // must produce answer=2 with the label (3); the parentheses are escaped because the
        // pattern is a regular expression.
        TestSupport.answer(irs, cloud, R.id.irsNumber3, R.id.irsNumberWave3, "ANSWER device=.* name=Alice answer=2 \\(3\\)");
        // The cloud echoes the answer back, and the record button then shows the tapped label "3".
        TestSupport.waitFor("the echo", () -> "3".equals(TestSupport.text(irs, R.id.irsButtonRecord)));
        TestSupport.answer(irs, cloud, R.id.understandBtn, R.id.understandBtnWave, "ANSWER device=.* name=Alice answer=9 \\(understand\\)");
        // An "understand" answer is echoed as a star on the same record button, replacing the
        // previous "3".
        TestSupport.waitFor("the star", () -> "★".equals(TestSupport.text(irs, R.id.irsButtonRecord)));
        TestSupport.answer(irs, cloud, R.id.notUnderstandBtn, R.id.notUnderstandBtnWave, "ANSWER device=.* name=Alice answer=11 \\(not understand\\)");
        TestSupport.waitFor("the mark", () -> "!".equals(TestSupport.text(irs, R.id.irsButtonRecord)));
    }

    @Test
    public void messagesComeAndGo() throws Exception {
        IRSActivity irs = joinAsAlice();
        cloud.command("msg Read chapter 2");
        // An incoming message only swaps the message button's drawable to the notice image; the
        // messenger screen is not opened until the click below.
        TestSupport.waitFor("the message notice", () -> TestSupport.imageOf(irs, R.id.messageButton) == R.drawable.btn_message_notice);
        irs.findViewById(R.id.messageButton).performClick();
        MessengerActivity messenger = (MessengerActivity) TestSupport.startNext(irs).get();
        ListView list = messenger.findViewById(R.id.msg_list);
        // Item 0 is the teacher's message received before the messenger opened, so the list
        // already holds it on start.
        assertEquals("Read chapter 2", ((TextMessage) list.getAdapter().getItem(0)).getText());

        ((EditText) messenger.findViewById(R.id.msg_edit)).setText("Done!");
        messenger.findViewById(R.id.msg_send).performClick();
        // Waiting for the StandIn's MESSAGE line first proves the text left the device before the
        // list is checked for the local copy.
        cloud.await("MESSAGE device=.* name=Alice text=Done!");
        TestSupport.waitFor("the sent message", () -> list.getAdapter().getCount() == 2);
        // The second item is the student's own message, so it is marked as not inbound.
        assertFalse(((TextMessage) list.getAdapter().getItem(1)).isInBound());

        // 451 characters is one over the limit that the classroom test's toast reports as 451/450.
        char[] tooLong = new char[451];
        Arrays.fill(tooLong, 'y');
        ((EditText) messenger.findViewById(R.id.msg_edit)).setText(new String(tooLong));
        messenger.findViewById(R.id.msg_send).performClick();
        // No event arrives when nothing is sent, so the test sleeps and drains the main looper
        // before checking that no matching MESSAGE line was printed.
        Thread.sleep(500);
        TestSupport.idle();
        assertFalse(cloud.printed("MESSAGE .*yyyy.*"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void pushedPagesAreDownloadedUnlessNotNewer() throws Exception {
        // Clearing stored pages first makes the pushed slide count as new, so the new-page icon
        // can appear.
        TestSupport.clearPages();
        IRSActivity irs = joinAsAlice();
        File folder = Files.createTempDirectory("pages").toFile();
        Files.copy(TestSupport.PICTURE.toPath(), new File(folder, "slide1.png").toPath());
        cloud.command("push " + new File(folder, "slide1.png"));
        TestSupport.waitFor("the new page icon", () -> TestSupport.imageOf(irs, R.id.pagePushButton) == R.drawable.pagereceive_new);
        irs.findViewById(R.id.pagePushButton).performClick();
        FragmentActivity gallery = (FragmentActivity) TestSupport.startNext(irs).get();
        // The gallery lists exactly the one page pushed so far.
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.gallery_recycleview)).getAdapter().getItemCount());

        // With the stored download time at Long.MAX_VALUE, no pushed page can be newer, so the
        // second push must be skipped.
        PreferencesUtil.getInstance().setDownloadFileTimeStamp(Long.MAX_VALUE);
        Files.copy(TestSupport.PICTURE.toPath(), new File(folder, "slide2.png").toPath());
        cloud.command("push " + new File(folder, "slide2.png"));
        // The SEND line only shows that the StandIn sent the push. The sleep and idle give the app
        // time to act on it before the file is checked for absence.
        cloud.await("SEND code=123456 action=Page.Push");
        Thread.sleep(1000);
        TestSupport.idle();
        assertFalse(new File(TestSupport.PAGE_PUSH, "slide2.png").exists());
    }

    @Test
    public void photoAsAPageGoesToBlobStorageThenToTheTeacher() throws Exception {
        IRSActivity irs = joinAsAlice();
        irs.findViewById(R.id.dcPictureButton).performClick();
        DCPictureActivity photo = (DCPictureActivity) TestSupport.startNext(irs).get();
        // Area button 4 selects the zone, which the expected PAGEPUSH line carries as zone=4.
        photo.findViewById(R.id.cameraAreaButton4).performClick();
        TestSupport.pickFromAlbum(photo);
        photo.findViewById(R.id.photoSend).performClick();
        // The blob name sits under the join code 123456/ and ends in _M-123456-1_1.jpg.
        // exists=true requires the blob to be present when the teacher is told.
        cloud.await("PAGEPUSH device=.* name=Alice zone=4 blob=123456/.*_M-123456-1_1.jpg exists=true");
        TestSupport.waitFor("the success hint", () -> photo.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));

        // Replacing the stored service info with one whose blobSasToken carries a bad signature
        // makes the next upload to blob storage fail.
        CorePreferencesUtil.getInstance().setServiceInfo(new JSONObject("{\"blobSasToken\":\"?sig=forged\"}"));
        TestSupport.pickFromAlbum(photo);
        photo.findViewById(R.id.photoSend).performClick();
        TestSupport.waitFor("the failure hint", () -> photo.getString(R.string.upload_file_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Even after a failed upload, the local upload file named by DCBeamActivity must be gone.
        assertFalse(new File(DCBeamActivity.uploadFileNameString).exists());
    }

    @Test
    public void compareNoticeLightsTheBeamButtonForAPhotoAsABeam() throws Exception {
        IRSActivity irs = joinAsAlice();
        // "state on" and "state off" switch the beam button between the notice and plain compare
        // drawables. The cycle is run once before the beam is opened.
        cloud.command("state on");
        TestSupport.waitFor("the beam button lit", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare_notice);
        cloud.command("state off");
        TestSupport.waitFor("the beam button dimmed", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare);

        cloud.command("state on");
        TestSupport.waitFor("the beam button lit", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare_notice);
        irs.findViewById(R.id.beamPictureButton).performClick();
        BeamPictureActivity beam = (BeamPictureActivity) TestSupport.startNext(irs).get();
        TestSupport.pickFromAlbum(beam);
        beam.findViewById(R.id.photoSend).performClick();
        // A photo sent as a beam uses the same blob naming as a page but has no zone field.
        cloud.await("BEAMPUSH device=.* name=Alice blob=123456/.*_M-123456-1_1.jpg exists=true");
        TestSupport.waitFor("the success hint", () -> beam.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));
        // The compare state is switched off again because the StandIn outlives this test.
        cloud.command("state off");
    }
}
