package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType;
import com.ralvavan.utils.crypto.MD5;

import java.io.Serializable;

/**
 * The user of the application on the publishing server: the session token, and the account the
 * device is linked with (none while the mail is empty). Kept in the shared preferences.
 */
public class UserData implements Serializable {

	/**
	 * Changing this makes copies serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private static final String SHARED_PREFERENCES_NAME = "DPConnectionUserData";
	private static final String SESSION_TOKEN_KEY = "sessionToken";
	private static final String MAIL_KEY = "mail";
	private static final String PASSWORD_KEY = "password";
	private static final String CONNECTION_TYPE_KEY = "connectionType";
	private static final String METADATAS_KEY = "metadatas";

	private String _userSessionToken;
	private String _userMail;
	private String _password;
	private AccountConnectionType _accountConnectionType;
	private String _metadatas;

	/**
	 * Reads the user saved in the preferences of the context.
	 */
	public UserData(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Each key reads as null when it was never saved.
		_userSessionToken = preferences.getString(SESSION_TOKEN_KEY, null);
		_userMail = preferences.getString(MAIL_KEY, null);
		_password = preferences.getString(PASSWORD_KEY, null);
		String connectionType = preferences.getString(CONNECTION_TYPE_KEY, null);
		// The type is stored by its key string, and restored from it.
		_accountConnectionType = connectionType == null ? null : AccountConnectionType.createAccountConnectionType(connectionType);
		_metadatas = preferences.getString(METADATAS_KEY, null);
	}

	public String getUserSessionToken() {
		return _userSessionToken;
	}

	public void setUserSessionToken(String userSessionToken) {
		_userSessionToken = userSessionToken;
	}

	public String getUserMail() {
		return _userMail;
	}

	public void setUserMail(String userMail) {
		_userMail = userMail;
	}

	/**
	 * @return The MD5 of the mail, null without a mail.
	 */
	public String getCryptedMail() {
		// Only a null mail gives null; an empty mail is still hashed.
		return _userMail == null ? null : MD5.getHashString(_userMail);
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public AccountConnectionType getAccountConnectionType() {
		return _accountConnectionType;
	}

	public void setAccountConnectionType(AccountConnectionType accountConnectionType) {
		_accountConnectionType = accountConnectionType;
	}

	/**
	 * @param metadatas The URL of the account's metadata.
	 */
	public void setMetadatas(String metadatas) {
		_metadatas = metadatas;
	}

	/**
	 * @return Whether the device is linked with an account.
	 */
	public boolean isLinked() {
		// A null mail and an empty mail both mean not linked.
		return _userMail != null && !_userMail.isEmpty();
	}

	/**
	 * Saves the user in the preferences of the context.
	 */
	public void save(Context context) {
		// Setters change only this object; nothing persists until save. Null values remove their
		// keys, so they read back as null.
		context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(SESSION_TOKEN_KEY, _userSessionToken)
				.putString(MAIL_KEY, _userMail)
				.putString(PASSWORD_KEY, _password)
				.putString(CONNECTION_TYPE_KEY, _accountConnectionType == null ? null : _accountConnectionType.getConnectionTypeKey())
				.putString(METADATAS_KEY, _metadatas)
				.commit();
	}

	/**
	 * Forgets the session and the account, here and in the preferences of the context.
	 */
	public void reset(Context context) {
		_userSessionToken = null;
		_userMail = null;
		_password = null;
		_accountConnectionType = null;
		_metadatas = null;
		// Saving the nulls removes all five keys from the preferences.
		save(context);
	}
}
