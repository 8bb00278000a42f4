/*
 * Uploads one local file to the server over a raw TCP socket on a background thread, reporting
 * each stage to an UploadFileListener built around this object. start spawns the thread and run
 * calls upload. upload does the whole exchange on one connection: it sends a JSON request, waits
 * for a one-line reply, streams the file bytes, and reads a one-line JSON result. Callbacks run on
 * that thread in the order onConnected, onStart, repeated onProgress, then onFinish or onError.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.NetdiskResponseMsg;
import com.dorderio.parent.im.messages.ResponseMsg;
import com.dorderio.parent.im.messages.UploadFileMsg;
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

public class DiskFileUploader implements Runnable {
	
	// 主线程
		private Thread threadMain;
		private UploadFileListener listener;
		
		public DiskFileUploader(MeansApplication app, int look, String fileName,String fileCode,int id) {
			this.app = app;
			this.fileName = fileName;
			this.fileCode = fileCode;
			this.id = id;
			this.look = look;
			listener = new UploadFileListener(this);
		}
		
		public void start() {
			// 创建主线程
			threadMain = new Thread(this);
			threadMain.start();
		}
		
		
		

		@Override
		public void run() {
			try 
			{
				// Any exception reaches the listener as its message. That includes a failed
				// connect, a missing file, or a null reply line when the server closes the
				// connection.
				upload();
			} 
			catch (Exception exp) 
			{
				System.out.println("上传文件时发生意外错误：" + exp.getMessage());
				if(listener != null)
					listener.onError(exp.getMessage());
			}
		}
		

		
		
		
		
	
		private Socket socket;
		
		public String fileName;
		public MeansApplication app;
		public String fileCode;
		/**
		 * Set from the file length inside upload, so it is zero until the request is built.
		 */
		public long fileSize;
		public int id;
		/**
		 * Holds the server's final reply after a transfer; it is not set when the first reply is
		 * not "ok" or the result code is non-zero.
		 */
		public NetdiskResponseMsg nrm;
		public int look;
		
		
		public void upload() throws Exception
		{
			
			boolean isError = false;
			socket = new Socket();
			// Connects with a 10000 ms timeout; the finally below closes the socket on every
			// outcome after the connect.
			socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr())
					, app.getTcpServerPort()), 10000);
			try 
			{
				if(listener != null)
					listener.onConnected();
				
				String serviceName = "personal/uploadFile";
				
				// look equal to 1 selects the public service; any other value keeps the personal
				// one.
				if(look ==1){
					serviceName = "public/uploadFile";
				}
				
				UploadFileMsg msg = new UploadFileMsg(serviceName);
				msg.setSessionId(app.getSessionId());
				msg.setFolderId(id);
				File file = new File(fileName);
				msg.setFileName(file.getName());
				fileSize = file.length();
				msg.setFileSize(fileSize);
				msg.setFileCode(fileCode);
				OutputStream os = socket.getOutputStream();
				os.write(IMPackage.encode(1,
						new Gson().toJson(msg).getBytes()));
				os.flush();
				
				// 等待响应
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String ret = br.readLine(); 
				Utility.DebugMsg(ret);
				
				ResponseMsg mRet = null;
				// A reply with text before its JSON, such as "xx{...}", is cut to start at the
				// brace and parsed for its message, so it can never equal "ok". A reply that
				// already starts with "{" is not parsed, and its whole text becomes the error.
				if(ret.contains("{") && ret.indexOf("{")!=0){
					ret = ret.substring(ret.indexOf("{"), ret.length());
					mRet = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
				}
				
				if(ret.equals("ok")){
					// 开始上传
					if(listener != null)
						listener.onStart();
					
					FileInputStream fin = new FileInputStream(fileName);
					long readcount = 0;
					try 
					{
						byte[] bytes = new byte[1024];
						Date lastReadDate = new Date();
						// Sends 1024-byte chunks until the count reaches the file length or the
						// session id is cleared. A 2500-byte file goes out as 1024, 1024 and 452
						// bytes, with progress 1024, 2048 and 2500.
						while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) 
						{
							int readRet = fin.read(bytes, 0, bytes.length);
							if(readRet != -1)
							{
								lastReadDate = new Date();
								os.write(bytes, 0, readRet);
								readcount += readRet;
								if(listener != null)
									listener.onProgress(readcount);
							}
							else
							{
								if(readcount == fileSize){
									Thread.sleep(50);
									break;
								}
								System.out.println("已上传文件大小与文件实际大小不一致。");
								// 超时30秒
								if(new Date().getTime() - lastReadDate.getTime() > 30000)
								{
									if(listener != null)
										listener.onError("上传失败，读取数据超时。");
									break;
								}
								Thread.sleep(50); 
								
							}
						}
						
						BufferedReader sockIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String result = sockIn.readLine(); 
						
						Utility.DebugMsg(result);
						// Text before the JSON result is dropped the same way as for the first
						// reply.
						if(result.indexOf("{")!=0){
							result = result.substring(result.indexOf("{"), result.length());
						}
						NetdiskResponseMsg msgRet = Utility.CreateGson().fromJson(result, NetdiskResponseMsg.class);
						if(msgRet.getCode() != 0)
						{
							Utility.DebugMsg(msgRet.getMessage());
							if(listener != null)
								listener.onError(msgRet.getMessage());
							isError = true;
							// Returning here skips onFinish; the finally blocks still close the
							// file and the socket.
							return;
						}else{
							nrm = msgRet;
						}
					}
					finally
					{
						fin.close();
					}
				}
				else
				{
					String err = ret;
					if(mRet!=null)
						err = mRet.getMessage();
					Utility.DebugMsg(err);
					if(listener != null)
						listener.onError(err);
					isError = true;
					return;
				}
			}
			finally
			{
				socket.close();
			}
			
			if(!isError)
			{
				if(listener != null)
					listener.onFinish();
			}
		}

}
