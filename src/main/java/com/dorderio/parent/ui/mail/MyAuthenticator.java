package com.dorderio.parent.ui.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the mail account's name and password to the mail server when it asks.
 */
public class MyAuthenticator extends Authenticator {
	private String userName;
	private String password;

	public MyAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * javax.mail calls this when the server asks for a login, and it hands back the same stored
	 * pair every time.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
