/*
 * Host side of a WebSocket link: it sends messages to terminals or to every POS, and records
 * replies by guid.
 */
package MilaRa;

public interface WebSocketHostBase {
    void sendAdapterMessage(String message);

    void sendMessage(String terminalIP, String request, String message, String guid);

    void sendAllPOSMessage(String message);

    void setReply(String guid, String data);
}
