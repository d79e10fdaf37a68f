/*
 * Runs the app against one classroom StandIn process shared by every test in the class, joining as
 * Bob in mode 62001 each time. One test has the server push two pages, then checks the download,
 * the gallery order, the picture viewer across stop and restart, and that bitmap decoding closes
 * its files. The others send an album or camera photo as a page upload or as a beam, and check the
 * server's records and the toast.
 */
package com.velnedor.hiLearningMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.velnedor.hiLearningMobile.beam.BeamPictureActivity;
import com.velnedor.hiLearningMobile.dc.DCPictureActivity;
import com.velnedor.hiLearningMobile.gallery.PictureViewFragment;
import com.velnedor.hiLearningMobile.irs.IRSActivity;
import com.velnedor.hiLearningMobile.util.BitmapResizeProvider;
import com.velnedor.hiteach.EBookHTTPClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Pages and photos over the classroom server: job 8 pushed pages and the gallery, job 9 a photo as
 * a page, job 10 a photo as a beam.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAndPhotosTest {
    /**
     * Shared by all tests; each one joins through joinAsBob, which sets the mode again.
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

    /**
     * Copies the test picture into the folder under the given name, replacing an earlier copy, and
     * tells the server to push that file by its absolute path.
     */
    static void push(File folder, String name) throws Exception {
        File page = new File(folder, name);
        Files.copy(TestSupport.PICTURE.toPath(), page.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.command("push " + page.getAbsolutePath());
    }

    @Test
    public void pushedPagesAreDownloadedAndShownNewestFirst() throws Exception {
        // Without clearing pages left by earlier runs, the gallery count of 2 below would not
        // hold.
        TestSupport.clearPages();
        IRSActivity irs = TestSupport.joinAsBob(server);
        File folder = Files.createTempDirectory("pages").toFile();
        push(folder, "page1.png");
        TestSupport.waitFor("the first page", () -> new File(TestSupport.PAGE_PUSH, "page1.png").isFile());
        // Spaces the pushes more than a second apart, so page2 is newer than page1 even at
        // one-second resolution, and position 0 below must be page2.
        Thread.sleep(1100);
        push(folder, "page2.png");
        TestSupport.waitFor("the new page icon", () -> new File(TestSupport.PAGE_PUSH, "page2.png").isFile() && TestSupport.imageOf(irs, R.id.pagePushButton) == R.drawable.pagereceive_new);

        irs.findViewById(R.id.pagePushButton).performClick();
        ActivityController<? extends Activity> galleryScreen = TestSupport.startNext(irs);
        FragmentActivity gallery = (FragmentActivity) galleryScreen.get();
        RecyclerView grid = gallery.findViewById(R.id.gallery_recycleview);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 0 is the newest page, so tapping it must open page2.png in the picture
        // fragment.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
        PictureViewFragment picture = (PictureViewFragment) gallery.getSupportFragmentManager().findFragmentByTag("pictureViewFragment");
        assertEquals(new File(TestSupport.PAGE_PUSH, "page2.png").getAbsolutePath(), picture.getArguments().getString(PictureViewFragment.EXTRA_PHOTO));
        TestSupport.waitFor("the picture", () -> ((ImageView) picture.getView().findViewById(R.id.img_content)).getDrawable() != null);

        // Leaving the gallery and coming back must not leave the viewer showing nothing or a
        // recycled bitmap.
        galleryScreen.pause().stop().restart().start().resume();
        TestSupport.idle();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) picture.getView().findViewById(R.id.img_content)).getDrawable();
        assertFalse("the picture is shown again on return", shown == null || shown.getBitmap().isRecycled());
        // Counts this process's open descriptors; fifty decodes that each left a file open would
        // add at least 50, so the bound catches that while allowing a few unrelated files.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            BitmapResizeProvider.getInstance().decodeBitmap(new File(TestSupport.PAGE_PUSH, "page2.png"), 100, 100);
        }
        assertTrue("decoding leaves no file open", new File("/proc/self/fd").list().length < openFiles + 50);
        // After recreation the fragment manager must still hold two back stack entries.
        galleryScreen.recreate();
        assertEquals(2, ((FragmentActivity) galleryScreen.get()).getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void photoAsAPageIsUploadedToItsArea() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        irs.findViewById(R.id.dcPictureButton).performClick();
        DCPictureActivity photo = (DCPictureActivity) TestSupport.startNext(irs).get();
        // Sending before any photo is picked must show only the select-photo warning.
        photo.findViewById(R.id.photoSend).performClick();
        assertEquals(photo.getString(R.string.select_photo_warning), ShadowToast.getTextOfLatestToast());

        // Chooses area 2, which the upload record must carry, then picks an album photo, which the
        // app writes to uploadFileNameString.
        photo.findViewById(R.id.cameraAreaButton2).performClick();
        TestSupport.pickFromAlbum(photo);
        String upload = DCBeamActivity.uploadFileNameString;
        assertTrue(new File(upload).isFile());
        photo.findViewById(R.id.photoSend).performClick();
        server.await("UPLOADED file=" + new File(upload).getName() + " bytes=.*");
        server.await("UPLOAD device=1 name=Bob file=.*\\.apack type=1 area=2");
        TestSupport.waitFor("the success hint", () -> photo.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful send deletes the prepared upload file.
        assertFalse(new File(upload).exists());

        photo.findViewById(R.id.radioButtonR).performClick();
        photo.findViewById(R.id.imgRelativeLayout).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertNotNull(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // Plays the camera's part by writing the test picture to uploadTempString, marked as
        // turned 90 degrees in its EXIF data.
        Files.copy(TestSupport.PICTURE.toPath(), new File(DCBeamActivity.uploadTempString).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(DCBeamActivity.uploadTempString);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Bitmap sent = BitmapFactory.decodeFile(DCBeamActivity.uploadFileNameString);
        // Passes only if the app applied the EXIF orientation before writing the file it sends.
        assertTrue("the 64 x 80 photo, taken turned, is sent upright", sent.getWidth() > sent.getHeight());
        // With the client's server port set to 1, the file still arrives, as the UPLOADED line
        // shows, but the send must end with the failure toast.
        EBookHTTPClient.setServerPort("1");
        photo.findViewById(R.id.photoSend).performClick();
        server.await("UPLOADED file=" + new File(DCBeamActivity.uploadFileNameString).getName() + " bytes=.*");
        TestSupport.waitFor("the failure hint", () -> photo.getString(R.string.upload_file_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Puts back the saved port, because static state carries into later tests.
        EBookHTTPClient.setServerPort(com.velnedor.hiLearningMobile.util.PreferencesUtil.getInstance().getServerPort());
    }

    @Test
    public void photoAsABeamGoesOutWhileTheCompareNoticeIsOn() throws Exception {
        IRSActivity irs = TestSupport.joinAsBob(server);
        server.command("compare on");
        // The beam button shows btn_compare_notice once the compare notice is on.
        TestSupport.waitFor("the beam button lit", () -> TestSupport.imageOf(irs, R.id.beamPictureButton) == R.drawable.btn_compare_notice);
        irs.findViewById(R.id.beamPictureButton).performClick();
        BeamPictureActivity beam = (BeamPictureActivity) TestSupport.startNext(irs).get();
        // The beam screen hides the area choice, and its DEMO record carries no area.
        assertEquals(android.view.View.GONE, beam.findViewById(R.id.camera_area_layout).getVisibility());

        TestSupport.pickFromAlbum(beam);
        beam.findViewById(R.id.photoSend).performClick();
        server.await("DEMO device=1 name=Bob file=.*\\.apack");
        TestSupport.waitFor("the success hint", () -> beam.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));
        // Turns the notice back off, so later tests on the shared server do not start with it on.
        server.command("compare off");
    }
}
