package com.zenvonia.p2pComm;

/**
 * Mail server settings of a device.
 */
public class P2PDataEMailCfg {
    public String Server = "";
    /**
     * Defaults to 25, the standard SMTP port.
     */
    public int Port = 25;
    public String User = "";
    public String Pwd = "";
    public String Sender = "";
    public String Receiver = "";
    public int SSL = 0;
}
