/*
 * A request under app "netdisk" whose service name comes from the constructor argument, so one
 * class can back several services. fileId, start and createUid read 0 until set.
 */
package com.dorderio.parent.im.messages;

public class DownloadFileMsg extends RequestMsg {
	private int fileId;
	private long start;
	private int createUid;

	public DownloadFileMsg(String servie){
		super("netdisk", servie);
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}
	
}
