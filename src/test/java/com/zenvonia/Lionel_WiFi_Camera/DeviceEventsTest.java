/*
 * Robolectric tests that save devices with AppHarness.saveCam, start the app, and check what the
 * list activity, the P2PCommSev service, the notification manager, the database and files on disk
 * show once the devices answer. The tests cover snapshot files and list thumbnails, alarm records
 * and the notification that leads back to the list, a sensor's alarm being cleared, and recording
 * downloads. Some tests stop the harness and start a new one to check what survives a restart.
 * Only the database, read through count, and the files on disk carry over a restart; each check
 * afterwards goes through the new harness held in app.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    /**
     * Reassigned by the restart tests, so tearDown always stops the harness that is running at the
     * end.
     */
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs after every test, including those that already stopped one harness and started
        // another.
        app.stop();
    }

    /** AppHarness.start with the SD card unmounted. */
    void startWithoutSdCard() {
        // Set before MainActivity is built, so the app's start-up already finds the card
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is built from the intent that MainActivity queued, so it receives the same
        // extras; getNextStartedService takes that intent off the queue, so it can be read only
        // once.
        app.serviceController = Robolectric.buildService(P2PCommSev.class, shadowOf(app.main).getNextStartedService());
        // create and then startCommand run the service's start path, as the system would.
        app.service = app.serviceController.create().startCommand(0, 1).get();
        // The list screen is built from the activity intent MainActivity queued, after the service
        // intent has been taken.
        app.listController = Robolectric.buildActivity(CamListActivity.class, shadowOf(app.main).getNextStartedActivity()).setup();
        app.list = app.listController.get();
        AppHarness.idle(1000);
    }

    TextView rowText(String uid, int id) {
        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // Assumes the adapter lists devices in the same order as AppContextHolder.devices.
        int pos = AppContextHolder.getInstance().devices.indexOf(app.device(uid));
        // ListView children exist only for visible rows, so the index is shifted; a device at
        // index 3 with first visible row 2 is child 1.
        return (TextView) rows.getChildAt(pos - rows.getFirstVisiblePosition()).findViewById(id);
    }

    static List<Notification> notifications() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Reads what was posted through Robolectric's shadow of the system NotificationManager.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static int count(String sql) {
        // Runs a single-value query on the app's database and narrows the long result to int.
        return (int) android.database.DatabaseUtils.longForQuery(AppDatabase.getInstance().getReadableDatabase(), sql, null);
    }

    static String snapshotPath(String uid) {
        // Builds the path with the same helper the app uses, so the test looks where the app
        // writes.
        return new ImagePathHelper(RuntimeEnvironment.getApplication()).getSnapshotFileName(uid);
    }

    @Test
    public void camerasComingOnlineSendPicturesThatTheListShows() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Yard", "CAM000002", "8888", 0);
        app.start();

        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        for (int i = 0; i < 2; ++i) {
            P2PCamDevice dev = (P2PCamDevice) rows.getAdapter().getItem(i);
            assertTrue(new File(snapshotPath(dev.getUid())).length() > 0);
            assertNotNull(dev.getSnapshot());
            ImageView thumb = (ImageView) rows.getChildAt(i).findViewById(R.id.imgSnap);
            // assertSame requires the row to show the very Bitmap object the device holds.
            assertSame(dev.getSnapshot(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());
        }
    }

    @Test
    public void withoutSdCardNoPictureIsSavedAndTheListSaysSo() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        startWithoutSdCard();

        // Compares the toast to the resource string rather than literal text.
        assertEquals(app.list.getString(R.string.stralm_NoSDCard), ShadowToast.getTextOfLatestToast());
        // The device still counts as online; only saving the picture is skipped.
        assertTrue(app.device("CAM000001").isDeviceOnline());
        assertFalse(new File(snapshotPath("CAM000001")).exists());
        assertNull(app.device("CAM000001").getSnapshot());
    }

    @Test
    public void alarmMessagesBecomeRecordsAndANotificationThatOpensTheList() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();

        // Two alarm records are expected, with ids 11 and 12, and the device keeps the later one,
        // 12, as its last alarm.
        assertEquals(2, count("SELECT COUNT(*) FROM alarmrec WHERE alm_recid IN (11, 12)"));
        assertEquals(12, app.device("CAM000001").lastAlarmRec.getRECID());
        // Two records still give a single notification, titled with the camera's saved name.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Door", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(app.service.alarmPending);

        // getSavedIntent recovers the intent inside the PendingIntent; handing it to the running
        // MainActivity acts as a tap on the notification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        app.main.onNewIntent(tap);
        assertEquals(0, notifications().size());
        assertFalse(app.service.alarmPending);
        Intent list = shadowOf(app.main).getNextStartedActivity();
        assertEquals(CamListActivity.class.getName(), list.getComponent().getClassName());
        // The flag is tested with a bitwise AND because other flags may be set too.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void aFreshMainActivityFromTheNotificationRemovesIt() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

        // A newly created MainActivity receiving the tap intent must clear the notification and
        // the pending flag just as onNewIntent does.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(0, notifications().size());
        assertFalse(app.service.alarmPending);
    }

    @Test
    public void seenMessagesAreNotDeliveredAgainAfterARestart() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        assertEquals(1, notifications().size());
        app.stop();
        // Stopping the harness removes the notification.
        assertEquals(0, notifications().size());

        app = new AppHarness().start();
        // After the restart there are still exactly two records, so the messages already seen were
        // not stored again.
        assertEquals(2, count("SELECT COUNT(*) FROM alarmrec"));
        assertEquals(0, notifications().size());
        assertFalse(app.service.alarmPending);
    }

    @Test
    public void sensorShowsItsAlarmUntilItsActionButtonClearsIt() {
        AppHarness.saveCam("Hall", "SN2000001", "1234", 2);
        app.start();
        assertEquals("Online, Alarm", rowText("SN2000001", R.id.tvStatus).getText().toString());

        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        // Child 0 is the sensor's row because it is the only saved device.
        rows.getChildAt(0).findViewById(R.id.btnAction).performClick();
        AppHarness.idle(100);
        assertEquals("Online", rowText("SN2000001", R.id.tvStatus).getText().toString());
    }

    @Test
    public void twoRecordingsDownloadOneCutOffByARestartAndResumed() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        P2PCamDevice cam = app.device("CAM000001");
        assertTrue(cam.requestSdCardFiles());
        assertTrue(cam.readRecFiles());
        assertEquals(2, cam.recFileItems.size());
        String[] paths = new String[2];
        int[] sizes = new int[2];
        for (int i = 0; i < 2; ++i) {
            P2PDataRecFileItem item = cam.recFileItems.get(i);
            assertTrue(cam.downloadRecFile(item));
            // The media path and expected size are kept before any waiting, while the record task
            // still exists.
            paths[i] = cam.findRecordTask(item.NamePath).getMediaPath();
            sizes[i] = item.Size;
        }
        AppHarness.idle(120);
        long cut = new File(paths[0]).length();
        // After a short idle the first file must be partly written: longer than 0 and shorter than
        // its size.
        assertTrue(cut > 0 && cut < sizes[0]);
        app.stop();

        app = new AppHarness().start();
        // After the restart both files reach their full listed sizes, so the cut-off download was
        // resumed.
        for (int i = 0; i < 2; ++i)
            assertEquals(sizes[i], new File(paths[i]).length());
        // Both downloads end as mediarec rows with rec_type 2 and rec_status 1, and no row is left
        // with rec_status 0.
        assertEquals(2, count("SELECT COUNT(*) FROM mediarec WHERE rec_type = 2 AND rec_status = 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM mediarec WHERE rec_status = 0"));
        // The finished download no longer has a record task.
        assertNull(app.device("CAM000001").findRecordTask(new File(paths[0]).getName()));
    }

    @Test
    public void aStoppedDownloadEndsWithItsRecord() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        P2PCamDevice cam = app.device("CAM000001");
        cam.requestSdCardFiles();
        cam.readRecFiles();
        P2PDataRecFileItem item = cam.recFileItems.get(0);
        cam.downloadRecFile(item);
        String path = cam.findRecordTask(item.NamePath).getMediaPath();
        AppHarness.idle(60);
        // The length is read right after stopping; the long idle that follows must leave it
        // unchanged.
        cam.stopRecordTask(item.NamePath);
        long stopped = new File(path).length();
        AppHarness.idle(1000);

        assertEquals(stopped, new File(path).length());
        assertTrue(stopped < item.Size);
        assertNull(cam.findRecordTask(item.NamePath));
        // A stopped download leaves no row in mediarec.
        assertEquals(0, count("SELECT COUNT(*) FROM mediarec"));
    }
}
