package cardgateways;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Common part of the stand-ins for the card services reached over HTTP: a small server on
 * 127.0.0.1 that keeps every request it receives (readable with getReceived) and answers it in
 * the form of the service it stands in for. Each stand-in approves with an authorization code
 * made from the request, and declines an amount or a card it has been told to decline.
 */
public abstract class HttpStandIn {
	HttpServer server = null;
	Vector<String> received = new Vector<String>();
	Vector<Double> declinedAmounts = new Vector<Double>();
	Vector<String> declinedCards = new Vector<String>();
	int sequence = 0;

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

	/** The address to give the program, e.g. http://127.0.0.1:port */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Every request received, as "METHOD path?query" and the body on the next line. */
	public synchronized Vector<String> getReceived() {
		return new Vector<String>(received);
	}

	public synchronized String getLastRequest() {
		return received.isEmpty() ? "" : received.lastElement();
	}

	/** Declines every request for this amount, e.g. "13.13". */
	public synchronized void declineAmount(String amount) {
		declinedAmounts.add(Double.valueOf(amount));
	}

	/** Declines every request for this card (the whole number or its last digits). */
	public synchronized void declineCard(String card) {
		declinedCards.add(card);
	}

	synchronized boolean isDeclined(String amount, String card) {
		if (amount != null && !amount.trim().isEmpty()) {
			try {
				double value = Double.parseDouble(amount.trim());
				for (Double declined : declinedAmounts) {
					if (Math.abs(declined.doubleValue() - value) < 0.001) {
						return true;
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		if (card != null && !card.isEmpty()) {
			for (String declined : declinedCards) {
				if (card.endsWith(declined)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A six digit code made from the request. */
	static String authCode(String request) {
		String code = "" + (Math.abs(request.hashCode()) % 1000000);
		while (code.length() < 6) {
			code = "0" + code;
		}
		return code;
	}

	/** A new reference for an approved request. */
	synchronized String nextReference() {
		sequence++;
		return "" + (100000 + sequence);
	}

	/** The reply body; the content type is that of contentType(). */
	abstract String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception;

	String contentType() {
		return "text/xml; charset=utf-8";
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			String body = bytes.toString("UTF-8");
			synchronized (this) {
				received.add(method + " " + path + (query == null ? "" : "?" + query) + "\n" + body);
			}
			String reply = answer(method, path, query, body, exchange);
			byte[] data = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", contentType());
			exchange.sendResponseHeaders(200, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	/** The fields of a form post or a query. */
	static Hashtable<String, String> parseForm(String form) throws Exception {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		if (form == null) {
			return fields;
		}
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) {
				String name = URLDecoder.decode(pairs[i].substring(0, equals), "UTF-8");
				if (!fields.containsKey(name)) {
					fields.put(name, URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
				}
			}
		}
		return fields;
	}

	static String field(Hashtable<String, String> fields, String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	/** The text of the first <tag> element, or "". */
	static String element(String tag, String xml) {
		int start = xml.indexOf("<" + tag + ">");
		if (start < 0) {
			return "";
		}
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		return end < 0 ? "" : xml.substring(start, end);
	}

	/** The card number of a track 2 (";number=...?" or "number=..."). */
	static String trackCard(String track) {
		String card = track.startsWith(";") ? track.substring(1) : track;
		int end = card.indexOf('=');
		return end > 0 ? card.substring(0, end) : card;
	}
}
