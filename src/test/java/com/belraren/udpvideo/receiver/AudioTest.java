/*
 * Tests the audio path on UDP 6152 with the test's socket as the peer. Before each test it waits
 * for the audio socket, points AudioUtils' send port and address at the peer, forces the
 * initialised flag and installs a fake microphone that produces counting bytes. Tests run in name
 * order because they share the AudioUtils singleton and the engine's state. The checks cover
 * captured sound sent in frames of at least 3 KiB, received audio written in 3072-byte pieces only
 * while media runs, and controls reaching the engine only in their state.
 */
package com.belraren.udpvideo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.BaseMessage;
import com.qttaudio.sdk.QttAudioEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The audio jobs on UDP 6152, begun behind the QTT licence check, which refuses every key here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioTest extends PeerTest {

    AudioUtils audio = AudioUtils.getInstance();

    @Before
    public void startAudio() throws InterruptedException {
        // Waits up to about five seconds (500 tries of 10 ms) for the socket to be bound on 6152.
        waitFor(() -> bound(audio.socket, 6152));
        AudioUtils.Port = peer.getLocalPort();
        audio.setSenderIp("127.0.0.1");
        // Set directly because the licence check never passes here; test c shows a control being
        // ignored once this is false.
        audio.isInited = true;
        // A microphone that gives 16 bytes a millisecond (8 kHz, 16 bit) counting up from 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/16 ms holds the rate at 16 bytes a millisecond; for example,
                    // 3200 bytes take 200 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // The cast wraps at 256, so byte i of the whole captured stream is (byte) i,
                    // which test a checks.
                    data[offset + i] = (byte) next++;
                }
                return size;
            }
        });
        MessageUtils.getInstance().setCallType(MessageUtils.CallType.CALLTYPE_VIDEO);
    }

    @After
    public void stopAudio() {
        // Ends the media each test started with refreshCamra, so the next test begins idle.
        VideoCall.stopRefreshCamra();
    }

    @Test
    public void a_capturedPcmGoesToThePeerInFramesOfAtLeast3K() throws Exception {
        VideoCall.refreshCamra();
        // The first captured frame must start at byte 0 of the microphone stream.
        byte[] pcm = receive(BaseMessage.MSG_BUF).payload();
        assertTrue(pcm.length >= 3 * 1024);
        for (int i = 0; i < pcm.length; i++) {
            assertEquals((byte) i, pcm[i]);
        }
    }

    @Test
    public void b_receivedAudioIsPlayedIn3KPiecesOnlyWhileRecording() throws Exception {
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        VideoCall.refreshCamra();
        // 7000 bytes are expected as writes of 3072, 3072 and 856, since 7000 - 2 × 3072 = 856.
        send(new Frame().build(new byte[7000], BaseMessage.MSG_BUF), 6152);
        waitFor(() -> written.size() == 3);
        assertEquals(List.of(3072, 3072, 856), written);

        VideoCall.stopRefreshCamra();
        // After stopping, the same frame must produce no further write within 300 ms.
        send(new Frame().build(new byte[7000], BaseMessage.MSG_BUF), 6152);
        Thread.sleep(300);
        assertEquals(3, written.size());
    }

    @Test
    public void c_controlsReachTheEngineOnlyInTheirState() throws Exception {
        QttAudioEngine engine = QttAudioEngine.me();
        VideoCall.refreshCamra();
        // Kept while running, so the later checks read this same stream object after stop.
        Object stream = audio.qttAudioStream;
        VideoCall.setOutVolume(0.5f);
        VideoCall.setInputVolume(0.3f);
        assertEquals(0.5f, field(stream, "outputVolume"));
        assertEquals(0.3f, field(stream, "inputVolume"));
        VideoCall.stopRefreshCamra();
        // Ignored after stop: the stream keeps 0.3.
        VideoCall.setInputVolume(0.9f);
        assertEquals(0.3f, field(stream, "inputVolume"));

        VideoCall.enableNoiseGate(true);
        // With the flag false, disabling the gate must not reach the engine, so noiseGate stays
        // true; the threshold setter still gets through.
        audio.isInited = false;
        VideoCall.enableNoiseGate(false);
        assertEquals(true, field(engine, "noiseGate"));
        VideoCall.setNoiseGateThres(0.2f);
        assertEquals(0.2f, field(engine, "noiseGateThres"));

        // Releases the stream; the field becomes null.
        audio.destroyQttAudio();
        assertNull(audio.qttAudioStream);
    }
}
