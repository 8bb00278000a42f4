package com.dorderio.parent.im.messages;

/**
 * Login request on the IM socket (app "sys", service "login" set by the sender); password is the
 * MD5 of the plain one, and either mobile or orgcode with loginname names the user.
 */
public class LoginMsg extends RequestMsg {
	/**
	 * Must be the MD5 digest of the plain password, never the plain text.
	 */
	private String password;
	/**
	 * Give either mobile on its own, or orgcode together with loginname.
	 */
	private String mobile;
	private String orgcode;
	private String loginname;
	private int checkVersion;
	private String clientType;
	private String clientVersion;
	private String netType;
	private String clientOSVersion;
	private String deviceId;
	private String deviceManufactor;
	private String operatorName;
	/**
	 * No constructor here sets app and service, unlike ReceiveFileMsg, so whoever sends this must
	 * set "sys" and "login".
	 */
	private String deviceModel;

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setOrgcode(String orgcode) {
		this.orgcode = orgcode;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public void setCheckVersion(int checkVersion) {
		this.checkVersion = checkVersion;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public void setClientOSVersion(String clientOSVersion) {
		this.clientOSVersion = clientOSVersion;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceManufactor(String deviceManufactor) {
		this.deviceManufactor = deviceManufactor;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

}
