package com.zenvonia.p2pComm;

/**
 * Result of a device's Wi-Fi scan: the number of access points found.
 */
public class P2PDataWifiInfor {
    /**
     * 0 both when a scan finds nothing and before any scan.
     */
    public int number = 0;
}
