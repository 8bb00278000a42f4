/*
 * Records the progress of an IMFileSender upload on the local Msg row loaded by msgId and
 * broadcasts each state as the message's JSON for the chat UI. Start and finish store the file
 * size, status and, when present, the server-assigned id and receiver count. Progress changes only
 * the in-memory copy, and broadcasts are throttled to steps of 5 percentage points.
 */
package com.dorderio.parent.util.im;

import com.google.gson.Gson;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

public class SendFileListener {
	
	private IMFileSender	uploader;
	
	private Msg msg;
	
	private double progress;
	
	private Gson gson;


	public SendFileListener(IMFileSender uploader) {
		this.uploader = uploader;  
		this.gson=Utility.CreateGson();
		//加载数据库消息对象
		msg=MessageHelper.loadMsgById(uploader.msgId, uploader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + uploader.fileSize);
		progress = 0;	
		// 修改消息数据状态信息，并向UI更新消息传输状态
		msg.setFile_size(uploader.fileSize);
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		// 服务器已分配ID时，同时更新ID和接收者的数量
		if(uploader.serverId > 0){
			msg.setServer_id(uploader.serverId);
			msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());	
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				 "com.dorderio.parent.chatFileStart", gson.toJson(msg));
	}

	public void onProgress(long uploadSize) {
		Utility.DebugMsg("已传输"+uploadSize);
		// 修改消息数据信息，并向UI更新消息传输状态
		msg.setFile_transferred_size(uploadSize);
		// 只有超过上次更新5%以后，才向界面推送传输进度
		if (uploadSize * 100 / uploader.fileSize - progress >= 5) {
			progress = uploadSize * 100 / uploader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
					"com.dorderio.parent.chatFileProgress", gson.toJson(msg));
		}
	}

	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		
		// 修改消息数据信息，并向UI更新消息传输状态
		msg.setFile_transferred_size(uploader.fileSize);
		msg.setTransfer_status(MessageHelper.Transfer_status_success);
		// 服务器已分配ID时，同时更新ID和接收者的数量
		if(uploader.serverId > 0){
			msg.setServer_id(uploader.serverId);
			msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				 "com.dorderio.parent.chatFileFinish", gson.toJson(msg));
		
	}

	public void onError(String errMsg) {
		Utility.DebugMsg( "发生错误：" + errMsg);
		// 修改消息数据信息，并向UI更新消息传输状态
		try{
		msg.setTransfer_status(MessageHelper.Transfer_status_fail);
		MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				 "com.dorderio.parent.chatFileFail", gson.toJson(msg ));
		}catch(Exception ex){
			Utility.DebugError(ex);
		}
	}

}
