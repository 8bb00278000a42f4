package com.dorderio.parent.ui.renxin;

import java.io.Serializable;

/**
 * One row of the 任信 home lists and pickers: a system box, a tag (with its colour), a folder, a
 * template category or a template (with its category_id). Gson fills it from the server's
 * id, name, color, category_id and unread_num; checked and clickable are the pickers' own state.
 */
public class RenXinFolderElement implements Serializable {
	/**
	 * Integer rather than int so that a value missing from the JSON stays null.
	 * RenXinTemplateActivity relies on this: a null category_id marks a category header, not a
	 * template.
	 */
	private Integer id;
	private String name;
	private String color;
	private Integer category_id;
	/**
	 * A plain int, so rows built without a count, and tags and folders from the server without
	 * unread_num, read as 0.
	 */
	private int unread_num;
	private boolean checked;
	private boolean clickable;

	public RenXinFolderElement() {
	}

	/** A system box or mail folder: n is its unread count. */
	public RenXinFolderElement(String name, int n) {
		this.name = name;
		this.unread_num = n;
	}

	/** A tag. */
	public RenXinFolderElement(String name, int id, String color) {
		this.name = name;
		this.id = id;
		this.color = color;
	}

	/** A folder. */
	public RenXinFolderElement(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** A colour of the tag colour grid. */
	public RenXinFolderElement(String color, boolean checked) {
		this.color = color;
		this.checked = checked;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getCategory_id() {
		return category_id;
	}

	public int getUnread_num() {
		return unread_num;
	}

	public void setUnread_num(int unread_num) {
		this.unread_num = unread_num;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Only the pickers and the colour grid set this. Gson leaves it false.
	 */
	public void setIsChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
