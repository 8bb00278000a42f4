package com.dorderio.parent.ui.renxin;

import java.io.Serializable;

/**
 * One receiver of a 任信 (taskmsg/get receiversInfo[] and curReceiver). receiver_type: 0 接收人,
 * 1 抄送人, 2 密送人; status: 0 未收, 1 未读, 2 已读, 3 已回复, 4 已办, 5 已搁置.
 */
public class ReceiverInfo implements Serializable {
	private Integer receiver_id;
	private String receiver_name;
	/**
	 * Integers, so missing values stay null. Unbox them only after a null check.
	 */
	private Integer receiver_type;
	private Integer status;

	public Integer getReceiver_id() {
		return receiver_id;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	public Integer getReceiver_type() {
		return receiver_type;
	}

	public Integer getStatus() {
		return status;
	}
}
