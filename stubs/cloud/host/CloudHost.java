/*
 * Stand-in for the cloud host ("ZenveRelCloud") that AlleLix.ZenveRelHostConnector reaches over a
 * TLS websocket at its Uri setting + "/<serial number>/<device id>" (by default
 * wss://sync-host.example:40000). Messages both ways are XML fragments led by <Request>. When a
 * client connects the host asks for its info (GetClientInfo; the client answers UpdateClientInfo
 * with SerialNumber, MachineId and its cloud info, whose CloudLocation files its orders). Then it
 * keeps what DraneRel.HostDataAccess sends and confirms it as HostRequestHandler reads it:
 * - SyncOrders: the order, by location and number; reply SyncedOrders with its OrderNumber.
 * - SyncItems: the segment's items; reply SyncedItems with SyncedItemsSegment, SyncedItemsStatus
 *   and each ItemCode. SyncImage: the image by name; reply SyncedImage<name> with SyncedImageStatus.
 * - any other Sync<Table>: the table's data; reply Synced<Table> with <Synced<Table>>true (the
 *   follow-on and unit-of-measure tables answer as SyncedFollowOnItems, SyncedUnitOfMeasures).
 * - the cloud reports, from the orders it holds at the requested locations (every location when
 *   none is named): GetLocations (AllLocations), GetTransactions (Transactions), GetTenderSummary
 *   (TenderSummary, by tender code), GetItemTypeSummary (by location and item type), GetItemTypes,
 *   GetItemCategories.
 * Anything else is kept as received. send() pushes the host's own requests (ForceHostSync,
 * SetSyncActive, Refused, ...) to every client. TLS with the program's server key store
 * (standins.ServerStores); no client certificate is asked for.
 */
package cloud.host;

import MilaRa.Utility;

import standins.ServerStores;

