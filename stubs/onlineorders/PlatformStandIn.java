package onlineorders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * What the stand-ins of the online-order platforms share: an HTTPS server on 127.0.0.1 (see
 * LocalTls), a record of every request received, and the orders put on the platform.
 * start(0) takes a free port; getUrl() is the base the handler's setting points at.
 */
public abstract class PlatformStandIn implements HttpHandler {
    HttpsServer server = null;
    int port = 0;
    /** Every request in the order received: "METHOD /path?query", then "\n" and the body if any. */
    public final Vector received = new Vector();
    /** The orders put on the platform, in the platform's own JSON. */
    protected final Vector orders = new Vector();
    /** The HTTP status of the reply being built; answer() may change it. */
    protected int status = 200;

    public synchronized void start(int port) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(standins.LocalTls.serverContext()));
        s.createContext("/", this);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** "https://localhost:port", without a trailing slash. */
    public String getUrl() {
        return "https://localhost:" + port;
    }

    /** Answers one request; the path is the raw path, the query is decoded. */
    protected abstract String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception;

    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        synchronized (this) {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            received.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery)
                    + (body.isEmpty() ? "" : "\n" + body));
            Hashtable query = new Hashtable();
            if (rawQuery != null) {
                String[] pairs = rawQuery.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    int pos = pairs[i].indexOf('=');
                    if (pos > 0) {
                        query.put(URLDecoder.decode(pairs[i].substring(0, pos), "UTF-8"),
                                URLDecoder.decode(pairs[i].substring(pos + 1), "UTF-8"));
                    }
                }
            }
            status = 200;
            try {
                reply = answer(exchange, path, query, body);
            } catch (Exception e) {
                status = 500;
                reply = e.toString();
            }
        }
        // One write, so that readers that stop when nothing more is ready get the whole body.
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static int cents(double amount) {
        return (int) Math.round(amount * 100);
    }
}
