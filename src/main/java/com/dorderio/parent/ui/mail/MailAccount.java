/*
 * Plain data model for one mail account row returned by the server's mail list, plus a local
 * checked flag used by selection lists. The field names use underscores to match the JSON keys
 * Gson maps onto them.
 */
package com.dorderio.parent.ui.mail;

import java.util.Date;

public class MailAccount {
	private Integer id;
	private Integer org_id;//机构ID
	private Integer user_id;//用户ID
	private String provider;//提供商
	private String account;
	private String password;
	
	private String receive_protocol;
	private String receive_server;
	private String receive_port;
	/**
	 * Kept as an Integer, so an absent value parses as null rather than zero.
	 */
	private Integer receive_ssl;
	
	private String send_server;
	private String send_port;
	private Integer send_auth;
	
	/**
	 * A primitive int, so an absent value parses as 0; the account list adapter treats 1 as the
	 * default account.
	 */
	private int is_default;
	private Date createtime;
	
	/**
	 * Selection state for the picker screen; accounts parsed from the server start unchecked
	 * unless the JSON carries this key.
	 */
	private boolean isChecked;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getOrg_id() {
		return org_id;
	}
	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getReceive_protocol() {
		return receive_protocol;
	}
	public void setReceive_protocol(String receive_protocol) {
		this.receive_protocol = receive_protocol;
	}
	public String getReceive_server() {
		return receive_server;
	}
	public void setReceive_server(String receive_server) {
		this.receive_server = receive_server;
	}
	public String getReceive_port() {
		return receive_port;
	}
	public void setReceive_port(String receive_port) {
		this.receive_port = receive_port;
	}
	public Integer getReceive_ssl() {
		return receive_ssl;
	}
	public void setReceive_ssl(Integer receive_ssl) {
		this.receive_ssl = receive_ssl;
	}
	public String getSend_server() {
		return send_server;
	}
	public void setSend_server(String send_server) {
		this.send_server = send_server;
	}
	public String getSend_port() {
		return send_port;
	}
	public void setSend_port(String send_port) {
		this.send_port = send_port;
	}
	public Integer getSend_auth() {
		return send_auth;
	}
	/**
	 * Takes an int and boxes it into the Integer field, so this setter can never set the field to
	 * null.
	 */
	public void setSend_auth(int send_auth) {
		this.send_auth = send_auth;
	}
	public int getIs_default() {
		return is_default;
	}
	/**
	 * Takes an Integer but stores an int, so passing null throws on unboxing.
	 */
	public void setIs_default(Integer is_default) {
		this.is_default = is_default;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
