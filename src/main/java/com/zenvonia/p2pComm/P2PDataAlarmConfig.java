package com.zenvonia.p2pComm;

/**
 * Alarm settings of a device. AlarmFlags holds one bit per switch, SupportFlags what the device
 * offers, AlarmIOSet the external input (low 7 bits) and its check bit (0x80), VoiceAlarm the
 * voice level (low 7 bits) and its on bit (0x80).
 */
public class P2PDataAlarmConfig {
    public static final int ALM_PIR = 0x01;
    public static final int ALM_OSD = 0x02;
    public static final int ALM_433M = 0x04;
    public static final int ALM_GAS = 0x08;
    public static final int SUPPORT_EMAIL = 0x01;
    public static final int SUPPORT_FTP = 0x02;

    public int MoveDetLevel = 0;
    public int AlarmInterval = 0;
    public int AlarmSCH = 0;
    public byte PIRAlmLevel = 0;
    public int EmailAlarm = 0;
    public int FTPAlarm = 0;
    public int AlarmPTZCall = 0;
    public int AlarmFlags = 0;
    public int SupportFlags = 0;
    public int AlarmIOSet = 0;
    public int VoiceAlarm = 0;

    /**
     * Sets or clears only the given bit and keeps the other switches. For example, 0x05 with
     * ALM_OSD on gives 0x07.
     */
    void setFlag(int bit, boolean on) {
        AlarmFlags = on ? (AlarmFlags | bit) : (AlarmFlags & ~bit);
    }

    public boolean isPIRAlarmEnabled() {
        return (AlarmFlags & ALM_PIR) != 0;
    }

    public void SetPIRAlarmEnabled(boolean on) {
        setFlag(ALM_PIR, on);
    }

    public void setOSDISChecked(boolean on) {
        setFlag(ALM_OSD, on);
    }

    public void Set433MAlmOpened(boolean on) {
        setFlag(ALM_433M, on);
    }

    public void SetGasAlmOpened(boolean on) {
        setFlag(ALM_GAS, on);
    }

    public boolean isSupportEmail() {
        return (SupportFlags & SUPPORT_EMAIL) != 0;
    }

    public boolean isSupportFTP() {
        return (SupportFlags & SUPPORT_FTP) != 0;
    }

    public void setAlarmIOSet(int ioAlarm, boolean check) {
        // The input is cut to 7 bits so it can never reach the check bit. For example, 0x85 with
        // check false stores 0x05.
        AlarmIOSet = (ioAlarm & 0x7F) | (check ? 0x80 : 0);
    }

    public void SetVoicelevelValue(boolean on, int level) {
        // Same packing as AlarmIOSet: level 10 with on true stores 0x8A.
        VoiceAlarm = (level & 0x7F) | (on ? 0x80 : 0);
    }
}
