/*
 * WebSocket client with callbacks for messages, errors and close, plus sending of text or bytes.
 */
package MilaRa;

public interface WebSocketClientBase {
    void onMessage(String message);

    void onError(Exception ex);

    void onClose(int code, String reason, boolean remote);

    String getImageResponse(byte[] imageData);

    void send(String message);

    void send(byte[] data);

    void setPort(int port);
}
