/*
 * Reflects an AttachUploader's progress on the Attachment row found by the local id
 * uploader.fileCode and broadcasts each stage keyed by that file code. When no attachment is
 * found, the database writes are skipped and only broadcasts go out. Progress goes out as
 * "fileCode,percent" in steps of 5 points. Finish sends the app code with the file code, and
 * failure sends only the file code.
 */
package com.dorderio.parent.util.im;

import com.google.gson.Gson;
import com.dorderio.parent.db.Attachment;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

public class UploadAttachListener {

	private AttachUploader uploader;

	private Attachment attachment;

	private double progress;

	@SuppressWarnings("unused")
	private Gson gson;

	public UploadAttachListener(AttachUploader uploader) {
		this.uploader = uploader;
		this.gson = Utility.CreateGson();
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
			// The size goes through a decimal string into an int, so a value outside the int range
			// throws NumberFormatException.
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
			// Progress is kept only on the in-memory attachment and is persisted at finish or on
			// error.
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
			attachment.setFile_transferred_size(Integer.parseInt("" + uploader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		try {
			// The half-second pause comes after the database write and before the finish
			// broadcast, on the caller's thread.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
		// Extras map "appCode" to uploader.appCode and "args" to the file code.
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				"com.dorderio.parent.attachmentUploadFinish", new String[] {"appCode", "args" }, new String[] {uploader.appCode, uploader.fileCode });
	}

	public void onError(String errMsg) {
		System.out.println("发生错误：" + errMsg);

		// 修改消息数据信息，并向UI更新消息传输状态
		if (attachment != null) {
			attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}

		// Unlike the finish broadcast, the failure broadcast sends the file code as a plain
		// payload without the error text.
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(),
				"com.dorderio.parent.attachmentUploadFail", uploader.fileCode);
	}
}
