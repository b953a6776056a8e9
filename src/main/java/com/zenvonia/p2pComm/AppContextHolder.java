package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.Lionel_WiFi_Camera.CamListActivity;
import com.zenvonia.Lionel_WiFi_Camera.LightMainActivity;
import com.zenvonia.Lionel_WiFi_Camera.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.DebugLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's devices (one P2PCamDevice per saved camera) and receives the P2P layer's
 * callbacks: device status, config answers, video frames, audio, snapshot payloads, alarm
 * messages and download events.
 */
public class AppContextHolder {
    /** Config answers the P2P layer announces through onDeviceData. */
    public static final int DATA_ALARM_CONFIG = 1;
    public static final int DATA_IRLED_CONFIG = 2;
    public static final int DATA_IP_INFO = 3;

    public static Context context = null;
    public static P2PCommSev service = null;
    private static AppContextHolder instance = null;

    public final List<P2PCamDevice> devices = new CopyOnWriteArrayList<>();
    /** The live views that are open; each frame is offered to all of them. */
    public final List<LayCamShow> liveViews = new CopyOnWriteArrayList<>();

    public static synchronized AppContextHolder getInstance() {
        if (instance == null)
            instance = new AppContextHolder();
        return instance;
    }

    /**
     * Creates one device per camera saved in the database and connects each.
     */
    public void loadDevices() {
        for (BeanCam cam : AppDatabase.getInstance(context).loadCams()) {
            if (getCamById(cam.getID()) == null)
                addDevice(cam);
        }
        refreshList();
    }

    P2PCamDevice addDevice(BeanCam cam) {
        P2PCamDevice dev = new P2PCamDevice(cam);
        devices.add(dev);
        dev.connectDevice();
        return dev;
    }

    /**
     * Saves a new camera and connects it.
     */
    public P2PCamDevice addCam(BeanCam cam) {
        AppDatabase.getInstance(context).saveCam(cam);
        return addDevice(cam);
    }

    /**
     * Saves the camera, then hands it to its device, which reconnects with it.
     */
    public void updateCam(BeanCam cam) {
        AppDatabase.getInstance(context).saveCam(cam);
        P2PCamDevice dev = getCamById(cam.getID());
        if (dev != null)
            dev.setCam(cam);
    }

    public void removeCam(P2PCamDevice dev) {
        dev.disconnect();
        dev.closeDevice();
        devices.remove(dev);
        AppDatabase.getInstance(context).deleteCam(dev.getId());
    }

    public P2PCamDevice getCamById(int camId) {
        for (P2PCamDevice dev : devices) {
            if (dev.isCamId(camId))
                return dev;
        }
        return null;
    }

    public P2PCamDevice getCamera(String uid) {
        for (P2PCamDevice dev : devices) {
            if (dev.isSameUid(uid))
                return dev;
        }
        return null;
    }

    P2PCamDevice getCamByHandle(int handle) {
        for (P2PCamDevice dev : devices) {
            if (dev.isSameHandle(handle))
                return dev;
        }
        return null;
    }

    /**
     * Recorded PCM goes to the device that is talking; false when none is.
     */
    public boolean sendAudioData(byte[] data, int len) {
        for (P2PCamDevice dev : devices) {
            if (dev.isTalking())
                return dev.sendTalkData(data, len);
        }
        return false;
    }

    void refreshList() {
        CamListActivity list = CamListActivity.getInstance();
        if (list != null)
            list.refreshList();
    }

    /**
     * A device's connection changed: its status is read again, an online device is asked for its
     * alarm config, its IR LED config (a plug's power state) and its IP info (which holds its
     * name), and the list is redrawn.
     */
    public void onDeviceStatus(int handle, int status) {
        P2PCamDevice dev = getCamByHandle(handle);
        if (dev == null)
            return;
        dev.refreshStatus();
        if (status == 4) {
            dev.requestAlarmConfig();
            dev.requestIrLedConfig();
            dev.requestIpInfo();
        }
        refreshList();
    }

