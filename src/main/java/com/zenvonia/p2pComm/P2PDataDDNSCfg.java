package com.zenvonia.p2pComm;

/**
 * DDNS settings; a device that supports DDNS reports Support 1.
 */
public class P2PDataDDNSCfg {
    public int Support = 0;
    public String Host = "";
    public String User = "";
    public String Pwd = "";
    public int Port = 0;

    public boolean isSupportDDNS() {
        // Any non-zero Support counts, not only 1.
        return Support != 0;
    }
}
