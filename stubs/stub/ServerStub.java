/*
 * Stand-in for the data server that BmobUtil.SERVER names, which can't be had here.
 *
 * It listens on a loopback port, keeps its tables in memory and answers what the SDK posts (form
 * field "d") in the shapes the SDK reads: init, create, update, delete, find, upload (and a GET of
 * the uploaded file), the user calls, error reports, ad shows and clicks, and card pay, where it
 * stands in for the billing service: every order it records stays unpaid. /1/showpush publishes
 * on Debian's mosquitto broker, which startBroker runs on another loopback port. A request it
 * can't serve gets an answer {"code":..,"error":..} with status 400.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every request on the HTTP server's own thread pool: a GET returns stored file bytes, and
 * any other method reads form field "d" and passes it, with the last path segment as the call
 * name, to answer, which runs under the instance lock together with the public helpers, so calls
 * never overlap. The wait on errorGate happens before that lock is taken, so a held error report
 * leaves the other calls free. Init and ad-show bodies are Base64 JSON, while the other calls
 * carry plain JSON with the table in "c" and the fields in "data". Rows live in insertion-ordered
 * maps keyed by "_id". Find filters them, sorts them by "$near" distance and then by "o", and
 * applies "p" as a skip and "l" as a limit. Init names a broker address only when startBroker has
 * already run.
 */
public class ServerStub {

	/** What the init answer gives: the API version served, the push topic head, the keep-alive. */
	public static final String API_VERSION = "2";
	public static final String TOPIC_HEAD = "76/1/";
	public static final String KEEP_ALIVE = "60";

	/** What was posted, for a run to look at. */
	public final List<JSONObject> inits = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<String> resets = Collections.synchronizedList(new ArrayList<String>());
	public final List<JSONObject> adShows = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<String> adClicks = Collections.synchronizedList(new ArrayList<String>());

	/** When set, the init answer's body as it is, in place of the encoded one. */
	public volatile String initAnswer;
	/** Error reports wait while this is closed (five seconds at most) before they are answered. */
	public volatile CountDownLatch errorGate = new CountDownLatch(0);
	/** While set, error reports are refused and only counted. */
	public volatile boolean refuseErrors;
	public final AtomicInteger refusedErrors = new AtomicInteger();

	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final HttpServer server;
	private Process broker;
	private int brokerPort;
	private MqttClient publisher;

	public ServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String brokerUrl() {
		return "tcp://127.0.0.1:" + brokerPort;
	}

