/*
 * Replacement for the operator's config server, which can't be had here: a small HTTP server on
 * the JDK's com.sun.net.httpserver that serves the paths the app calls, under any base path. It
 * keeps accounts (made at a device's first istartup), balances, prepaid cards, bound phones,
 * alerts, callback requests and phones to verify in memory and computes every reply from them;
 * the operator's numbers and cards come from operator.properties beside it.
 * Start: java stubs/cfgserver/ConfigServer.java [port] [data file]
 */
package cfgserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConfigServer implements HttpHandler {
	private static final List<String> COMMANDS = Arrays.asList("istartup", "getbalance", "bindcall",
			"topup", "cb", "get_alerts", "clear_alerts", "verify");

	public static class Account {
		public String id, cardId, pin, phone = "", pendingPhone = "", cc = "_";
		public BigDecimal balance;
		public int alerts;
	}

	private final Properties data = new Properties();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Set<String> usedCards = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	/** Callback requests ("card number") and phones to verify ("cc phone"), in arrival order. */
	public final List<String> callbacks = new ArrayList<>(), verifications = new ArrayList<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		ConfigServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/cfgserver/operator.properties");
		System.out.println("config server: http://127.0.0.1:" + s.port() + "/index.php/apple");
	}

	public static ConfigServer start(int port, String dataFile) throws IOException {
		ConfigServer s = new ConfigServer();
		try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			s.data.load(r);
		}
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The account a device holds, by its udid. */
	public synchronized Account account(String udid) {
		return accounts.get(udid);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		List<String> path = Arrays.asList(ex.getRequestURI().getPath().split("/"));
		int at = -1;
		for (int i = 0; i < path.size() && at < 0; i++) {
			at = COMMANDS.contains(path.get(i)) ? i : -1;
		}
		String reply = null;
		if (at >= 0) {
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + String.join("/", path.subList(0, at));
			List<String> args = path.subList(at + 1, path.size());
			Map<String, String> form = form(ex.getRequestBody());
			reply = reply(path.get(at), ex.getRequestMethod().equals("POST"), base, args, form);
		}
		byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private String reply(String cmd, boolean post, String base, List<String> args, Map<String, String> form) {
		if (cmd.equals("istartup")) {
			return istartup(form.getOrDefault("udid", ""), form.getOrDefault("posturl", base));
		}
		if (cmd.equals("getbalance")) {
			for (Account a : accounts.values()) {
				if (args.size() > 2 && a.cardId.equals(decode(args.get(0))) && md5(a.pin).equals(decode(args.get(1)))) {
					return a.balance.toPlainString();
				}
			}
			return "invalid account";
		}
		Account a = args.isEmpty() || !args.get(0).startsWith("0") ? null : accounts.get(decode(args.get(0).substring(1)));
		if (a == null) {
			return fail("unknown device");
		}
		switch (cmd) {
		case "bindcall":
			return post ? bind(a, form.getOrDefault("cardid", ""), form.getOrDefault("cardpin", "")) : bindState(a);
		case "topup":
			String[] card = card(null, form.getOrDefault("cardpin", ""));
			if (card == null) {
				return fail("used or unknown pin");
			}
			a.balance = a.balance.add(new BigDecimal(card[2]));
			a.alerts++;
			return json("result", "OK", "balance", a.balance.toPlainString());
		case "cb":
			if (args.size() < 3 || !args.get(1).matches("\\d+") || !args.get(2).equals(a.cardId)
					|| a.balance.signum() <= 0) {
				return fail("callback refused");
			}
			callbacks.add(a.cardId + " " + args.get(1));
			return json("result", "OK");
		case "get_alerts":
			return json("result", "OK", "alerts", String.valueOf(a.alerts));
		case "clear_alerts":
			a.alerts = 0;
			return json("result", "OK");
		default: // verify
			if (args.size() < 3) {
				return fail("no phone");
			}
			a.cc = args.get(1);
			a.pendingPhone = args.get(2);
			verifications.add(a.cc + " " + a.pendingPhone);
			return json("result", "OK", "phone", a.pendingPhone);
		}
	}

	private String istartup(String udid, String posturl) {
		Account a = accounts.get(udid);
		if (a == null) {
			a = new Account();
			a.id = String.valueOf(1000 + accounts.size());
			a.cardId = "8" + (10000000 + accounts.size());
			a.pin = String.valueOf(100000 + random.nextInt(900000));
			a.balance = new BigDecimal(data.getProperty("new_balance"));
			a.alerts = 1;
			accounts.put(udid, a);
		}
		String verified = a.phone.isEmpty() ? "0" : "1";
		StringBuilder idds = new StringBuilder();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("idd.") && key.endsWith(".allow")) {
				String cc = key.substring(4, key.length() - 6);
				idds.append(idds.length() == 0 ? "" : ",").append('"').append(cc).append("\":{\"allow\":")
						.append(list(data.getProperty(key))).append(",\"access\":")
						.append(list(data.getProperty("idd." + cc + ".access"))).append('}');
			}
		}
		return json("result", "OK", "posturl", posturl, "id", a.id, "card_id", a.cardId, "card_pin", a.pin,
				"domain", data.getProperty("domain"), "cc", a.cc, "ipcc", data.getProperty("ipcc"),
				"verified", verified, "realverified", verified, "canverify", data.getProperty("canverify"),
				"can_callback", data.getProperty("can_callback"), "phone", a.phone,
				"idds", "{" + idds + "}",
				"nums", json("num_hotline", data.getProperty("num_hotline"), "num_ad", data.getProperty("num_ad")),
				"urls", json("url_help", posturl + "/help", "url_cb", posturl));
	}

	private String bindState(Account a) {
		return json("result", "OK", "canbind", a.phone.isEmpty() ? "1" : "0", "bindmode", data.getProperty("bindmode"),
				"bindnumtype", "1", "phone", a.phone);
	}

	/** A card id and pin register that card to the device; neither asks for a bind call. */
	private String bind(Account a, String cardId, String cardPin) {
		String action = "precall", bindnum = data.getProperty("num_bind");
		if (!cardId.isEmpty() || !cardPin.isEmpty()) {
			String[] card = card(cardId, cardPin);
			action = card == null ? "cancel" : "binded";
			bindnum = "";
			if (card != null) {
				a.cardId = card[0];
				a.pin = card[1];
				a.balance = new BigDecimal(card[2]);
				a.alerts++;
			}
		} else if (!a.phone.isEmpty()) {
			return fail("phone already bound");
		} else if (!a.pendingPhone.isEmpty()) {
			a.phone = a.pendingPhone;
		}
		return bindState(a).replace("}", ",\"binded\":\"" + (a.phone.isEmpty() ? 0 : 1) + "\",\"action\":\""
				+ action + "\",\"bindnum\":\"" + bindnum + "\"}");
	}

	/** Takes an unused card by pin (and id, when given): {id, pin, value}, or null. */
	private String[] card(String cardId, String pin) {
		for (String key : data.stringPropertyNames()) {
			String[] v = data.getProperty(key).split(",");
			String id = key.substring(key.indexOf('.') + 1);
			if (key.startsWith("card.") && v[0].equals(pin) && (cardId == null || id.equals(cardId))
					&& usedCards.add(id)) {
				return new String[] { id, v[0], v[1] };
			}
		}
		return null;
	}

	private static String fail(String msg) {
		return json("result", "ERR", "msg", Base64.getEncoder().encodeToString(msg.getBytes(StandardCharsets.UTF_8)));
	}

	private static String list(String csv) {
		StringBuilder sb = new StringBuilder("[");
		for (String s : csv.split(",")) {
			sb.append(sb.length() == 1 ? "\"" : ",\"").append(s.trim()).append('"');
		}
		return sb.append(']').toString();
	}

	/** A JSON object of string values from key, value pairs. */
	static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":\"")
					.append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append('}').toString();
	}

	/** The app's Base64, with +/= written as *-_. */
	private static String decode(String s) {
		try {
			return new String(Base64.getDecoder().decode(s.replace('*', '+').replace('-', '/').replace('_', '=')),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
