/*
 * Runs a web socket server on a port and keeps two tables of connected clients, one by name and
 * one by socket, both created on the first named connection. onOpen works out a client's type and
 * name from the request path and registers POS clients with the core. onMessage hands each text
 * message to a new WebSocketRequestHandler thread. onClose removes the client from both tables and
 * from the core. The sending and closing methods look clients up by name and return without
 * sending when none is found.
 */
package AlleLix;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketConnector extends WebSocketServer {

    /**
     * Maps name to connection; a later client with the same name replaces the earlier entry.
     */
    Hashtable clients = null;
    /**
     * Maps socket to connection; onClose finds the closing client through it.
     */
    Hashtable webSockets = null;
    WebSocketHost host;

    /* ------------------------------------------------------------------------------------ *
     *  Constructor                                                                         *
     * ------------------------------------------------------------------------------------ */
    public WebSocketConnector(int port, WebSocketHost host) {

        // InetSocketAddress with only a port means the wildcard address, so the server listens on
        // every interface once started.
        super(new InetSocketAddress(port));

        this.host = host;
    }

    /* ------------------------------------------------------------------------------------ *
     *  Get connection by its socket                                                        *
     * ------------------------------------------------------------------------------------ */
    public WebSocketClientConnection getWebSocketClientConnection(WebSocket websocket) {

        // Needs at least one earlier named connection, because webSockets stays null until onOpen
        // creates it.
        return (WebSocketClientConnection) webSockets.get(websocket);
    }

    /* ------------------------------------------------------------------------------------ *
     *  Get connection by its name                                                          *
     * ------------------------------------------------------------------------------------ */
    public WebSocketClientConnection getWebSocketClientConnection(String connectionName) {

        return (WebSocketClientConnection) clients.get(connectionName);
    }

    /* ------------------------------------------------------------------------------------ *
     *  Send data to a named client                                                         *
     * ------------------------------------------------------------------------------------ */
    public void sendTo(String connectionName, String message) {

        // clients stays null until the first named client connects, so sending before then does
        // nothing and logs nothing.
        if (clients == null)
            return;

        WebSocketClientConnection webSocketConnection = (WebSocketClientConnection) clients.get(connectionName);

        if (webSocketConnection == null) {

            host.core.logText("No AccuPOS Client connection found for " + connectionName);
            return;
        }

        WebSocket theConnection = webSocketConnection.websocketConnection;

        if (webSocketConnection.websocketConnection == null) {

            host.core.logText("No AccuPOS Client connection found for " + connectionName);
            return;
        }
        theConnection.send(message);
    }

    /* ------------------------------------------------------------------------------------ *
     *  Send data to a client (Adapter)                           *
     * ------------------------------------------------------------------------------------ */
    public void sendAdapterMessage(String message) {

        if (clients == null)
            return;

        // The accounting adapter is found by the fixed name Adapter, so it must connect with a
        // path such as /Adapter or /Type/Adapter.
        WebSocketClientConnection webSocketConnection = (WebSocketClientConnection) clients.get("Adapter");


        if (webSocketConnection == null) {

            host.core.logText("No AccuPOS Client connection found for Accounting Adapter");
            return;
        }

        WebSocket theConnection = webSocketConnection.websocketConnection;

        if (webSocketConnection.websocketConnection == null) {

            host.core.logText("No AccuPOS Client connection found for Accounting Adapter");
            return;
        }

        theConnection.send(message);
    }

    /* ------------------------------------------------------------------------------------ *
     *  Close connection to the client                                                      *
     * ------------------------------------------------------------------------------------ */
    public void forceClose(String connectionName) {
        if (clients == null)
            return;
        WebSocketClientConnection webSocketConnection = ((WebSocketClientConnection) clients.get(connectionName));
        if (webSocketConnection == null || webSocketConnection.websocketConnection == null)
            return;
        // Only sends a normal close frame; removal from the tables happens later in onClose.
        webSocketConnection.websocketConnection.close(CloseFrame.NORMAL);
    }

    /* ------------------------------------------------------------------------------------ *
     *  Connection has been opened (required override)                                      *
     * ------------------------------------------------------------------------------------ */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Tracks a connection only when the handshake has Sec-WebSocket-Key and the path is not /.
        // Other connections stay open but appear in neither table, so they cannot be addressed by
        // name and onClose ignores them.
        System.out.println("entering on open");
        WebSocketClientConnection clientConnection = null;

        if (handshake.hasFieldValue("Sec-WebSocket-Key")) {
            String resource = handshake.getResourceDescriptor();
            handshake.getFieldValue("Sec-WebSocket-Key");
            if (resource != null && !resource.equals("/")) {

                // When were not yet connected
                if (clients == null)
                    clients = new Hashtable();

                // Build list of web sockets
                if (webSockets == null)
                    webSockets = new Hashtable();
                // resource looks like /Name or /Type/Name
                String clientInfo = resource.substring(resource.indexOf("/") + 1);

                if (clientInfo != null && !clientInfo.isEmpty()) {
                    clientConnection = new WebSocketClientConnection();
                    // We have client group
                    if (clientInfo.contains("/")) {
                        // POS/Front splits into type POS and name Front. With more parts, such as
                        // A/B/C, only A and B are used.
                        String[] parts = clientInfo.split("/");
                        if (parts.length > 1) {
                            clientConnection.clientName = parts[1];
                            clientConnection.clientType = parts[0];
                        } else {
                            // Reached when splitting leaves at most one part. For example, Kiosk/
                            // splits to just Kiosk because split drops the trailing empty string,
                            // which gives type RDS and name Kiosk.
                            clientConnection.clientType = "RDS";
                            clientConnection.clientName = parts.length == 1 ? parts[0] : clientInfo;
                        }


                    } else {
                        clientConnection.clientType = "RDS";
                        clientConnection.clientName = clientInfo;
                    }

                    clientConnection.websocketConnection = conn;

                    // A second client with the same name replaces the first in clients, but both
                    // remain in webSockets until each one closes.
                    clients.put(clientConnection.clientName, clientConnection);
                    webSockets.put(clientConnection.websocketConnection, clientConnection);

                } else {
                    clientConnection = null;
                }

                if (clientConnection != null)
                    System.out.println("Client " + clientConnection.clientName + "-" + clientConnection.clientType + " connected");
                // contains is case-sensitive, so types such as POS or MobilePOS are registered.
                // When the core refuses, the client is sent LimitExceeded, but its connection
                // stays open and stays in both tables.
                if (clientConnection != null && clientConnection.clientType.contains("POS")) {
                    boolean didRegister = host.core.registerPOS(clientConnection.clientName);
                    if (didRegister == false) {
                        //must have max POS
                        String limitPOSMessage = "<POSServerReply>\n" + "  <Request>LimitExceeded</Request>\n" + "</POSServerReply>\n";
                        clientConnection.websocketConnection.send(limitPOSMessage);
                    }
                }

            }
        }
        
        System.out.println("exiting on open");
    }

    /* ------------------------------------------------------------------------------------ *
     *  Connection has been closed (socket closed, browser closed, etc)                     *
     * ------------------------------------------------------------------------------------ */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Only connections found in webSockets are cleaned up. A PAYMENT_TERMINAL type, in any
        // letter case, also has its remote IP address removed from the core.
        System.out.println("closing .....");
        host.core.input("Closing Web Socket Connection");

        // Retrieve the connection object from array
        if (webSockets == null)
            return;
        WebSocketClientConnection clientConnection =
                (WebSocketClientConnection) webSockets.get(conn);

        if (clientConnection != null) {

            host.core.input("Web Socket Connection Closed for " + clientConnection.clientName);
            String client = clientConnection.clientName;
            
            if (clientConnection.clientType.compareToIgnoreCase("PAYMENT_TERMINAL") == 0) {
                InetSocketAddress remoteAddr = clientConnection.websocketConnection.getRemoteSocketAddress();
                String ip = remoteAddr.getAddress().getHostAddress();
                host.core.removeTerminal(ip);
            }
            // Remove from both lists
            host.core.removePOS(client);
            // The identity check stops an older connection from removing a newer one that reused
            // its name.
            if (clients.get(client) == clientConnection)
                clients.remove(client);
            webSockets.remove(conn);
            
        }
        
    }

    /* ------------------------------------------------------------------------------------ *
     *  Message has been received                                                           *
     * ------------------------------------------------------------------------------------ */
    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("entering on message");
        // Each message gets its own thread, so handlers may run at the same time and finish in any
        // order.
        WebSocketRequestHandler handler = new WebSocketRequestHandler(host, conn, message);
        handler.start();
    }

    /* ------------------------------------------------------------------------------------ *
     *  Exception has occurred                                                              *
     * ------------------------------------------------------------------------------------ */
    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("entering on error");
        System.out.println(e.getMessage());
        e.printStackTrace();
    }

    /* ------------------------------------------------------------------------------------ *
     *  Server start event                                                                  *
     * ------------------------------------------------------------------------------------ */
    @Override
    public void onStart() {
        System.out.println("WebSocketHost Started");
        // Start is reported both to the console and through the host's output.
        host.output("WebSocketHost Started");
    }

    /* ------------------------------------------------------------------------------------ *
     *  Send message to all POSs                                                             *
     * ------------------------------------------------------------------------------------------------*/
     public void sendAllPOSMessage(String message) {
        // Each matching client is sent the message through sendTo, so its name is looked up again
        // there. Every entry is printed, but only clients whose type contains POS receive the
        // message.
        if (clients != null && !clients.isEmpty()) {
            for(Iterator it = clients.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry pairs = (Map.Entry)it.next();
                System.out.println(pairs.getKey() + " = " + pairs.getValue());
                String name = (String) pairs.getKey();
                WebSocketClientConnection connection = (WebSocketClientConnection) pairs.getValue();
                if (connection.clientType.contains("POS")) {
                    sendTo(name, message);
                }
            }
        }
     }
    
}
