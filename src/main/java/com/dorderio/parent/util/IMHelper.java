/*
 * Static entry points for IM and file transfers. Each method builds one worker object from its
 * arguments, calls start() on it and returns nothing. Chat files use IMFileSender and
 * IMFileReceiver, attachments use AttachUploader and AttachDownloader, and disk files use
 * DiskFileDownloader, DiskFileUploader and DiskFileUpdateLoader. No result comes back to the
 * caller.
 */
package com.dorderio.parent.util;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.util.im.AttachDownloader;
import com.dorderio.parent.util.im.AttachUploader;
import com.dorderio.parent.util.im.DiskFileDownloader;
import com.dorderio.parent.util.im.DiskFileUpdateLoader;
import com.dorderio.parent.util.im.DiskFileUploader;
import com.dorderio.parent.util.im.IMFileReceiver;
import com.dorderio.parent.util.im.IMFileSender;

public class IMHelper {

	public static void sendFile(MeansApplication app, Integer receiverId,
			String fileName, String fileType, String msgId, int seconds,
			String groupType, int groupId) {

		// A null receiverId becomes 0, so unboxing into the sender's int argument cannot throw a
		// NullPointerException.
		IMFileSender fileSender = new IMFileSender(app, receiverId == null ? 0 : receiverId,
				fileName, fileType, msgId, seconds, groupType, groupId);

		fileSender.start();

	}

	public static void receiveFile(MeansApplication app, int fileId,
			String fileName, int thumbnail) {
		IMFileReceiver fileReceiver = new IMFileReceiver(app, fileId, fileName, thumbnail);
		fileReceiver.start();
	}

	public static void receiveFile(MeansApplication app, int fileId, String fileName) {
		// Convenience overload that passes 0 as the thumbnail argument.
		IMHelper.receiveFile(app, fileId, fileName, 0);
	}

	public static void uploadAttach(MeansApplication app, String appCode,
			String fileName, String fileCode, int recordId, boolean onlyOne) {
		// Arguments are passed through unchanged to the uploader.
		AttachUploader uploader = new AttachUploader(app, appCode, fileName,
				fileCode, recordId, onlyOne);
		uploader.start();

	}

	public static void downloadAttach(MeansApplication app,
			int fileId, String fileCode, String fileName, String appCode, int recordId) {
		AttachDownloader downloader = new AttachDownloader(app, fileId, fileCode,
				fileName, appCode, recordId);
		downloader.start();
	}

	public static void downloadFile(MeansApplication app, int look, int fileId,
			String fileName, int createUid) {
		DiskFileDownloader downloader = new DiskFileDownloader(app, look, fileId,
				fileName, createUid);
		downloader.start();
	}

	public static void uploadFile(MeansApplication app, int look,
			String fileName, String fileCode, int id) {
		DiskFileUploader uploader = new DiskFileUploader(app, look, fileName,
				fileCode, id);
		uploader.start();
	}

	public static void updateFile(MeansApplication app, int look,
			String fileName, String fileCode, int fileId) {
		// Same arguments as uploadFile, but the last one is an existing fileId rather than a
		// record id, and they go to DiskFileUpdateLoader.
		DiskFileUpdateLoader uploader = new DiskFileUpdateLoader(app, look,
				fileName, fileCode, fileId);
		uploader.start();
	}

}
