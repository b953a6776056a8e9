/*
 * Writes each kind of setting through P2PCamDevice on the online camera CAM000007. The plug
 * PL2000001 is used where the device type changes what a save carries. Set and save calls keep a
 * copy in nvcP2PComm's per-device store, and later reads copy it out, so replacing the local field
 * with a new object before reading proves the value came from the device. Some settings are read
 * through a request whose answer arrives as a posted callback, which AppHarness.idle lets run.
 * stored() looks straight into nvcP2PComm for values the app has no read for.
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
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each kind of setting is set through P2PCamDevice, then read back into a fresh object. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    AppHarness app = new AppHarness();
    P2PCamDevice dev;

    @Before
    public void setUp() {
        AppHarness.saveCam("Hall", "CAM000007", "7777", 0);
        AppHarness.saveCam("Plug", "PL2000001", "8888", 4);
        app.start();
        dev = app.device("CAM000007");
        assertTrue(dev.isDeviceOnline());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Returns nvcP2PComm's record for dev's device, or null when the link is not online, since
     * online() requires link status 4.
     */
    nvcP2PComm.Device stored() {
        return nvcP2PComm.online(dev.getHandle());
    }

    @Test
    public void alarmSettingsSetAndClearTheirBitsAndThePm25IsRead() {
        assertTrue(dev.supportEmail() && dev.supportFtp());
        assertTrue(dev.setPirAlarm(true));
        // The asserts below show where the arguments go. The first three go to MoveDetLevel,
        // AlarmInterval and PIRAlmLevel. 5 and 40 each gain bit 0x80 from the true that follows
        // them, giving 0x85 and 0xA8. The next two booleans give EmailAlarm and FTPAlarm, 7
        // becomes AlarmPTZCall, the next boolean AlarmSCH, and the last three booleans set alarm
        // flags.
        assertTrue(dev.saveAlarmSettings(3, 60, (byte) 2, 5, true, 40, true, true, false, 7, true, false, true, true));
        // A new object, so the readback cannot reuse the values just written.
        dev.alarmConfig = new P2PDataAlarmConfig();
        // requestAlarmConfig only asks. The answer arrives as a DATA_ALARM_CONFIG callback posted
        // with no delay, and idle(10) runs it before alarmConfig is checked.
        assertTrue(dev.requestAlarmConfig());
        AppHarness.idle(10);
        P2PDataAlarmConfig c = dev.alarmConfig;
        assertEquals(3, c.MoveDetLevel);
        assertEquals(60, c.AlarmInterval);
        assertEquals(2, c.PIRAlmLevel);
        assertEquals(0x85, c.AlarmIOSet);
        assertEquals(0x80 | 40, c.VoiceAlarm);
        assertEquals(1, c.EmailAlarm);
        assertEquals(0, c.FTPAlarm);
        assertEquals(7, c.AlarmPTZCall);
        assertEquals(1, c.AlarmSCH);
        // PIR comes from setPirAlarm(true), and OSD and GAS from the last two booleans (true,
        // true). The false just before them leaves 433M off.
        assertEquals(P2PDataAlarmConfig.ALM_PIR | P2PDataAlarmConfig.ALM_OSD | P2PDataAlarmConfig.ALM_GAS, c.AlarmFlags);
        assertTrue(dev.isPIRAlarmEnabled());

        assertTrue(dev.setPirAlarm(false));
        // This save flips those flags. PIR is off and only the third-last boolean is true, so the
        // flags read back as ALM_433M alone. With false after 5 and 40, bit 0x80 stays clear on
        // both.
        assertTrue(dev.saveAlarmSettings(0, 0, (byte) 0, 5, false, 40, false, false, true, 0, false, true, false, false));
        dev.alarmConfig = new P2PDataAlarmConfig();
        // readAlarmConfig reads at once, without the callback round trip used above.
        assertTrue(dev.readAlarmConfig());
        assertEquals(P2PDataAlarmConfig.ALM_433M, dev.alarmConfig.AlarmFlags);
        assertEquals(5, dev.alarmConfig.AlarmIOSet);
        assertEquals(40, dev.alarmConfig.VoiceAlarm);
        assertEquals(1, dev.alarmConfig.FTPAlarm);
        assertEquals(0, dev.alarmConfig.AlarmSCH);
        assertFalse(dev.isPIRAlarmEnabled());

        assertTrue(dev.readAlarmValue());
        // 35 comes from the device's stored alarm value; nothing in this test writes it.
        assertEquals(35, dev.pm25Value);
    }

    @Test
    public void wifiIpInfoAndTheCamNamePushedToTheDevice() {
        assertTrue(dev.startWifiScan() && dev.readWifiAps());
        assertEquals(2, dev.wifiApList.size());
        assertEquals("Home", dev.getConnectedAp().SSID);
        // nvcP2PComm refuses an SSID that is missing from the device's list. Joining Office marks
        // it connected and marks every other AP as not connected.
        assertFalse(dev.connectWifi("Nowhere", "pw", 4, 0));
        assertTrue(dev.connectWifi("Office", "pw", 4, 0));
        dev.readWifiAps();
        assertEquals("Office", dev.getConnectedAp().SSID);

        assertTrue(dev.requestIpInfo() && dev.readIpInfo());
        dev.devIpInfo.IP = "10.0.0.7";
        // UpdateIP 1 makes the device take the addresses too; when it is 0, nvcP2PComm takes only
        // CamName.
        dev.devIpInfo.UpdateIP = 1;
        assertTrue(dev.saveIpInfo());
        dev.cam.setName("Porch");
        dev.cam.setNeedUpdateCamName(true);
        // syncCamName pushes the renamed camera and clears the pending flag. The readback must
        // show both the name and the address saved before it.
        dev.syncCamName();
        assertFalse(dev.cam.isNeedUpdateCamName());
        dev.devIpInfo = new P2PDataDevIPInfor();
        assertTrue(dev.readIpInfo());
        assertEquals("Porch", dev.devIpInfo.CamName);
        assertEquals("10.0.0.7", dev.devIpInfo.IP);
    }

    @Test
    public void timeMailFtpAndDdnsAreSavedAndTested() {
        assertTrue(dev.requestNtpConfig() && dev.readNtpConfig());
        dev.ntpConfig.Server = "pool.ntp.org";
        dev.ntpConfig.TimeZone = 8;
        // Two empty items are added locally before the time is saved. For this camera they must
        // not reach the device: the reread still gives the 2 items that DeviceRulesTest reads from
        // it.
        dev.schItems.add(new P2PDataSchItem());
        dev.schItems.add(new P2PDataSchItem());
        assertTrue(dev.saveNtpConfig() && dev.syncNtpTime());
        dev.ntpConfig = new P2PDataNTPCfg();
        dev.readNtpConfig();
        assertEquals("pool.ntp.org", dev.ntpConfig.Server);
        assertEquals(8, dev.ntpConfig.TimeZone);
        dev.readSchInfo();
        assertEquals(2, dev.schItems.size());
        // a type-4 device saves its schedules with the time
        P2PCamDevice plug = app.device("PL2000001");
        plug.schItems.add(new P2PDataSchItem());
        assertTrue(plug.saveNtpConfig());
        assertTrue(plug.readSchInfo());
        assertEquals(1, plug.schItems.size());

        assertTrue(dev.requestDdnsConfig() && dev.readDdnsConfig());
        // configUpdated is false after a plain read and true after the save and the reread that
        // follows.
        assertFalse(dev.configUpdated);
        dev.ddnsConfig.Port = 8080;
        dev.ddnsConfig.Host = "cam.example.org";
        assertTrue(dev.saveDdnsConfig());
        dev.ddnsConfig = new P2PDataDDNSCfg();
        dev.readDdnsConfig();
        assertTrue(dev.configUpdated);
        assertEquals("cam.example.org", dev.ddnsConfig.Host);

        // Before any mail settings are set the test fails (Result 1). nvcP2PComm passes it (0)
        // only once both Server and Receiver are non-empty.
        assertTrue(dev.requestEmailTest() && dev.readEmailTestResult());
        assertEquals(1, dev.emailTestResult.Result);
        assertTrue(dev.requestEmailConfig() && dev.readEmailConfig());
        dev.emailConfig.Server = "smtp.example.org";
        dev.emailConfig.Receiver = "me@example.org";
        assertTrue(dev.saveEmailConfig() && dev.requestEmailTest() && dev.readEmailTestResult());
        assertEquals(0, dev.emailTestResult.Result);
        dev.emailConfig = new P2PDataEMailCfg();
        dev.readEmailConfig();
        assertEquals("me@example.org", dev.emailConfig.Receiver);

        // The FTP test works the same way but needs only a non-empty Server.
        assertTrue(dev.requestFtpTest() && dev.readFtpTestResult());
        assertEquals(1, dev.ftpTestResult.Result);
        assertTrue(dev.requestFtpConfig() && dev.readFtpConfig());
        dev.ftpConfig.Server = "ftp.example.org";
        assertTrue(dev.saveFtpConfig() && dev.requestFtpTest() && dev.readFtpTestResult());
        assertEquals(0, dev.ftpTestResult.Result);
        dev.ftpConfig = new P2PDataFtpCfg();
        dev.readFtpConfig();
        assertEquals("ftp.example.org", dev.ftpConfig.Server);
    }

    @Test
    public void sdCardRecordConfigPlaybackDeleteAndFormat() {
        assertTrue(dev.requestSdCardRecConfig() && dev.readSdCardConfig());
        assertTrue(dev.saveSdRecConfig(1, 640, 480, 300, 1, 1));
        dev.sdRecConfig = new P2PDataSDCardRecCfg();
        dev.readSdCardConfig();
        assertEquals(480, dev.sdRecConfig.nRecFrameH);
        assertEquals(300, dev.sdRecConfig.nRecLong);
        assertEquals(1, dev.sdRecConfig.bRecLoop);

        assertTrue(dev.requestSdCardFiles() && dev.readRecFiles());
        String name = dev.recFileItems.get(0).NamePath;
        // Seeking is refused before a file plays, because nvcP2PComm needs a playing file. An
        // unknown name cannot be played.
        assertFalse(dev.seekPlayback(40));
        assertFalse(dev.playSdFile("none.avi"));
        assertTrue(dev.playSdFile(name) && dev.seekPlayback(40) && dev.readSdCardPlay());
        // VideoTag holds the seek position, 40, and goes back to 0 once playback stops.
        assertEquals(40, dev.getVideoTag());
        assertTrue(dev.stopSdCardPlayback() && dev.readSdCardPlay());
        assertEquals(0, dev.getVideoTag());
        assertTrue(dev.deleteSdFile(name));
        // Deleting updates the local list at once, from two files to one. A second delete of the
        // same name finds nothing on the card.
        assertEquals(1, dev.recFileItems.size());
        assertFalse(dev.deleteSdFile(name));
        dev.readRecFiles();
        assertEquals(1, dev.recFileItems.size());
        // Formatting empties the card, so the reread list is empty.
        assertTrue(dev.formatSdCard() && dev.readRecFiles());
        assertEquals(0, dev.recFileItems.size());
    }

    @Test
    public void irLedControlsAndConfigAreReadBack() {
        assertTrue(dev.setIrLedOn(1));
        // Mode 1 keeps the on flag in bit 0 and the value's low byte in bits 8-15. For 0x130, 0x30
        // << 8 = 0x3000, plus 1 for on, gives 0x3001. The local irLedConfig already holds it
        // before any read.
        assertTrue(dev.setIrLedControl(1, 0x130));
        assertEquals(0x3001, dev.irLedConfig.LED_EXTCNT);
        assertTrue(dev.setIrLedAllSwitch(1));
        dev.irLedConfig = new P2PDataIRLedConfig();
        // The IR LED config comes back through a DATA_IRLED_CONFIG callback posted with no delay,
        // which idle(10) runs.
        assertTrue(dev.requestIrLedConfig());
        AppHarness.idle(10);
        assertEquals(1, dev.irLedConfig.IRLED_Opened);
        assertEquals(0x3001, dev.irLedConfig.LED_EXTCNT);
        assertEquals(P2PDataIRLedConfig.LED_ALLSW_CLOSED, dev.irLedConfig.LED_Flags);

        // setIrLedExt keeps the low 24 bits, so 0x7123456 becomes 0x123456.
        assertTrue(dev.setIrLedExt(1, 0x7123456));
        assertEquals(0x123456, dev.irLedConfig.LED_EXTCNT);
        assertTrue(dev.setIrLedAllSwitch(0));
        dev.irLedConfig.IRLED_Opened = 0;
        // The save sends the whole local config, so IRLED_Opened 0 and the cleared all-switch flag
        // read back together with the extension value.
        assertTrue(dev.saveIrLedConfig());
        dev.irLedConfig = new P2PDataIRLedConfig();
        assertTrue(dev.readIrLedConfig());
        assertEquals(0, dev.irLedConfig.IRLED_Opened);
        assertEquals(0x123456, dev.irLedConfig.LED_EXTCNT);
        assertEquals(0, dev.irLedConfig.LED_Flags);
    }

    @Test
    public void rf433SensorsAreListedAddedOperatedAndRemoved() {
        assertTrue(dev.requsetRec433MInfo() && dev.readRec433MInfo());
        assertEquals(1, dev.rf433Sensors.size());
        // Pairing takes the first StoreIndex that no listed sensor holds; with one sensor already
        // paired, Window gets 1.
        assertTrue(dev.addRf433Sensor("Window"));
        dev.readRec433MInfo();
        assertEquals(2, dev.rf433Info.RecCount);
        assertEquals("Window", dev.rf433Sensors.get(1).Name);
        assertEquals(1, dev.rf433Sensors.get(1).StoreIndex);
        assertTrue(dev.sendRf433Op("Window", 3));
        // An operation on a name with no paired sensor fails.
        assertFalse(dev.sendRf433Op("Gate", 3));
        P2PData433MSensor door = dev.rf433Sensors.get(0);
        assertTrue(dev.removeRf433Sensor(door));
        // The second removal finds no sensor with that name and slot.
        assertFalse(dev.removeRf433Sensor(door));
        assertEquals(1, dev.rf433Sensors.size());
        dev.rf433Sensors.clear();
        // After the local list is cleared, the reread shows only Window, now at index 0.
        dev.readRec433MInfo();
        assertEquals("Window", dev.rf433Sensors.get(0).Name);
    }

    @Test
    public void mediaParametersAndControlsReachTheDevice() throws Exception {
        dev.refreshMediaType();
        assertTrue(dev.isH264VGA());
        // nvcP2PComm accepts a new size only when both sides are even and at least 16, so 800x600
        // is taken and the reread height is 600.
        assertTrue(dev.setVideoResultion(800, 600));
        dev.refreshMediaType();
        assertEquals(600, dev.mediaType.vdFrame_Height);
        assertFalse(dev.isH264VGA());
        assertTrue(dev.setVideoEncode(640, 480, 3));
        assertTrue(dev.setPtzSpeed(4));
        // A fresh mediaType, so the width and PTZ speed below come from the device. nvcP2PComm
        // stores the speed from command 9 when the low 16 bits are 15, taking the speed from the
        // high bits.
        dev.mediaType = new P2PDevMediaType();
        dev.refreshMediaType();
        assertEquals(640, dev.mediaType.vdFrame_Width);
        assertEquals(4, dev.getPtzSpeed());

        // Out-of-range values are refused: a volume above 100, a negative brightness and a rate of
        // 0 fps. The boundary values are then accepted.
        assertFalse(dev.setVolume(101) || dev.setBrightness(-1) || dev.setPlayFps(0));
        assertTrue(dev.setVolume(100) && dev.setBrightness(0) && dev.setPlayFps(15));
        assertTrue(dev.sendPtzCmd(3, 2) && dev.setLiveMode(true, false));
        // mediaCmds keeps the last parameter for each command number. Entry 7 holds the volume, 6
        // the brightness and 8 the value sent by setLiveMode(true, false). Entry 9 holds PTZ
        // command 3 with argument 2, packed as (2 << 16) | 3 = 0x20003, which replaced the earlier
        // speed command.
        assertEquals(100, (int) stored().mediaCmds.get(7));
        assertEquals(0, (int) stored().mediaCmds.get(6));
        assertEquals(0x20003, (int) stored().mediaCmds.get(9));
        assertEquals(1, (int) stored().mediaCmds.get(8));
        assertTrue(dev.setPushEnabled(false));
        assertEquals(0, stored().push);

        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        assertTrue(dev.saveSnapshot(shot.getPath()));
        // A JPEG file starts with the bytes FF D8, so the second byte shows that a JPEG was
        // written.
        assertEquals((byte) 0xD8, Files.readAllBytes(shot.toPath())[1]);
        File rec = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.avi");
        assertTrue(dev.startRecording(rec.getPath()) && dev.isRecording());
        dev.stopRecording();
        assertFalse(dev.isRecording());

        assertTrue(dev.readUserData());
        // The user data bytes come from the device's stored record and read as ASCII.
        assertEquals("hello", new String(dev.userData.data, "US-ASCII"));
    }
}
