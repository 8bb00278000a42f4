package com.dorderio.parent.im.messages;

/**
 * A chat message (chatMsg). A one-to-one message has receiverId and no groupType (groupId 0); a
 * group message has groupType and groupId. lastReadId and pcOnline are added by the client when
 * it fetches messages over HTTP.
 */
public class ChatMsg extends BroadcastMsg {
	private String senderName;
	private int senderSex;
	private int senderHeadId;
	private int receiverId;
	private int receiversCount;
	/**
	 * Null on a one-to-one message, where groupId reads 0, the same as int's default. groupType is
	 * what sets a group message apart.
	 */
	private String groupType;
	private int groupId;
	private String groupName;
	private String content;
	private String contentType;
	/**
	 * Not sent by the server in a push, so a pushed message reads 0 and null for these two fields.
	 */
	private int lastReadId;
	private String pcOnline;

	public String getSenderName() {
		return senderName;
	}

	public int getSenderSex() {
		return senderSex;
	}

	public int getSenderHeadId() {
		return senderHeadId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public int getReceiversCount() {
		return receiversCount;
	}

	public String getGroupType() {
		return groupType;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public int getLastReadId() {
		return lastReadId;
	}

	public String getPcOnline() {
		return pcOnline;
	}

}
