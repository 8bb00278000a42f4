package com.dorderio.parent.im.messages;

import java.util.HashMap;

/**
 * The same appMsg read with content as an object (keys such as content, title, appName, iconCode,
 * appId, msgGroup, msgId, appCode, appDataType, appDataId).
 */
public class AppMsgCustom extends BroadcastMsg {
	/**
	 * The field names match AppMsg so the same message fills either class; only the type of
	 * content differs.
	 */
	private String receiversId;
	private String appCode;
	private String appDataType;
	private int appDataId;
	private String message;
	/**
	 * Values are plain Objects, so each one read out by key must be cast by the caller.
	 */
	private HashMap<String, Object> content;
	private int lastReadId;
	private String pcOnline;

	public String getReceiversId() {
		return receiversId;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getAppDataType() {
		return appDataType;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public String getMessage() {
		return message;
	}

	public HashMap<String, Object> getContent() {
		return content;
	}

	public int getLastReadId() {
		return lastReadId;
	}

	public String getPcOnline() {
		return pcOnline;
	}

}
