/*
 * Runs the call-control channel as one shared instance: a background thread receives UDP datagrams
 * on port 6150, appends them to a reassembly buffer and hands each checked CallMessage to
 * dispatcherMsg with the sender's address. Call progress is kept in mCallStatus, which
 * setCallStatus only moves forward through 1, 2 and 3 until a hangup or failure resets it to 0.
 * Outgoing buffers go to SendMessageThread through sendMsg. sendMsgInThread resolves a
 * destination, updates call state and writes through the socket that the receive thread opened, so
 * start must have run before anything is sent.
 */
package com.belraren.udpvideo.receiver;

import com.belraren.udpvideo.mamager.LogUtils;
import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.CallMessage;
import com.belraren.udpvideo.message.CallMsgId;
import com.belraren.udpvideo.message.Utils;
import com.belraren.udpvideo.sender.HeartHandlerThread;
import com.belraren.udpvideo.sender.SendMessageThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class MessageUtils {

	public enum CallType {
		CALLTYPE_VIDEO, CALLTYPE_AUDIO, CALLTYPE_VIEWDOOR
	}

	static int Port = 6150;
	static String BroadcastIp = "255.255.255.255";
	DatagramSocket socket;
	InetAddress serverAddress;
	/**
	 * messageBuf collects bytes across datagrams until a whole message parses; receiveBuf holds a
	 * single incoming datagram.
	 */
	byte messageBuf[] = new byte[32 * 1024];
	byte receiveBuf[] = new byte[32 * 1024];
	static MessageUtils mMessageUtils;
	String mIp;
	boolean isRunning = false;
	SendMessageThread mSendThread;
	/**
	 * mCallStatus is set to 1, 2 and 3 by call, alerting and answer messages and reset to 0;
	 * mStartCaller is 1 while a locally started call is pending.
	 */
	int mCallStatus = 0, mStartCaller;
	VideoCall.CallStateListener mCallStateListener;
	CallType mCallType = CallType.CALLTYPE_VIDEO;
	long mRecHeartBeatTime = 0;

	public void setHeartbeanTime() {
		mRecHeartBeatTime = System.currentTimeMillis();
	}

	public long getHeartbeanTime() {
		return mRecHeartBeatTime;
	}

	public void setStartCallerStatus(int val) {
		mStartCaller = val;
	}

	public int getStartCallerStatus() {
		return mStartCaller;
	}

	public void setCallType(CallType val) {
		mCallType = val;
	}

	public CallType getCallType() {
		return mCallType;
	}

	private MessageUtils() {
		mSendThread = SendMessageThread.getIntance();
	}

	/**
	 * Only one listener is kept, so a later call replaces the earlier one; the first registration
	 * also starts the receive thread.
	 */
	public void addCallStateListener(VideoCall.CallStateListener listener) {
		mCallStateListener = listener;
		if (!isRunning) {
			this.start();
		}
	}
	
	/**
	 * Does nothing without a listener; otherwise it resets the state to idle before reporting the
	 * hangup.
	 */
	public void hearbeatHangUp(){
		if(mCallStateListener!=null){
			setCallStatus(CallMsgId.MSG_HANGUP);
			mCallStateListener.onHangUp("心跳超时");
		}
	}

	public static MessageUtils getInstance() {
		if (mMessageUtils == null) {
			mMessageUtils = new MessageUtils();
		}
		return mMessageUtils;
	}

	/**
	 * True at any stage from dialing through answered.
	 */
	public boolean isCalling() {
		return mCallStatus != 0;
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				DatagramPacket p = new DatagramPacket(receiveBuf, receiveBuf.length);
				int index = 0;
				long startTime = 0L;
				long curTime = 0L;
				isRunning = true;
				try {
					while (isRunning) {
						// The socket is opened lazily; if that fails the listener gets InitError,
						// the following receive throws, and the outer catch ends the loop with
						// isRunning false.
						if (socket == null || socket.isClosed()) {
							try {
								socket = new DatagramSocket(Port);
								log("new DatagramSocket  Port:" + Port);
							} catch (Exception e) {
								e.printStackTrace();
								log("new DatagramSocket error :" + e.getMessage());
								if (mCallStateListener != null) {
									mCallStateListener.InitError(e.getMessage());
								}
							}
						}
						socket.receive(p);
						int len = p.getLength();
						if (len > 0) {
							curTime = System.currentTimeMillis();
							// A gap of more than 5000 ms drops any partial message; for example,
							// bytes held from a datagram at t=0 are discarded when the next one
							// arrives at t=6000.
							if (curTime - startTime > 5000 && index > 0) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							startTime = curTime;
							CallMessage cm = new CallMessage(mCallStateListener);
							// Keeps the copy inside the 32768-byte buffer: with index 30000 and
							// len 4000, 30000 > 28768, so reassembly restarts at 0.
							if (index < 0 || index > messageBuf.length - len) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							System.arraycopy(p.getData(), 0, messageBuf, index, len);
							index += len;
							// The value returned by the parser becomes the fill level that the
							// next datagram is appended to.
							index = cm.parseReveiveBuf(messageBuf, index);
							if (cm.getRecCheck()) {
								String ip = p.getAddress().getHostAddress();
								// Messages whose sender address string is shorter than 6
								// characters are logged and skipped.
								if (ip.length() < 6) {
									log("ip not normal ->" + ip + ",funNo:" + cm.getFunNo() + "content:" + cm.getData());
									continue;
								}
								log("read data from " + p.getSocketAddress().toString());
								cm.dispatcherMsg(ip);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					isRunning = false;
				}
				super.run();
			}
		}.start();
	}

	void stop() {
		isRunning = false;
	}

	/**
	 * Only moves forward: with status 3 (answered), a late MSG_ALERTING fails 3 <= 2 and returns
	 * false, leaving 3. Hangup and failure ids reset to 0, and other ids return true with no
	 * change.
	 */
	public boolean setCallStatus(int funNo) {
		switch (funNo) {
		case CallMsgId.MSG_HANGUP:
		case CallMsgId.MSG_HANGUP_RET:
		case CallMsgId.MSG_CALLFAIL:
		case CallMsgId.MSG_CALLFAIL_RET:
			mCallStatus = 0;
			getInstance().setStartCallerStatus(0);
			break;
		case CallMsgId.MSG_CALL:
		case CallMsgId.MSG_CALL_RET:
			if (mCallStatus <= 1) {
				mCallStatus = 1;
			} else {
				return false;
			}
			break;
		case CallMsgId.MSG_ALERTING:
		case CallMsgId.MSG_ALERTING_RET:
			if (mCallStatus <= 2) {
				mCallStatus = 2;
			} else {
				return false;
			}
			break;
		case CallMsgId.MSG_ANSWER:
		case CallMsgId.MSG_ANSWER_RET:
			if (mCallStatus <= 3) {
				mCallStatus = 3;
			} else {
				return false;
			}
			break;
		default:
			break;
		}
		log("callStatus=" + mCallStatus);
		return true;
	}

	public void setSenderIp(String ip) {
		mIp = ip;
	}

	public String getSenderIp() {
		return mIp;
	}

	public void sendMsg(byte[] buf) {
		mSendThread.sendMsg(buf);
	}

	public void sendMsg(byte[] buf, String targetIp) {
		mSendThread.sendMsg(buf,targetIp);
	}

	public boolean sendMsgInThread(byte[] buf, String ip) {
		// The function number is read as a short starting at byte offset 8 of the outgoing buffer.
		int funNo = CallMessage.byteArrayToShort(buf, 8);
		InetAddress tmpServerAddress = null;
		// An explicit target is used only if it is longer than 4 characters and resolves.
		if(ip!= null && ip.length() > 4){
			try {
				tmpServerAddress = Utils.getByAddress(ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				tmpServerAddress = null;
			}
		}
		// Call state is tracked only when there is no explicit target; the destination then comes
		// from mIp.
		if(tmpServerAddress == null){
			try {
				serverAddress = Utils.getByAddress(mIp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
			if (serverAddress == null) {
				log("sengMsg -> serverAddress == null");
				return false;
			}
			setCallStatus(funNo);
			log("sengMsg ->:FunNo=" + funNo + ",datalen=" + buf.length + "ip:"+ip);
			// A second dial while mStartCaller is set is refused; otherwise a 3000 ms timer
			// reports a dial failure if the call is still at status 1.
			if (funNo == CallMsgId.MSG_CALL) {
				if (mStartCaller !=0) {
					log("已经是通话状态");
					return false;
				} else {
					mStartCaller = 1;
					log("发起通话");
					mSendThread.setTime(new SendMessageThread.IMyTimer() {
						@Override
						public void timeCome() {
							if (mCallStatus == 1) {
								mCallStatus = 0;
								mStartCaller = 0;
								if (mCallStateListener != null) {
									mCallStateListener.onDialFailed("呼叫超时");
									LogUtils.logTxt("呼叫超时 "+getSenderIp());
								}
							}
						}
					}, 3000);
				}
			} else if (funNo == CallMsgId.MSG_HANGUP) {
				// A local hangup clears the state, notifies the listener and stops the heartbeat,
				// but only when a listener is registered.
				if (mCallStateListener != null) {
					mStartCaller = 0;
					mCallStatus = 0;
					mCallStateListener.onHangUp("自己挂断");
					HeartHandlerThread.getIntance().stopHeartBeat();
				}
			}
		}

		DatagramPacket packet = null;
		// Self-announcements go to the broadcast address; replies go to the "targetIp" field of
		// their JSON payload. If any step fails, packet stays null and the fallback below applies.
		if (CallMsgId.MSG_BROADCAST_SELF_FANGHAO == funNo) {
			try {
				packet = new DatagramPacket(buf, buf.length, Utils.getByAddress(BroadcastIp), Port);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else if (CallMsgId.MSG_BROADCAST_SELF_FANGHAO_RET == funNo) {
			CallMessage tmpMsg = new CallMessage();
			tmpMsg.parseReveiveBuf(buf, buf.length);
			if (tmpMsg.getRecCheck()) {
				try {
					JSONObject jobj = new JSONObject(tmpMsg.getData());
					String targetIp = jobj.getString("targetIp");
					packet = new DatagramPacket(buf, buf.length, Utils.getByAddress(targetIp), Port);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (packet == null) {
			if (tmpServerAddress != null) {
				packet = new DatagramPacket(buf, buf.length, tmpServerAddress, Port);
			} else {
				packet = new DatagramPacket(buf, buf.length, serverAddress, Port);
			}
		}
		try {
			log("sengMsg -> targetIp " + packet.getAddress().getHostAddress());
			// Sends from the receiving socket, so replies come back to port 6150.
			socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
			log("sengMsg -> error " + e.getMessage());
			return false;
		}
		return true;
	}

	public void log(String log) {
		System.out.println("###>:MessageUtils:" + log);
	}
}
