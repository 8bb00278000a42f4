package com.dorderio.parent.im.messages;

/**
 * A chat file (fileMsg): the chat fields plus the file's name, type (image, voice, video or
 * file), size, voice seconds, image size, and thumbnail 1 when the server keeps a thumbnail.
 */
public class FileMsg extends ChatMsg {
	private String fileName;
	private String fileType;
	/**
	 * A long, so sizes beyond 2 GiB fit. ReceiveFileMsg's start is a long to match it.
	 */
	private long fileSize;
	private int seconds;
	private int width;
	private int height;
	/**
	 * Ask for a thumbnail with ReceiveFileMsg only when this is 1; any other value means the
	 * server keeps none.
	 */
	private int thumbnail;

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getThumbnail() {
		return thumbnail;
	}

}
