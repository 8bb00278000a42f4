/*
 * Does the same job as DownloadAttachListener for a DiskFileDownloader, keyed only by fileId. The
 * Attachment is loaded once by server id and saved on start, finish and error. Progress changes it
 * only in memory, and each stage sends a local broadcast.
 */
package com.dorderio.parent.util.im;

import com.dorderio.parent.db.Attachment;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;

public class DownloadFileListener
{
	private Attachment attachment;
	private double progress;
	private DiskFileDownloader downloader;
	
	public DownloadFileListener(DiskFileDownloader downloader)
	{
		this.downloader = downloader;
		attachment = ServerHelper.LoadAttachmentByServerId(downloader.fileId, downloader.app.getApplicationContext());
	}
	
	public void onConnected()
	{
		Utility.DebugMsg("连接服务器成功！");
	}
	
	public void onStart()
	{
		System.out.println("开始下载，文件大小：" + downloader.fileSize);
		progress = 0;
		if(attachment != null)
		{
			// Converting the long size through its text into an int throws above
			// Integer.MAX_VALUE; the conversion is outside the try, so the caller sees it.
			attachment.setFile_size(Integer.parseInt(downloader.fileSize + ""));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		try
		{
			// The start event uses the same action name as the fileCode-based listener but carries
			// the id as text.
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentDownloadStart", downloader.fileId+"");
		} catch(Exception ex) {Utility.DebugError(ex);}
	}
	
	public void onProgress(long downloadSize)
	{
		System.out.println("已下载：" + downloadSize);
		if(attachment != null)
		{
			attachment.setFile_transferred_size(Integer.valueOf(downloadSize + ""));
		}
		// The percent uses integer division, as in DownloadAttachListener. For fileSize 1000, 60
		// bytes gives 6, sent as "id,6.0" because progress is a double. A zero fileSize throws.
		if(downloadSize * 100 / downloader.fileSize - progress >= 5)
		{
			progress = downloadSize * 100 / downloader.fileSize;
			try
			{
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
						"com.dorderio.parent.attachmentDownloadProgressById", downloader.fileId + "," + progress);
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
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentDownloadFinishById", new String [] { "args", "filePath" }, 
					new String [] { downloader.fileId+"", downloader.fileName });
		} catch(Exception ex) {Utility.DebugError(ex);}
	}
	
	public void onError(String errMsg)
	{
		System.out.println("发生错误：" + errMsg);
		try
		{
			// Deletes the target file itself rather than a ".part" file, so an error leaves
			// nothing under that name.
			File file = new File(downloader.fileName);
			if(file.exists())
				file.delete();
			if(attachment != null)
			{
				attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
				ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
			}
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentDownloadFailById", new String [] { "args", "message" }, 
					new String [] { downloader.fileId+"", errMsg });
		} catch(Exception ex) {Utility.DebugError(ex);}
	}
}
