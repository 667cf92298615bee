/*
 * Stand-in for the plugs' cloud server (a server that commands other machines, not rebuilt here):
 * plain HTTP on this machine with the calls RemoteCtrlProcess makes. register (state "activate")
 * keeps an account's plugs, "delete" drops them and refuses a phone it does not know; auth answers
 * a token for a registered phone; the GETs readstatus, setonoff and setbrightness for a plug answer
 * from the state that plug was last given through it (off, brightness 0, until told otherwise).
 *
 * Run alone: java stubs/standin/CloudStandIn.java [port]   (default 8089)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {

	public static final int DEFAULT_PORT = 8089;

	/** What the cloud was last told for one plug. */
	public static class PlugState {
		public boolean on = false;
		public int brightness = 0;
	}

	private final int port;
	private HttpServer server;
	/** appid of each registered phone, with its account and plugs. */
	public final Map<String, List<String>> registered = new HashMap<String, List<String>>();
	public final Map<String, String> accounts = new HashMap<String, String>();
	public final Map<String, List<String>> tokens = new HashMap<String, List<String>>();
	public final Map<String, PlugState> states = new HashMap<String, PlugState>();

	public CloudStandIn(int port) {
		this.port = port;
	}

	public String address() {
		return "http://127.0.0.1:" + port;
	}

	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception ex) {
				reply(exchange, 500, "{\"error\":\"" + ex.getMessage() + "\"}");
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/api/v1/register")) {
			String appId = value(body, "appid");
			if (value(body, "state").equals("activate")) {
				registered.put(appId, list(body, "rid"));
				accounts.put(appId, value(body, "username"));
			} else {
				List<String> rids = registered.remove(appId);
				if (rids == null) {
					reply(exchange, 404, "{\"error\":\"not registered\"}");
					return;
				}
				accounts.remove(appId);
				tokens.values().removeIf(r -> r == rids);
			}
			reply(exchange, 200, "{\"result\":\"success\"}");
		} else if (path.equals("/api/v1/auth")) {
			String appId = value(body, "appid");
			if (!registered.containsKey(appId)) {
				reply(exchange, 403, "{\"error\":\"not registered\"}");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, registered.get(appId));
			reply(exchange, 200, "{\"token\":\"" + token + "\"}");
		} else {
			answerCommand(exchange, path.substring("/api/v1/".length()));
		}
	}

	private void answerCommand(HttpExchange exchange, String token) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
		}
		String rid = query.get("rid");
		if (!tokens.containsKey(token) || !tokens.get(token).contains(rid)) {
			reply(exchange, 401, "{\"error\":\"bad token\"}");
			return;
		}
		PlugState state = states.computeIfAbsent(rid, k -> new PlugState());
		String[] cmd = query.get("cmd").trim().split(" ");
		if (cmd[0].equals("readstatus")) {
			reply(exchange, 200, "{\"onoff\":\"" + (state.on ? "ON" : "OFF") + "\",\"brightness\":\"" + state.brightness + "\"}");
		} else if (cmd[0].equals("setonoff")) {
			state.on = cmd[1].equals("1");
			reply(exchange, 200, "{\"onoff\":\"" + (state.on ? 1 : 0) + "\",\"brightness\":\"" + state.brightness + "\"}");
		} else if (cmd[0].equals("setbrightness")) {
			state.brightness = Integer.parseInt(cmd[1]);
			state.on = state.brightness > 0;
			reply(exchange, 200, "{\"brightness\":\"" + state.brightness + "\"}");
		} else {
			reply(exchange, 404, "{\"error\":\"unknown command\"}");
		}
	}

	private static String value(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static List<String> list(String json, String name) {
		List<String> items = new ArrayList<String>();
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (matcher.find()) {
			Matcher item = Pattern.compile("\"([^\"]*)\"").matcher(matcher.group(1));
			while (item.find()) {
				items.add(item.group(1));
			}
		}
		return items;
	}

	private static void reply(HttpExchange exchange, int code, String json) throws java.io.IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		cloud.start();
		System.out.println("cloud stand-in at " + cloud.address());
		Thread.currentThread().join();
	}
}
