package com.zenvonia.p2pComm;

/**
 * Number of recording files on the device's SD card.
 */
public class P2PDataRecFileInfor {
    /**
     * 0 both for an empty card and before a count is read.
     */
    public int FileCnt = 0;
}
