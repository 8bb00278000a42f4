/*
 * Downloads one file from the server over a raw TCP socket on a named background thread, resuming
 * where it stopped when a pass ends early. run replaces any existing file with an empty one.
 * download then sends a JSON request with the caller's thumbnail flag, reads a one-line JSON reply
 * carrying the size, and appends the raw bytes that follow. readcount and downcount are fields, so
 * each retry continues after the bytes already written, for at most five passes.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.ReceiveFileMsg;
import com.dorderio.parent.im.messages.ReceiveFileRetMsg;
import com.dorderio.parent.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IMFileReceiver implements Runnable
{
	// 主线程
	private Thread threadMain;
	private ReceiveFileListener listener;
	
	public IMFileReceiver(MeansApplication app, int fileId, String fileName, int thumbnail)
	{
		this.app = app;
		this.fileId = fileId;
		this.fileName = fileName;
		this.thumbnail = thumbnail;
		listener = new ReceiveFileListener(this);
	}
	
	public void start()
	{
		// 创建主线程
		threadMain = new Thread(this);
		threadMain.setName("IMFileReceiver");
		threadMain.start();
	}

	@Override
	public void run()
	{
		try 
		{
			// 先创建文件
			File file = new File(fileName);
			if(file.exists())
				file.delete();
			// Parent folders come first, since createNewFile throws when the directory is missing.
			file.getParentFile().mkdirs();
			file.createNewFile();
			// 开始下载
			download();
		} 
		catch (Exception exp) 
		{
			System.out.println("下载文件时发生意外错误：" + exp.getMessage());
			if(listener != null)
				listener.onError(exp.getMessage());
		}
	}
	
	private Socket socket;
	public long fileSize;
	public String fileName;
	public int fileId;
	public MeansApplication app;
	private long readcount = 0;
	private int downcount = 0;
	public int thumbnail;
	
	public void download() throws Exception
	{
		boolean isError = false;
		System.out.println("第 " + (downcount + 1) + " 次下载，文件读取开始位置：" + readcount);
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr())
				, app.getTcpServerPort()), 10000);
		try 
		{
			if(listener != null)
				listener.onConnected();
			
			ReceiveFileMsg msg = new ReceiveFileMsg();
			msg.setSessionId(app.getSessionId());
			msg.setId(fileId);
			// From the second pass on, the request carries start equal to the bytes already
			// written.
			if(readcount > 0)
				msg.setStart(readcount);
			msg.setThumbnail(thumbnail);
			downcount++; 
			OutputStream os = socket.getOutputStream();
			os.write(IMPackage.encode(1,
					new Gson().toJson(msg).getBytes()));
			os.flush();

			// 等待响应
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String ret = br.readLine(); 
			Utility.DebugMsg("下载文件：" + ret);
			
			ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
			if(msgRet.getCode() == 0)
			{
				// 开始下载
				fileSize = msgRet.getFileSize();
				// onStart fires only on the first pass; a resumed pass opens the file in append
				// mode and adds to it.
				if(listener != null && readcount == 0)
					listener.onStart();
				InputStream is = socket.getInputStream();
				FileOutputStream fon = new FileOutputStream(fileName, true);
				try 
				{
					byte[] bytes = new byte[1024];
					// A single zero byte goes out after the reply line is read and before any file
					// data is read.
					os.write(0);
					os.flush();
					while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) 
					{
						int readRet = is.read(bytes, 0, bytes.length);
						if(readRet == -1)
							break;
						fon.write(bytes, 0, readRet);
						readcount += readRet;
						if(listener != null)
							listener.onProgress(readcount);
					}
				}
				finally
				{
					fon.close();
				}
			}
			else
			{
				System.out.println(msgRet.getMessage());
				if(listener != null)
					listener.onError(msgRet.getMessage());
				isError = true;
			}
		}
		finally
		{
			socket.close();
		}
		
		if(!isError)
		{
			// After a short pass, a cleared session id ends with an offline error. Otherwise the
			// method waits one second and calls itself again while fewer than 5 passes have run.
			// With fileSize 10000 and a first pass stopping at 4096, pass two requests start 4096
			// and appends the rest.
			if(readcount == fileSize)
			{
				if(listener != null)
					listener.onFinish();
			}
			else if(TextUtils.isEmpty(app.getSessionId()))
			{
				if(listener != null)
					listener.onError("下载失败，用户已离线。");
			}
			else if(downcount < 5)
			{
				// 再次下载
				Thread.sleep(1000);
				download();
			}
			else
			{
				if(listener != null)
					listener.onError("下载失败，请稍后再试。");
			}
		}
	}
}
