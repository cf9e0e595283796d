/*
 * Stand-in for Sage Live on Salesforce as VallaNor.ZenveRelSageLiveIntegrator calls it: the
 * OAuth token endpoint (login host, POST /services/oauth2/token with a refresh token, XML reply)
 * and the instance's REST API (GET /services/data/v39.0/query?q=SOQL, POST
 * /services/data/v39.0/sobjects/Type[/Id?_HttpMethod=PATCH] with an XML record, and the journal
 * post /services/apexrest/s2cor/api/1.0/journal/post). It keeps the records of every object type,
 * adds and changes what it is sent, and answers SOQL of the form SELECT fields FROM Type
 * [WHERE Field = 'value' [AND ...]] from them, a page at a time when setPageSize asks for pages
 * (the rest through nextRecordsUrl, GET /services/data/v39.0/query/cursor-offset), and refuses a
 * query of an object type the user may not read (refuse) with 400 INVALID_TYPE. A field
 * Rel.Field is held under that name and answered nested; a subquery (SELECT ... FROM Children)
 * answers the record's own Children value as it is held. A record body that an XML parser cannot
 * read is refused with 400 MALFORMED_REQUEST, as Salesforce refuses it. Served over TLS
 * (standins.LocalTls): getUrl() is both the integrator's LoginUrl setting and the instance URL of
 * the credentials the core holds.
 */
package accounting.sagelive;

