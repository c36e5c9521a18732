/*
 * Runs the video channel as one shared instance on UDP port 6151, and the constructor starts the
 * receive thread as soon as the instance is created. The receive loop reassembles datagrams into
 * VideoMessage objects, just as the call channel does, and dispatches each valid one with the
 * sender's address. sendMsgInThread sends to the address held in mIp through the same socket.
 * decodeToJpeg turns a camera preview frame into JPEG bytes and passes them to VideoMessage for
 * sending.
 */
package com.belraren.udpvideo.receiver;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.belraren.udpvideo.message.Utils;
import com.belraren.udpvideo.message.VideoMessage;
import com.belraren.udpvideo.sender.SendVideoThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class VideoUtils {

	static int Port = 6151;
	DatagramSocket socket;
	InetAddress serverAddress;
	byte messageBuf[] = new byte[64 * 1024];
	byte recBuf[] = new byte[64 * 1024];
	static VideoUtils mVideoUtils;
	String mIp;
	boolean isRunning;
	SendVideoThread mSendThread;

	/**
	 * Creating the instance starts listening, so the first getInstance call opens port 6151.
	 */
	private VideoUtils() {
		mSendThread = SendVideoThread.getIntance();
		this.start();
	}

	public static VideoUtils getInstance() {
		if (mVideoUtils == null) {
			mVideoUtils = new VideoUtils();
		}
		return mVideoUtils;
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				DatagramPacket p = new DatagramPacket(recBuf, recBuf.length);
				int index = 0;
				long startTime = 0L;
				long curTime = 0L;
				isRunning = true;
				try {
					while (isRunning) {
						// A failure to open the socket is only logged; the receive that follows
						// then throws and ends the loop.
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
							log("read:len=" + len);
							curTime = System.currentTimeMillis();
							// Partial data older than 5000 ms is discarded before the new datagram
							// is appended.
							if (curTime - startTime > 5000 && index > 0) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							startTime = curTime;
							VideoMessage cm = new VideoMessage();
							// Keeps the copy inside the 65536-byte buffer: with index 60000 and
							// len 8000, 60000 > 57536, so it restarts at 0.
							if (index < 0 || index > messageBuf.length - len) {
								System.out.println("uart rest index: " + index + " -> 0");
								index = 0;
							}
							System.arraycopy(p.getData(), 0, messageBuf, index, len);
							index += len;
							index = cm.parseReveiveBuf(messageBuf, index);
							if (cm.getRecCheck()) {
								String ip = p.getAddress().getHostAddress();
								if (ip.length() < 6) {
									log("ip not normal ->" + ip + ",funNo:" + cm.getFunNo());
									continue;
								}
								log("read: data from " + p.getSocketAddress().toString());
								// The first valid sender becomes the peer address, and later
								// senders do not replace it unless setSenderIp is called.
								if (getSenderIp() == null) {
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
	 * Closing the socket makes a blocked receive throw, which ends the loop through the outer
	 * catch.
	 */
	void stop() {
		isRunning = false;
		if (socket != null) {
			socket.close();
		}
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

	/**
	 * mIp is resolved again on every send, and any resolve or send failure returns false.
	 */
	public boolean sendMsgInThread(byte[] buf) {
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
		DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddress, Port);
		try {
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
			log("sengMsg -> error " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The frame is always read as NV21, and the reported preview format is only logged. A 640x480
	 * NV21 frame is 640*480*1.5 = 460800 bytes.
	 */
	public void decodeToJpeg(byte[] data, Camera camera) {
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			int format = camera.getParameters().getPreviewFormat();
			log(">>>>>>format = " + format + "size=" + size.width + "," + size.height);
			YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Compresses the whole frame at JPEG quality 80.
			image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, stream);
			byte[] buf = stream.toByteArray();
			VideoMessage vm = new VideoMessage();
			vm.sendMsg(buf);
			log(">>>>>>yuv Size=" + data.length + ",jpeg Size = " + stream.size() + "," + buf.length);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void log(String log) {
		System.out.println("###>:VideoUtils:" + log);
	}
}
