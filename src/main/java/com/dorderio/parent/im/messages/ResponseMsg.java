package com.dorderio.parent.im.messages;

/**
 * Base of the server replies: code 0 is success, message tells the error; msgId and
 * receiversCount come with a sent chat file.
 */
public class ResponseMsg {
	private int code;
	private String message;
	/**
	 * A primitive int, so an absent msgId cannot be told apart from 0.
	 */
	private int msgId;
	private int receiversCount;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getReceiversCount() {
		return receiversCount;
	}

}
