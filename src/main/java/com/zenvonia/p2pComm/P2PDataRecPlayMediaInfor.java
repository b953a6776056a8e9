package com.zenvonia.p2pComm;

/**
 * State of the SD-card file being played back.
 */
public class P2PDataRecPlayMediaInfor {
    /**
     * Stays 0 until a playback state is set.
     */
    public int VideoTag = 0;
}
