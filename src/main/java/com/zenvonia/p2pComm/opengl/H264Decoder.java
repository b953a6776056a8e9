/*
 * Drives an Android MediaCodec "video/avc" decoder that renders into a Surface. decodeNal is the
 * feed path: it resets on a size change, caches SPS and PPS from incoming units, falling back to
 * built-in sets chosen by width, and starts the codec through startDecoder once both are known. It
 * then queues each buffer as codec input. startDecoder passes the parameter sets as csd-0 and
 * csd-1 and launches a DecodeThread that calls drainOutput while playing is true, rendering output
 * to the surface and notifying the FrameListener. setSurface must come first, because decodeNal
 * and startDecoder refuse to run without a surface.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.zenvonia.p2pComm.tools.DebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264Decoder
{
    /**
     * Called on the decode thread for each output buffer that is not null.
     */
    public interface FrameListener
    {
        void onFrameDecoded(H264Decoder dec, int frameSize);
    }

    /**
     * The listener only learns the size argument; output and presentation time are not passed
     * on, and drainOutput always passes 0 as the size.
     */
    public void deliverFrame(ByteBuffer output, int presentationTimeMs, int size) {
        if(this.listener != null)
            this.listener.onFrameDecoded(this, size);
    }

    MediaCodec codec = null;
    ByteBuffer[] inputBuffers;         // Input ByteBuffers to Codec
    ByteBuffer[] outputBuffers; // Output ByteBuffers from Codec

    /**
     * Clears playing, then sleeps and joins the decode thread for up to 1 s so that the drain loop
     * exits before the codec is stopped. With releaseCodec the codec is released and a fresh one
     * created; otherwise the stopped codec is kept for the next configure. Width and height go to
     * 0, so the next decodeNal call sees a size change and clears the cached parameter sets. All
     * exceptions, including interrupts, are only logged.
     */
    public void resetDecoder(boolean clearParam, boolean releaseCodec)
    {
        try {
            parameterSetWaitCount = 0;
            playing = false;
            Thread.sleep(30);

            if (this.playThread != null)
                this.playThread.join(1000);

            if (this.codec != null) {
                this.codec.stop();
                if(releaseCodec) {
                    this.codec.release();
                    this.codec = null;
                    this.codec = MediaCodec.createDecoderByType("video/avc");
                }
            } else
                this.codec = MediaCodec.createDecoderByType("video/avc");

            this.width = this.height = 0;

            if(clearParam) {
                this.sps = null;
                this.pps = null;
            }

            this.inputBuffers = null;
            this.outputBuffers = null;
            // Zeroing the count makes drainOutput wait for three new inputs before it polls output
            // again.
            queuedFrames = 0;
            Thread.sleep(50);
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("ESN_CODEC", e.getLocalizedMessage());
        }
    }

    /**
     * Needs at least five bytes. The NAL type is the low five bits of byte 4, after a four-byte
     * start code; type 7 is stored as the SPS and type 8 as the PPS, and for example type 5 is
     * ignored. Once both are cached, the method does nothing.
     */
    void cacheParameterSets(byte[] data)
    {
        if (this.sps == null || this.pps == null) {
            int type = data[4] & 0x1f;

            if (type == 7) {
                this.sps = data;
                Log.w("ESNLog", "m_SPS Get " + data.length);
            } else if(type == 8) {
                Log.w("ESNLog", "m_PPS Get "+ data.length);
                this.pps = data;
            }
            // The fallback applies only when neither set has arrived: after more than 80 calls, or
            // at once when forceDefaultParams is set. A width of 800, for example, selects the
            // medium pair. If only one set arrived, no fallback happens.
            if((parameterSetWaitCount > 80 || forceDefaultParams) && this.sps == null && this.pps == null) {
                if (this.width > 1280) {
                    this.sps = defaultSpsLarge;
                    this.pps = defaultPpsLarge;
                }
                else if (this.width > 640) {
                    this.sps = defaultSpsMedium;
                    this.pps = defaultPpsMedium;
                }
                else if(this.width > 320) {
                    this.sps = defaultSpsSmall;
                    this.pps = defaultPpsSmall;
                }
                else {
                    this.sps = defaultSpsTiny;
                    this.pps = defaultPpsTiny;
                }
                Log.w("ESNLog", "SPS_PPS Def");
            }
            parameterSetWaitCount++;
        }
    }

    /**
     * Built-in parameter sets used only by the fallback in cacheParameterSets, which picks one
     * pair by width.
     */
    private static final byte[] defaultSpsLarge = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1f,
            (byte)0x95, (byte)0xa8, (byte)0x14, (byte)0x01,
            (byte)0x6e, (byte)0x40
    };
    private static final byte[] defaultPpsLarge = {
            (byte)0x00, (byte)0X00, (byte)0X00, (byte)0X01, (byte)0X68, (byte)0XCE, (byte)0X3C, (byte)0X80
    };

    private static final byte[] defaultSpsMedium = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1f,
            (byte)0x95, (byte)0xa8, (byte)0x14, (byte)0x01,
            (byte)0x6e, (byte)0x40
    };
    private static final byte[] defaultPpsMedium = {
            (byte)0x00, (byte)0X00, (byte)0X00, (byte)0X01, (byte)0X68, (byte)0XCE, (byte)0X3C, (byte)0X80
    };

    private static final byte[] defaultSpsSmall = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x67, (byte)0x42, (byte)0x00, (byte)0x1e,
            (byte)0x95, (byte)0xa8, (byte)0x28, (byte)0x0f,
            (byte)0x64
    };

    private static final byte[] defaultPpsSmall = {
            (byte)0x00, (byte)0X00, (byte)0X00, (byte)0X01, (byte)0X68, (byte)0XCE, (byte)0X3C, (byte)0X80
    };

    private static final byte[] defaultSpsTiny = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x67, (byte)0x42, (byte)0x00, (byte)0x14,
            (byte)0x95, (byte)0xa8, (byte)0x50, (byte)0x7e,
            (byte)0x40
    };

    private static final byte[] defaultPpsTiny = {
            (byte)0x00, (byte)0X00, (byte)0X00, (byte)0X01, (byte)0X68, (byte)0XCE, (byte)0X3C, (byte)0X80
    };
    /**
     * Counts the cacheParameterSets calls made while a parameter set is missing; resetDecoder sets
     * it back to 0.
     */
    private int parameterSetWaitCount = 0;

    int mode = 0;
    MediaFormat format;
    Surface surface = null;
    int width;
    int height;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Volatile because the decode thread polls it as its loop condition.
     */
    private volatile boolean playing;
    private Thread playThread =null;
    private byte[] pps = null;
    private byte[] sps = null;
    private boolean forceDefaultParams = false;
    FrameListener listener;

    public boolean isPlaying()
    {
        return this.playing;
    }

    /**
     * Refuses to start without a codec or a surface, or when either dimension is below 12. It
     * first stops any running loop while keeping the codec and the cached sets, then configures
     * and starts the codec, waits 100 ms, and starts a new decode thread. On failure it fully
     * resets, creates a fresh codec and returns false.
     */
    public boolean startDecoder(int w, int h, int newMode, byte[] spsData, byte[] ppsData) throws IOException
    {
        if (this.codec == null || this.surface == null || w < 12 || h < 12)
            return false;

        this.mode = newMode;

        DebugLog.debug("ESNLog", String.format("initH264Decoder Curr:%d x %d, Play:%s, NewFormat %d x %d, Surface:%s",
                this.width, this.height, (this.playing ? "Y":"N"),
                w, h, this.surface.toString()));

        this.resetDecoder(false,false);

        this.sps = spsData;
        this.pps = ppsData;

        try {
            this.height = h;
            this.width = w;

            this.format = MediaFormat.createVideoFormat("video/avc", width, height);
            // Caps each input buffer at one byte per pixel: for 640x480 that is 307200 bytes, and
            // larger units fail in decodeNal's put.
            this.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);
            this.format.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
            this.format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
            queuedFrames = 0;

            this.codec.configure(format, surface, null, 0);
            this.codec.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.bufferInfo = new MediaCodec.BufferInfo();
            this.inputBuffers = this.codec.getInputBuffers();
            this.outputBuffers = this.codec.getOutputBuffers();
            // playing is set before the thread starts, so its loop does not see false and exit.
            this.playing = true;
            this.playThread = new Thread(new DecodeThread());
            this.playThread.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("ESNLog", String.format("initH264Decoder ERROR !!!"));
            resetDecoder(true,true);

            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            this.codec = MediaCodec.createDecoderByType("video/avc");
            return false;
        }
    }

    /**
     * Returns true even when no input buffer became free within 100 ms, in which case the unit is
     * dropped. It returns false when there is no surface, the parameter sets are still missing,
     * startup failed, dequeue threw (after a full reset), or the copy failed.
     */
    public boolean decodeNal(int frmID, byte[] data, int w, int h, int switchMode) throws IOException
    {
        if(this.surface == null)
            return false;
        if(w != this.width || h != this.height) {
            this.resetDecoder(true, false);
            this.height = h;
            this.width = w;
        }
        this.cacheParameterSets(data);
        if(this.codec == null || !this.playing) {
            if(this.sps == null || this.pps == null)
                return false;

            // The result is not checked here; a failed start leaves playing false, and the check
            // below catches it.
            this.startDecoder(w, h, 0, this.sps, this.pps);
        }
        if (this.codec == null || !this.playing)
            return false;

        if (this.inputBuffers == null)
            this.inputBuffers = this.codec.getInputBuffers();

        int pos;
        try {
            pos = this.codec.dequeueInputBuffer(100000);
        } catch(Exception e) {
            e.printStackTrace();
            DebugLog.error("ESNLog", "$$$ H264 dequeueInputBuffer Error");
            resetDecoder(true,true);
            return false;
        }
        if (pos >= 0) {
            ByteBuffer input;
            try {
                input = this.inputBuffers[pos];
                input.clear();
                input.put(data);
            }catch(Exception e) {
                e.printStackTrace();
                DebugLog.error("ESNLog", "$$$ H264 ByteBuffer.put Error\ufffd\ufffd FrmLen:"+data.length);
                this.inputBuffers = this.codec.getInputBuffers();
                return false;
            }
            // Every unit is queued with timestamp 0 and no flags.
            codec.queueInputBuffer(pos, 0, data.length, 0L, 0);
            this.queuedFrames++;
        } else {
            this.inputBuffers = this.codec.getInputBuffers();
            DebugLog.error("ESNLog", "DecodeH264NAL GetBuffTimeout");
        }

        return true;
    }

    /**
     * Only stores the surface and the flag; they take effect at the next startDecoder configure,
     * and a running codec keeps the surface it was configured with.
     */
    public boolean setSurface(Surface surface, boolean forceDefaultParams)
    {
        if (this.surface != surface) {

        }
        this.forceDefaultParams = forceDefaultParams;
        this.surface = surface;
        return true;
    }

    int decodedCount = 0;
    /**
     * Volatile because decodeNal increments it on the feeding thread while drainOutput reads it on
     * the decode thread.
     */
    private volatile int queuedFrames = 0;

    /**
     * Polls nothing until three inputs have been queued since the last start, sleeping 30 ms per
     * call instead. After that, every call waits up to 100 microseconds for one output event.
     */
    void drainOutput()
    {
        if (this.queuedFrames >= 3) {
            int index = this.codec.dequeueOutputBuffer(this.bufferInfo, 100L);
            switch(index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("ESNLog", "----------- INFO_OUTPUT_BUFFERS_CHANGED");
                    // The output buffers have changed, the client must refer to the new
                    // set of output buffers returned by getOutputBuffers() from
                    // this point on.
                    this.outputBuffers = this.codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The output format has changed, subsequent data will follow the new
                    // format. getOutputFormat() returns the new format.
                    MediaFormat format = this.codec.getOutputFormat();
                    Log.d("ESNLog", "------------ New format " + format);
                    this.outputBuffers = this.codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer buffer = outputBuffers[index];
                    if (buffer != null) {
                        // The listener receives size 0.
                        this.deliverFrame(buffer, (int) (this.bufferInfo.presentationTimeUs / 1000), 0);
                        Log.d("ESNLog", "Decode OK! " + buffer.slice());
                    }
                    // Releasing with render set to true sends the frame to the surface, whether or
                    // not the listener was called.
                    this.codec.releaseOutputBuffer(index, true);
                    break;
            }
        } else {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the output buffer array at start. Any exception from drainOutput, such as one from a
     * codec stopped by resetDecoder, only pauses the loop for 30 ms before it retries while
     * playing is true.
     */
    class DecodeThread implements Runnable
    {
        @Override
        public void run()
        {
            DebugLog.info("ESNLog", "DecoderPlaythread Start !");
            outputBuffers = codec.getOutputBuffers();
            while(playing) {
                try {
                    drainOutput();
                } catch(Exception e) {
                    try {
                        Thread.sleep(30);
                    } catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            Log.d("ESNLog", "DecoderPlaythread Stop!");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public H264Decoder()
    {
        try {
            this.codec = MediaCodec.createDecoderByType("video/avc");
            if (this.codec == null) {
                DebugLog.error("ESN_CODEC", "Cannot found Video/AVC Decoder !!!");
            }
        } catch (Throwable e) {
            // Let codec creation failures propagate without declaring them
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged and the declared
     * return is never reached.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
