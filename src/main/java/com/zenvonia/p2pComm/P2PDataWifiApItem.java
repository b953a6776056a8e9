package com.zenvonia.p2pComm;

/**
 * One access point seen by the device; Connected is 1 for the one it is joined to.
 */
public class P2PDataWifiApItem {
    public String SSID = "";
    public int EncMode = 0;
    public int Signal = 0;
    public int Connected = 0;

    public boolean isConnectAp() {
        // Any non-zero value counts as joined, not only 1.
        return Connected != 0;
    }
}
