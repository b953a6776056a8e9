package com.zenvonia.p2pComm;

/**
 * SD-card recording settings of a device.
 */
public class P2PDataSDCardRecCfg {
    /**
     * All fields start at 0 until they are set.
     */
    public int nRecMode = 0;
    public int nRecFrameW = 0;
    public int nRecFrameH = 0;
    public int nRecLong = 0;
    public int bRecVoice = 0;
    public int bRecLoop = 0;
}
