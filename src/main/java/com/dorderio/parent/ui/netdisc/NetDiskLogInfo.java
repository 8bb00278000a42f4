/*
 * Read-only log entry filled by Gson; NetDiskLogAdapter renders it and copes with any of the three
 * fields being null.
 */
package com.dorderio.parent.ui.netdisc;

import java.util.Date;

/**
 * 文件日志（listFileLog 的 dataPage.rows）：谁（user_name）在何时（create_time）做了什么（content）
 */
public class NetDiskLogInfo {
	private String user_name;
	private String content;
	private Date create_time;

	public String getUser_name() {
		return user_name;
	}

	public String getContent() {
		return content;
	}

	public Date getCreate_time() {
		return create_time;
	}
}
