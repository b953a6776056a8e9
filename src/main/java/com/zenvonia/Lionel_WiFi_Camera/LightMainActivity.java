package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;

public class LightMainActivity extends Activity {
}
