package com.dorderio.parent.im.messages;

/**
 * App is always "netdisk"; the caller chooses the service ("personal/uploadFile" or
 * "public/uploadFile"). The file goes into folderId.
 */
public class UploadFileMsg extends RequestMsg {
	/**
	 * Defaults to 0 when setFolderId is never called.
	 */
	private int folderId;
	private String fileName;
	private long fileSize;
	private String fileCode;

	/**
	 * The service string is passed through unchecked.
	 */
	public UploadFileMsg(String service){
		super("netdisk", service);
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

}
