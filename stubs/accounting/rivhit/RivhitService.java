/*
 * Stand-in for the Rivhit Online API (https://api.rivhit.co.il/online/RivhitOnlineAPI.svc/) that
 * VallaNor.ZenveRelRivhitIntegrator calls: each method ("Item.List", "Document.New", ...) is a
 * POST of a JSON body that carries the api_token, answered with
 * {"error_code":0,"client_message":"","data":{...}}. It keeps the company's lists (items,
 * customers, documents, receipts, projects, storages, types and groups), adds what X.New sends,
 * changes what X.Update and Document.Cancel name, and answers X.List and X.Get from them.
 * Served over TLS (standins.LocalTls); the integrator's ServerUrl setting points at getUrl().
 */
package accounting.rivhit;

import standins.LocalTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class RivhitService {
    private final String token;
    private HttpsServer server;
    // list name ("item", "customer", "document", "receipt", "customer_type", ...) -> Vector of JSONObject
    private final Hashtable lists = new Hashtable();
    // each call as {method, body}
    private final Vector received = new Vector();
    private int nextId = 1001;

    public RivhitService(String token) {
        this.token = token;
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/online/RivhitOnlineAPI.svc/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/online/RivhitOnlineAPI.svc/";
    }

    /** Adds a record to a list of the company, e.g. add("item", {"item_id":1,"item_name":...}). */
    public synchronized void add(String list, JSONObject record) {
        getList(list).add(record);
    }

    public synchronized Vector getList(String list) {
        Vector records = (Vector) lists.get(list);
        if (records == null) {
            records = new Vector();
            lists.put(list, records);
        }
        return records;
    }

    /** Every call received, oldest first, as String[] {method, JSON body}. */
    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!token.equals(body.optString("api_token"))) {
                send(exchange, 401, "{}");
                return;
            }
            body.remove("api_token");
            send(exchange, 200, answer(method, body).toString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "{}");
            } catch (Exception ignored) {
            }
        }
    }

    synchronized JSONObject answer(String method, JSONObject body) throws Exception {
        received.add(new String[] {method, body.toString()});
        String object = method.substring(0, method.indexOf('.')).toLowerCase();
        String call = method.substring(method.indexOf('.') + 1);
        String idKey = object + "_id";
        JSONObject data = new JSONObject();
        JSONObject reply = new JSONObject().put("error_code", 0).put("client_message", "").put("data", data);
        if (call.endsWith("List") || call.equals("Groups")) {
            // Item.List -> item_list, Item.StorageList -> storage_list, Customer.TypeList ->
            // customer_type_list, Item.Groups -> item_group_list
            String list = call.equals("List") ? object : call.equals("StorageList") ? "storage"
                    : call.equals("Groups") ? object + "_group" : object + "_" + call.replace("List", "").toLowerCase();
            data.put(list + "_list", new JSONArray(getList(list)));
        } else if (call.equals("New")) {
            JSONObject record = new JSONObject(body.toString());
            int id = nextId++;
            record.put(idKey, id);
            data.put(idKey, id);
            if (object.equals("document") || object.equals("receipt")) {
                record.put(object + "_number", id);
                data.put(object + "_number", id);
            }
            getList(object).add(record);
        } else {
            JSONObject record = find(object, body);
            if (record == null)
                return reply.put("error_code", 1).put("client_message", method + ": no such " + object);
            if (call.equals("Get")) {
                reply.put("data", record);
            } else if (call.equals("Cancel")) {
                record.put("is_cancelled", true);
            } else {
                for (Iterator keys = body.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    record.put(key, body.get(key));
                }
            }
        }
        return reply;
    }

    // the record whose <object>_id, or else <object>_number, is the one the body names
    private JSONObject find(String object, JSONObject body) {
        String key = body.has(object + "_id") ? object + "_id" : object + "_number";
        Vector records = getList(object);
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = (JSONObject) records.get(i);
            if (record.optString(key).equals(body.optString(key)) && body.has(key))
                return record;
        }
        return null;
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
