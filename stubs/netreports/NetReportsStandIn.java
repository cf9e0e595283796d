package netreports;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the NetReports web service that DataHandlers.NetReportServer logs in to at start
 * (http://netreports.example/cgi-bin/WebReports2/stationLogin.pl): a POST of
 * CompanyId=..&StationName=..&Port=..&AltHostId= answered with <Result>Succeeded</Result> for the
 * company the stand-in was given and <Result>Failed</Result> for any other. NetReportServer's Url
 * setting is getLoginUrl(). Every request is recorded; no other request is answered (404), since
 * the program sends nothing else there.
 */
public class NetReportsStandIn implements HttpHandler {
    static final String LOGIN_PATH = "/cgi-bin/WebReports2/stationLogin.pl";
    String companyId;
    HttpServer server = null;
    /** Every request in the order received: "METHOD /path", then "\n" and the body if any. */
    public final Vector received = new Vector();
    /** The stations logged in: StationName to the Port they gave. */
    public final Hashtable stations = new Hashtable();

    public NetReportsStandIn(String companyId) {
        this.companyId = companyId;
    }

    public synchronized void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getLoginUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + LOGIN_PATH;
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        String body = bytes.toString("UTF-8");
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String reply = "";
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : "\n" + body));
            if (path.equals(LOGIN_PATH) && exchange.getRequestMethod().equals("POST")) {
                Hashtable form = new Hashtable();
                String[] pairs = body.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    int pos = pairs[i].indexOf('=');
                    if (pos > 0) {
                        form.put(pairs[i].substring(0, pos), URLDecoder.decode(pairs[i].substring(pos + 1), "UTF-8"));
                    }
                }
                status = 200;
                if (companyId.equals(form.get("CompanyId")) && form.get("StationName") != null) {
                    stations.put(form.get("StationName"), form.get("Port") == null ? "" : form.get("Port"));
                    reply = "<Result>Succeeded</Result>";
                } else {
                    reply = "<Result>Failed</Result>";
                }
            }
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream o = exchange.getResponseBody();
        o.write(out);
        o.close();
    }
}
