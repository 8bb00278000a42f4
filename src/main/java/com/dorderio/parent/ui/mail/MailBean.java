package com.dorderio.parent.ui.mail;

/**
 * The mail account the user signed in with on this phone, kept as JSON under the key
 * "&lt;user id&gt;_mail" (MailUtil.getData/saveData). The servers come from the account's settings
 * (MailAccount); when they are empty, EmailServiceEnity picks them by the address's provider.
 */
public class MailBean {
	private String account;
	private String password;
	/**
	 * An empty receive_server leaves the provider's IMAP server and port in use, and receive_port
	 * is ignored. Ports are text and are parsed on connecting.
	 */
	private String receive_server;
	private String receive_port;
	/**
	 * 1 turns SSL on for IMAP and any other number turns it off. Null leaves it to the port, with
	 * SSL only on 993.
	 */
	private Integer receive_ssl;
	/**
	 * A send server replaces the provider's, as for receiving; SSL follows port 465.
	 */
	private String send_server;
	private String send_port;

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
}
