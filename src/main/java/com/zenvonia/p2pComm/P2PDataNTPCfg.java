package com.zenvonia.p2pComm;

/**
 * Time settings of a device.
 */
public class P2PDataNTPCfg {
    public int Enable = 0;
    /**
     * Starts as an empty string, not null.
     */
    public String Server = "";
    public int TimeZone = 0;
}
