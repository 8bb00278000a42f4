/*
 * A broadcast message that adds a sender's name, sex and head id, plus an appDataId, to what
 * BroadcastMsg carries. The int fields read 0 and senderName reads null until set.
 */
package com.dorderio.parent.im.messages;

public class ReadRetMsg extends BroadcastMsg{

	private String senderName;
	private int senderSex;
	private int senderHeadId;
	private int appDataId;
	
	public String getSenderName() {
		return senderName;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public int getSenderSex() {
		return senderSex;
	}
	public void setSenderSex(int senderSex) {
		this.senderSex = senderSex;
	}
	public int getSenderHeadId() {
		return senderHeadId;
	}
	public void setSenderHeadId(int senderHeadId) {
		this.senderHeadId = senderHeadId;
	}
	public int getAppDataId() {
		return appDataId;
	}
	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}
	
}
