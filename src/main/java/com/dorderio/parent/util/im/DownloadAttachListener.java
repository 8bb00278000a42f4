/*
 * Follows one download run by an AttachDownloader, keeping the matching Attachment record in step
 * and sending a local broadcast at each stage. The record is looked up once, by the downloader's
 * fileCode or, when that is empty, by its fileId. It is saved on start, finish and error, while
 * progress changes it only in memory. Start, progress and fail broadcasts need a fileCode; finish
 * falls back to fileId.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.db.Attachment;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;

public class DownloadAttachListener
{
	private Attachment attachment;
	private double progress;
	private AttachDownloader downloader;
	private int retryTimes = 0;
	private Gson gson;
	
	public DownloadAttachListener(AttachDownloader downloader)
	{
		this.downloader = downloader;
		gson = Utility.CreateGson();
		if(TextUtils.isEmpty(downloader.fileCode)){
			attachment = ServerHelper.LoadAttachmentByServerId(downloader.fileId, downloader.app.getApplicationContext());
		}else{
			attachment = ServerHelper.LoadAttachmentById(downloader.fileCode, downloader.app.getApplicationContext());
			
		}
	}
	
	public void onConnected()
	{
		System.out.println("连接服务器成功！");
	}
	
	public void onStart()
	{
		System.out.println("开始下载，文件大小：" + downloader.fileSize);
		progress = 0;
		if(attachment != null)
		{
			// The long size passes through its text into an int, so a size above Integer.MAX_VALUE
			// throws. That exception is outside the try and reaches the caller.
			attachment.setFile_size(Integer.parseInt(downloader.fileSize + ""));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		
		try
		{
			
			if(!TextUtils.isEmpty(downloader.fileCode)){
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
						"com.dorderio.parent.attachmentDownloadStart", downloader.fileCode);
			}
		} catch(Exception ex) {Utility.DebugError(ex);}
	}
	
	public void onProgress(long downloadSize)
	{
		System.out.println("已下载：" + downloadSize);
		if(attachment != null)
		{
			attachment.setFile_transferred_size(Integer.valueOf(downloadSize + ""));
		}
		// The percent uses whole-number long division, and a broadcast goes out each time it rises
		// by at least 5 points. With fileSize 2000, 120 bytes gives 6 (sent), 220 gives 11 (sent),
		// and 300 gives 15 (not sent). A fileSize of zero makes this division throw.
		if(downloadSize * 100 / downloader.fileSize - progress >= 5)
		{
			progress = downloadSize * 100 / downloader.fileSize;
			try
			{
				if(!TextUtils.isEmpty(downloader.fileCode)){
					BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
							"com.dorderio.parent.attachmentDownloadProgress", downloader.fileCode + "," + progress);
				}
			} catch(Exception ex) {Utility.DebugError(ex);}
		}
	}
	
	public void onFinish()
	{
		System.out.println("下载完毕。");
		if(attachment != null)
		{
			attachment.setFile_transferred_size(Integer.parseInt(downloader.fileSize + ""));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		try
		{
			if(!TextUtils.isEmpty(downloader.fileCode)){
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
						"com.dorderio.parent.attachmentDownloadFinish", new String [] { "args", "filePath" }, 
						new String [] { downloader.fileCode, downloader.fileName });
			}else if(downloader.fileId > 0){
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
						"com.dorderio.parent.attachmentDownloadFinishById", new String [] { "args", "filePath" }, 
						new String [] { downloader.fileId+"", downloader.fileName });
			}
		} catch(Exception ex) {Utility.DebugError(ex);}
	}
	
	public void onError(String errMsg)
	{
		System.out.println("发生错误：" + errMsg);
			
		{
		try
		{
			// Deletes the file named fileName plus ".part" when it exists, before marking the
			// record failed.
			File file = new File(downloader.fileName + ".part");
			if(file.exists())
				file.delete();
			if(attachment != null)
			{
				attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
				ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
			}
			if(!TextUtils.isEmpty(downloader.fileCode)){
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentDownloadFail", downloader.fileCode);
			}
		} catch(Exception ex) {Utility.DebugError(ex);}
		}
	}
}
