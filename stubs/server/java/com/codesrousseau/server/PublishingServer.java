// Stand-in for the publishing server of ConnectionHelper (core API, media, images, issue archives): answers each controller/action from the data folder it is started on.
package com.codesrousseau.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The publishing server of the application, on 127.0.0.1 at {@link #PORT} (the port the
 * application certificate names).
 * <p>
 * POST /applicationController.php takes the form fields appCertificate, deviceId, locale, country,
 * version and data, where data is Base64 of {"crypt","crypted","envKey"} and crypt is Base64 of the
 * request JSON (the scheme of the dpconnect stand-in); it answers
 * {"result":{"status","message"},"data":{"crypt","seal":{"crypted","envKey"}}} the same way. A GET
 * of that path with the same fields in its query is a request too (stats), and without them a ping.
 * GET /media/&lt;issueId&gt;/..., /media/title/&lt;titleId&gt; and /images?...&amp;id=&lt;imageId&gt; give the
 * images of the data folder's images/, /archives/&lt;file&gt; its issue archives and
 * /metadata/&lt;accountId&gt; an account's metadata.
 * <p>
 * The data folder holds application.json, titles.json, issues.json, categories.json,
 * featuredItems.json, storeModels.json, vouchers.json and accounts.json; the last two are written
 * back as accounts, subscriptions, libraries and vouchers change. Every answer with HTTP 503 while
 * {@link #setDown(boolean)} says so.
 */
public final class PublishingServer {

	public static final int PORT = 18231;

	private static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
	private static final String CORE_PATH = "/applicationController.php";

	private static final String OK = "0";
	private static final String NO_SESSION = "3";
	private static final String BAD_PARAMETER = "5";
	private static final String BAD_APPLICATION = "6";
	private static final String REMOTELY_DISCONNECTED = "201";
	private static final String BAD_LOGIN = "202";
	private static final String LOGIN_ALREADY_USED = "205";
	private static final String USER_NOT_FOUND = "212";
	private static final String NO_TITLE_FOUND = "304";
	private static final String ISSUE_NOT_FOUND = "305";
	private static final String ISSUE_NOT_ACQUIRED = "309";
	private static final String RECEIPT_ALREADY_USED = "403";
	private static final String VOUCHER_ALREADY_USED = "601";
	private static final String BAD_VOUCHER_CODE = "602";

	private final File _dataFolder;
	private final Gson _gson = new GsonBuilder().setPrettyPrinting().create();
	private final JsonObject _application;
	private final JsonArray _titles;
	private final JsonArray _issues;
	private final JsonArray _categories;
	private final JsonObject _featuredItems;
	private final JsonObject _storeModels;
	private final JsonArray _vouchers;
	private final JsonArray _accounts;

	private final Map<String, JsonObject> _sessions = new HashMap<>();
	private final Set<String> _remotelyClosedSessions = new HashSet<>();
	private final List<JsonElement> _stats = new ArrayList<>();
	private volatile boolean _down;
	private HttpServer _httpServer;

	/**
	 * Reads the data folder.
	 */
	public PublishingServer(File dataFolder) throws IOException {
		_dataFolder = dataFolder;
		_application = read("application.json").getAsJsonObject();
		_titles = read("titles.json").getAsJsonArray();
		_issues = read("issues.json").getAsJsonArray();
		_categories = read("categories.json").getAsJsonArray();
		_featuredItems = read("featuredItems.json").getAsJsonObject();
		_storeModels = read("storeModels.json").getAsJsonObject();
		_vouchers = read("vouchers.json").getAsJsonArray();
		_accounts = read("accounts.json").getAsJsonArray();
	}

	public static void main(String[] args) throws IOException {
		PublishingServer server = new PublishingServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
		server.start();
		System.out.println("Publishing server stand-in on " + BASE_URL);
	}

	public void start() throws IOException {
		_httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		_httpServer.createContext("/", this::handle);
		_httpServer.start();
	}

	public void stop() {
		_httpServer.stop(0);
	}

	/**
	 * While down, the server answers every request with HTTP 503.
	 */
	public void setDown(boolean down) {
		_down = down;
	}

	/**
	 * Ends every session of an account, as a logout from elsewhere: its next request is refused
	 * with the status of a remote disconnection.
	 */
	public synchronized void closeSessions(String email) {
		for (Map.Entry<String, JsonObject> session : _sessions.entrySet()) {
			if (email.equals(optString(session.getValue(), "email"))) {
				_remotelyClosedSessions.add(session.getKey());
			}
		}
	}

	/**
	 * @return The stats received, one JSON value a request.
	 */
	public synchronized List<JsonElement> getStats() {
		return new ArrayList<>(_stats);
	}

	private JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(_dataFolder, name).toPath()), StandardCharsets.UTF_8));
	}

	private void write(String name, JsonElement content) throws IOException {
		Files.write(new File(_dataFolder, name).toPath(), (_gson.toJson(content) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (_down) {
				send(exchange, 503, "text/plain", "Down".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.equals(CORE_PATH)) {
				String form = exchange.getRequestMethod().equals("POST") ? readAll(exchange.getRequestBody()) : query;
				Map<String, String> fields = parseForm(form);
				String answer = fields.containsKey("data") ? answer(fields) : "{}";
				send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/media/title/")) {
				sendFile(exchange, new File(_dataFolder, "images/" + path.substring("/media/title/".length()) + ".png"));
			} else if (path.startsWith("/media/")) {
				sendFile(exchange, new File(_dataFolder, "images/" + path.substring("/media/".length()).split("/")[0] + ".png"));
			} else if (path.equals("/images")) {
				sendFile(exchange, new File(_dataFolder, "images/" + parseForm(query).get("id") + ".png"));
			} else if (path.startsWith("/archives/")) {
				sendFile(exchange, new File(_dataFolder, path.substring(1)));
			} else if (path.startsWith("/metadata/")) {
				JsonObject account = find(_accounts, "id", path.substring("/metadata/".length()));
				JsonElement metadata = account == null ? null : account.get("metadata");
				if (metadata == null) {
					send(exchange, 404, "text/plain", new byte[0]);
				} else {
					send(exchange, 200, "application/json", metadata.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	static String readAll(InputStream stream) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = stream.read(buffer)) > 0;) {
			bytes.write(buffer, 0, read);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The fields are sent as they are, not URL-encoded: split on '&', then on the first '='.
	 */
	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					fields.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
		}
		return fields;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "application/zip", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	// ---------------------------------------------------------------- requests

	/**
	 * A request refused with a status.
	 */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String status;

		Refusal(String status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized String answer(Map<String, String> fields) {
		String status = OK;
		String message = "";
		JsonElement data = null;
		try {
			if (!optString(_application, "bundleId").equals(fields.get("appCertificate"))) {
				throw new Refusal(BAD_APPLICATION, "Unknown application");
			}
			JsonObject envelope = JsonParser.parseString(decode(fields.get("data"))).getAsJsonObject();
			JsonObject request = JsonParser.parseString(decode(envelope.get("crypt").getAsString())).getAsJsonObject();
			String pattern = optString(request, "pattern");
			String service = optString(request, "service");
			String action = service.isEmpty() ? pattern : pattern + "/" + service;
			if (action.equals("hello")) {
				data = hello(request);
			} else {
				data = answer(action, request, session(request));
			}
		} catch (Refusal refusal) {
			status = refusal.status;
			message = refusal.getMessage();
		} catch (IOException | RuntimeException e) {
			status = BAD_PARAMETER;
			message = String.valueOf(e.getMessage());
		}

		JsonObject result = new JsonObject();
		result.addProperty("status", status);
		result.addProperty("message", message);
		JsonObject response = new JsonObject();
		response.add("result", result);
		if (data != null) {
			JsonObject seal = new JsonObject();
			seal.addProperty("crypted", "");
			seal.addProperty("envKey", "");
			JsonObject wrapped = new JsonObject();
			wrapped.addProperty("crypt", encode(data.toString()));
			wrapped.add("seal", seal);
			response.add("data", wrapped);
		}
		return response.toString();
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return The user of the request's session: an account, or the device when it is not linked.
	 */
	private JsonObject session(JsonObject request) throws Refusal {
		String token = optString(request, "token");
		if (_remotelyClosedSessions.contains(token)) {
			throw new Refusal(REMOTELY_DISCONNECTED, "Logged out");
		}
		JsonObject user = _sessions.get(token);
		if (user == null) {
			throw new Refusal(NO_SESSION, "No session");
		}
		return user;
	}

	private String openSession(JsonObject user) {
		String token = UUID.randomUUID().toString();
		_sessions.put(token, user);
		return token;
	}

	private JsonObject hello(JsonObject request) throws Refusal, IOException {
		JsonObject user;
		String email = optString(request, "email");
		if (email.isEmpty()) {
			user = device(optString(request, "uid"));
		} else {
			user = login(email, optString(request, "password"), optString(request, "connectionType"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("applicationBundleId", optString(_application, "bundleId"));
		data.addProperty("token", openSession(user));
		data.addProperty("tester", optBoolean(user, "tester"));
		if (user.has("metadata")) {
			data.addProperty("metadata", metadataUrl(user));
		}
		JsonObject applicationSettings = new JsonObject();
		applicationSettings.addProperty("metadata", _application.get("settings").toString());
		data.add("applicationSettings", applicationSettings);
		return data;
	}

	private JsonObject device(String uid) throws IOException {
		JsonObject device = find(_accounts, "deviceId", uid);
		if (device == null) {
			device = new JsonObject();
			device.addProperty("id", "device-" + uid);
			device.addProperty("deviceId", uid);
			_accounts.add(device);
			write("accounts.json", _accounts);
		}
		return device;
	}

	private JsonObject account(String email, String connectionType) throws Refusal {
		for (JsonElement element : _accounts) {
			JsonObject account = element.getAsJsonObject();
			if (email.equalsIgnoreCase(optString(account, "email"))
					&& (connectionType.isEmpty() || connectionType.equals(optString(account, "connectionType")))) {
				return account;
			}
		}
		throw new Refusal(USER_NOT_FOUND, "No account " + email);
	}

	/**
	 * @return The account of the login; an account of another connection type than
	 *         "avepublishing" has no password.
	 */
	private JsonObject login(String email, String password, String connectionType) throws Refusal {
		JsonObject account = account(email, connectionType);
		if (optString(account, "connectionType").equals("avepublishing") && !optString(account, "password").equals(password)) {
			throw new Refusal(BAD_LOGIN, "Wrong password");
		}
		return account;
	}

	private static String metadataUrl(JsonObject user) {
		return BASE_URL + "metadata/" + optString(user, "id");
	}

	private JsonElement answer(String action, JsonObject request, JsonObject user) throws Refusal, IOException {
		JsonObject data = new JsonObject();
		switch (action) {
			case "getSetupData": {
				JsonObject userData = new JsonObject();
				userData.addProperty("isTester", optBoolean(user, "tester"));
				if (user.has("metadata")) {
					userData.addProperty("metadata", metadataUrl(user));
				}
				data.add("user", userData);
				JsonObject application = new JsonObject();
				application.addProperty("metadata", _application.get("settings").toString());
				data.add("application", application);
				return data;
			}

			// accounts
			case "account/create": {
				String email = optString(request, "email");
				String connectionType = optString(request, "connectionType");
				if (email.isEmpty() || connectionType.equals("avepublishing") && optString(request, "password").isEmpty()) {
					throw new Refusal(BAD_PARAMETER, "Email and password needed");
				}
				if (find(_accounts, "email", email) != null) {
					throw new Refusal(LOGIN_ALREADY_USED, email + " has an account");
				}
				JsonObject account = new JsonObject();
				account.addProperty("id", "account-" + UUID.randomUUID());
				account.addProperty("email", email);
				account.addProperty("connectionType", connectionType);
				if (request.has("password")) {
					account.add("password", request.get("password"));
				}
				account.add("metadata", request.has("metadatas") ? request.get("metadatas") : new JsonObject());
				_accounts.add(account);
				write("accounts.json", _accounts);
				return null;
			}
			case "account/lookup":
				account(optString(request, "email"), optString(request, "connectionType"));
				return null;
			case "account/link": {
				JsonObject account = login(optString(request, "email"), optString(request, "password"), optString(request, "connectionType"));
				_sessions.put(optString(request, "token"), account);
				data.addProperty("metadata", metadataUrl(account));
				return data;
			}
			case "account/unlink": {
				if (!optString(request, "email").equalsIgnoreCase(optString(user, "email"))) {
					throw new Refusal(BAD_PARAMETER, "Not linked with " + optString(request, "email"));
				}
				_sessions.remove(optString(request, "token"));
				data.addProperty("token", openSession(device(optString(request, "uid"))));
				return data;
			}
			case "account/forgotPassword": {
				JsonObject account = account(optString(request, "email"), "avepublishing");
				account.addProperty("passwordResetRequested", true);
				write("accounts.json", _accounts);
				return null;
			}
			case "account/set":
				linked(user);
				for (String key : new String[] { "email", "password" }) {
					if (!optString(request, key).isEmpty()) {
						user.add(key, request.get(key));
					}
				}
				write("accounts.json", _accounts);
				return null;
			case "account/get":
				linked(user);
				data.addProperty("email", optString(user, "email"));
				data.addProperty("connectionType", optString(user, "connectionType"));
				return data;
			case "account/getMetadata":
				linked(user);
				data.addProperty("data", metadataUrl(user));
				return data;
			case "account/clean":
				user.remove("acquired");
				user.remove("subscriptions");
				write("accounts.json", _accounts);
				return null;

			// titles and products
			case "title/getAll":
				data.add("titles", wrap("title", _titles));
				return data;
			case "title/get":
				data.add("title", title(optString(request, "titleId")));
				return data;
			case "title/getAllCurrentSubscriptions":
				data.add("products", wrap("product", subscribedProducts(user, optString(request, "titleId"))));
				return data;
			case "title/subscribe": {
				JsonObject product = product(optString(request, "productId"));
				useReceipt(user, optString(request, "receipt"), optString(product, "sku"), BAD_PARAMETER);
				JsonObject subscription = new JsonObject();
				subscription.addProperty("titleId", optString(request, "titleId"));
				subscription.addProperty("productId", optString(product, "id"));
				list(user, "subscriptions").add(subscription);
				write("accounts.json", _accounts);
				return null;
			}
			case "purchase/getUserSubscriptions":
				data.add("products", wrap("product", subscribedProducts(user, null)));
				return data;
			case "purchase/restore": {
				String sku = optString(purchase(optString(request, "receipt")), "productId");
				JsonObject issue = find(_issues, "sku", sku);
				if (sku.isEmpty()) {
					throw new Refusal(BAD_PARAMETER, "No purchase to restore");
				} else if (issue != null) {
					useReceipt(user, optString(request, "receipt"), sku, ISSUE_NOT_ACQUIRED);
					addId(user, "acquired", optString(issue, "id"));
				} else {
					for (JsonElement title : _titles) {
						JsonObject product = find(list(title.getAsJsonObject(), "products"), "sku", sku);
						if (product != null) {
							useReceipt(user, optString(request, "receipt"), sku, BAD_PARAMETER);
							JsonObject subscription = new JsonObject();
							subscription.addProperty("titleId", optString(title.getAsJsonObject(), "id"));
							subscription.addProperty("productId", optString(product, "id"));
							list(user, "subscriptions").add(subscription);
						}
					}
				}
				write("accounts.json", _accounts);
				return null;
			}
			case "voucher/redeem":
				redeem(user, optString(request, "code"), optString(request, "data"));
				return null;

			// issues
			case "issue/getAll": {
				List<JsonObject> issues = issues(optString(request, "titleId"), optInt(request, "filter", 0));
				long from = optInt(request, "timestamp", 0);
				issues.removeIf(issue -> issue.get("publicationDate").getAsLong() < from);
				int offset = optInt(request, "offset", 0);
				int limit = optInt(request, "limit", 0);
				data.add("issues", wrapIssues(user, page(issues, offset, limit)));
				data.addProperty("moreToLoad", limit > 0 && offset + limit < issues.size());
				return data;
			}
			case "issue/getLatest": {
				List<JsonObject> issues = issues(optString(request, "titleId"), optInt(request, "filter", 0));
				long until = request.get("fromDate").getAsLong();
				issues.removeIf(issue -> issue.get("publicationDate").getAsLong() > until);
				data.add("issues", wrapIssues(user, page(issues, 0, 1)));
				return data;
			}
			case "issue/getByIds": {
				List<JsonObject> issues = new ArrayList<>();
				for (String id : optString(request, "issueIds").split(";")) {
					if (!id.isEmpty()) {
						issues.add(issue(id));
					}
				}
				data.add("issues", wrapIssues(user, issues));
				return data;
			}
			case "issue/getWithSimpleQuery": {
				JsonArray results = new JsonArray();
				for (JsonElement element : JsonParser.parseString(optString(request, "query")).getAsJsonArray()) {
					JsonObject query = element.getAsJsonObject();
					JsonObject result = new JsonObject();
					result.add("titleIdentifier", query.get("titleIdentifier"));
					result.add("issues", wrapIssues(user, page(issues(optString(query, "titleIdentifier"), 0), 0, optInt(query, "limit", 0))));
					results.add(result);
				}
				data.add("issues", results);
				return data;
			}
			case "issue/search": {
				List<JsonObject> found = new ArrayList<>();
				String[] tokens = optString(request, "tokens").toLowerCase(Locale.ROOT).split(";");
				for (JsonObject issue : issues(null, 0)) {
					String text = (optString(issue, "name") + " " + optString(issue, "description") + " " + issue.get("headlines")).toLowerCase(Locale.ROOT);
					boolean all = tokens.length > 0 && !tokens[0].isEmpty();
					for (String token : tokens) {
						all &= text.contains(token);
					}
					if (all) {
						found.add(issue);
					}
				}
				data.add("issues", wrapIssues(user, found));
				return data;
			}
			case "issue/getAllAcquired": {
				List<JsonObject> issues = issues(list(user, "acquired"));
				data.add("issues", wrapIssues(user, page(issues, optInt(request, "offset", 0), optInt(request, "limit", 0))));
				data.addProperty("total", issues.size());
				return data;
			}
			case "issue/getUserLibrary": {
				List<JsonObject> issues = issues(list(user, "library"));
				data.add("issues", wrapIssues(user, page(issues, optInt(request, "offset", 0), optInt(request, "limit", 0))));
				return data;
			}
			case "issue/addInUserLibrary":
			case "issue/removeFromUserLibrary":
				for (JsonElement id : request.getAsJsonArray("issueIds")) {
					issue(id.getAsString());
					if (action.equals("issue/addInUserLibrary")) {
						addId(user, "library", id.getAsString());
					} else {
						list(user, "library").remove(id);
					}
				}
				write("accounts.json", _accounts);
				return null;
			case "issue/add": {
				JsonObject issue = issue(optString(request, "issueId"));
				if (!optBoolean(issue, "free")) {
					useReceipt(user, optString(request, "receipt"), optString(issue, "sku"), ISSUE_NOT_ACQUIRED);
				}
				addId(user, "acquired", optString(issue, "id"));
				write("accounts.json", _accounts);
				return null;
			}
			case "issue/selectIssue": {
				JsonObject issue = issue(optString(request, "issueId"));
				if (!optBoolean(issue, "acquirableViaSubsciption") || subscribedProducts(user, optString(issue, "titleId")).isEmpty()) {
					throw new Refusal(ISSUE_NOT_ACQUIRED, "No subscription to this issue");
				}
				addId(user, "acquired", optString(issue, "id"));
				write("accounts.json", _accounts);
				return null;
			}
			case "issue/getIssueAndSource":
			case "issue/getIssueAndSourceForTitle": {
				if (!optString(request, "email").isEmpty()) {
					user = login(optString(request, "email"), optString(request, "password"), optString(request, "connectionType"));
				}
				JsonObject issue;
				if (action.equals("issue/getIssueAndSource")) {
					issue = issue(optString(request, "issueId"));
				} else {
					List<JsonObject> issues = issues(optString(request, "titleId"), 0);
					if (issues.isEmpty()) {
						throw new Refusal(ISSUE_NOT_FOUND, "No issue");
					}
					issue = issues.get(0);
				}
				JsonObject issueOut = issueOut(user, issue);
				// an issue the user is not entitled to gives its preview, when it has one
				if (issue.has("preview") && !optBoolean(issue, "free") && !list(user, "acquired").contains(issue.get("id"))) {
					issueOut.add("source", archiveOut(issue.getAsJsonObject("preview")));
				} else {
					entitled(user, issue);
					issueOut.add("source", source(issue));
				}
				data.add("issue", issueOut);
				return data;
			}
			case "issue/getSourceByZaveId": {
				JsonObject issue = issue(optString(request, "issueId"));
				entitled(user, issue);
				JsonObject source = source(issue);
				String zaveId = optString(request, "zaveId");
				if (optString(source, "id").equals(zaveId)) {
					return source;
				}
				JsonObject part = find(source.getAsJsonArray("resources"), "id", zaveId);
				if (part == null) {
					throw new Refusal(ISSUE_NOT_FOUND, "No part " + zaveId);
				}
				return part;
			}
			case "issue/getSource": {
				JsonObject issue = issue(optString(request, "issueId"));
				entitled(user, issue);
				JsonObject source = source(issue);
				data.add("hash", source.get("hash"));
				data.add("applicationId", source.get("applicationId"));
				data.add("source", source.get("url"));
				data.add("kind", source.get("kind"));
				data.add("resources", source.get("resources"));
				return data;
			}
			case "issue/getMedia":
				data.addProperty("url", BASE_URL + "media/" + optString(issue(optString(request, "issueId")), "id") + "/thumbnail");
				return data;

			// categories, featured items, store models
			case "category/getAll":
				data.add("categories", wrap("category", categoriesOut(_categories)));
				return data;
			case "category/get":
				data.add("category", categoryOut(category(optString(request, "categoryId"))));
				return data;
			case "category/getContent": {
				JsonObject category = category(optString(request, "categoryId"));
				int filter = optInt(request, "filter", 0);
				List<JsonObject> issues = new ArrayList<>();
				for (JsonObject issue : issues(list(category, "issueIds"))) {
					if (filter == 0 || filter == availability(issue)) {
						issues.add(issue);
					}
				}
				List<JsonObject> titles = new ArrayList<>();
				for (JsonElement titleId : list(category, "titleIds")) {
					titles.add(title(titleId.getAsString()));
				}
				JsonArray subcategories = new JsonArray();
				if (optBoolean(request, "getCategories")) {
					for (JsonElement element : _categories) {
						if (optString(category, "id").equals(optString(element.getAsJsonObject(), "parentId"))) {
							subcategories.add(element);
						}
					}
				}
				JsonObject content = new JsonObject();
				content.add("categories", wrap("category", categoriesOut(subcategories)));
				content.add("issues", wrapIssues(user, page(issues, optInt(request, "offset", 0), optInt(request, "limit", 0))));
				content.add("titles", wrap("title", titles));
				data.add("content", content);
				return data;
			}
			case "featuredItems/get": {
				JsonArray entries = new JsonArray();
				JsonArray all = _featuredItems.getAsJsonArray(optString(request, "key"));
				if (all != null) {
					for (JsonElement entry : all) {
						JsonArray locales = entry.getAsJsonObject().getAsJsonArray("locales");
						if (locales == null || locales.contains(request.get("forcedLocale"))) {
							entries.add(entry);
						}
					}
				}
				data.add("entries", entries);
				return data;
			}
			case "storeModel/get": {
				JsonObject storeModel = _storeModels.getAsJsonObject(optString(request, "key"));
				if (storeModel == null) {
					throw new Refusal(BAD_PARAMETER, "No store model " + optString(request, "key"));
				}
				return storeModel;
			}

			// notifications and stats
			case "notification/subscribe": {
				JsonObject notifications = new JsonObject();
				notifications.addProperty("token", optString(request, "notificationToken"));
				notifications.add("titles", JsonParser.parseString(optString(request, "titles")));
				user.add("notifications", notifications);
				write("accounts.json", _accounts);
				return null;
			}
			case "notification/update_channel":
			case "notification/update_location": {
				JsonObject notifications = user.getAsJsonObject("notifications");
				if (notifications == null) {
					throw new Refusal(BAD_PARAMETER, "Not subscribed to notifications");
				}
				for (String key : new String[] { "channels", "long", "lat" }) {
					if (request.has(key)) {
						notifications.add(key, request.get(key));
					}
				}
				write("accounts.json", _accounts);
				return null;
			}
			case "notification/unsubscribe":
				user.remove("notifications");
				write("accounts.json", _accounts);
				return null;
			case "addStats/data":
				_stats.add(JsonParser.parseString(decode(optString(request, "data"))));
				return null;

			default:
				throw new Refusal(BAD_PARAMETER, "Unknown request " + action);
		}
	}

	// ---------------------------------------------------------------- data

	private static String optString(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static boolean optBoolean(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsBoolean();
	}

	private static int optInt(JsonObject object, String key, int defaultValue) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? defaultValue : value.getAsInt();
	}

	private static JsonObject find(JsonArray array, String key, String value) {
		if (array != null) {
			for (JsonElement element : array) {
				if (value.equals(optString(element.getAsJsonObject(), key))) {
					return element.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/**
	 * @return The list under the key, added to the object when missing.
	 */
	private static JsonArray list(JsonObject object, String key) {
		if (!object.has(key)) {
			object.add(key, new JsonArray());
		}
		return object.getAsJsonArray(key);
	}

	private static void addId(JsonObject user, String key, String id) {
		if (!list(user, key).contains(new JsonPrimitive(id))) {
			list(user, key).add(id);
		}
	}

	private static JsonArray wrap(String key, Iterable<? extends JsonElement> elements) {
		JsonArray wrapped = new JsonArray();
		for (JsonElement element : elements) {
			JsonObject wrapper = new JsonObject();
			wrapper.add(key, element);
			wrapped.add(wrapper);
		}
		return wrapped;
	}

	private static <T> List<T> page(List<T> list, int offset, int limit) {
		int from = Math.min(Math.max(offset, 0), list.size());
		return new ArrayList<>(list.subList(from, limit > 0 ? Math.min(from + limit, list.size()) : list.size()));
	}

	private JsonObject title(String id) throws Refusal {
		JsonObject title = find(_titles, "id", id);
		if (title == null) {
			throw new Refusal(NO_TITLE_FOUND, "No title " + id);
		}
		return title;
	}

	private JsonObject product(String id) throws Refusal {
		for (JsonElement title : _titles) {
			JsonObject product = find(list(title.getAsJsonObject(), "products"), "id", id);
			if (product != null) {
				return product;
			}
		}
		throw new Refusal(BAD_PARAMETER, "No product " + id);
	}

	private JsonObject issue(String id) throws Refusal {
		JsonObject issue = find(_issues, "id", id);
		if (issue == null) {
			throw new Refusal(ISSUE_NOT_FOUND, "No issue " + id);
		}
		return issue;
	}

	private List<JsonObject> issues(JsonArray ids) throws Refusal {
		List<JsonObject> issues = new ArrayList<>();
		for (JsonElement id : ids) {
			issues.add(issue(id.getAsString()));
		}
		return issues;
	}

	private static int availability(JsonObject issue) {
		return optString(issue, "availability").equals("soldOut") ? 2 : 1;
	}

	/**
	 * @return The issues of a title (every title when null) in the availability filtered (0 for
	 *         all), the latest first.
	 */
	private List<JsonObject> issues(String titleId, int filter) {
		List<JsonObject> issues = new ArrayList<>();
		for (JsonElement element : _issues) {
			JsonObject issue = element.getAsJsonObject();
			if ((titleId == null || titleId.equals(optString(issue, "titleId"))) && (filter == 0 || filter == availability(issue))) {
				issues.add(issue);
			}
		}
		issues.sort((first, second) -> Long.compare(second.get("publicationDate").getAsLong(), first.get("publicationDate").getAsLong()));
		return issues;
	}

	/**
	 * @return The issue as the user sees it, without its source.
	 */
	private JsonObject issueOut(JsonObject user, JsonObject issue) {
		JsonObject out = issue.deepCopy();
		out.remove("source");
		out.remove("preview");
		out.remove("free");
		out.addProperty("acquired", list(user, "acquired").contains(issue.get("id")));
		out.addProperty("inAppLibrary", list(user, "library").contains(issue.get("id")));
		return out;
	}

	/**
	 * @return The issues as the user sees them in a list: each with its sources and their parts,
	 *         but not where their archives are, which getIssueAndSource gives to a user entitled.
	 */
	private JsonArray wrapIssues(JsonObject user, List<JsonObject> issues) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject issue : issues) {
			JsonObject issueOut = issueOut(user, issue);
			JsonObject source = issue.getAsJsonObject("source").deepCopy();
			source.remove("archive");
			for (JsonElement part : list(source, "resources")) {
				part.getAsJsonObject().remove("archive");
			}
			JsonArray sources = new JsonArray();
			sources.add(source);
			if (issue.has("preview")) {
				JsonObject preview = issue.getAsJsonObject("preview").deepCopy();
				preview.remove("archive");
				sources.add(preview);
			}
			issueOut.add("sources", sources);
			out.add(issueOut);
		}
		return wrap("issue", out);
	}

	private static void entitled(JsonObject user, JsonObject issue) throws Refusal {
		if (!optBoolean(issue, "free") && !list(user, "acquired").contains(issue.get("id"))) {
			throw new Refusal(ISSUE_NOT_ACQUIRED, "Issue " + optString(issue, "id") + " not acquired");
		}
	}

	/**
	 * @return The content source of the issue, its archive and those of its other parts given as
	 *         URLs with their MD5 hash and size.
	 */
	private JsonObject source(JsonObject issue) throws IOException {
		JsonObject source = archiveOut(issue.getAsJsonObject("source"));
		source.addProperty("applicationId", optString(_application, "bundleId"));
		JsonArray parts = new JsonArray();
		for (JsonElement part : list(source, "resources")) {
			parts.add(archiveOut(part.getAsJsonObject()));
		}
		source.add("resources", parts);
		return source;
	}

	private JsonObject archiveOut(JsonObject archive) throws IOException {
		JsonObject out = archive.deepCopy();
		String path = optString(out, "archive");
		out.remove("archive");
		out.addProperty("url", BASE_URL + path);
		File file = new File(_dataFolder, path);
		if (file.isFile()) {
			byte[] content = Files.readAllBytes(file.toPath());
			out.addProperty("filesize", content.length);
			try {
				StringBuilder hash = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
					hash.append(String.format("%02x", b));
				}
				out.addProperty("hash", hash.toString());
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
		}
		return out;
	}

	private JsonObject category(String id) throws Refusal {
		JsonObject category = find(_categories, "id", id);
		if (category == null) {
			throw new Refusal(BAD_PARAMETER, "No category " + id);
		}
		return category;
	}

	private JsonObject categoryOut(JsonObject category) {
		JsonObject out = category.deepCopy();
		out.remove("issueIds");
		out.remove("titleIds");
		out.addProperty("itemsCount", list(category, "issueIds").size() + list(category, "titleIds").size());
		int subcategories = 0;
		for (JsonElement element : _categories) {
			if (optString(category, "id").equals(optString(element.getAsJsonObject(), "parentId"))) {
				subcategories++;
			}
		}
		out.addProperty("subcategoriesCount", subcategories);
		return out;
	}

	private List<JsonObject> categoriesOut(JsonArray categories) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement category : categories) {
			out.add(categoryOut(category.getAsJsonObject()));
		}
		return out;
	}

	/**
	 * @return The products the user subscribes to, of a title (of every title when null).
	 */
	private JsonArray subscribedProducts(JsonObject user, String titleId) throws Refusal {
		JsonArray products = new JsonArray();
		for (JsonElement element : list(user, "subscriptions")) {
			JsonObject subscription = element.getAsJsonObject();
			if (titleId == null || titleId.equals(optString(subscription, "titleId"))) {
				products.add(product(optString(subscription, "productId")));
			}
		}
		return products;
	}

	private static void linked(JsonObject user) throws Refusal {
		if (!user.has("email")) {
			throw new Refusal(USER_NOT_FOUND, "The device is not linked with an account");
		}
	}

	/**
	 * @param receipt The receipt the application sends: JSON of Base64 "receipt" (the store's
	 *            purchase JSON, with "orderId", "productId" and "purchaseState"), "signature",
	 *            "version", "sandbox".
	 * @return The purchase of the receipt, empty if none.
	 */
	private static JsonObject purchase(String receipt) {
		if (receipt.isEmpty()) {
			return new JsonObject();
		}
		JsonObject fields = JsonParser.parseString(receipt).getAsJsonObject();
		return fields.has("receipt") ? JsonParser.parseString(decode(optString(fields, "receipt"))).getAsJsonObject() : new JsonObject();
	}

	/**
	 * Takes a receipt as the proof of a purchase of the product: refused when it names another
	 * product, is not a completed purchase, or was used before.
	 */
	private void useReceipt(JsonObject user, String receipt, String sku, String refusal) throws Refusal {
		JsonObject purchase = purchase(receipt);
		String orderId = optString(purchase, "orderId");
		if (sku.isEmpty() || !sku.equals(optString(purchase, "productId")) || optInt(purchase, "purchaseState", 0) != 0 || orderId.isEmpty()) {
			throw new Refusal(refusal, "No purchase of " + sku);
		}
		for (JsonElement account : _accounts) {
			if (list(account.getAsJsonObject(), "receipts").contains(new JsonPrimitive(orderId))) {
				throw new Refusal(RECEIPT_ALREADY_USED, "Receipt used");
			}
		}
		list(user, "receipts").add(orderId);
	}

	/**
	 * Grants the issues of a voucher (those of its issues named by the data, when it names some),
	 * once a user and as many times as it allows.
	 */
	private void redeem(JsonObject user, String code, String data) throws Refusal, IOException {
		JsonObject voucher = find(_vouchers, "code", code);
		if (voucher == null) {
			throw new Refusal(BAD_VOUCHER_CODE, "No voucher " + code);
		}
		JsonArray usedBy = list(voucher, "usedBy");
		if (usedBy.contains(user.get("id")) || usedBy.size() >= optInt(voucher, "uses", 1)) {
			throw new Refusal(VOUCHER_ALREADY_USED, "Voucher used");
		}
		JsonArray wanted = data.isEmpty() ? null : JsonParser.parseString(decode(data)).getAsJsonObject().getAsJsonArray("issueIds");
		for (JsonElement issueId : list(voucher, "issueIds")) {
			if (wanted == null || wanted.contains(issueId)) {
				addId(user, "acquired", issueId.getAsString());
			}
		}
		usedBy.add(user.get("id"));
		write("vouchers.json", _vouchers);
		write("accounts.json", _accounts);
	}
}