import standins.LocalTls;
import accounting.StubXml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SageLiveService {
    private final String refreshToken;
    private HttpsServer server;
    private final Vector accessTokens = new Vector();
    // object type -> Vector of LinkedHashMap field -> XML text
    private final Hashtable records = new Hashtable();
    // each request as String[] {method, path?query, body}
    private final Vector received = new Vector();
    private int nextId = 1;
    // records a query answers at once (0: all); each paged query's SOQL, its index the cursor
    private int pageSize;
    private final Vector cursors = new Vector();
    // object types the user may not read
    private final Vector refused = new Vector();

    public SageLiveService(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/services/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues an access token, as a user's connect would. */
    public synchronized String authorize() {
        String token = "access-" + (nextId++);
        accessTokens.add(token);
        return token;
    }

    /** Every access token issued so far stops being accepted (the integrator must renew). */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    /** Adds a record of type (e.g. "Product2"); fields hold XML text; returns its Id. */
    public synchronized String add(String type, Map fields) {
        LinkedHashMap record = new LinkedHashMap(fields);
        if (!record.containsKey("Id"))
            record.put("Id", type.substring(0, Math.min(3, type.length())) + "ID" + (nextId++));
        getRecords(type).add(record);
        return (String) record.get("Id");
    }

    /** From now on a query answers at most size records, and the next page through nextRecordsUrl. */
    public synchronized void setPageSize(int size) {
        pageSize = size;
    }

    /** From now on a query of that object type is refused, as Salesforce refuses a type the user may not read. */
    public synchronized void refuse(String type) {
        refused.add(type);
    }

    public synchronized Vector getRecords(String type) {
        Vector list = (Vector) records.get(type);
        if (list == null) {
            list = new Vector();
            records.put(type, list);
        }
        return list;
    }

    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            synchronized (this) {
                received.add(new String[] {exchange.getRequestMethod(), path + (query == null ? "" : "?" + query), body});
                if (path.equals("/services/oauth2/token")) {
                    token(exchange, body);
                    return;
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !accessTokens.contains(authorization.replace("Bearer ", ""))) {
                    send(exchange, 401, "[{\"errorCode\":\"INVALID_SESSION_ID\"}]");
                } else if (path.equals("/services/data/v39.0/query")) {
                    String soql = URLDecoder.decode(query.substring(query.indexOf("q=") + 2), "UTF-8");
                    String answer = query(soql);
                    if (answer == null)
                        send(exchange, 400, "<Errors><Error><errorCode>INVALID_TYPE</errorCode><message>sObject type is not supported."
                                + "</message></Error></Errors>");
                    else
                        send(exchange, 200, answer);
                } else if (path.startsWith("/services/data/v39.0/query/")) {
                    String[] cursor = path.substring("/services/data/v39.0/query/".length()).split("-");
                    send(exchange, 200, query((String) cursors.get(Integer.parseInt(cursor[0])), Integer.parseInt(cursor[1])));
                } else if (path.startsWith("/services/data/v39.0/sobjects/")) {
                    String[] parts = path.substring("/services/data/v39.0/sobjects/".length()).split("/");
                    save(exchange, parts[0], parts.length > 1 ? parts[1] : null, body);
                } else if (path.equals("/services/apexrest/s2cor/api/1.0/journal/post")) {
                    Matcher id = Pattern.compile("\"Id\":\\s*\"([^\"]*)\"").matcher(body);
                    LinkedHashMap journal = id.find() ? find("s2cor__Sage_ACC_Journal__c", id.group(1)) : null;
                    if (journal != null)
                        journal.put("s2cor__Posted__c", "true");
                    send(exchange, 200, "{\"Successful\":" + (journal != null) + "}");
                } else {
                    send(exchange, 404, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "");
            } catch (Exception ignored) {
            }
        }
    }

    private void token(HttpExchange exchange, String form) throws Exception {
        Hashtable values = new Hashtable();
        for (String pair : form.split("&"))
            if (pair.contains("="))
                values.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        if (!"refresh_token".equals(values.get("grant_type")) || !refreshToken.equals(values.get("refresh_token"))) {
            send(exchange, 400, "<OAuth><error>invalid_grant</error></OAuth>");
            return;
        }
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OAuth><access_token>" + authorize()
                + "</access_token><instance_url>" + getUrl() + "</instance_url><issued_at>" + System.currentTimeMillis()
                + "</issued_at><token_type>Bearer</token_type></OAuth>");
    }

    private void save(HttpExchange exchange, String type, String id, String body) throws Exception {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        } catch (SAXException e) {
            send(exchange, 400, "<Errors><Error><errorCode>MALFORMED_REQUEST</errorCode><message>" + StubXml.escape(e.getMessage())
                    + "</message></Error></Errors>");
            return;
        }
        String content = StubXml.child(body, type);
        LinkedHashMap fields = new LinkedHashMap();
        Vector children = StubXml.children(content.isEmpty() ? body : content);
        for (int i = 0; i < children.size(); i++) {
            String[] child = (String[]) children.get(i);
            fields.put(child[0], child[2]);
        }
        if (id != null) {
            LinkedHashMap record = find(type, id);
            if (record == null) {
                send(exchange, 404, "<Errors><Error><errorCode>NOT_FOUND</errorCode></Error></Errors>");
                return;
            }
            fields.remove("Id");
            record.putAll(fields);
            send(exchange, 204, "");
            return;
        }
        fields.remove("Id");
        String newId = add(type, fields);
        send(exchange, 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result><id>" + newId
                + "</id><success>true</success></Result>");
    }

    private LinkedHashMap find(String type, String id) {
        Vector list = getRecords(type);
        for (int i = 0; i < list.size(); i++)
            if (id.equals(((LinkedHashMap) list.get(i)).get("Id")))
                return (LinkedHashMap) list.get(i);
        return null;
    }

    String query(String soql) {
        return query(soql, 0);
    }

    private String query(String soql, int offset) {
        Matcher m = Pattern.compile("(?is)select\\s+(.*?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?").matcher(soql.trim());
        if (!m.matches())
            return "<QueryResult><done>true</done><totalSize>0</totalSize></QueryResult>";
        String type = m.group(2);
        if (refused.contains(type))
            return null;
        Vector fields = new Vector();
        // fields at the top level; a parenthesised subquery counts as one
        int depth = 0;
        StringBuilder field = new StringBuilder();
        for (char c : (m.group(1) + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                fields.add(field.toString().trim());
                field.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            field.append(c);
        }
        Hashtable conditions = new Hashtable();
        if (m.group(3) != null) {
            Matcher c = Pattern.compile("([\\w.]+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(3));
            while (c.find())
                conditions.put(c.group(1).replaceFirst("^" + type + "\\.", ""), c.group(2).replace("\\'", "'").replace("\\\\", "\\"));
        }
        StringBuilder xml = new StringBuilder();
        int count = 0;
        Vector list = getRecords(type);
        for (int i = 0; i < list.size(); i++) {
            LinkedHashMap record = (LinkedHashMap) list.get(i);
            boolean match = true;
            for (Enumeration keys = conditions.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                // field names in SOQL are not case sensitive
                Object held = null;
                for (Object name : record.keySet())
                    if (((String) name).equalsIgnoreCase(key))
                        held = record.get(name);
                match &= StubXml.escape((String) conditions.get(key)).equals(held);
            }
            if (!match)
                continue;
            count++;
            if (count <= offset || (pageSize > 0 && count > offset + pageSize))
                continue;
            xml.append("<records type=\"" + type + "\" url=\"/services/data/v39.0/sobjects/" + type + "/" + record.get("Id") + "\">");
            for (int f = 0; f < fields.size(); f++) {
                String name = (String) fields.get(f);
                if (name.startsWith("(")) {
                    String children = name.replaceAll("(?is).*\\sfrom\\s+(\\w+).*", "$1");
                    // named as the record holds it (Salesforce answers the relationship's own name)
                    for (Object key : record.keySet())
                        if (((String) key).equalsIgnoreCase(children))
                            children = (String) key;
                    if (record.containsKey(children))
                        xml.append("<" + children + ">" + record.get(children) + "</" + children + ">");
                } else if (name.contains(".")) {
                    String relation = name.substring(0, name.indexOf('.'));
                    String inner = name.substring(name.indexOf('.') + 1);
                    xml.append("<" + relation + " type=\"" + relation + "\"><" + inner + ">" + value(record, name) + "</" + inner + "></" + relation + ">");
                } else {
                    // named as the record holds it: Salesforce answers a field's own name whatever its case in the query
                    for (Object key : record.keySet())
                        if (((String) key).equalsIgnoreCase(name))
                            name = (String) key;
                    xml.append("<" + name + ">" + value(record, name) + "</" + name + ">");
                }
            }
            xml.append("</records>");
        }
        String page = "<done>true</done>";
        if (pageSize > 0 && count > offset + pageSize) {
            if (!cursors.contains(soql))
                cursors.add(soql);
            page = "<done>false</done><nextRecordsUrl>/services/data/v39.0/query/" + cursors.indexOf(soql) + "-" + (offset + pageSize) + "</nextRecordsUrl>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QueryResult xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + page + xml
                + "<totalSize>" + count + "</totalSize></QueryResult>";
    }

    private static String value(LinkedHashMap record, String name) {
        Object value = record.get(name);
        return value == null ? "" : (String) value;
    }

    private static void send(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "application/xml");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        if (status != 204)
            out.write(bytes);
        out.close();
    }
}
