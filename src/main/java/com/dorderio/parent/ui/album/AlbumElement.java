/*
 * Read-only holder for one album entry filled by Gson from the album list reply; it has no
 * setters, so its values only come from that parsing.
 */
package com.dorderio.parent.ui.album;

/**
 * 相册中的一项：type 为 "folders"（相册夹，conver_code 为封面）或 "photos"（照片，file_code 为文件）；
 * transferring 非 0 时表示正在传输，progress 为进度百分比。
 */
public class AlbumElement {
	private int id;
	private String type;
	private String name;
	private String conver_code;
	private String file_code;
	private int transferring;
	private double progress;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getConver_code() {
		return conver_code;
	}

	public String getFile_code() {
		return file_code;
	}

	public int getTransferring() {
		return transferring;
	}

	public double getProgress() {
		return progress;
	}
}
