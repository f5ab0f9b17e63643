package com.ralvavan.dp.reader.model.layoutelements.quizz;

import android.net.Uri;

import java.io.Serializable;

/**
 * Where and as whom quiz results are sent (the learning record store and the student), handed
 * to the reader by the kiosk.
 */
public class QuizzConnectionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _endPoint;
	private String _userName;
	private String _password;
	private String _actorName;
	private String _actorMail;
	private String _accountHomePage;
	private String _accountName;

	/**
	 * The query that hands the connection to a quiz page: "?endpoint=..&actorName=..&actorMail=..",
	 * each value URL-encoded, empty values left out. The credentials stay with the reader's web
	 * server.
	 */
	public String getQuizzConnectionParams() {
		// Uri.Builder encodes each name and value, so "&", "=" or spaces in a name or mail cannot
		// break the query.
		Uri.Builder builder = new Uri.Builder();
		appendParameter(builder, "endpoint", _endPoint);
		appendParameter(builder, "actorName", _actorName);
		appendParameter(builder, "actorMail", _actorMail);
		appendParameter(builder, "accountHomePage", _accountHomePage);
		appendParameter(builder, "accountName", _accountName);
		// Null when no parameter was appended, so a connection with nothing set gives "" rather
		// than "?".
		String query = builder.build().getEncodedQuery();
		return query == null ? "" : "?" + query;
	}

	private static void appendParameter(Uri.Builder builder, String name, String value) {
		// Null and empty values are both left out, so the page never gets an empty parameter.
		if (value != null && value.length() > 0) {
			builder.appendQueryParameter(name, value);
		}
	}

	public String getEndPoint() {
		return _endPoint;
	}

	public void setEndPoint(String endPoint) {
		_endPoint = endPoint;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getActorName() {
		return _actorName;
	}

	public void setActorName(String actorName) {
		_actorName = actorName;
	}

	public String getActorMail() {
		return _actorMail;
	}

	public void setActorMail(String actorMail) {
		_actorMail = actorMail;
	}

	public String getAccountHomePage() {
		return _accountHomePage;
	}

	public String getAccountName() {
		return _accountName;
	}
}
