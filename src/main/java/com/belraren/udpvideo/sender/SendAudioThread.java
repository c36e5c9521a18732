/*
 * Sends audio buffers and runs one pending timer on a single looper thread named "Send". sendMsg
 * wraps each buffer in a Runnable and posts it, so buffers reach AudioUtils.sendMsgInThread one at
 * a time in posting order. setTime queues a message with what 1 whose IMyTimer fires on the same
 * thread after the delay.
 */
package com.belraren.udpvideo.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belraren.udpvideo.receiver.AudioUtils;

/*
 * 消息线程
 */
public class SendAudioThread 
{
	static SendAudioThread mSendThread; 
	HandlerThread mHandlerThread;
	Handler mHandler;
	
	public interface IMyTimer
	{
		void timeCome();
	};
	
	boolean mRunning = true;
	public static SendAudioThread getIntance()
	{
		if(mSendThread == null)
			mSendThread = new SendAudioThread();
		return mSendThread;
	}
	
	private SendAudioThread()
	{
		init();
	}
	
	void init() 
	{
        mHandlerThread = new HandlerThread("Send",5);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) 
        {
        	@Override
        	public void dispatchMessage(Message msg) 
        	{
        		try {
            		// Posted sends carry what 0, so the switch skips them and
            		// super.dispatchMessage below runs their Runnable.
            		switch(msg.what)
            		{	
            		case 1:{
            			IMyTimer timer = (IMyTimer)msg.obj;
            			if(timer!=null)
            				timer.timeCome();
            			break;
            		}
            		}
				} catch (Exception e) {
					// A throwing timer is only printed; the looper thread keeps serving later
					// sends.
					e.printStackTrace();
				}
				super.dispatchMessage(msg);
        	}
        }; 
	}	
	
	
	class MyRunnable implements Runnable
	{
		byte[] sendBuf;
		public MyRunnable(byte[] buf) {
			this.sendBuf = buf;
		}
		@Override
		public void run() 
		{
			AudioUtils.getInstance().sendMsgInThread(sendBuf);
		}
	};

	public void sendMsg(byte[] buf) 
	{
		mHandler.post(new MyRunnable(buf));
	}
	
	public void setTime(IMyTimer timer, long delay) 
	{
		// Drops any timer still pending, so a new call replaces the old one instead of adding a
		// second.
		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.obj = timer;
		mHandler.sendMessageDelayed(msg,delay);
	}
	
	

}
