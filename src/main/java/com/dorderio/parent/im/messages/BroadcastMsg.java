package com.dorderio.parent.im.messages;

import java.util.Date;

/**
 * Base of the messages the server pushes (chatMsg, fileMsg, appMsg, read receipts): type names
 * the kind, id is the server's message id.
 */
public class BroadcastMsg {
	private String type;
	/**
	 * id and senderId are primitives, so a missing value reads as 0 rather than null.
	 */
	private int id;
	private int senderId;
	/**
	 * A Date, not the raw text, so it is parsed when the message is read.
	 */
	private Date sendtime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public Date getSendtime() {
		return sendtime;
	}

	public void setSendtime(Date sendtime) {
		this.sendtime = sendtime;
	}

}
