package com.belraren.udpvideo.message;

/**
 * 消息id
 *
 */
public class CallMsgId {
	/**
	 * These function numbers are shared with the peer and must not change. Each reply id is its
	 * request id plus one, for example 5 and 6, or 201 and 202.
	 */
	public final static int MSG_CALL = 1;//来电
	public final static int MSG_CALL_RET = 2;//来电应答
	public final static int MSG_ALERTING = 3;//振铃
	public final static int MSG_ALERTING_RET = 4;//振铃应答
	public final static int MSG_ANSWER = 5;//接听
	public final static int MSG_ANSWER_RET = 6;//接听应答
	public final static int MSG_HANGUP = 7;//挂断
	public final static int MSG_HANGUP_RET = 8;//挂断应答
	public final static int MSG_CALLFAIL = 9;//呼叫失败
	public final static int MSG_CALLFAIL_RET = 10;//呼叫失败应答
	public final static int MSG_SEND_DATA = 21;//给对方发送数据
	public final static int MSG_SEND_DATA_RET = 22;//给对方发送数据应答
	public final static int MSG_GET_DATA = 23;//从对方获取数据
	public final static int MSG_GET_DATA_RET = 24;//从对方获取数据应答
	public final static int MSG_HEARTBEAT = 109;//心跳
	public final static int MSG_HEARTBEAT_RET = 110;//心跳应答
	public final static int MSG_BROADCAST_SELF_FANGHAO = 111;//广播自己的房号
	public final static int MSG_BROADCAST_SELF_FANGHAO_RET = 112;//广播自己的房号应答
	public final static int MSG_OPENDOOR = 201;//开门
	public final static int MSG_OPENDOOR_RET = 202;//开门应答
}
