/*
 * Turns the progress callbacks of an IMFileReceiver download into updates of the matching Msg row,
 * looked up by the server id held in downloader.fileId, and broadcasts each state as the message's
 * JSON. For an "image" message with a non-zero downloader.thumbnail, only the thumbnail status and
 * size fields change; otherwise the main file fields change. Start, finish and error persist the
 * row, while progress only changes it in memory. Progress broadcasts are throttled to steps of at
 * least 5 percentage points.
 */
package com.dorderio.parent.util.im;

import com.google.gson.Gson;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

public class ReceiveFileListener {

	private IMFileReceiver	downloader;
	
	private Msg msg;
	
	private double progress;
	
	private Gson gson;

	public ReceiveFileListener(IMFileReceiver downloader) {
		this.downloader = downloader; 
		this.gson= Utility.CreateGson();
		//加载数据库消息对象
		msg=MessageHelper.loadMsgByServerId(downloader.fileId, downloader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg( "连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始下载，文件大小：" + downloader.fileSize);
		progress = 0;	
		// 修改消息数据状态信息，并向UI更新消息传输状态
		if(msg==null){
			// The lookup in the constructor can come back empty, so it is tried again before the
			// row is first used.
			msg=MessageHelper.loadMsgByServerId(downloader.fileId, downloader.app.getApplicationContext());
		}		
		
		//如果是缩略图，则只修改缩略图的传输状态
		if(msg.getContent_type().equals("image")&&downloader.thumbnail!=0){
			msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_working);
		}
		else{
			msg.setTransfer_status(MessageHelper.Transfer_status_working);
		}
		MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
				"com.dorderio.parent.chatFileStart", gson.toJson(msg));


	}

	public void onProgress(long downloadSize) {
		// 修改消息数据信息，并向UI更新消息传输状态
		if(msg.getContent_type().equals("image")&&downloader.thumbnail!=0) {
			msg.setThumbnail_transferred_size(downloadSize);
		} else {
			msg.setFile_transferred_size(downloadSize);
		}
		// 只有超过上次更新5%以后，才向界面推送传输进度
		if (downloadSize*100 / downloader.fileSize - progress >= 5) {
			progress = downloadSize*100 / downloader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
					"com.dorderio.parent.chatFileProgress", gson.toJson(msg));
		}
	}
	public void onFinish() {
		Utility.DebugMsg("下载完毕。");
		
		// 修改消息数据信息，并向UI更新消息传输状态
		//如果是缩略图，则只修改缩略图的传输状态
		if(msg.getContent_type().equals("image")&&downloader.thumbnail!=0){
			// On finish the transferred size is forced to the full fileSize, whatever the last
			// progress value was.
			msg.setThumbnail_transferred_size(downloader.fileSize);
			msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
		}
		else{
			msg.setFile_transferred_size(downloader.fileSize);
			msg.setTransfer_status(MessageHelper.Transfer_status_success);
		}
		MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
				"com.dorderio.parent.chatFileFinish", gson.toJson(msg));
		
	}

	public void onError(String errMsg) {
		Utility.DebugMsg("发生错误：" + errMsg);
		if(msg==null){
			msg=MessageHelper.loadMsgByServerId(downloader.fileId, downloader.app.getApplicationContext());
		}
		// If the row still cannot be found, the error is only logged and no failure broadcast is
		// sent.
		if(msg==null){
			return;
		}
		// 修改消息数据信息，并向UI更新消息传输状态
		if (msg.getContent()!=null&&msg.getContent_type().equals("image")&&downloader.thumbnail!=0){
			msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_fail);		
		} else {
			msg.setTransfer_status(MessageHelper.Transfer_status_fail);
		}
		MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
				"com.dorderio.parent.chatFileFail", gson.toJson(msg));
		
	}

}
