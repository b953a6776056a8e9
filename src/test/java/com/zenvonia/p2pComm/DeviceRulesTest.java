/*
 * Checks the rules P2PCamDevice keeps for schedule items, the user array, relay and direct links,
 * the management password, reconnects and reboots, and commands sent to a device that is not
 * online. setUp saves two cameras, starts the harness and requires CAM000007 online, so each test
 * begins with a connected dev; the Gate camera is expected to stay offline for the last test.
 * tearDown stops the harness after each test. Time moves only through AppHarness.idle. Checks that
 * read back from the device clear or replace the local data first, so the result cannot come from
 * the app's own copy.
 */
package com.zenvonia.p2pComm;

import com.zenvonia.Lionel_WiFi_Camera.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** P2PCamDevice's own rules, on devices the app created. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    AppHarness app = new AppHarness();
    P2PCamDevice dev;

    @Before
    public void setUp() {
        AppHarness.saveCam("Hall", "CAM000007", "7777", 0);
        AppHarness.saveCam("Gate", "CAM000002", "0000", 0);
        app.start();
        dev = app.device("CAM000007");
        // Every test relies on CAM000007 being connected once start returns.
        assertTrue(dev.isDeviceOnline());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Builds an item of the given type that ends 60 after start, with mask 5 and action 1; sch(1,
     * 100), for example, spans 100 to 160. The tests show that type 1 is accepted as a timer item
     * and type 0 is not.
     */
    static P2PDataSchItem sch(int type, int start) {
        P2PDataSchItem s = new P2PDataSchItem();
        s.SchType = type;
        s.SchMask = 5;
        s.StartTime = start;
        s.EndTime = start + 60;
        s.Action = 1;
        return s;
    }

    @Test
    public void timerItemsCountDownThenEndOnTheDevice() {
        // CAM000007 is expected to list two items, with a timer item at index 1.
        assertTrue(dev.requestSchInfo() && dev.readSchInfo());
        assertEquals(2, dev.schItems.size());
        P2PDataSchItem timer = dev.schItems.get(1);
        // Each hasActiveSchedule call advances the timer. After the first call its SchMask reads
        // 0. The second call still reports an active schedule but drops the timer from schItems.
        // The third finds none active. The reread then gives one item, so the ended timer is gone
        // on the device as well.
        assertTrue(dev.hasActiveSchedule());
        assertEquals(0, timer.SchMask);
        assertEquals(2, dev.schItems.size());
        assertTrue(dev.hasActiveSchedule());
        assertFalse(dev.schItems.contains(timer));
        assertFalse(dev.hasActiveSchedule());
        dev.readSchInfo();
        assertEquals(1, dev.schItems.size());

        P2PDataSchItem added = sch(1, 100);
        assertTrue(dev.addTimerItem(added));
        // A type-0 item is not a timer item, so addTimerItem refuses it.
        assertFalse(dev.addTimerItem(sch(0, 100)));
        assertTrue(dev.removeTimerItem(added));
        // The first removal took the only matching timer, so the second has nothing left to
        // remove.
        assertFalse(dev.removeTimerItem(added));
        dev.readSchInfo();
        assertEquals(1, dev.schItems.size());
        assertTrue(dev.removeTimerItemLocal(dev.schItems.get(0)));
        assertEquals(0, dev.schItems.size());
    }

    @Test
    public void moreThanSevenTimerOrTwentyOneNormalItemsAreFull() {
        dev.readSchInfo();
        assertTrue(dev.removeTimerItem(dev.schItems.get(1)));
        for (int i = 0; i < 8; ++i) {
            assertFalse(dev.isTimerSchFull());
            assertTrue(dev.addTimerItem(sch(1, i)));
        }
        // isTimerSchFull stays false before each of the eight adds and turns true only after the
        // eighth.
        assertTrue(dev.isTimerSchFull());
        for (int i = 1; i < 22; ++i) {
            assertFalse(dev.isNormalSchFull());
            // Normal items go straight into the local list, with no device call, and reach the
            // device all at once through saveSchInfo.
            dev.schItems.add(sch(0, i));
        }
        assertTrue(dev.isNormalSchFull());
        assertTrue(dev.saveSchInfo());
        // Clearing first makes the size below come from the device alone.
        dev.schItems.clear();
        dev.readSchInfo();
        // 30 is the local count at save time: 1 left from the read, 8 timers and 21 normal items.
        // nvcP2PComm also keeps the 8 timers in their own list and lists them after the normal
        // ones. A save that wrote the timers again as normal items would therefore read back 38.
        assertEquals(30, dev.schItems.size());
        assertTrue(dev.isNormalSchFull() && dev.isTimerSchFull());
    }

    @Test
    public void theUserArrayOnlyGrows() {
        assertTrue(dev.requestUserInfo() && dev.readUserItems());
        assertEquals(2, dev.userInfo.Users.length);
        assertEquals("guest", dev.userInfo.Users[1].User);
        dev.userInfo.Users[0].Pwd = "new";
        // Slot 1 is emptied locally before the save.
        dev.userInfo.Users[1] = null;
        assertTrue(dev.saveUserInfo());
        // After the save, the reread keeps the array at two entries and UserCount at 2, with slot
        // 1 still null. Reading fewer users does not shrink the array.
        assertTrue(dev.readUserItems());
        assertEquals(2, dev.userInfo.Users.length);
        assertEquals(2, dev.userInfo.UserCount);
        assertEquals("new", dev.userInfo.Users[0].Pwd);
        assertNull(dev.userInfo.Users[1]);
    }

    @Test
    public void relayIsRequestedOnceAndDirectLinkOnlyFromRelay() {
        // The device is online and not yet relayed, so the request goes out: nvcP2PComm answers 1
        // for an online handle, and relayRequested is set.
        assertEquals(1, dev.checkAndRequRelayConnect());
        assertTrue(dev.relayRequested);
        // switchToDirectLink acts only from relay mode, which dev is not in yet.
        assertFalse(dev.switchToDirectLink());
        assertTrue(dev.reconnectDevice());
        // idle(10) runs the reconnect's status callbacks, which are posted with no delay.
        // idle(400) outlasts nvcP2PComm.CONNECT_DELAY_MS of 300, after which the posted connect
        // brings the link online again before the second part.
        AppHarness.idle(10);
        assertFalse(dev.relayRequested);
        AppHarness.idle(400);

        // With the device's link mode set to 2 and relayMode on, the check still answers 1 but
        // requests nothing. The switch back to a direct link then succeeds, and getLinkMode reads
        // 1 even though the device's mode was set to 2 here.
        nvcP2PComm.setDevP2PLinkMode(dev.getHandle(), 2);
        dev.relayMode = true;
        assertEquals(1, dev.checkAndRequRelayConnect());
        assertFalse(dev.relayRequested);
        assertTrue(dev.switchToDirectLink());
        assertFalse(dev.relayMode);
        assertEquals(1, dev.getLinkMode());
    }

    @Test
    public void managePasswordAccountReconnectAndReboot() {
        assertTrue(dev.hasManagePwd());
        // A wrong password is refused and leaves isManagePwdOk false.
        assertFalse(dev.validManagePwd("x") || dev.isManagePwdOk());
        assertTrue(dev.validManagePwd("admin") && dev.isManagePwdOk());
        assertTrue(dev.checkAccountInfo());
        // A reconnect takes the device offline and clears the accepted management password, so it
        // has to be validated again once the link returns.
        assertTrue(dev.reconnectDevice());
        AppHarness.idle(10);
        assertFalse(dev.isDeviceOnline() || dev.isManagePwdOk());
        AppHarness.idle(400);
        assertTrue(dev.isDeviceOnline());

        assertTrue(dev.rebootDevice());
        // closed: the device refuses before the app has seen the new status
        assertTrue(dev.isDeviceOnline());
        assertFalse(dev.saveNtpConfig() || dev.setVolume(5) || dev.connectWifi("Home", "", 0, 0));
        // idle(10) delivers the status change. No idle here reaches the 300 ms reconnect, so the
        // device is still offline when the test ends.
        AppHarness.idle(10);
        assertFalse(dev.isDeviceOnline());
    }

    @Test
    public void aDeviceNotOnlineRefusesEveryCommand() {
        P2PCamDevice off = app.device("CAM000002");
        assertFalse(off.isDeviceOnline());
        // A writable path in the cache directory, so saveSnapshot and startRecording are refused
        // because the device is offline and not because of the path.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.jpg").getPath();
        boolean[] results = {
                off.saveAlarmSettings(1, 1, (byte) 1, 1, true, 1, true, true, true, 1, true, true, true, true),
                off.readAlarmValue(), off.startWifiScan(), off.connectWifi("Home", "", 0, 0), off.saveSdRecConfig(0, 0, 0, 0, 0, 0),
                off.formatSdCard(), off.saveNtpConfig(), off.syncNtpTime(), off.requestEmailTest(), off.saveFtpConfig(),
                off.saveDdnsConfig(), off.readUserItems(), off.saveUserInfo(), off.saveIpInfo(), off.setIrLedAllSwitch(1),
                off.addRf433Sensor("A"), off.addTimerItem(sch(1, 0)), off.removeTimerItemLocal(sch(1, 0)), off.readUserData(),
                off.playSdFile("a"), off.seekPlayback(1), off.deleteSdFile("a"), off.setPtzSpeed(1), off.setVolume(1),
                off.setVideoEncode(320, 240, 1), off.setLiveMode(true, true), off.saveSnapshot(path), off.startRecording(path),
                off.hasManagePwd(), off.validManagePwd(""), off.checkAccountInfo(), off.rebootDevice(), off.reconnectDevice(),
                off.setPushEnabled(true), off.switchToDirectLink(), off.updateCamName("B")};
        // new boolean[n] is all false, so every listed command must have returned false.
        assertArrayEquals(new boolean[results.length], results);
        // The relay check still answers 1 for an offline device, but it records no request.
        assertEquals(1, off.checkAndRequRelayConnect());
        assertFalse(off.relayRequested);
    }
}
