/*
 * Stand-in for the cloud API and portal used by the app, for local runs and tests.
 *
 * A small HTTP server (JDK com.sun.net.httpserver only) that keeps one account, its devices with
 * their attribute values and the user's values in memory, seeded from cloud-seed.properties (the
 * classpath resource /standin/cloud-seed.properties, or a file given by path). Each instance starts
 * from a fresh seed.
 *
 *   API:    http://127.0.0.1:PORT/zamapi/<command>?...   (any path ending in /zamapi/<command>)
 *   Portal: /public/reset.php, /ota_iphone/trigger.php, /public/legal_version.php
 *
 * Replies use the XML shapes the app's parsers read: root <command>Response, list children with
 * name/value/updTime (attributes also global/attrValue), typeId/devId/devName for devices. A bad
 * token or unknown device gets a 200 reply rooted <errorResponse> with errorCode/errorMsg children;
 * a failed userLogin gets HTTP 500.
 *
 * Run: java standin.CloudServer PORT [seed-file]   (PORT 0 = any free port; the port is printed)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CloudServer {
	public static final String SEED_RESOURCE = "/standin/cloud-seed.properties";

	/** Attributes answered through attrValue with global=true in getDeviceAttributesWithValues. */
	private static final Set<String> GLOBAL = new HashSet<>(Arrays.asList(
			"desc", "online", "imsg", "version", "sys-reboot", "sys-program"));

	private static final class Attr {
		String value;
		long updTime;

		Attr(String value, long updTime) {
			this.value = value;
			this.updTime = updTime;
		}
	}

	private static final class Device {
		String devId;
		String devName;
		String typeId;
		String authPassword;
		boolean otaStuck;
		// > 0 while an upgrade is running
		int otaPollsLeft = -1;
		final Map<String, Attr> attrs = new TreeMap<>();
	}

	private static final class Reply {
		final int status;
		final String type;
		final String body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService pool;

	// State, guarded by this.
	private String userName;
	private String passwordMd5;
	private String userId;
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, Device> registry = new LinkedHashMap<>();
	private final List<String> owned = new ArrayList<>();
	private final Set<String> authorised = new HashSet<>();
	/** Devices whose connection is lost: presence says offline whatever their online attribute says. */
	private final Set<String> disconnected = new HashSet<>();
	private final Map<String, String> userValues = new TreeMap<>();
	private String termsDate = "";
	private String privacyDate = "";
	private List<String> languages = new ArrayList<>();
	private int otaPolls = 3;
	private final Map<String, Integer> counts = new HashMap<>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<>();
	private String lastResetAddress;

	public CloudServer(int port) throws IOException {
		this(port, null);
	}

	/** Starts at once on 127.0.0.1:port (0 = any free port), seeded from seedFile or, if null, the resource. */
	public CloudServer(int port, Path seedFile) throws IOException {
		Properties p = new Properties();
		if (seedFile != null) {
			try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		} else {
			try (InputStream in = CloudServer.class.getResourceAsStream(SEED_RESOURCE)) {
				if (in == null) {
					throw new IOException("seed resource not found: " + SEED_RESOURCE);
				}
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		seed(p);
		pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "cloud-standin");
				t.setDaemon(true);
				return t;
			}
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Reply r;
				try {
					String path = ex.getRequestURI().getPath();
					Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
					synchronized (CloudServer.this) {
						r = route(path, q);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					r = new Reply(500, "text/plain", "stand-in error: " + e);
				}
				byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", r.type + "; charset=UTF-8");
				ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
		});
		server.setExecutor(pool);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Current (decoded) value of a device attribute, or null. */
	public synchronized String attribute(String devId, String name) {
		Device d = registry.get(devId);
		Attr a = d == null ? null : d.attrs.get(name);
		return a == null ? null : a.value;
	}

	/** Changes a device attribute as if the device had reported it (e.g. "online" to "0"). */
	public synchronized void setAttribute(String devId, String name, String value) {
		Device d = registry.get(devId);
		if (d != null) {
			put(d, name, value);
		}
	}

	public synchronized void disconnect(String devId) {
		disconnected.add(devId);
	}

	public synchronized String userValue(String name) {
		return userValues.get(name);
	}

	public synchronized void setUserValue(String name, String value) {
		userValues.put(name, value);
	}

	/** Decoded address of the last reset.php request, or null. */
	public synchronized String lastResetAddress() {
		return lastResetAddress;
	}

	/** Requests received for a command name, or for "reset.php", "trigger.php", "legal_version.php". */
	public synchronized int requestCount(String cmd) {
		return counts.getOrDefault(cmd, 0);
	}

	/** Decoded query parameters of the last request for that name, or an empty map. */
	public synchronized Map<String, String> lastParams(String cmd) {
		Map<String, String> m = lastParams.get(cmd);
		return m == null ? Collections.<String, String>emptyMap() : m;
	}

	/** Device ids of the account, in list order. */
	public synchronized List<String> accountDevices() {
		return new ArrayList<>(owned);
	}

	private void seed(Properties p) {
		long now = System.currentTimeMillis();
		userName = p.getProperty("account.user", "").trim();
		passwordMd5 = md5(p.getProperty("account.password", "").trim());
		userId = p.getProperty("account.userId", "1").trim();
		otaPolls = Integer.parseInt(p.getProperty("ota.polls", "3").trim());
		termsDate = p.getProperty("legal.terms_and_conditions_updated_at", "").trim();
		privacyDate = p.getProperty("legal.privacy_notice_updated_at", "").trim();
		languages = list(p.getProperty("legal.languages", "en"));
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("user.")) {
				userValues.put(key.substring(5), p.getProperty(key).trim());
			}
		}
		for (String id : list(p.getProperty("devices", ""))) {
			String pre = "device." + id + ".";
			Device d = new Device();
			d.devId = id;
			d.devName = p.getProperty(pre + "name", id).trim();
			d.typeId = p.getProperty(pre + "typeId", "1").trim();
			d.authPassword = p.getProperty(pre + "authPassword");
			d.otaStuck = Boolean.parseBoolean(p.getProperty(pre + "otaStuck", "false").trim());
			// Thermostat defaults first, then the device's own values over them.
			for (String key : p.stringPropertyNames()) {
				if ("1".equals(d.typeId) && key.startsWith("default.attr.")) {
					d.attrs.put(key.substring(13), seedAttr(p.getProperty(key), now));
				}
			}
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith(pre + "attr.")) {
					d.attrs.put(key.substring(pre.length() + 5), seedAttr(p.getProperty(key), now));
				}
			}
			registry.put(id, d);
		}
		for (String id : list(p.getProperty("account.devices", ""))) {
			if (registry.containsKey(id)) {
				owned.add(id);
			}
		}
	}

	private static Attr seedAttr(String raw, long now) {
		String v = raw.trim();
		if (v.startsWith("sched:")) {
			v = schedule(v.substring(6));
		}
		return new Attr(v, v.isEmpty() ? 0 : now);
	}

	/**
	 * Encodes a readable schedule the way the app stores it: each program "HH:MM/TT.T" (room) or
	 * "HH:MM" (hot water), separated by spaces, becomes one char per number, each offset by '0'.
	 * "06:00/21.0" gives "60E0".
	 */
	public static String schedule(String readable) {
		StringBuilder sb = new StringBuilder();
		for (String prog : readable.trim().split("\\s+")) {
			if (prog.isEmpty()) {
				continue;
			}
			String[] tt = prog.split("/");
			String[] hm = tt[0].split(":");
			sb.append((char) ('0' + Integer.parseInt(hm[0]))).append((char) ('0' + Integer.parseInt(hm[1])));
			if (tt.length > 1) {
				String[] t = tt[1].split("\\.");
				sb.append((char) ('0' + Integer.parseInt(t[0])));
				sb.append((char) ('0' + (t.length > 1 ? Integer.parseInt(t[1]) : 0)));
			}
		}
		return sb.toString();
	}

	private Reply route(String path, Map<String, String> q) {
		switch (path) {
		case "/public/reset.php":
			record("reset.php", q);
			lastResetAddress = q.get("remoteApp");
			return xml("<resetResponse><status>sent</status></resetResponse>");
		case "/ota_iphone/trigger.php":
			record("trigger.php", q);
			return trigger(q);
		case "/public/legal_version.php":
			record("legal_version.php", q);
			return new Reply(200, "application/json", legalJson());
		default:
			break;
		}
		int i = path.lastIndexOf("/zamapi/");
		if (i < 0) {
			return new Reply(404, "text/plain", "not found");
		}
		String cmd = path.substring(i + 8);
		record(cmd, q);
		return command(cmd, q);
	}

	private void record(String name, Map<String, String> q) {
		Integer count = counts.get(name);
		counts.put(name, count == null ? 1 : count + 1);
		lastParams.put(name, Collections.unmodifiableMap(new LinkedHashMap<>(q)));
	}

	private Reply command(String cmd, Map<String, String> q) {
		if (cmd.equals("userLogin")) {
			String name = q.get("name");
			String pw = q.get("password");
			if (name == null || pw == null || !name.equalsIgnoreCase(userName) || !pw.equalsIgnoreCase(passwordMd5)) {
				return new Reply(500, "text/plain", "login failed");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return xml(el("userLoginResponse", tx("securityToken", token) + tx("userId", userId)));
		}
		if (!tokens.contains(q.get("secToken"))) {
			return error("INVALID_SECURITY_TOKEN", "unknown or expired security token");
		}

		StringBuilder sb = new StringBuilder();
		Device d;
		switch (cmd) {
		case "getDeviceList":
			for (String id : owned) {
				Device o = registry.get(id);
				sb.append(el("devList", tx("devId", o.devId) + tx("devName", o.devName) + tx("typeId", o.typeId)));
			}
			return xml(el(cmd + "Response", sb.toString()));

		case "getDeviceValueList":
			d = ownedDevice(q.get("deviceId"));
			if (d == null) {
				return unknownDevice();
			}
			for (Map.Entry<String, Attr> e : d.attrs.entrySet()) {
				sb.append(el("attrList", tx("name", e.getKey()) + tx("value", enc(e.getValue().value))
						+ tx("updTime", upd(e.getValue()))));
			}
			return xml(el(cmd + "Response", sb.toString()));

		case "getDeviceAttributesWithValues":
			d = ownedDevice(q.get("devId"));
			if (d == null) {
				return unknownDevice();
			}
			for (Map.Entry<String, Attr> e : d.attrs.entrySet()) {
				boolean global = GLOBAL.contains(e.getKey());
				sb.append(el("attrList", tx("name", e.getKey()) + tx("global", String.valueOf(global))
						+ tx(global ? "attrValue" : "value", enc(e.getValue().value))
						+ tx("updTime", upd(e.getValue()))));
			}
			return xml(el(cmd + "Response", sb.toString()));

		case "getDevicePresenceInfo":
			d = ownedDevice(q.get("devId"));
			if (d == null) {
				return unknownDevice();
			}
			Attr online = d.attrs.get("online");
			return xml(el(cmd + "Response", tx("devId", d.devId)
					+ tx("online", online != null && "1".equals(online.value) && !disconnected.contains(d.devId) ? "1" : "0")));

		case "getDeviceAttribute": {
			d = ownedDevice(q.get("devId"));
			if (d == null) {
				return unknownDevice();
			}
			String name = q.get("name");
			if ("imsg".equals(name)) {
				otaPoll(d);
			}
			Attr a = name == null ? null : d.attrs.get(name);
			if (a == null) {
				return error("UNKNOWN_ATTRIBUTE", "no attribute " + name);
			}
			return xml(el(cmd + "Response", tx("devId", d.devId) + tx("name", name)
					+ tx("value", a.value) + tx("updTime", upd(a))));
		}

		case "setDeviceAttribute":
			d = ownedDevice(q.get("devId"));
			if (d == null) {
				return unknownDevice();
			}
			if (q.get("name") == null) {
				return error("MISSING_PARAMETER", "name");
			}
			put(d, q.get("name"), q.getOrDefault("value", ""));
			return xml(el(cmd + "Response", ""));

		case "setMultiDeviceAttributes2":
			d = ownedDevice(q.get("devId"));
			if (d == null) {
				return unknownDevice();
			}
			for (int n = 1; q.containsKey("name" + n); n++) {
				put(d, q.get("name" + n), q.getOrDefault("value" + n, ""));
			}
			return xml(el(cmd + "Response", ""));

		case "getUserValueList":
			for (Map.Entry<String, String> e : userValues.entrySet()) {
				sb.append(el("attrList", tx("name", e.getKey()) + tx("value", e.getValue())));
			}
			return xml(el(cmd + "Response", sb.toString()));

		case "setUserAttribute":
			if (q.get("name") == null) {
				return error("MISSING_PARAMETER", "name");
			}
			userValues.put(q.get("name"), q.getOrDefault("value", ""));
			return xml(el(cmd + "Response", ""));

		case "deviceAuth": {
			String name = q.get("name");
			String pw = q.get("password");
			for (Device c : registry.values()) {
				if (c.authPassword != null && c.devName.equalsIgnoreCase(name) && c.authPassword.equals(pw)) {
					authorised.add(c.devId);
					return xml(el(cmd + "Response", tx("devId", c.devId)));
				}
			}
			return error("DEVICE_AUTH_FAILED", "unknown device name or password");
		}

		case "addDeviceToUser": {
			String id = q.get("deviceId");
			if (id == null || !authorised.contains(id)) {
				return unknownDevice();
			}
			d = registry.get(id);
			String name = q.get("deviceName");
			if (name != null && !name.isEmpty()) {
				d.devName = name;
			}
			if (!owned.contains(id)) {
				owned.add(id);
			}
			return xml(el(cmd + "Response", ""));
		}

		case "removeDeviceFromUser":
			if (!owned.remove(q.get("deviceId"))) {
				return unknownDevice();
			}
			return xml(el(cmd + "Response", ""));

		default:
			return new Reply(404, "text/plain", "unknown command " + cmd);
		}
	}

	private Device ownedDevice(String id) {
		return id != null && owned.contains(id) ? registry.get(id) : null;
	}

	private static void put(Device d, String name, String value) {
		d.attrs.put(name, new Attr(value, System.currentTimeMillis()));
	}

	private Reply trigger(Map<String, String> q) {
		if (!tokens.contains(q.get("secToken"))) {
			return new Reply(403, "text/plain", "bad token");
		}
		Device d = ownedDevice(q.get("devId"));
		if (d == null) {
			return new Reply(404, "text/plain", "unknown device");
		}
		put(d, "imsg", "0");
		d.otaPollsLeft = Math.max(1, otaPolls);
		return xml("<triggerResponse><status>started</status></triggerResponse>");
	}

	/** One status read during an upgrade: after ota.polls reads it is done, unless the device is stuck. */
	private static void otaPoll(Device d) {
		if (d.otaPollsLeft <= 0 || d.otaStuck) {
			return;
		}
		d.otaPollsLeft--;
		if (d.otaPollsLeft == 0) {
			Attr v1 = d.attrs.get("updVersion1");
			Attr v2 = d.attrs.get("updVersion2");
			if (v1 != null && !v1.value.isEmpty()) {
				put(d, "version", v1.value);
			}
			if (v2 != null && !v2.value.isEmpty()) {
				put(d, "S13", v2.value);
			}
			put(d, "imsg", "1");
		}
	}

	private String legalJson() {
		return "{\"terms_and_conditions_updated_at\":" + perLanguage(termsDate)
				+ ",\"privacy_notice_updated_at\":" + perLanguage(privacyDate) + "}";
	}

	private String perLanguage(String date) {
		StringBuilder sb = new StringBuilder("{");
		for (String lang : languages) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append('"').append(lang).append("\":\"").append(date).append('"');
		}
		return sb.append('}').toString();
	}

	private static Reply xml(String body) {
		return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static Reply error(String code, String msg) {
		return xml(el("errorResponse", tx("errorCode", code) + tx("errorMsg", msg)));
	}

	private static Reply unknownDevice() {
		return error("UNKNOWN_DEVICE", "device not found for this account");
	}

	private static String el(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	/** Leaf element with XML-escaped text. */
	private static String tx(String name, String text) {
		return el(name, esc(text == null ? "" : text));
	}

	/** XML-escaped text. */
	private static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** URL-encoded, for values the app URL-decodes (value lists and attributes). */
	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static String upd(Attr a) {
		return a.value.isEmpty() && a.updTime == 0 ? "0" : String.valueOf(a.updTime);
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(decode(k), decode(v));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static List<String> list(String csv) {
		List<String> out = new ArrayList<>();
		for (String s : csv.split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Path seedFile = args.length > 1 ? Path.of(args[1]) : null;
		CloudServer s = new CloudServer(port, seedFile);
		System.out.println("cloud stand-in on port " + s.getPort()
				+ " (API http://127.0.0.1:" + s.getPort() + "/zamapi/, portal http://127.0.0.1:" + s.getPort() + ")");
	}
}
