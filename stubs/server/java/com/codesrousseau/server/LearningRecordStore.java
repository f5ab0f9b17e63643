// Stand-in for the learning record store (xAPI LRS) the quizzes send their statements to: keeps each statement it receives in its data folder.
package com.codesrousseau.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * A learning record store on 127.0.0.1 at {@link #PORT}, its xAPI endpoint {@link #ENDPOINT}.
 * <p>
 * POST statements takes a statement, or an array of them, as JSON, with the header
 * X-Experience-API-Version and basic authentication by the account of the data folder's
 * account.json ({"username", "password"}); it gives each an id (when it has none) and the time it
 * was stored, keeps them in statements.json of the data folder and answers their ids. GET
 * statements answers {"statements": [...]}. Without the account: 401; without the version or
 * with a body that is not JSON: 400.
 */
public final class LearningRecordStore {

	public static final int PORT = 18232;
	public static final String ENDPOINT = "http://127.0.0.1:" + PORT + "/xapi/";

	private final File _dataFolder;
	private final Gson _gson = new GsonBuilder().setPrettyPrinting().create();
	private final String _authorization;
	private final JsonArray _statements;
	private HttpServer _httpServer;

	/**
	 * Reads the data folder: its account, and the statements kept so far.
	 */
	public LearningRecordStore(File dataFolder) throws IOException {
		_dataFolder = dataFolder;
		JsonObject account = JsonParser.parseString(read("account.json")).getAsJsonObject();
		_authorization = "Basic " + Base64.getEncoder().encodeToString(
				(account.get("username").getAsString() + ":" + account.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
		File statements = new File(dataFolder, "statements.json");
		_statements = statements.isFile() ? JsonParser.parseString(read("statements.json")).getAsJsonArray() : new JsonArray();
	}

	public static void main(String[] args) throws IOException {
		new LearningRecordStore(new File(args.length > 0 ? args[0] : "stubs/server/data/lrs")).start();
		System.out.println("Learning record store stand-in on " + ENDPOINT);
	}

	public void start() throws IOException {
		_httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		_httpServer.createContext("/xapi/statements", this::handle);
		_httpServer.start();
	}

	public void stop() {
		_httpServer.stop(0);
	}

	/** The statements kept, in the order they came. */
	public synchronized List<JsonObject> getStatements() {
		List<JsonObject> statements = new ArrayList<>();
		for (JsonElement statement : _statements) {
			statements.add(statement.getAsJsonObject());
		}
		return statements;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(_dataFolder, name).toPath()), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "");
			} else if (exchange.getRequestHeaders().getFirst("X-Experience-API-Version") == null) {
				send(exchange, 400, "");
			} else if (exchange.getRequestMethod().equals("POST")) {
				JsonElement body;
				try {
					body = JsonParser.parseString(PublishingServer.readAll(exchange.getRequestBody()));
				} catch (RuntimeException e) {
					body = null;
				}
				if (body == null || !(body.isJsonObject() || body.isJsonArray())) {
					send(exchange, 400, "");
				} else {
					send(exchange, 200, store(body).toString());
				}
			} else {
				// Every other method, PUT included, gets all statements back with query parameters
				// ignored; an xAPI LRS filters a GET and stores a PUT.
				JsonObject answer = new JsonObject();
				synchronized (this) {
					answer.add("statements", _statements.deepCopy());
				}
				send(exchange, 200, answer.toString());
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized JsonArray store(JsonElement body) throws IOException {
		JsonArray received = new JsonArray();
		if (body.isJsonArray()) {
			received.addAll(body.getAsJsonArray());
		} else {
			received.add(body);
		}
		JsonArray ids = new JsonArray();
		for (JsonElement element : received) {
			JsonObject statement = element.getAsJsonObject();
			// A statement whose id is already kept is appended again; an xAPI LRS does not store a
			// second statement under one id.
			if (!statement.has("id")) {
				statement.addProperty("id", UUID.randomUUID().toString());
			}
			statement.addProperty("stored", Instant.now().toString());
			_statements.add(statement);
			ids.add(statement.get("id"));
		}
		Files.write(new File(_dataFolder, "statements.json").toPath(), (_gson.toJson(_statements) + "\n").getBytes(StandardCharsets.UTF_8));
		return ids;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		PublishingServer.send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}
}
