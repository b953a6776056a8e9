package com.zenvonia.p2pComm;

/**
 * Media parameters of a device's live stream, filled by nvcP2PComm.readP2PDeviceMediaParams.
 */
public class P2PDevMediaType {
    public int vdFrame_Width = 0;
    public int vdFrame_Height = 0;
    public int vdFrame_PTZSpeed = 2;

    /**
     * A device whose stream is at most 640x480 is an H.264 VGA device.
     */
    public boolean H264VGADevice() {
        // A width of 0 means the size is not known, so it does not count. For example, 640x480 is
        // VGA but 1280x720 is not.
        return vdFrame_Width > 0 && vdFrame_Width <= 640 && vdFrame_Height <= 480;
    }
}
