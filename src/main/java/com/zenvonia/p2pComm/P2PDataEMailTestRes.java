package com.zenvonia.p2pComm;

/**
 * Outcome of the device's last mail test: 0 success, anything else an error code.
 */
public class P2PDataEMailTestRes {
    /**
     * Starts at -1 so that an unread result never reads as success.
     */
    public int Result = -1;
}
