/*
 * Tracks a DiskFileUploader transfer on the Attachment row for uploader.fileCode and broadcasts
 * start, progress, finish and failure keyed by that code. The uploader calls onStart, then
 * onProgress with running byte totals, then either onFinish or onError, and percentages are
 * computed from uploader.fileSize. The finish broadcast carries uploader.nrm as JSON. A failure to
 * broadcast the error is printed, not thrown.
 */
package com.dorderio.parent.util.im;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.db.Attachment;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class UploadFileListener {

	private DiskFileUploader uploader;

	private Attachment attachment;

	private double progress;

	private Gson gson;

	public UploadFileListener(DiskFileUploader uploader) {
		this.uploader = uploader;
		this.gson = Utility.CreateGson();
		// The attachment is looked up by file code (the uploader id is the folder's) and may be
		// null; database updates are then skipped.
		attachment = ServerHelper.LoadAttachmentById(uploader.fileCode, uploader.app.getApplicationContext());
	}

	public void onConnected() {
		System.out.println("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + uploader.fileSize);
		progress = 0;
		// 修改消息数据状态信息，并向UI更新消息传输状态
		if (attachment != null) {
			// The size is converted to int through a string, which throws when it exceeds the int
			// range.
			attachment.setFile_size(Integer.parseInt("" + uploader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				"com.dorderio.parent.attachmentUploadStart", uploader.fileCode);
	}

	public void onProgress(long uploadSize) {
		Utility.DebugMsg("已上传：" + uploadSize);
		// 修改消息数据信息，并向UI更新消息传输状态
		if (attachment != null) {
			attachment.setFile_transferred_size(Integer.valueOf("" + uploadSize));
		}
		// 只有超过上次更新5%以后，才向界面推送传输进度
		if (uploadSize * 100 / uploader.fileSize - progress >= 5) {
			progress = uploadSize * 100 / uploader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentUploadProgress", uploader.fileCode + "," + progress);
		}
	}

	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		// 修改消息数据信息，并向UI更新消息传输状态
		if (attachment != null) {
			// The final size is taken from fileSize and not from the last progress value, so the
			// row ends at the full length.
			attachment.setFile_transferred_size(Integer.parseInt("" + uploader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		try {
			// The finish broadcast is delayed 500 ms after the database update on the calling
			// thread, and an interrupt only skips the rest of the wait.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
		// Extras map "args" to the file code and "value" to the JSON of uploader.nrm.
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				"com.dorderio.parent.attachmentUploadFinish", new String[] { "args", "value" },
				new String[] { uploader.fileCode, gson.toJson(uploader.nrm) });
	}

	public void onError(String errMsg) {
		System.out.println("发生错误：" + errMsg);

		// 修改消息数据信息，并向UI更新消息传输状态
		if (attachment != null) {
			attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}

		// errMsg is the uploader's plain error text; it is sent on as the failure message.
		try {
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
					"com.dorderio.parent.attachmentUploadFail", new String[] { "args", "message" },
					new String[] { uploader.fileCode, errMsg });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
