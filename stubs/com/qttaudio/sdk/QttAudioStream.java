/*
 * Stand-in for the QTT audio SDK, a licensed native audio engine that no package registry
 * serves. Only the members the library calls: mono 16-bit PCM captured with AudioRecord and
 * played with AudioTrack.
 */
package com.qttaudio.sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class QttAudioStream {

    int sampleRate = 8000;
    float inputVolume = 1.0f;
    float outputVolume = 1.0f;
    QttCaptureCallbak captureCb;
    Object userdata;
    AudioRecord record;
    AudioTrack track;
    Thread captureThread;
    volatile boolean running;

    public void setCodecParams(String codec, int channels, int sampleRate, int bitrate) {
        this.sampleRate = sampleRate;
    }

    public void setCaptureCb(QttCaptureCallbak cb, Object userdata) {
        this.captureCb = cb;
        this.userdata = userdata;
    }

    public int start() {
        if (running) {
            return 0;
        }
        final int recordSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        track.setVolume(outputVolume);
        track.play();
        record.startRecording();
        running = true;
        captureThread = new Thread("QttCapture") {
            @Override
            public void run() {
                byte[] buf = new byte[recordSize];
                while (running) {
                    int len = record.read(buf, 0, buf.length);
                    if (len > 0 && captureCb != null) {
                        captureCb.onCapture(buf, len, userdata);
                    }
                }
            }
        };
        captureThread.start();
        return 0;
    }

    public void playBuffer(byte[] buf, int offset, int len) {
        if (track != null) {
            track.write(buf, offset, len);
        }
    }

    public void setOutputVolume(float volume) {
        outputVolume = volume;
        if (track != null) {
            track.setVolume(volume);
        }
    }

    public void setInputVolume(float volume) {
        inputVolume = volume;
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.stop();
        record.release();
        track.stop();
        track.release();
        track = null;
    }

    public void free() {
        stop();
        captureCb = null;
    }
}
