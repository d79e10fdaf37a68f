/*
 * These unit tests check rules in the client's own classes directly, without a server. They check
 * the parsing of the comma-separated printed QR code and how UDP announcements are merged per
 * server. They also check saved logins looked up by server and device, Base64 text round trips,
 * photo scaling, and detection of a mode change. Each test builds its objects fresh, apart from
 * the PreferencesUtil and HiLearningMiniUtil singletons used in the last one.
 */
package com.velnedor.hiteach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velnedor.commonutils.utils.Base64Utils;
import com.velnedor.hiLearningMobile.dc.BitmapUtil;
import com.velnedor.hiLearningMobile.util.HiLearningMiniUtil;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiteach.metadata.QRCodeInfo;
import com.velnedor.hiteachclient.metadata.UserInfoSynchronizer;
import com.velnedor.network.metadata.HostServiceInfoCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the joining and in-class jobs rest on, in the client's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    @Test
    public void printedQrCodeFieldsMayBeMissing() {
        // Fields are split on commas in order: host IP, roster ID, PIN code, password.
        QRCodeInfo.QRCodeServiceInfo full = QRCodeInfo.QRCodeServiceInfoUtils.parseFields("10.0.0.5,7,4321,pw");
        assertEquals("10.0.0.5", full.getHostIP());
        assertEquals(7, full.getRosterID());
        assertEquals("4321", full.getPinCode());
        assertEquals("pw", full.getPassword());
        // A roster ID that is not a number ("x") falls back to 1, and missing PIN and password
        // become empty strings rather than null.
        QRCodeInfo.QRCodeServiceInfo bare = QRCodeInfo.QRCodeServiceInfoUtils.parseFields("10.0.0.5,x");
        assertEquals(1, bare.getRosterID());
        assertEquals("", bare.getPinCode());
        assertEquals("", bare.getPassword());
    }

    @Test
    public void announcementsListEachServerOnceWithItsLastClassName() {
        HostServiceInfoCollector collector = new HostServiceInfoCollector(false);
        // An announcement that does not start with SERVICE is not listed.
        collector.addServiceInfo("hello");
        collector.addServiceInfo("SERVICE,10.0.0.5,Class 7A");
        collector.addServiceInfo("SERVICE,10.0.0.6,Class 8B");
        // The same IP again replaces its class name instead of adding a row. Everything after the
        // second comma is the class name, so "Class 7A, after lunch" survives whole. The first
        // server stays at index 0, giving 2 entries.
        collector.addServiceInfo("SERVICE,10.0.0.5,Class 7A, after lunch");
        assertEquals(2, collector.getServiceInfoList().size());
        assertEquals("Class 7A, after lunch", collector.getServiceInfoList().get(0).getClassName());
    }

    @Test
    public void savedLoginsAreKeptPerServerAndDevice() {
        UserInfoSynchronizer saved = new UserInfoSynchronizer(RuntimeEnvironment.getApplication());
        saved.addUserInfo("u3", "carol3", "10.0.0.5", 2);
        // Saving writes through the application, so a new instance built from the same application
        // can load the entry.
        saved.saveAllUserInfo();

        UserInfoSynchronizer loaded = new UserInfoSynchronizer(RuntimeEnvironment.getApplication());
        loaded.loadAllUserInfo();
        // A login is found only by server and device together: device 1 misses and leaves the
        // password empty, while device 2 finds "carol3".
        assertFalse(loaded.setCurrentUserInfo("10.0.0.5", 1));
        assertEquals("", loaded.getUserPasswd());
        assertTrue(loaded.setCurrentUserInfo("10.0.0.5", 2));
        assertEquals("carol3", loaded.getUserPasswd());
        // After deleteMataData, reloading finds nothing, so the saved data itself is gone, not
        // just the loaded copy.
        loaded.deleteMataData();
        loaded.loadAllUserInfo();
        assertFalse(loaded.setCurrentUserInfo("10.0.0.5", 2));
    }

    @Test
    public void base64TextRoundTripsAndBadInputDecodesToNothing() {
        // The round trip must keep non-ASCII text such as the dash and the star; undecodable input
        // gives "" rather than an exception.
        assertEquals("Frage zu Seite 3 – ☆", Base64Utils.decode(Base64Utils.encode("Frage zu Seite 3 – ☆")));
        assertEquals("", Base64Utils.decode("%%%"));
    }

    @Test
    public void photosShrinkToTheirLongerSide() {
        // The longer side 2732 is cut to 1366, a factor of one half, so the height 1000 becomes
        // 500 and the ratio is kept.
        Bitmap scaled = BitmapUtil.scaleImage(Bitmap.createBitmap(2732, 1000, Bitmap.Config.ARGB_8888), 1366);
        assertEquals(1366, scaled.getWidth());
        assertEquals(500, scaled.getHeight());
        Bitmap small = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // An image whose sides are both within the limit comes back as the same instance, not a
        // copy, and null comes back as null.
        assertTrue(small == BitmapUtil.scaleImage(small, 1366));
        assertNull(BitmapUtil.scaleImage(null, 1366));
    }

    @Test
    public void aNewModeKeepsThePreviousOne() {
        PreferencesUtil.getInstance().setHiTeachMode(62001);
        assertTrue(HiLearningMiniUtil.getInstance().isHiTeachModeChange());
        // Setting the same mode a second time reports no change, because the check compares
        // against the mode stored just before.
        PreferencesUtil.getInstance().setHiTeachMode(62001);
        assertFalse(HiLearningMiniUtil.getInstance().isHiTeachModeChange());
    }
}
