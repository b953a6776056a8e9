/*
 * Three global on/off switches, static so any code can read and change them.
 */
package com.zenvonia.p2pComm;

public class AudioFlags {
    public static boolean playbackEnabled = true;
    public static boolean recordEnabled = true;
    public static boolean debugEnabled = false;
}
