package com.zenvonia.p2pComm;

/**
 * One recording file on the SD card: its name, size in bytes and start time (seconds since 1970).
 */
public class P2PDataRecFileItem {
    public String NamePath = "";
    /**
     * Stored as an int, so the largest size it holds is 2^31-1 bytes.
     */
    public int Size = 0;
    /**
     * Can be shown with BeanAlamRec.TransCTimeIntToTimeStr.
     */
    public int RecStart = 0;
}
