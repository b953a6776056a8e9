package com.zenvonia.p2pComm;

/**
 * The device's accounts; P2PCamDevice.readUserItems only ever grows the array.
 */
public class P2PDataUserInfor {
    /**
     * Starts as an empty array, not null, so loops over it need no null check.
     */
    public P2PDataUserItem[] Users = new P2PDataUserItem[0];
    public int UserCount = 0;
}
