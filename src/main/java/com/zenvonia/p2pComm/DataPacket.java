/*
 * Bundles a byte array with its length and offset for queuing.
 */
package com.zenvonia.p2pComm;

public class DataPacket {
    public byte[] data = null;
    public int length;
    public int offset;

    public DataPacket() {
        this.offset = 0;
    }
}
