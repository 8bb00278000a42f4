/*
 * Holds one discussion entry. Gson fills it from a response, or the setters fill it when an entry
 * is built on the device. Object fields stay null and primitive fields stay 0 when a value is
 * absent, so readers cannot tell a missing number from a real zero. Only id can be set without
 * being read back here.
 */
package com.dorderio.parent.ui.renxin;

import java.util.Date;

/**
 * One entry of a 任信 discussion (taskmsg/getDiscussList rows[]): type is text, location, voice,
 * photo, file or html. file_path is only known on this device (a local post or a download).
 */
public class Discuss {
	/**
	 * There is a setter but no getter here; as an int, an absent id is 0.
	 */
	private int id;
	/**
	 * Parsed by whatever Gson instance fills the object; stays null when absent.
	 */
	private Date createtime;
	/**
	 * An Integer, so an absent creator stays null, unlike the primitive fields below.
	 */
	private Integer creater_id;
	private String creater_name;
	private String type;
	private String content;
	private String location_address;
	/**
	 * A primitive double: any entry without a location reads as 0.0 here and in
	 * location_longitude, just like a real zero coordinate.
	 */
	private double location_latitude;
	private double location_longitude;
	/**
	 * The name the file has on the server, separate from file_path, which is where the file sits
	 * on this device.
	 */
	private String file_code;
	private String file_name;
	private String file_path;
	/**
	 * A long, so it is 0 when the entry has no file.
	 */
	private long file_size;
	/**
	 * An int that is 0 when the entry is not voice or the length is missing.
	 */
	private int voice_seconds;

	public void setId(int id) {
		this.id = id;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Integer getCreater_id() {
		return creater_id;
	}

	public void setCreater_id(Integer creater_id) {
		this.creater_id = creater_id;
	}

	public String getCreater_name() {
		return creater_name;
	}

	public void setCreater_name(String creater_name) {
		this.creater_name = creater_name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLocation_address() {
		return location_address;
	}

	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}

	public double getLocation_latitude() {
		return location_latitude;
	}

	public void setLocation_latitude(double location_latitude) {
		this.location_latitude = location_latitude;
	}

	public double getLocation_longitude() {
		return location_longitude;
	}

	public void setLocation_longitude(double location_longitude) {
		this.location_longitude = location_longitude;
	}

	public String getFile_code() {
		return file_code;
	}

	public void setFile_code(String file_code) {
		this.file_code = file_code;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public long getFile_size() {
		return file_size;
	}

	public void setFile_size(long file_size) {
		this.file_size = file_size;
	}

	public int getVoice_seconds() {
		return voice_seconds;
	}

	public void setVoice_seconds(int voice_seconds) {
		this.voice_seconds = voice_seconds;
	}
}
