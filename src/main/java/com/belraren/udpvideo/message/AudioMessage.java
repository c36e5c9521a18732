/*
 * Carries audio in the BaseMessage frame format: outgoing bytes are wrapped in a MSG_BUF frame and
 * handed to AudioUtils for sending, and a parsed incoming MSG_BUF frame has its payload handed to
 * AudioUtils for playback.
 */
package com.belraren.udpvideo.message;

import com.belraren.udpvideo.receiver.AudioUtils;

public class AudioMessage extends CallMessage {

    /**
     * String messages are ignored for audio; only the byte[] path sends.
     */
    @Override
    public void sendMsg(String data, int funNo, int no, int repeateNo) {
        //nothing to do here
    }

    /**
     * Builds the frame with the byte[] overload of getSendString, so the payload goes in
     * unchanged; any exception is printed and the packet is dropped.
     */
    void sendMsg(byte[] data,int funNo, int no, int repeateNo) {
        try {
            byte[] buf = getSendString(data, funNo, no, repeateNo);
            AudioUtils.getInstance().sendMsg(buf);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendMsg(byte[] data) {
        // Every audio frame uses serial number 1 and repeat number 1.
        sendMsg(data, MSG_BUF,1,1);
    }

    @Override
    public void dispatcherMsg(String params) {
        // FunNo and DataBuf are the fields filled by parseReveiveBuf, so this acts only after a
        // parse has run; params is not used.
        if (FunNo == MSG_BUF) {
            try {
                AudioUtils.getInstance().playQttAudio(DataBuf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void log1(String log) {
        System.out.println(">>recaudio:" + log);
    }

}
