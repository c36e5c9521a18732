/*
 * Stand-in for the QTT audio SDK, a licensed native audio engine that no package registry
 * serves. Only the members the library calls.
 */
package com.qttaudio.sdk;

public class QttException extends Exception {

    public QttException(String message) {
        super(message);
    }
}
