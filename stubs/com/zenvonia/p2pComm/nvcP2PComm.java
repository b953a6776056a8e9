/*
 * STAND-IN, not the real library. nvcP2PComm is the device maker's P2P native library, and behind
 * it are the cameras, plugs and lights themselves; neither can be had here. This plain in-memory
 * model plays both so that the app's own code runs: no network is opened and the server addresses
 * given to InitP2PServer are never called. Its devices are listed in a data file (stubs/devices.txt,
 * or the file named by the system property nvc.devices), read again by each InitP2PServer. What a
 * set or save stores is kept per device and the next read returns it. Answers and data reach the
 * app as callbacks into AppContextHolder, posted on the main looper like the library's own thread.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class nvcP2PComm {
    public static int m_nDecodeMode = 0;

    static final int CONNECT_DELAY_MS = 300;
    static final int FRAME_MS = 100;
    static final int DOWNLOAD_MS = 50;
    static final int DOWNLOAD_CHUNK = 8192;
    static final int PAYLOAD_SNAPSHOT = 1;

    /** A device behind the P2P layer, as listed in the data file. */
    static class Device {
        String uid;
        String pwd;
        int type;
        int version;
        int width;
        int height;
        boolean jpeg;
        int ptzSpeed = 2;
        int linkMode = 1;
        int push = 1;
        String managePwd = "";
        int frameNo = 0;
        final Map<Class<?>, Object> cfg = new HashMap<>();
        final List<int[]> alarms = new ArrayList<>();
        final List<P2PDataRecFileItem> files = new ArrayList<>();
        final List<P2PDataWifiApItem> aps = new ArrayList<>();
        final List<P2PData433MSensor> sensors = new ArrayList<>();
        final List<P2PDataSchItem> schItems = new ArrayList<>();
        final List<P2PDataSchItem> timerItems = new ArrayList<>();
        final List<P2PDataUserItem> users = new ArrayList<>();
        final Map<Integer, Integer> mediaCmds = new HashMap<>();
        final ByteArrayOutputStream talk = new ByteArrayOutputStream();
        List<P2PDataSchItem> pendingSch = new ArrayList<>();
        List<P2PDataUserItem> pendingUsers = new ArrayList<>();
        String playing = null;
    }

    /** One download the app registered with addDownloadFile. */
    static class Download {
        String name;
        String path;
        int size;
        int position;
    }

    /** A handle: the app's connection to one UID. */
    static class Link {
        int handle;
        String uid;
        String pwd;
        String user;
        int type;
        int status = 0;
        int error = 0;
        int liveMode = 0;
        int lastMsgId = 0;
        Runnable mediaPump = null;
        RandomAccessFile recordFile = null;
        final List<Download> downloads = new ArrayList<>();
    }

    static final Map<String, Device> devices = new HashMap<>();
    static final Map<Integer, Link> links = new HashMap<>();
    static int lastHandle = 0;
    static int decoderMode = 0;
    static Handler loop = null;

    static void post(Runnable r, int delayMs) {
        loop.postDelayed(r, delayMs);
    }

    static AppContextHolder app() {
        return AppContextHolder.getInstance();
    }

    // ---- the data file ----

    static void loadDevices() {
        devices.clear();
        String path = System.getProperty("nvc.devices", "stubs/devices.txt");
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 2 || f[0].startsWith("#"))
                    continue;
                if (f[0].equals("dev")) {
                    Device d = new Device();
                    d.uid = f[1];
                    d.pwd = f[2];
                    d.type = Integer.parseInt(f[3]);
                    d.version = Integer.parseInt(f[4]);
                    d.width = Integer.parseInt(f[5]);
                    d.height = Integer.parseInt(f[6]);
                    d.jpeg = f.length > 7 && f[7].equals("jpeg");
                    devices.put(d.uid.toUpperCase(), d);
                    continue;
                }
                Device d = devices.get(f[1].toUpperCase());
                if (d == null)
                    continue;
                if (f[0].equals("alarm")) {
                    d.alarms.add(new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])});
                } else if (f[0].equals("file")) {
                    P2PDataRecFileItem item = new P2PDataRecFileItem();
                    item.NamePath = f[2];
                    item.Size = Integer.parseInt(f[3]);
                    item.RecStart = Integer.parseInt(f[4]);
                    d.files.add(item);
                } else if (f[0].equals("cfg")) {
                    Object target = d;
                    if (!f[2].equals("Device")) {
                        Class<?> c = Class.forName("com.zenvonia.p2pComm." + f[2]);
                        target = c.newInstance();
                        if (target instanceof P2PDataWifiApItem) d.aps.add((P2PDataWifiApItem) target);
                        else if (target instanceof P2PData433MSensor) d.sensors.add((P2PData433MSensor) target);
                        else if (target instanceof P2PDataSchItem) d.schItems.add((P2PDataSchItem) target);
                        else if (target instanceof P2PDataUserItem) d.users.add((P2PDataUserItem) target);
                        else d.cfg.put(c, target);
                    }
                    for (int i = 3; i < f.length; ++i) {
                        String[] kv = f[i].split("=", 2);
                        Field field = target.getClass().getDeclaredField(kv[0]);
                        field.setAccessible(true);
                        Class<?> t = field.getType();
                        field.set(target, t == int.class ? (Object) Integer.parseInt(kv[1])
                                : t == byte.class ? (Object) Byte.parseByte(kv[1])
                                : t == byte[].class ? (Object) kv[1].getBytes(StandardCharsets.US_ASCII) : kv[1]);
                    }
                    // A timer item is known only once its fields are set; the device keeps those apart.
                    if (target instanceof P2PDataSchItem && ((P2PDataSchItem) target).isTimerSchItem()) {
                        d.schItems.remove(target);
                        d.timerItems.add((P2PDataSchItem) target);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            android.util.Log.w("nvcP2PComm", "device list: " + e);
        }
    }

    // ---- settings kept per device ----

    /** Copies the public fields of src into dst; arrays are copied, not shared. */
    static <T> T copy(Object src, T dst) {
        for (Field f : src.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                Object v = f.get(src);
                if (v != null && v.getClass().isArray()) {
                    Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
                    System.arraycopy(v, 0, a, 0, Array.getLength(v));
                    v = a;
                }
                f.set(dst, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return dst;
    }

    @SuppressWarnings("unchecked")
    static <T> T fresh(T like) {
        try {
            return (T) like.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's stored setting of obj's class, or that class's defaults, copied into obj. */
    static synchronized <T> T readCfg(int handle, T obj) {
        Device d = online(handle);
        if (d == null || obj == null)
            return obj;
        Object stored = d.cfg.get(obj.getClass());
        return copy(stored != null ? stored : fresh(obj), obj);
    }

    static synchronized int saveCfg(int handle, Object obj) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.cfg.put(obj.getClass(), copy(obj, fresh(obj)));
        return 0;
    }

    static synchronized <T> T readItem(int handle, List<T> list, int index, T item) {
        Device d = online(handle);
        if (d == null || index < 0 || index >= list.size())
            return null;
        return copy(list.get(index), item);
    }

    static synchronized Device online(int handle) {
        Link link = links.get(handle);
        return link != null && link.status == 4 ? devices.get(link.uid.toUpperCase()) : null;
    }

    static int ok(int handle) {
        return online(handle) != null ? 0 : -1;
    }

    static synchronized <T> T cfgOf(Device d, Class<T> c) {
        Object v = d.cfg.get(c);
        if (v == null) {
            try {
                v = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            d.cfg.put(c, v);
        }
        return c.cast(v);
    }

    // ---- the server and connections ----

    public static synchronized int InitP2PServer(String server1, String server2, String host1, String host2, short port, int localIp) {
        loop = new Handler(Looper.getMainLooper());
        links.clear();
        lastHandle = 0;
        loadDevices();
        return 0;
    }

    public static synchronized int DestoryP2PComm() {
        for (Link link : links.values())
            close(link);
        links.clear();
        if (loop != null)
            loop.removeCallbacksAndMessages(null);
        return 0;
    }

    /** The network changed: every link is dropped and connects again. */
    public static synchronized int ResetNetworkCnnt(int localIp) {
        for (int handle : links.keySet())
            closeDeviceConnection(handle);
        return 0;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public static int ELAINGetProtoVersion() {
        return 1;
    }

    public static void setH264DecoderMode(int mode) {
        decoderMode = mode;
    }

    public static boolean isH264HWdecoder() {
        return decoderMode == 2;
    }

    /** Creates a handle for the UID and starts connecting; the handle is never 0. */
    public static synchronized int AddNewP2PDevice(String uid, String pwd, String user) {
        Link link = new Link();
        link.handle = ++lastHandle;
        link.uid = uid;
        link.pwd = pwd;
        link.user = user;
        links.put(link.handle, link);
        startConnect(link);
        return link.handle;
    }

    public static synchronized int UpdateP2PDevice(int handle, String uid, String pwd, String user) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        link.uid = uid;
        link.pwd = pwd;
        link.user = user;
        return 0;
    }

    /** Closes the connection; like the real layer, it then connects again by itself. */
    public static synchronized int closeDeviceConnection(int handle) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        close(link);
        startConnect(link);
        return 0;
    }

    public static synchronized int reConnectDevice(int handle) {
        return ok(handle) == 0 ? closeDeviceConnection(handle) : -1;
    }

    public static int doDevReboot(int handle) {
        return ok(handle);
    }

    static void close(Link link) {
        link.liveMode = 0;
        link.status = 0;
        closeRecord(link);
    }

    static void startConnect(final Link link) {
        link.status = 1;
        link.error = 0;
        final int handle = link.handle;
        post(new Runnable() {
            @Override
            public void run() {
                connect(handle);
            }
        }, CONNECT_DELAY_MS);
        notifyStatus(link);
    }

    static void connect(int handle) {
        final Link link;
        synchronized (nvcP2PComm.class) {
            link = links.get(handle);
            if (link == null || link.status != 1)
                return;
            Device d = devices.get(link.uid.toUpperCase());
            if (d == null) {
                link.status = 2;
                link.error = 1;
            } else if (!d.pwd.equals(link.pwd)) {
                link.status = 3;
                link.error = 2;
            } else {
                link.status = 4;
                link.error = 0;
            }
        }
        notifyStatus(link);
        Device d = online(handle);
        if (d != null) {
            // Plugs (type 4) and lights (type 5) have no camera, so no picture.
            if (d.type != 4 && d.type != 5) {
                final byte[] jpeg = snapshotJpeg(d);
                post(new Runnable() {
                    @Override
                    public void run() {
                        app().onPayload(link.handle, PAYLOAD_SNAPSHOT, jpeg);
                    }
                }, 0);
            }
            deliverAlarms(link);
            if (!link.downloads.isEmpty())
                post(downloadPump(link), DOWNLOAD_MS);
        }
    }

    static void notifyStatus(final Link link) {
        final int status = link.status;
        post(new Runnable() {
            @Override
            public void run() {
                app().onDeviceStatus(link.handle, status);
            }
        }, 0);
    }

    public static synchronized int getP2PDeviceStatus(int handle) {
        Link link = links.get(handle);
        return link == null ? 0 : link.status;
    }

    public static synchronized int getP2PDeviceLastError(int handle) {
        Link link = links.get(handle);
        return link == null ? 0 : link.error;
    }

    public static synchronized int resetP2PDeviceLastError(int handle) {
        Link link = links.get(handle);
        if (link != null)
            link.error = 0;
        return 0;
    }

    public static synchronized int setP2PDeviceType(int handle, int type) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        link.type = type;
        return 0;
    }

    /** A listed device announces its protocol version before it checks the password. */
    public static synchronized int getDevP2PVersion(int handle) {
        Link link = links.get(handle);
        Device d = link == null ? null : devices.get(link.uid.toUpperCase());
        return d == null ? 0 : d.version;
    }

    /** The online links to this handle's device. */
    public static synchronized int getP2PDeviceOnlineUserCnt(int handle) {
        Device d = online(handle);
        if (d == null)
            return 0;
        int count = 0;
        for (Link link : links.values()) {
            if (link.status == 4 && link.uid.equalsIgnoreCase(d.uid))
                count++;
        }
        return count;
    }

    public static synchronized int getP2PDeviceLinkMode(int handle) {
        Device d = online(handle);
        return d == null ? 0 : d.linkMode;
    }

    public static int reqP2PDeviceRelayData(int handle, int seconds) {
        return online(handle) != null ? 1 : -1;
    }

    public static synchronized int setDevP2PLinkMode(int handle, int mode) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.linkMode = mode;
        return 0;
    }

    public static synchronized int getP2PDevAccoInfor(int handle) {
        return online(handle) != null ? 1 : -1;
    }

    public static synchronized int setDevAccessPwd(int handle, String newPwd, String oldPwd, String user) {
        Device d = online(handle);
        if (d == null || !d.pwd.equals(oldPwd))
            return -1;
        d.pwd = newPwd;
        links.get(handle).pwd = newPwd;
        return 0;
    }

    public static synchronized int haveDevManagePwd(int handle) {
        Device d = online(handle);
        return d != null && d.managePwd.length() > 0 ? 0 : 1;
    }

    public static synchronized int validDevManagePwd(int handle, String pwd) {
        Device d = online(handle);
        return d != null && d.managePwd.length() > 0 && d.managePwd.equals(pwd) ? 0 : -1;
    }

    public static synchronized int setupP2PDevicePushMsg(int handle, int enable) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.push = enable;
        return 0;
    }

    // ---- alarm messages ----

    public static synchronized int setP2PDevLastMsgID(int handle, int recId, int sevId) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        link.lastMsgId = recId;
        deliverAlarms(link);
        return 0;
    }

    /** Sends the online device's messages newer than the last one the app has seen. */
    static synchronized void deliverAlarms(final Link link) {
        Device d = online(link.handle);
        if (d == null)
            return;
        for (final int[] a : d.alarms) {
            if (a[0] <= link.lastMsgId)
                continue;
            link.lastMsgId = a[0];
            post(new Runnable() {
                @Override
                public void run() {
                    app().onAlarmMessage(link.handle, a[0], a[1], a[2], a[3]);
                }
            }, 0);
        }
    }

    public static int resetP2PDevAlarm(int handle, int type, int value) {
        return ok(handle);
    }

    // ---- live media, talk, recording ----

    /** A moving test pattern: Y, U, V planes of the device's current video size. */
    static byte[][] frame(Device d) {
        int w = d.width, h = d.height, n = d.frameNo;
        byte[] y = new byte[w * h];
        byte[] u = new byte[w * h / 4];
        byte[] v = new byte[w * h / 4];
        for (int j = 0; j < h; ++j)
            for (int i = 0; i < w; ++i)
                y[j * w + i] = (byte) ((i + j + n * 8) & 0xFF);
        for (int j = 0; j < h / 2; ++j)
            for (int i = 0; i < w / 2; ++i) {
                u[j * (w / 2) + i] = (byte) (((i * 4) + n * 4) & 0xFF);
                v[j * (w / 2) + i] = (byte) (((j * 4) + 128) & 0xFF);
            }
        return new byte[][]{y, u, v};
    }

    static byte[] snapshotJpeg(Device d) {
        if (d == null)
            return null;
        byte[][] p = frame(d);
        int w = d.width, h = d.height;
        int[] argb = new int[w * h];
        for (int j = 0; j < h; ++j)
            for (int i = 0; i < w; ++i) {
                int y = p[0][j * w + i] & 0xFF;
                int u = (p[1][(j / 2) * (w / 2) + i / 2] & 0xFF) - 128;
                int v = (p[2][(j / 2) * (w / 2) + i / 2] & 0xFF) - 128;
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                argb[j * w + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        Bitmap bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /** 100 ms of a 440 Hz tone: 16-bit PCM, 8 kHz mono. */
    static byte[] pcm(int n) {
        byte[] out = new byte[1600];
        for (int i = 0; i < 800; ++i) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 800 + i) / 8000.0));
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    static Runnable mediaPump(final int handle) {
        return new Runnable() {
            @Override
            public void run() {
                Link link;
                Device d;
                byte[][] planes = null;
                byte[] picture = null;
                byte[] audio = null;
                synchronized (nvcP2PComm.class) {
                    link = links.get(handle);
                    d = online(handle);
                    if (d == null || (link.liveMode & 3) == 0) {
                        if (link != null)
                            link.mediaPump = null;
                        return;
                    }
                    d.frameNo++;
                    if ((link.liveMode & 1) != 0) {
                        // A device marked jpeg in the data file streams whole pictures.
                        if (d.jpeg)
                            picture = snapshotJpeg(d);
                        else
                            planes = frame(d);
                        if (link.recordFile != null) {
                            try {
                                link.recordFile.write(planes != null ? planes[0] : picture);
                            } catch (IOException e) {
                                closeRecord(link);
                            }
                        }
                    }
                    if ((link.liveMode & 2) != 0)
                        audio = pcm(d.frameNo);
                }
                if (planes != null)
                    app().onVideoFrame(handle, d.frameNo, d.width, d.height, planes[0], planes[1], planes[2]);
                if (picture != null)
                    app().onPictureFrame(handle, d.frameNo, d.width, d.height, picture);
                if (audio != null)
                    app().onAudioData(handle, audio, audio.length);
                post(this, FRAME_MS);
            }
        };
    }

    /** Mode bit 1 asks for video, bit 2 for audio; 0 stops both. */
    public static synchronized int reqP2PDeviceAVMedia(int handle, int mode) {
        Device d = online(handle);
        if (d == null)
            return -1;
        Link link = links.get(handle);
        link.liveMode = (link.liveMode & ~3) | (mode & 3);
        if (link.mediaPump == null && (mode & 3) != 0) {
            link.mediaPump = mediaPump(handle);
            post(link.mediaPump, FRAME_MS);
        }
        return 0;
    }

    public static synchronized int getP2PDeviceCurrLiveMode(int handle) {
        Link link = links.get(handle);
        return link == null ? 0 : link.liveMode;
    }

    public static synchronized int reqP2PDeviceTalk(int handle, int on) {
        if (online(handle) == null)
            return -1;
        Link link = links.get(handle);
        link.liveMode = on != 0 ? (link.liveMode | 4) : (link.liveMode & ~4);
        return 0;
    }

    /** The device keeps the talk audio it receives. */
    public static synchronized int sendP2PDeviceTalkAudioData(int handle, byte[] data, int size) {
        Device d = online(handle);
        if (d == null || (links.get(handle).liveMode & 4) == 0)
            return -1;
        d.talk.write(data, 0, size);
        return 0;
    }

    public static synchronized int sendP2PDeviceMediaCmd(int handle, int cmd, int param) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.mediaCmds.put(cmd, param);
        if (cmd == 4)
            resize(d, param);
        if (cmd == 9 && (param & 0xFFFF) == 15)
            d.ptzSpeed = param >> 16;
        return 0;
    }

    static void resize(Device d, int wh) {
        int w = wh >> 16, h = wh & 0xFFFF;
        if (w >= 16 && h >= 16 && w % 2 == 0 && h % 2 == 0) {
            d.width = w;
            d.height = h;
        }
    }

    public static synchronized int setVideoEncodeInfor(int handle, int channel, int codec, int quality, int resolution, int reserved) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.mediaCmds.put(-1, quality);
        resize(d, resolution);
        return 0;
    }

    public static synchronized int setP2PDevicePlayFps(int handle, int fps) {
        Device d = online(handle);
        if (d == null || fps <= 0)
            return -1;
        d.mediaCmds.put(-2, fps);
        return 0;
    }

    public static synchronized P2PDevMediaType readP2PDeviceMediaParams(int handle, P2PDevMediaType mt) {
        Device d = online(handle);
        if (d == null)
            return null;
        mt.vdFrame_Width = d.width;
        mt.vdFrame_Height = d.height;
        mt.vdFrame_PTZSpeed = d.ptzSpeed;
        return mt;
    }

    /** Writes the device's current picture to path as a JPEG. */
    public static int saveP2PDevSnapshot(int handle, String path, int format) {
        byte[] jpeg = snapshotJpeg(online(handle));
        if (jpeg == null)
            return -1;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /** Records the live video's Y planes to the file while the video is requested. */
    public static synchronized int recordP2PDeviceStart(int handle, String file) {
        if (online(handle) == null)
            return -1;
        Link link = links.get(handle);
        closeRecord(link);
        try {
            link.recordFile = new RandomAccessFile(file, "rw");
            link.recordFile.setLength(0);
        } catch (IOException e) {
            link.recordFile = null;
            return -1;
        }
        return 0;
    }

    public static synchronized int recordP2PDeviceStop(int handle) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        closeRecord(link);
        return 0;
    }

    static void closeRecord(Link link) {
        if (link.recordFile != null) {
            try {
                link.recordFile.close();
            } catch (IOException e) {
                android.util.Log.w("nvcP2PComm", e);
            }
        }
        link.recordFile = null;
    }

    public static synchronized int getRecordStatus(int handle) {
        Link link = links.get(handle);
        return link != null && link.recordFile != null ? 1 : 0;
    }

    // ---- the SD card: files, playback, downloads ----

    public static int reqP2PSDCardAllFiles(int handle) {
        return ok(handle);
    }

    public static synchronized P2PDataRecFileInfor readP2PDevRecFileData(int handle, P2PDataRecFileInfor info) {
        Device d = online(handle);
        info.FileCnt = d == null ? 0 : d.files.size();
        return info;
    }

    public static P2PDataRecFileItem readP2PDevRecFileItem(int handle, int index, P2PDataRecFileItem item) {
        Device d = online(handle);
        return d == null ? null : readItem(handle, d.files, index, item);
    }

    static synchronized P2PDataRecFileItem findFile(Device d, String name) {
        for (P2PDataRecFileItem f : d.files) {
            if (f.NamePath.equals(name))
                return f;
        }
        return null;
    }

    public static synchronized int delDevSDCardFile(int handle, String name) {
        Device d = online(handle);
        P2PDataRecFileItem f = d == null ? null : findFile(d, name);
        if (f == null)
            return -1;
        d.files.remove(f);
        return 0;
    }

    /** Playback calls answer non-zero on success. */
    public static synchronized int playDevSDCardRecFile(int handle, String name, int start) {
        Device d = online(handle);
        if (d == null || findFile(d, name) == null)
            return 0;
        d.playing = name;
        cfgOf(d, P2PDataRecPlayMediaInfor.class).VideoTag = start;
        return 1;
    }

    public static synchronized int playDevSDCardRecFileGoto(int handle, int percent) {
        Device d = online(handle);
        if (d == null || d.playing == null || percent < 0 || percent > 100)
            return 0;
        cfgOf(d, P2PDataRecPlayMediaInfor.class).VideoTag = percent;
        return 1;
    }

    public static synchronized int stopDevSDCardRecFilePlay(int handle) {
        Device d = online(handle);
        if (d == null)
            return 0;
        d.playing = null;
        cfgOf(d, P2PDataRecPlayMediaInfor.class).VideoTag = 0;
        return 1;
    }

    public static P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(int handle, P2PDataRecPlayMediaInfor info) {
        return readCfg(handle, info);
    }

    /**
     * Downloads the device's file to path, from position or from the end of what the file already
     * holds, whichever is further; progress comes back as event 1, the end as event 2. A download
     * added while the handle is still connecting waits in its queue and starts once it is online,
     * as the queue of a dropped link does.
     */
    public static synchronized int addDownloadFile(int handle, String name, String path, int position, int size) {
        Link link = links.get(handle);
        Device d = link == null ? null : devices.get(link.uid.toUpperCase());
        P2PDataRecFileItem f = d == null || (link.status != 1 && link.status != 4) ? null : findFile(d, name);
        if (f == null)
            return -1;
        Download dl = new Download();
        dl.name = name;
        dl.path = path;
        dl.size = size > 0 ? size : f.Size;
        dl.position = (int) Math.max(position, new File(path).length());
        boolean idle = link.downloads.isEmpty();
        link.downloads.add(dl);
        if (idle && link.status == 4)
            post(downloadPump(link), DOWNLOAD_MS);
        return 0;
    }

    public static synchronized int delDownloadFile(int handle, String name) {
        Link link = links.get(handle);
        if (link == null)
            return -1;
        for (Iterator<Download> it = link.downloads.iterator(); it.hasNext(); ) {
            if (it.next().name.equals(name))
                it.remove();
        }
        return 0;
    }

    /** File content: a byte pattern from the file name and the offset. */
    static Runnable downloadPump(final Link link) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (nvcP2PComm.class) {
                    if (links.get(link.handle) != link || link.status != 4 || link.downloads.isEmpty())
                        return;
                    final Download dl = link.downloads.get(0);
                    final int n = Math.min(DOWNLOAD_CHUNK, dl.size - dl.position);
                    try (RandomAccessFile out = new RandomAccessFile(dl.path, "rw")) {
                        byte[] buf = new byte[n];
                        for (int i = 0; i < n; ++i)
                            buf[i] = (byte) (dl.name.hashCode() + dl.position + i);
                        out.seek(dl.position);
                        out.write(buf);
                    } catch (IOException e) {
                        link.downloads.remove(dl);
                        return;
                    }
                    dl.position += n;
                    final int event = dl.position >= dl.size ? 2 : 1;
                    final int position = dl.position;
                    if (event == 2)
                        link.downloads.remove(dl);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            app().onDownloadEvent(link.handle, dl.name, event, position, 0);
                        }
                    }, 0);
                    if (!link.downloads.isEmpty())
                        post(this, DOWNLOAD_MS);
                }
            }
        };
    }

    public static synchronized P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(int handle, P2PDataSDCardRecCfg cfg) {
        return readCfg(handle, cfg);
    }

    public static int reqP2PDevSDCardRecConfig(int handle) {
        return ok(handle);
    }

    public static int setP2PDevSDCardRecCfg(int handle, P2PDataSDCardRecCfg cfg) {
        return saveCfg(handle, cfg);
    }

    /** Formatting empties the card. */
    public static synchronized int setP2PDevSDCardFormat(int handle) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.files.clear();
        return 0;
    }

    // ---- alarm config and value ----

    public static synchronized int reqDevAlarmConfig(final int handle) {
        if (online(handle) == null)
            return -1;
        post(new Runnable() {
            @Override
            public void run() {
                app().onDeviceData(handle, AppContextHolder.DATA_ALARM_CONFIG);
            }
        }, 0);
        return 0;
    }

    public static P2PDataAlarmConfig readP2PDevAlarmConfigData(int handle, P2PDataAlarmConfig cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevAlarmConfig(int handle, P2PDataAlarmConfig cfg) {
        return saveCfg(handle, cfg);
    }

    public static P2PDataAlarmValue readP2PDevAlarmValue(int handle, P2PDataAlarmValue value) {
        return readCfg(handle, value);
    }

    // ---- IR LED / power switch ----

    public static synchronized int reqDevIRLedConfig(final int handle) {
        if (online(handle) == null)
            return -1;
        post(new Runnable() {
            @Override
            public void run() {
                app().onDeviceData(handle, AppContextHolder.DATA_IRLED_CONFIG);
            }
        }, 0);
        return 0;
    }

    public static P2PDataIRLedConfig readP2PDevIRLedConfigData(int handle, P2PDataIRLedConfig cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevIRLedConfig(int handle, P2PDataIRLedConfig cfg) {
        return saveCfg(handle, cfg);
    }

    public static synchronized int setDevIRLedOn(int handle, int on) {
        Device d = online(handle);
        if (d == null)
            return -1;
        cfgOf(d, P2PDataIRLedConfig.class).IRLED_Opened = on;
        return 0;
    }

    /**
     * Mode 1: on flag in bit 0, value's low byte in bits 8-15; mode 2: the low 24 bits of value
     * while on; mode 255: the all-switch.
     */
    public static synchronized int setDevIRLedControl(int handle, int mode, int op, int value) {
        Device d = online(handle);
        if (d == null)
            return -1;
        P2PDataIRLedConfig cfg = cfgOf(d, P2PDataIRLedConfig.class);
        if (mode == 1)
            cfg.LED_EXTCNT = (op > 0 ? 1 : 0) | ((value << 8) & 0xFF00);
        else if (mode == 2)
            cfg.LED_EXTCNT = op > 0 ? (value & 0xFFFFFF) : 0;
        else if (mode == 255)
            cfg.LEDAllSwitchSetClosed(op != 0);
        else
            return -1;
        return 0;
    }

    // ---- Wi-Fi ----

    public static int startP2PDevWifiScan(int handle) {
        return ok(handle);
    }

    public static synchronized P2PDataWifiInfor readP2PDevWifiInforData(int handle, P2PDataWifiInfor info) {
        Device d = online(handle);
        info.number = d == null ? 0 : d.aps.size();
        return info;
    }

    public static P2PDataWifiApItem readP2PDevWifiApItem(int handle, int index, P2PDataWifiApItem item) {
        Device d = online(handle);
        return d == null ? null : readItem(handle, d.aps, index, item);
    }

    /** Joins the AP named ssid; the others are left. */
    public static synchronized int setP2PDevWifiConnect(int handle, String ssid, String pwd, int encMode, int keySet, int reserved) {
        Device d = online(handle);
        if (d == null)
            return -1;
        P2PDataWifiApItem found = null;
        for (P2PDataWifiApItem ap : d.aps) {
            if (ap.SSID.equals(ssid))
                found = ap;
        }
        if (found == null)
            return -1;
        for (P2PDataWifiApItem ap : d.aps)
            ap.Connected = ap == found ? 1 : 0;
        return 0;
    }

    // ---- 433 MHz sensors ----

    public static int reqP2PDev433MInfor(int handle) {
        return ok(handle);
    }

    public static synchronized P2PData433MInfor readP2PDev433MInfor(int handle, P2PData433MInfor info) {
        Device d = online(handle);
        info.RecCount = d == null ? 0 : d.sensors.size();
        return info;
    }

    public static P2PData433MSensor readP2PDev433MSensor(int handle, int index, P2PData433MSensor sensor) {
        Device d = online(handle);
        return d == null ? null : readItem(handle, d.sensors, index, sensor);
    }

    /** Operation 1 pairs a sensor in the first free slot, 2 removes one, 3 sends op to one. */
    public static synchronized int doP2PDev433MOper(int handle, int oper, String name, int index) {
        Device d = online(handle);
        if (d == null)
            return -1;
        P2PData433MSensor found = null;
        for (P2PData433MSensor s : d.sensors) {
            if (s.Name.equals(name) && (oper != 2 || s.StoreIndex == index))
                found = s;
        }
        if (oper == 1) {
            P2PData433MSensor s = new P2PData433MSensor();
            s.Name = name;
            boolean used = true;
            while (used) {
                used = false;
                for (P2PData433MSensor o : d.sensors)
                    used |= o.StoreIndex == s.StoreIndex;
                if (used)
                    s.StoreIndex++;
            }
            d.sensors.add(s);
            return 0;
        }
        if (found == null)
            return -1;
        if (oper == 2)
            d.sensors.remove(found);
        else if (oper == 3)
            d.mediaCmds.put(-3, index);
        return oper == 2 || oper == 3 ? 0 : -1;
    }

    // ---- schedules ----

    public static int reqDevSchInfor(int handle) {
        return ok(handle);
    }

    /** The device lists its normal items, then its timer items. */
    static List<P2PDataSchItem> allSch(Device d) {
        List<P2PDataSchItem> all = new ArrayList<>(d.schItems);
        all.addAll(d.timerItems);
        return all;
    }

    public static synchronized P2PDataSchInfor readP2PDevSchInfor(int handle, P2PDataSchInfor info) {
        Device d = online(handle);
        info.SchCount = d == null ? 0 : allSch(d).size();
        return info;
    }

    public static synchronized P2PDataSchItem readP2PDevSchItem(int handle, int index, P2PDataSchItem item) {
        Device d = online(handle);
        return d == null ? null : readItem(handle, allSch(d), index, item);
    }

    public static synchronized int resetDevSchInfor(int handle, int count) {
        Device d = online(handle);
        if (d == null || count < 0)
            return -1;
        d.pendingSch = new ArrayList<>();
        for (int i = 0; i < count; ++i)
            d.pendingSch.add(null);
        return 0;
    }

    public static synchronized int setDevSchItem(int handle, int index, P2PDataSchItem item) {
        Device d = online(handle);
        if (d == null || index < 0 || index >= d.pendingSch.size())
            return -1;
        d.pendingSch.set(index, copy(item, new P2PDataSchItem()));
        return 0;
    }

    public static synchronized int saveDevSchInfor(int handle, int count) {
        Device d = online(handle);
        if (d == null || count != d.pendingSch.size() || d.pendingSch.contains(null))
            return -1;
        d.schItems.clear();
        d.schItems.addAll(d.pendingSch);
        return 0;
    }

    public static synchronized int addP2PDevSchTimerItem(int handle, P2PDataSchItem item) {
        Device d = online(handle);
        if (d == null || !item.isTimerSchItem())
            return -1;
        d.timerItems.add(copy(item, new P2PDataSchItem()));
        return 0;
    }

    /** A timer item is known by its type, times and action; its countdown may have moved. */
    static synchronized int removeTimer(int handle, P2PDataSchItem item) {
        Device d = online(handle);
        if (d == null)
            return -1;
        for (P2PDataSchItem t : d.timerItems) {
            if (t.SchType == item.SchType && t.StartTime == item.StartTime && t.EndTime == item.EndTime && t.Action == item.Action) {
                d.timerItems.remove(t);
                return 0;
            }
        }
        return -1;
    }

    public static int delP2PDevSchTimerItem(int handle, P2PDataSchItem item) {
        return removeTimer(handle, item);
    }

    public static int endP2PDevSchTimerItemType(int handle, int type, P2PDataSchItem item) {
        return removeTimer(handle, item);
    }

    // ---- users and user data ----

    public static int reqDevUserInfor(int handle) {
        return ok(handle);
    }

    public static synchronized int readP2PDevUserItemCount(int handle) {
        Device d = online(handle);
        return d == null ? 0 : d.users.size();
    }

    public static P2PDataUserItem readP2PDevUserItem(int handle, int index, P2PDataUserItem item) {
        Device d = online(handle);
        return d == null ? null : readItem(handle, d.users, index, item);
    }

    public static synchronized int resetP2PDevUserInfor(int handle) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.pendingUsers = new ArrayList<>();
        return 0;
    }

    public static synchronized int setP2PDevUserItem(int handle, int index, P2PDataUserItem item) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.pendingUsers.add(copy(item, new P2PDataUserItem()));
        return 0;
    }

    public static synchronized int saveP2PDevUserInfor(int handle) {
        Device d = online(handle);
        if (d == null)
            return -1;
        d.users.clear();
        d.users.addAll(d.pendingUsers);
        return 0;
    }

    public static P2PDataUserData readP2PDevUserData(int handle, P2PDataUserData data) {
        return readCfg(handle, data);
    }

    // ---- time, mail, FTP, DDNS, network ----

    public static int reqDevNTPConfig(int handle) {
        return ok(handle);
    }

    public static P2PDataNTPCfg readP2PDevNTPConfigData(int handle, P2PDataNTPCfg cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevNTPConfig(int handle, P2PDataNTPCfg cfg) {
        return saveCfg(handle, cfg);
    }

    public static int setDevNTPSyncTime(int handle) {
        return ok(handle);
    }

    public static int reqDevEMailConfig(int handle) {
        return ok(handle);
    }

    public static P2PDataEMailCfg readP2PDevEMailConfigData(int handle, P2PDataEMailCfg cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevEMailConfig(int handle, P2PDataEMailCfg cfg) {
        return saveCfg(handle, cfg);
    }

    /** The mail test succeeds (0) when a server and a receiver are set, else fails (1). */
    public static synchronized int reqDevEMailTestRes(int handle) {
        Device d = online(handle);
        if (d == null)
            return -1;
        P2PDataEMailCfg cfg = cfgOf(d, P2PDataEMailCfg.class);
        cfgOf(d, P2PDataEMailTestRes.class).Result = cfg.Server.length() > 0 && cfg.Receiver.length() > 0 ? 0 : 1;
        return 0;
    }

    public static P2PDataEMailTestRes readP2PDevEMailTestResData(int handle, P2PDataEMailTestRes res) {
        return readCfg(handle, res);
    }

    public static int reqDevFTPConfig(int handle) {
        return ok(handle);
    }

    public static P2PDataFtpCfg readP2PDevFTPConfigData(int handle, P2PDataFtpCfg cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevFTPConfig(int handle, P2PDataFtpCfg cfg) {
        return saveCfg(handle, cfg);
    }

    /** The FTP test succeeds (0) when a server is set, else fails (1). */
    public static synchronized int reqDevFTPTestRes(int handle) {
        Device d = online(handle);
        if (d == null)
            return -1;
        cfgOf(d, P2PDataFTPTestRes.class).Result = cfgOf(d, P2PDataFtpCfg.class).Server.length() > 0 ? 0 : 1;
        return 0;
    }

    public static P2PDataFTPTestRes readP2PDevFTPTestResData(int handle, P2PDataFTPTestRes res) {
        return readCfg(handle, res);
    }

    public static int reqDevDDNSConfig(int handle) {
        return ok(handle);
    }

    public static P2PDataDDNSCfg readP2PDevDDNSConfigData(int handle, P2PDataDDNSCfg cfg) {
        return readCfg(handle, cfg);
    }

    public static int setP2PDevDDNSConfig(int handle, P2PDataDDNSCfg cfg) {
        return saveCfg(handle, cfg);
    }

    public static synchronized int reqDevIPInfor(final int handle) {
        if (online(handle) == null)
            return -1;
        post(new Runnable() {
            @Override
            public void run() {
                app().onDeviceData(handle, AppContextHolder.DATA_IP_INFO);
            }
        }, 0);
        return 0;
    }

    public static P2PDataDevIPInfor readP2PDevIPInfor(int handle, P2PDataDevIPInfor info) {
        return readCfg(handle, info);
    }

    /** With UpdateIP 0 only the name is taken; the addresses stay. */
    public static synchronized int setP2PDevIPInfor(int handle, P2PDataDevIPInfor info) {
        Device d = online(handle);
        if (d == null)
            return -1;
        P2PDataDevIPInfor cur = cfgOf(d, P2PDataDevIPInfor.class);
        if (info.UpdateIP == 0)
            cur.CamName = info.CamName;
        else
            copy(info, cur);
        return 0;
    }

    /** LAN search: the UIDs of the devices in the data file, sorted. */
    public static synchronized String[] searchLanDevices() {
        List<String> uids = new ArrayList<>();
        for (Device d : devices.values())
            uids.add(d.uid);
        java.util.Collections.sort(uids);
        return uids.toArray(new String[0]);
    }
}
