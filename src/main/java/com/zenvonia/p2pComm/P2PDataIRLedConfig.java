package com.zenvonia.p2pComm;

/**
 * IR LED / power switch state. LED_EXTCNT holds the extended control value; bit 0x80000000 of
 * LED_Flags is the all-switch closed bit.
 */
public class P2PDataIRLedConfig {
    /**
     * This is the int sign bit, so any flags value with it set is negative.
     */
    public static final int LED_ALLSW_CLOSED = 0x80000000;

    public int IRLED_Opened = 0;
    public int LED_EXTCNT = 0;
    public int LED_Flags = 0;

    public void LEDAllSwitchSetClosed(boolean closed) {
        // Only the top bit changes; the other bits of LED_Flags are kept.
        LED_Flags = closed ? (LED_Flags | LED_ALLSW_CLOSED) : (LED_Flags & ~LED_ALLSW_CLOSED);
    }
}
