package com.belraren.udpvideo.mamager;

/**
 * Debug log of the call flow; VideoCall.setDebug turns it on and off.
 */
public class LogUtils {

    /**
     * Shared by every caller and false by default, so nothing prints until it is turned on.
     */
    public static boolean isDebug = false;

    public static void logTxt(String txt) {
        if (isDebug) {
            System.out.println("LogUtils:" + txt);
        }
    }
}
