/*
 * Wraps one paired device: its stored BeanCam record, the integer handle nvcP2PComm returns for
 * it, and cached copies of settings read back from it. connectDevice creates or reuses the native
 * device, and refreshStatus and getDisplayStatus poll its status. Most operations do nothing and
 * return false unless isDeviceOnline holds, meaning status 4 and a nonzero handle. Settings use
 * request, read and save calls: read methods copy native data into a cached field that callers
 * edit and save back. Shared lists are rebuilt or edited under each list's own monitor, and live
 * media, audio and talk are tracked as bits of liveMode.
 */
package com.zenvonia.p2pComm;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenvonia.Lionel_WiFi_Camera.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.BitmapLoader;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

import java.util.List;

public  class P2PCamDevice {

    /**
     * Static, so it applies to every instance at once; when true, getDisplayStatus appends the
     * online user count and the link mode text to an online device's status line.
     */
    public static boolean showOnlineUsers = false;
    /**
     * File path from the last startRecording call the native layer accepted; stopRecording leaves
     * it set, so it still names the last file after recording ends.
     */
    public String recordPath;
    /**
     * Record this wrapper acts for; it supplies the UID, user, password and type that
     * connectDevice passes to the native layer, and updateCamName and setDevicePassword write
     * their changes back to it and to the database.
     */
    public BeanCam cam = null;
    /**
     * Thumbnail decoded by loadSnapshot; it stays null, and snapshotReady stays false, until a
     * decode succeeds.
     */
    private Bitmap snapshot = null;
    /**
     * Set once checkAndRequRelayConnect gets a positive reply, so the relay request is not
     * repeated; connectDevice clears it, and refreshStatus clears it whenever the status is not 4.
     */
    boolean relayRequested = false;
    /**
     * Local flag set by startRecording and cleared by stopRecording; isRecording ignores it and
     * asks the native layer instead.
     */
    public boolean recording = false;
    public BeanAlamRec lastAlarmRec = null;
    /**
     * Gate for updateCamName and syncCamName; connectDevice clears it, so no name is sent to a
     * freshly connected device until it is set again.
     */
    public boolean camNameReady = false;
    /**
     * Last PM2.5 reading, copied by readAlarmValue only when the alarm value type is 10; other
     * types leave the previous reading.
     */
    public int pm25Value = 0;
    /**
     * Raised by readUserItems, readEmailConfig, readFtpConfig, and by readDdnsConfig when the DDNS
     * port is nonzero; nothing in this class lowers it.
     */
    public boolean configUpdated = false;
    public boolean snapshotReady = false;
    /**
     * Set by setAlarmFlag and cleared by clearAlarm; while set, getDisplayStatus appends the alarm
     * label for sensor devices.
     */
    private boolean alarmPending = false;
    private int alarmCounter = 0;
    byte [] talkBuffer = new byte[5];
    int talkBufOffset = 0;
    byte [] ctrlBytesA = new byte[] {1,2};
    int ctrlIndexA = 0;
    byte [] ctrlBytesB = new byte[] {1,2};
    int ctrlIndexB = 0;
    byte [] ctrlBytesC = new byte[] {1,2};
    /**
     * Native device handle; 0 means none has been created yet. connectDevice fills it from
     * AddNewP2PDevice and reset sets it back to 0.
     */
    int handle = 0;
    /**
     * Last status read by refreshStatus; 4 is the value isDeviceOnline accepts, and
     * getDisplayStatus treats 0 as not yet read and refreshes.
     */
    public int status = 0;
    /**
     * Bit layout of liveMode: bit 0 (0x1) is media, bit 1 (0x2) is audio, bit 2 (0x4) is talk.
     * requsetLiveData rewrites only the low two bits; setTalk sets bit 2, and takes the device's
     * whole mode once talk is confirmed.
     */
    int liveMode = 0; // &0x1 : Media  &0x2 : Audio  &0x4 : Talk
    /**
     * True while the push setting still has to be sent. getDisplayStatus sends the record's push
     * preference the first time it sees status 4 and raises this again whenever the device shows
     * offline or in error, so every reconnect resends it.
     */
    boolean pushPending = true;
    /**
     * Media parameters of the device, replaced by refreshMediaType; getPtzSpeed reads and
     * setPtzSpeed writes its PTZ speed field.
     */
    public P2PDevMediaType mediaType = new P2PDevMediaType();
    public P2PDataAlarmConfig alarmConfig = new P2PDataAlarmConfig();
    public P2PDataWifiInfor wifiInfo = new P2PDataWifiInfor();
    /**
     * Access points from the last readWifiAps; readWifiAps and getConnectedAp both lock the list
     * itself while touching it.
     */
    public java.util.List<P2PDataWifiApItem> wifiApList = new java.util.ArrayList<>();
    public P2PDataSDCardRecCfg sdRecConfig = new P2PDataSDCardRecCfg();
    public P2PDataRecPlayMediaInfor recPlayInfo = new P2PDataRecPlayMediaInfor();
    public P2PDataRecFileInfor recFileInfo = new P2PDataRecFileInfor();
    /**
     * SD-card files from readRecFiles, stored from the highest native index down; deleteSdFile
     * removes an entry by exact NamePath after the device confirms.
     */
    public java.util.List<P2PDataRecFileItem> recFileItems = new java.util.ArrayList<>();
    public P2PData433MInfor rf433Info = new P2PData433MInfor();
    /**
     * Sensors from readRec433MInfo; removeRf433Sensor drops an entry only after the device
     * confirms the removal.
     */
    public java.util.List<P2PData433MSensor> rf433Sensors = new java.util.ArrayList<>();
    /**
     * Active SD-card download tasks; the list object is the lock for adding, finding, updating and
     * removing tasks.
     */
    public java.util.List<DownloadTask> recordTasks = new java.util.ArrayList<>();
    public P2PDataIRLedConfig irLedConfig = new P2PDataIRLedConfig();
    /**
     * Set by validManagePwd after the device accepts the management password; refreshStatus and
     * connectDevice clear it, so it has to be checked again after each reconnect or loss of status
     * 4.
     */
    public boolean managePwdOk = false;
    /**
     * Cleared by switchToDirectLink once the device accepts link mode 1.
     */
    public boolean relayMode;
    public P2PDataNTPCfg ntpConfig;
    public P2PDataEMailCfg emailConfig;
    public P2PDataEMailTestRes emailTestResult;
    public P2PDataFtpCfg ftpConfig;
    public P2PDataFTPTestRes ftpTestResult;
    public P2PDataDDNSCfg ddnsConfig;
    public P2PDataUserInfor userInfo;
    public P2PDataSchInfor schInfo;
    /**
     * Schedule items of type 0; type1SchItems and type2SchItems hold types 1 and 2, and
     * removeSchItem and updateTimerItems pick the list by that type number.
     */
    public java.util.List<P2PDataSchItem> schItems;
    public P2PDataSchInfor type2SchInfo;
    public java.util.List<P2PDataSchItem> type2SchItems;
    public P2PDataSchInfor type1SchInfo;
    public java.util.List<P2PDataSchItem> type1SchItems;
    public P2PDataDevIPInfor devIpInfo;
    public P2PDataAlarmValue alarmValue;
    public java.util.List<String> musicList;
    public P2PDataUserData userData;

