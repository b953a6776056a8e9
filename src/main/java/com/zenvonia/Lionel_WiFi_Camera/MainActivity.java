package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvonia.p2pComm.P2PCommSev;

/**
 * The launcher: starts P2PCommSev and shows the camera list. Back in the list comes here through
 * handleBackKey and leaves the app.
 */
public class MainActivity extends Activity {
    private static MainActivity instance = null;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startService(new Intent(this, P2PCommSev.class));
        startActivity(new Intent(this, CamListActivity.class));
        clearAlarm(getIntent());
    }

    /**
     * A tap on the alarm notification: brings the camera list forward, without a second one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!clearAlarm(intent))
            return;
        Intent list = new Intent(this, CamListActivity.class);
        if (CamListActivity.getInstance() != null)
            list.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(list);
    }

    /**
     * For an intent with "startup" = "alarm" (the notification's), removes the notification and
     * clears the service's pending alarm; false for any other intent.
     */
    boolean clearAlarm(Intent intent) {
        if (intent == null || !"alarm".equals(intent.getStringExtra("startup")))
            return false;
        P2PCommSev sev = P2PCommSev.getInstance();
        if (sev != null) {
            sev.cancelAlarmNotification();
            sev.alarmPending = false;
        }
        return true;
    }

    public void handleBackKey() {
        CamListActivity list = CamListActivity.getInstance();
        if (list != null)
            list.finish();
        stopService(new Intent(this, P2PCommSev.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
