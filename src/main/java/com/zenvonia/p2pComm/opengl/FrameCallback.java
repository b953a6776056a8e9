package com.zenvonia.p2pComm.opengl;

/**
 * Told by GLFrameRenderer when the view or video size has been updated.
 */
public interface FrameCallback
{
    /**
     * Takes no arguments; the new sizes are not passed in.
     */
    void onSizeChanged();
}
