package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The kiosk user who reads, handed to the reader by the kiosk.
 */
public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no getter here. Only the crypted login is read back.
	 */
	private String _login;
	/**
	 * Set apart from the plain login. This class never derives one from the other.
	 */
	private String _cryptedLogin;

	public void setLogin(String login) {
		_login = login;
	}

	public String getCryptedLogin() {
		return _cryptedLogin;
	}

	public void setCryptedLogin(String cryptedLogin) {
		_cryptedLogin = cryptedLogin;
	}
}
