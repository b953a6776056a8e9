package com.zenvonia.p2pComm;

/**
 * Network settings and name of a device; UpdateIP 0 leaves the addresses alone when saving.
 */
public class P2PDataDevIPInfor {
    public String CamName = "";
    public String IP = "";
    public String Mask = "";
    public String Gateway = "";
    public int DHCP = 1;
    /**
     * At its default of 0, a save leaves the device's addresses as they are.
     */
    public int UpdateIP = 0;
}
