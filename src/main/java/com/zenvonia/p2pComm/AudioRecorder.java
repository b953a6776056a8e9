/*
 * Captures 16-bit PCM from the microphone and hands each frame it reads to AppContextHolder's
 * sendAudioData. start builds the AudioRecord and launches RecordThread, which idles until
 * requestCapture sets capturing. Once capturing, the thread starts the recorder, reads 3840-byte
 * frames and forwards them. After more than 50 rejected sends it stops the recorder and clears
 * capturing until capture is requested again. stop ends the thread and releases the recorder.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class AudioRecorder {
    /**
     * One 3840-byte frame buffer, allocated on the first start and reused across starts and reads;
     * each read overwrites what was last passed to sendAudioData.
     */
    private byte[] buffer;
    /**
     * Keeps RecordThread's loop alive; volatile because stop clears it from another thread.
     */
    private volatile boolean recording;
    private Thread thread;
    private AudioRecord recorder;
    /**
     * Set by requestCapture and cleared by stop, or by the thread after too many rejected sends.
     */
    private volatile boolean capturing;

    public AudioRecorder()
    {
        this.buffer = null;
        this.recording = false;
        this.thread = null;
        this.recorder = null;
        this.capturing = false;
    }

    public void stop()
    {
        // Both flags are cleared before the join so RecordThread leaves its loop; the recorder is
        // released only after that join, which is bounded at one second.
        this.recording = false;
        this.capturing = false;

            Log.d("AudioRec", "DestoryAudioREcord!");
        if (this.thread != null)
        {
            try
            {
                this.thread.join(1000);
            }
            catch (Exception localException)
            {
            }

            this.thread = null;
        }

        if (this.recorder != null)
        {
            // getState reports initialization, not recording, so stop is called on any initialized
            // recorder, even one the thread already stopped.
            if (this.recorder.getState() == AudioRecord.STATE_INITIALIZED)
                this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
        }
    }

    public boolean start(int sampleRate, int channelCfg)
    {
        boolean b = false;

        // When already running, start returns true without creating a new recorder or thread.
        if (this.recording) {
            b = true;
        }
        else
        {
            try
            {
                int i = AudioRecord.getMinBufferSize(sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT);
                // The recorder buffer is three times the minimum size; a negative error size makes
                // the constructor throw and start return false.
                this.recorder = new AudioRecord(AudioSource.MIC, sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT, i * 3);
                // A recorder that did not initialize (no microphone, or no permission) cannot
                // record, so start fails instead of leaving a thread that retries it.
                if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IllegalStateException("AudioRecord not initialized");
                if (this.buffer == null) {
                    this.buffer = new byte[3840];
                }
                // recording must be true before the thread starts, or its loop would exit
                // immediately.
                this.recording = true;
                this.thread = new Thread(new RecordThread());
                this.thread.start();
                b = true;
            }
            catch (Exception e)
            {
                this.recording = false;
            }
        }
        return b;
    }

    /**
     * Makes the thread begin capturing.
     */
    public boolean requestCapture()
    {
        // Always returns true; RecordThread notices the change within its 100 ms idle step.
        this.capturing = true;

        return true;
    }

    class RecordThread
            implements Runnable {

        RecordThread() {
        }

        @Override
        public void run() {
            // isStart tracks whether startRecording is in effect; dwCount counts rejected sends
            // since recording last started.
            boolean isStart = false;

            int dwCount = 0;

            Log.d("AudioRec", "AudioRecordthread Start !");
            while (AudioRecorder.this.recording) {
                try
                {
                    // While capturing is false the thread idles in 100 ms steps without reading.
                    if (!AudioRecorder.this.capturing)
                    {
                        Thread.sleep(100L);
                    } else {
                        if (!isStart) {
                            AudioRecorder.this.recorder.startRecording();
                            isStart = true;
                            dwCount = 0;
                            // A 300 ms pause follows startRecording each time capture begins or
                            // resumes.
                            Thread.sleep(300L);
                        }
                        int ires = AudioRecorder.this.recorder.read(AudioRecorder.this.buffer, 0, 3840);
                        // A read that returns zero or a negative error code is skipped, and the
                        // loop reads again.
                        if (ires <= 0)
                            continue;
                        if (!AppContextHolder.getInstance().sendAudioData(AudioRecorder.this.buffer, ires)) {
                            // Successful sends do not reset dwCount, so the limit counts every
                            // rejection since recording started, not only consecutive ones.
                            dwCount++;
                            // Up to 50 rejected sends are tolerated; the 51st stops capture.
                            if (dwCount <= 50)
                                continue;
                            // Too many rejected frames: stop recording until requested again
                            AudioRecorder.this.recorder.stop();
                            AudioRecorder.this.capturing = false;
                            Log.d("AudioRec", "AudioRecord Pause !");
                            // With isStart false, the next requestCapture makes the thread call
                            // startRecording again.
                            isStart = false;
                            dwCount = 0;
                        }
                    }
                }catch (Exception e)
                {
                    Log.e("AudioRec", "AudioRecord Read Error !" +e.getLocalizedMessage());
                }
            }

            // Stops the recorder if the loop ended while capturing; stop then releases it.
            if (isStart)
                AudioRecorder.this.recorder.stop();
            Log.d("AudioRec", "AudioRecordthread Stop!");
        }
    }
}
