package com.dorderio.parent.im.messages;

/**
 * A message from an application (appMsg). content is text here; when the server sends it as an
 * object, the reader falls back to AppMsgCustom. appName, iconCode, appId and msgGroup are filled
 * by the client from that object, never read from the wire.
 */
public class AppMsg extends BroadcastMsg {
	private String receiversId;
	private String appCode;
	private String appDataType;
	/**
	 * appDataId and lastReadId are primitives, so a value missing from the message reads as 0.
	 */
	private int appDataId;
	private String message;
	private String content;
	private int lastReadId;
	/**
	 * pcOnline, like lastReadId, has a setter, so the client can fill it as well as read it.
	 */
	private String pcOnline;
	private String appName;
	private String iconCode;
	/**
	 * appId and msgGroup are Integer, so they stay null when the content object does not carry
	 * them, unlike the int fields, which default to 0.
	 */
	private Integer appId;
	private Integer msgGroup;

	public void setReceiversId(String receiversId) {
		this.receiversId = receiversId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppDataType() {
		return appDataType;
	}

	public void setAppDataType(String appDataType) {
		this.appDataType = appDataType;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLastReadId() {
		return lastReadId;
	}

	public void setLastReadId(int lastReadId) {
		this.lastReadId = lastReadId;
	}

	public String getPcOnline() {
		return pcOnline;
	}

	public void setPcOnline(String pcOnline) {
		this.pcOnline = pcOnline;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public void setMsgGroup(Integer msgGroup) {
		this.msgGroup = msgGroup;
	}

}
