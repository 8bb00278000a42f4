package com.dorderio.parent.ui.renxin;

import java.io.Serializable;

/**
 * The template a 任信 was written with (taskmsg/get template, taskmsg/getTemplate template).
 */
public class TemplateInfo implements Serializable {
	/**
	 * Filled by reflection, like TemplateBean, so the names must match the reply's keys.
	 */
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