    /**
     * Package-private; allocates every cached config object and list so readers never meet null,
     * then stores the record. No native device exists until connectDevice runs.
     */
    P2PCamDevice(BeanCam camera) {
        snapshotReady = false;
        relayMode = false;
        relayRequested = false;
        alarmPending = false;
        alarmCounter = 0;
        ntpConfig = new P2PDataNTPCfg();
        emailConfig = new P2PDataEMailCfg();
        emailTestResult = new P2PDataEMailTestRes();
        ftpConfig = new P2PDataFtpCfg();
        ftpTestResult = new P2PDataFTPTestRes();
        ddnsConfig = new P2PDataDDNSCfg();
        userInfo = new P2PDataUserInfor();
        schInfo = new P2PDataSchInfor();
        schItems = new java.util.ArrayList<>();
        type2SchInfo = new P2PDataSchInfor();
        type2SchItems = new java.util.ArrayList<>();
        type1SchInfo = new P2PDataSchInfor();
        type1SchItems = new java.util.ArrayList<>();
        devIpInfo = new P2PDataDevIPInfor();
        camNameReady = false;
        alarmValue = new P2PDataAlarmValue();
        musicList = new java.util.ArrayList<>();
        userData = new P2PDataUserData();
        cam = camera;
    }

    public BeanCam getCam() {
        return cam;
    }

    public int getId()
    {
        return cam.getID();
    }

    public String getName()
    {
        return cam.getName();
    }

    public String getUid() {return cam.getUID();}

    public int getCamType()
    {
        return cam.getCamType();
    }

    public boolean isHaveAlarm()
    {
        return  alarmPending;
    }

    public boolean isPIRAlarmEnabled()
    {
        return  alarmConfig.isPIRAlarmEnabled();
    }

    public int getHandle()
    {
        return  handle;
    }

    public boolean isSameHandle(int devHandle)
    {
        // A zero devHandle never matches, so an event for an unassigned handle is not routed to a
        // wrapper that has not connected yet.
        return devHandle != 0 && handle == devHandle;
    }

    public boolean isDeviceOnline()
    {
        // Uses the cached status, so it reflects the last refreshStatus rather than the live
        // device; the handle check keeps a stale status of 4 from reading as online after reset.
        return status == 4 && handle != 0;
    }

    // Refreshes the status; true when the connection failed with last error 4
    public boolean isConnectError()
    {
        refreshStatus();
        // The error is read after refreshing; a status of 0 or 4 rules out a connect error
        // whatever the error value is.
        int err = nvcP2PComm.getP2PDeviceLastError(handle);
        return status != 0 && status != 4 && err != 0 && err == 4;
    }

    public boolean isLiveActive()
    {
        // True when any of the media, audio or talk bits is set, and it does not check whether the
        // device is still online.
        return liveMode != 0;
    }

    public boolean isAudioLive()
    {
        boolean actived = isDeviceOnline();
        if (actived)
        {
            // Audio is bit 1: liveMode 3 (media and audio) gives 3 & 2 = 2, so true; liveMode 1
            // gives 0, so false.
            actived = (liveMode & 2) > 0;
        }

        return  actived;
    }

    public boolean isTalking()
    {
        boolean talking = isDeviceOnline();
        if (talking)
        {
            // Talk is bit 2, set by setTalk: liveMode 5 (media and talk) gives 5 & 4 = 4, so true.
            talking = (liveMode & 4) > 0;
        }

        return talking;
    }

    public int getOnlineUser()
    {
        int cnt = 0;

        if (isDeviceOnline())
        {
            // Offline devices report 0 without a native call.
            cnt = nvcP2PComm.getP2PDeviceOnlineUserCnt(handle);
        }

        return cnt;
    }

    public int getPtzSpeed()
    {

       // Level 2 is reported while offline; online, the value last stored in mediaType is
       // returned, which refreshMediaType and setPtzSpeed update.
       int speedLev = 2;

        if (isDeviceOnline())
        {
            speedLev = mediaType.vdFrame_PTZSpeed;
        }

        return  speedLev;

    }

    public int getP2PVersion()
    {
        int ver = 0;
        // Needs only a handle, not status 4, so it can be asked while a connection is still being
        // made.
        if (handle != 0)
        {
            ver = nvcP2PComm.getDevP2PVersion(handle);
        }

        return ver;
    }

    public void syncCamName()
    {
        // Sends the stored name only when the record is flagged as changed, so it is cheap to call
        // on every display poll from getDisplayStatus.
        if(isDeviceOnline() && camNameReady)
        {
            if (cam.isNeedUpdateCamName())
            {
                updateCamName(cam.getName());
            }
        }
    }

    public boolean updateCamName(String name)
    {
        boolean res = false;

        if (isDeviceOnline() && camNameReady)
        {
            boolean bOk = false;
            // When checkAccountInfo is false nothing is sent to the device, yet the step counts as
            // done, so the pending-name flag is still cleared and the method returns true.
            if (checkAccountInfo())
            {
                // saveIpInfo sends the whole devIpInfo block, so every other field goes out as it
                // currently stands in the cache; UpdateIP is set to 0 along with the new name.
                devIpInfo.CamName = name;
                devIpInfo.UpdateIP = 0;
                bOk = saveIpInfo();
            }
            else
            {
                bOk = true;
            }
            if (bOk)
            {
                res = true;
                // Clears and persists the pending-name flag so syncCamName stops resending the
                // same name.
                if (cam.isNeedUpdateCamName())
                {
                    cam.setNeedUpdateCamName(false);
                    AppDatabase.getInstance(AppContextHolder.context).saveCam(cam);
                }
            }
        }

        return  res;
    }

    public void refreshStatus()
    {
        // A record with ID 0 is never polled, and status keeps its previous value.
        if (handle != 0 && cam.getID() !=0)
        {
            status = nvcP2PComm.getP2PDeviceStatus(handle);
            // Any status other than 4 drops the management password and relay flags, forcing
            // validManagePwd and checkAndRequRelayConnect to run again once the device is back.
            if (status != 4)
            {
                managePwdOk = false;
                relayRequested = false;
            }
        }
    }

    public String getLastErrorText()
    {
        String ret = "";
        // Returns an empty string when no native device exists.
        if (handle != 0 )
        {
            int err = nvcP2PComm.getP2PDeviceLastError(handle);
            ret = P2PStatusText.getErrorText(err);
        }
        return  ret;
    }

    public String getDisplayStatus()
    {
        String text = "";

        if(handle !=0 && cam.getID() !=0)
        {
            // The error is read before any refresh, so it describes the state at the moment the
            // display was requested.
            int err = nvcP2PComm.getP2PDeviceLastError(handle);
            // Only status 0 triggers a refresh here; a nonzero status is shown as cached until
            // refreshStatus runs elsewhere.
            if (status == 0)
            {
                refreshStatus();
            }
            // Error text wins only when status is neither 0 nor 4 and an error is recorded: status
            // 2 with error 3 shows the error text, status 2 with error 0 shows the status text.
            if (status == 0 || status == 4 || err == 0)
            {
                text = P2PStatusText.getStatusText(status);
                if (status == 4)
                {
                    // Sends the push preference once per online period; pushPending is raised
                    // again on the next offline or error display.
                    if (pushPending)
                    {
                        setPushEnabled(cam.isDeviceEnablePush());
                        pushPending = false;
                    }
                    if (showOnlineUsers)
                    {
                        String usersLabel = "User";
                        // Falls back to the literal "User" when no context is held.
                        if (AppContextHolder.context != null) usersLabel = AppContextHolder.context.getResources().getString(R.string.str_OLUsers);
                        text += "," + getOnlineUser() + " " + usersLabel;
                        // The result reads as the status text, a comma, the user count, the label,
                        // then the link mode text in parentheses.
                        text += "(" + P2PStatusText.getLinkModeText(nvcP2PComm.getP2PDeviceLinkMode(handle)) + ")";
                    }

                    if (isSensor() && isHaveAlarm())
                    {
                        text += ", " + AppContextHolder.context.getResources().getString(R.string.str_Alarm);
                    }
                    // Name sync rides on the display poll, so a renamed camera is pushed the next
                    // time its status is shown online.
                    syncCamName();
                }
                else
                {
                    // An offline status marks push as pending so the next online display resends
                    // it.
                    pushPending = true;
                }
            }
            else
            {
                // An error also marks push as pending, for the same reason as the offline branch.
                pushPending = true;
                text = P2PStatusText.getErrorText(err);
            }
        }

        return  text;
    }

