package com.zenvonia.p2pComm;

/**
 * Number of schedule items on the device.
 */
public class P2PDataSchInfor {
    /**
     * 0 means the device holds no schedule items.
     */
    public int SchCount = 0;
}
