package com.dorderio.parent.ui.renxin;

import java.util.Date;

/**
 * One row of a 任信 message list (taskmsg/getList). receive_status is the current user's own
 * receipt (1 未读, 2 已读, ...); check is the row's selection while the list is in selection mode.
 */
public class RenXinElement {
	private Integer id;
	private Integer template_id;
	private String title;
	private String content;
	private Integer sender_id;
	private String sender_name;
	private Date sendtime;
	private Integer status;
	/**
	 * An Integer, so a row without a receipt stays null and is not read as 0.
	 */
	private Integer receive_status;
	/**
	 * Not part of the server data. Each load builds new objects, so the check starts false and
	 * reloading clears the selection.
	 */
	private boolean check;

	public Integer getId() {
		return id;
	}

	public Integer getTemplate_id() {
		return template_id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSender_name() {
		return sender_name;
	}

	public Date getSendtime() {
		return sendtime;
	}

	public Integer getReceive_status() {
		return receive_status;
	}

	public void setReceive_status(int receive_status) {
		this.receive_status = receive_status;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
