// Stand-in for the xAPI (TinCan) client library, under its shrunk names: RemoteLRS, the client of a learning record store.
package b.a;

import android.util.Base64;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A learning record store at an address, with its user and password: statements are sent to its
 * "statements" resource (POST, JSON body, basic authentication, the xAPI version in a header).
 */
public class n {

	private u _version = u.V100;
	private URL _endpoint;
	private String _username;
	private String _password;

	public void a(u version) {
		_version = version;
	}

	/** The store's address; "statements" is resolved against it. */
	public void a(String endpoint) throws MalformedURLException {
		_endpoint = new URL(endpoint.endsWith("/") ? endpoint : endpoint + "/");
	}

	public void b(String username) {
		_username = username;
	}

	public void c(String password) {
		_password = password;
	}

	/**
	 * Sends the statement; true when the store kept it.
	 *
	 * @throws IOException when the store cannot be reached
	 */
	public boolean a(q statement) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(_endpoint, "statements").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Experience-API-Version", _version.toString());
			String credentials = (_username != null ? _username : "") + ":" + (_password != null ? _password : "");
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			OutputStream out = connection.getOutputStream();
			out.write(statement.a(_version, false).getBytes("UTF-8"));
			out.close();
			return connection.getResponseCode() / 100 == 2;
		} finally {
			connection.disconnect();
		}
	}
}
