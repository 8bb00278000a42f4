package com.dorderio.parent.im.messages;

/**
 * Request under app "sys" and service "sendFile" that opens a chat file upload on the file socket;
 * fileCode is the local message id. groupType and groupId stay out of the JSON until set.
 */
public class SendFileMsg extends RequestMsg {
	private int receiverId;
	private String fileName;
	private long fileSize;
	private String fileType;
	private int seconds;
	private String groupType;
	/**
	 * Boxed so that it stays null until setGroupId is called.
	 */
	private Integer groupId;
	private String fileCode;

	public SendFileMsg(){
		super("sys", "sendFile");
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	/**
	 * Takes an int and stores it boxed; once this is called, groupId can no longer go back to
	 * null.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

}
