/*
 * Carries video frames as raw byte payloads. sendMsg(byte[]) frames a buffer as MSG_BUF and hands
 * it to VideoUtils. dispatcherMsg decodes a received MSG_BUF payload from DataBuf into a Bitmap
 * and draws it on the remote view only while that view is visible.
 */
package com.belraren.udpvideo.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.belraren.udpvideo.mamager.DecodeAndEnCode;
import com.belraren.udpvideo.receiver.VideoUtils;
import com.belraren.udpvideo.view.RemoteSufaceView;

public class VideoMessage extends BaseMessage{

	void sendMsg(byte[] data,int funNo,int no,int repeateNo){
	
		try {
			byte buf[] = getSendString( data,funNo,no, repeateNo);
			VideoUtils.getInstance().sendMsg(buf);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
    }
	/**
	 * Left empty, so text payloads are never sent over the video channel.
	 */
	@Override
	public void sendMsg(String data,int funNo,int no,int repeateNo){
		
    }	
	public void sendMsg(byte[] data){
		
		sendMsg(data, MSG_BUF, 1, 1);
		
    }
	public void dispatcherMsg(String params){
		if (FunNo == MSG_BUF) {
			try {
				Bitmap bmp = BitmapFactory.decodeByteArray(DataBuf, 0, DataBuf.length);
				log1("w="+bmp.getWidth()+",h="+bmp.getHeight());
				RemoteSufaceView rsv = DecodeAndEnCode.getInstance().mRemoteView;
				if (rsv != null && rsv.getVisibility() ==  View.VISIBLE) {

					rsv.drawRemoteImage(bmp);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}
	void log1(String s){
		System.out.println(">>recpic:"+s);
	}
}
