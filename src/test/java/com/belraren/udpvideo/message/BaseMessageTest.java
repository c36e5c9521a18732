/*
 * Checks the frame codec by building frames with getSendString and feeding them to parseReveiveBuf
 * through a shared 1024-byte buffer. parseReveiveBuf returns how many bytes remain unconsumed,
 * left at the buffer's start, so the test appends the next read at that count and parses again.
 * One test covers a frame split over two reads, two frames joined in one read and binary payload.
 * The other covers leading junk, a bad last byte, a corrupt length and a function number too
 * large.
 */
package com.belraren.udpvideo.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The frame codec that every port's receiver runs its datagrams through. */
public class BaseMessageTest {

    /**
     * Stands in for the receive buffer: after each parse the unconsumed bytes sit at its front.
     */
    byte[] buf = new byte[1024];

    static byte[] frame(String data, int funNo) {
        // Serial number 7 is checked after decoding.
        return new CallMessage().getSendString(data, funNo, 7, 1);
    }

    int put(byte[] bytes, int at) {
        System.arraycopy(bytes, 0, buf, at, bytes.length);
        return at + bytes.length;
    }

    @Test
    public void splitJoinedAndRawFramesAreReassembled() {
        byte[] a = frame("门口机", CallMsgId.MSG_SEND_DATA);
        // MIN_LEN is the fixed overhead, so a frame's size is that plus the payload's encoded
        // bytes.
        assertEquals(BaseMessage.MIN_LEN + "门口机".getBytes().length, a.length);
        CallMessage m = new CallMessage();
        int count = put(java.util.Arrays.copyOf(a, 10), 0);
        // Only the first 10 bytes have arrived: all 10 are reported back and no frame is accepted.
        assertEquals(10, m.parseReveiveBuf(buf, count));
        assertFalse(m.getRecCheck());

        byte[] b = frame("two", CallMsgId.MSG_GET_DATA);
        // The rest of the first frame goes at offset 10 and a whole second frame right after it,
        // as one joined read.
        count = put(b, put(java.util.Arrays.copyOfRange(a, 10, a.length), 10));
        count = m.parseReveiveBuf(buf, count);
        assertTrue(m.getRecCheck());
        assertEquals("门口机", m.getData());
        assertEquals(7, m.getSerialNo());
        // The first frame is consumed; the second is left over and reported by its full length.
        assertEquals(b.length, count);

        m = new CallMessage();
        // The leftover frame now starts the buffer, so a fresh parser decodes it and leaves 0
        // bytes.
        assertEquals(0, m.parseReveiveBuf(buf, count));
        assertEquals(CallMsgId.MSG_GET_DATA, m.getFunNo());
        assertEquals("two", m.getData());

        byte[] pcm = {0, -1, 127, -128};
        m = new CallMessage();
        // Bytes under MSG_BUF come back unchanged in DataBuf, including values such as -1 and -128
        // that are not text.
        m.parseReveiveBuf(m.getSendString(pcm, BaseMessage.MSG_BUF, 1, 1), BaseMessage.MIN_LEN + pcm.length);
        assertTrue(m.getRecCheck());
        assertArrayEquals(pcm, m.DataBuf);
    }

    @Test
    public void garbageAndCorruptFramesAreSkipped() {
        CallMessage m = new CallMessage();
        // Three bytes that could begin a frame are kept for the next read, while 13 bytes with no
        // start code are all dropped.
        assertEquals(3, m.parseReveiveBuf("K54".getBytes(), 3));
        assertEquals(0, m.parseReveiveBuf("no start code".getBytes(), 13));

        byte[] good = frame("ok", CallMsgId.MSG_OPENDOOR);
        // Junk ahead of a frame, even junk ending like a frame start, is skipped and the frame
        // after it still decodes.
        int count = put(good, put("xxK5".getBytes(), 0));
        assertEquals(0, m.parseReveiveBuf(buf, count));
        assertTrue(m.getRecCheck());
        assertEquals("ok", m.getData());

        byte[] badEnd = frame("bad", CallMsgId.MSG_OPENDOOR);
        // A frame with a wrong last byte is rejected, and the good frame behind it is kept whole
        // for the next parse.
        badEnd[badEnd.length - 1] = 'Y';
        count = put(good, put(badEnd, 0));
        m = new CallMessage();
        assertEquals(good.length, m.parseReveiveBuf(buf, count));
        assertFalse(m.getRecCheck());

        byte[] corrupt = frame("len", CallMsgId.MSG_OPENDOOR);
        // Bytes 4 to 7 are overwritten with the value 1024, larger than the data present. The
        // first parse rejects that frame and the second finds the good one after it.
        System.arraycopy(BaseMessage.intToByteArray(buf.length), 0, corrupt, 4, 4);
        count = put(good, put(corrupt, 0));
        m = new CallMessage();
        count = m.parseReveiveBuf(buf, count);
        assertFalse(m.getRecCheck());
        assertEquals(0, m.parseReveiveBuf(buf, count));
        assertEquals("ok", m.getData());

        // Function number 40000 is refused, again leaving the good frame for later.
        byte[] highFunction = frame("fn", 40000);
        count = put(good, put(highFunction, 0));
        m = new CallMessage();
        assertEquals(good.length, m.parseReveiveBuf(buf, count));
        assertFalse(m.getRecCheck());
    }
}
