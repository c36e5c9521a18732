/*
 * Handles call signalling. Text payloads are framed by BaseMessage's getSendString and sent
 * through MessageUtils. Received messages are interpreted by function number. dispatcherMsg
 * expects the inherited FunNo and Data fields to be filled from a received frame, with the
 * sender's IP passed as params. For call-control messages it updates the shared call state in
 * MessageUtils, records the peer IP in MessageUtils, VideoUtils and AudioUtils, starts or stops
 * the heartbeat, answers with the matching reply id and reports the event to an optional
 * CallStateListener.
 */
package com.belraren.udpvideo.message;

import com.belraren.udpvideo.mamager.LogUtils;
import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.receiver.AudioUtils;
import com.belraren.udpvideo.receiver.MessageUtils;
import com.belraren.udpvideo.receiver.VideoUtils;
import com.belraren.udpvideo.sender.HeartHandlerThread;

import org.json.JSONObject;

public class CallMessage extends BaseMessage{

	/**
	 * May be null; dispatcherMsg then still changes some call state but sends none of the
	 * listener-gated replies.
	 */
	VideoCall.CallStateListener mCallStateListener;

	public CallMessage(){
		
	}
	public CallMessage(VideoCall.CallStateListener l){
		mCallStateListener = l;
	}

	/**
	 * Framing or send exceptions are printed and swallowed, so callers get no failure signal; this
	 * form passes no target, unlike sendMsg_IP.
	 */
	public void sendMsg(String data,int funNo,int no,int repeateNo){
	
		try {
			byte buf[] = getSendString( data,funNo,no, repeateNo);
			MessageUtils.getInstance().sendMsg(buf);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
    }
	public void sendMsg(String data,int funNo){
		
		sendMsg( data,funNo,1,1);
    }
	public void sendMsg_IP(String data,int funNo,int no,int repeateNo,String targetIp){
		
		try {
			byte buf[] = getSendString( data,funNo, no,repeateNo);
			MessageUtils.getInstance().sendMsg(buf ,targetIp);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
    }
	public void sendMsg(String data,int funNo,String targetIp){
		
		sendMsg_IP( data,funNo,1,1,targetIp);
    }
	/**
	 * params is the sender's IP. It is compared with the stored sender IP so that answer, hangup
	 * and open-door messages from other hosts are ignored. Replies go through retMsg, a
	 * listener-less CallMessage. Ids not listed in the switch, such as MSG_HANGUP_RET, have no
	 * effect.
	 */
	public void dispatcherMsg(String params){
		log1("rec funNo:"+FunNo+",data:"+Data+",ip="+params);
		CallMessage retMsg = new CallMessage(null);
		switch(FunNo)
		{
		case CallMsgId.MSG_CALL:
			LogUtils.logTxt("有来电 "+params+",isCalling:"+MessageUtils.getInstance().isCalling());
			// Defaults used when Data is empty, not JSON or lacks a key: empty callId and data,
			// video call type.
			String callId = "";
			int callType = 0;//视频或语音
			MessageUtils.CallType ct = MessageUtils.CallType.CALLTYPE_VIDEO;
			String data = "";
			
			// Parse errors are only printed, so a malformed invite still proceeds with the
			// defaults.
			try {
				if (Data != null && Data.length() >0 ) {
					JSONObject jobj = new JSONObject(Data);
					if (jobj.has("callId")) {
						callId = jobj.getString("callId");
					}
					if (jobj.has("callType")) {
						callType = jobj.getInt("callType");
						ct = getCallType(callType);
					}
					if (jobj.has("data")) {
						data = jobj.getString("data");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// If a call is already active, an ordinary call rejects the newcomer with a hangup
			// sent to params and stops here. A door-view call is instead ended by sending a hangup
			// to its current peer, and the new caller takes over.
			if (MessageUtils.getInstance().isCalling()) {
				if (MessageUtils.getInstance().getCallType() != MessageUtils.CallType.CALLTYPE_VIEWDOOR) {
					retMsg.sendMsg("{\"callId\":\"对方忙\"}", CallMsgId.MSG_HANGUP,params);
					return;
				}else{
					retMsg.sendMsg("{\"callId\":\"对方挂断...\"}", CallMsgId.MSG_HANGUP,MessageUtils.getInstance().getSenderIp());
				}
			}
			// From here the new caller is the peer for signalling, video and audio, so later
			// getSenderIp checks accept only this host.
			MessageUtils.getInstance().setCallType(ct);
			MessageUtils.getInstance().setCallStatus( FunNo);
			MessageUtils.getInstance().setSenderIp(params);
			VideoUtils.getInstance().setSenderIp(params);
			AudioUtils.getInstance().setSenderIp(params);
			VideoCall.startCallTime = System.currentTimeMillis();
			MessageUtils.getInstance().setStartCallerStatus(2);
			// The CALL_RET reply, the ALERTING notice and the heartbeat happen only with a
			// listener set. Both messages use the no-target sendMsg after the peer IP was stored
			// above.
			if (mCallStateListener != null) {
				mCallStateListener.onIncomingCall(callId, ct, data);
				retMsg.sendMsg("", CallMsgId.MSG_CALL_RET);
				CallMessage cm= new CallMessage(null);
				cm.sendMsg("", CallMsgId.MSG_ALERTING);
				HeartHandlerThread.getIntance().startHeartBeat();
			}
			break;
		// Caller side: the heartbeat starts even without a listener, but ALERTING_RET is sent only
		// when one is set.
		case CallMsgId.MSG_ALERTING:
			LogUtils.logTxt("对方正在振铃 "+params);
			HeartHandlerThread.getIntance().startHeartBeat();
			MessageUtils.getInstance().setCallStatus( FunNo);
			if (mCallStateListener != null) {
				callId = "";
				try {
					if (Data != null && Data.length() >0 ) {
						JSONObject jobj = new JSONObject(Data);
						if (jobj.has("callId")) {
							callId = jobj.getString("callId");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCallStateListener.onAlerting(callId);
				retMsg.sendMsg("", CallMsgId.MSG_ALERTING_RET);
			}
			break;
			
		// Both the answer and its reply raise onAnswer. Only MSG_ANSWER is acknowledged with
		// ANSWER_RET, so the exchange ends after one round trip.
		case CallMsgId.MSG_ANSWER:
		case CallMsgId.MSG_ANSWER_RET:
			LogUtils.logTxt("对方接听 "+params);
			if ( !params.equals(MessageUtils.getInstance().getSenderIp() )) {
				return;
			}
			boolean isCallTimeOut = false;
			// A false result from setCallStatus is treated as a timed-out call and suppresses
			// onAnswer and the reply.
			if (!MessageUtils.getInstance().setCallStatus( FunNo)) {
				isCallTimeOut = true;
			}
			if (!isCallTimeOut && mCallStateListener != null) {
				callId = "";
				try {
					if (Data != null && Data.length() >0 ) {
						JSONObject jobj = new JSONObject(Data);
						if (jobj.has("callId")) {
							callId = jobj.getString("callId");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCallStateListener.onAnswer(callId);
				if (FunNo == CallMsgId.MSG_ANSWER) {
					retMsg.sendMsg("", CallMsgId.MSG_ANSWER_RET);
				}
			}
			
			
			break;
		// The heartbeat stops even without a listener, but the call status changes only when one
		// is set.
		case CallMsgId.MSG_HANGUP:
			LogUtils.logTxt("收到挂断 "+params );
			if ( !params.equals(MessageUtils.getInstance().getSenderIp() )) {
				return;
			}
			
			HeartHandlerThread.getIntance().stopHeartBeat();

			if (mCallStateListener != null) {
				callId = "";
				try {
					if (Data != null && Data.length() >0 ) {
						JSONObject jobj = new JSONObject(Data);
						if (jobj.has("callId")) {
							callId = jobj.getString("callId");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCallStateListener.onHangUp(callId);
				MessageUtils.getInstance().setCallStatus( FunNo);
			}
			break;
		case CallMsgId.MSG_SEND_DATA:
			LogUtils.logTxt("收到数据 "+params+" :"+Data);
			if (mCallStateListener != null) {
				mCallStateListener.onSendData(Data,params );
			}
			break;
		case CallMsgId.MSG_SEND_DATA_RET:
			LogUtils.logTxt("收到数据回应 "+params+" :"+Data);
			if (mCallStateListener != null) {
				mCallStateListener.onSendRetData(Data,params );
			}
			break;
		case CallMsgId.MSG_HEARTBEAT:
			LogUtils.logTxt("收到心跳 "+params);
			MessageUtils.getInstance().setHeartbeanTime();
			break;
		case CallMsgId.MSG_BROADCAST_SELF_FANGHAO:
			if (mCallStateListener != null) {
				mCallStateListener.onRecBoardcastFangHao(Data,params);
			}
			break;
		case CallMsgId.MSG_BROADCAST_SELF_FANGHAO_RET:
			if (mCallStateListener != null) {
				mCallStateListener.onReturnBoardcastFangHao(Data,params);
			}
			break;
		case CallMsgId.MSG_OPENDOOR:
			LogUtils.logTxt("收到开门命令 "+params +" :"+Data);
			if (!MessageUtils.getInstance().isCalling() || !params.equals(MessageUtils.getInstance().getSenderIp() )) {
				return;
			}
			if (mCallStateListener != null) {
				mCallStateListener.onOpenDoor(Data);
			}
			break;
		case CallMsgId.MSG_GET_DATA:
			if (mCallStateListener != null) {
				mCallStateListener.onGetData(Data,params);
			}
			break;
		case CallMsgId.MSG_GET_DATA_RET:
			if (mCallStateListener != null) {
				mCallStateListener.onGetRetData(Data,params);
			}
			break;
		}
	}
	
	/**
	 * Matches the wire integer against enum ordinals, so reordering CallType changes the protocol.
	 * Any value matching none of the three falls back to video.
	 */
	MessageUtils.CallType getCallType(int calltype ){
		if (calltype == MessageUtils.CallType.CALLTYPE_AUDIO.ordinal() ) {
			return MessageUtils.CallType.CALLTYPE_AUDIO;
		}else if (calltype == MessageUtils.CallType.CALLTYPE_VIDEO.ordinal() ) {
			return MessageUtils.CallType.CALLTYPE_VIDEO;
		}else if (calltype == MessageUtils.CallType.CALLTYPE_VIEWDOOR.ordinal() ) {
			return MessageUtils.CallType.CALLTYPE_VIEWDOOR;
		}
		return MessageUtils.CallType.CALLTYPE_VIDEO;
	}
	void log1(String s){
		System.out.println("Message:"+s);
	}
}
