package com.dorderio.parent.ui.renxin;

import java.io.Serializable;

/**
 * One field of a 任信 template (fields[]). type is text, textarea, number, money, password, email,
 * mobile, tel, postCode, idCard, date, time, datetime, user, dep, location, voice, barcode, list,
 * switch, photo, camera or file. A list or switch field keeps its options as comma-separated
 * texts and values; multi is 0 for a single choice. The 0/1 flags say whether to show the spacing
 * above and below, the label and the icon. A message stores the field's value under "field_<id>".
 */
public class TemplateBean implements Serializable {
	/**
	 * Nothing here assigns the fields. They are filled by reflection, so each name must match its
	 * key in the reply, e.g. top_spacing.
	 */
	private int id;
	private int index;
	private String name;
	private String type;
	private String texts;
	private String values;
	private int multi;
	private int top_spacing;
	private int bottom_spacing;
	/**
	 * These flags are ints holding 0 or 1, not booleans.
	 */
	private int show_label;
	private int show_icon;

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getTexts() {
		return texts;
	}

	public String getValues() {
		return values;
	}

	public int getMulti() {
		return multi;
	}

	public int getTop_spacing() {
		return top_spacing;
	}

	public int getBottom_spacing() {
		return bottom_spacing;
	}

	public int getShow_label() {
		return show_label;
	}

	public int getShow_icon() {
		return show_icon;
	}
}