    /**
     * A config the app asked for has arrived and is read into the device.
     */
    public void onDeviceData(int handle, int dataType) {
        P2PCamDevice dev = getCamByHandle(handle);
        if (dev == null)
            return;
        if (dataType == DATA_ALARM_CONFIG) {
            dev.readAlarmConfig();
            refreshList();
        } else if (dataType == DATA_IP_INFO) {
            // The device's name is known now, so a name changed in the app can be pushed.
            dev.readIpInfo();
            dev.camNameReady = true;
            dev.syncCamName();
        } else if (dataType == DATA_IRLED_CONFIG) {
            dev.readIrLedConfig();
            CamListActivity list = CamListActivity.getInstance();
            if (list != null)
                list.sendCameraUpdate(dev.getId());
            // sendCameraUpdate redraws only plugs; an open light screen is redrawn here.
            LightMainActivity light = LightMainActivity.getInstance();
            if (light != null)
                light.refreshCam(dev.getId());
        }
    }

    /**
     * A decoded I420 frame: Y, U and V planes of a width x height picture.
     */
    public void onVideoFrame(int handle, int index, int width, int height, byte[] y, byte[] u, byte[] v) {
        offerFrame(handle, index, width, height, 0, y, u, v);
    }

    /**
     * A whole picture (a JPEG) of a width x height frame: type 1, with no planes.
     */
    public void onPictureFrame(int handle, int index, int width, int height, byte[] picture) {
        offerFrame(handle, index, width, height, 1, picture, null, null);
    }

    void offerFrame(int handle, int index, int width, int height, int type, byte[] data, byte[] u, byte[] v) {
        for (LayCamShow view : liveViews) {
            try {
                view.handleFrameWithPlanes(handle, 0, index, width, height, type, data, 1, u, v);
            } catch (IOException e) {
                DebugLog.error("AppContextHolder", e.getMessage());
            }
        }
    }

    public void onAudioData(int handle, byte[] pcm, int len) {
        P2PCommSev sev = P2PCommSev.getInstance();
        if (sev != null && sev.audioPlayer != null)
            sev.audioPlayer.writeData(handle, pcm, len);
    }

    /**
     * The device's current picture, sent when it comes online.
     */
    public void onPayload(int handle, int payloadType, byte[] data) {
        P2PCamDevice dev = getCamByHandle(handle);
        CamListActivity list = CamListActivity.getInstance();
        if (dev != null && list != null)
            list.sendPayload(dev.getId(), payloadType, data);
    }

    /**
     * A new alarm message: kept as the device's last alarm record, flagged on the device and
     * announced with a notification.
     */
    public void onAlarmMessage(int handle, int recId, int sevId, int almTime, int almType) {
        P2PCamDevice dev = getCamByHandle(handle);
        if (dev == null)
            return;
        BeanAlamRec rec = new BeanAlamRec(dev.getId(), recId, sevId, almType, almTime);
        AppDatabase.getInstance(context).insertAlarmRec(rec);
        dev.lastAlarmRec = rec;
        dev.setAlarmFlag(almType);
        P2PCommSev sev = P2PCommSev.getInstance();
        if (sev != null) {
            String text = context.getString(R.string.str_AlarmMsg) + " " + BeanAlamRec.TransCTimeIntToTimeStr(almTime, false);
            sev.showAlarmNotification(dev.getName(), text, rec.getAlmID());
        }
        refreshList();
    }

    public void onDownloadEvent(int handle, String fileName, int event, int position, int offset) {
        P2PCamDevice dev = getCamByHandle(handle);
        if (dev != null)
            dev.updateRecordTask(handle, event, fileName, position, offset);
    }

    /**
     * Disconnects and closes every device and forgets them, as the service stops.
     */
    public static synchronized void release() {
        if (instance == null)
            return;
        for (P2PCamDevice dev : instance.devices) {
            dev.disconnect();
            dev.closeDevice();
        }
        instance = null;
    }
}
