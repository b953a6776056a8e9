package com.zenvonia.p2pComm;

/**
 * One paired 433 MHz sensor and the slot it is stored in.
 */
public class P2PData433MSensor {
    /**
     * Starts as an empty string, not null.
     */
    public String Name = "";
    public int StoreIndex = 0;
}
