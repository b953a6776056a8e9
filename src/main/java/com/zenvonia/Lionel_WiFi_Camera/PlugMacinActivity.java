package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;

public class PlugMacinActivity extends Activity {
    private static PlugMacinActivity instance = null;

    public static PlugMacinActivity getInstance() {
        return instance;
    }

    public void refreshCam(int camId) {
    }
}
