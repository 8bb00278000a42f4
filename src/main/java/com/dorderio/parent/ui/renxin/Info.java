package com.dorderio.parent.ui.renxin;

import java.io.Serializable;

/**
 * An attachment or photo of a 任信 (taskmsg/get attachs[] and photos[]): the file code the IM file
 * server knows it by, its name and its size in bytes.
 */
public class Info implements Serializable {
	/**
	 * Serializable needs every field to be serializable too; a new field must be as well.
	 */
	private String code;
	private String name;
	private long size;

	/**
	 * The no-argument constructor lets Gson build an Info from JSON.
	 */
	public Info() {
	}

	public Info(String code, String name, long size) {
		this.code = code;
		this.name = name;
		this.size = size;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
