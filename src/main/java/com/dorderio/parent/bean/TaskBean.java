/*
 * Groups a task as it was assigned with arrays of its discussion and receive records, exposed
 * through plain getters and setters that hand back the same array objects they were given, so
 * callers share the stored arrays.
 */
package com.dorderio.parent.bean;

import com.dorderio.parent.db.Task;
import com.dorderio.parent.db.Task_discuss;
import com.dorderio.parent.db.Task_receive;

public class TaskBean {
	private Task sendInfo;//布置任务时的数据
	private Task_discuss[] discussInfoList;
	private Task_receive[] receiveInfoList;

	public Task_discuss[] getDiscussInfoList() {
		return discussInfoList;
	}
	public void setDiscussInfoList(Task_discuss[] discussInfoList) {
		this.discussInfoList = discussInfoList;
	}
	public Task getSendInfo() {
		return sendInfo;
	}
	public void setSendInfo(Task sendInfo) {
		this.sendInfo = sendInfo;
	}
	public Task_receive[] getReceiveInfoList() {
		return receiveInfoList;
	}
	public void setReceiveInfoList(Task_receive[] receiveInfoList) {
		this.receiveInfoList = receiveInfoList;
	}
	
	
}
