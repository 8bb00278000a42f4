/*
 * Uploads a local file to the IM server over a raw TCP socket on its own thread and reports each
 * stage to a SendFileListener. start() runs run() on a new thread, and run() turns any exception
 * thrown by upload() into one onError call. upload() connects, sends a framed SendFileMsg header,
 * and waits for a text line that must be "ok". It then streams the file in 1024-byte chunks and
 * reads one JSON ResponseMsg line. A code of 0 stores serverId and receiversCount, and onFinish
 * fires only after the socket has been closed.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.ResponseMsg;
import com.dorderio.parent.im.messages.SendFileMsg;
import com.dorderio.parent.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class IMFileSender implements Runnable {
	
	/**
	 * 上下文对象
	 */
	public MeansApplication app;
	
	/**
	 * 要上传的文件名
	 */
	public String fileName;
	
	/**
	 * 要上传的文件类型
	 */
	public String fileType;
	
	/**
	 * 接收方ID
	 */
	public int receiverId;
	
	/**
	 * 本次用户上传的操作代号
	 */
	public String msgId;
	
	/**
	 * 语音文件的秒数
	 */
	public int seconds = 0;
	
	/**
	 * 群组类型 
	 */
	public String groupType;
	
	/**
	 * 群组级别ID 
	 */
	public int groupId;
	
	
	/**
	 * 文件大小
	 */
	public long fileSize;
	
	private Thread threadMain;
	
	private Socket socket;
	
	
	/**
	 * 发送成功之后，服务器端为文件消息设置的唯一 ID
	 */
	public int serverId;
	/**
	 * 群群中有多少可以获得该文件消息的成员
	 */
	public int receiversCount;

	
	private SendFileListener listener;

	public IMFileSender(MeansApplication app,int receiverId, String fileName,String fileType,String msgId,int seconds,String groupType,int groupId) {
		this.app=app;
		this.fileName = fileName;
		this.fileType = fileType;
		this.receiverId = receiverId;
		this.msgId = msgId;
		this.seconds = seconds;
		this.groupType = groupType;
		this.groupId = groupId;
		// Created last because the listener's constructor reads app and msgId from this sender to
		// load the message row, so those fields must already be set.
		listener = new SendFileListener(this);
	}
	
	public void start() {
		threadMain = new Thread(this);
		threadMain.setName("IMFileSender");
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			upload();
		} catch (Exception  exp) {
			System.out.println("上传文件时发生意外错误：" + exp.getMessage());
			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void upload() throws Exception {
		boolean isOk = false;
		// With no session the upload stops before any socket is opened, and run() passes this text
		// to onError.
		if(TextUtils.isEmpty(app.getSessionId())){
			throw new Exception("客户端处于离线状态，请稍后再试");
		}
		socket = new Socket();
		// The connect attempt gives up after 10000 ms, and the resulting exception reaches onError
		// through run().
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()),app.getTcpServerPort().intValue()), 10000);
		try {
			if (listener != null)
				listener.onConnected();
			SendFileMsg sendFileMsg = new SendFileMsg();
			sendFileMsg.setReceiverId(receiverId);
			sendFileMsg.setSessionId(app.getSessionId());
			File file = new File(fileName);
			sendFileMsg.setFileName(file.getName());
			fileSize = file.length();
			sendFileMsg.setFileSize(fileSize);
			sendFileMsg.setFileType(fileType);
			sendFileMsg.setSeconds(seconds);
			// Group fields are sent only when set, so a direct message leaves them at the header's
			// defaults.
			if(groupType !=null){
				sendFileMsg.setGroupType(groupType);
			}
			if(groupId !=0){
				sendFileMsg.setGroupId(groupId);
			}
			sendFileMsg.setFileCode(msgId);
			
			Utility.DebugMsg("文件上传消息"+Utility.CreateGson().toJson(sendFileMsg));
			OutputStream os = socket.getOutputStream();
			// The header is frame type 1 built from plain Gson output, while the debug line above
			// uses the app's configured Gson.
			os.write(IMPackage.encode(1, new Gson().toJson(sendFileMsg).getBytes()));
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String ret = br.readLine();
			Utility.DebugMsg(ret);
			// Any reply other than "ok" is passed unchanged to onError, and no file bytes are
			// sent.
			if (ret.equals("ok")) {
				if (listener != null)
					listener.onStart();
				FileInputStream fin = new FileInputStream(fileName);
				long readcount = 0;
				try {
					byte[] bytes = new byte[1024];
					Date lastReadDate = new Date();
					while (true) {
						// Sending stops when the byte count reaches fileSize or when the session
						// is cleared mid-transfer, and both cases fall through to read the
						// server's reply.
						if (readcount < fileSize &&(! TextUtils.isEmpty(app.getSessionId()))) {
							int readRet = fin.read(bytes, 0, bytes.length);
							if (readRet != -1) {
								lastReadDate = new Date();
								os.write(bytes, 0, readRet);
								readcount += readRet;
								if (listener != null)
									listener.onProgress(readcount);
								continue;
							} else {
								if (readcount == fileSize) {
									Thread.sleep(50);
									continue;
								}
								// Reached when the file yields fewer bytes than the length read at
								// the start, and the read is retried every 50 ms.
								System.out.println("已上传文件大小与文件实际大小不一致。");
								long thinkTime = new Date().getTime() - lastReadDate.getTime();
								// The limit is 30000 ms since the last successful read; past it
								// onError fires, but the loop still goes on to read the server's
								// reply.
								if (thinkTime > 1000 * 30) {
									// 超时后仍读取服务器的应答
									if (listener != null) 
										listener.onError("上传失败，读取数据超时。");
								} else {
									Thread.sleep(50);
									continue;
								}
							}
						}

						// The server answers the streamed bytes with one JSON line that decides
						// success.
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String result = reader.readLine();
						Utility.DebugMsg(result);
						ResponseMsg msgRet = Utility.CreateGson().fromJson(result, ResponseMsg.class);
						if (msgRet.getCode() == 0) {
							isOk = true;
							serverId=msgRet.getMsgId();
							receiversCount=msgRet.getReceiversCount();
						
						} else{
							Utility.DebugMsg(msgRet.getMessage());
							if (listener != null)
								listener.onError(msgRet.getMessage());
						}
						// The loop always ends after one reply, whether it succeeded or failed.
						break;
					}
				} finally {
					fin.close();
				}
			} else {
				if (listener != null)
					listener.onError(ret);
			}
		} finally {
			socket.close();
		}
		// onFinish runs only after the socket is closed and only when the reply code was 0.
		if (listener != null && isOk)
			listener.onFinish();
	}
}
