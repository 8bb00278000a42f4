/*
 * A login reply that adds these to ResponseMsg: a session id, a download address, the Org and
 * User, the server time and a time difference, banners, a task message count, mail accounts, a
 * last-login flag and two int arrays. Every member is a getter/setter pair that only copies
 * values. Unset objects therefore stay null, and newTaskMsgCount and isLastLogin stay 0 and false.
 */
package com.dorderio.parent.im.messages;

import com.dorderio.parent.im.model.Banner;
import com.dorderio.parent.im.model.Org;
import com.dorderio.parent.im.model.User;
import com.dorderio.parent.ui.mail.MailAccount;

import java.util.Date;
import java.util.List;

public class LoginRetMsg extends ResponseMsg {
	private String downAddress;
	private String sessionId;
	private Org org;
	private User user;
	private Date curServerTime;
	private Banner[] banners;
	private int newTaskMsgCount;
	/**
	 * A boxed Long, so an absent value stays null, and unboxing that null into a long throws
	 * NullPointerException.
	 */
	private Long timeDiff;
	private List<MailAccount> mailAccounts;
	private boolean isLastLogin;
	private int[] leader;
	private int[] under;
	
	/**
	 * The arrays are stored and returned by reference, so a caller changing an element changes it
	 * in this message too.
	 */
	public int[] getLeader() {
		return leader;
	}

	public void setLeader(int[] leader) {
		this.leader = leader;
	}

	public int[] getUnder() {
		return under;
	}

	public void setUnder(int[] under) {
		this.under = under;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * The argument named backToken is what getSessionId later returns.
	 */
	public void setSessionId(String backToken) {
		this.sessionId = backToken;
	}
	
	public String getDownAddress() {
		return downAddress;
	}

	public void setDownAddress(String downAddress) {
		this.downAddress = downAddress;
	}

	public Org getOrg() {
		return org;
	}

	public void setOrg(Org org) {
		this.org = org;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getCurServerTime() {
		return curServerTime;
	}

	public void setCurServerTime(Date curServerTime) {
		this.curServerTime = curServerTime;
	}

	public Banner[] getBanners() {
		return banners;
	}

	public void setBanners(Banner[] banners) {
		this.banners = banners;
	}

	public int getNewTaskMsgCount() {
		return newTaskMsgCount;
	}

	public void setNewTaskMsgCount(int newTaskMsgCount) {
		this.newTaskMsgCount = newTaskMsgCount;
	}


	public Long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(Long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public List<MailAccount> getMailAccounts() {
		return mailAccounts;
	}

	public void setMailAccounts(List<MailAccount> mailAccounts) {
		this.mailAccounts = mailAccounts;
	}

	/**
	 * The field isLastLogin is exposed as the boolean property lastLogin, through isLastLogin and
	 * setLastLogin.
	 */
	public boolean isLastLogin() {
		return isLastLogin;
	}

	public void setLastLogin(boolean lastLogin) {
		isLastLogin = lastLogin;
	}

}
