/*
 * An Android service that starts the peer-to-peer layer and keeps it running. The first
 * onStartCommand sets up the database and the native comm server, loads devices, listens for
 * connectivity changes and starts 8000 Hz audio capture and playback. A static instance lets other
 * code reach the service and its audio objects, and onCreate also hands the service to
 * AppContextHolder and P2PStatusText. Network changes reset the native connection with the current
 * Wi-Fi address. Alarm notifications all use id 1, so a new one replaces the last one and
 * cancelAlarmNotification removes it.
 */
package com.zenvonia.p2pComm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zenvonia.Lionel_WiFi_Camera.MainActivity;
import com.zenvonia.Lionel_WiFi_Camera.R;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.DebugLog;

public class P2PCommSev extends Service {
    /**
     * Set in onCreate and again in each onStartCommand, cleared in onDestroy; callers get null
     * when the service is not running.
     */
    private static P2PCommSev instance = null;
    /**
     * Guards the one-time startup in onStartCommand, so later start commands neither rerun the
     * server setup nor register the receiver twice.
     */
    private boolean started = false;

    public AudioPlayer audioPlayer = null;
    public AudioRecorder audioRecorder = null;
    /**
     * Set by showAlarmNotification; this class never clears it.
     */
    public boolean alarmPending = false;
    public int alarmId;
    private NotificationManager notificationManager;


    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    public static P2PCommSev getInstance() {
        return instance;
    }

    /**
     * Returns the address int from WifiInfo, or 0 when Wi-Fi is off, and starts a scan as a side
     * effect.
     */
    int getWifiIp( ){
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        int nWifiIP = 0;
        if( wm.isWifiEnabled() ) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            wm.startScan();
            nWifiIP = wifiInfo.getIpAddress();
        }
        return nWifiIP;
    }

    /**
     * The first Notification only supplies its timestamp and sound default to the builder, whose
     * result replaces it. The intent opens MainActivity with the alarm extras, and the fixed id 1
     * means each alarm overwrites the previous one.
     */
    public void showAlarmNotification( String title, String notificationText, int alarmId) {
        int icon = R.drawable.ic_launcher;
        Notification notification = new Notification(icon, notificationText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("startup", "alarm");
        notificationIntent.putExtra("almid", alarmId );
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(notificationText).setWhen(notification.when)
                .setContentTitle(title).setContentText(notificationText).setContentIntent(contentIntent)
                .setDefaults(notification.defaults).setAutoCancel(true).build();
        this.alarmId = alarmId;
        alarmPending = true;
        Log.d( "MainActivity", "New AlarmInfor :" + this.alarmId );
        notificationManager.notify( 1, notification );
    }

    /**
     * Shows a version toast, then sets up the database, startup helper and native server, picks
     * the decoder mode and loads devices, in that order.
     */
    public void startServer() {
        String s;
        boolean bUseHW = false;
        AppDatabase appDB = AppDatabase.getInstance( this );
        MainActivity act = MainActivity.getInstance();
        // The decoder setting is read, but software decoding is used in every case
        if( appDB.getSysCfg(BeanSysCfg.SYSKEY_DECORDER_TYPE).m_strValue.endsWith(BeanSysCfg.SYSKEY_DECORDER_TYPE_SOFTWARE) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
        }
        // The toast needs a live MainActivity. It uses the package version name, or the native
        // library version if the package lookup fails, with H or S added for the decoder kind.
        if( act != null ) {
            try {
                s = "Ver ";
                s += act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                s = "Ver " + nvcP2PComm.getVersion();
            }
            if( bUseHW )
                Toast.makeText(act, s + " H", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(act, s + " S", Toast.LENGTH_SHORT).show();
        }
        appDB.init();
        StartupHelper.init(this);
        nvcP2PComm.InitP2PServer( "203.0.113.10", "203.0.113.20", "p2p-main.example", "p2p-sub.example", (short) 10200, getWifiIp() );
        DebugLog.log("Android Ver:" + Build.VERSION.SDK_INT);
        // Mode 2 means hardware and 1 means software; the value is kept in the static field and
        // also passed to the native setting.
        if( bUseHW ) {
            nvcP2PComm.m_nDecodeMode = 2;
            nvcP2PComm.setH264DecoderMode(2);
        }else {
            nvcP2PComm.m_nDecodeMode = 1;
            nvcP2PComm.setH264DecoderMode(1);
        }
        AppContextHolder.getInstance().loadDevices();
        prepareServer();
        Log.i("P2PCommSev", "ELAIN_GetProtoVersion: " + nvcP2PComm.ELAINGetProtoVersion());
    }

    void prepareServer() {

    }

    void releaseResources() {

    }

    public boolean isStarted() {
        return this.started;
    }

    public void cancelAlarmNotification() {
        notificationManager.cancel(1);
    }

    /**
     * On each connectivity broadcast the active network is logged, or NULL when there is none, and
     * the native layer is reset with the current Wi-Fi address, which is 0 when Wi-Fi is off.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null) {
                    Log.i("P2PCommSev", String.format("NetworkInfo Changed: %s", networkInfo.getTypeName()));
                } else {
                    Log.i("P2PCommSev", "NetworkInfo Changed: NULL");
                }

                nvcP2PComm.ResetNetworkCnnt( getWifiIp() );
            }
        }
    };

    /**
     * Called from the first onStartCommand; onDestroy undoes it through unregisterNetworkReceiver.
     */
    void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    // This is the object that receives our request
    private final IBinder binder = new LocalBinder();

    /**
     * Declares no members, so a bound client gets no methods through the binder.
     */
    class LocalBinder extends Binder {}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        this.started = false;
        AppContextHolder.service = this;
        P2PStatusText.service = this;
        audioPlayer = new AudioPlayer();
        audioRecorder = new AudioRecorder();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        AppContextHolder.release();
        nvcP2PComm.DestoryP2PComm();
        this.releaseResources();
        this.audioPlayer.stop();
        this.audioPlayer = null;
        this.audioRecorder.stop();
        this.audioRecorder = null;
        this.cancelAlarmNotification();
        Log.i("P2PCommSev", "Server Stop");
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("P2PCommSev", "Received start id " + startId + ": " + intent);
        instance = this;
        if (!this.started) {
            this.startServer();
            this.registerNetworkReceiver();
            // Recorder and player get the same arguments (8000 Hz, mono).
            this.audioRecorder.start( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO );
            this.audioPlayer.start( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO );
            this.started = true;
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
}
