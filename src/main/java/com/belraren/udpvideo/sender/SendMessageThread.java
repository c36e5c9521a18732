/*
 * Queues outgoing message buffers and one pending timer on a single looper thread named "Send".
 * Each sendMsg overload posts a Runnable that calls MessageUtils.sendMsgInThread with the buffer
 * and an ip, null for the one-argument form. Sends therefore run one at a time in posting order.
 * setTime schedules a message with what 1 that calls an IMyTimer on this thread after the delay.
 */
package com.belraren.udpvideo.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belraren.udpvideo.receiver.MessageUtils;

/*
 * 消息线程
 */
public class SendMessageThread 
{
	static SendMessageThread mSendThread; 
	HandlerThread mHandlerThread;
	Handler mHandler;
	
	public interface IMyTimer
	{
		void timeCome();
	};
	
	boolean mRunning = true;
	public static SendMessageThread getIntance()
	{
		if(mSendThread == null)
			mSendThread = new SendMessageThread();
		return mSendThread;
	}
	
	private SendMessageThread()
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
            		// Posted Runnables arrive with what 0, match no case, and are run by
            		// super.dispatchMessage.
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
					e.printStackTrace();
				}
				super.dispatchMessage(msg);
        	}
        }; 
	}	
	
	
	class MyRunnable implements Runnable
	{
		byte[] sendBuf;
		String mIp;
		public MyRunnable(byte[] buf,String ip) {
			this.sendBuf = buf;
			this.mIp = ip;
		}
		@Override
		public void run() 
		{
			MessageUtils.getInstance().sendMsgInThread(sendBuf,mIp);
		}
	};

	public void sendMsg(byte[] buf) 
	{
		mHandler.post(new MyRunnable(buf,null));
	}
	
	/**
	 * Shares the queue with the ip-less overload, so both kinds keep their relative order.
	 */
	public void sendMsg(byte[] buf,String ip) 
	{
		mHandler.post(new MyRunnable(buf,ip));
	}
	

	public void setTime(IMyTimer timer, long delay) 
	{
		// Cancels the earlier timer, so at most one timer is pending at a time.
		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.obj = timer;
		mHandler.sendMessageDelayed(msg,delay);
	}
	
	

}
