package com.zenvonia.p2pComm;

/**
 * Free-form data block kept on the device for the app.
 */
public class P2PDataUserData {
    /**
     * Starts as a one-byte array rather than null.
     */
    public byte[] data = new byte[1];
}
