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
