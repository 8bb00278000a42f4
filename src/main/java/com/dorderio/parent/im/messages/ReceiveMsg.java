/*
 * A request set to app "sys" and service "receiveMsg" through setters. msgId reads 0 until set.
 */
package com.dorderio.parent.im.messages;

public class ReceiveMsg extends RequestMsg {

	private int msgId;
	
	public ReceiveMsg(){
		setApp("sys");
		setService("receiveMsg");
	}
	
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	
}
