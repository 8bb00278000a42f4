/*
 * Share record filled by Gson; OtherShareActivity lists these records and passes create_name and
 * create_uid on to the next screen.
 */
package com.dorderio.parent.ui.netdisc;

import java.util.Date;

/**
 * 共享记录：共享人（create_uid、create_name），以及权限的拥有者（owner_type 为 user、dep、role 或
 * temp_group）和截止时间
 */
public class NetDiskShareInfo {
	/**
	 * Boxed, so it is null when the field is absent; OtherShareActivity unboxes it with intValue
	 * on a tap.
	 */
	private Integer create_uid;
	private String create_name;
	private String owner_type;
	private Integer owner_id;
	private String owner_name;
	private Date end_time;
	private boolean checked;

	public Integer getCreate_uid() {
		return create_uid;
	}

	public String getCreate_name() {
		return create_name;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public Integer getOwner_id() {
		return owner_id;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public Date getEnd_time() {
		return end_time;
	}

	public boolean isChecked() {
		return checked;
	}
}
