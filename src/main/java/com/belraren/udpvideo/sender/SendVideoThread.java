/*
 * Sends video buffers and runs one pending timer on a single looper thread named "Send". sendMsg
 * posts a Runnable per buffer, so VideoUtils.sendMsgInThread sees buffers one at a time in posting
 * order. setTime schedules a message with what 1 whose IMyTimer runs on the same thread after the
 * delay.
 */
package com.belraren.udpvideo.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belraren.udpvideo.receiver.VideoUtils;

/*
 * 消息线程
 */
public class SendVideoThread 
{
	static SendVideoThread mSendThread; 
	HandlerThread mHandlerThread;
	Handler mHandler;
	
	public interface IMyTimer
	{
		void timeCome();
	};
	
	boolean mRunning = true;
	public static SendVideoThread getIntance()
	{
		if(mSendThread == null)
			mSendThread = new SendVideoThread();
		return mSendThread;
	}
	
	private SendVideoThread()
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
            		// Posted sends have what 0, skip the switch, and run through
            		// super.dispatchMessage below.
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
					// An exception from the timer is printed and swallowed, so later frames still
					// go out.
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
			VideoUtils.getInstance().sendMsgInThread(sendBuf);
		}
	};

	public void sendMsg(byte[] buf) 
	{
		mHandler.post(new MyRunnable(buf));
	}
	
	public void setTime(IMyTimer timer, long delay) 
	{
		// Removing first means a repeated call restarts the wait instead of stacking timers.
		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.obj = timer;
		mHandler.sendMessageDelayed(msg,delay);
	}
	
	

}
