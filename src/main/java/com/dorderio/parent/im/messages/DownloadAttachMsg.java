/*
 * An attachment request fixed to app "sys" and service "app/downloadAttach" through the parent's
 * two-argument constructor. Callers set the file and app identifiers and a start position before
 * use. Until set, the ints and start read 0 and the strings read null.
 */
package com.dorderio.parent.im.messages;

public class DownloadAttachMsg extends RequestMsg{
	private String fileCode;
	private int fileId;
	private String appCode;
	private int appDataId;
	private long start;
	
	public DownloadAttachMsg(){
		super("sys", "app/downloadAttach");
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	
	
}
