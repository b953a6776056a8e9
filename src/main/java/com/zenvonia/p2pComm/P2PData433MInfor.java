package com.zenvonia.p2pComm;

/**
 * Number of 433 MHz sensors paired with the device.
 */
public class P2PData433MInfor {
    /**
     * Stays 0 until a count is set, the same as a device with no sensors.
     */
    public int RecCount = 0;
}