    public void connectDevice()
    {
        // Records with ID 0 are never connected.
        if (cam.getID()!=0)
        {
            String uid = cam.getUID();
            String pwd = cam.getPwd();
            String user = cam.getUser();

            // UIDs shorter than 5 characters are skipped, and handle and flags stay unchanged.
            if (uid.length() >= 5)
            {
                // Per-connection flags are reset before the connection changes, so no state from
                // the previous session carries over.
                pushPending = true;
                managePwdOk = false;
                relayRequested = false;
                camNameReady = false;
                // The first call creates the native device; later calls keep the same handle,
                // update its credentials and close its current connection.
                if (handle == 0)
                {
                    handle = nvcP2PComm.AddNewP2PDevice(uid, pwd, user);
                }
                else
                {
                    nvcP2PComm.UpdateP2PDevice(handle, uid, pwd, user);
                    nvcP2PComm.closeDeviceConnection(handle);
                }
                // The device type is set on every call, which covers a record whose type changed
                // through setCam.
                nvcP2PComm.setP2PDeviceType(handle, cam.getCamType());
                // Passes the record and server IDs of the newest stored alarm for this camera, or
                // 0 and 0 when there is none or its record ID is 0.
                BeanAlamRec alarmRec = AppDatabase.getInstance(AppContextHolder.context).getLastAlarmRec(cam.getID());

                if (alarmRec != null && alarmRec.getRECID()!=0)
                {
                    nvcP2PComm.setP2PDevLastMsgID(handle, alarmRec.getRECID(), alarmRec.getSevID());
                }
                else {
                    nvcP2PComm.setP2PDevLastMsgID(handle, 0,0);
                }

                // Loads a cached thumbnail from the per-UID image folder if one was saved earlier.
                ImagePathHelper ipHelper = new ImagePathHelper(AppContextHolder.context);
                ipHelper.init(uid);
                String imagePath = ipHelper.getSnapshotFileName(uid);

                if (ipHelper.exists(imagePath))
                {
                    loadSnapshot(imagePath);
                }

                // Restores unfinished downloads, but only when the task list is still empty.
                loadRecordTasksFromDb();
            }
        }
    }

    public boolean isSameUid(String uid)
    {
        // Case-insensitive: "abc" matches "ABC".
        return cam.getUID().compareToIgnoreCase(uid) == 0;
    }

    public boolean isCamId(int id)
    {
        return cam.getID() == id;
    }

    public int checkAndRequRelayConnect()
    {
         // Returns 1 without a native call when relay was already requested or the link mode is
         // not 1; otherwise it returns the native result, where a positive value marks relay as
         // requested.
         int result = 1;

        if(!relayRequested)
        {
            // Uses the same monitor as requsetLiveData, so a relay request and a live-data request
            // on one device do not overlap.
            synchronized (P2PCamDevice.this)
            {
                if (nvcP2PComm.getP2PDeviceLinkMode(handle) == 1)
                {
                    result = nvcP2PComm.reqP2PDeviceRelayData(handle, 120);
                    if (result > 0)
                    {
                        relayRequested = true;
                    }
                    else
                    {
                        Log.d("P2PCam", String.format("CheckAndRequRelayConnect(%d) : Error %d", handle, result));
                    }
                }
            }
        }

        return  result;
    }

