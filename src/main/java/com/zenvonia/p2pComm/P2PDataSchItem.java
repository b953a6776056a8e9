package com.zenvonia.p2pComm;

/**
 * One schedule item. A timer item (SchType 1) counts SchMask down to 0; other items use SchMask
 * as the mask of week days.
 */
public class P2PDataSchItem {
    public int SchType = 0;
    public int SchMask = 0;
    public int StartTime = 0;
    public int EndTime = 0;
    public int Action = 0;

    public boolean isTimerSchItem() {
        // Only type 1 is a timer; every other type reads SchMask as a day mask.
        return SchType == 1;
    }
}
