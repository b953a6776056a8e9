package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2.0 programs GLFrameRenderer draws with: YUV planes, decoded images, or the external
 * texture a hardware decoder renders into. GL calls are made only from the methods GLFrameRenderer
 * calls on the GL thread; the rest only keep state.
 */
public class VideoTextureRenderer
{
    /**
     * Picks the program drawFrame uses: YUV planes, the RGB image texture, or the external decoder
     * texture.
     */
    public enum DisplayMode {
        YUVMODE, IMAGEMODE, TEXTUREMODE
    }

    /** Full-screen quad as a triangle strip, x/y per vertex. */
    static final float[] QUAD_VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    // Image rows run top to bottom, so the top of the quad samples t = 0.
    private static final float[] TEX_COORDS = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    /**
     * Shared by the YUV and RGB programs; the external texture uses OES_VERTEX_SHADER.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // SurfaceTexture's matrix expects t = 0 at the bottom, so t is flipped back first.
    private static final String OES_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * vec4(aTexCoord.x, 1.0 - aTexCoord.y, 0.0, 1.0)).xy;\n" +
            "}\n";

    // BT.601 YUV to RGB.
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTextureY;\n" +
            "uniform sampler2D sTextureU;\n" +
            "uniform sampler2D sTextureV;\n" +
            "void main() {\n" +
            "    float y = texture2D(sTextureY, vTexCoord).r;\n" +
            "    float u = texture2D(sTextureU, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(sTextureV, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v,\n" +
            "                        y - 0.344 * u - 0.714 * v,\n" +
            "                        y + 1.772 * u,\n" +
            "                        1.0);\n" +
            "}\n";

    /**
     * Image mode samples the texture that uploadBitmap fills.
     */
    private static final String RGB_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * The #extension line must come before any other code, and samplerExternalOES needs it.
     */
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Both are created once by setupDecodeTexture. Frames rendered into surface appear in the OES
     * texture.
     */
    public SurfaceTexture surfaceTexture = null;
    public Surface surface = null;

    private final int rendererId;
    /**
     * drawFrame reads it once into a local, so one frame uses a single mode.
     */
    private volatile DisplayMode displayMode = DisplayMode.YUVMODE;

    // Zoom and pan, written from the UI thread and read on the GL thread under this object's lock.
    private float scaleRate = 1.0f;
    private float shiftX = 0f;
    private float shiftY = 0f;

    /**
     * vertices is kept only for getVertices; drawFrame draws from the buffers.
     */
    private float[] vertices = null;
    /**
     * Buffers are replaced whole and never refilled, so the GL thread sees either the old quad or
     * the new one.
     */
    private volatile FloatBuffer vertexBuffer = null;
    private volatile FloatBuffer texCoordBuffer = null;

    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;

