package com.zenvonia.p2pComm;

import android.content.Context;

/**
 * Called from P2PCommSev.startServer before the P2P layer starts: keeps the application context
 * for the devices.
 */
public class StartupHelper {
    public static void init(Context context) {
        // The application context is kept rather than the one passed in, so an Activity is not
        // held past its life.
        AppContextHolder.context = context.getApplicationContext();
    }
}
