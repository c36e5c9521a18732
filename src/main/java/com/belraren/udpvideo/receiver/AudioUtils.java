/*
 * Runs the audio side of a call. One UDP socket both receives peer audio frames and sends local
 * ones, while the Qtt audio engine captures the microphone and plays received PCM. Creating the
 * singleton starts the receive thread, which reassembles datagrams, parses them with AudioMessage
 * and dispatches checked frames with the sender IP. Captured audio is batched and sent as
 * AudioMessages. sendMsg queues bytes on SendAudioThread, and sendMsgInThread performs the
 * datagram send. Engine calls go in order: initQttAudio, then startQttRecord and stopQttRecord,
 * then destroyQttAudio.
 */
package com.belraren.udpvideo.receiver;

import android.content.Context;
import android.os.Build;

import com.belraren.udpvideo.mamager.LogUtils;
import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.AudioMessage;
import com.belraren.udpvideo.message.Utils;
import com.belraren.udpvideo.sender.SendAudioThread;
import com.qttaudio.sdk.QttAudioEngine;
import com.qttaudio.sdk.QttAudioStream;
import com.qttaudio.sdk.QttCaptureCallbak;
import com.qttaudio.sdk.QttException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioUtils {
	/**
	 * Used both for binding and as the destination port, so both ends must share this port.
	 */
	static int Port = 6152;
	DatagramSocket socket ;
	/**
	 * messageBuf keeps partial frames across datagrams, recBuf receives one datagram, and
	 * recordBuf batches microphone capture before sending.
	 */
	byte messageBuf[] = new byte[1024*64];
	byte recBuf[] = new byte[1024*64];
	byte recordBuf[] = new byte[1024*9];
	InetAddress serverAddress;
	static AudioUtils mAudioUtils;
	boolean isRunning;
	String mIp;
	int recordIndex = 0;
	SendAudioThread mSendThread; 
	int mCallStatus = 0;
	static Context mContext;
	VideoCall.CallStateListener mCallStateListener;
	/**
	 * Creates the instance lazily; the first call also starts the receive thread through the
	 * constructor.
	 */
	public static AudioUtils getInstance(){
		if (mAudioUtils ==  null) {
			mAudioUtils = new AudioUtils();
		}
		return mAudioUtils;
	}
	public boolean isCalling(){
		return mCallStatus != 0;
	}
	private AudioUtils(){
		
		mSendThread = SendAudioThread.getIntance();
		start();
	}
	void start(){
		new Thread() {

			@Override
			public void run() {
				long curTime = 0;
				long startTime = 0;
				int index = 0;
				DatagramPacket p = new DatagramPacket(recBuf, recBuf.length);
				isRunning = true;
				try {
					while (isRunning) {
						// Opens the socket on the receive thread, and again whenever it is found
						// closed.
						if (socket == null || socket.isClosed()) {
							try {
								socket = new DatagramSocket(Port);
								log("new DatagramSocket  Port:" + Port);
							} catch (SocketException e) {
								e.printStackTrace();
								log("new DatagramSocket error :" + e.getMessage());
							} catch (Exception e) {
								e.printStackTrace();
								log("new DatagramSocket error :" + e.getMessage());
							}
						}
						socket.receive(p);
						int len = p.getLength();
						if (len > 0) {
							curTime = System.currentTimeMillis();
							// more than 5 s since the last packet: drop the partial buffer
							if (curTime - startTime > 5000 && index > 0) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							startTime = curTime;
							// not enough room left for this packet: drop the partial buffer
							if (index < 0 || index > messageBuf.length - len) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							AudioMessage cm = new AudioMessage();
							System.arraycopy(p.getData(), 0, messageBuf, index,
									len);
							index += len;
							// The parser returns the index to continue from, which becomes
							// messageBuf's fill level for the next datagram.
							index = cm.parseReveiveBuf(messageBuf, index);
							if (cm.getRecCheck()) {
								String ip = p.getAddress().getHostAddress();
								if (ip.length() < 6) {
									log("ip not normal ->" + ip+",funNo:"+cm.getFunNo());
									continue;
								}
								log("read data from "
										+ p.getSocketAddress().toString());
								// The first valid sender becomes the audio peer only when no peer
								// was set, for example by CallMessage on an incoming call.
								if(getSenderIp() == null){
									setSenderIp(ip);
								}
								cm.dispatcherMsg(ip);
							}
						}

					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				super.run();
			}

		}.start();
	
	}
	/**
	 * Closing the socket makes a blocked receive throw, which ends the receive loop through the
	 * outer catch.
	 */
	void stop(){
	
		isRunning = false;
		if (socket != null) {
			socket.close();
		}
	}
	public void setSenderIp(String ip){
		mIp = ip;
	}
	public String getSenderIp(){
		
		return mIp;
	}
	
	public void sendMsg(byte[] buf  ) {
		
		mSendThread.sendMsg(buf );

	}
	/**
	 * Resolves the stored peer IP on every send. It returns false if the address cannot be
	 * resolved or the send throws.
	 */
	public boolean sendMsgInThread(byte[] buf  ) {
		try {

			serverAddress =  Utils.getByAddress(mIp);
			
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		}
		
		if(serverAddress == null){
			log("sengMsg -> serverAddress == null");
			return false;
		}
		
		DatagramPacket packet = new DatagramPacket(buf,
				buf.length, serverAddress, Port);
		try {
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
			log("sengMsg -> error " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	
	boolean isRecording = false;
	QttAudioStream qttAudioStream;
	QttAudioStream recordStream;
	boolean isInited = false;
	boolean isDoubleStream = false;
	FileOutputStream rec_fos;
	/**
	 * Initialises the engine on a background thread, so isInited turns true later and an earlier
	 * startQttRecord returns without starting. isDouble decides whether recording opens a second
	 * stream. Versions before Ice Cream Sandwich get compatibility mode, the noise gate and a
	 * fixed echo delay. Versions before Lollipop get the noise gate with a brand-dependent
	 * threshold.
	 */
	public void initQttAudio(final Context context,final String key,boolean isDouble){
		isDoubleStream = isDouble;
		new Thread(){

			@Override
			public void run() {
				super.run();
				
				try {
					QttAudioEngine.me().init(context, key);
					isInited = true;
					QttAudioEngine.me().setMicCodecParams("pcm", 1, 8000, 0);
					LogUtils.logTxt("android SDK =  "+Build.VERSION.SDK_INT);
					QttAudioEngine.me().enableSpeaker(true);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						QttAudioEngine.me().enableAudioCompatibilityMode(true);
						enableNoiseGate(true);
						QttAudioEngine.me().setEchoDelay(205);
					}else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						enableNoiseGate(true);
						LogUtils.logTxt("android Build.BRAND =  "+Build.BRAND);
						if (Build.BRAND.equals("Allwinner")) {
							setNoiseGateThres(0.05f);
						}else{
							setNoiseGateThres(0.01f);
						}
					}
				
				} catch (QttException e) {
					e.printStackTrace();
				}
			}
			
		}.start();
		
	}
    /**
     * Creates the stream once and registers the microphone callback. The callback copies captured
     * bytes into recordBuf and sends a fresh array once at least 3072 bytes are gathered; for
     * example, three 1024-byte captures yield one 3072-byte message.
     */
    void newtQttStream(){
    	if (qttAudioStream == null) {
    		qttAudioStream = QttAudioEngine.me().createStream();
        	qttAudioStream.setCodecParams("pcm", 1, 8000, 0);

            QttAudioEngine.me().setMicCaptureCb(new QttCaptureCallbak() {
				
				@Override
				public void onCapture(byte[] buf, int len, Object userdata) {
					AudioMessage am = new AudioMessage();
					System.arraycopy(buf, 0, recordBuf, recordIndex,len);
					recordIndex += len;
					if (recordIndex >= 1024*3) {
						byte mBuf[] = new byte[recordIndex];
						System.arraycopy(recordBuf, 0, mBuf, 0,recordIndex);
						am.sendMsg(mBuf);
						recordIndex = 0;
					}
				}
			}, qttAudioStream);
    		
		}
		
    }
	/**
	 * Does nothing before initialisation finishes or while already recording. recordIndex is reset
	 * so bytes left from an earlier call are not sent. Versions before Ice Cream Sandwich get an
	 * output volume of 8.0 instead of 1.0.
	 */
	public void startQttRecord(){
		if (!isInited) {
			return;
		}
		newtQttStream();
		if (qttAudioStream != null && !isRecording) {
			LogUtils.logTxt("@@@qtt startQttRecord");
			if (isDoubleStream) {
				try {
					// Closes a file left open by an earlier recording before opening it again.
					if (rec_fos != null) {
						rec_fos.close();
						rec_fos = null;
					}
					recordStream = QttAudioEngine.me().createStream();
					recordStream.setCodecParams("pcm", 1, 8000, 0);
					recordStream.setCaptureCb(new QttCaptureCallbak() {
						
						@Override
						public void onCapture(byte[] buf, int len, Object userdata) {
							
						}
					}, null);
					rec_fos = new FileOutputStream(new File("/sdcard/qtt.pcm"));
					recordStream.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			recordIndex = 0;
			int ret = qttAudioStream.start();
			isRecording = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				qttAudioStream.setOutputVolume(8.0f);
				qttAudioStream.setInputVolume(1.0f);
			}else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				qttAudioStream.setOutputVolume(1.0f);
				qttAudioStream.setInputVolume(1.0f);
			}else{
				qttAudioStream.setOutputVolume(1.0f);
				qttAudioStream.setInputVolume(1.0f);
			}
			LogUtils.logTxt("@@@qtt startQttRecord ret="+ret);
		}
	}
	/**
	 * Applies only while recording; a value set earlier is dropped, not remembered.
	 */
	public void setInputVolume(float val){
		if (qttAudioStream != null && isRecording) {
			LogUtils.logTxt("@@@qtt setInputVolume volume="+val);
			qttAudioStream.setInputVolume(val);
		}
	}
	public void setOutVolume(float val){
		if (qttAudioStream != null && isRecording) {
			
			LogUtils.logTxt("@@@qtt setOutputVolume volume="+val);
			qttAudioStream.setOutputVolume(val);
		}
	}
	public void enableNoiseGate(boolean val){
		LogUtils.logTxt("@@@qtt enableNoiseGate ="+val);
		if (isInited) {
			QttAudioEngine.me().enableNoiseGate(val);
		}
	}
	/**
	 * Unlike enableNoiseGate, this calls the engine without checking isInited.
	 */
	public void setNoiseGateThres(float val){
		LogUtils.logTxt("@@@qtt setNoiseGateThres ="+val);
		QttAudioEngine.me().setNoiseGateThres(val);
		
	}
	/**
	 * isRecording is cleared first, so playback and the volume setters stop using the stream. The
	 * stream object is kept for the next startQttRecord.
	 */
	public void stopQttRecord(){
		LogUtils.logTxt("@@@qtt stopQttRecord ");
		if (qttAudioStream != null && isRecording) {
			isRecording = false;
			if (isDoubleStream) {
				try {
					if (rec_fos != null) {
						rec_fos.close();
						rec_fos = null;
					}
					recordStream.stop();
					recordStream.free();
					recordStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
			}
			LogUtils.logTxt("@@@qtt stopQttRecord ----in");
			qttAudioStream.stop();
		}
		
	}
	
	/**
	 * Frees the stream before the engine, and only if a stream was created.
	 */
	public void destroyQttAudio(){
		if (qttAudioStream != null) {
			qttAudioStream.free();
			qttAudioStream = null;
			QttAudioEngine.me().free();
		}
	}
	/**
	 * Plays only while recording and feeds the engine at most 3072 bytes per call. For example, a
	 * 7000-byte buffer is played as 3072, 3072 and 856.
	 */
	public void playQttAudio(byte[] buf){
		log(" playQttAudio rec buf size = "+buf.length);
		if (qttAudioStream != null && isRecording) {
			log("@@@qtt  playQttAudio rec buf ......"+buf.length);
			int len = buf.length;
			int send = 1024 * 3;
			int sended = 0;
			int cnt = 0;
			//不能超过三k..
			while (sended < len) {
				cnt = len - sended;
				if (cnt > send) {
					cnt = send;
				}
				qttAudioStream.playBuffer(buf,sended, cnt);
				sended += cnt;
			}
		}
	}
	
	public void log(String log ){
		System.out.println("###>:AudioUtils:"+log);
	}
}
