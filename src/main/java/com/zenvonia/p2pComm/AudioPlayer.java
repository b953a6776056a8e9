/*
 * Plays streamed 16-bit PCM through an AudioTrack for one session at a time. A caller claims the
 * player with tryAcquire, then calls start to build the track and launch PlayThread. It feeds
 * packets with writeData, which queues them only while playing, unmuted and for the owning session
 * id. PlayThread drains the shared PacketQueue: it pre-buffers before play, covers short gaps with
 * the filler buffer and stops the track on longer ones. stop ends the thread and frees the track,
 * and release gives up the session.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    private PacketQueue queue;
    /**
     * Read by writeData to drop incoming packets; volatile so a change made on another thread is
     * seen at once.
     */
    private volatile boolean muted;
    /**
     * Written by start and stop and read by PlayThread's loop on its own thread, so it is
     * volatile; clearing it ends the thread after its current round.
     */
    private volatile boolean playing;
    /**
     * Packets that must be queued before the track starts or restarts; PlayThread waits for this
     * count unless 18 waits pass first.
     */
    private int minQueued;
    private Thread thread;
    private AudioTrack audioTrack;
    /**
     * Id of the session that owns the player; 0 means unclaimed, as tryAcquire and release treat
     * it.
     */
    private int sessionId;
    /**
     * Filler written in place of missing packets, built once by initBuffer.
     */
    byte[] buffer;

    public AudioPlayer()
    {
        this.minQueued = 9;
        this.muted = false;
        this.playing = false;
        this.thread = null;
        this.audioTrack = null;
        this.sessionId = 0;
        this.queue = new PacketQueue();
        initBuffer();
    }

    // Fills the buffer with a low-amplitude waveform that is played when the queue runs dry
    void initBuffer()
    {
        this.buffer = new byte[4096];
        int i = 0;
        // Each pass writes 48 bytes, so 84 passes fill bytes 0 to 4031 and the last 64 bytes keep
        // Java's default zero.
        while(i < this.buffer.length-64)
        {
            this.buffer[i++] = 0;
            this.buffer[i++] = 0;
            this.buffer[i++] = 0;
            this.buffer[i++] = 0;

            this.buffer[i++] = 1;
            this.buffer[i++] = 0;
            this.buffer[i++] = 1;
            this.buffer[i++] = 0;

            this.buffer[i++] = 2;
            this.buffer[i++] = 0;
            this.buffer[i++] = 2;
            this.buffer[i++] = 0;

            this.buffer[i++] = 3;
            this.buffer[i++] = 0;
            this.buffer[i++] = 3;
            this.buffer[i++] = 0;

            this.buffer[i++] = 2;
            this.buffer[i++] = 0;
            this.buffer[i++] = 2;
            this.buffer[i++] = 0;

            this.buffer[i++] = 1;
            this.buffer[i++] = 0;
            this.buffer[i++] = 1;
            this.buffer[i++] = 0;

            this.buffer[i++] = -1;
            this.buffer[i++] = -1;
            this.buffer[i++] = -1;
            this.buffer[i++] = -1;

            this.buffer[i++] = -2;
            this.buffer[i++] = -1;
            this.buffer[i++] = -2;
            this.buffer[i++] = -1;

            this.buffer[i++] = -3;
            this.buffer[i++] = -1;
            this.buffer[i++] = -3;
            this.buffer[i++] = -1;

            this.buffer[i++] = -2;
            this.buffer[i++] = -1;
            this.buffer[i++] = -2;
            this.buffer[i++] = -1;

            this.buffer[i++] = -1;
            this.buffer[i++] = -1;
            this.buffer[i++] = -1;
            this.buffer[i++] = -1;

            this.buffer[i++] = 0;
            this.buffer[i++] = 0;
            this.buffer[i++] = 0;
            this.buffer[i++] = 0;
        }
    }


    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Claims the player for sid only when no session holds it; later claims with any id fail until
     * the owner calls release.
     */
    public boolean tryAcquire(int sid)
    {
        boolean b = false;
        if (this.sessionId == 0)
        {
            this.sessionId = sid;
            b = true;
        }

        return b;
    }

    public boolean start(int sampleRate, int channelCfg)
    {
        // Returns true if already playing or if the track and thread were just created; a call
        // while playing changes nothing.
        boolean b = false;
        if (this.playing)
            b = true;

        try
        {
            if (!this.playing) {
                // The track buffer is eight times the minimum; a negative error code from
                // getMinBufferSize makes the size invalid, so the constructor throws and start
                // returns false.
                int i = AudioTrack.getMinBufferSize(sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT);
                this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT, i * 8, AudioTrack.MODE_STREAM);
                // playing is set before the thread starts; otherwise its while loop would see
                // false and exit at once.
                this.playing = true;
                this.thread = new Thread(new PlayThread());
                this.thread.start();
                b = true;
            }
        }
        catch (Exception e) {
            this.playing = false;
        }
        return b;
    }

    public boolean writeData(int sid, byte[] data, int len)
    {
        boolean b = false;

        // Packets are dropped with false unless playing, owned by sid and unmuted; the array
        // itself is queued, not copied, so the caller must not overwrite it afterwards.
        if ((this.playing) && (this.sessionId == sid) && (!this.muted)) {
            b = this.queue.enqueue(data, len, 2);
            assert(data.length == len);
        }
        return b;
    }

    public void stop()
    {
        // Clearing playing first lets PlayThread leave its loop; the join, bounded at one second,
        // comes before the release so the thread is normally done writing when the track is freed.
        // The session id is kept, so release is still needed.
        this.playing = false;
        if (this.thread != null) {
            try
            {
                this.thread.join(1000);
            }
            catch (Exception localException) {
            }
            this.thread = null;
        }
        if (this.audioTrack != null)
        {
            audioTrack.release();
            audioTrack = null;
        }
        // Leftover packets are dropped so a later start does not play stale audio.
        this.queue.clear();
    }

    /**
     * Frees the session only when sid is the current owner; otherwise it returns false and
     * ownership stays.
     */
    public boolean release(int sid)
    {
        boolean b = false;

        if (this.sessionId == sid)
        {
            this.sessionId = 0;
            b = true;
        }

        return b;
    }

    class PlayThread
            implements Runnable
    {
        PlayThread()
        {
        }

        @Override
        public void run()
        {
            // lastData is non-null once any packet has played, which enables filler writes;
            // btrackPlaying mirrors whether audioTrack.play is in effect.
            DataPacket lastData = null;
            boolean btrackPlaying = false;

            Log.d("AudioPlayer", "AudioPlaythread Start !");
            // muteCnt counts consecutive filler writes in a gap; waitCnt counts 40 ms pre-buffer
            // waits.
            int muteCnt = 0;
            int waitCnt = 0;
            while (playing) {
                try
                {
                    // Before playback starts, wait for enough queued packets, but at most 18 rounds
                    if ((btrackPlaying) || (waitCnt >= 18) || (queue.size() >= minQueued))
                    {
                        // Example: 3 packets arrive, then nothing. The gate sleeps 18 times (about
                        // 720 ms), the 3 packets play, 6 filler buffers follow, and then the track
                        // stops.
                        DataPacket data = queue.dequeue();
                        if (data == null) {
                            // A gap is bridged with at most 6 filler buffers, and only after
                            // something has played; muteCnt resets on each real packet.
                            if ((lastData != null) && (muteCnt < 6)) {
                                audioTrack.write(buffer, 0, buffer.length);
                                muteCnt++;
                                Log.d("AudioPlayer", "MuteData !" + muteCnt);
                                data = lastData;
                            }
                            else {
                                // Past that limit the track is stopped, and because btrackPlaying
                                // becomes false the next round goes back to pre-buffering.
                                Thread.sleep(40);
                                if (btrackPlaying) {
                                    Log.d("AudioPlayer", "m_adotrack.stop !");
                                    audioTrack.stop();
                                    btrackPlaying = false;
                                }
                                // Resetting waitCnt means a restart again waits up to 18 rounds
                                // for minQueued packets.
                                waitCnt = 0;
                                data = lastData;
                            }
                        } else {
                            // The first packet at startup or after a stop calls play before it is
                            // written.
                            if (!btrackPlaying) {
                                btrackPlaying = true;
                                waitCnt = 0;
                                muteCnt = 0;
                                audioTrack.play();
                                Log.d("AudioPlayer", "m_adotrack.play reStart! Buf:" + queue.size());
                            }
                            muteCnt = 0;
                            int ires = audioTrack.write(data.data, 0, data.length);
                            assert(ires == data.length);
                        }
                        // In the gap branches data was set back to lastData, so lastData changes
                        // only when a real packet is written.
                        lastData = data;
                    }else {
                        Thread.sleep(40);
                        waitCnt++;
                    }
                }
                catch (Exception e) {
                    // Errors are only logged; the loop goes on while playing is true.
                    Log.e("AudioPlayer", "AuidioTrakc Write Error !" + e.getLocalizedMessage());
                }
            }
            Log.d("AudioPlayer", "AudioPlaythread Stop!");
        }
    }
}
