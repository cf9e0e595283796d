/*
 * Stand-in for a Priority ERP OData REST service (the integrator's ServerUrl, always https), as
 * VallaNor.ZenveRelPriorityIntegrator calls it with HTTP Basic credentials: GET
 * ENTITY?$filter=...&$select=...&$expand=... answers {"value":[...]} from the entity's records
 * (filters of the form FIELD eq|ne 'value' joined by "and"), and a POST to ENTITY (the
 * PRIT_LOADDOC load interface and others) keeps the posted object as a new record and answers it
 * back with 201. Served over TLS (standins.LocalTls); ServerUrl is getUrl().
 */
package accounting.priority;

import standins.LocalTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PriorityService {
    private static final String ROOT = "/odata/Priority/tabula.ini/company/";
    private final String authorization;
    private HttpsServer server;
    // entity name -> Vector of JSONObject
    private final Hashtable entities = new Hashtable();
    // each request as {method, path and query, body}
    private final Vector received = new Vector();

    public PriorityService(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public synchronized void add(String entity, JSONObject record) {
        getRecords(entity).add(record);
    }

    public synchronized Vector getRecords(String entity) {
        Vector records = (Vector) entities.get(entity);
        if (records == null) {
            records = new Vector();
            entities.put(entity, records);
        }
        return records;
    }

    /** Every request received, oldest first, as String[] {method, path?query, body}. */
    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    private void handle(HttpExchange exchange) {
        try {
            String entity = exchange.getRequestURI().getPath().substring(ROOT.length());
            String query = exchange.getRequestURI().getRawQuery();
            query = query == null ? "" : URLDecoder.decode(query.replace("+", "%2B"), "UTF-8");
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{}");
                return;
            }
            synchronized (this) {
                received.add(new String[] {exchange.getRequestMethod(), entity + (query.isEmpty() ? "" : "?" + query), body});
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject record = new JSONObject(body);
                    getRecords(entity).add(record);
                    send(exchange, 201, record.toString());
                } else {
                    send(exchange, 200, new JSONObject().put("value", select(entity, query)).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "{}");
            } catch (Exception ignored) {
            }
        }
    }

    private JSONArray select(String entity, String query) throws Exception {
        String filter = "";
        String fields = "";
        for (String part : query.split("&(?=\\$)")) {
            // Only $filter and $select are read: $expand, $top, $orderby and any other query
            // option are ignored here, where the OData service applies them.
            if (part.startsWith("$filter="))
                filter = part.substring(8);
            else if (part.startsWith("$select="))
                fields = part.substring(8);
        }
        JSONArray result = new JSONArray();
        Vector records = getRecords(entity);
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = (JSONObject) records.get(i);
            if (!matches(record, filter))
                continue;
            if (fields.isEmpty()) {
                result.put(record);
                continue;
            }
            JSONObject row = new JSONObject();
            for (String field : fields.split(","))
                if (record.has(field))
                    row.put(field, record.get(field));
            // expanded subforms come along as the record holds them
            for (Iterator names = record.keys(); names.hasNext(); ) {
                String name = (String) names.next();
                // Every _SUBFORM field a record holds is returned whether or not $expand named it,
                // unlike OData, which returns a subform only when it is expanded.
                if (name.endsWith("_SUBFORM"))
                    row.put(name, record.get(name));
            }
            result.put(row);
        }
        return result;
    }

    private static boolean matches(JSONObject record, String filter) {
        if (filter.trim().isEmpty())
            return true;
        // Only FIELD eq or ne 'value' conditions joined by and are understood; the other OData
        // operators, or and parentheses are not handled in this stub.
        for (String condition : filter.split(" and ")) {
            String[] words = condition.trim().split(" ", 3);
            String value = words[2].replaceAll("^'|'$", "");
            boolean equal = record.optString(words[0]).equals(value);
            if (words[1].equals("eq") != equal)
                return false;
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
