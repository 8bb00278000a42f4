package com.dorderio.parent.ui.renxin;

/**
 * One option of a template list field: the text shown, the value stored, and whether it is ticked.
 */
public class DataListBean {
	private String text;
	private String value;
	/**
	 * A primitive, so an option whose JSON has no check starts unticked (false).
	 */
	private boolean check;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