import android.content.res.Resources;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class CloudHost {
    private final Resources resources;
    private Server server;
    private final CountDownLatch started = new CountDownLatch(1);
    // connection -> String[] {serial number, device id, location}
    private final Hashtable clients = new Hashtable();
    // location -> Hashtable (order number -> order XML)
    private final Hashtable orders = new Hashtable();
    // table name (CompanyInfo, Customers, MenuKeys, Items-<segment>, Image-<name>, ...) -> data as received
    private final Hashtable tables = new Hashtable();
    // every message received, oldest first
    private final Vector received = new Vector();

    /** resources: the app's resources, which hold the server key store. */
    public CloudHost(Resources resources) {
        this.resources = resources;
    }

    public void start(int port) throws Exception {
        server = new Server(port);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ServerStores.serverContext(resources)));
        server.start();
        // WebSocketServer.start returns before it listens
        started.await(10, TimeUnit.SECONDS);
    }

    public void stop() throws Exception {
        server.stop(1000);
    }

    public int getPort() {
        return server.getPort();
    }

    /** Sends a request of the host to every connected client. */
    public void send(String request) {
        for (Enumeration e = clients.keys(); e.hasMoreElements(); )
            ((WebSocket) e.nextElement()).send(request);
    }

    /** Each connected client as String[] {serial number, device id, location}. */
    public synchronized Vector getClients() {
        return new Vector(clients.values());
    }

    /** The orders held for a location: order number -> order XML. */
    public synchronized Hashtable getOrders(String location) {
        Hashtable held = (Hashtable) orders.get(location);
        return held == null ? new Hashtable() : new Hashtable(held);
    }

    /** The data last received for a table, or null. */
    public synchronized String getTable(String name) {
        return (String) tables.get(name);
    }

    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    class Server extends WebSocketServer {
        Server(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String[] path = handshake.getResourceDescriptor().split("/");
            synchronized (CloudHost.this) {
                clients.put(conn, new String[] {path.length > 1 ? path[1] : "", path.length > 2 ? path[2] : "", ""});
            }
            conn.send("<Request>GetClientInfo</Request>");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String reply = answer(conn, message);
            if (reply != null)
                conn.send(reply);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (CloudHost.this) {
                clients.remove(conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    synchronized String answer(WebSocket conn, String message) {
        received.add(message);
        String request = Utility.getElement("Request", message);
        String[] client = (String[]) clients.get(conn);
        if (request.equals("UpdateClientInfo")) {
            client[0] = Utility.getElement("SerialNumber", message);
            client[1] = Utility.getElement("MachineId", message);
            client[2] = Utility.getElement("CloudLocation", message);
            return null;
        }
        String location = client[2].isEmpty() ? client[0] : client[2];
        if (request.equals("SyncOrders")) {
            String order = Utility.getElement("Order", message);
            String number = Utility.getElement("OrderNumber", order);
            if (orders.get(location) == null)
                orders.put(location, new Hashtable());
            ((Hashtable) orders.get(location)).put(number, order);
            return "<Request>SyncedOrders</Request><SyncedOrders><OrderNumber>" + number + "</OrderNumber></SyncedOrders>";
        }
        if (request.equals("SyncItems")) {
            String segment = Utility.getElement("ItemsSegment", message);
            tables.put("Items-" + segment, message);
            StringBuilder reply = new StringBuilder("<Request>SyncedItems</Request><SyncedItemsSegment>" + segment
                    + "</SyncedItemsSegment><SyncedItemsStatus>true</SyncedItemsStatus>");
            Vector items = Utility.getElementList("Item", Utility.getElement("Items", message));
            for (int i = 0; i < items.size(); i++)
                reply.append("<ItemCode>" + Utility.getElement("Code", (String) items.get(i)) + "</ItemCode>");
            return reply.toString();
        }
        if (request.equals("SyncImage")) {
            String name = Utility.getElement("ImageName", message);
            tables.put("Image-" + name, Utility.getElement("ImageData", message));
            return "<Request>SyncedImage" + name + "</Request><SyncedImageStatus>true</SyncedImageStatus>";
        }
        if (request.startsWith("Sync")) {
            String table = request.substring(4);
            tables.put(table, message);
            String synced = "Synced" + (table.equals("FollowOns") ? "FollowOnItems" : table.equals("UOMs") ? "UnitOfMeasures" : table);
            return "<Request>" + synced + "</Request><" + synced + ">true</" + synced + ">";
        }
        if (request.startsWith("Get"))
            return report(request.substring(3), Utility.getElement("Locations", message));
        return null;
    }

    private String report(String name, String locations) {
        StringBuilder reply = new StringBuilder();
        Hashtable sums = new Hashtable();
        for (Enumeration l = orders.keys(); l.hasMoreElements(); ) {
            String location = (String) l.nextElement();
            if (name.equals("Locations"))
                reply.append("<Location>" + location + "</Location>");
            if (!locations.isEmpty() && !locations.contains(location))
                continue;
            for (Enumeration o = ((Hashtable) orders.get(location)).elements(); o.hasMoreElements(); ) {
                String order = (String) o.nextElement();
                if (name.equals("Transactions"))
                    reply.append("<Order>" + order + "</Order>");
                Vector tenders = Utility.getElementList("Tender", Utility.getElement("Tendering", order));
                for (int i = 0; name.equals("TenderSummary") && i < tenders.size(); i++) {
                    String tender = (String) tenders.get(i);
                    add(sums, Utility.getElement("Code", tender) + "\t" + Utility.getElement("Description", tender), 0,
                            Utility.getDoubleElement("Amount", tender));
                }
                Vector lines = Utility.getElementList("LineItem", Utility.getElement("LineItems", order));
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.get(i);
                    if (name.equals("ItemTypeSummary"))
                        add(sums, location + "\t" + Utility.getElement("ItemType", line), Utility.getDoubleElement("Quantity", line),
                                Utility.getDoubleElement("Total", line));
                    if (name.equals("ItemTypes"))
                        sums.put(Utility.getElement("ItemType", line), new double[2]);
                    if (name.equals("ItemCategories"))
                        sums.put(Utility.getElement("ItemCategory", line), new double[2]);
                }
            }
        }
        for (Enumeration e = sums.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String[] parts = key.split("\t", -1);
            double[] sum = (double[]) sums.get(key);
            if (name.equals("TenderSummary"))
                reply.append("<Tender><Code>" + parts[0] + "</Code><Description>" + parts[1] + "</Description><Amount>" + sum[1] + "</Amount></Tender>");
            if (name.equals("ItemTypeSummary"))
                reply.append("<ItemTypeSummary><Location>" + parts[0] + "</Location><ItemType>" + parts[1] + "</ItemType><Quantity>" + sum[0]
                        + "</Quantity><Total>" + sum[1] + "</Total></ItemTypeSummary>");
            if (name.equals("ItemTypes"))
                reply.append("<ItemType><Type>" + key + "</Type><Selected>false</Selected></ItemType>");
            if (name.equals("ItemCategories"))
                reply.append("<Category>" + key + "</Category>");
        }
        return "<Request>" + (name.equals("Locations") ? "AllLocations" : name) + "</Request>" + reply;
    }

    private void add(Hashtable sums, String key, double quantity, double amount) {
        double[] sum = (double[]) sums.get(key);
        if (sum == null)
            sums.put(key, sum = new double[2]);
        sum[0] += quantity;
        sum[1] += amount;
    }
}
