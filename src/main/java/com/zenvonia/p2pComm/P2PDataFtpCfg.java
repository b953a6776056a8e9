package com.zenvonia.p2pComm;

/**
 * FTP upload settings of a device.
 */
public class P2PDataFtpCfg {
    public String Server = "";
    /**
     * Defaults to 21, the standard FTP control port.
     */
    public int Port = 21;
    public String User = "";
    public String Pwd = "";
    public String Path = "";
}
