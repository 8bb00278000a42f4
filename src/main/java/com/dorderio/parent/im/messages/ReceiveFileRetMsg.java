package com.dorderio.parent.im.messages;

/**
 * Reply to a download request; on code 0 fileSize is the whole size of the file.
 */
public class ReceiveFileRetMsg extends ResponseMsg {
	private long fileSize;

	public long getFileSize() {
		return fileSize;
	}

}
