package com.dorderio.parent.im.messages;

/**
 * Request under app "sys" and service "receiveFile" for a chat file by its server message id;
 * start resumes at a byte offset, thumbnail 1 asks for the image thumbnail.
 */
public class ReceiveFileMsg extends RequestMsg {
	/**
	 * The server message id of the file, as given by the FileMsg's getId.
	 */
	private int id;
	/**
	 * A byte offset into the file; 0 fetches it from the first byte.
	 */
	private long start;
	private int thumbnail;

	public ReceiveFileMsg(){
		// Fixed, so every instance is a receiveFile request.
		super("sys", "receiveFile");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setThumbnail(int thumbnail) {
		this.thumbnail = thumbnail;
	}

}
