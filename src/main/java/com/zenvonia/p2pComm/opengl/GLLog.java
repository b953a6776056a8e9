package com.zenvonia.p2pComm.opengl;

import android.util.Log;

/**
 * Logging for the GL classes, written to android.util.Log.
 */
public class GLLog
{
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private GLLog() {
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
