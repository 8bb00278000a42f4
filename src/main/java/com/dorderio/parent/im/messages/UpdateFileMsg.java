package com.dorderio.parent.im.messages;

/**
 * App is always "netdisk"; the caller chooses the service ("personal/updateFile" or
 * "public/updateFile"). The upload replaces the content of fileId with a new version.
 */
public class UpdateFileMsg extends RequestMsg {
	private int fileId;
	private String fileName;
	private long fileSize;

	/**
	 * The service string is passed through unchecked and must be one of the two paths named above.
	 */
	public UpdateFileMsg(String service){
		super("netdisk", service);
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
