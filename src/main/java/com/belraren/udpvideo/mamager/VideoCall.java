/*
 * Static entry point for placing and handling calls: it builds JSON signalling payloads, sends
 * them through CallMessage with a CallMsgId, and forwards camera and audio settings to the
 * DecodeAndEnCode, MessageUtils and AudioUtils singletons. Call state lives in MessageUtils; call,
 * answer, hangUp, openDoor and checkCallOutTime read isCalling() from it. call records the peer IP
 * there and in VideoUtils and AudioUtils before signalling, and its startCallTime lets
 * checkCallOutTime hang up calls older than three minutes.
 */
package com.belraren.udpvideo.mamager;

import android.content.Context;
import android.widget.LinearLayout;

import com.belraren.udpvideo.message.CallMessage;
import com.belraren.udpvideo.message.CallMsgId;
import com.belraren.udpvideo.receiver.AudioUtils;
import com.belraren.udpvideo.receiver.MessageUtils;
import com.belraren.udpvideo.receiver.VideoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCall {

    /**
     * Callbacks for call events, registered through addCallStateListener and handed to
     * MessageUtils.
     */
    public interface CallStateListener {
       void onRecBoardcastFangHao(String fangHao,String ip);
      void onReturnBoardcastFangHao(String fangHao,String ip);
        void onHangUp(String ip);
        void onOpenDoor(String ip);
        void onAlerting(String ip);
        void onAnswer(String ip);
        void onIncomingCall(String ip,MessageUtils.CallType type,String filePath);
        void onDialFailed(String ip);
        void InitError(String msg);
       void  onSendData(String ip,String imgData);
       void onGetData(String ip,String imgData);
        void  onSendRetData(String ip,String imgData);
        void onGetRetData(String ip,String imgData);
    }

   public static final  String DEV_TYPE_MENKOUJI = "menkouji";
   public static final  String DEV_TYPE_WUKONG = "wukong";

    /**
     * Sets the shared LogUtils.isDebug flag.
     */
    public static void setDebug(Boolean isDebug) {
        LogUtils.isDebug = isDebug;
    }

    //ip、视频通话
    public static void call(String ip, MessageUtils.CallType callType) {
      // Delegates with the data string "{}", which is sent as a string value inside the call
      // payload.
      call(ip,callType,"{}");
    }

    //ip、视频通话
    public static void call(String ip, MessageUtils.CallType callType,String data) {

        // A second call while one is active is only logged; the current peer IP, call type and
        // start time stay unchanged.
        if(MessageUtils.getInstance().isCalling()){

            log("正在通话！");
            LogUtils.logTxt("正在通话 "+MessageUtils.getInstance().getSenderIp()+" newIP："+ip);
            return;
        }
        LogUtils.logTxt("开始拨号 "+ip);
        // Call type and peer IP are stored in all three singletons before the message is sent; the
        // start time later feeds checkCallOutTime.
        MessageUtils.getInstance().setCallType(callType);
        MessageUtils.getInstance().setSenderIp(ip);
        VideoUtils.getInstance().setSenderIp(ip);
        AudioUtils.getInstance().setSenderIp(ip);
        startCallTime = System.currentTimeMillis();
        //发送信令
        try {
            CallMessage cm = new CallMessage(null);
            // Payload shape is {"callType": ordinal of callType, "data": data}; data is put as a
            // String, so JSON passed in arrives escaped inside a string rather than as a nested
            // object.
            JSONObject jobj = new JSONObject();
            jobj.put("callType",callType.ordinal());
            jobj.put("data",data);
            cm.sendMsg(jobj.toString(),CallMsgId.MSG_CALL);
            log("Call IP-" + ip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the listener with MessageUtils and initialises audio in AudioUtils with the given
     * key and stream mode in one step.
     */
    public static void addCallStateListener(CallStateListener l,Context context,String key,boolean isDoubleStream) {

        MessageUtils.getInstance().addCallStateListener(l);
        AudioUtils.getInstance().initQttAudio(context,key,isDoubleStream);
    }

    public static void answer() {

        // Answers only while a call is active and the caller status in MessageUtils equals 2;
        // otherwise nothing is sent.
        if(MessageUtils.getInstance().isCalling() && MessageUtils.getInstance().getStartCallerStatus() == 2) {
            LogUtils.logTxt("接听电话 ");
            CallMessage cm = new CallMessage(null);
            cm.sendMsg("",CallMsgId.MSG_ANSWER);
        }
    }

    public static void hangUp() {
        // Does nothing when no call is active.
        if(MessageUtils.getInstance().isCalling()) {
            LogUtils.logTxt("挂断电话 hangUp()");
            CallMessage cm = new CallMessage(null);
            // MSG_HANGUP signals hang-up; the views are then hidden and recording stops.
            cm.sendMsg("",CallMsgId.MSG_HANGUP);
            stopRefreshCamra();
        }
    }


    public static void openDoor(){
        // Sends MSG_OPENDOOR with an empty payload, and only during a call.
        if(MessageUtils.getInstance().isCalling()) {
            LogUtils.logTxt("发送开门命令 ");
            CallMessage cm = new CallMessage(null);
           cm.sendMsg("",CallMsgId.MSG_OPENDOOR);
        }
    }
    /**
     * Sent regardless of call state, as JSON with fangHao, ip and mac under
     * MSG_BROADCAST_SELF_FANGHAO.
     */
    public static void broadcastFangHao(String fangHao, String ip, String mac) {
        CallMessage cm = new CallMessage(null);
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("fangHao", fangHao);
            jobj.put("ip", ip);
            jobj.put("mac", mac);
            cm.sendMsg(jobj.toString(),CallMsgId.MSG_BROADCAST_SELF_FANGHAO);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
      public static void sendMenKouJiIp(String ip,String type,String targetIp){
          // A null ip or one shorter than 4 characters is only logged and no message goes out;
          // otherwise type, ip and targetIp are sent under MSG_BROADCAST_SELF_FANGHAO_RET.
          if(ip==null || ip.length()<4){
              log("sendMenKouJiIp ip="+ip);
              return;
          }
        CallMessage cm = new CallMessage(null);
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("type",type);
            jobj.put("ip",ip);
            jobj.put("targetIp",targetIp);
            cm.sendMsg(jobj.toString(),CallMsgId.MSG_BROADCAST_SELF_FANGHAO_RET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock time in ms at which call() last dialled; hangUp does not reset it.
     */
    public static long startCallTime = 0;
    public static void checkCallOutTime() {
        if(MessageUtils.getInstance().isCalling()) {
            // 1000*60*3 = 180000 ms, so a call dialled at t and checked at t+180001 ms is hung up;
            // each invocation checks only once.
            if(System.currentTimeMillis() - startCallTime > 1000*60*3) {
               hangUp();
            }
        }
    }

    /**
     * Static wrappers over the DecodeAndEnCode singleton follow, each passing straight through.
     */
    public static void initCameraConfig(Context context,LinearLayout mLayout_local,LinearLayout mLayout_remote){
          DecodeAndEnCode.getInstance().initCameraConfig(context,mLayout_local,mLayout_remote);
    }

    public static void refreshCamra(){
        DecodeAndEnCode.getInstance().refreshCamera();
    }

    public static void  sendPreImage(){
        DecodeAndEnCode.getInstance().sendPreImage();
    }
    public  static void receivePreImage(){
        DecodeAndEnCode.getInstance().receivePreImage();
    }
    public static void stopRefreshCamra(){
        DecodeAndEnCode.getInstance().stopRefreshCamera();
    }

    public static MessageUtils.CallType getCallType(){
      return   MessageUtils.getInstance().getCallType();
    }

    /**
     * Volume and noise-gate settings go straight to AudioUtils with no range check here.
     */
    public static void setOutVolume(float val) {
        AudioUtils.getInstance().setOutVolume(val);
    }


    public static void setInputVolume(float val) {
        AudioUtils.getInstance().setInputVolume(val);
    }
    public static void enableNoiseGate(boolean val) {
          AudioUtils.getInstance().enableNoiseGate(val);
    }
    public static void setNoiseGateThres(float val) {
              AudioUtils.getInstance().setNoiseGateThres(val);
    }
    static void log(String log) {
        System.out.println("VideoCall:" + log);
    }
}
