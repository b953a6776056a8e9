/*
 * Checks a cold start with two saved cameras. The app lists both: CAM000001 comes up online, and
 * NOSUCH001 stays offline with "Device offline" as its status. Pressing Back on the list then
 * finishes the list and the main activity and stops the communication service.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.view.KeyEvent;
import android.widget.ListView;

import com.zenvonia.p2pComm.P2PCommSev;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startListsSavedCamerasOnlineAndOfflineAndBackLeaves() {
        // Cameras are written to the database before start, so the list is built from stored rows
        // rather than from user input.
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        AppHarness.saveCam("Shed", "NOSUCH001", "1234", 0);
        app.start();

        ListView rows = (ListView) app.list.findViewById(R.id.lstFun);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(app.device("CAM000001").isDeviceOnline());
        assertEquals("Online", app.device("CAM000001").getDisplayStatus());
        assertFalse(app.device("NOSUCH001").isDeviceOnline());
        assertEquals("Device offline", app.device("NOSUCH001").getDisplayStatus());

        // The key event goes straight to onKeyDown; no key dispatch through the window is
        // simulated.
        app.list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.list.isFinishing());
        assertTrue(app.main.isFinishing());
        assertEquals(P2PCommSev.class.getName(), shadowOf(app.main).getNextStoppedService().getComponent().getClassName());
    }
}
