package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;

public class CamShow4Activity extends Activity {
}
