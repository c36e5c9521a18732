/*
 * Runs a call heartbeat loop on its own looper thread. startHeartBeat records a heartbeat time and
 * queues START, which queues REFRESH. Each REFRESH hangs up if the time stored in MessageUtils is
 * too old; otherwise it schedules the next REFRESH and sends an empty JSON heartbeat.
 * stopHeartBeat clears the shared running flag and queues STOP.
 */
package com.belraren.udpvideo.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belraren.udpvideo.mamager.LogUtils;
import com.belraren.udpvideo.message.CallMessage;
import com.belraren.udpvideo.message.CallMsgId;
import com.belraren.udpvideo.receiver.MessageUtils;

/*
 * 心跳线程
 */
public class HeartHandlerThread 
{
	static HeartHandlerThread mHeartThread; 
	
	HandlerThread mHandlerThread;
	Handler mHandler;
	
	/**
	 * Written by callers and by checkHearbeat, read on the handler thread; once false, the next
	 * REFRESH neither reschedules nor sends, so the loop ends.
	 */
	boolean mRunning = false;  //发送心跳
	
	public static final int MSG_HEART_START = 20170801;
	public static final int MSG_HEART_REFRESH = 20170802;
	public static final int MSG_HEART_STOP = 20170803;
	
	public static final int HEARTBEAT_DELAYTIME=2000;//2秒心跳
	/**
	 * Compared with a strict greater-than, so a gap of exactly 8000 ms does not hang up.
	 */
	public static final int HEARTBEAT_HANGUPTIME=8000;//8秒无心跳自动挂断
	
	public static HeartHandlerThread getIntance()
	{
		if(mHeartThread == null)
			mHeartThread = new HeartHandlerThread();
		return mHeartThread;
	}
	
	private HeartHandlerThread()
	{
		init();
	}
	
	
	void init() 
	{
        mHandlerThread = new HandlerThread("Heart",5);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper())
        {
        	@Override
        	public void dispatchMessage(Message msg) 
        	{
        		try {
            		switch(msg.what)
            		{	
            		case MSG_HEART_START:{
            				mHandler.sendEmptyMessage(MSG_HEART_REFRESH);
            			break;
            		}
            		case MSG_HEART_REFRESH:{
            				// Checking first lets a timeout clear mRunning, so no heartbeat goes
            				// out on the same pass that hangs up.
            				checkHearbeat();
							if(mRunning)
							{
								// Scheduling the next REFRESH before sending keeps the loop alive
								// even if the send throws into the catch below.
								mHandler.sendEmptyMessageDelayed(MSG_HEART_REFRESH, HEARTBEAT_DELAYTIME);
								CallMessage cm = new CallMessage();
								cm.sendMsg("{}", CallMsgId.MSG_HEARTBEAT);
							}
            			break;
            		}	
            		case MSG_HEART_STOP:{
            			// Removes the pending REFRESH, so a start that follows at once runs a
            			// single loop.
            			mHandler.removeMessages(MSG_HEART_REFRESH);	
            			break;
            		}	
            		}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.dispatchMessage(msg);
        	}
        }; 
	}
	
	public void startHeartBeat() 
	{
		this.mRunning = true;
		// Without this, a stale stored time could make the very first REFRESH hang up at once.
		MessageUtils.getInstance().setHeartbeanTime();
		mHandler.sendEmptyMessage(MSG_HEART_START);
		LogUtils.logTxt("开始发送心跳 ");
	}
	
	public void stopHeartBeat()
	{
		this.mRunning = false;
		mHandler.sendEmptyMessage(MSG_HEART_STOP);
		LogUtils.logTxt("停止发送心跳 ");
	}
	
	void checkHearbeat()
	{
		long lastHeartbean = MessageUtils.getInstance().getHeartbeanTime();
		// Example: a stored time 9000 ms old gives 9000 > 8000, so the call is hung up and the
		// loop stops here.
		if(System.currentTimeMillis()-lastHeartbean>HEARTBEAT_HANGUPTIME){
			MessageUtils.getInstance().hearbeatHangUp();
			LogUtils.logTxt("心跳超时挂断");
			this.mRunning = false;
		}
				
	}
}
