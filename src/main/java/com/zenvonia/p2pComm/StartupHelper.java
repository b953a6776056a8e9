package com.zenvonia.p2pComm;

import android.content.Context;

/**
 * First step of P2PCommSev.startServer: keeps the application context for the devices.
 */
public class StartupHelper {
    public static void init(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }
}
