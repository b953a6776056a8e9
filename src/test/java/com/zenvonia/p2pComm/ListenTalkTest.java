/*
 * Drives listening and talking on CAM000001, with Robolectric's audio shadows standing in for the
 * speaker and the microphone. Listening starts live media and watches every AudioTrack write for a
 * buffer shaped like the tone nvcP2PComm sends. Talking gives the recorder a source of constant
 * bytes and then reads what the device kept. A third test makes the microphone fail to open.
 */
package com.zenvonia.p2pComm;

import android.media.AudioRecord;
import android.os.Parcel;

import com.zenvonia.Lionel_WiFi_Camera.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Listen and talk through P2PCamDevice, with the service's AudioPlayer and AudioRecorder. */
@RunWith(RobolectricTestRunner.class)
public class ListenTalkTest {
    AppHarness app = new AppHarness();
    P2PCamDevice dev;

    @Before
    public void setUp() {
        AppHarness.saveCam("Door", "CAM000001", "1234", 0);
        app.start();
        dev = app.device("CAM000001");
    }

    @After
    public void tearDown() {
        app.stop();
        // The record source is static in ShadowAudioRecord, so it is cleared after each test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void listenPlaysTheDevicePcm() throws Exception {
        // A CopyOnWriteArrayList, because the listener adds buffers from the playing thread while
        // the test loop reads them.
        final List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            assertTrue(dev.requsetLiveData(true, true));
            // pcm(1) is 1600 bytes, or 800 16-bit samples. Each idle(100) lets the 100 ms media
            // pump post another buffer, and the sleep gives the player thread time to write it. A
            // written buffer of that length that is not all zeros counts as heard.
            byte[] tone = nvcP2PComm.pcm(1);
            boolean heard = false;
            for (int i = 0; i < 60 && !heard; ++i) {
                AppHarness.idle(100);
                Thread.sleep(50);
                for (byte[] data : played)
                    heard |= data.length == tone.length && !Arrays.equals(data, new byte[tone.length]);
            }
            assertTrue(heard);
        } finally {
            // The listener list is static, so the listener is removed even when the test fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void talkSendsTheRecordedPcmToTheDevice() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                Arrays.fill(buf, offset, offset + size, (byte) 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        nvcP2PComm.Device device = nvcP2PComm.devices.get("CAM000001");
        // Sending audio is refused before talk is switched on.
        assertFalse(AppContextHolder.getInstance().sendAudioData(new byte[4], 4));
        assertTrue(dev.setTalk(true));
        // Waits up to 100 × 50 ms for 16 bytes, then compares only those bytes; each must be the 7
        // that the microphone source gave.
        for (int i = 0; i < 100 && device.talk.size() < 16; ++i)
            Thread.sleep(50);
        dev.setTalk(false);

        byte[] got = Arrays.copyOf(device.talk.toByteArray(), 16);
        byte[] sevens = new byte[16];
        Arrays.fill(sevens, (byte) 7);
        assertArrayEquals(sevens, got);
    }

    /** A microphone that can't be opened (absent, or no permission) leaves the recorder uninitialized. */
    @Implements(AudioRecord.class)
    public static class ShadowMicDenied {
        /**
         * 640 passes the minimum-buffer query, so setup is reached, and the failed setup (-1)
         * leaves the AudioRecord uninitialized.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 640;
        }

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                                   int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel source, long nativeRecord,
                                   int maxSharedAudioHistoryMs, int halInputFlags) {
            return -1;
        }
    }

    @Test
    @Config(shadows = ShadowMicDenied.class)
    public void talkRecorderFailsToStartWithoutAMicrophone() {
        assertFalse(new AudioRecorder().start(8000, 2));
    }
}
