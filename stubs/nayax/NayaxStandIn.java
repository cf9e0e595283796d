package nayax;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stands in for Nayax's back end as the Nayax flavour's setup uses it (zenverel.mobile.ZenveRel,
 * setting NayaxUrl in the "zenverel" preferences): the sign-in that checks a Nayax user name and
 * password, and the check that a VPOS serial number is one of the account's devices.
 * POST /signin {"userName":..,"password":..} answers {"token":..,"expires":ms} or 401;
 * GET /devices/<serial> with "Authorization: Bearer <token>" answers {"serialNumber":..,"type":"VPOS"},
 * 401 for a token it did not give, 404 for a serial it does not know.
 * A plain HTTP server on 127.0.0.1; start(0) takes a free port, getUrl() is the setting's value.
 */
public class NayaxStandIn {
	HttpServer server = null;
	Hashtable<String, String> passwords = new Hashtable<String, String>();
	Vector<String> devices = new Vector<String>();
	Vector<String> tokens = new Vector<String>();
	Vector<String> received = new Vector<String>();

	/** Starts on the given port (0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange));
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The address to give the program, e.g. http://127.0.0.1:port/ */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized void addUser(String userName, String password) {
		passwords.put(userName, password);
	}

	public synchronized void addDevice(String serialNumber) {
		devices.add(serialNumber);
	}

	/** Every request received, as "METHOD path" and the body on the next line. */
	public synchronized Vector<String> getReceived() {
		return new Vector<String>(received);
	}

	synchronized int answer(String method, String path, String body, String authorization, StringBuilder reply) throws Exception {
		received.add(method + " " + path + (body.isEmpty() ? "" : "\n" + body));
		if (method.equals("POST") && path.equals("/signin")) {
			JSONObject request = new JSONObject(body);
			String password = passwords.get(request.optString("userName"));
			if (password == null || !password.equals(request.optString("password"))) {
				return 401;
			}
			String token = "nayax-" + (tokens.size() + 1) + "-" + Math.abs(body.hashCode());
			tokens.add(token);
			JSONObject json = new JSONObject();
			json.put("token", token);
			json.put("expires", System.currentTimeMillis() + 3600000L);
			reply.append(json.toString());
			return 200;
		}
		if (method.equals("GET") && path.startsWith("/devices/")) {
			if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
				return 401;
			}
			String serial = URLDecoder.decode(path.substring("/devices/".length()), "UTF-8");
			if (!devices.contains(serial)) {
				return 404;
			}
			JSONObject json = new JSONObject();
			json.put("serialNumber", serial);
			json.put("type", "VPOS");
			reply.append(json.toString());
			return 200;
		}
		return 404;
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 500;
		StringBuilder reply = new StringBuilder();
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			status = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), bytes.toString("UTF-8"),
					exchange.getRequestHeaders().getFirst("Authorization"), reply);
		} catch (Exception e) {
			reply.setLength(0);
			reply.append("{\"error\":\"" + e.getMessage() + "\"}");
		}
		byte[] data = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
