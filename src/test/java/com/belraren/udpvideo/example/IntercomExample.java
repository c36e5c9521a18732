/*
 * Runs the library as a complete intercom endpoint for a set number of seconds under Robolectric.
 * It sets up the views, turns on debug logging and registers a listener that prints every
 * callback. Each loop pass moves the clock one second and checks the call time limit. It answers
 * any incoming call a second after it rang. When a peer is dialled, it opens the door three
 * seconds after the answer and hangs up fifteen seconds after it. The listener writes second,
 * incomingAt and answeredAt on the library's threads and the loop reads them, hence volatile.
 */
package com.belraren.udpvideo.example;

import android.content.Context;
import android.widget.LinearLayout;

import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.receiver.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * An app's part, run under Robolectric: mvn test -Dtest=IntercomExample [-Dpeer=IP]
 * [-Dseconds=N] [-Dkey=K]. Without a peer it waits for calls and answers them; with one it dials
 * it, opens the door and hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomExample {

    /**
     * A value of -1 means no ring or answer is pending.
     */
    volatile int second, incomingAt = -1, answeredAt = -1;

    static void print(String event, Object... args) {
        System.out.println("IntercomExample: " + event + java.util.Arrays.toString(args));
    }

    VideoCall.CallStateListener listener = new VideoCall.CallStateListener() {
        public void onRecBoardcastFangHao(String fangHao, String ip) { print("onRecBoardcastFangHao", fangHao, ip); }
        public void onReturnBoardcastFangHao(String fangHao, String ip) { print("onReturnBoardcastFangHao", fangHao, ip); }
        public void onOpenDoor(String ip) { print("onOpenDoor", ip); }
        public void onAlerting(String ip) { print("onAlerting", ip); }
        public void onDialFailed(String ip) { print("onDialFailed", ip); }
        public void InitError(String msg) { print("InitError", msg); }
        public void onSendData(String ip, String data) { print("onSendData", ip, data); }
        public void onGetData(String ip, String data) { print("onGetData", ip, data); }
        public void onSendRetData(String ip, String data) { print("onSendRetData", ip, data); }
        public void onGetRetData(String ip, String data) { print("onGetRetData", ip, data); }

        public void onIncomingCall(String ip, MessageUtils.CallType type, String data) {
            print("onIncomingCall", ip, type, data);
            // Only recorded here; the loop answers on its next pass, outside the callback.
            incomingAt = second;
        }

        public void onAnswer(String ip) {
            print("onAnswer", ip);
            answeredAt = second;
            // Media starts only once the call is answered; onHangUp stops it again.
            VideoCall.refreshCamra();
        }

        public void onHangUp(String ip) {
            print("onHangUp", ip);
            VideoCall.stopRefreshCamra();
        }
    };

    @Test
    public void run() throws InterruptedException {
        String peer = System.getProperty("peer");
        int seconds = Integer.getInteger("seconds", 30);
        Context context = RuntimeEnvironment.getApplication();
        VideoCall.initCameraConfig(context, new LinearLayout(context), new LinearLayout(context));
        VideoCall.setDebug(true);
        VideoCall.addCallStateListener(listener, context, System.getProperty("key", ""), false);
        if (peer != null) {
            VideoCall.call(peer, MessageUtils.CallType.CALLTYPE_VIDEO);
        }
        // Each pass sleeps a real second for the sockets and moves the emulated clock by the same
        // second, so the library's timeouts advance with it.
        for (second = 1; second <= seconds; second++) {
            Thread.sleep(1000);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            VideoCall.checkCallOutTime();
            // The answer needs a strictly later second than the ring, so it comes about one second
            // after it. The reset makes each ring answered once.
            if (incomingAt >= 0 && second > incomingAt) {
                incomingAt = -1;
                VideoCall.answer();
            }
            // Example: an answer at second 4 opens the door at 7 and hangs up at 19, provided
            // seconds is at least 19 (default 30).
            if (peer != null && answeredAt >= 0 && second == answeredAt + 3) {
                VideoCall.openDoor();
            }
            if (peer != null && answeredAt >= 0 && second == answeredAt + 15) {
                VideoCall.hangUp();
            }
        }
    }
}
