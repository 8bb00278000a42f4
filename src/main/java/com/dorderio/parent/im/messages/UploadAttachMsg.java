package com.dorderio.parent.im.messages;

/**
 * Request under app "sys" and service "app/uploadAttach" that uploads an attachment of an
 * application record (appCode, appDataId); onlyOne replaces the record's earlier attachments.
 */
public class UploadAttachMsg extends RequestMsg {
	private String appCode;
	private String fileName;
	private String fileCode;
	private long fileSize;
	/**
	 * Defaults to 0 when setAppDataId is never called.
	 */
	private int appDataId;
	/**
	 * Defaults to false, so earlier attachments are kept unless the caller sets it.
	 */
	private boolean onlyOne;

	public UploadAttachMsg(){
		super("sys", "app/uploadAttach");
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public void setOnlyOne(boolean onlyOne) {
		this.onlyOne = onlyOne;
	}

}
