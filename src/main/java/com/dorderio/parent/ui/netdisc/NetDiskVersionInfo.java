/*
 * Plain record of one downloaded version, built with setters. Gson writes private fields, so
 * version, create_time and lastModified reach the stored JSON even though they have no getters.
 */
package com.dorderio.parent.ui.netdisc;

import java.util.Date;

/**
 * 已下载的网盘文件版本，以 JSON 存在文件缓存 taskmsg_netdisk 中（键为文件 id）
 */
public class NetDiskVersionInfo {
	private int version;
	private String name;
	private String code;
	private Date create_time;
	private long lastModified;

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
