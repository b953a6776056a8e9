/*
 * Shows video on a GLSurfaceView in one of three display modes held by the VideoTextureRenderer:
 * texture mode, where H264Decoder output lands on a SurfaceTexture; image mode, where a byte array
 * goes to uploadBitmap; and YUV mode, where three planes are copied into ByteBuffers. Callers push
 * data through uploadYuv, uploadImage or decodeFrame, and each of these sets frameReady and asks
 * for a render. On the GL thread, onDrawFrame clears to the background color and draws only once
 * frameReady is set. onSurfaceCreated builds the program through initProgram, and onSurfaceChanged
 * stores the view size and reruns updateSize, which shapes the quad and reallocates buffers or
 * rebinds the decoder. The object's monitor guards the plane buffers and the draw, and frameReady
 * is volatile so that decoder and SurfaceTexture callbacks on other threads can set it.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.zenvonia.p2pComm.nvcP2PComm;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class GLFrameRenderer
        implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, H264Decoder.FrameListener
{
    /**
     * Stored by onSurfaceCreated for each new GL context.
     */
    public EGLConfig eglConfig;
    public VideoSurfaceView view;
    /**
     * Passed to every decoder.setSurface call, where it lets the decoder fall back to built-in
     * parameter sets at once.
     */
    public boolean forceDefaultParams = false;
    final boolean enabled = true;
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Kept between 0.5 and 5.0 by zoomBy and setZoom, and reset to 1 by updateSize and
     * onSurfaceCreated.
     */
    private float zoomScale;
    H264Decoder decoder;
    /**
     * Only the RGB parts are used; onDrawFrame always clears with alpha 1.0.
     */
    private int backgroundColor = Color.WHITE;
    private VideoTextureRenderer glProgram;
    /**
     * Volatile because onFrameDecoded and onFrameAvailable set it from decoder and SurfaceTexture
     * threads, while onDrawFrame reads it on the GL thread.
     */
    private volatile boolean frameReady = false;

    /**
     * The no-argument Handler runs its messages on the looper of the constructing thread; message
     * 1 builds the program, and message 2 latches a new texture image and requests a render.
     */
    private Handler handler;

    private FrameCallback frameCallback;

    /**
     * w and h are only the starting view size; onSurfaceCreated and onSurfaceChanged overwrite
     * them. The plane buffers stay null until updateSize allocates them, so uploadYuv drops frames
     * until then, and the decoder is created lazily by ensureDecoder.
     */
    public GLFrameRenderer(VideoSurfaceView view, int w, int h) {
        this.frameCallback = null;
        frameReady = false;
        this.zoomScale = 1;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what) {
                    case 1:
                        initProgram();
                        return;
                    case 2:
                        glProgram.surfaceTexture.updateTexImage();
                        requestRender();
                        return;
                }
            }
        };
        this.view = view;
        this.viewWidth = w;
        this.viewHeight = h;
        this.yBuffer = null;
        this.uBuffer = null;
        this.vBuffer = null;
        this.glProgram = new VideoTextureRenderer(0, this);
        decoder = null;
    }

    /**
     * Adds delta to the zoom and clamps the result to 0.5 to 5.0, e.g. 4.8 plus 0.5 gives 5.0.
     */
    public synchronized float zoomBy(float delta)
    {
        float newZoom = zoomScale + delta;
        if (newZoom < 0.5f)
            this.zoomScale = 0.5f;
        else if (newZoom > 5.0f)
            this.zoomScale = 5.0f;
        else
            this.zoomScale = newZoom;
        // The method is synchronized, so a concurrent zoomBy or setZoom cannot interleave with the
        // read, add and write; the new scale is then pushed to the program and a redraw is
        // requested.
        glProgram.setScaleRate(this.zoomScale);
        view.requestRender();
        return this.zoomScale;
    }


    /**
     * Runs on the GL thread from onSurfaceCreated. When m_nDecodeMode is 2, the decode texture is
     * set up only while no decoder exists, and this object is registered as the frame listener so
     * decoded frames mark frameReady. The texture is set up before ensureDecoder because that
     * method does nothing until the program has a surface. In any other mode the YUV program is
     * built once.
     */
    void initProgram()
    {
        if(nvcP2PComm.m_nDecodeMode == 2) {
            if(this.decoder == null) {
                glProgram.setDisplayMode(VideoTextureRenderer.DisplayMode.TEXTUREMODE);
                glProgram.setupDecodeTexture(this.videoWidth, this.videoHeight);
                glProgram.surfaceTexture.setOnFrameAvailableListener(this);
                this.ensureDecoder();
            }
        }
        else if(!glProgram.isYuvReady()) {
            glProgram.prepareYuvProgram();
            GLLog.info("GLES", "GLFrameRenderer :: buildProgram done");
        }
    }


    public boolean isReady()
    {
        return true;
    }

    public void setBackgroundColor(int c)
    {
        this.backgroundColor = c;
    }

    /**
     * Recomputes the quad from view and video aspect ratios, then reallocates buffers or rebinds
     * the decoder when the video size changes. Example: a 1080x1920 view gives screenRatio 1.778;
     * with 640x480 video, videoRatio 0.75 is smaller, so screenRatio becomes 0.75/1.778 = 0.422
     * and the quad spans full width and y from -0.422 to 0.422. With 720x1920 video, videoRatio
     * 2.667 is larger and x spans ±0.667. A landscape view always uses the full quad.
     */
    public void updateSize(int width, int height)
    {
        GLLog.info("GLES", String.format("INIT E Update %d x%d", width, height));
        zoomScale = 1.0f;
        // A zero or negative video size skips all layout and buffer work, but the size callback
        // below still runs.
        if (width > 0 && height > 0) {
            // If the view size is still unknown, no quad is built, but the buffers are still
            // reallocated for the new video size.
            if (viewWidth > 0 && viewHeight > 0) {
                float screenRatio = viewHeight * 1.0f / viewWidth;
                float videoRatio = height * 1.0f / width;
                if(viewWidth > viewHeight) {
                    // Landscape Screen
                    glProgram.createBuffers(VideoTextureRenderer.QUAD_VERTICES, zoomScale);
                } else if(screenRatio == videoRatio) {
                    // Same aspect ratio
                    glProgram.createBuffers(VideoTextureRenderer.QUAD_VERTICES, zoomScale);
                } else if(screenRatio < videoRatio) {
                    // Video is tall
                    videoRatio = screenRatio / videoRatio;
                    glProgram.createBuffers(new float[]{
                            -videoRatio, -1f,
                            videoRatio, -1f,
                            -videoRatio, 1f,
                            videoRatio, 1f,
                    }, zoomScale);
                } else {
                    // Video is short
                    screenRatio = videoRatio / screenRatio;
                    glProgram.createBuffers(new float[]{
                            -1f, -screenRatio,
                            1f, -screenRatio,
                            -1f, screenRatio,
                            1f, screenRatio,
                    }, zoomScale);
                }
            }
            // Buffers are replaced only when the video dimensions really change; repeat calls with
            // the same size keep them.
            if (width != this.videoWidth || height != this.videoHeight) {
                this.videoWidth = width;
                this.videoHeight = height;


                if (glProgram.getDisplayMode() != VideoTextureRenderer.DisplayMode.TEXTUREMODE) {
                    // The planes are 4:2:0: each chroma plane is a quarter of the luma plane. For
                    // 640x480 that is 307200 bytes for Y and 76800 each for U and V.
                    int YSize = width * height;
                    int UVSize = YSize / 4;
                    // Cleared before the swap so that no draw happens until uploadYuv has filled
                    // the new, empty buffers.
                    this.clearFrameReady();
                    synchronized (this) {
                        this.yBuffer = ByteBuffer.allocate(YSize);
                        this.uBuffer = ByteBuffer.allocate(UVSize);
                        this.vBuffer = ByteBuffer.allocate(UVSize);
                    }
                }
                else if(glProgram.getDisplayMode() == VideoTextureRenderer.DisplayMode.TEXTUREMODE) {
                    // In texture mode a new size rebinds the existing decoder to the program's
                    // surface, or creates the decoder if none exists yet.
                    if (this.decoder != null) {
                        this.decoder.setSurface(glProgram.surface, this.forceDefaultParams);
                    } else {
                        ensureDecoder();
                    }
                }
            }
            // Runs on every call with a positive size, using the stored video size even when it
            // did not change.
            glProgram.updateLayout(null, viewWidth, viewHeight, this.videoWidth, this.videoHeight);
        }

        // When a callback is set, it is notified after every call, including calls with a zero
        // size.
        if (this.frameCallback != null)
            this.frameCallback.onSizeChanged();
    }

    /**
     * Runs on the decoder thread and only raises the flag; the size argument is ignored.
     */
    @Override
    public void onFrameDecoded(H264Decoder dec, int offset)
    {
        this.frameReady = true;
    }

    /**
     * The encoded image for image mode; onDrawFrame reads it under the monitor.
     */
    private byte[] imageData = null;

    public void uploadImage(byte[] imgData)
    {
        // Arrays shorter than 32 bytes are dropped without any change to mode or state.
        if (imgData.length < 32)
            return;
        synchronized (this) {
            glProgram.setDisplayMode(VideoTextureRenderer.DisplayMode.IMAGEMODE);
            // The caller's array itself is kept, not a copy, and is read at the next draw.
            imageData = imgData;
        }
        this.frameReady = true;
        view.requestRender();
    }


    public void uploadYuv(byte[] Ydata, byte[] Udata, byte[] Vdata)
    {
        // Frames are dropped while the luma length does not equal videoWidth*videoHeight from
        // updateSize, or while the buffers are not yet allocated. Only the Y length is checked; a
        // U or V array larger than its plane buffer makes put throw BufferOverflowException.
        if (Ydata.length != videoHeight*videoWidth || yBuffer == null || uBuffer == null || vBuffer == null) {
            return;
        }
        synchronized (this) {
            glProgram.setDisplayMode(VideoTextureRenderer.DisplayMode.YUVMODE);
            // clear() resets each position so that every frame is written from index 0;
            // onDrawFrame rewinds the buffers again before upload.
            this.yBuffer.clear();
            this.uBuffer.clear();
            this.vBuffer.clear();
            this.yBuffer.put(Ydata, 0, Ydata.length);
            this.uBuffer.put(Udata, 0, Udata.length);
            this.vBuffer.put(Vdata, 0, Vdata.length);
        }
        this.frameReady = true;

        view.requestRender();
    }

    /**
     * Input is ignored until a decoder and a decode surface exist and the video is at least 20x20.
     * Data whose first or second byte is zero goes to the converter and the H.264 decoder, and any
     * other data is shown as an image.
     */
    public void decodeFrame(byte[] imgData, int formatType, int flags) throws IOException {
        if(imgData.length < 1) return;
        if(decoder == null || glProgram.surface == null || videoWidth < 20 || videoHeight < 20)
            return;

        if(hasStartCode(imgData)) {
            // Add to surface
            imageData = imgData;
            if (converter == null)
                converter = new FrameConverter(this, flags);
            converter.convert(imgData, videoWidth, videoHeight, flags);
            imageData = null;
            glProgram.setupDecodeTexture(videoWidth, videoHeight);
            // decodeNal returns false when there is no surface, the parameter sets are still
            // missing, startup failed or dequeue threw; in each of these cases the current surface
            // is handed to the decoder again.
            if (!decoder.decodeNal(0, imgData, videoWidth, videoHeight, 0)) {
                decoder.setSurface(glProgram.surface, this.forceDefaultParams);
            }
        }else
            uploadImage(imgData);
    }

    /**
     * Created on the first start-coded frame with that frame's flags; captureFrame fails until it
     * exists.
     */
    FrameConverter converter = null;

    /**
     * Reads the first two bytes, so the array must hold at least two. It is true when either byte
     * is zero, as at the start of an Annex B start code.
     */
    public boolean hasStartCode(byte[] imgData) {
        return (imgData[0] == 0 || imgData[1] == 0);
    }

    /**
     * When set, onDrawFrame hands it to drawFrame and then writes the drawn frame to snapshotPath
     * through saveFrame, which clears it.
     */
    volatile boolean saveNextFrame = false;
    String snapshotPath;


    public void clearFrameReady()
    {
        this.frameReady = false;
    }

    /**
     * Only shifts the program; no render is requested, so the change shows at the next draw.
     */
    public void moveX(float dx)
    {
        GLLog.info("GLES", "Move X" + dx);
        glProgram.shiftX(dx);
    }

    public void requestRender() {
        view.requestRender();
    }

    public void moveY(float dy)
    {
        GLLog.info("GLES", "Move Y" + dy);
        glProgram.shiftY(dy);
    }

    public synchronized float getZoom()
    {
        return this.zoomScale;
    }

    public void redrawView()
    {
        glProgram.logPosition();
        view.requestRender();
    }

    /**
     * Clamps to the range 0.5 to 5.0, so a rate of 7 becomes 5.0 and a rate of 0.2 becomes 0.5.
     */
    public synchronized float setZoom(float rate)
    {
        if (rate < 0.5f)
            rate = 0.5f;
        else if (rate > 5.0f)
            rate = 5.0f;
        this.zoomScale = rate;
        glProgram.setScaleRate(this.zoomScale);
        view.requestRender();
        return this.zoomScale;
    }

    /**
     * Does nothing while the program has no surface. Otherwise it creates the decoder once and
     * rebinds the surface with the current forceDefaultParams; the H264Decoder constructor passes
     * codec creation failures on unchanged.
     */
    void ensureDecoder()
    {
        if (glProgram.surface != null) {
            if (this.decoder == null)
                this.decoder = new H264Decoder();
            this.decoder.setSurface(glProgram.surface, this.forceDefaultParams);
        }
    }

    /**
     * Must run on the GL thread with the context current, as onDrawFrame does. It reads the view
     * area as RGBA at 4 bytes per pixel, so a 1080x1920 view needs 8,294,400 bytes, and writes it
     * as a JPEG at quality 100. Failures are only printed; the method still clears saveNextFrame
     * and returns true.
     */
    boolean saveFrame(String fileName) {
        BufferedOutputStream bos = null;
        int width = this.viewWidth;
        int height = this.viewHeight;
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        try {
            try {
                bos = new BufferedOutputStream(new FileOutputStream(fileName));
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                buf.rewind();
                bmp.copyPixelsFromBuffer(buf);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bmp.recycle();
            } finally {
                if (bos != null)
                    bos.close();
            }
            GLLog.info("GLES", "Saved "+width + "x" + height + " frame as '" + fileName + "'");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.saveNextFrame = false;
        return true;
    }

    /**
     * Returns false until a frame has been flagged ready and the converter exists; otherwise it
     * passes the path to the converter's saveSnapshot.
     */
    public boolean captureFrame(String path) {
        if (!this.frameReady || this.converter == null)
            return false;
        this.converter.saveSnapshot(path);
        return true;
    }

    /**
     * Drops the cached parameter sets and recreates the codec, so decoding pauses until new SPS
     * and PPS arrive.
     */
    public void resetDecoder() {
        if(this.decoder != null)
            this.decoder.resetDecoder(true, true);
    }

    public boolean isFrameReady() {
        return this.frameReady;
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // Holding the monitor keeps uploadYuv, uploadImage and updateSize from changing buffers or
        // mode in the middle of an upload.
        synchronized (this) {
            GLES20.glClearColor(Color.red(backgroundColor)/255.0f, Color.green(backgroundColor)/255.0f,
                    Color.blue(backgroundColor)/255.0f, 1.0f);
            // The clear comes before the frameReady check, so the background color shows while no
            // frame is ready.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if(!this.frameReady)
                return;
            if (glProgram.getDisplayMode() == VideoTextureRenderer.DisplayMode.TEXTUREMODE) {
                // Latches the newest decoded frame into the external texture; this must happen on
                // the GL thread, which is why onFrameAvailable only sets the flag.
                glProgram.surfaceTexture.updateTexImage();
                if(this.imageData == null)
                {}
            }else if(glProgram.getDisplayMode() == VideoTextureRenderer.DisplayMode.IMAGEMODE) {
                // A missing image or a failed uploadBitmap skips drawing, which leaves only the
                // background.
                if(this.imageData == null || !glProgram.uploadBitmap(this.imageData))
                    return;
            }
            else if(glProgram.getDisplayMode() == VideoTextureRenderer.DisplayMode.YUVMODE) {
                // Positions go back to 0 because the upload reads from each buffer's current
                // position.
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                glProgram.uploadYuvTextures(yBuffer, uBuffer, vBuffer, videoWidth, videoHeight);
            }
            glProgram.drawFrame(this.saveNextFrame,this.snapshotPath);
            if(this.saveNextFrame)
                saveFrame(this.snapshotPath);
        }
    }

    /**
     * Called when the decoder renders a frame into the SurfaceTexture; the frame is latched later,
     * in onDrawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.frameReady = true;
        requestRender();
    }
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLLog.info("GLES", "GLFrameRenderer :: onSurfaceChanged");

        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;

        // Reruns the layout with the stored video size; while that size is still 0, only the size
        // callback fires.
        updateSize(videoWidth, videoHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        GLLog.info("GLES", "GLFrameRenderer :: onSurfaceCreated");

        // A new context means new GL objects, so frameReady and zoom are reset and the view size
        // is read again before the program is built.
        eglConfig = config;
        frameReady = false;
        this.zoomScale = 1.0f;
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        GLLog.info("GLES", String.format("GLRendererScreenSize %d x %d", viewWidth, viewHeight));
        glProgram.setViewMatrix(gl10);
        initProgram();
    }

}
