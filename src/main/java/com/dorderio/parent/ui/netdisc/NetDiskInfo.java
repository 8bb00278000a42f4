/*
 * Holds one folder or file row from a disk listing, filled by Gson from the server's fields and
 * then tagged on the client. The list screens set category and look right after parsing, then read
 * id, name, last_code and create_uid to move between folders, download files and build local
 * paths.
 */
package com.dorderio.parent.ui.netdisc;

import java.io.Serializable;
import java.util.Date;

/**
 * 网盘文件或文件夹（服务器的 folderList、fileList 行）。category、checked、transferring、progress、
 * lastModified 只在客户端使用。
 */
public class NetDiskInfo implements Serializable {
	/**
	 * Server id; the list screens send a folder's id as the folderId of the next listing and use 0
	 * for the root.
	 */
	private int id;
	private String name;
	/**
	 * The list screens overwrite this after parsing with the look they requested.
	 */
	private int look;// 0 个人，1 公共
	private int create_uid;
	private String creater_name;
	private Date create_time;
	private Date auth_create_time;// 共享时间
	private String last_code;// 最新版本的文件编号
	private long last_size;
	private int last_version;
	private Date last_update_time;

	/**
	 * Set only on the client; click handlers compare it with equals, so each listed row needs it
	 * set before it can be tapped.
	 */
	private String category;// folder 或 file
	private boolean checked;
	private int transferring;
	private double progress;
	private long lastModified;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLook() {
		return look;
	}

	public void setLook(int look) {
		this.look = look;
	}

	public int getCreate_uid() {
		return create_uid;
	}

	public String getCreater_name() {
		return creater_name;
	}

	public Date getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public Date getAuth_create_time() {
		return auth_create_time;
	}

	public String getLast_code() {
		return last_code;
	}

	public long getLast_size() {
		return last_size;
	}

	public int getLast_version() {
		return last_version;
	}

	public Date getLast_update_time() {
		return last_update_time;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean getChecked() {
		return checked;
	}

	public int getTransferring() {
		return transferring;
	}

	public void setTransferring(int transferring) {
		this.transferring = transferring;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
