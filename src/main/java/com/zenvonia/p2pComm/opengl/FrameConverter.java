package com.zenvonia.p2pComm.opengl;

/**
 * Keeps the last H.264 frame handed to GLFrameRenderer.decodeFrame so a snapshot can be asked
 * for. It cannot decode H.264 itself, so a snapshot is taken from the next frame the renderer
 * draws.
 */
public class FrameConverter
{
    private final GLFrameRenderer renderer;
    private int flags;
    private byte[] lastFrame = null;
    private int lastWidth;
    private int lastHeight;

    public FrameConverter(GLFrameRenderer renderer, int flags) {
        this.renderer = renderer;
        this.flags = flags;
    }

    /**
     * Remembers the frame and its size; the data is kept by reference, not copied.
     */
    public void convert(byte[] data, int w, int h, int flags)
    {
        synchronized (this) {
            this.lastFrame = data;
            this.lastWidth = w;
            this.lastHeight = h;
            this.flags = flags;
        }
    }

    /**
     * Asks the renderer to write the next drawn frame to path as a JPEG. Returns false, and asks
     * nothing, while no frame has been converted.
     */
    public boolean saveSnapshot(String path)
    {
        int w;
        int h;
        synchronized (this) {
            // No snapshot is taken before a frame with a positive size has been seen.
            if (lastFrame == null || lastWidth <= 0 || lastHeight <= 0)
                return false;
            w = lastWidth;
            h = lastHeight;
        }
        GLLog.info("GLES", "Snapshot of " + w + "x" + h + " frame to '" + path + "'");
        // The path is set before the volatile flag so the GL thread sees both.
        renderer.snapshotPath = path;
        renderer.saveNextFrame = true;
        // Wakes the GL thread so the snapshot is taken even when it renders on demand.
        renderer.requestRender();
        return true;
    }
}
