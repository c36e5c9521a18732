/*
 * Stand-in for the QTT audio SDK, a licensed native audio engine that no package registry
 * serves. Only the members the library calls.
 */
package com.qttaudio.sdk;

public interface QttCaptureCallbak {

    void onCapture(byte[] buf, int len, Object userdata);
}
