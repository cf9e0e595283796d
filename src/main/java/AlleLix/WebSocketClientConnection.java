/*
 * Holds what is known about one connected web socket client: a name, a type and the socket. The
 * fields are package-visible, and WebSocketConnector fills them directly when a client opens. The
 * string constructor instead reads ClientName and ClientType elements from a text and leaves the
 * socket null.
 */
package AlleLix;

import MilaRa.Utility;

import org.java_websocket.WebSocket;

/**
 * Represents a connection between a client and ZenveRel.
 * Retains the client's name and type. Holds a pointer to the
 * actual connection socket.
 */
public class WebSocketClientConnection {
    
    String clientName = "";
    String clientType = "";

    /**
     * Null until the connector sets it; the sending methods check it before use.
     */
    WebSocket websocketConnection = null;
    
    /* ------------------------------------------------------------------------------------ *
     *  Constructor                                                                         *
     * ------------------------------------------------------------------------------------ */
    public WebSocketClientConnection() {
        
    }
    
    /* ------------------------------------------------------------------------------------ *
     *  Constructor                                                                         *
     * ------------------------------------------------------------------------------------ */
    public WebSocketClientConnection(String authoringString) {

        this.clientName = Utility.getElement("ClientName", authoringString);
        this.clientType = Utility.getElement("ClientType", authoringString);

    }
    
    /* ------------------------------------------------------------------------------------ *
     *  Getters                                                                             *
     * ------------------------------------------------------------------------------------ */
    public String getClientName() {
        return clientName;
    }
    
    public String getClientType() {
        return clientType;
    }
    
}
