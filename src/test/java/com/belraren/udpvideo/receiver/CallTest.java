/*
 * Drives the signalling port 6150 from the test's socket and checks both the frames the library
 * sends back and the listener callbacks, collected as name[args] strings. Tests run in name order:
 * the first starts the ports, and later ones reuse the running singletons, each calling
 * startSignalling to redirect replies to the peer. After each test, leftover datagrams are
 * drained, the call status is forced to hung up and the heartbeat is stopped. Timeouts are reached
 * by moving the emulated clock with advance, not by waiting them out.
 */
package com.belraren.udpvideo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.CallMessage;
import com.belraren.udpvideo.message.CallMsgId;
import com.belraren.udpvideo.sender.HeartHandlerThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/** The signalling jobs on UDP 6150; the peer is the test's socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest extends PeerTest {

    @After
    public void endCall() throws Exception {
        drain();
        // Leaves the shared MessageUtils out of any call; test g shows a running call turns new
        // callers away as busy.
        MessageUtils.getInstance().setCallStatus(CallMsgId.MSG_HANGUP);
        HeartHandlerThread.getIntance().stopHeartBeat();
    }

    /** The peer calls the library; it rings and answers MSG_CALL_RET and MSG_ALERTING. */
    void incomingCall(MessageUtils.CallType type) throws Exception {
        // callType travels as the enum's ordinal.
        send("{\"callId\":\"c1\",\"callType\":" + type.ordinal() + ",\"data\":\"d\"}", CallMsgId.MSG_CALL);
        assertEquals("onIncomingCall[c1, " + type + ", d]", event("onIncomingCall"));
        // Both replies must arrive, in either order.
        receive(CallMsgId.MSG_CALL_RET, CallMsgId.MSG_ALERTING);
    }

    @Test
    public void a_startOpensPortsAndReportsAPortThatCannotBeOpened() throws Exception {
        // The signalling port is set to the test socket's own port, which is already taken.
        // Opening it fails: InitError must carry a message and the loop must stop.
        MessageUtils.Port = peer.getLocalPort();
        VideoCall.addCallStateListener(listener, context, "no-key", false);
        assertTrue(event("InitError").length() > "InitError[]".length());
        waitFor(() -> !MessageUtils.getInstance().isRunning);

        // Restored so start-up binds 6150 and also opens the audio port 6152.
        MessageUtils.Port = 6150;
        startSignalling();
        waitFor(() -> bound(AudioUtils.getInstance().socket, 6152));
    }

    @Test
    public void b_roomNumberBroadcastBeforeAnyCall() throws Exception {
        startSignalling();
        // Broadcasts go to loopback so the peer receives them.
        MessageUtils.BroadcastIp = "127.0.0.1";
        VideoCall.broadcastFangHao("0101", "10.1.1.5", "00:11");
        JSONObject sent = new JSONObject(receive(CallMsgId.MSG_BROADCAST_SELF_FANGHAO).getData());
        assertEquals("0101", sent.getString("fangHao"));

        send("{\"fangHao\":\"0202\"}", CallMsgId.MSG_BROADCAST_SELF_FANGHAO);
        // Callbacks carry the raw JSON and the sender's address.
        assertEquals("onRecBoardcastFangHao[{\"fangHao\":\"0202\"}, 127.0.0.1]", event("onRecBoardcastFangHao"));
    }

    @Test
    public void c_doorStationReplyGoesToTargetAndShortIpIsRefused() throws Exception {
        startSignalling();
        // The too-short address 1.2 sends nothing, so the first reply frame is the one for
        // 10.1.1.6.
        VideoCall.sendMenKouJiIp("1.2", VideoCall.DEV_TYPE_MENKOUJI, "127.0.0.1");
        VideoCall.sendMenKouJiIp("10.1.1.6", VideoCall.DEV_TYPE_MENKOUJI, "127.0.0.1");
        JSONObject sent = new JSONObject(receive(CallMsgId.MSG_BROADCAST_SELF_FANGHAO_RET).getData());
        assertEquals("10.1.1.6", sent.getString("ip"));

        send("{\"ip\":\"10.1.1.7\"}", CallMsgId.MSG_BROADCAST_SELF_FANGHAO_RET);
        assertEquals("onReturnBoardcastFangHao[{\"ip\":\"10.1.1.7\"}, 127.0.0.1]", event("onReturnBoardcastFangHao"));
    }

    @Test
    public void d_dataMessagesReachTheirCallbacks() throws Exception {
        startSignalling();
        String[] callbacks = {"onSendData", "onSendRetData", "onGetData", "onGetRetData"};
        int[] ids = {CallMsgId.MSG_SEND_DATA, CallMsgId.MSG_SEND_DATA_RET, CallMsgId.MSG_GET_DATA, CallMsgId.MSG_GET_DATA_RET};
        for (int i = 0; i < ids.length; i++) {
            // Each of the four data messages is sent out and also received, and each must reach
            // the callback at the same index.
            new CallMessage().sendMsg("out" + i, ids[i], "127.0.0.1");
            assertEquals("out" + i, receive(ids[i]).getData());
            send("in" + i, ids[i]);
            assertEquals(callbacks[i] + "[in" + i + ", 127.0.0.1]", event(callbacks[i]));
        }
    }

    @Test
    public void e_dialSendsCallDropsASecondDialAndTimesOut() throws Exception {
        startSignalling();
        VideoCall.call("127.0.0.1", MessageUtils.CallType.CALLTYPE_AUDIO, "{\"k\":1}");
        JSONObject sent = new JSONObject(receive(CallMsgId.MSG_CALL).getData());
        assertEquals(MessageUtils.CallType.CALLTYPE_AUDIO.ordinal(), sent.getInt("callType"));
        assertEquals("{\"k\":1}", sent.getString("data"));

        // A second dial during the first is dropped: no MSG_CALL may arrive within 300 ms.
        VideoCall.call("127.0.0.1", MessageUtils.CallType.CALLTYPE_VIDEO);
        receiveNone(CallMsgId.MSG_CALL, 300);

        // 3.1 s of emulated time passes the dial timeout, which fails the call and clears the
        // calling state.
        advance(3100);
        assertEquals("onDialFailed[呼叫超时]", event("onDialFailed"));
        assertFalse(MessageUtils.getInstance().isCalling());
    }

    @Test
    public void f_ringingAtTheCallerAndTheCalleesAnswer() throws Exception {
        startSignalling();
        VideoCall.call("127.0.0.1", MessageUtils.CallType.CALLTYPE_VIDEO);
        receive(CallMsgId.MSG_CALL);
        send("{\"callId\":\"c2\"}", CallMsgId.MSG_ALERTING);
        assertEquals("onAlerting[c2]", event("onAlerting"));
        // Ringing at the caller is acknowledged and starts heartbeats. No dial-timeout callback
        // fires in the next 3.1 s.
        receive(CallMsgId.MSG_ALERTING_RET, CallMsgId.MSG_HEARTBEAT);
        advance(3100);
        assertTrue(events.isEmpty());

        VideoCall.answer();
        // Answering on the calling side sends no MSG_ANSWER. The call is answered when the peer's
        // MSG_ANSWER arrives, and that is acknowledged with MSG_ANSWER_RET.
        receiveNone(CallMsgId.MSG_ANSWER, 300);
        send("", CallMsgId.MSG_ANSWER);
        assertEquals("onAnswer[]", event("onAnswer"));
        receive(CallMsgId.MSG_ANSWER_RET);
    }

    @Test
    public void g_incomingCallRingsAndASecondCallerGetsBusy() throws Exception {
        startSignalling();
        incomingCall(MessageUtils.CallType.CALLTYPE_AUDIO);
        receive(CallMsgId.MSG_HEARTBEAT);
        assertEquals(MessageUtils.CallType.CALLTYPE_AUDIO, VideoCall.getCallType());

        // A second MSG_CALL during a ringing audio call gets a hang-up with a busy reason, while
        // the current call's type stays and no new ring is reported.
        send("{\"callType\":0}", CallMsgId.MSG_CALL);
        assertEquals("{\"callId\":\"对方忙\"}", receive(CallMsgId.MSG_HANGUP).getData());
        assertEquals(MessageUtils.CallType.CALLTYPE_AUDIO, VideoCall.getCallType());
        assertFalse(events.toString().contains("onIncomingCall"));
    }

    @Test
    public void h_doorViewCallIsTakenOverByANewCall() throws Exception {
        startSignalling();
        incomingCall(MessageUtils.CallType.CALLTYPE_VIEWDOOR);
        // A door-view call is ended with a hang-up and the new call rings instead. Absent fields
        // show as empty strings, and ordinal 0 gives CALLTYPE_VIDEO.
        send("{\"callType\":0}", CallMsgId.MSG_CALL);
        assertEquals("{\"callId\":\"对方挂断...\"}", receive(CallMsgId.MSG_HANGUP).getData());
        assertEquals("onIncomingCall[, CALLTYPE_VIDEO, ]", event("onIncomingCall"));
    }

    @Test
    public void i_answerIsAnsweredAtBothEnds() throws Exception {
        startSignalling();
        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        VideoCall.answer();
        receive(CallMsgId.MSG_ANSWER);
        send("", CallMsgId.MSG_ANSWER_RET);
        assertEquals("onAnswer[]", event("onAnswer"));
    }

    @Test
    public void j_hangUpHereAndByThePeer() throws Exception {
        startSignalling();
        LinearLayout local = new LinearLayout(context), remote = new LinearLayout(context);
        VideoCall.initCameraConfig(context, local, remote);
        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        VideoCall.refreshCamra();
        // Starting media on a video call shows the remote view.
        assertEquals(View.VISIBLE, remote.getChildAt(0).getVisibility());

        VideoCall.hangUp();
        receive(CallMsgId.MSG_HANGUP);
        assertEquals("onHangUp[自己挂断]", event("onHangUp"));
        assertFalse(MessageUtils.getInstance().isCalling());
        assertEquals(View.INVISIBLE, local.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, remote.getChildAt(0).getVisibility());
        drain();
        // After draining, 4.1 s of emulated time must bring no heartbeat, proving the hang-up
        // stopped it.
        advance(4100);
        receiveNone(CallMsgId.MSG_HEARTBEAT, 300);

        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        // A hang-up from the peer reports an empty reason. The call ends on the library's thread,
        // hence the wait.
        send("", CallMsgId.MSG_HANGUP);
        assertEquals("onHangUp[]", event("onHangUp"));
        waitFor(() -> !MessageUtils.getInstance().isCalling());
    }

    @Test
    public void k_heartbeatIsSentAndItsLossHangsUp() throws Exception {
        startSignalling();
        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        receive(CallMsgId.MSG_HEARTBEAT);
        // Heartbeats repeat: another arrives after 2.1 s of emulated time.
        advance(2100);
        receive(CallMsgId.MSG_HEARTBEAT);

        // A peer heartbeat after 4 s updates the heartbeat time, and another 4 s still keeps the
        // call. Ten seconds more end it, so the loss limit lies beyond 4 s and within 14 s of the
        // last heartbeat received.
        advance(4000);
        long last = MessageUtils.getInstance().getHeartbeanTime();
        send("{}", CallMsgId.MSG_HEARTBEAT);
        waitFor(() -> MessageUtils.getInstance().getHeartbeanTime() != last);
        advance(4000);
        assertTrue(MessageUtils.getInstance().isCalling());

        advance(10000);
        assertEquals("onHangUp[心跳超时]", event("onHangUp"));
        assertFalse(MessageUtils.getInstance().isCalling());
    }

    @Test
    public void l_callOverThreeMinutesIsHungUp() throws Exception {
        startSignalling();
        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        VideoCall.checkCallOutTime();
        assertTrue(MessageUtils.getInstance().isCalling());

        // Moves the start 3 minutes and 1 ms into the past, so the next check finds the limit
        // passed and hangs up as a local hang-up.
        VideoCall.startCallTime -= 3 * 60 * 1000 + 1;
        VideoCall.checkCallOutTime();
        receive(CallMsgId.MSG_HANGUP);
        assertEquals("onHangUp[自己挂断]", event("onHangUp"));
    }

    @Test
    public void m_openDoorDuringACall() throws Exception {
        startSignalling();
        VideoCall.openDoor();
        // With no call, opening the door sends nothing and a received MSG_OPENDOOR gives no
        // callback: the MSG_SEND_DATA sent after it must be the first event.
        receiveNone(CallMsgId.MSG_OPENDOOR, 300);
        send("no call", CallMsgId.MSG_OPENDOOR);
        send("", CallMsgId.MSG_SEND_DATA);
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("onSendData"));

        incomingCall(MessageUtils.CallType.CALLTYPE_VIDEO);
        VideoCall.openDoor();
        receive(CallMsgId.MSG_OPENDOOR);
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            byte[] frame = new Frame().build("other host", CallMsgId.MSG_OPENDOOR);
            other.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 6150));
        }
        send("", CallMsgId.MSG_OPENDOOR);
        // onOpenDoor reports null instead of an address.
        assertEquals("onOpenDoor[null]", event("onOpenDoor"));
    }

    @Test
    public void n_debugLogFollowsSetDebug() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failed assertion does
        // not leave output captured.
        System.setOut(new PrintStream(buf, true));
        try {
            VideoCall.setDebug(true);
            VideoCall.stopRefreshCamra();
            // With debug on, stopRefreshCamra logs a line containing its name.
            assertTrue(buf.toString().contains("stopRefreshCamera"));
            buf.reset();
            VideoCall.setDebug(false);
            VideoCall.stopRefreshCamra();
            assertFalse(buf.toString().contains("stopRefreshCamera"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void o_callStatusOnlyMovesForwardUntilHangUp() {
        MessageUtils m = MessageUtils.getInstance();
        // Answer is accepted; the earlier steps, alerting and call, are then refused, and
        // heartbeat is accepted and counts as in a call.
        assertTrue(m.setCallStatus(CallMsgId.MSG_ANSWER));
        assertFalse(m.setCallStatus(CallMsgId.MSG_ALERTING));
        assertFalse(m.setCallStatus(CallMsgId.MSG_CALL));
        assertTrue(m.setCallStatus(CallMsgId.MSG_HEARTBEAT));
        assertTrue(m.isCalling());
        m.setStartCallerStatus(2);
        // A call failure is accepted, ends the call and resets the caller status set just before
        // to 0.
        assertTrue(m.setCallStatus(CallMsgId.MSG_CALLFAIL));
        assertFalse(m.isCalling());
        assertEquals(0, m.getStartCallerStatus());
        // After the failure the status starts over, so alerting is accepted again.
        assertTrue(m.setCallStatus(CallMsgId.MSG_ALERTING));
        assertNotEquals(0, m.mCallStatus);
    }
}