    public boolean requsetLiveData(boolean media, boolean audio)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            synchronized (P2PCamDevice.this)
            {
                // Builds the request mask: bit 0 for media, bit 1 for audio, the same low bits
                // liveMode uses.
                int m = 0;
                if (media)
                {
                    m |= 1;
                }
                if (audio)
                {
                    m |= 2;
                }
                int result = nvcP2PComm.reqP2PDeviceAVMedia(handle, m);
                if (result == 0)
                {
                    actived = true;
                    // Keeps the talk bit and replaces the low two: liveMode 5 (media and talk)
                    // with audio only, m = 2, gives (5 & ~3) | 2 = 4 | 2 = 6.
                    liveMode = (liveMode & (~3)) | m; //keep talk, set media
                    P2PCommSev sev = P2PCommSev.getInstance();
                    if (sev != null)
                    {
                        // The shared audio player takes the handle when audio is on and releases
                        // it otherwise; this is skipped when no service instance exists.
                        if (audio)
                        {
                            sev.audioPlayer.tryAcquire(handle);
                        }
                        else
                        {
                            sev.audioPlayer.release(handle);
                        }
                    }
                }
                else
                {
                    // A failed request leaves liveMode and the audio player unchanged.
                    Log.d("P2PCam", String.format("RequLiveData(%d) : Mode 0x%x,  Error %d", handle, m, result));
                }
            }
        }

        return  actived;
    }

    public boolean setTalk(boolean bTalk)
    {
        boolean result = false;

        if (isDeviceOnline())
        {
            int m = 0;
            if (bTalk) {
                m = 1;
            }

            // Only the result of this first call decides success.
            int res = nvcP2PComm.reqP2PDeviceTalk(handle, m);

            // Stopping sends the request three times in all, with a 100 ms pause before the third;
            // only the first result is checked.
            if (!bTalk)
            {
                nvcP2PComm.reqP2PDeviceTalk(handle, m);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                nvcP2PComm.reqP2PDeviceTalk(handle, m);
            }

            if (res == 0 )
            {
                if (bTalk)
                {
                    // Clears the last error so the poll below reacts only to errors raised by this
                    // request.
                    nvcP2PComm.resetP2PDeviceLastError(handle);
                    // Polls up to 60 times with 50 ms sleeps, about 3 seconds, for the device's
                    // live mode to show bit 2.
                    int talkTimes = 60;

                    while (talkTimes > 0)
                    {
                        int currLiveMode = nvcP2PComm.getP2PDeviceCurrLiveMode(handle);
                        if ((currLiveMode & 4) <= 0)
                        {
                            int err = nvcP2PComm.getP2PDeviceLastError(handle);
                            if (err != 0)
                            {
                                // An error during the wait returns false and leaves liveMode
                                // unchanged.
                                return result;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                            --talkTimes;
                        }
                        else
                        {
                            // Adopts the device's whole live mode once talk is confirmed.
                            liveMode = currLiveMode;
                            break;
                        }
                    }

                    // Also reached when all 60 polls pass with neither confirmation nor error;
                    // talk is then recorded as on and true is returned.
                    liveMode |= 4;
                    result = true;
                    P2PCommSev sev = P2PCommSev.getInstance();
                    // Starts capture through the service's recorder; P2PCommSev.getInstance() has
                    // to return an instance at this point.
                    sev.audioRecorder.requestCapture();
                }
                else
                {
                    // Clears only bit 2, keeping media and audio as they were.
                    liveMode &= (~4);
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean sendTalkData(byte [] data, int size)
    {
        boolean actived = false;
        // Sends only while bit 2 is set and the device is online; true means the call was made,
        // since the native result is not checked.
        if (isDeviceOnline() && isTalking())
        {
              nvcP2PComm.sendP2PDeviceTalkAudioData(handle,  data , size);
            actived = true;
        }

        return  actived;
    }


    public boolean setLiveMode(boolean video, boolean audio)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Uses the same bit layout as liveMode's low bits and sends it as media command 8;
            // liveMode itself is not changed.
            int mode = 0;
            if (video)
            {
                mode |= 1;
            }
            if (audio)
            {
                mode |= 2;
            }
            int result = nvcP2PComm.sendP2PDeviceMediaCmd(handle, 8, mode);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean saveSnapshot(String strPath)
    {
        boolean res = false;
        if (handle != 0 )
        {
            // The third argument is fixed at 1; success means the native call returned 0.
            res = nvcP2PComm.saveP2PDevSnapshot(handle, strPath, 1) == 0;
        }

        return res;
    }

    public void loadSnapshotFromCam()
    {
        String imagePath = cam.getImagePath();
        // Paths of length 0 or 1 are skipped.
        if (imagePath.length() > 1)
        {
            loadSnapshot(imagePath);
        }
    }

    public void loadSnapshot(String imagePath)
    {
        // The path is stored on the record even if decoding fails.
        cam.setImagePath(imagePath);
        // Decodes at 160 by 120; a failed decode keeps the previous bitmap and snapshotReady
        // value.
        Bitmap bmp = BitmapLoader.load(imagePath, 160, 120);
        if (bmp != null)
        {
            snapshot = bmp;
            snapshotReady = true;
        }
    }

    public Bitmap getSnapshot()
    {
        return snapshot;
    }

    public void setAlarmFlag(int alarm)
    {
        // Marks an alarm as pending; it stays set until clearAlarm.
        alarmPending = true;
    }

    public void clearAlarm()
    {
        // The local flag is cleared even offline; the device-side reset is sent only when online.
        alarmPending = false;
        if (isDeviceOnline())
        {
            nvcP2PComm.resetP2PDevAlarm(handle, 0, 0);
        }
    }

    public boolean setPirAlarm(boolean enable)
    {
        boolean o = false;
        if (isDeviceOnline())
        {
            // The cached alarmConfig is changed before saving, so a failed save still leaves the
            // edit in memory.
            alarmConfig.SetPIRAlarmEnabled(enable);
            o = saveAlarmConfig();
        }

        return  o;
    }

    public boolean setPushEnabled(boolean enable)
    {
        boolean o = false;
        if (isDeviceOnline() )
        {
            // The device takes 1 for enabled and 0 for disabled.
            int m = enable ? 1 : 0;
            int result = nvcP2PComm.setupP2PDevicePushMsg(handle, m);

            if (result == 0)
            {
                o = true;
            }
        }

        return o;
    }

    public boolean setPlayFps(int fps)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevicePlayFps(handle, fps);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean requsetRec433MInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Only reports whether the request was accepted; readRec433MInfo copies the data
            // afterwards.
            int result = nvcP2PComm.reqP2PDev433MInfor(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return actived;
    }


    public boolean readRec433MInfo()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // The object returned by the native read replaces the cached one.
            rf433Info = nvcP2PComm.readP2PDev433MInfor(handle, rf433Info);
            actived = true;
            // The list is rebuilt under its own monitor.
            synchronized (rf433Sensors)
            {
                rf433Sensors.clear();
                // Reads sensor entries 0 to RecCount - 1 and stops at the first null, so the list
                // holds only the leading entries read.
                for (int i = 0; i < rf433Info.RecCount; ++i)
                {

                    P2PData433MSensor sensor = new P2PData433MSensor();
                    P2PData433MSensor item = nvcP2PComm.readP2PDev433MSensor(handle, i, sensor);
                    if (item != null)
                    {
                        rf433Sensors.add(item);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return actived;
    }

    public boolean startWifiScan() {
        boolean actived = false;

        if (isDeviceOnline()) {
            // Reports only whether the scan was started; readWifiAps collects the results.
            int result = nvcP2PComm.startP2PDevWifiScan(handle);
            if (result == 0) {
                actived = true;
            }
        }

        return actived;
    }

    public boolean readWifiAps()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // The returned info replaces the cached wifiInfo before the list is rebuilt from its
            // count.
            wifiInfo = nvcP2PComm.readP2PDevWifiInforData(handle, wifiInfo);
            actived = true;
            synchronized (wifiApList)
            {
                wifiApList.clear();
                // Reads access points 0 to number - 1 and stops at the first null, as
                // readRec433MInfo does for sensors.
                for (int i = 0; i < wifiInfo.number; ++i)
                {

                    P2PDataWifiApItem apItem = new P2PDataWifiApItem();
                    P2PDataWifiApItem item = nvcP2PComm.readP2PDevWifiApItem(handle, i, apItem);
                    if (item != null)
                    {
                        wifiApList.add(item);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return actived;
    }

    public P2PDataWifiApItem getConnectedAp()
    {
        synchronized (wifiApList)
        {
            // Returns the first access point marked as connected, or null when none is, including
            // when the list is empty.
            for (P2PDataWifiApItem item : wifiApList)
            {
                if (item.isConnectAp())
                {
                    return item;
                }
            }

            return null;
        }
    }


    public boolean connectWifi(String ssid, String pwd, int encMode, int keySet)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Passes the SSID, password, encryption mode and key set, with a final argument of 0.
            int result = nvcP2PComm.setP2PDevWifiConnect(handle, ssid, pwd, encMode, keySet, 0);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean addRf433Sensor(String name)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Uses operation 1 with index -1; the local sensor list is not updated, so
            // readRec433MInfo is needed to see the new sensor.
            int result = nvcP2PComm.doP2PDev433MOper(handle, 1, name, -1);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean removeRf433Sensor(P2PData433MSensor sensor)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Operation 2 names the sensor by both Name and StoreIndex.
            int result = nvcP2PComm.doP2PDev433MOper(handle, 2, sensor.Name, sensor.StoreIndex);
            if (result == 0)
            {
                actived = true;
                synchronized (rf433Sensors)
                {
                     rf433Sensors.remove(sensor);
                }
            }
        }

        return  actived;
    }

    public boolean sendRf433Op(String name, int op)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Operation 3 passes op in the index position.
            int result = nvcP2PComm.doP2PDev433MOper(handle, 3, name, op);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setVolume(int volume)
    {
        boolean actived = false;

        // Out-of-range values fail without a call: 101 or -1 returns false; valid values go out as
        // media command 7.
        if (isDeviceOnline() && volume >= 0 && volume <=100)
        {
            int result = nvcP2PComm.sendP2PDeviceMediaCmd(handle, 7, volume);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setBrightness(int bright)
    {
        boolean actived = false;

        // Same 0 to 100 range as setVolume, sent as media command 6.
        if (isDeviceOnline() && bright >= 0 && bright <=100)
        {
            int result = nvcP2PComm.sendP2PDeviceMediaCmd(handle, 6, bright);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setVideoResultion(int w, int h)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {

            Log.d("CamLiveActivity",  String.format( "--->SetVideoResultionS %d x %d",w, h));
           // Packs width into the high 16 bits and height into the low: 640 by 480 gives (640 <<
           // 16) | 480 = 41943520, or 0x028001E0, sent as media command 4.
           int param = w << 16 | h;

            int result = nvcP2PComm.sendP2PDeviceMediaCmd(handle, 4, param);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean sendPtzCmd(int cmd, int time)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            Log.d("P2PCam", String.format("PTZCMD Cmd %d, Tmv %d", cmd, time));

            // The low 16 bits carry cmd and the bits above carry time: cmd 15 with time 3 gives
            // 0x0003000F = 196623, sent as media command 9.
            int result = nvcP2PComm.sendP2PDeviceMediaCmd(handle, 9, (cmd & 0xFFFF) | (time << 16));
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public int getVideoTag()
    {
        return  recPlayInfo.VideoTag;
    }

    public int setDevicePassword(String oldPwd, String newPwd) {
        // Returns the native result code, or -1 when offline.
        int result = -1;

        if (isDeviceOnline()) {
            String user = cam.getUser();

            // The native call takes the new password before the old one.
            result = nvcP2PComm.setDevAccessPwd(handle, newPwd, oldPwd, user);

            if (result == 0) {

                if (isPlug())
                {
                }

                // The record, the database and the native credentials are updated only after the
                // device accepts, so the next connection uses the new password.
                cam.setPwd(newPwd);
                AppDatabase.getInstance(AppContextHolder.context).saveCam(cam);

                if (isPlug())
                {
                }

                nvcP2PComm.UpdateP2PDevice(handle, cam.getUID(), newPwd, cam.getUser());
            }
        }
        return result;
    }

    public void onIdle()
    {

    }

    public void setCam(BeanCam camera)
    {
        // Replacing the record reconnects at once, reusing the handle if one exists and updating
        // its credentials.
        cam = camera;
        connectDevice();

    }

    public void reset() {
        // Live streams and recording are stopped through disconnect before the connection is
        // closed and the handle dropped.
        if (isDeviceOnline()) {
            disconnect();
        }

        if (handle != 0) {
            closeDevice();
        }

        // Forgets the handle once its connection is closed. The next connectDevice will create a
        // new native device.
        handle = 0;
        status = 0;
        liveMode = 0;
    }

    public boolean reconnectDevice()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Needs the device online and keeps the same handle.
            int result = nvcP2PComm.reConnectDevice(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean startRecording(String strFile)
    {
        boolean res = false;

        if (isDeviceOnline())
        {
            // The recording flag and path change only on success; a failed start returns whatever
            // the flag already held.
            int result = nvcP2PComm.recordP2PDeviceStart(handle, strFile);
            if (result == 0)
            {
                recording = true;
                recordPath = strFile;
            }
            res = recording;
        }

        return  res;
    }

    public void stopRecording()
    {
        if (handle != 0)
        {
             // The flag is cleared before the native stop, whose result is not checked.
             recording = false;
            nvcP2PComm.recordP2PDeviceStop(handle);
        }
    }

    public boolean isRecording()
    {
        boolean recording = false;

        if(handle != 0)
        {
            // A native status of 1 counts as recording; any other value, or no handle, gives
            // false.
            recording = nvcP2PComm.getRecordStatus(handle) == 1;
        }

        return  recording;
    }

    public boolean requestAlarmConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Only reports whether the request was accepted; readAlarmConfig copies the data
            // afterwards.
            int result = nvcP2PComm.reqDevAlarmConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readAlarmConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            // The object returned by the native read replaces the cached alarmConfig.
            alarmConfig = nvcP2PComm.readP2PDevAlarmConfigData(handle, alarmConfig);
        }

        return  actived;
    }

    public boolean saveAlarmConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevAlarmConfig(handle, alarmConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }
    public boolean readAlarmValue()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            actived = true;
            alarmValue = nvcP2PComm.readP2PDevAlarmValue(handle, alarmValue);
            // Type 10 copies the value into pm25Value and logs it; other types leave pm25Value
            // untouched.
            if(alarmValue.ALMTYPE == 10)
            {
                pm25Value = alarmValue.ALMValue;
                Log.e("P2PCam", String.format("PM2.5 : %d", pm25Value));
            }
        }

        return  actived;
    }

    public boolean requestSdCardFiles()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqP2PSDCardAllFiles(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readSdCardConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            sdRecConfig = nvcP2PComm.readP2PDevSDCardRecCfg(handle, sdRecConfig);
        }

        return  actived;
    }

    public boolean requestSdCardRecConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqP2PDevSDCardRecConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean saveSdRecConfig(int nRecMode, int nRecFrameW, int nRecFrameH, int nRecLong, int bRecVoice, int bRecLoop)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // The new values are written into the cached sdRecConfig before sending, so they
            // remain in memory even if the device rejects them.
            sdRecConfig.nRecMode = nRecMode;
            sdRecConfig.nRecFrameW = nRecFrameW;
            sdRecConfig.nRecFrameH = nRecFrameH;
            sdRecConfig.nRecLong = nRecLong;
            sdRecConfig.bRecVoice = bRecVoice;
            sdRecConfig.bRecLoop = bRecLoop;
            int result = nvcP2PComm.setP2PDevSDCardRecCfg(handle, sdRecConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean formatSdCard()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Reports only whether the format command was accepted.
            int result = nvcP2PComm.setP2PDevSDCardFormat(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setPtzSpeed(int setSpeedLev)
    {
        boolean actived = false;

        // Sends PTZ command 15 with the speed level in the time field; the cached speed changes
        // only when that command succeeds.
        if (isDeviceOnline() && sendPtzCmd(15, setSpeedLev))
        {
            mediaType.vdFrame_PTZSpeed = setSpeedLev;
            actived = true;
        }

        return  actived;
   }

    public boolean setIrLedOn(int on) {
        boolean actived = false;

        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setDevIRLedOn(handle, on);
            if (result == 0)
            {
                // The cache mirrors the new on value only after the device accepts it.
                irLedConfig.IRLED_Opened = on;
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setIrLedControl(int opType, int value)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setDevIRLedControl(handle, 1,opType, value);

            if (result == 0)
            {
                // opType above 0 sets bit 0, and value goes into bits 8 to 15: opType 1 with value
                // 5 gives 0x1 | 0x500 = 0x501; value 300 (0x12C) keeps only 0x2C.
                irLedConfig.LED_EXTCNT = ((opType>0) ? 0x1 : 0)|((value<<8)&0xFF00);
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setIrLedExt(int opType, int value)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setDevIRLedControl(handle, 2,opType, value);

            if (result == 0)
            {
                // With opType above 0 the value is kept to its low 24 bits, so 0x1234567 stores
                // 0x234567; otherwise 0 is stored.
                irLedConfig.LED_EXTCNT = (opType>0) ? (value & 0xFFFFFF) : 0;
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setIrLedAllSwitch(int allSetOn)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            // Passes 255 as both the control type and the value, with allSetOn as the operation.
            int result = nvcP2PComm.setDevIRLedControl(handle, 255,allSetOn, 255);

            if (result == 0)
            {
                // Any nonzero allSetOn is recorded as true in the cached config.
                irLedConfig.LEDAllSwitchSetClosed(allSetOn != 0);
                actived = true;
            }
        }

        return  actived;
    }

    public boolean requestSchInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevSchInfor(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readSchInfo()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
                schInfo = nvcP2PComm.readP2PDevSchInfor(handle, schInfo);
                actived = true;
                synchronized (schItems)
                {
                    schItems.clear();
                    // Reads entries 0 to SchCount - 1 and stops at the first null.
                    for (int i = 0; i < schInfo.SchCount; ++i)
                    {

                        P2PDataSchItem schItem = new P2PDataSchItem();
                        schItem = nvcP2PComm.readP2PDevSchItem(handle, i, schItem);
                        if (schItem != null)
                        {
                            schItems.add(schItem);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
        }

        return  actived;
    }

    void sleepMillis(int ms)
    {
        try {
            // An interrupt prints the stack trace and ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean saveSchInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Counts only non-timer items, which are the ones sent below; timer items go through
            // addTimerItem and removeTimerItem instead.
            int saveCount = 0;
            synchronized (schItems) {

                for (P2PDataSchItem schItem : schItems){

                    if (!schItem.isTimerSchItem())
                    {
                        ++saveCount;
                    }
                }
            }
            // The device is told the item count first, then each item is sent at its index, then
            // the set is committed with the same count: 5 items with 2 timers gives a count of 3
            // and indices 0, 1 and 2.
            int result = nvcP2PComm.resetDevSchInfor(handle, saveCount);

            if (result >= 0) {
                int i = 0;
                synchronized (schItems) {

                    for (P2PDataSchItem schItem : schItems) {

                        if (!schItem.isTimerSchItem())
                        {
                            result = nvcP2PComm.setDevSchItem(handle, i, schItem);
                            // A failed item returns false without the commit call.
                            if(result < 0)
                            {
                                return actived;
                            }
                            ++i;
                            // Stops once saveCount items are sent, in case the list grew between
                            // the two locked sections.
                            if(i >= saveCount)
                            {
                                break;
                            }
                        }
                    }
                }

                // Success depends only on the commit result being 0.
                result = nvcP2PComm.saveDevSchInfor(handle, saveCount);
                if(result==0)
                {
                    actived = true;
                }
            }
        }

        return  actived;
    }

    public boolean requestIpInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevIPInfor(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readIpInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            actived = true;
             this.devIpInfo = nvcP2PComm.readP2PDevIPInfor(handle, devIpInfo);
        }

        return  actived;
    }
    public boolean saveIpInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevIPInfor(handle, devIpInfo);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean logMusicInfo()
    {
        boolean actived = false;
        if(isDeviceOnline())
        {
            actived = true;
            // Only logs the size of musicList; nothing is read from the device.
            Log.d("nvcP2PComm", String.format("readDevMusicInfor  %d", musicList.size()));
        }

        return  actived;
    }

    public boolean requestIrLedConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevIRLedConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readIrLedConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            irLedConfig = nvcP2PComm.readP2PDevIRLedConfigData(handle, irLedConfig);
        }

        return  actived;
    }

    public boolean saveIrLedConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevIRLedConfig(handle, irLedConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readSdCardPlay()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            // The object returned by the native read replaces the cached recPlayInfo.
            recPlayInfo = nvcP2PComm.readP2PDevRecPlayMediaInfor(handle, recPlayInfo);
        }

        return  actived;
    }

    public boolean readRecFiles()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            recFileInfo = nvcP2PComm.readP2PDevRecFileData(handle, recFileInfo);
            synchronized (recFileItems)
            {
                recFileItems.clear();
                // Walks from FileCnt - 1 down to 0, so FileCnt 3 stores items 2, 1 and 0 in that
                // order; a null stops the walk and keeps only the higher-index items already read.
                for (int i = recFileInfo.FileCnt - 1; i >= 0 ; --i)
                {

                    P2PDataRecFileItem fileItem = new P2PDataRecFileItem();
                    P2PDataRecFileItem item = nvcP2PComm.readP2PDevRecFileItem(handle, i, fileItem);
                    if (item != null)
                    {
                        recFileItems.add(item);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return  actived;
    }

    public boolean downloadRecFile(P2PDataRecFileItem fileItem)
    {
        // Builds the record, stops any SD playback, then adds and registers the task; it returns
        // true in every case.
        BeanMediaRec rec = DownloadTask.createRecord(this, fileItem);
        stopSdCardPlayback();
        synchronized (recordTasks)
        {
            DownloadTask task = new DownloadTask(this, rec);
            recordTasks.add(task);
            task.registerDownload();
            return true;
        }
    }

    public void updateRecordTask(int devHandle, int event, String fileName, int position, int offset)
    {
        synchronized (recordTasks)
        {
            // Only the first task whose file name matches receives the event, and the return right
            // after the removal ends the loop.
            if (recordTasks.size() > 0)
            {
                for (DownloadTask task : recordTasks)
                {
                    if (task.matchesFileName(fileName))
                    {
                        task.onEvent(fileName, event, position, offset);
                        // event 2: the task is finished
                        if (event == 2)
                        {
                            recordTasks.remove(task);
                        }
                        return;
                    }
                }
            }
        }
    }

    void loadRecordTasksFromDb()
    {
        synchronized (recordTasks)
        {
            if (recordTasks.size() <= 0)
            {
                // Queries this camera's running SD downloads and creates and registers one task
                // per row.
                Cursor cursor = AppDatabase.getInstance(AppContextHolder.context).queryMediaRecs(BeanMediaRec.REC_TYPE_SDDOWNLOAD, getId(), BeanMediaRec.REC_DOWNLOAD_RUN);
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    BeanMediaRec rec = BeanMediaRec.ReadMediaRecFromDB(cursor);
                    DownloadTask task = new DownloadTask(this, rec);
                    recordTasks.add(task);
                    task.registerDownload();
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
    }

    public void stopRecordTask(String fileName)
    {
        synchronized (recordTasks)
        {
            if (recordTasks.size() != 0)
            {
                for (DownloadTask task : recordTasks)
                {
                    if (task.matchesFileName(fileName))
                    {
                        // The download is deleted before the task leaves the list; only the first
                        // match is handled.
                        task.deleteDownload();
                        recordTasks.remove(task);
                        break;
                    }
                }
            }
        }
    }

    public DownloadTask findRecordTask(String fileName)
    {
        synchronized (recordTasks)
        {
            if (recordTasks.size() != 0)
            {
                for (DownloadTask task : recordTasks)
                {
                    if (task.matchesFileName(fileName))
                    {
                        return task;
                    }
                }
            }
            // Null when no task matches the file name.
            return null;
        }
    }

    public boolean hasManagePwd()
    {
        boolean hasPwd = false;

        if (isDeviceOnline())
        {
            // A native result of 0 means the device has a management password.
            int result = nvcP2PComm.haveDevManagePwd(handle);
            if (result == 0)
            {
                hasPwd = true;
            }
        }

        return hasPwd;
    }

    public boolean isManagePwdOk()
    {
        return managePwdOk;
    }

    public boolean validManagePwd(String strPwd)
    {
        boolean valid = false;

        if (isDeviceOnline())
        {
            int result = nvcP2PComm.validDevManagePwd(handle, strPwd);
            if (result == 0)
            {
                valid = true;
                // Only a successful check raises managePwdOk; a wrong password leaves the previous
                // value.
                managePwdOk = true;
            }
        }

        return valid;
    }

    public boolean isCamera()
    {
        return  cam.getCamType() == BeanCam.DEVTYPE_CAMERA;
    }

    public boolean isSensor()
    {
        return  cam.getCamType() == BeanCam.DEVTYPE_SENSOR;
    }

    public boolean isPlug()
    {
        return  cam.getCamType() == BeanCam.DEVTYPE_POWERSW;
    }

    public boolean isLight()
    {
        return  cam.getCamType() == BeanCam.DEVTYPE_LIGHT;
    }

    public boolean isH264VGA()
    {
        return  mediaType.H264VGADevice();
    }

    public boolean isTimerSchFull()
    {
        // True once there are 8 or more timer items.
        return hasTooManyTimerItems(schItems);
    }

    public boolean addTimerItem(P2PDataSchItem item)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // The same item object is added locally only after the device accepts it.
            int result = nvcP2PComm.addP2PDevSchTimerItem(handle, item);
            if(result == 0)
            {
                actived = true;
                synchronized (schItems)
                {
                    schItems.add(item);
                }
            }
        }

        return  actived;
    }

    public boolean removeTimerItem(P2PDataSchItem item)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // Local removal waits for the device to confirm.
            int result = nvcP2PComm.delP2PDevSchTimerItem(handle, item);
            if(result == 0)
            {
                actived = true;
                synchronized (schItems)
                {
                    schItems.remove(item);
                }
            }
        }

        return  actived;
    }

    public boolean removeTimerItemLocal(P2PDataSchItem item)
    {
        boolean actived = false;
        // Requires the device online although no native call is made; the item leaves only the
        // type 0 list.
        if (!isDeviceOnline())
        {
            actived = false;
        }
        else
        {
            // Local
            {
                synchronized (schItems) {

                    schItems.remove(item);
                }
            }
            actived = true;
        }

        return  actived;
    }

    public boolean removeSchItem(P2PDataSchItem item, int type)
    {
        boolean result = true;
        // Type 1 uses type1SchItems, type 2 uses type2SchItems, any other type uses schItems; it
        // returns true whenever the device is online, even when the item was not in the list.
        if (!isDeviceOnline())
        {
            result = false;
        }
        else
        {
            if (type == 1)
            {
                synchronized (type1SchItems) {

                    result = true;
                    type1SchItems.remove(item);

                }
            }
            else if (type == 2)
            {
                synchronized (type2SchItems) {

                    result = true;
                    type2SchItems.remove(item);

                }
            }
            else
            {
                synchronized (schItems)
                {
                    schItems.remove(item);
                }
            }

        }

        return  result;
    }
    public boolean endSchItem(P2PDataSchItem item, int type)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // The device is told first; the item leaves its local list only after success.
            int result = nvcP2PComm.endP2PDevSchTimerItemType(handle, type, item);

            if(result == 0)
            {
                removeSchItem(item, type);
                actived = true;
            }
        }

        return  actived;
    }

    public boolean updateTimerItems(List<P2PDataSchItem> schItems, int type)
    {
        // Locks the list passed in and ticks every timer item: a SchMask above 0 is decremented,
        // and at 0 endSchItem ends it on the device and removes it, with --i so the next item is
        // not skipped. Masks [2, 0] become [1] and true is returned.
        synchronized (schItems) {
            boolean activeItem = false;
            for (int i = 0; i < schItems.size(); ++i) {

                P2PDataSchItem schItem = schItems.get(i);
                if (schItem.isTimerSchItem()) {
                    if (schItem.SchMask > 0)
                    {
                        schItem.SchMask--;
                    }
                    else
                    {
                        if (endSchItem(schItem, type))
                        {
                            --i;
                        }
                    }
                    // True when any timer item was seen, including one just ended and removed.
                    activeItem = true;

                    Log.d("SCHITM", "Timer Item " + schItem.SchMask);
                }

            }

            return activeItem;
        }
    }

    public boolean hasActiveSchedule()
    {
        boolean retV = false;

        // Ticks all three lists, types 0, 2 and 1 in that order, so each call changes timer state
        // and is not a pure query.
        retV = updateTimerItems(schItems, 0);
        retV |= updateTimerItems(type2SchItems, 2);
        retV |= updateTimerItems(type1SchItems, 1);

        return retV;
    }

    public boolean hasTooManyTimerItems(List<P2PDataSchItem> schItems)
    {
        boolean too = false;

       synchronized (schItems) {

           int sz = 0;

           for (P2PDataSchItem schItem : schItems)
           {
               if (schItem.isTimerSchItem())
               {
                   ++sz;
               }
           }

           if (sz > 7)
           {
               too = true;
           }

           return too;
       }
    }

    public boolean isNormalSchFull()
    {
        return hasTooManyNormalItems(schItems);
    }

    public boolean hasTooManyNormalItems(List<P2PDataSchItem> schItems)
    {
        boolean too = false;

        synchronized (schItems) {

            int sz = 0;

            for (P2PDataSchItem schItem : schItems)
            {
                if (!schItem.isTimerSchItem())
                {
                    ++sz;
                }
            }

            // True once there are 22 or more non-timer items.
            if (sz > 21)
            {
                too = true;
            }

            return too;
        }
    }

    public boolean requestUserInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevUserInfor(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readUserItems()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            configUpdated = true;
            // The array only grows: when sz exceeds its length a new array of sz slots is made and
            // UserCount is set to sz; otherwise UserCount stays and slots from sz up are set to
            // null. Length 4 with sz 2 reads slots 0 and 1 and nulls 2 and 3.
            int sz = nvcP2PComm.readP2PDevUserItemCount(handle);
            synchronized (userInfo) {
                if(sz > userInfo.Users.length)
                {
                    userInfo.Users = new P2PDataUserItem[sz];
                    userInfo.UserCount = sz;
                }
                for (int i = 0; i < userInfo.Users.length; ++i)
                {
                    if(i < sz)
                    {

                        P2PDataUserItem userItem = new P2PDataUserItem();
                        userItem = nvcP2PComm.readP2PDevUserItem(handle, i, userItem);
                        userInfo.Users[i] = userItem;
                    }
                    else
                    {
                        userInfo.Users[i] = null;
                    }
                }
            }
        }

        return  actived;
    }

    public boolean saveUserInfo()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int ret = 0;
            // Resets the device list, sends each non-null slot at its array index, stops at the
            // first nonzero result, and commits only when every send returned 0; the reset result
            // is not checked.
            nvcP2PComm.resetP2PDevUserInfor(handle);
            synchronized (userInfo) {
                for (int i = 0; i < userInfo.Users.length; ++i) {
                    if (userInfo.Users[i] != null) {
                        ret = nvcP2PComm.setP2PDevUserItem(handle, i, userInfo.Users[i]);
                        if(ret !=0)
                        {
                            break;
                        }
                    }
                }
            }
            if(ret==0)
            {
                ret = nvcP2PComm.saveP2PDevUserInfor(handle);
                if (ret == 0)
                {
                    actived = true;
                }
            }
        }

        return  actived;
    }

    public boolean readUserData()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {

            // The object returned by the native read replaces the cached userData before its first
            // byte is logged.
            userData = nvcP2PComm.readP2PDevUserData(handle, userData);
            Log.d("nvcP2PComm", String.format("ReadUserDataBufLast len: %d Dat: %02x", userData.data.length,userData.data[0]));
            actived = true;
        }

        return  actived;
    }

    public boolean checkAccountInfo()
    {
        boolean result = false;

        if (!isDeviceOnline())
        {
            result = false;
        }
        else
        {
            int accountState = nvcP2PComm.getP2PDevAccoInfor(handle);
            // Account states -2 and 1 count as present; any other value, and an offline device,
            // give false.
            if((accountState == -2) || (accountState == 1))
            {
                result = true;
            }
        }

        return  result;
    }

    public boolean closeDevice()
    {
        boolean actived = false;
        if (handle != 0)
        {
            // Closes the connection but keeps the handle, which connectDevice then reuses.
            int result = nvcP2PComm.closeDeviceConnection(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean rebootDevice()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.doDevReboot(handle);
            if (result == 0)
            {
                // Waits 200 ms after the reboot is accepted, then closes the connection; the
                // cached status is not changed here.
                sleepMillis(200);
                closeDevice();
                actived = true;
            }
        }

        return  actived;
    }

    public boolean playSdFile(String nameFile)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.playDevSDCardRecFile(handle, nameFile, 0);
            // A nonzero native result counts as success here, unlike the methods that expect 0.
            if (result != 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean stopSdCardPlayback()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            // The stop is sent twice, 100 ms apart; the second result decides, and a nonzero value
            // counts as success.
            nvcP2PComm.stopDevSDCardRecFilePlay(handle);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int result = nvcP2PComm.stopDevSDCardRecFilePlay(handle);
            if (result != 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean deleteSdFile(String nameFile)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.delDevSDCardFile(handle, nameFile);
            if (result == 0)
            {
                actived = true;
                synchronized (recFileItems)
                {
                     for (P2PDataRecFileItem fileItem : recFileItems)
                    {
                        // Matches the exact, case-sensitive name and removes only the first match.
                        if(fileItem.NamePath.compareTo(nameFile) == 0)
                        {
                            recFileItems.remove(fileItem);
                            break;
                        }
                    }
                }
            }
        }

        return  actived;
    }

    public boolean seekPlayback(int percent)
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.playDevSDCardRecFileGoto(handle, percent);
            // A nonzero native result counts as success, as in playSdFile.
            if (result != 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean requestNtpConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevNTPConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readNtpConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            // The object returned by the native read replaces the cached ntpConfig.
            ntpConfig = nvcP2PComm.readP2PDevNTPConfigData(handle, ntpConfig);
        }

        return  actived;
    }

    public boolean saveNtpConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevNTPConfig(handle, ntpConfig);
            if (result == 0)
            {
                actived = true;
            }

            // For plug devices a successful NTP save is followed by two schedule saves 100 ms
            // apart; their results do not affect the return value.
            if (actived && isPlug())
            {
                saveSchInfo();
                sleepMillis(100);
                saveSchInfo();
                sleepMillis(100);
            }
        }

        return  actived;
    }

    public boolean syncNtpTime()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setDevNTPSyncTime(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean requestEmailConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevEMailConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readEmailConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            configUpdated = true;
            // The object returned by the native read replaces the cached emailConfig, and
            // configUpdated is raised before the read.
            emailConfig = nvcP2PComm.readP2PDevEMailConfigData(handle, emailConfig);
        }

        return  actived;
    }


    public boolean saveEmailConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevEMailConfig(handle, emailConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return actived;
    }

    public boolean requestEmailTest()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevEMailTestRes(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readEmailTestResult()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            emailTestResult = nvcP2PComm.readP2PDevEMailTestResData(handle, emailTestResult);
        }

        return  actived;
    }

    public boolean requestFtpConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevFTPConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readFtpConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            configUpdated = true;
            // The object returned by the native read replaces the cached ftpConfig, and
            // configUpdated is raised before the read.
            ftpConfig = nvcP2PComm.readP2PDevFTPConfigData(handle, ftpConfig);
        }

        return  actived;
    }

    public boolean saveFtpConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevFTPConfig(handle, ftpConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return actived;
    }

    public boolean requestFtpTest()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevFTPTestRes(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readFtpTestResult()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            ftpTestResult = nvcP2PComm.readP2PDevFTPTestResData(handle, ftpTestResult);
        }

        return  actived;
    }

    public boolean requestDdnsConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.reqDevDDNSConfig(handle);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean readDdnsConfig()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            actived = true;
            ddnsConfig = nvcP2PComm.readP2PDevDDNSConfigData(handle, ddnsConfig);
            // A port of 0 leaves configUpdated unchanged.
            if (ddnsConfig.Port != 0)
            {
                configUpdated = true;
            }
        }

        return  actived;
    }

    public boolean saveDdnsConfig()
    {
        boolean actived = false;
        if (isDeviceOnline())
        {
            int result = nvcP2PComm.setP2PDevDDNSConfig(handle, ddnsConfig);
            if (result == 0)
            {
                actived = true;
            }
        }

        return actived;
    }

    public boolean supportEmail()
    {
        boolean support = false;
        // H264 VGA devices report no email support whatever alarmConfig says; supportFtp and
        // supportDdns follow the same rule.
        if (!isH264VGA())
        {
            support = alarmConfig.isSupportEmail();
        }

        return support;
    }

    public boolean supportFtp()
    {
        boolean support = false;
        if (!isH264VGA())
        {
            support = alarmConfig.isSupportFTP();
        }

        return support;
    }

    public boolean supportDdns()
    {
        boolean support = false;
        if (!isH264VGA())
        {
            support = ddnsConfig.isSupportDDNS();
        }

        return support;
    }

    public void disconnect()
    {
        if (handle != 0)
        {
            // The audio player is released, liveMode cleared and recording stopped even when
            // offline; the media and talk stop requests go out only while online.
            P2PCommSev sev = P2PCommSev.getInstance();
            if (sev != null)
            {
                sev.audioPlayer.release(handle);
            }
             liveMode = 0;

             stopRecording();

             if (isDeviceOnline()) {
                 nvcP2PComm.reqP2PDeviceAVMedia(handle, 0);
                 nvcP2PComm.reqP2PDeviceTalk(handle, 0);
             }

        }
    }


    public int getLinkMode()
    {
        int mode = 0;
        // Returns 0 while offline, without a native call.
        if (isDeviceOnline())
        {
            mode = nvcP2PComm.getP2PDeviceLinkMode(handle);
        }

        return  mode;
    }

    public boolean saveAlarmSettings(int mDet, int alarminterval, byte PirLevel, int extalm, boolean bcheckext, int voiceLev, boolean voicevalue, boolean bemail, boolean bfpt,
                                     int ptzcall, boolean bosd, boolean b433Alarm, boolean bgaschk, boolean bsch){

        boolean actived = false;

        if (isDeviceOnline())
        {

            alarmConfig.MoveDetLevel = mDet;
            alarmConfig.AlarmInterval = alarminterval;

            // AlarmSCH is zeroed here and set again from bsch at the end, so its final value comes
            // only from bsch.
            alarmConfig.AlarmSCH = 0;
            alarmConfig.PIRAlmLevel = PirLevel;
            alarmConfig.setAlarmIOSet(extalm, bcheckext);
            alarmConfig.SetVoicelevelValue(voicevalue, voiceLev);
            alarmConfig.EmailAlarm = bemail ? 1 : 0;
            alarmConfig.FTPAlarm = bfpt ? 1 : 0;
            alarmConfig.AlarmPTZCall = ptzcall;
            alarmConfig.setOSDISChecked(bosd);
            alarmConfig.Set433MAlmOpened(b433Alarm);
            alarmConfig.SetGasAlmOpened(bgaschk);
            alarmConfig.AlarmSCH = bsch ? 1 : 0;

            // Every field stays in the cached alarmConfig even when the save fails.
            if(saveAlarmConfig())
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean setVideoEncode(int width, int height, int quality)
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            Log.d("CamLiveActivity", String.format( "--->SetVideoResultion %d x %d",width, height));

            // Packs width and height the same way as setVideoResultion, with quality as the third
            // argument.
            int result = nvcP2PComm.setVideoEncodeInfor(handle, 0, 0, quality, width << 16 | height , 0);
            if (result == 0)
            {
                actived = true;
            }
        }

        return  actived;
    }

    public boolean switchToDirectLink()
    {
        boolean actived = false;

        if (isDeviceOnline())
        {
            int linkMode = nvcP2PComm.getP2PDeviceLinkMode(handle);
            // Acts only from link mode 2; the relay request's result is ignored, and relayMode is
            // cleared only when link mode 1 is accepted.
            if (linkMode == 2)
            {
                nvcP2PComm.reqP2PDeviceRelayData(handle, 120);
                int result = nvcP2PComm.setDevP2PLinkMode(handle, 1);
                if (result == 0)
                {
                    actived = true;
                    relayMode = false;
                }
            }
        }

        return  actived;
    }

    public void refreshMediaType()
    {
        if (isDeviceOnline())
        {
            // A null result keeps the previous mediaType.
            P2PDevMediaType mt = nvcP2PComm.readP2PDeviceMediaParams(handle, mediaType);
            if (mt != null)
            {
                mediaType = mt;
                Log.d("P2PCam", String.format("DeviceMediaType(%d) : vdWidth %d,  vdHeight %d", handle, mediaType.vdFrame_Width, mediaType.vdFrame_Height));
            }
        }
    }

}
