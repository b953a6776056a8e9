package com.zenvonia.p2pComm.tools;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; log() writes under the "P2PCam" tag.
 */
public class DebugLog {
    public static void log(String msg) {
        Log.i("P2PCam", msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message, such as a null exception message, into the text
        // "null".
        Log.e(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
