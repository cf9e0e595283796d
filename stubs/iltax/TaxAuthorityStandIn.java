package iltax;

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
 * Stands in for the Israel Tax Authority's service as DataHandlers.IsraelTaxAuthorityHandler uses
 * it (module attributes Url, and TestUrl for the authority's test service; any path prefix, e.g.
 * http://127.0.0.1:port/production):
 * POST <prefix>/token, a form: grant_type=authorization_code with a code that its consent page gave
 * (addCode; each serves once) and company_id, or grant_type=refresh_token with a refresh token it
 * issued; answers {"access_token","refresh_token","expires_in","refresh_token_expires_in","consented_on"}
 * (seconds), or 400 {"error":"invalid_grant"}.
 * POST <prefix>/audit-files?name=..&case=..&representor=.. with "Authorization: Bearer <token>":
 * keeps the body as that file of the company (getFiles); POST <prefix>/approval (a JSON invoice):
 * answers the next approval number {"confirmation_number":..}. 401 for a token it did not issue.
 * A plain HTTP server on 127.0.0.1; start(0) takes a free port.
 */
public class TaxAuthorityStandIn {
	static final long ACCESS_SECONDS = 3600;
	static final long REFRESH_SECONDS = 90L * 24 * 60 * 60;
	HttpServer server = null;
	Vector<String> codes = new Vector<String>();
	/** An access token's company; a refresh token's company and its {expiry ms, consented on s}. */
	Hashtable<String, String> accessTokens = new Hashtable<String, String>();
	Hashtable<String, long[]> refreshExpiry = new Hashtable<String, long[]>();
	Hashtable<String, String> refreshCompany = new Hashtable<String, String>();
	Hashtable<String, byte[]> files = new Hashtable<String, byte[]>();
	Vector<String> received = new Vector<String>();
	int tokens = 0;
	int approvals = 0;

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

	/** A code the consent page gave the user, good for one token request. */
	public synchronized void addCode(String code) {
		codes.add(code);
	}

	/** Every request, "METHOD path?query" (the body is not kept here). */
	public synchronized Vector<String> getReceived() {
		return new Vector<String>(received);
	}

	/** The files received, by "company/case/name". */
	public synchronized Hashtable<String, byte[]> getFiles() {
		return new Hashtable<String, byte[]>(files);
	}

	void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 404;
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				received.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
				String company = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
				if (path.endsWith("/token")) {
					Hashtable<String, String> form = parseForm(bytes.toString("UTF-8"));
					String refresh = form.get("refresh_token");
					if ("authorization_code".equals(form.get("grant_type")) && codes.remove(form.get("code")) && form.get("company_id") != null) {
						refresh = "R" + (++tokens) + "-" + Long.toHexString(System.nanoTime());
						refreshCompany.put(refresh, form.get("company_id"));
						refreshExpiry.put(refresh, new long[] {System.currentTimeMillis() + REFRESH_SECONDS * 1000, System.currentTimeMillis() / 1000});
					} else if (!"refresh_token".equals(form.get("grant_type")) || refresh == null || !refreshExpiry.containsKey(refresh)
							|| refreshExpiry.get(refresh)[0] < System.currentTimeMillis()) {
						refresh = null;
					}
					if (refresh == null) {
						status = 400;
						reply.put("error", "invalid_grant");
					} else {
						String access = "A" + (++tokens) + "-" + Long.toHexString(System.nanoTime());
						accessTokens.put(access, refreshCompany.get(refresh));
						status = 200;
						reply.put("access_token", access);
						reply.put("token_type", "Bearer");
						reply.put("expires_in", ACCESS_SECONDS);
						reply.put("refresh_token", refresh);
						reply.put("refresh_token_expires_in", (refreshExpiry.get(refresh)[0] - System.currentTimeMillis()) / 1000);
						reply.put("consented_on", refreshExpiry.get(refresh)[1]);
					}
				} else if ((path.endsWith("/audit-files") || path.endsWith("/approval")) && company == null) {
					status = 401;
					reply.put("error", "invalid_token");
				} else if (path.endsWith("/audit-files")) {
					Hashtable<String, String> fields = parseForm(query);
					files.put(company + "/" + fields.get("case") + "/" + fields.get("name"), bytes.toByteArray());
					status = 200;
					reply.put("received", fields.get("name"));
				} else if (path.endsWith("/approval")) {
					new JSONObject(bytes.toString("UTF-8"));
					status = 200;
					reply.put("confirmation_number", "" + (100000000 + (++approvals)));
				}
			}
		} catch (Exception e) {
			status = 400;
			reply = new JSONObject();
		}
		byte[] out = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream o = exchange.getResponseBody();
		o.write(out);
		o.close();
	}

	static Hashtable<String, String> parseForm(String form) throws Exception {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		String[] pairs = form == null ? new String[0] : form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pairs[i].substring(0, equals), "UTF-8"), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
