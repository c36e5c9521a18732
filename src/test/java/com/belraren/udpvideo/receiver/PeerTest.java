package com.belraren.udpvideo.receiver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.CallMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The test plays the peer: it sends frames built with the library's codec to the library's
 * ports on 127.0.0.1, and the library's send port is pointed at the test's own socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PeerTest {

    /**
     * Static: one socket for every test in the run, and library singletons keep sending to it
     * between tests.
     */
    static DatagramSocket peer;
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Records every callback as name[args] whatever the interface declares. Returning null suits
     * only void methods.
     */
    static final VideoCall.CallStateListener listener = (VideoCall.CallStateListener) Proxy.newProxyInstance(
            PeerTest.class.getClassLoader(), new Class<?>[]{VideoCall.CallStateListener.class},
            (proxy, method, args) -> {
                events.add(method.getName() + Arrays.toString(args));
                return null;
            });

    /** Builds and reads frames with the library's own codec. */
    static class Frame extends CallMessage {
        byte[] build(String data, int funNo) {
            return getSendString(data, funNo, 1, 1);
        }

        byte[] build(byte[] data, int funNo) {
            return getSendString(data, funNo, 1, 1);
        }

        /**
         * Holds the payload of the last frame parsed.
         */
        byte[] payload() {
            return DataBuf;
        }
    }

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openPeer() throws Exception {
        // Opened once and reused by every test class.
        if (peer == null) {
            peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        }
        // Drops frames and events left over from earlier tests.
        drain();
        events.clear();
    }

    /** Starts the signalling port as an app does and sends its replies to the test's socket. */
    void startSignalling() throws InterruptedException {
        VideoCall.addCallStateListener(listener, context, "no-key", false);
        // Port must change only after the bind on 6150. Set earlier, it would make the library
        // listen on the test's port.
        waitFor(() -> bound(MessageUtils.getInstance().socket, 6150));
        MessageUtils.Port = peer.getLocalPort();
    }

    static boolean bound(DatagramSocket socket, int port) {
        return socket != null && socket.getLocalPort() == port;
    }

    static void send(byte[] frame, int port) throws Exception {
        peer.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), port));
    }

    static void send(String data, int funNo) throws Exception {
        send(new Frame().build(data, funNo), 6150);
    }

    /** The next datagram that reaches the peer, parsed with the library's codec. */
    static Frame nextFrame() throws Exception {
        // 64 KiB holds any UDP payload.
        byte[] buf = new byte[64 * 1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        peer.receive(p);
        Frame f = new Frame();
        // A frame that fails to parse comes back with getRecCheck false.
        f.parseReveiveBuf(buf, p.getLength());
        return f;
    }

    /** Waits until a frame of each function number has reached the peer; returns the first one's. */
    static Frame receive(int... funNos) throws Exception {
        Set<Integer> missing = new HashSet<>();
        for (int funNo : funNos) {
            missing.add(funNo);
        }
        Frame first = null;
        // Each wait for a datagram ends with SocketTimeoutException after 5 s.
        peer.setSoTimeout(5000);
        while (!missing.isEmpty()) {
            Frame f = nextFrame();
            // Other, duplicate and broken frames are skipped. Only the frame of the first listed
            // id is returned.
            if (f.getRecCheck() && missing.remove(f.getFunNo()) && f.getFunNo() == funNos[0]) {
                first = f;
            }
        }
        return first;
    }

    /** Fails if a frame with this function number reaches the peer before it has been quiet that long. */
    static void receiveNone(int funNo, int millis) throws Exception {
        // Other frames are consumed while waiting, and each one restarts the quiet period.
        peer.setSoTimeout(millis);
        try {
            while (true) {
                assertTrue("unexpected frame " + funNo, nextFrame().getFunNo() != funNo);
            }
        } catch (SocketTimeoutException e) {
            // quiet
        }
    }

    static void drain() throws Exception {
        // -1 matches no frame, so this only empties the socket until it has been quiet for 100 ms.
        receiveNone(-1, 100);
    }

    /** The next callback with this name, as name[arguments]. */
    static String event(String name) throws InterruptedException {
        String e;
        // Events with other names are dropped. The test fails after 5 s with no matching event.
        while ((e = events.poll(5, TimeUnit.SECONDS)) != null) {
            if (e.startsWith(name + "[")) {
                return e;
            }
        }
        fail("no " + name);
        return null;
    }

    /** Moves the host's clock on while real time passes for the sockets and loopers. */
    static void advance(long millis) throws InterruptedException {
        // Steps of 100 ms with a 10 ms real sleep each: advance(3100) is 31 steps, about 310 ms of
        // real time.
        for (long t = 0; t < millis; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails after 500 tries, about 5 s.
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the runtime class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
