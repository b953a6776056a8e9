package com.zenvonia.p2pComm;

/**
 * Latest alarm reading of a device; type 10 carries PM2.5.
 */
public class P2PDataAlarmValue {
    /**
     * A value of 10 marks ALMValue as a PM2.5 reading.
     */
    public int ALMTYPE = 0;
    public int ALMValue = 0;
}