	/** Runs mosquitto on a free loopback port and connects the publisher of /1/showpush to it. */
	public void startBroker() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			brokerPort = probe.getLocalPort();
		}
		File conf = File.createTempFile("mosquitto", ".conf");
		conf.deleteOnExit();
		Files.write(conf.toPath(), ("listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\n").getBytes());
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		publisher = new MqttClient(brokerUrl(), "stub-publisher", new MemoryPersistence());
		for (int attempt = 1;; attempt++) {
			try {
				publisher.connect();
				return;
			} catch (MqttException e) {
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	public void stop() throws MqttException {
		server.stop(0);
		if (publisher != null) {
			publisher.disconnect();
			publisher.close();
		}
		if (broker != null) {
			broker.destroy();
		}
	}

	/** Stores a row as a create would. */
	public synchronized JSONObject insert(String table, JSONObject data) throws Exception {
		return create(table, data);
	}

	/** A copy of the table's rows, oldest first. */
	public synchronized List<JSONObject> rows(String table) {
		return new ArrayList<>(table(table).values());
	}

	public synchronized JSONObject order(String orderId) {
		return orders.get(orderId);
	}

	public synchronized byte[] file(String url) {
		return files.get(url.substring(url().length()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] answer;
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				synchronized (this) {
					answer = files.get(path);
				}
				if (answer == null) {
					throw new Refusal(404, "No such file: " + path);
				}
			} else {
				String d = formField(exchange.getRequestBody(), "d");
				if (path.endsWith("/error")) {
					errorGate.await(5, TimeUnit.SECONDS);
				}
				answer = answer(path, d).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal r) {
			status = 400;
			answer = error(r.code, r.getMessage());
		} catch (Exception e) {
			status = 400;
			answer = error(107, "Bad input: " + e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static byte[] error(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("error", message).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String formField(InputStream body, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		body.transferTo(bytes);
		for (String pair : bytes.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private synchronized String answer(String path, String d) throws Exception {
		String op = path.substring(path.lastIndexOf('/') + 1);
		switch (op) {
		case "init":
			return init(d);
		case "show":
			adShows.add(new JSONObject(new String(Base64.getDecoder().decode(d), StandardCharsets.UTF_8)));
			return "";
		case "click":
			adClicks.add(path);
			return "";
		default:
			break;
		}
		JSONObject in = new JSONObject(d);
		JSONObject data = in.optJSONObject("data");
		String table = in.optString("c");
		switch (op) {
		case "create":
			return wrap(create(table, data));
		case "update":
			return wrap(update(table, data));
		case "delete":
			if (table(table).remove(data.getString("_id")) == null) {
				throw new Refusal(101, "No row " + data.getString("_id") + " in " + table);
			}
			return wrap(new JSONObject().put("_id", data.getString("_id")));
		case "find":
			return find(table, in);
		case "upload":
			return upload(table, data);
		case "user_signup":
			if (user("username", data.optString("username")) != null) {
				throw new Refusal(202, "Username " + data.optString("username") + " already taken.");
			}
			return wrap(create("_User", data));
		case "user_login":
			JSONObject user = user("username", data.getString("username"));
			if (user == null || !data.getString("password").equals(user.optString("password"))) {
				throw new Refusal(101, "Username or password incorrect.");
			}
			return wrap(user);
		case "user_reset":
			if (user("email", data.getString("email")) == null) {
				throw new Refusal(205, "No user found with email " + data.getString("email"));
			}
			resets.add(data.getString("email"));
			return "{}";
		case "error":
			if (refuseErrors) {
				refusedErrors.incrementAndGet();
				throw new Refusal(503, "Error reports are not taken now.");
			}
			errors.add(data);
			return "{}";
		case "showpush":
			if (publisher == null) {
				throw new Refusal(500, "No push broker is running.");
			}
			publisher.publish(in.getString("qd"), in.get("c").toString().getBytes(StandardCharsets.UTF_8), 1, false);
			return "{}";
		case "pay":
			return pay(data);
		case "querypay":
			JSONObject order = orders.get(data.getString("orderId"));
			if (order == null) {
				throw new Refusal(101, "No order " + data.getString("orderId"));
			}
			return wrap(order);
		default:
			throw new Refusal(404, "Unknown call " + op);
		}
	}

	private String init(String d) throws JSONException {
		inits.add(new JSONObject(new String(Base64.getDecoder().decode(d), StandardCharsets.UTF_8)));
		if (initAnswer != null) {
			return initAnswer;
		}
		JSONObject data = new JSONObject().put("a", url()).put("b", API_VERSION).put("c", url() + "/file")
				.put("d", broker == null ? "" : brokerUrl()).put("e", KEEP_ALIVE).put("f", TOPIC_HEAD);
		String answer = new JSONObject().put("r", new JSONObject().put("rt", true).put("data", data)).toString();
		return Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, JSONObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String newId() {
		return UUID.randomUUID().toString().substring(0, 10);
	}

	/** {"data": row}, without the password. */
	private static String wrap(JSONObject row) throws JSONException {
		JSONObject copy = new JSONObject(row.toString());
		copy.remove("password");
		return new JSONObject().put("data", copy).toString();
	}

	private JSONObject create(String table, JSONObject data) throws Exception {
		if (table.isEmpty() || data == null) {
			throw new Refusal(107, "A create needs a table and data.");
		}
		JSONObject row = new JSONObject().put("_id", newId()).put("createdAt", now()).put("updatedAt", now());
		apply(row, data);
		table(table).put(row.getString("_id"), row);
		return row;
	}

	private JSONObject update(String table, JSONObject data) throws Exception {
		JSONObject row = table(table).get(data.optString("_id"));
		if (row == null) {
			throw new Refusal(101, "No row " + data.optString("_id") + " in " + table);
		}
		apply(row, data);
		return row.put("updatedAt", now());
	}

	/** Copies the fields; {"__op":"Delete"} drops one. */
	private static void apply(JSONObject row, JSONObject data) throws JSONException {
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = data.get(key);
			if (value instanceof JSONObject && "Delete".equals(((JSONObject) value).optString("__op"))) {
				row.remove(key);
			} else if (!key.equals("_id")) {
				row.put(key, value);
			}
		}
	}

	private JSONObject user(String field, String value) {
		for (JSONObject row : table("_User").values()) {
			if (value.equals(row.optString(field, null))) {
				return row;
			}
		}
		return null;
	}

	private String upload(String group, JSONObject data) throws Exception {
		String name = data.getString("filename");
		byte[] content = Base64.getDecoder().decode(data.getString("content"));
		String path = "/file/" + group + "/" + newId() + "/" + name;
		files.put(path, content);
		return new JSONObject().put("data", new JSONObject().put("filename", name).put("group", group)
				.put("url", url() + path)).toString();
	}

	private String pay(JSONObject data) throws Exception {
		if (data.optString("cardNumber").isEmpty() || data.optInt("money") <= 0) {
			throw new Refusal(107, "A card number and an amount are needed.");
		}
		JSONObject order = new JSONObject().put("orderId", newId()).put("cardType", data.getString("cardType"))
				.put("cardNumber", data.getString("cardNumber")).put("money", data.getInt("money"))
				.put("time", now()).put("orderState", "未支付").put("stateCode", 0);
		orders.put(order.getString("orderId"), order);
		return wrap(order);
	}

	private String find(String table, JSONObject in) throws Exception {
		JSONObject where = in.optJSONObject("data") == null ? new JSONObject() : in.getJSONObject("data");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject row : table(table).values()) {
			if (matches(row, where)) {
				found.add(row);
			}
		}
		for (Iterator<String> keys = where.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONObject near = where.get(key) instanceof JSONObject ? where.getJSONObject(key).optJSONObject("$near") : null;
			if (near != null) {
				found.sort((x, y) -> Double.compare(radians(x.optJSONObject(key), near), radians(y.optJSONObject(key), near)));
			}
		}
		JSONObject order = in.optJSONObject("o");
		if (order != null && order.length() > 0) {
			found.sort((x, y) -> {
				for (Iterator<String> keys = order.keys(); keys.hasNext();) {
					String key = keys.next();
					int c = compare(x.opt(key), y.opt(key)) * order.optInt(key, 1);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			});
		}
		int skip = in.optInt("p", 0);
		int limit = in.optInt("l", -1);
		JSONArray r = new JSONArray();
		for (int i = skip; i < found.size() && (limit < 0 || i < skip + limit); i++) {
			r.put(new JSONObject(wrap(found.get(i))));
		}
		return new JSONObject().put("r", r).toString();
	}

	private static boolean matches(JSONObject row, JSONObject where) throws Exception {
		for (Iterator<String> keys = where.keys(); keys.hasNext();) {
			String key = keys.next();
			Object condition = where.get(key);
			if (key.equals("$or") || key.equals("$and")) {
				JSONArray parts = where.getJSONArray(key);
				boolean any = false;
				boolean all = true;
				for (int i = 0; i < parts.length(); i++) {
					boolean m = matches(row, parts.getJSONObject(i));
					any |= m;
					all &= m;
				}
				if (key.equals("$or") ? !any : !all) {
					return false;
				}
			} else if (condition instanceof JSONObject && ((JSONObject) condition).keys().hasNext()
					&& ((JSONObject) condition).keys().next().startsWith("$")) {
				JSONObject operators = (JSONObject) condition;
				for (Iterator<String> ops = operators.keys(); ops.hasNext();) {
					String op = ops.next();
					if (!test(row.opt(key), op, operators.get(op), operators)) {
						return false;
					}
				}
			} else if (!same(row.opt(key), condition)) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(Object value, String op, Object arg, JSONObject operators) throws Exception {
		switch (op) {
		case "$ne":
			return !same(value, arg);
		case "$gt":
			return value != null && compare(value, arg) > 0;
		case "$gte":
			return value != null && compare(value, arg) >= 0;
		case "$lt":
			return value != null && compare(value, arg) < 0;
		case "$lte":
			return value != null && compare(value, arg) <= 0;
		case "$in":
		case "$nin":
			JSONArray list = (JSONArray) arg;
			boolean in = false;
			for (int i = 0; i < list.length(); i++) {
				in |= same(value, list.get(i));
			}
			return in == op.equals("$in");
		case "$regex":
			return value instanceof String && Pattern.compile((String) arg).matcher((String) value).find();
		case "$near":
			return value instanceof JSONObject && (!operators.has("$maxDistance")
					|| radians((JSONObject) value, (JSONObject) arg) <= operators.getDouble("$maxDistance"));
		case "$maxDistance":
			return operators.has("$near");
		default:
			throw new Refusal(102, "Unknown operator " + op);
		}
	}

	/** Equal JSON values; numbers by value, objects and arrays field by field. */
	private static boolean same(Object a, Object b) throws JSONException {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a;
			JSONObject y = (JSONObject) b;
			if (x.length() != y.length()) {
				return false;
			}
			for (Iterator<String> keys = x.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!same(x.get(key), y.opt(key))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a;
			JSONArray y = (JSONArray) b;
			boolean equal = x.length() == y.length();
			for (int i = 0; equal && i < x.length(); i++) {
				equal = same(x.get(i), y.get(i));
			}
			return equal;
		}
		return a != null && a.equals(b);
	}

	/** Numbers by value, dates by their iso text, the rest by text; a missing value sorts last. */
	private static int compare(Object a, Object b) {
		a = a instanceof JSONObject && ((JSONObject) a).has("iso") ? ((JSONObject) a).optString("iso") : a;
		b = b instanceof JSONObject && ((JSONObject) b).has("iso") ? ((JSONObject) b).optString("iso") : b;
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? 1 : -1);
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}

	/** The angle between two geo points; a missing point is infinitely far. */
	private static double radians(JSONObject a, JSONObject b) {
		if (a == null) {
			return Double.POSITIVE_INFINITY;
		}
		double lat1 = Math.toRadians(a.optDouble("latitude"));
		double lat2 = Math.toRadians(b.optDouble("latitude"));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
