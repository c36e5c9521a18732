/*
 * Stand-in for the QTT audio SDK, a licensed native audio engine that no package registry
 * serves. Only the members the library calls. Its licence check refuses every key.
 */
package com.qttaudio.sdk;

import android.content.Context;

public class QttAudioEngine {

    private static QttAudioEngine engine;

    String micCodec;
    int micChannels, micSampleRate, micBitrate;
    boolean speaker, compatibilityMode, noiseGate;
    int echoDelay;
    float noiseGateThres;

    public static synchronized QttAudioEngine me() {
        if (engine == null) {
            engine = new QttAudioEngine();
        }
        return engine;
    }

    /** The SDK's licence check: no key is accepted here. */
    public void init(Context context, String key) throws QttException {
        throw new QttException("QTT licence refused for key: " + key);
    }

    public void setMicCodecParams(String codec, int channels, int sampleRate, int bitrate) {
        micCodec = codec;
        micChannels = channels;
        micSampleRate = sampleRate;
        micBitrate = bitrate;
    }

    public void enableSpeaker(boolean enable) {
        speaker = enable;
    }

    public void enableAudioCompatibilityMode(boolean enable) {
        compatibilityMode = enable;
    }

    public void setEchoDelay(int delay) {
        echoDelay = delay;
    }

    public void enableNoiseGate(boolean enable) {
        noiseGate = enable;
    }

    public void setNoiseGateThres(float thres) {
        noiseGateThres = thres;
    }

    public QttAudioStream createStream() {
        return new QttAudioStream();
    }

    public void setMicCaptureCb(QttCaptureCallbak cb, QttAudioStream stream) {
        stream.setCaptureCb(cb, stream);
    }

    public void free() {
    }
}