    /**
     * 0 means not built, or failed to build. drawFrame tries to build a missing program again on
     * each draw.
     */
    private int yuvProgram = 0;
    private int rgbProgram = 0;
    private int oesProgram = 0;
    private final int[] yuvTextures = new int[3];
    private final int[] rgbTexture = new int[1];
    private final int[] oesTexture = new int[1];
    /**
     * YUV mode draws nothing until this is true.
     */
    private boolean yuvUploaded = false;

    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] tempMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    /**
     * Set on the first draw; the matrices do not depend on the view size.
     */
    private boolean viewMatrixSet = false;

    public VideoTextureRenderer(int id, GLFrameRenderer owner) {
        this.rendererId = id;
    }

    /**
     * Sets the zoom and pulls the pan back inside the limit of the new zoom.
     */
    public synchronized void setScaleRate(float rate)
    {
        // The new zoom is stored first because clampShift reads scaleRate. For example, shift 0.8
        // at new scale 1.5 becomes 0.5.
        this.scaleRate = rate;
        this.shiftX = clampShift(this.shiftX);
        this.shiftY = clampShift(this.shiftY);
    }

    public synchronized float getScaleRate()
    {
        return this.scaleRate;
    }

    public void setDisplayMode(DisplayMode mode)
    {
        this.displayMode = mode;
    }

    public DisplayMode getDisplayMode()
    {
        return this.displayMode;
    }

    /**
     * Creates the external texture the decoder renders into, with its SurfaceTexture of w x h and
     * a Surface over it. Only the first call does anything. GL thread only.
     */
    public void setupDecodeTexture(int w, int h)
    {
        if (surfaceTexture != null)
            return;
        GLES20.glGenTextures(1, oesTexture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // The texture name must exist before the SurfaceTexture is bound to it.
        SurfaceTexture st = new SurfaceTexture(oesTexture[0]);
        st.setDefaultBufferSize(w, h);
        surface = new Surface(st);
        // Assigned last because it is the done test here and in drawFrame.
        surfaceTexture = st;
        GLLog.info("GLES", "Decode texture " + oesTexture[0] + " at " + w + "x" + h);
    }

    public boolean isYuvReady()
    {
        return yuvProgram != 0;
    }

    /**
     * Builds the YUV to RGB program and its three luminance textures. GL thread only.
     */
    public void prepareYuvProgram()
    {
        // A failed build leaves 0, and the next call tries again.
        if (yuvProgram != 0)
            return;
        yuvProgram = createProgram(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
        // Textures are kept across retries, so a failed link does not create more texture names.
        if (yuvTextures[0] == 0) {
            GLES20.glGenTextures(3, yuvTextures, 0);
            for (int i = 0; i < 3; i++)
                setupTexture2D(yuvTextures[i]);
            // New textures hold no planes yet, so YUV drawing waits for an upload.
            yuvUploaded = false;
        }
    }

    /**
     * Keeps the quad (the letterbox rectangle in GL units), builds its buffers and sets the zoom
     * to scale.
     */
    public void createBuffers(float[] vertices, float scale)
    {
        // Cloned so the caller can reuse its array without changing the kept quad.
        this.vertices = vertices.clone();
        // glVertexAttribPointer needs a direct, native-order buffer. At 4 bytes per float, 8
        // floats need 32 bytes.
        FloatBuffer vb = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vb.put(vertices).position(0);
        FloatBuffer tb = ByteBuffer.allocateDirect(TEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        tb.put(TEX_COORDS).position(0);
        // texCoordBuffer is published before vertexBuffer because drawFrame treats a non-null
        // vertexBuffer as both being ready.
        this.texCoordBuffer = tb;
        this.vertexBuffer = vb;
        setScaleRate(scale);
    }

    public float[] getVertices()
    {
        float[] v = this.vertices;
        // Returns a copy, so callers cannot change the kept quad; null before createBuffers.
        return v == null ? null : v.clone();
    }

    public void updateLayout(Object unused, int viewW, int viewH, int videoW, int videoH)
    {
        this.viewWidth = viewW;
        this.viewHeight = viewH;
        this.videoWidth = videoW;
        this.videoHeight = videoH;
    }

    /**
     * Moves the visible window right by dx in GL units (the image moves left), kept within the
     * pan limit.
     */
    public synchronized void shiftX(float dx)
    {
        this.shiftX = clampShift(this.shiftX + dx);
    }

    /**
     * Moves the visible window down by dy in GL units (the image moves up), kept within the pan
     * limit.
     */
    public synchronized void shiftY(float dy)
    {
        this.shiftY = clampShift(this.shiftY + dy);
    }

    public synchronized float getShiftX()
    {
        return this.shiftX;
    }

    public synchronized float getShiftY()
    {
        return this.shiftY;
    }

    /**
     * The pan limit is scale - 1, so the zoomed image keeps covering the quad; 0 at scale 1 or
     * less.
     */
    private float clampShift(float shift)
    {
        // Scale 2 gives a limit of 1, so the shift runs from -1 to 1. At scale 0.5 the pan is
        // pinned at 0.
        float limit = scaleRate > 1.0f ? scaleRate - 1.0f : 0f;
        if (shift > limit)
            return limit;
        if (shift < -limit)
            return -limit;
        return shift;
    }

    public void logPosition()
    {
        float scale;
        float x;
        float y;
        synchronized (this) {
            // Copied under the lock so the log shows one consistent position.
            scale = scaleRate;
            x = shiftX;
            y = shiftY;
        }
        GLLog.debug("GLES", "Renderer " + rendererId + " scale:" + scale + ", shift:" + x + "," + y
                + ", view " + viewWidth + "x" + viewHeight + ", video " + videoWidth + "x" + videoHeight);
    }

    /**
     * Decodes an encoded image and uploads it as the RGB texture. Returns false if it cannot be
     * decoded. GL thread only.
     */
    public boolean uploadBitmap(byte[] encodedImage)
    {
        // decodeByteArray returns null, rather than throwing, on bytes it cannot decode.
        Bitmap bmp = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);
        if (bmp == null)
            return false;
        // Made on the first upload and reused; each upload replaces its contents.
        if (rgbTexture[0] == 0) {
            GLES20.glGenTextures(1, rgbTexture, 0);
            setupTexture2D(rgbTexture[0]);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture[0]);
        // The size comes from the bitmap, so images of different sizes can follow one another.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // The pixels are in GL after texImage2D, so the bitmap can be freed at once.
        bmp.recycle();
        return true;
    }

    /**
     * Uploads I420 planes: Y at w x h, U and V at w/2 x h/2. GL thread only.
     */
    public void uploadYuvTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int w, int h)
    {
        if (yuvProgram == 0)
            prepareYuvProgram();
        // Rows are tightly packed. With the default alignment of 4, a chroma width like 642/2 =
        // 321 would skew every row.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(0, y, w, h);
        // For example, 640x480 gives 320x240 chroma planes; odd sizes round down.
        uploadPlane(1, u, w / 2, h / 2);
        uploadPlane(2, v, w / 2, h / 2);
        yuvUploaded = true;
    }

    private void uploadPlane(int index, ByteBuffer data, int w, int h)
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[index]);
        // Each upload reallocates the texture at the given size, so the frame size may change
        // between frames.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Draws the quad with the program of the current display mode, zoomed and panned. The
     * snapshot itself is read back by GLFrameRenderer after this returns. GL thread only.
     */
    public void drawFrame(boolean saveNext, String path)
    {
        // Without a quad from createBuffers, the full-screen one is used at the current zoom.
        if (vertexBuffer == null)
            createBuffers(QUAD_VERTICES, getScaleRate());
        if (!viewMatrixSet)
            setViewMatrix(null);

        DisplayMode mode = this.displayMode;
        int program;
        if (mode == DisplayMode.YUVMODE) {
            if (yuvProgram == 0)
                prepareYuvProgram();
            // Nothing is drawn until the first planes have been uploaded.
            if (!yuvUploaded)
                return;
            program = yuvProgram;
        } else if (mode == DisplayMode.IMAGEMODE) {
            // Skipped until an image has been uploaded.
            if (rgbTexture[0] == 0)
                return;
            if (rgbProgram == 0)
                rgbProgram = createProgram(VERTEX_SHADER, RGB_FRAGMENT_SHADER);
            program = rgbProgram;
        } else {
            // Skipped until setupDecodeTexture has run.
            if (surfaceTexture == null)
                return;
            if (oesProgram == 0)
                oesProgram = createProgram(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
            program = oesProgram;
        }
        // A program that failed to build leaves 0, so the draw is skipped.
        if (program == 0)
            return;
        if (saveNext)
            GLLog.debug("GLES", "Drawing frame for snapshot '" + path + "'");

        GLES20.glUseProgram(program);

        float scale;
        float x;
        float y;
        // Zoom and pan are read together under the lock, so a frame never mixes an old scale with
        // a new shift.
        synchronized (this) {
            scale = scaleRate;
            x = shiftX;
            y = shiftY;
        }
        // The window moves by the shift, so the image moves the other way; GL y points up while
        // the shift's y points down.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, -x, y, 0f);
        // Scaling happens about the image centre before the move, so the shift is in screen units.
        // For example, at scale 2 and shift 1 the image's right edge meets the quad's right edge.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 1f);
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);

        if (mode == DisplayMode.YUVMODE) {
            // Texture units 0 to 2 must match the plane order used by uploadPlane.
            String[] samplers = {"sTextureY", "sTextureU", "sTextureV"};
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
            }
        } else if (mode == DisplayMode.IMAGEMODE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        } else {
            // The matrix belongs to the image from the last updateTexImage and can crop or flip
            // the decoder's buffer.
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        }

        int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        FloatBuffer vb = vertexBuffer;
        FloatBuffer tb = texCoordBuffer;
        vb.position(0);
        tb.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, vb);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, tb);

        // The count comes from the buffer at two floats per vertex, so the 8-float quad gives 4.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vb.capacity() / 2);

        // Attributes and bindings are reset so later GL calls do not inherit them.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        if (mode == DisplayMode.TEXTUREMODE)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Camera on the z axis looking at the quad, with an orthographic projection that maps the
     * quad's -1..1 range onto the viewport; the letterbox is already in the quad.
     */
    public void setViewMatrix(GL10 gl)
    {
        // The eye at z = 3 looks at the origin with y up. The quad at z = 0 is 3 units away,
        // inside the near 1 to far 10 range.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f, 1f, 1f, 10f);
        viewMatrixSet = true;
    }

    private static void setupTexture2D(int texture)
    {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering needs no mipmaps, so a texture is complete with level 0 alone.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp to edge lets non-power-of-two sizes work in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        // 0 when no shader object can be made, for example with no current GL context.
        if (shader == 0)
            return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLLog.info("GLES", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            // Deleted on failure so the object is not kept; callers see 0.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource)
    {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0)
            return 0;
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader is freed when the fragment shader fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                GLLog.info("GLES", "Program link failed: " + GLES20.glGetProgramInfoLog(program));
                // A failed link returns 0, like a failed compile.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Once attached (or on failure) the shader objects are no longer needed by name.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }
}
