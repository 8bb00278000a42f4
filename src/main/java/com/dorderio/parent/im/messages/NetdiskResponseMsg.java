/*
 * A response that adds a file's id, version, code and creation time to what ResponseMsg holds.
 * Setters store values as given. createtime is a Date returned by reference, so a caller editing
 * it changes this message.
 */
package com.dorderio.parent.im.messages;

import java.util.Date;

public class NetdiskResponseMsg extends ResponseMsg {

	private int fileId;
	private int version;
	private String fileCode;
	private Date createtime;
	
	
	public int getFileId() {
		return fileId;
	}
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getFileCode() {
		return fileCode;
	}
	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
